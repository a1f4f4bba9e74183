/*
 * Turns a replicated update into an HBase Put and sends it through the shared writer, in the same
 * way as inserts. The Put is keyed by the after values of the key columns. A Put only writes the
 * cells it carries, so some columns keep their earlier cells in HBase. These are columns without
 * an after image, and columns with null values when null omission is on.
 */
package oracle.goldengate.handler.hbase.operations;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.apache.hadoop.hbase.client.Put;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBase20UpdateDBOperation extends HBase20AbstractDBOperation {

    private static final Logger logger = LoggerFactory.getLogger(HBase20UpdateDBOperation.class);

    public HBase20UpdateDBOperation() {
    }

    @SuppressWarnings("rawtypes")
    public Status processOp(Tx currentTx, Op op, TableMetaData tMeta) {
        String rowkey = "";

        operationData.incrementNumUpdates();

        boolean needKeyDelimiter = false;

        for (ColumnMetaData cmd : tMeta.getKeyColumns()) {
            if (needKeyDelimiter && operationData.getRowkeyDelimiter() != null && !operationData.getRowkeyDelimiter().isEmpty()) {
                rowkey += operationData.getRowkeyDelimiter();
            }

            // The key comes from after values, so an update that changes key columns writes to the
            // row named by the new values; this method issues no Delete for the old row.
            rowkey += op.getColumn(cmd.getIndex()).getAfterValue();

            needKeyDelimiter = true;
        }

        if (rowkey != null && !rowkey.isEmpty()) {
            String namespace = getHBaseNamespace(op.getTableName());

            Put p = writer.instantiatePut(namespace, op.getTableName().getOriginalShortName(), toBytesOperation(rowkey));

            if (p == null) {
                return Status.ABEND;
            }

            for (Col c : op) {
                int index = c.getIndex();
                // With null omission off, a null after value still goes through
                // getColumnValueBytes and is added as a cell.
                if (c.getAfter() != null && (!operationData.getOmitNullValues() || !c.getAfter().isValueNull())) {
                    ColumnMetaData cMeta = tMeta.getColumnMetaData(index);

                    byte[] colValue = getColumnValueBytes(c.getAfter(), cMeta);

                    p.addColumn(operationData.getHBaseColumnFamilyNameBytes(), toBytesOperation(cMeta.getOriginalColumnName()), colValue);    
                }
            }

            processTokens(op, p);

            return writer.put(namespace, op.getTableName().getOriginalShortName(), p, rowkey);
        }
        else {
            // A table with no key columns lands here, because the key loop adds nothing to the row
            // key.
            logger.error("The rowkey is empty for update operation: table=[" + op.getTableName() + "], op pos=" + op.getPosition() + ", tx pos=" +  currentTx.getTranID());
            return Status.ABEND;
        }
    }
}
