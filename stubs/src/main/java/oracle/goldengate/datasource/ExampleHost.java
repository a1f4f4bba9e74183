/* Stand-in for the replication host (not served by any registry): starts the handler and feeds it a few operations. */
package oracle.goldengate.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.handler.hbase.HBaseHandler;

public class ExampleHost {
    private static final TableName TABLE = new TableName("DEMO", "CUSTOMER");
    private static final List<ColumnMetaData> COLUMNS =
            Arrays.asList(new ColumnMetaData("ID", 0), new ColumnMetaData("NAME", 1), new ColumnMetaData("CITY", 2));
    private static final TableMetaData META = new TableMetaData(COLUMNS, COLUMNS.subList(0, 1));
    private static int position = 0;

    public static void main(String[] args) {
        HBaseHandler handler = new HBaseHandler();
        handler.getOperationData().setIncludeTokens(true);
        System.out.println("init: " + handler.init());

        Tx tx = new Tx("1");
        send(handler, tx, OpType.DO_INSERT, null, "1", "Ada", "London");
        send(handler, tx, OpType.DO_INSERT, null, "2", "Alan", "Wilmslow");
        System.out.println("commit " + tx.getTranID() + ": " + handler.transactionCommit(tx));

        tx = new Tx("2");
        send(handler, tx, OpType.DO_UPDATE, new String[] {"1", "Ada", "London"}, "1", "Ada", "Paris");
        send(handler, tx, OpType.DO_DELETE, new String[] {"2", "Alan", "Wilmslow"});
        System.out.println("commit " + tx.getTranID() + ": " + handler.transactionCommit(tx));

        handler.destroy();
    }

    private static void send(HBaseHandler handler, Tx tx, OpType type, String[] before, String... after) {
        List<Col> cols = new ArrayList<Col>();
        for (int i = 0; i < COLUMNS.size(); i++) {
            cols.add(new Col(i, before == null ? null : new DsColumn(before[i]), after.length == 0 ? null : new DsColumn(after[i])));
        }
        Op op = new Op(new DsOperation(type, Collections.singletonMap("TXID", new DsToken("TXID", tx.getTranID()))), TABLE, cols, String.valueOf(++position));
        System.out.println(type + " " + TABLE + " row " + (after.length == 0 ? before : after)[0] + ": " + handler.operationAdded(tx, op, META));
    }
}
