/*
 * Turns a replicated insert into one HBase Put and sends it through the shared writer. The row key
 * is built from the after values of the table's key columns. Each after-image column becomes a
 * cell in the configured column family, and the tokens are added last. An empty row key, or a
 * writer that cannot open the table, returns ABEND without writing anything.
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

public class HBase20InsertDBOperation extends HBase20AbstractDBOperation {
    private static final Logger logger = LoggerFactory.getLogger(HBase20InsertDBOperation.class);

    public HBase20InsertDBOperation() {
    }

    @SuppressWarnings("rawtypes")
    public Status processOp(Tx currentTx, Op op, TableMetaData tMeta) {
        String rowkey = "";

        operationData.incrementNumInserts();

        boolean needKeyDelimiter = false;

        for (ColumnMetaData cmd : tMeta.getKeyColumns()) {
            // The delimiter goes between key values only when it is non-empty: key values 7 and 42
            // with delimiter ':' give "7:42", and with no delimiter they give "742".
            if (needKeyDelimiter && operationData.getRowkeyDelimiter() != null && !operationData.getRowkeyDelimiter().isEmpty()) {
                rowkey += operationData.getRowkeyDelimiter();
            }

            rowkey += op.getColumn(cmd.getIndex()).getAfterValue();

            needKeyDelimiter = true;
        }

        if (rowkey != null && !rowkey.isEmpty()) {
            String namespace = getHBaseNamespace(op.getTableName());

            Put p = writer.instantiatePut(namespace, op.getTableName().getOriginalShortName(), toBytesOperation(rowkey));

            // Null means the writer could not open the target table.
            if (p == null) {
                return Status.ABEND;
            }

            for (Col c : op) { // For each column,
                int index = c.getIndex();
                // A column is written when it has an after image and either null omission is off
                // or its value is not null.
                if (c.getAfter() != null && ((!operationData.getOmitNullValues()) || !c.getAfter().isValueNull())) {
                    ColumnMetaData cMeta = tMeta.getColumnMetaData(index);

                    byte[] colValue = getColumnValueBytes(c.getAfter(), cMeta);

                    p.addColumn(operationData.getHBaseColumnFamilyNameBytes(), toBytesOperation(cMeta.getOriginalColumnName()), colValue);    
                }
            }

            processTokens(op, p);

            return writer.put(namespace, op.getTableName().getOriginalShortName(), p, rowkey);
        }
        else {
            logger.error("The rowkey is empty for insert operation: table=[" + op.getTableName() + "], op pos=" + op.getPosition() + ", tx pos=" +  currentTx.getTranID());
            return Status.ABEND;
        }

    }
}
