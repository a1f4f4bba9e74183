/* Stand-in for the replication host's Java API (not served by any registry): only what the handler calls. */
package oracle.goldengate.datasource.adapt;

import java.util.Iterator;
import java.util.List;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableName;

/** An operation on one table; its columns are listed in column-index order. */
public class Op implements Iterable<Col> {
    private final DsOperation operation;
    private final TableName tableName;
    private final List<Col> columns;
    private final String position;

    public Op(DsOperation operation, TableName tableName, List<Col> columns, String position) {
        this.operation = operation;
        this.tableName = tableName;
        this.columns = columns;
        this.position = position;
    }

    public Iterator<Col> iterator() {
        return columns.iterator();
    }

    public Col getColumn(int index) {
        return columns.get(index);
    }

    public DsOperation getOperation() {
        return operation;
    }

    public DsOperation.OpType getOperationType() {
        return operation.getOperationType();
    }

    public TableName getTableName() {
        return tableName;
    }

    public String getPosition() {
        return position;
    }
}
