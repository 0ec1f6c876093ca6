// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.dbms;

/**
 * Row id data of a replicated statement.
 */
public class RowIdData extends DBMSData {
}
