/*
 * Manages writes to one HBase table for the 2.0 client. The four setters supply the operation
 * settings, connection, admin and table name. After that, open() creates the namespace and table
 * when they are absent, obtains a Table handle and, when auto-flush is off, a BufferedMutator.
 * Puts and deletes go straight to the table in auto-flush mode; otherwise they go into the mutator
 * and wait for flush() or close(). truncate() closes, drops and reopens the table, and
 * instantiatePut/instantiateDelete build mutations stamped with a client timestamp when that
 * setting is on.
 */
package oracle.goldengate.handler.hbase.operations;

import java.io.IOException;

import oracle.goldengate.datasource.GGDataSource.Status;

import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBase20TableWriter {

    private static final Logger logger = LoggerFactory.getLogger(HBase20TableWriter.class);

    private Connection hConnection;
    private HBaseDBOperationData opdata;
    private TableName tname;
    private Admin hbaseAdmin;
    private Table htable;
    /**
     * Created only in buffered mode (auto-flush off) and null otherwise; put and delete do not
     * touch it in auto-flush mode.
     */
    private BufferedMutator bufferedMutator;
    /**
     * Set after each buffered mutation and cleared by every flush attempt, even a failed one, so a
     * later flush with no new mutations returns OK without calling the mutator.
     */
    private boolean needsFlush = false;
    /**
     * Non-null only when setOperationData found the timestamp setting on. The instantiate methods
     * read it under the same setting, so setOperationData must run before them.
     */
    private HBaseClientTimestamp clientTimestamp = null;

    public HBase20TableWriter() {}

    public void setOperationData(HBaseDBOperationData props) {
        this.opdata = props;

        if (this.opdata.getSetHBaseOperationTimestamp()) {
            clientTimestamp = new HBaseClientTimestamp(this.opdata);
        }
    }

    public void setConnection(Connection conn) {
        hConnection = conn;
    }

    public void setTableName(TableName tn) {
        tname = tn;
    }

    public void setAdmin(Admin admin) {
        hbaseAdmin = admin;
    }

    public Status open() {
        // The mutator is still requested after a failed createTable, and an ABEND from either step
        // is returned.
        Status status = createTable();

        if (!opdata.getHBaseAutoFlush()) {
            try {
                bufferedMutator = hConnection.getBufferedMutator(tname);
            } catch (Exception e) {
                logger.error("Failed to create HBase buffered mutator for table [" + tname.getNameAsString() + "].", e);
                status = Status.ABEND;
            }
        }

        return status;
    }

    /**
     * Pending buffered mutations are flushed before closing, and a failed flush returns ABEND. The
     * table is closed and the fields are cleared even if closing the mutator throws, so a later
     * open() starts with new handles.
     */
    public Status close() {
        Status status = flush();

        // The try-with-resources closes htable after the mutator, and skips it when htable is
        // null, as after a failed open. A close error replaces an OK flush status with ABEND.
        try (Table table = htable) {
            if (bufferedMutator != null) {
                bufferedMutator.close();
            }
        } catch (Exception e) {
            logger.error("An error occurred closing HBase table [" + tname.getNameAsString() + "].", e);
            status = Status.ABEND;
        } finally {
            bufferedMutator = null;
            htable = null;
        }

        return status;
    }

    public Status put(String rowkey, Put put) {
        Status status = Status.OK;

        try {
            // In auto-flush mode the Put goes synchronously through the Table; otherwise it is
            // queued and reaches HBase at the next flush.
            if (opdata.getHBaseAutoFlush()) {
                htable.put(put);
            }
            else {
                status = bufferedMutate(rowkey, put, false);
            }
        }
        catch (Exception e) {
            logger.error("Put HBase row with rowkey [" + rowkey +"] from HBase table [" + tname.getNameAsString() + "] failed.", e);
            status = Status.ABEND;
        }

        return status;
    }

    private Status bufferedMutate(String rowkey, Mutation mutation, boolean isDelete) {
        Status s = Status.OK;

        try {
            bufferedMutator.mutate(mutation);
            // Set only after mutate succeeds, so a failed mutation on its own does not cause a
            // flush.
            needsFlush = true;
        } catch (IOException ioe) {
            logger.error("Insert HBase row namespace [" + tname.getNamespaceAsString() + "] table name [" +
                    tname.getNameAsString() + "] failed.", ioe);
            s = Status.ABEND;
        }

        return s;
    }

    public Status delete(String rowkey, Delete delete) {
        Status status = Status.OK;

        try {
            if (opdata.getHBaseAutoFlush()) {
                htable.delete(delete);
            }
            else {
                status = bufferedMutate(rowkey, delete, true);
            }
        }
        catch (Exception e) {
            logger.error("Delete HBase row with rowkey [" + rowkey +"] from HBase table [" + tname.getNameAsString() + "] failed.", e);
            status = Status.ABEND;
        }

        return status;
    }

    public Status flush() {
        Status status = Status.OK;

        // Skipping the call when nothing is pending also keeps auto-flush mode, where
        // bufferedMutator is null, away from it, because only buffered mutations set needsFlush.
        if (needsFlush) {
            try {
                bufferedMutator.flush();
            }
            catch (Exception e) {
                status = Status.ABEND;
                logger.error("A failure occurred when flushing HBase buffered mutators.", e);
            }
            finally {
                needsFlush = false;
            }
        }

        return status;
    }

    private Status createTable() {
        // The namespace must exist before a table inside it can be created, so a namespace failure
        // stops here.
        Status status = createNamespace();

        if (status != Status.OK) {
            return status;
        }

        try {
            if (!hbaseAdmin.tableExists(tname)) {
                logger.info("Creating a new table in HBase named [" + tname.getNameAsString() + "]");

                //The table doesn't exist in HBase, it will be created.
                ColumnFamilyDescriptor cfDesc = ColumnFamilyDescriptorBuilder.newBuilder(opdata.getHBaseColumnFamilyNameBytes()).build();
                // New tables get exactly one column family, the configured one, with default
                // family settings.
                TableDescriptorBuilder tdb = TableDescriptorBuilder.newBuilder(tname);
                tdb.setColumnFamily(cfDesc);
                TableDescriptor tdesc = tdb.build();

                hbaseAdmin.createTable(tdesc);
            }
            else {
                logger.info("Accessing an existing table in HBase named [" + tname.getNameAsString() + "]");
            }

            htable = hConnection.getTable(tname);

            // An existing table may be disabled; enabling it here lets later puts and deletes
            // succeed.
            if (!hbaseAdmin.isTableEnabled(tname)) {
                hbaseAdmin.enableTable(tname);
            }
        }
        catch (Exception e) {
            logger.error("Failed to create or retieve HBase table [" + tname.getNameAsString() + "].", e);
            status =  Status.ABEND;
        }

        return status; 
    }

    private Status createNamespace() {
        Status s = Status.OK;
        String namespace = tname.getNamespaceAsString();

        // A table with no namespace needs no namespace created.
        if (namespace == null || namespace.isEmpty()) {
            return s;
        }

        try {
            NamespaceDescriptor[] namespaces = hbaseAdmin.listNamespaceDescriptors();
            NamespaceDescriptor nd = null;

            // Scans all namespaces for an exact name match and creates the namespace only when
            // none matches.
            for (NamespaceDescriptor descriptor : namespaces) {
                if (descriptor.getName().equals(namespace)) {
                    nd = descriptor;
                    break;
                }
            }

            if (nd == null) {
                nd = NamespaceDescriptor.create(namespace).build();
                hbaseAdmin.createNamespace(nd);
            }

        } catch (Exception e) {
            logger.error("Failed to create or retrieve the HBase namespace [" + namespace + "].", e);
            s = Status.ABEND;
        }

        return s;
    }

    private Status dropTable() {
        logger.info("Dropping table [" + tname.getNameAsString() + "] in HBase.");
        // Closing first flushes pending buffered mutations and releases the handles; if that
        // fails, the table is left in place.
        Status status = close();

        if (status == Status.OK) {
            try {
                if (hbaseAdmin.tableExists(tname)) {
                    // HBase only deletes disabled tables, so an enabled table is disabled first.
                    if (hbaseAdmin.isTableEnabled(tname)) {
                        hbaseAdmin.disableTable(tname);
                    }
                    hbaseAdmin.deleteTable(tname);
                }
            }
            catch (Exception e) {
                logger.error("Failed to drop HBase table [" + tname.getNameAsString() + "].", e);
                status = Status.ABEND;
            }
        }

        return status;
    }

    public Status truncate() {
        // A failed drop returns its ABEND without reopening, which leaves the writer closed.
        Status status = dropTable();

        if (status == Status.OK) {
            // Reopening recreates the now-absent table empty, with the same column family, and a
            // new mutator in buffered mode.
            status = this.open();
        }

        return status;
    }

    public Put instantiatePut(byte[] rowkey) {
        Put put = null;

        if (opdata.getSetHBaseOperationTimestamp()) {
            // The flag is false for puts and true in instantiateDelete, and the row key is passed
            // in as well.
            long ts = clientTimestamp.generateHBaseClientTimestamp(false, rowkey);
            put = new Put(rowkey, ts);
        }
        else {
            // Without a client timestamp, HBase assigns the cell time on the server.
            put = new Put(rowkey);
        }

        return put;
    }

    public Delete instantiateDelete(byte[] rowkey) {
        Delete delete = null;

        if (opdata.getSetHBaseOperationTimestamp()) {
            long ts = clientTimestamp.generateHBaseClientTimestamp(true, rowkey);
            delete = new Delete(rowkey, ts);
        }
        else {
            delete = new Delete(rowkey);
        }

        return delete;
    }

}
