/*
 * Receives replicated operations from the host and writes them to HBase through one HBase20Writer.
 * init() builds that writer over the shared HBaseDBOperationData and opens it, then gives the
 * insert, update and delete operation objects the same data and writer. operationAdded sends each
 * operation to one of these objects by type, and sends truncates to the writer directly.
 * transactionCommit flushes, and destroy closes the writer and logs the counts the operations kept
 * in the shared data. init() must return OK before any operation is sent, as the operation fields
 * are set only after the writer opens.
 */
package oracle.goldengate.handler.hbase;

import java.io.IOException;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.handler.hbase.operations.HBase20DeleteDBOperation;
import oracle.goldengate.handler.hbase.operations.HBase20InsertDBOperation;
import oracle.goldengate.handler.hbase.operations.HBase20UpdateDBOperation;
import oracle.goldengate.handler.hbase.operations.HBase20Writer;
import oracle.goldengate.handler.hbase.operations.HBaseAbstractDBOperation;
import oracle.goldengate.handler.hbase.operations.HBaseDBOperationData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handler the replication host loads. The host configures the operation data, calls init(),
 * hands over each operation and commit, and calls destroy() at the end.
 */
public class HBaseHandler {
    private static final Logger logger = LoggerFactory.getLogger(HBaseHandler.class);

    /**
     * The one settings-and-counts object, made with the handler so the host can configure it
     * through getOperationData() before init(). It is passed by reference to the writer and to all
     * three operations, so their counts add up here.
     */
    private final HBaseDBOperationData operationData = new HBaseDBOperationData();
    private HBase20Writer writer;
    private HBaseAbstractDBOperation insertOperation;
    private HBaseAbstractDBOperation updateOperation;
    private HBaseAbstractDBOperation deleteOperation;

    public HBaseDBOperationData getOperationData() {
        return operationData;
    }

    /**
     * Opens the one HBase connection and creates the operations, all sharing the operation data
     * and the writer.
     */
    public Status init() {
        // A new writer is made on each init(), and setOperationData comes before open(), so the
        // writer already holds the settings when it connects.
        writer = new HBase20Writer();
        writer.setOperationData(operationData);

        try {
            writer.open();
        }
        catch (Exception e) {
            logger.error("Failed to open the connection to HBase.", e);
            // After a failed open the operation fields stay unset, and the host gets ABEND.
            return Status.ABEND;
        }

        insertOperation = createOperation(new HBase20InsertDBOperation());
        updateOperation = createOperation(new HBase20UpdateDBOperation());
        deleteOperation = createOperation(new HBase20DeleteDBOperation());

        return Status.OK;
    }

    private HBaseAbstractDBOperation createOperation(HBaseAbstractDBOperation operation) {
        operation.setOperationData(operationData);
        operation.setWriter(writer);
        return operation;
    }

    public Status operationAdded(Tx currentTx, Op op, TableMetaData tMeta) {
        // Inserts, updates and deletes go through their operation object, which counts them and
        // builds the mutation; every other type falls to the default branch.
        switch (op.getOperationType()) {
            case DO_INSERT:
                return insertOperation.processOp(currentTx, op, tMeta);
            case DO_UPDATE:
                return updateOperation.processOp(currentTx, op, tMeta);
            case DO_DELETE:
                return deleteOperation.processOp(currentTx, op, tMeta);
            default: // DO_TRUNCATE
                // A truncate uses the schema as namespace, which is empty when there is none (as
                // for table TRUNC in the test), and the table's short name.
                return writer.truncate(HBaseAbstractDBOperation.getHBaseNamespace(op.getTableName()), op.getTableName().getOriginalShortName());
        }
    }

    /**
     * Buffered writes reach HBase here, unless auto flush wrote them already.
     */
    public Status transactionCommit(Tx currentTx) {
        return writer.flushTables();
    }

    public void destroy() {
        try {
            // A failed close is only logged, so the counts below are still reported and destroy()
            // never throws an IOException.
            writer.close();
        }
        catch (IOException e) {
            logger.error("Failed to close the HBase writer.", e);
        }

        logger.info("HBase handler stopped: inserts=" + operationData.getNumInserts() + ", updates=" + operationData.getNumUpdates() + ", deletes=" + operationData.getNumDeletes());
    }
}
