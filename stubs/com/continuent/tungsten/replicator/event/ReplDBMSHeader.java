// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.event;

import java.sql.Timestamp;

/**
 * Position of a replicated event.
 */
public interface ReplDBMSHeader {
    long getSeqno();

    short getFragno();

    boolean getLastFrag();

    String getSourceId();

    long getEpochNumber();

    String getEventId();

    String getShardId();

    Timestamp getExtractedTstamp();
}
