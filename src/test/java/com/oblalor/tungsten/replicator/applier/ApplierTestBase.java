/*
 * Gives every applier test a fresh in-memory MongoDB server and a MongoApplier prepared against
 * it, and tears both down after each test. Tests build OneRowChange values with change and wrap
 * them into one committed event with apply or applyEvent. They then read the result back through
 * client and kino, where docs and mask turn collections into stable text for string comparison.
 * JUnit creates a new instance per test method, so the seqno counter restarts and each test's
 * events are numbered from 1.
 */
package com.oblalor.tungsten.replicator.applier;

import com.continuent.tungsten.replicator.dbms.DBMSData;
import com.continuent.tungsten.replicator.dbms.OneRowChange;
import com.continuent.tungsten.replicator.dbms.RowChangeData;
import com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType;
import com.continuent.tungsten.replicator.event.DBMSEvent;
import com.continuent.tungsten.replicator.event.ReplDBMSHeader;
import com.continuent.tungsten.replicator.event.ReplDBMSHeaderData;
import com.continuent.tungsten.replicator.plugin.PluginContext;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.Before;

import standin.ReplicatorHost;

/**
 * Runs a MongoApplier against an in-memory MongoDB, the way the host does, and reads back what it
 * wrote.
 */
public abstract class ApplierTestBase {
    /**
     * One plugin context is shared by configure, prepare and release of the applier.
     */
    protected final PluginContext context = new PluginContext("test");
    protected MongoServer server;
    protected MongoApplier applier;
    protected Mongo client;
    /**
     * Database the applier writes mirrored rows into; stored positions go to another database
     * (tungsten_test in the lifecycle test).
     */
    protected DB kino;
    /**
     * Last seqno handed out by applyEvent; it starts at 0, so the first event gets 1.
     */
    private long seqno;

    @Before
    public void startServerAndApplier() throws Exception {
        // bind returns the address actually bound, and its port is given to both the applier and
        // the reading client.
        server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        applier = new MongoApplier();
        applier.setConnectString("127.0.0.1:" + address.getPort());
        // Driven in the order setTaskId, configure, prepare, and task 0 is the position the tests
        // read unless they switch tasks.
        applier.setTaskId(0);
        applier.configure(context);
        applier.prepare(context);
        // A separate client reads back what the applier wrote, so checks go through the server and
        // not through applier state.
        client = new Mongo("127.0.0.1", address.getPort());
        kino = client.getDB("kino-kp");
    }

    @After
    public void stopServerAndApplier() throws Exception {
        // Applier first, then client, then server, so no connection is left open to a server that
        // has stopped.
        applier.release(context);
        client.close();
        server.shutdownNow();
    }

    /** A change of one table; each row is "key columns|columns" as in an events file. */
    protected static OneRowChange change(String table, ActionType action, String... rows)
            throws Exception {
        // Every change is placed in schema kino; only the table name and action vary.
        OneRowChange change = new OneRowChange("kino", table, action);
        for (String row : rows) {
            // The limit of 2 splits at the first bar only: "user_id=1|" gives an empty column part
            // and "|a=1" an empty key part, while a row with no bar makes fields[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] fields = row.split("\\|", 2);
            // The key part fills the key spec and values, the column part fills the column spec
            // and values, one row per string.
            ReplicatorHost.addRow(change.getKeySpec(), change.getKeyValues(), fields[0]);
            ReplicatorHost.addRow(change.getColumnSpec(), change.getColumnValues(), fields[1]);
        }
        return change;
    }

    /** Applies the changes as one event and commits it. */
    protected void apply(OneRowChange... changes) throws Exception {
        // All changes share one RowChangeData, so two OneRowChange values passed together form a
        // single event with a single commit.
        RowChangeData rows = new RowChangeData();
        for (OneRowChange change : changes)
            rows.appendOneRowChange(change);
        ArrayList<DBMSData> data = new ArrayList<DBMSData>();
        data.add(rows);
        applyEvent(data);
    }

    /**
     * Applies the data as one event with the next seqno and commits it; the commit's answer also
     * means the applier's unacknowledged writes before it are done.
     */
    protected ReplDBMSHeader applyEvent(ArrayList<DBMSData> data) throws Exception {
        // Incremented before use, so seqnos run 1, 2, 3 within a test.
        seqno++;
        // fragno 0 with lastFrag true makes each event a whole transaction; source id "test" and
        // epoch 0 are the same for every event.
        ReplDBMSHeader header = new ReplDBMSHeaderData(seqno, (short) 0, true, "test", 0,
                "test:" + seqno, null, new Timestamp(System.currentTimeMillis()), 0);
        // doCommit true stores the header with the event; doRollback is never set here.
        applier.apply(new DBMSEvent(data), header, true, false);
        return header;
    }

    /**
     * The documents of a collection in the order of their text, generated ids left out and dates
     * shown as "date".
     */
    protected String docs(String collection) {
        List<String> shown = new ArrayList<String>();
        for (DBObject doc : kino.getCollection(collection).find().toArray())
            shown.add(mask(doc).toString());
        // Sorting the texts makes the result independent of the order the server returns documents
        // in.
        Collections.sort(shown);
        return shown.toString();
    }

    /**
     * Rewrites a value recursively for comparison: a Date becomes "date" and any ObjectId field is
     * dropped from documents, so { _id: ObjectId, userId: 42, date: Date } prints as { "userId" :
     * 42 , "date" : "date"}. ObjectId items inside lists are kept, since only document fields are
     * filtered, and all other values pass through unchanged.
     */
    protected static Object mask(Object value) {
        if (value instanceof Date)
            return "date";
        // Lists are tested before documents because a BasicDBList is also a DBObject and would
        // otherwise be rebuilt as a document keyed by position.
        if (value instanceof BasicDBList) {
            BasicDBList list = new BasicDBList();
            for (Object item : (BasicDBList) value)
                list.add(mask(item));
            return list;
        }
        if (value instanceof DBObject) {
            BasicDBObject doc = new BasicDBObject();
            for (String key : ((DBObject) value).keySet())
                if (!(((DBObject) value).get(key) instanceof ObjectId))
                    doc.put(key, mask(((DBObject) value).get(key)));
            return doc;
        }
        return value;
    }
}
