/* Stand-in for the replication host's Java API (not served by any registry): only what the handler calls. */
package oracle.goldengate.datasource.adapt;

public class Tx {
    private final String tranID;

    public Tx(String tranID) {
        this.tranID = tranID;
    }

    public String getTranID() {
        return tranID;
    }
}
