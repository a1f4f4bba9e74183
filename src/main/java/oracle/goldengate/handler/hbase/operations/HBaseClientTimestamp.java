package oracle.goldengate.handler.hbase.operations;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the client timestamps for Puts and Deletes. A timestamp is the current time in
 * milliseconds, but always above the last one given to the same rowkey, so that mutations of one
 * row within one millisecond (for example insert, delete, insert) keep their order in HBase.
 */
public class HBaseClientTimestamp {

    // Only rowkeys last given a timestamp at or after the current millisecond are kept.
    private final Map<ByteBuffer, Long> lastTimestamps = new HashMap<ByteBuffer, Long>();

    public HBaseClientTimestamp(HBaseDBOperationData opdata) {
    }

    /**
     * Puts and deletes follow the same rule.
     */
    public long generateHBaseClientTimestamp(boolean isDelete, byte[] rowkey) {
        long now = System.currentTimeMillis();
        lastTimestamps.values().removeIf(last -> last < now);

        ByteBuffer key = ByteBuffer.wrap(rowkey);
        Long last = lastTimestamps.get(key);
        long ts = (last == null) ? now : last + 1;

        lastTimestamps.put(key, ts);
        return ts;
    }
}
