/* Stand-in for the replication host's Java API (not served by any registry): only what the handler calls. */
package oracle.goldengate.datasource.meta;

public class TableName {
    private final String schemaName;
    private final String shortName;

    /** A null schema name stands for a table without a schema. */
    public TableName(String schemaName, String shortName) {
        this.schemaName = schemaName;
        this.shortName = shortName;
    }

    public String getOriginalSchemaName() {
        return schemaName;
    }

    public String getOriginalShortName() {
        return shortName;
    }

    @Override
    public String toString() {
        return schemaName == null ? shortName : schemaName + "." + shortName;
    }
}
