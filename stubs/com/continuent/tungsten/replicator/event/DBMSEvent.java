// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.event;

import java.util.ArrayList;

import com.continuent.tungsten.replicator.dbms.DBMSData;

/**
 * The data items of one replicated transaction.
 */
public class DBMSEvent {
    private final ArrayList<DBMSData> data;

    public DBMSEvent(ArrayList<DBMSData> data) {
        this.data = data;
    }

    public ArrayList<DBMSData> getData() {
        return data;
    }
}
