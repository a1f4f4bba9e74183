/*
 * Integration tests that drive HBaseHandler as the host would and read the results back from a
 * live HBase over a separate connection. Each test starts a handler with chosen settings and sends
 * operations, built from string arrays, against a three-column table keyed on ID. It then checks
 * cells, missing rows, ABEND statuses or counts. Tables are named by schema and short name, so NS1
 * tables are read as NS1:NAME and schema-less tables from the default namespace.
 */
package oracle.goldengate.handler.hbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.handler.hbase.operations.HBaseDBOperationData;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the local HBase that hbase-local/with-hbase.sh starts. */
class HBaseHandlerTest {

    /**
     * Matches the handler's default column family, so cell() finds nothing in tables written with
     * another family.
     */
    private static final byte[] CF = Bytes.toBytes("cf");
    private static final List<ColumnMetaData> COLUMNS =
            Arrays.asList(new ColumnMetaData("ID", 0), new ColumnMetaData("NAME", 1), new ColumnMetaData("NOTE", 2));
    /**
     * Only ID is a key column, so by default the rowkey is the ID value alone.
     */
    private static final TableMetaData META = new TableMetaData(COLUMNS, COLUMNS.subList(0, 1));
    private static final Tx TX = new Tx("7");

    /**
     * The test's own connection, opened once for all tests and used only to read back what the
     * handlers wrote.
     */
    private static Connection conn;

    @BeforeAll
    static void connect() throws IOException {
        // HBaseConfiguration.create() loads hbase-site.xml from the classpath, so this connects to
        // whatever HBase that file names.
        conn = ConnectionFactory.createConnection(HBaseConfiguration.create());
    }

    @AfterAll
    static void disconnect() throws IOException {
        conn.close();
    }

    private static HBaseHandler start(Consumer<HBaseDBOperationData> settings) {
        HBaseHandler handler = new HBaseHandler();
        // Settings are applied to the handler's shared data before init(), and a failed init fails
        // the test at once.
        settings.accept(handler.getOperationData());
        assertEquals(Status.OK, handler.init());
        return handler;
    }

    /** Columns past the end of before or after have no image there. */
    private static Op op(OpType type, TableName table, String[] before, String[] after) {
        List<Col> cols = new ArrayList<>();
        for (int i = 0; i < COLUMNS.size(); i++) {
            // Passing NONE gives every column a null image on that side, since inserts have no
            // before image and deletes no after image; a short array leaves its last columns
            // without an image.
            cols.add(new Col(i, i < before.length ? new DsColumn(before[i]) : null, i < after.length ? new DsColumn(after[i]) : null));
        }
        // A LinkedHashMap keeps a before b, which is why the tokens column reads a=1;b=2.
        Map<String, DsToken> tokens = new LinkedHashMap<>();
        tokens.put("a", new DsToken("a", "1"));
        tokens.put("b", new DsToken("b", "2"));
        return new Op(new DsOperation(type, tokens), table, cols, "42");
    }

    private static Status send(HBaseHandler handler, OpType type, TableName table, String[] before, String... after) {
        // Every send uses META; tests that need other key columns call operationAdded directly.
        return handler.operationAdded(TX, op(type, table, before, after), META);
    }

    private static final String[] NONE = {};

    /**
     * A missing row gives an empty Result, which the tests check with isEmpty().
     */
    private static Result row(String table, String rowkey) throws IOException {
        try (Table t = conn.getTable(org.apache.hadoop.hbase.TableName.valueOf(table))) {
            return t.get(new Get(Bytes.toBytes(rowkey)));
        }
    }

    /**
     * Bytes.toString of null is null, so an absent cell gives null and assertNull means the column
     * was not written.
     */
    private static String cell(Result r, String column) {
        return Bytes.toString(r.getValue(CF, Bytes.toBytes(column)));
    }

    @Test
    void insertWritesRowkeyColumnsNullsAndTokensAsConfigured() throws IOException {
        HBaseHandler handler = start(d -> d.setIncludeTokens(true));
        assertEquals(Status.OK, send(handler, OpType.DO_INSERT, new TableName("NS1", "INS"), NONE, "1", "x", null));
        // There is no commit here: destroy() alone gets the buffered insert into HBase before it
        // is read.
        handler.destroy();

        Result r = row("NS1:INS", "1");
        assertEquals("1", cell(r, "ID"));
        assertEquals("x", cell(r, "NAME"));
        // The null NOTE is written as an empty value, since null values are not omitted by
        // default.
        assertEquals("", cell(r, "NOTE"));
        assertEquals("a=1;b=2", cell(r, "tokens"));

        handler = start(d -> d.setOmitNullValues(true));
        // ID and NAME are both keys here, so the rowkey is 2|y, and with no schema the row lands
        // in table INS of the default namespace.
        handler.operationAdded(TX, op(OpType.DO_INSERT, new TableName(null, "INS"), NONE, new String[] {"2", "y", null}),
                new TableMetaData(COLUMNS, COLUMNS.subList(0, 2)));
        handler.destroy();

        r = row("INS", "2|y");
        assertEquals("y", cell(r, "NAME"));
        // NOTE is left out because omitNullValues is on, and tokens are off by default.
        assertNull(cell(r, "NOTE"));
        assertNull(cell(r, "tokens"));
    }

    @Test
    void updateWritesItsAfterImagesToTheNewKeysRow() throws IOException {
        HBaseHandler handler = start(d -> { });
        TableName table = new TableName("NS1", "UPD");
        send(handler, OpType.DO_INSERT, table, NONE, "1", "a", "n");
        assertEquals(Status.OK, send(handler, OpType.DO_UPDATE, table, new String[] {"1", "a", "n"}, "1", "b"));
        // Changing ID from 1 to 5 writes the after image to row 5 and leaves row 1 in place. Row 1
        // keeps NAME b from the first update, and NOTE n because that update had no after image
        // for NOTE.
        assertEquals(Status.OK, send(handler, OpType.DO_UPDATE, table, new String[] {"1", "b", "n"}, "5", "c", "m"));
        handler.transactionCommit(TX);

        assertEquals("b", cell(row("NS1:UPD", "1"), "NAME"));
        assertEquals("n", cell(row("NS1:UPD", "1"), "NOTE"));
        assertEquals("c", cell(row("NS1:UPD", "5"), "NAME"));
        handler.destroy();
    }

    @Test
    void deleteRemovesTheRowOfTheBeforeKey() throws IOException {
        HBaseHandler handler = start(d -> { });
        TableName table = new TableName("NS1", "DEL");
        send(handler, OpType.DO_INSERT, table, NONE, "1", "a", "n");
        handler.transactionCommit(TX);
        // A delete carries only a before image, and its ID 1 picks the row.
        assertEquals(Status.OK, send(handler, OpType.DO_DELETE, table, new String[] {"1", "a", "n"}));
        handler.transactionCommit(TX);

        assertTrue(row("NS1:DEL", "1").isEmpty());
        handler.destroy();
    }

    @Test
    void truncateLeavesTheTableEmptyWithItsColumnFamily() throws IOException {
        // With family fam, the truncate has to keep fam on TRUNC, as checked after the scan.
        HBaseHandler handler = start(d -> d.setHBaseColumnFamilyName("fam"));
        TableName table = new TableName(null, "TRUNC");
        send(handler, OpType.DO_INSERT, table, NONE, "1", "a", "n");
        handler.transactionCommit(TX);
        assertEquals(Status.OK, send(handler, OpType.DO_TRUNCATE, table, NONE));

        org.apache.hadoop.hbase.TableName tn = org.apache.hadoop.hbase.TableName.valueOf("TRUNC");
        try (Table t = conn.getTable(tn); ResultScanner scanner = t.getScanner(new Scan())) {
            // A scanner over an empty table returns null at once.
            assertNull(scanner.next());
            assertTrue(t.getDescriptor().hasColumnFamily(Bytes.toBytes("fam")));
        }
        handler.destroy();

        // A buffered write that fails at the flush before the drop abends the truncate.
        handler = start(d -> { });
        // The default family cf is not on TRUNC, which keeps fam, so this Put can only fail once
        // it is sent.
        send(handler, OpType.DO_INSERT, table, NONE, "2", "a", "n");
        assertEquals(Status.ABEND, send(handler, OpType.DO_TRUNCATE, table, NONE));
        handler.destroy();
    }

    @Test
    void writesAreBufferedUntilCommitUnlessAutoFlushIsOn() throws IOException {
        HBaseHandler handler = start(d -> { });
        send(handler, OpType.DO_INSERT, new TableName("NS1", "BUF"), NONE, "1", "a", "n");
        // Without auto flush the insert is still in the writer's buffer, so HBase has no row 1
        // yet.
        assertTrue(row("NS1:BUF", "1").isEmpty());
        assertEquals(Status.OK, handler.transactionCommit(TX));
        assertFalse(row("NS1:BUF", "1").isEmpty());
        handler.destroy();

        handler = start(d -> d.setHBaseAutoFlush(true));
        send(handler, OpType.DO_INSERT, new TableName("NS1", "AUTO"), NONE, "1", "a", "n");
        assertFalse(row("NS1:AUTO", "1").isEmpty());
        handler.destroy();

        // A write too large for the buffer is sent at once, so its failure abends the insert.
        handler = start(d -> d.setHBaseColumnFamilyName("none"));
        // 3 << 20 is 3,145,728 NUL characters, each one byte in UTF-8, so NAME alone is 3 MiB.
        // Family none is not on NS1:BUF, which the first handler wrote with cf, so the Put is
        // refused.
        assertEquals(Status.ABEND, send(handler, OpType.DO_INSERT, new TableName("NS1", "BUF"), NONE, "2", new String(new char[3 << 20]), "n"));
        handler.destroy();
    }

    @Test
    void clientTimestampsKeepInsertDeleteInsertInOrder() throws IOException {
        // With client timestamps, the insert, delete and second insert of row 1 get rising
        // timestamps even within one millisecond, so the delete masks only the first insert.
        HBaseHandler handler = start(d -> d.setSetHBaseOperationTimestamp(true));
        TableName table = new TableName("NS1", "TS");
        send(handler, OpType.DO_INSERT, table, NONE, "1", "a", "n");
        send(handler, OpType.DO_DELETE, table, new String[] {"1", "a", "n"});
        send(handler, OpType.DO_INSERT, table, NONE, "1", "b", "n");
        handler.transactionCommit(TX);

        // NAME b shows that the second insert survived the delete sent before it.
        assertEquals("b", cell(row("NS1:TS", "1"), "NAME"));
        handler.destroy();
    }

    @Test
    void destroyFlushesAndCountsTheOperations() throws IOException {
        HBaseHandler handler = start(d -> { });
        TableName table = new TableName("NS1", "STOP");
        send(handler, OpType.DO_INSERT, table, NONE, "1", "a", "n");
        send(handler, OpType.DO_INSERT, table, NONE, "2", "a", "n");
        send(handler, OpType.DO_UPDATE, table, new String[] {"1", "a", "n"}, "1", "b", "n");
        send(handler, OpType.DO_DELETE, table, new String[] {"2", "a", "n"});
        handler.destroy();

        assertEquals("b", cell(row("NS1:STOP", "1"), "NAME"));
        assertTrue(row("NS1:STOP", "2").isEmpty());
        HBaseDBOperationData counts = handler.getOperationData();
        // The counts are read from the shared data after destroy(): two inserts, one update and
        // one delete.
        assertEquals(Arrays.asList(2L, 1L, 1L), Arrays.asList(counts.getNumInserts(), counts.getNumUpdates(), counts.getNumDeletes()));
    }

    @Test
    void anEmptyRowkeyOrATableWriterThatFailsToOpenAbendsAndWritesNothing() throws IOException {
        HBaseHandler handler = start(d -> { });
        // With no key columns the rowkey is empty for every type, so each of the three operations
        // abends.
        TableMetaData noKeys = new TableMetaData(COLUMNS, Collections.<ColumnMetaData>emptyList());
        TableName table = new TableName("NS1", "NOKEY");
        String[] image = {"1", "a", "n"};

        assertEquals(Status.ABEND, handler.operationAdded(TX, op(OpType.DO_INSERT, table, NONE, image), noKeys));
        assertEquals(Status.ABEND, handler.operationAdded(TX, op(OpType.DO_UPDATE, table, image, image), noKeys));
        assertEquals(Status.ABEND, handler.operationAdded(TX, op(OpType.DO_DELETE, table, image, NONE), noKeys));
        handler.destroy();

        // HBase refuses a family name that contains a colon, so the writer gives no Put or Delete
        // for NS1:NOKEY and both operations abend.
        handler = start(d -> d.setHBaseColumnFamilyName("bad:cf"));
        assertEquals(Status.ABEND, send(handler, OpType.DO_INSERT, table, NONE, image));
        assertEquals(Status.ABEND, send(handler, OpType.DO_DELETE, table, image));
        handler.destroy();

        try (Admin admin = conn.getAdmin()) {
            // NS1:NOKEY never came to exist: neither the empty-rowkey operations nor the bad
            // family created it.
            assertFalse(admin.tableExists(org.apache.hadoop.hbase.TableName.valueOf("NS1:NOKEY")));
        }
    }
}
