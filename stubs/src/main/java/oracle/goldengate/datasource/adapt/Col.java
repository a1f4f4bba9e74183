/* Stand-in for the replication host's Java API (not served by any registry): only what the handler calls. */
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsColumn;

/** A column of an operation: a null before or after stands for a missing image. */
public class Col {
    private final int index;
    private final DsColumn before;
    private final DsColumn after;

    public Col(int index, DsColumn before, DsColumn after) {
        this.index = index;
        this.before = before;
        this.after = after;
    }

    public int getIndex() {
        return index;
    }

    public DsColumn getAfter() {
        return after;
    }

    public String getAfterValue() {
        return after == null ? null : after.getValue();
    }

    public String getBeforeValue() {
        return before == null ? null : before.getValue();
    }
}
