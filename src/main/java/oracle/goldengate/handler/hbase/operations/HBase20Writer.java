/*
 * Implements the HBase writer interface for the 2.0 client and routes each mutation to a per-table
 * HBase20TableWriter. open() builds a Connection from HBaseConfiguration, takes an Admin from it
 * and probes the cluster. Table writers are then created on first use for each namespace and table
 * pair and cached in tablemap; they share the connection, admin and operation data. close()
 * flushes and closes every cached table writer, then closes the admin and the connection.
 * setOperationData and open() must run before any mutation call, because tablemap and the
 * connection are created in open().
 */
package oracle.goldengate.handler.hbase.operations;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.goldengate.datasource.GGDataSource.Status;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBase20Writer implements HBaseWriter {
    private static final Logger logger = LoggerFactory.getLogger(HBase20Writer.class);
    private Connection hConnection;
    private Admin hbaseAdmin;
    /**
     * Holds only table writers that opened successfully; it is cleared on close.
     */
    private Map<TableName, HBase20TableWriter> tablemap;
    private HBaseDBOperationData opdata;

    public HBase20Writer() {    
    }

    public void setOperationData(HBaseDBOperationData opdata) {
        this.opdata = opdata;
    }

    @SuppressWarnings("deprecation")
    public void open() throws Exception {
        tablemap = new HashMap<TableName, HBase20TableWriter>();

        // HBaseConfiguration.create() loads the HBase defaults and any hbase-site.xml found on the
        // classpath.
        Configuration hbaseConf = HBaseConfiguration.create();

        logConfiguration(hbaseConf);

        logger.info("Creating the connection to HBase.");
        hConnection = ConnectionFactory.createConnection(hbaseConf);
        hbaseAdmin = hConnection.getAdmin();

        logger.info("HBase 2.0 removed the checkHBaseAvaiable() call.  Calling a method to interface with HBase.  If HBase is not running or unreachable this call will hang for an extended period of time.");
        // The result is discarded; the call only makes an unreachable cluster fail or stall inside
        // open() rather than at the first write.
        hbaseAdmin.listNamespaceDescriptors();
    }

    public void close() throws IOException {

        // Buffered mutations are flushed across all tables before any table writer is closed, and
        // a flush failure here does not stop the closing.
        flushTables();

        for (HBase20TableWriter tablewriter : tablemap.values()) {
            tablewriter.close();
        }
        tablemap.clear();  
        try {
            if (hbaseAdmin != null)
                hbaseAdmin.close();

            // The connection is closed after the admin taken from it, and only if it is still
            // open.
            if (hConnection != null && !hConnection.isClosed()) {
                hConnection.close();
            }
        }
        catch (Exception e) { // Cannot fail here.
            logger.error("HBase close action failed.", e);
        }
    }

    @Override
    public Status put(String namespace, String tableName, Put put, String rowkey) {
        Status status = Status.OK;

        TableName tname = TableName.valueOf(namespace, tableName);

        HBase20TableWriter tablewriter = getTableWriter(tname);

        // Null means the table writer could not be opened, so the Put is not sent and ABEND is
        // returned.
        if (tablewriter == null) {
            status = Status.ABEND;
        }
        else {
            status = tablewriter.put(rowkey, put);
        }

        return status;
    }

    public Status delete(String namespace, String tableName, Delete delete, String rowkey) {
        Status status = Status.OK;

        TableName tname = TableName.valueOf(namespace, tableName);

        HBase20TableWriter tablewriter = getTableWriter(tname);
        if (tablewriter == null) {
            status = Status.ABEND;
        }
        else {
            status = tablewriter.delete(rowkey, delete);
        }

        return status;
    }

    public Status truncate(String namespace, String tableName) {
        Status status = Status.OK;

        TableName tname = TableName.valueOf(namespace, tableName);

        HBase20TableWriter tablewriter = getTableWriter(tname);

        if (tablewriter == null) {
            status = Status.ABEND;
        }
        else {
            // Truncation drops and reopens the table through its cached writer, and the writer
            // stays in tablemap even if that reopen fails.
            status = tablewriter.truncate();
        }

        return status;
    }

    public Status flushTables() {
        Status status = Status.OK;

        // In auto-flush mode nothing is buffered, so there is nothing to flush.
        if (!opdata.getHBaseAutoFlush()) {
            for (HBase20TableWriter tablewriter : tablemap.values()) {
                status = tablewriter.flush();

                // Stops at the first failing table. With tables A, B and C where B fails, C is not
                // flushed in this call, and HashMap order decides which tables come after B.
                if (status != Status.OK) {
                    break;
                }
            }
        }

        return status;
    }

    private void logConfiguration(Configuration conf) {
        // The configuration is only walked when debug logging is on, since it can hold many
        // entries.
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();

            sb.append("Begin - HBase configuration object contents for connection troubleshooting.");
            sb.append(System.lineSeparator());

            Iterator<Map.Entry<String, String>> iter = conf.iterator();

            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();

                sb.append("  Key: [");
                sb.append(entry.getKey());
                sb.append("] Value: [");
                sb.append(entry.getValue());
                sb.append("].");

                sb.append(System.lineSeparator());
            }

            sb.append("End - HBase configuration object contents.");
            logger.debug(sb.toString());
        }
    }

    private HBase20TableWriter getTableWriter(TableName tname) {
        HBase20TableWriter tablewriter = tablemap.get(tname);
        if (tablewriter == null) {
            tablewriter = new HBase20TableWriter();
            // All four setters run before open(), which uses them to create the namespace, table
            // and mutator.
            tablewriter.setAdmin(this.hbaseAdmin);
            tablewriter.setConnection(this.hConnection);
            tablewriter.setOperationData(this.opdata);
            tablewriter.setTableName(tname);
            Status status = tablewriter.open();

            // A writer that fails to open is closed to release any handles it took and is not
            // cached, so the next call for that table tries to open it again.
            if (status != Status.OK) {
                logger.error("Creation of the table writer for HBase table [" +  tname.getNameAsString() + "] failed.");
                tablewriter.close();
                tablewriter = null;
            } else {
                tablemap.put(tname, tablewriter);
            }
        }
        return tablewriter;
    }

    @Override
    public Put instantiatePut(String namespace, String tableName, byte[] rowkey) {
        TableName tname = TableName.valueOf(namespace, tableName);

        // The first Put for a table opens its writer here, which may create the namespace and
        // table. Null means the writer could not be opened.
        HBase20TableWriter tablewriter = getTableWriter(tname);

        return tablewriter == null ? null : tablewriter.instantiatePut(rowkey);
    }

    public Delete instatiateDelete(String namespace, String tableName, byte[] rowkey) {
        TableName tname = TableName.valueOf(namespace, tableName);

        HBase20TableWriter tablewriter = getTableWriter(tname);

        return tablewriter == null ? null : tablewriter.instantiateDelete(rowkey);
    }
}
