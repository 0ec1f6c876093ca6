// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator;

/**
 * Checked error of a replicator plug-in.
 */
public class ReplicatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReplicatorException(String message) {
        super(message);
    }

    public ReplicatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
