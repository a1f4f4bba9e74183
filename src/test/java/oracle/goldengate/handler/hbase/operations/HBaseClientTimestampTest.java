/*
 * Checks that one rowkey's timestamps rise even when taken within one millisecond, and that a new
 * rowkey gets the clock time.
 */
package oracle.goldengate.handler.hbase.operations;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.Test;

class HBaseClientTimestampTest {

    @Test
    void oneRowkeyGetsIncreasingTimestampsAnotherGetsTheCurrentTime() {
        HBaseClientTimestamp timestamps = new HBaseClientTimestamp(new HBaseDBOperationData());

        long first = timestamps.generateHBaseClientTimestamp(false, Bytes.toBytes("1"));
        long second = timestamps.generateHBaseClientTimestamp(true, Bytes.toBytes("1"));
        long third = timestamps.generateHBaseClientTimestamp(false, Bytes.toBytes("1"));
        long before = System.currentTimeMillis();
        long other = timestamps.generateHBaseClientTimestamp(false, Bytes.toBytes("2"));

        // Within one millisecond each call gives last + 1; once the clock moves on, the old entry
        // is dropped and now is larger, so the order holds either way.
        assertTrue(first < second && second < third);
        assertTrue(other >= before && other <= System.currentTimeMillis());
    }
}
