/*
 * Handles a delete: it counts it, builds the rowkey from the before images of the key columns,
 * asks the writer for a Delete of that row in the table named by schema and short name, and
 * returns the writer's status for it. An empty rowkey, or a table for which the writer gives no
 * Delete, gives ABEND.
 */
package oracle.goldengate.handler.hbase.operations;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.apache.hadoop.hbase.client.Delete;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a delete into one HBase Delete of the whole row.
 */
public class HBase20DeleteDBOperation extends HBase20AbstractDBOperation {
    private static final Logger logger = LoggerFactory.getLogger(HBase20DeleteDBOperation.class);

    public HBase20DeleteDBOperation() {
    }

    public Status processOp(Tx currentTx, Op op, TableMetaData tMeta) {
        String rowkey = "";

        // The count goes up before any check, so deletes that abend are counted too.
        operationData.incrementNumDeletes();

        boolean needKeyDelimiter = false;

        // The rowkey is built as for inserts, but from the before values of the key columns: the
        // row to delete is the one the source row had.
        for (ColumnMetaData cmd : tMeta.getKeyColumns()) {
            // A delimiter goes only between key values, and not at all when it is null or empty:
            // key values 2 and y give "2|y" with the default "|" and "2y" with an empty delimiter.
            if (needKeyDelimiter && operationData.getRowkeyDelimiter() != null && !operationData.getRowkeyDelimiter().isEmpty()) {
                rowkey += operationData.getRowkeyDelimiter();
            }

            rowkey += op.getColumn(cmd.getIndex()).getBeforeValue();

            needKeyDelimiter = true;
        }

        // With no key columns the loop never runs and the rowkey stays empty, so the delete
        // abends; a single key whose before value is empty does the same.
        if (rowkey != null && !rowkey.isEmpty()) {
            String namespace = getHBaseNamespace(op.getTableName());

            Delete d = writer.instatiateDelete(namespace, op.getTableName().getOriginalShortName(), toBytesOperation(rowkey));

            if (d == null) {
                return Status.ABEND;
            }

            return writer.delete(namespace, op.getTableName().getOriginalShortName(), d, rowkey);
        }
        else {
            logger.error("The rowkey is empty for delete operation: table=[" + op.getTableName() + "], op pos=" + op.getPosition() + ", tx pos=" +  currentTx.getTranID());
            return Status.ABEND;
        }
    }
}
