/*
 * Adds the operation's tokens to an HBase Put as one extra cell named "tokens" in the configured
 * column family. The HBase 2.0 insert and update operations call it after adding their column
 * cells.
 */
package oracle.goldengate.handler.hbase.operations;

import java.util.Map;

import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.adapt.Op;

import org.apache.hadoop.hbase.client.Put;

public abstract class HBase20AbstractDBOperation extends HBaseAbstractDBOperation {

    protected void processTokens(Op op, Put p) {

        if (!operationData.getIncludeTokens()) {
            return;
        }

        Map<String, DsToken> tokens = op.getOperation().getTokens();
        StringBuilder sb = new StringBuilder();

        // Each pair is the key, then the key-value delimiter, then the value, with the pair
        // delimiter between pairs. With delimiters '=' and ',', tokens a:1 and b:2 become a=1,b=2.
        for (DsToken token : tokens.values()) {
            if (sb.length() > 0) {
                sb.append(operationData.getKeyValuePairDelimiter());
            }
            sb.append(token.getKey());
            sb.append(operationData.getKeyValueDelimiter());
            sb.append(token.getValue());
        }

        // When there are no tokens the builder stays empty, so no tokens cell is added.
        if (sb.length() > 0) {
            p.addColumn(operationData.getHBaseColumnFamilyNameBytes(), toBytesOperation("tokens"), (toBytesOperation(sb.toString())));
        }

        return;
    }

}
