/* Stand-in for the replication host's Java API (not served by any registry): only what the handler calls. */
package oracle.goldengate.datasource.meta;

public class ColumnMetaData {
    private final String columnName;
    private final int index;

    public ColumnMetaData(String columnName, int index) {
        this.columnName = columnName;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getOriginalColumnName() {
        return columnName;
    }
}
