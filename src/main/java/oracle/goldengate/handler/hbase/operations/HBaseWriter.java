package oracle.goldengate.handler.hbase.operations;

import oracle.goldengate.datasource.GGDataSource.Status;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;

/**
 * What the operations need from a writer: building a Put or Delete for a table's row (null when
 * the table cannot be opened), and writing it.
 */
public interface HBaseWriter {

    Put instantiatePut(String namespace, String tableName, byte[] rowkey);

    Status put(String namespace, String tableName, Put put, String rowkey);

    Delete instatiateDelete(String namespace, String tableName, byte[] rowkey);

    Status delete(String namespace, String tableName, Delete delete, String rowkey);
}
