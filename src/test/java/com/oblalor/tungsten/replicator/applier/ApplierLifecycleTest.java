/*
 * Checks the MongoApplier's lifecycle against the fresh in-memory server that ApplierTestBase
 * starts for each test. Release must be callable repeatedly, and a connect string without a
 * numeric port is expected to fail in prepare. The last applied header is stored per task id and
 * read back field by field. Events that hold no row change of a mapped table still move the
 * position. Auto-indexing creates an index on a table's key columns with its first change.
 */
package com.oblalor.tungsten.replicator.applier;

import static com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType.DELETE;
import static com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType.INSERT;
import static com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType.UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.continuent.tungsten.replicator.ReplicatorException;
import com.continuent.tungsten.replicator.dbms.DBMSData;
import com.continuent.tungsten.replicator.dbms.LoadDataFileFragment;
import com.continuent.tungsten.replicator.dbms.RowChangeData;
import com.continuent.tungsten.replicator.dbms.RowIdData;
import com.continuent.tungsten.replicator.dbms.StatementData;
import com.continuent.tungsten.replicator.event.DBMSEvent;
import com.continuent.tungsten.replicator.event.ReplDBMSHeader;
import com.continuent.tungsten.replicator.event.ReplDBMSHeaderData;
import com.mongodb.DBObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Set up, position and skipping. */
public class ApplierLifecycleTest extends ApplierTestBase {

    @Test
    public void preparesAgainstTheServerAndReleasesTwice() throws Exception {
        // Nothing has been applied yet, so no header is stored for task 0.
        assertNull(applier.getLastEvent());
        // Two releases here plus the one in the @After hook make three, so release must not throw
        // on an applier that is already released.
        applier.release(context);
        applier.release(context);

        // A separate applier is needed because the shared one is already prepared; configure is
        // expected to accept the malformed string and only prepare to reject it.
        MongoApplier malformed = new MongoApplier();
        malformed.setConnectString("127.0.0.1:no-port");
        malformed.configure(context);
        try {
            malformed.prepare(context);
            fail("a malformed connect string must not prepare");
        } catch (ReplicatorException e) {
            // The error message must name the offending connect string.
            assertTrue(e.getMessage().contains("127.0.0.1:no-port"));
        }
    }

    @Test
    public void storesThePositionPerTaskAndRebuildsIt() throws Exception {
        assertNull(applier.getLastEvent());
        // One committed change first, so the header applied next has to replace an existing stored
        // position rather than create the first one.
        apply(change("shop_user", INSERT, "|user_id=1;login=a"));
        Timestamp extracted = new Timestamp(1500000000123L);
        ReplDBMSHeader second = new ReplDBMSHeaderData(8, (short) 2, false, "db1", 3,
                "mysql-bin.000002:120", null, extracted, 0);
        // The data list is empty and doCommit is true, so only the header is stored; fragno 2 with
        // lastFrag false checks that a mid-transaction fragment position survives the round trip.
        applier.apply(new DBMSEvent(new ArrayList<DBMSData>()), second, true, false);

        ReplDBMSHeader last = applier.getLastEvent();
        assertEquals(8, last.getSeqno());
        assertEquals(2, last.getFragno());
        assertFalse(last.getLastFrag());
        assertEquals("db1", last.getSourceId());
        assertEquals(3, last.getEpochNumber());
        assertEquals("mysql-bin.000002:120", last.getEventId());
        assertEquals(extracted, last.getExtractedTstamp());
        // Two events were committed for task 0 but the position collection holds one document, so
        // a task's position is overwritten in place, not appended.
        assertEquals(1, client.getDB("tungsten_test").getCollection("trep_commit_seqno").count());

        // A second task keeps its own position; without doCommit nothing is stored until commit.
        applier.setTaskId(1);
        assertNull(applier.getLastEvent());
        ReplDBMSHeader other = new ReplDBMSHeaderData(20, (short) 0, true, "db1", 3, "e20", null,
                extracted, 0);
        // doCommit is false, so the null at the next line shows the header is held back until the
        // explicit commit.
        applier.apply(new DBMSEvent(new ArrayList<DBMSData>()), other, false, false);
        assertNull(applier.getLastEvent());
        applier.commit();
        assertEquals(20, applier.getLastEvent().getSeqno());
        // Task 0 still reads seqno 8, untouched by task 1's commit of seqno 20.
        applier.setTaskId(0);
        assertEquals(8, applier.getLastEvent().getSeqno());
    }

    @Test
    public void skipsOtherDataAndUnknownTablesButStoresTheHeader() throws Exception {
        // Statement, row-id and load-file data are mixed with a row change of user_ratings, a
        // table the applier is not expected to map; none of them may create a collection in
        // kino-kp.
        ArrayList<DBMSData> data = new ArrayList<DBMSData>();
        data.add(new StatementData("DELETE FROM shop_user"));
        data.add(new RowIdData());
        data.add(new LoadDataFileFragment());
        RowChangeData rows = new RowChangeData();
        rows.appendOneRowChange(change("user_ratings", INSERT, "|user_id=1;rating=5"));
        data.add(rows);
        ReplDBMSHeader header = applyEvent(data);

        // The position still moves to this event's seqno although nothing was written.
        assertEquals(header.getSeqno(), applier.getLastEvent().getSeqno());
        assertTrue(kino.getCollectionNames().isEmpty());
    }

    @Test
    public void autoIndexIndexesTheKeyColumnsOfATableOnItsFirstChange() throws Exception {
        // Turned on before any change, so the first change of each table creates its key index.
        applier.setAutoIndex(true);
        apply(change("users_rel_premier", UPDATE, "user_id=1;id_film=2|user_id=1;id_film=2;await=yes"));
        // user_friends renames its key columns first, and its change indexes only the first
        // collection it passes, since the cache is kept per source table.
        apply(change("user_friends", DELETE, "user_id=1;friend_id=2|"));

        // Index keys are compared by the driver's text form of the key document, so field order
        // and spacing must match exactly; the users_rel_premier index keeps the source column
        // names.
        assertTrue(hasIndex("expectation", "{ \"user_id\" : 1 , \"id_film\" : 1}"));
        assertTrue(hasIndex("userFriends", "{ \"userId\" : 1 , \"friendId\" : 1}"));
        // userFans holds only MongoDB's default _id index, so the user_friends change indexed
        // userFriends alone.
        assertEquals(1, kino.getCollection("userFans").getIndexInfo().size());
    }

    /**
     * Scans the collection's index list for a key document whose text equals the given string;
     * returns false when none matches.
     */
    private boolean hasIndex(String collection, String key) {
        List<DBObject> indexes = kino.getCollection(collection).getIndexInfo();
        for (DBObject index : indexes)
            if (index.get("key").toString().equals(key))
                return true;
        return false;
    }
}
