/* Stand-in for the replication host's Java API (not served by any registry): only what the handler calls. */
package oracle.goldengate.datasource;

public interface GGDataSource {
    enum Status { OK, ABEND }
}
