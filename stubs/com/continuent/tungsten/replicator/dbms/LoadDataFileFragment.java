// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.dbms;

/**
 * A fragment of a LOAD DATA file.
 */
public class LoadDataFileFragment extends DBMSData {
}
