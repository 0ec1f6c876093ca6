// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.applier;

import com.continuent.tungsten.replicator.ReplicatorException;
import com.continuent.tungsten.replicator.event.DBMSEvent;
import com.continuent.tungsten.replicator.event.ReplDBMSHeader;
import com.continuent.tungsten.replicator.plugin.PluginContext;

/**
 * What the host calls on an applier plug-in.
 */
public interface RawApplier {
    void setTaskId(int id);

    void configure(PluginContext context) throws ReplicatorException, InterruptedException;

    void prepare(PluginContext context) throws ReplicatorException, InterruptedException;

    void release(PluginContext context) throws ReplicatorException, InterruptedException;

    void apply(DBMSEvent event, ReplDBMSHeader header, boolean doCommit, boolean doRollback)
            throws ReplicatorException, InterruptedException;

    void commit() throws ReplicatorException, InterruptedException;

    void rollback() throws InterruptedException;

    ReplDBMSHeader getLastEvent() throws ReplicatorException, InterruptedException;
}
