// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.database;

/**
 * A source table, named by its schema and table name.
 */
public class Table {
    private final String schema;
    private final String name;

    public Table(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }
}
