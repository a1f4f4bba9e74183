/* Stand-in for the replication host's Java API (not served by any registry): only what the handler calls. */
package oracle.goldengate.datasource.meta;

import java.util.List;

/** The columns in column-index order, and the key columns among them in key order. */
public class TableMetaData {
    private final List<ColumnMetaData> columns;
    private final List<ColumnMetaData> keyColumns;

    public TableMetaData(List<ColumnMetaData> columns, List<ColumnMetaData> keyColumns) {
        this.columns = columns;
        this.keyColumns = keyColumns;
    }

    public List<ColumnMetaData> getKeyColumns() {
        return keyColumns;
    }

    public ColumnMetaData getColumnMetaData(int index) {
        return columns.get(index);
    }
}
