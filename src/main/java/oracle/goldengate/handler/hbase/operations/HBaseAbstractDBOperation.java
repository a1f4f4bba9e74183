package oracle.goldengate.handler.hbase.operations;

import java.nio.charset.StandardCharsets;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Base of the operations: each turns one operation into a mutation and hands it to the writer.
 */
public abstract class HBaseAbstractDBOperation {

    protected HBaseDBOperationData operationData;
    protected HBaseWriter writer;

    public void setOperationData(HBaseDBOperationData operationData) {
        this.operationData = operationData;
    }

    public void setWriter(HBaseWriter writer) {
        this.writer = writer;
    }

    public abstract Status processOp(Tx currentTx, Op op, TableMetaData tMeta);

    protected byte[] toBytesOperation(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The HBase namespace is the source table's schema name. A table without a schema gives an
     * empty namespace, which HBase takes as its default namespace.
     */
    public static String getHBaseNamespace(TableName tableName) {
        String schema = tableName.getOriginalSchemaName();
        return schema == null ? "" : schema;
    }

    /**
     * A null value is written as an empty value.
     */
    protected byte[] getColumnValueBytes(DsColumn column, ColumnMetaData cMeta) {
        return column.isValueNull() ? new byte[0] : toBytesOperation(column.getValue());
    }
}
