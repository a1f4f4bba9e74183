/* Stand-in for the replication host's Java API (not served by any registry): only what the handler calls. */
package oracle.goldengate.datasource;

import java.util.Map;

public class DsOperation {
    public enum OpType { DO_INSERT, DO_UPDATE, DO_DELETE, DO_TRUNCATE }

    private final OpType type;
    private final Map<String, DsToken> tokens;

    /** The tokens keep the order of the map given, e.g. a LinkedHashMap. */
    public DsOperation(OpType type, Map<String, DsToken> tokens) {
        this.type = type;
        this.tokens = tokens;
    }

    public Map<String, DsToken> getTokens() {
        return tokens;
    }

    public OpType getOperationType() {
        return type;
    }
}
