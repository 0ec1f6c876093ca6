// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.event;

import java.sql.Timestamp;

/**
 * A header held as plain values.
 */
public class ReplDBMSHeaderData implements ReplDBMSHeader {
    private final long seqno;
    private final short fragno;
    private final boolean lastFrag;
    private final String sourceId;
    private final long epochNumber;
    private final String eventId;
    private final String shardId;
    private final Timestamp extractedTstamp;

    /**
     * The last argument is passed as 0 by MongoApplier.getLastEvent; this stand-in keeps no use
     * for it.
     */
    public ReplDBMSHeaderData(long seqno, short fragno, boolean lastFrag, String sourceId,
            long epochNumber, String eventId, String shardId, Timestamp extractedTstamp, long unused) {
        this.seqno = seqno;
        this.fragno = fragno;
        this.lastFrag = lastFrag;
        this.sourceId = sourceId;
        this.epochNumber = epochNumber;
        this.eventId = eventId;
        this.shardId = shardId;
        this.extractedTstamp = extractedTstamp;
    }

    public long getSeqno() {
        return seqno;
    }

    public short getFragno() {
        return fragno;
    }

    public boolean getLastFrag() {
        return lastFrag;
    }

    public String getSourceId() {
        return sourceId;
    }

    public long getEpochNumber() {
        return epochNumber;
    }

    public String getEventId() {
        return eventId;
    }

    public String getShardId() {
        return shardId;
    }

    public Timestamp getExtractedTstamp() {
        return extractedTstamp;
    }

    @Override
    public String toString() {
        return "seqno=" + seqno + " fragno=" + fragno + " lastFrag=" + lastFrag + " sourceId="
                + sourceId + " epochNumber=" + epochNumber + " eventId=" + eventId
                + " extractedTstamp=" + extractedTstamp;
    }
}
