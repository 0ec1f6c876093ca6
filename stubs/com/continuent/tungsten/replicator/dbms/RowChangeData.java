// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.dbms;

import java.util.ArrayList;

/**
 * Row changes of one event, in the order they were made.
 */
public class RowChangeData extends DBMSData {
    public enum ActionType {
        INSERT, UPDATE, DELETE
    }

    private final ArrayList<OneRowChange> rowChanges = new ArrayList<OneRowChange>();

    public ArrayList<OneRowChange> getRowChanges() {
        return rowChanges;
    }

    public void appendOneRowChange(OneRowChange rowChange) {
        rowChanges.add(rowChange);
    }
}
