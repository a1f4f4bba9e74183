/*
 * Holds the handler's settings with their defaults, read by the writer and the operation objects,
 * which all share one instance. It also counts the inserts, updates and deletes those operations
 * process, which the handler logs on destroy. Every value is a plain field with no checks, set
 * through the handler's getOperationData() before init().
 */
package oracle.goldengate.handler.hbase.operations;

import java.nio.charset.StandardCharsets;

/**
 * The handler's settings, shared by the writer and the operations, and the counts of the
 * operations processed.
 */
public class HBaseDBOperationData {

    /**
     * The default family is cf, the family the handler test reads its cells from.
     */
    private String hbaseColumnFamilyName = "cf";
    /**
     * Key values are joined with this; a null or empty delimiter joins them directly.
     */
    private String rowkeyDelimiter = "|";
    /**
     * Off by default. With it on, the test expects a column named tokens that holds a=1;b=2 for
     * tokens a=1 and b=2, joined with the two delimiters below.
     */
    private boolean includeTokens = false;
    private String keyValueDelimiter = "=";
    private String keyValuePairDelimiter = ";";
    /**
     * Off by default, so a null column is written as an empty value; with it on, the null column
     * is left out of the row.
     */
    private boolean omitNullValues = false;
    /**
     * Off by default, so writes wait in the writer's buffer until transactionCommit flushes them;
     * the handler test shows them reaching HBase at once when it is on.
     */
    private boolean hbaseAutoFlush = false;
    private boolean setHBaseOperationTimestamp = false;

    private long numInserts = 0;
    private long numUpdates = 0;
    /**
     * Delete counts go up at the start of processing, before the rowkey is checked.
     */
    private long numDeletes = 0;

    /**
     * Makes a new UTF-8 byte array on each call, from the name as it was last set.
     */
    public byte[] getHBaseColumnFamilyNameBytes() {
        return hbaseColumnFamilyName.getBytes(StandardCharsets.UTF_8);
    }

    public void setHBaseColumnFamilyName(String hbaseColumnFamilyName) {
        this.hbaseColumnFamilyName = hbaseColumnFamilyName;
    }

    public String getRowkeyDelimiter() {
        return rowkeyDelimiter;
    }

    public void setRowkeyDelimiter(String rowkeyDelimiter) {
        this.rowkeyDelimiter = rowkeyDelimiter;
    }

    public boolean getIncludeTokens() {
        return includeTokens;
    }

    public void setIncludeTokens(boolean includeTokens) {
        this.includeTokens = includeTokens;
    }

    /** Stands between a token's key and its value. */
    public String getKeyValueDelimiter() {
        return keyValueDelimiter;
    }

    public void setKeyValueDelimiter(String keyValueDelimiter) {
        this.keyValueDelimiter = keyValueDelimiter;
    }

    /** Stands between two tokens. */
    public String getKeyValuePairDelimiter() {
        return keyValuePairDelimiter;
    }

    public void setKeyValuePairDelimiter(String keyValuePairDelimiter) {
        this.keyValuePairDelimiter = keyValuePairDelimiter;
    }

    public boolean getOmitNullValues() {
        return omitNullValues;
    }

    public void setOmitNullValues(boolean omitNullValues) {
        this.omitNullValues = omitNullValues;
    }

    public boolean getHBaseAutoFlush() {
        return hbaseAutoFlush;
    }

    public void setHBaseAutoFlush(boolean hbaseAutoFlush) {
        this.hbaseAutoFlush = hbaseAutoFlush;
    }

    /** With it on, every Put and Delete carries a timestamp from HBaseClientTimestamp. */
    public boolean getSetHBaseOperationTimestamp() {
        return setHBaseOperationTimestamp;
    }

    public void setSetHBaseOperationTimestamp(boolean setHBaseOperationTimestamp) {
        this.setHBaseOperationTimestamp = setHBaseOperationTimestamp;
    }

    public void incrementNumInserts() {
        numInserts++;
    }

    public long getNumInserts() {
        return numInserts;
    }

    public void incrementNumUpdates() {
        numUpdates++;
    }

    public long getNumUpdates() {
        return numUpdates;
    }

    public void incrementNumDeletes() {
        numDeletes++;
    }

    public long getNumDeletes() {
        return numDeletes;
    }
}
