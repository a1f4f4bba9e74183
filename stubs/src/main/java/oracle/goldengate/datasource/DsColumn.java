/* Stand-in for the replication host's Java API (not served by any registry): only what the handler calls. */
package oracle.goldengate.datasource;

/** One image of a column; a null value stands for SQL NULL. */
public class DsColumn {
    private final String value;

    public DsColumn(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isValueNull() {
        return value == null;
    }
}
