// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.dbms;

/**
 * A replicated SQL statement.
 */
public class StatementData extends DBMSData {
    private final String query;

    public StatementData(String query) {
        this.query = query;
    }
}
