// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.dbms;

/**
 * One data item of a replicated event.
 */
public abstract class DBMSData {
}
