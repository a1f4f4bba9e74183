/* Stand-in for the replication host's Java API (not served by any registry): only what the handler calls. */
package oracle.goldengate.datasource;

public class DsToken {
    private final String key;
    private final String value;

    public DsToken(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
