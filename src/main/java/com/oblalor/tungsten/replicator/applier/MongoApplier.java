/*
 * Applies replicated row changes to MongoDB documents in place of the source tables. apply walks
 * the data items of each event and skips statements, load-data fragments and row-id data. It hands
 * each row change to a per-table handler, chosen by the source table name, that maps the columns
 * onto fields of fixed collections in one hard-coded database. All handlers share the connection m
 * opened in prepare, and ensureIndexes also shares the metadata cache that prepare allocates.
 * apply remembers the event header, and commit upserts it into trep_commit_seqno in the service
 * schema, where getLastEvent reads it back as the restart position. The expected call order is the
 * setters and configure, then prepare, then apply and commit, then release.
 */
package com.oblalor.tungsten.replicator.applier;

import com.continuent.tungsten.replicator.ReplicatorException;
import com.continuent.tungsten.replicator.applier.RawApplier;
import com.continuent.tungsten.replicator.database.Table;
import com.continuent.tungsten.replicator.database.TableMetadataCache;
import com.continuent.tungsten.replicator.dbms.DBMSData;
import com.continuent.tungsten.replicator.dbms.LoadDataFileFragment;
import com.continuent.tungsten.replicator.dbms.OneRowChange;
import com.continuent.tungsten.replicator.dbms.OneRowChange.ColumnSpec;
import com.continuent.tungsten.replicator.dbms.OneRowChange.ColumnVal;
import com.continuent.tungsten.replicator.dbms.RowChangeData;
import com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType;
import com.continuent.tungsten.replicator.dbms.RowIdData;
import com.continuent.tungsten.replicator.dbms.StatementData;
import com.continuent.tungsten.replicator.event.DBMSEvent;
import com.continuent.tungsten.replicator.event.ReplDBMSHeader;
import com.continuent.tungsten.replicator.event.ReplDBMSHeaderData;
import com.continuent.tungsten.replicator.plugin.PluginContext;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Raw applier for the replicator framework. Its state is the connection, the metadata cache, the
 * last applied header, and the settings that the setters and configure store before prepare runs.
 */
public class MongoApplier implements RawApplier {
    /**
     * Shared class logger. The handlers log most columns and queries at warn or error level. Only
     * the messages in apply for skipped data types, and the debug lines in commit, getLastEvent
     * and prepare, depend on debug being enabled.
     */
    private static Logger      logger             = Logger.getLogger(MongoApplier.class);
    // Task id.
    private int                taskId;

    // Cluster schema holding trep_commit_seqno
    private String             serviceSchema;

    // Latest header positioning information.
    private ReplDBMSHeader     latestHeader;

    // Connection string of the MongoDB server
    private String             connectString      = null;
    // Whether or not to automatically create indexes.
    private boolean            autoIndex          = false;

    // Datasource containing MONGO connections.
    private Mongo              m;

    // Table metadata cache remembering which collections were already indexed.
    private TableMetadataCache tableMetadataCache;

    /**
     * Sets the connectString value.
     *
     * @param connectString The connectString to set.
     */
    public void setConnectString(String connectString) {
        // prepare reads this value. When it is null, prepare uses the driver's no-argument Mongo
        // constructor. Otherwise the string goes to the Mongo constructor, so it must be set
        // before prepare to take effect.
        this.connectString = connectString;
    }

    /**
     * Sets the autoIndex value.
     *
     * @param autoIndex The autoIndex to set.
     */
    public void setAutoIndex(boolean autoIndex) {
        // ensureIndexes reads this flag on every call. When it is true, an index on the key
        // columns is created the first time each source schema and table is seen. When it is
        // false, ensureIndexes does nothing.
        this.autoIndex = autoIndex;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.continuent.tungsten.replicator.applier.RawApplier#apply(DBMSEvent,
     *      ReplDBMSHeader, boolean, boolean)
     */
    public void apply(DBMSEvent event, ReplDBMSHeader header, boolean doCommit, boolean doRollback)
            throws ReplicatorException, InterruptedException {

        // Data items are handled in event order. Only RowChangeData leads to MongoDB writes. The
        // other known types are skipped, and an unknown type is logged without throwing, so the
        // event still completes and its header is stored.
        ArrayList<DBMSData> dbmsDataValues = event.getData();
        for (DBMSData dbmsData : dbmsDataValues) {
            // Statement data such as DDL or statement-based DML is not translated. The message is
            // written at error level, but only when debug logging is on.
            if (dbmsData instanceof StatementData) {
                if (logger.isDebugEnabled()) {
                    logger.error("Ignoring statement");

                }
            } else if (dbmsData instanceof RowChangeData) {
                // Now we're getting somewhere. Iterate through row changes and
                // apply.
                RowChangeData rd = (RowChangeData) dbmsData;
                // A single RowChangeData can carry changes to several tables. Each OneRowChange is
                // routed on its own, and its rows are applied before the next change is looked at.
                for (OneRowChange orc : rd.getRowChanges())
                {
                    // The action is passed on unchanged. Each handler compares its string form
                    // with INSERT, UPDATE or DELETE.
                    ActionType action = orc.getAction();

                    // Routing looks only at the table name. The schema name is ignored here, so
                    // tables with the same name from any schema reach the same handler.
                    String table = orc.getTableName();
                    // user_friends is renamed before the checks, so rows from either user_friends
                    // or userFriends go to changeUserFriends.
                    if (table.equals("user_friends"))
                        table = "userFriends";
                    // A table that matches no branch falls through with no write and no log line.
                    // Its rows are dropped, but the header is still recorded below.
                    if (table.equals("userFriends"))
                        changeUserFriends(action, orc);
                    else if (table.equals("users_rel_premier"))
                        changeExpectation(action, orc);
                    else if (table.equals("user_social"))
                        changeUserSocial(action, orc);
                    else if (table.equals("user_last_visit"))
                        changeUserLastVisit(action, orc);
                    else if (table.equals("shop_user"))
                        changeUserProfile(action, orc);
                    else if (table.equals("subscribe"))
                        changePersonSubscription(action, orc);
                    else if (table.equals("forum")) {
                        // A SerialException from reading the message blob is printed to standard
                        // error and swallowed. Processing goes on with the next row change, and
                        // the event still counts as applied.
                        try {
                            changeFilmReview(action, orc);
                        } catch (SerialException e) {
                            e.printStackTrace();
                        }
                    } else if (table.equals("users_rel_forum"))
                        changeFilmReviewVote(action, orc);
                    else if (table.equals("user_mustsee"))
                        changeMyCobjectsAndSelections(action, orc);
                    else if (table.equals("users_rel_vote"))
                        changeFilmVote(action, orc);
                    else if (table.equals("user_stars"))
                        changeStarsPersonSubscription(action, orc);
                    else if (table.equals("blog_comment")) {
                        // As with forum rows, a blob read failure in a comment row is printed and
                        // swallowed rather than failing the event.
                        try {
                            changeFilmReviewComments(action, orc);
                        } catch (SerialException e) {
                            e.printStackTrace();
                        }
                    } else if (table.equals("blog_comment_vote"))
                        changeFilmReviewCommentVote(action, orc);
                    else if (table.equals("user_mustsee_type"))
                        changeSelectionTitle(action, orc);
                }
            } else if (dbmsData instanceof LoadDataFileFragment) {
                // Load-data file fragments carry no row images, so nothing is written for them.
                // The message is written at error level only when debug is on.
                if (logger.isDebugEnabled())
                {
                    logger.error("Ignoring load data file fragment");
                }
            } else if (dbmsData instanceof RowIdData) {
                // Row-id data is skipped like the fragments above, with the same debug-gated
                // message.
                if (logger.isDebugEnabled()) {
                    logger.error("Ignoring row ID data");
                }
            } else {
                // Unknown data classes are reported at error level but do not stop the event or
                // throw.
                logger.error("Unsupported DbmsData class: "
                        + dbmsData.getClass().getName());
            }
        }

        // Always store event header.
        latestHeader = header;

        // If we are charged with committing, do it.
        if (doCommit)
            commit();
    }

    /**
     * Keeps filmSelectionTitle in step with user_mustsee_type rows. An insert creates a document
     * with _id taken from type_id and title taken from name_x. A delete removes by type_id. UPDATE
     * and other actions fall through with no effect. changeMyCobjectsAndSelections later reads the
     * title from here by _id.
     */
    private void changeSelectionTitle(ActionType action, OneRowChange orc) {

        // Every handler writes to the same fixed database, whatever source schema the row came
        // from.
        DB db = m.getDB("kino-kp");
        DBCollection coll = db.getCollection("filmSelectionTitle");

        // Actions are matched by the string form of the enum. The INSERT branch does not call
        // ensureIndexes, so the first insert of this table does not create an index.
        if (action.toString().equals("INSERT") ) {

            logger.warn("IN insert filmSelectionTitle");

            // Column specs and row values line up by index: colSpecs.get(i) names the value at
            // position i of each row.
            List<ColumnSpec> colSpecs = orc.getColumnSpec();
            List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

            // Each after-image row becomes one new document.
            for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                    .hasNext();) {
                BasicDBObject updateQuery = new BasicDBObject();

                ArrayList<ColumnVal> row = iterator.next();
                for (int i = 0; i < row.size(); i++) {

                    // A null column value returns from the whole method. The current row and every
                    // later row of this change are then left out of the collection.
                    Object o = row.get(i).getValue();

                    if ( o == null )
                        return;

                    String value = o.toString();
                    String name = colSpecs.get(i).getName();
                    logger.warn("update: i=" + i + " column  = " + name
                            + " value =" + value);

                    // type_id becomes the document _id as an Integer. A value that is not numeric
                    // or does not fit in an int throws NumberFormatException, and that exception
                    // propagates out of apply.
                    if (name.equals("type_id")) {
                        updateQuery.put("_id", Integer.valueOf(value));
                    } else if (name.equals("name_x")) {
                        // name_x is stored under title. This is the field that
                        // changeMyCobjectsAndSelections reads when it names a new selection.
                        updateQuery.put("title",  value);
                    }
                }
                logger.warn(updateQuery);

                // The driver's write result is logged and not checked.
                logger.warn(coll.insert(updateQuery));

            }

        } else if (action.toString().equals("DELETE")) {

            // ensureIndexes runs before the delete, so the first DELETE seen for this table may
            // create the key index.
            ensureIndexes(coll, orc);
    		logger.warn("IN delete table= filmSelectionTitle");

            // On delete, the row identity comes from the key image. getKeySpec names the columns
            // and getKeyValues holds one list of values per deleted row.
            List<ColumnSpec> keySpecs = orc.getKeySpec();
            ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
            for (int row = 0; row < keyValues.size(); row++) {
                BasicDBObject updateQuery = new BasicDBObject();
                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    // Key values are dereferenced without a null check, so a null key value raises
                    // NullPointerException out of apply.
                    String value = keyValuesOfRow.get(i).getValue().toString();
                    String name = keySpecs.get(i).getName();

                    logger.warn(" name = " + name
                            + " value  = " + value);

                    if (name.equals("type_id")) {
                        // In the remove query, the type_id key is converted with Long.valueOf.
                        updateQuery.put("_id", Long.valueOf(value));
                    }
                }

                logger.warn(updateQuery);
                // remove matches by _id only. Columns other than type_id do not narrow the match.
                logger.warn(coll.remove(updateQuery));
            }

        }

    }

	/**
	 * Mirrors blog_comment_vote rows into the votes array of the filmReviewComment document whose
	 * _id is the comment_id. For each row, any earlier vote by the same userId is pulled, and then
	 * a vote element {userId, type, created} is added. UPDATE builds the element from the key
	 * image and then the column image. DELETE only pulls. The vector values up and down become
	 * POSITIVE and NEGATIVE.
	 */
	private void changeFilmReviewCommentVote(ActionType action, OneRowChange orc) {

        // The votes live inside the comment documents that changeFilmReviewComments writes, so
        // both handlers use the same collection.
        DB db = m.getDB("kino-kp");
        DBCollection coll = db.getCollection("filmReviewComment");

        if (action.toString().equals("INSERT")) {

            logger.warn("IN insert-if Processing row update: action="
                    + action + " schema=" + "kino-kp" + " table=" + " userFriends");
            List<ColumnSpec> colSpecs = orc.getColumnSpec();
            List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

            for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                    .hasNext();) {
                // updateQuery selects the parent comment document. vote is the element that goes
                // into its votes array.
                BasicDBObject updateQuery = new BasicDBObject();
                BasicDBObject vote = new BasicDBObject();
                // userId stays 0 when the row has no non-null user_id. The pull then targets votes
                // whose userId is 0.
                Long userId = 0L;
                ArrayList<ColumnVal> row = iterator.next();
                for (int i = 0; i < row.size(); i++) {
                    // Null values are skipped here rather than ending the method, so missing
                    // columns just leave fields out of the vote.
                    if ( row.get(i).getValue() == null) continue;
                    String value = row.get(i).getValue().toString();
                    String name = colSpecs.get(i).getName();
                    logger.warn("IN insert-if Processing column  = "
                            + name + " value =" + value);
                    if (name.equals("user_id")) {
                        userId = Long.valueOf(value);
                        vote.put("userId", Long.valueOf(value));

                    } else if (name.equals("comment_id")) {
                        // comment_id is kept as a String so it matches the String _id that
                        // changeFilmReviewComments stores from the id column.
                        updateQuery.put("_id", value);
                    } else if (name.equals("vector")) {
                        if ( value == null )
                        {
                            logger.warn("error in vote value : "+ value);
                            return;
                        }
                        // Worked mapping: a vector of up gives POSITIVE and down gives NEGATIVE.
                        // Any other value logs and returns from the method, which drops this row
                        // and every remaining row of the change.
                        if ( value.equals("up"))
                            value = "POSITIVE";
                        else if ( value.equals("down"))
                            value = "NEGATIVE";
                        else
                        {
                            logger.warn("bad value of vote : " +value);
                            return;
                        }
                        vote.put("type", value);

                    }
                    // created is put again on each non-null column. It ends as the time of the
                    // last one, which is effectively the apply time.
                    vote.put("created", new Date());
                }

                logger.warn("Adding document: doc=" + updateQuery);

                // Replace the user's previous vote with the new one.
                logger.warn("inserted:" + coll.update(updateQuery, new BasicDBObject("$pull",new BasicDBObject("votes",new BasicDBObject("userId", userId)))));

                // The $addToSet runs after the $pull. In the reverse order the pull would remove
                // the vote just added. The two updates are separate calls, and neither one
                // upserts, so a comment with no document gets no vote.
                logger.warn("inserted:" + coll.update(updateQuery, new BasicDBObject( "$addToSet", new BasicDBObject("votes",vote))));

            }
        } else if (action.toString().equals("UPDATE")) {

            // ensureIndexes may index this table's key columns on first sight. The index uses the
            // source column names from the key spec.
            ensureIndexes(coll, orc);

            List<ColumnSpec> keySpecs = orc.getKeySpec();
            List<ColumnSpec> colSpecs = orc.getColumnSpec();

            ArrayList<ArrayList<ColumnVal>> keyValues = orc
                    .getKeyValues();
            ArrayList<ArrayList<ColumnVal>> columnValues = orc
                    .getColumnValues();
            // The loop runs to the larger of the two list sizes but reads both lists at the same
            // index. The two lists are therefore expected to be the same length; otherwise get
            // throws IndexOutOfBoundsException.
            for (int row = 0; row < columnValues.size()
                    || row < keyValues.size(); row++) {

                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                List<ColumnVal> colValuesOfRow = columnValues
                        .get(row);
                BasicDBObject updateQuery = new BasicDBObject();
                BasicDBObject vote = new BasicDBObject();
                Long userId = 0L;

                // The key image is read first and the column image second. A later put replaces an
                // earlier one, so after-image values win. For example, a before vector of up and
                // an after vector of down leave the vote type as NEGATIVE.
                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    Object o = keyValuesOfRow.get(i).getValue();
                    if ( o == null ) continue;
                    String value = o.toString();
                    String name = keySpecs.get(i).getName();

                    logger.warn("Processing row update: column  = "
                            + name + "  value = " + value);
                    if (name.equals("user_id")) {
                        userId = Long.valueOf(value);
                        vote.put("userId", Long.valueOf(value));

                    } else if (name.equals("comment_id")) {
                        updateQuery.put("_id",value);
                    } else if (name.equals("vector")) {
                        if ( value == null )
                        {
                            logger.warn("error in vote value : "+ value);
                            return;
                        }
                        if ( value.equals("up"))
                            value = "POSITIVE";
                        else if ( value.equals("down"))
                            value = "NEGATIVE";
                        else
                        {
                            logger.warn("bad value of vote : " +value);
                            return;
                        }
                        vote.put("type", value);

                    }
                }

                // After-image pass. It uses the same mapping as the key pass, and it also
                // refreshes created.
                for (int i = 0; i < colValuesOfRow.size(); i++) {
                     Object o = colValuesOfRow.get(i).getValue();
                    if ( o == null ) continue;
                    String name = colSpecs.get(i).getName();

                    String value = o.toString();
                    if (name.equals("user_id")) {
                        userId = Long.valueOf(value);
                        vote.put("userId", Long.valueOf(value));

                    } else if (name.equals("comment_id")) {
                        updateQuery.put("_id", value);
                    } else if (name.equals("vector")) {
                        if ( value == null )
                        {
                            logger.warn("error in vote value : "+ value);
                            return;
                        }
                        if ( value.equals("up"))
                            value = "POSITIVE";
                        else if ( value.equals("down"))
                            value = "NEGATIVE";
                        else
                        {
                            logger.warn("bad value of vote : " +value);
                            return;
                        }
                        vote.put("type", value);

                    }
                    vote.put("created", new Date());
                }

                logger.warn("Adding document: doc=" + updateQuery);

                // Pulling by userId removes the old vote even when its type differs from the new
                // one, so each user keeps at most one vote element per comment.
                logger.warn("inserted:" + coll.update(updateQuery, new BasicDBObject("$pull",new BasicDBObject("votes",new BasicDBObject("userId", userId)))));

                logger.warn("inserted:" + coll.update(updateQuery, new BasicDBObject( "$addToSet", new BasicDBObject("votes",vote))));

            }

        } else if (action.toString().equals("DELETE")) {

            // DELETE removes only the user's vote from the comment's votes array. The comment
            // document itself stays in place.
            ensureIndexes(coll, orc);
            logger.warn("IN delete-if Processing row update: action="
                    + action + " schema=" + "kino-kp" + " table=" + " userFriends");

            List<ColumnSpec> keySpecs = orc.getKeySpec();
            ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
            for (int row = 0; row < keyValues.size(); row++) {
                BasicDBObject updateQuery = new BasicDBObject();
                // When no user_id key is present, the pull targets userId 0, as in the insert
                // branch.
                Long userId = 0L;
                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    // Key values are not null-checked in this branch, so a null key raises
                    // NullPointerException.
                    String value = keyValuesOfRow.get(i).getValue().toString();
                    String name = keySpecs.get(i).getName();

                    logger.warn(" name = " + name
                            + " value  = " + value);

                    if (name.equals("user_id")) {
                        userId = Long.valueOf(value);
                    } else if (name.equals("comment_id")) {
                        updateQuery.put("_id", value);
                    }
                }

                // This is a $pull, not a remove. The matching vote elements go, and the document
                // and its other votes remain.
                logger.warn("inserted:" + coll.update(updateQuery, new BasicDBObject("$pull",new BasicDBObject("votes",new BasicDBObject("userId", userId)))));
                logger.warn(" deleted obj with query " + updateQuery );
            }

        } else {
            logger.error("Unrecognized action type: " + action);
        }
    }

    /**
     * Turns blog_comment rows into filmReviewComment documents. INSERT builds a whole document
     * with fixed defaults and empty claims and votes arrays. UPDATE applies $set to the changed
     * fields found by id. DELETE removes by id. Rows whose src_type is not user_review end the
     * method. It declares SerialException because the comment column is read as a blob stream.
     */
    private void changeFilmReviewComments(ActionType action, OneRowChange orc) throws SerialException {
        DB db = m.getDB("kino-kp");
        DBCollection coll = db.getCollection("filmReviewComment");
        if (action.toString().equals("INSERT")) {
            logger.warn("IN insert-if Processing row update: action="
                    + action + " schema=" + "kino-kp" + " table=" + " userFriends");
            List<ColumnSpec> colSpecs = orc.getColumnSpec();
            List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

            for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                    .hasNext();) {
                // One document is built per inserted row. Its _id comes from the id column.
                BasicDBObject updateQuery = new BasicDBObject();
                ArrayList<ColumnVal> row = iterator.next();
                for (int i = 0; i < row.size(); i++) {
                    // Null columns are skipped, so a null comment or parent_id simply leaves that
                    // field out.
                    if ( row.get(i).getValue() == null) continue;
                    String value = row.get(i).getValue().toString();
                    String name = colSpecs.get(i).getName();
                    logger.warn("IN insert-if Processing column  = "
                            + name + " value =" + value);
                    if (name.equals("user_id")) {
                        updateQuery.put("userId", Long.valueOf(value));

                    } else if (name.equals("id")) {
                        // id is stored as a String _id. The vote handler looks comments up by that
                        // same String form.
                        updateQuery.put("_id", value);
                    } else if ( name.equals("parent_id")) {
                        // parent_id and user_id are stored as Long.
                        updateQuery.put("parentId", Long.valueOf(value));
                    } else if (name.equals("comment")) {
                        // The comment arrives as a SerialBlob. A Scanner delimited by \A reads the
                        // whole stream as one token in the platform default charset. A zero-length
                        // blob makes next throw NoSuchElementException.
                        Scanner s = new Scanner(((SerialBlob)row.get(i).getValue()).getBinaryStream()).useDelimiter("\\A");
                        value = s.next();

                        logger.warn("text value : ");
                        logger.warn(value);
                        updateQuery.put("text", value);
                    } else if (name.equals("src_id")) {
                        // src_id is stored as filmReviewId, which links the comment to its review
                        // document.
                        updateQuery.put("filmReviewId", Long.valueOf(value));

                    }  else if (name.equals("src_type")) {
                        // Only comments whose src_type is user_review are replicated. Any other
                        // value returns from the method before insert, skipping this row and the
                        // rows after it.
                        if ( !value.equals("user_review"))
                        {
                            logger.warn("type must be film , but found : " + value);
                            return;
                        }
                    }
                    // The defaults are put again on every non-null column, and the same keys are
                    // overwritten each time. A row whose values are all null gets none of them and
                    // is inserted as an empty document.
                    updateQuery.put("published", new Date());
                    updateQuery.put("isVerified", true);
                    updateQuery.put("banned", false);
                    // claims and votes start as empty arrays. changeFilmReviewCommentVote later
                    // edits votes with $pull and $addToSet.
                    updateQuery.put("claims", new ArrayList<Object>());
                    updateQuery.put("votes", new ArrayList<Object>());
                }

                // Create new document with updated info.
                logger.warn("Adding document: doc=" + updateQuery);

                // No _id conflict handling is done here. The driver's write result is only logged.
                logger.warn("inserted:" + coll.insert(updateQuery));

            }
        } else if (action.toString().equals("UPDATE")) {

            // UPDATE uses the key image only to find the comment. Every field to change comes from
            // the after-image.
            ensureIndexes(coll, orc);

            List<ColumnSpec> keySpecs = orc.getKeySpec();
            List<ColumnSpec> colSpecs = orc.getColumnSpec();

            ArrayList<ArrayList<ColumnVal>> keyValues = orc
                    .getKeyValues();
            ArrayList<ArrayList<ColumnVal>> columnValues = orc
                    .getColumnValues();
            for (int row = 0; row < columnValues.size()
                    || row < keyValues.size(); row++) {

                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                List<ColumnVal> colValuesOfRow = columnValues
                        .get(row);
                BasicDBObject updateQuery = new BasicDBObject();
                // updateCommand collects only the non-null after-image fields for $set. Defaults
                // such as isVerified and the votes array are left as stored.
                BasicDBObject updateCommand = new BasicDBObject();

                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    Object o = keyValuesOfRow.get(i).getValue();
                    if (o == null ) continue;
                    String value = o.toString();
                    String name = keySpecs.get(i).getName();
                    logger.warn("Processing row update: column  = "
                            + name + "  value = " + value);

                    // Only the id key column matters. Other key columns are logged and then
                    // ignored.
                    if (name.equals("id")) {
                        updateQuery.put("_id", value);
                    }
                }

                for (int i = 0; i < colValuesOfRow.size(); i++) {
                    Object o = colValuesOfRow.get(i).getValue();
                    if (o == null) continue;
                    String name = colSpecs.get(i).getName();

                    String value = o.toString();
                    if (name.equals("user_id")) {
                        updateCommand.put("userId", Long.valueOf(value));

                    } else if (name.equals("parent_id")) {
                        updateCommand.put("parentId", Long.valueOf(value));
                    } else if (name.equals("comment")) {
                        // The blob is read the same way as on insert, straight from the column
                        // value o.
                        Scanner s = new Scanner(((SerialBlob)o).getBinaryStream()).useDelimiter("\\A");
                        value = s.next();

                        logger.warn("text value : ");
                        logger.warn(value);

                        updateCommand.put("text", value);
                    } else if (name.equals("src_id")) {
                        updateCommand.put("filmReviewId", Long.valueOf(value));

                    }  else if (name.equals("src_type")) {
                        // An after-image src_type other than user_review returns from the method,
                        // leaving this comment and the rows after it unchanged.
                        if ( !value.equals("user_review"))
                        {
                            logger.warn("type must be film , but found : " + value);
                            return;
                        }
                    }
                }

                logger.warn("Updating document: query=" + updateQuery
                        + " doc=" + updateCommand);

                // getCount costs an extra round trip and only feeds the log. It does not decide
                // whether the update runs.
                logger.warn("count " + coll.getCount(updateQuery));
                // The two-argument update neither upserts nor touches multiple documents, so a
                // comment missing from the collection is not created.
                coll.update(updateQuery, new BasicDBObject("$set",updateCommand));

            }

        } else if (action.toString().equals("DELETE")) {

            // The query object is created once, outside the row loop. Each row overwrites _id
            // before its own remove, so the log after the loop shows only the last row's query.
            BasicDBObject updateQuery = new BasicDBObject();

            ensureIndexes(coll, orc);
            logger.warn("IN delete-if Processing row update: action="
                    + action + " schema=" + "kino-kp" + " table=" + " userFriends");

            List<ColumnSpec> keySpecs = orc.getKeySpec();
            ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
            for (int row = 0; row < keyValues.size(); row++) {
                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    // Key values are not null-checked here, so a null key raises
                    // NullPointerException.
                    String value = keyValuesOfRow.get(i).getValue().toString();
                    String name = keySpecs.get(i).getName();

                    if (name.equals("id")) {
                        updateQuery.put("_id", value);
                    }
                }
                // remove deletes every document whose _id equals the row's id. With no id key
                // column the query stays empty, and an empty query matches every document in the
                // collection.
                coll.remove(updateQuery);
            }

            logger.warn(" deleted obj with query " + updateQuery );

        } else {
             // Unrecognized actions are logged at warn level here, while most other handlers use
             // error.
             logger.warn("Unrecognized action type: " + action);
        }
    }

    /**
     * Maps user_stars rows to personSubscription documents of userId, personId, mustSeeId and
     * date. UPDATE replaces the documents matching the old mustSeeId with a newly built one.
     * DELETE removes by mustSeeId. INSERT adds a new document.
     */
    private void changeStarsPersonSubscription(ActionType action, OneRowChange orc) {
        DB db = m.getDB("kino-kp");
        // The collection is shared with changePersonSubscription. Documents from this table are
        // told apart by carrying mustSeeId, which is what this handler queries on.
        DBCollection coll = db.getCollection("personSubscription");

        // Non-insert actions are handled inside this block, which ends with a return. Only INSERT
        // reaches the code after it.
        if (!action.toString().equals("INSERT")) {

            if (action.toString().equals("UPDATE")) {

                ensureIndexes(coll, orc);

                List<ColumnSpec> keySpecs = orc.getKeySpec();
                List<ColumnSpec> colSpecs = orc.getColumnSpec();

                ArrayList<ArrayList<ColumnVal>> keyValues = orc
                        .getKeyValues();
                ArrayList<ArrayList<ColumnVal>> columnValues = orc
                        .getColumnValues();
                // As in the other handlers, the key list and the column list are read at the same
                // index, so they must have equal lengths.
                for (int row = 0; row < columnValues.size()
                        || row < keyValues.size(); row++) {

                    List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                    List<ColumnVal> colValuesOfRow = columnValues
                            .get(row);
                    BasicDBObject updateQuery = new BasicDBObject();
                    BasicDBObject updateCommand = new BasicDBObject();


                    for (int i = 0; i < keyValuesOfRow.size(); i++) {
                        Object o = keyValuesOfRow.get(i).getValue();
                        if ( o == null )
                            continue;
                        String value = o.toString();
                        String name = keySpecs.get(i).getName();

                        logger.warn("Processing row update: column  = "
                                + name + "  value = " + value);
                        // mustsee_id goes into both the query and the replacement document, so the
                        // new document keeps the identity it is found by.
                        if (name.equals("mustsee_id")) {
                            updateQuery.put("mustSeeId", Long.valueOf(value));
                            updateCommand.put("mustSeeId", Long.valueOf(value));
                        }
                    }

                    // user_id and id_actor come only from the after-image and are stored as userId
                    // and personId.
                    for (int i = 0; i < colValuesOfRow.size(); i++) {
                        Object o = colValuesOfRow.get(i).getValue();
                        if ( o == null )
                            continue;
                        String name = colSpecs.get(i).getName();

                        String value = o.toString();

                        logger.warn("Processing row update: column  = "
                                + name + "  value = " + value);
                        if (name.equals("user_id")) {
                            updateCommand.put("userId", Long.valueOf(value));
                        } else if (name.equals("id_actor")){
                            updateCommand.put("personId", Long.valueOf(value));
                        }
                    }



                    // date is the apply time. No source column feeds it.
                    updateCommand.put("date", new Date());

                    logger.warn("Updating document: query=" + updateQuery
                            + " doc=" + updateCommand);

                    // The count is logged before the replacement, so the log shows how many
                    // documents the remove will hit.
                    logger.warn("count " + coll.getCount(updateQuery));
                    // Replace the old document with a freshly built one.
                    coll.remove(updateQuery);
                    // The insert runs after the remove, so for a moment no document exists, and if
                    // the insert fails the old one is already gone. The query must hold mustSeeId,
                    // because an empty query would let the remove match the whole collection.
                    coll.insert(updateCommand);

                }

            } else if (action.toString().equals("DELETE")) {

                // DELETE matches only on mustsee_id from the key image.
                List<ColumnSpec> keySpecs = orc.getKeySpec();
                ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
                ArrayList<ArrayList<ColumnVal>> columnValues = orc
                        .getColumnValues();

                // The bound also counts column values, but only keyValues are read. A change with
                // more column rows than key rows raises IndexOutOfBoundsException.
                for (int row = 0; row < columnValues.size()
                        || row < keyValues.size(); row++) {
                    BasicDBObject updateQuery = new BasicDBObject();
                    List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                    for (int i = 0; i < keyValuesOfRow.size(); i++) {
                        Object o = keyValuesOfRow.get(i).getValue();
                        if ( o == null )
                            continue;
                        String value = o.toString();
                        String name = keySpecs.get(i).getName();

                        logger.warn("Processing row delete: column  = "
                                + name + "  value = " + value);
                        // Key columns other than mustsee_id are logged and ignored in this match.
                        if (name.equals("mustsee_id")) {
                            updateQuery.put("mustSeeId", Long.valueOf(value));
                        }
                    }
                    // remove takes out every document with this mustSeeId, including duplicates
                    // left behind by repeated inserts.
                    coll.remove(updateQuery);
                    logger.warn("Deleting document: query=" + updateQuery);
                }

            } else {
                 logger.error("Unrecognized action type: " + action);
            }

            // Ends the non-insert path so that the INSERT code below does not run for UPDATE or
            // DELETE.
            return;
        }

        // INSERT path. One document is built per after-image row and inserted without checking for
        // an existing one.
        logger.warn("IN changeStarsPersonSubscription Processing row update: action="
                + action + " schema=" + "kino-kp" + " table=" + " personSubscription");
        List<ColumnSpec> colSpecs = orc.getColumnSpec();
        List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

        for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                .hasNext();) {
            // The nanoTime readings time two stages: building the document, and then the insert
            // call. Both are logged in nanoseconds.
            long time = System.nanoTime();
            BasicDBObject updateQuery = new BasicDBObject();
            ArrayList<ColumnVal> row = iterator.next();
            for (int i = 0; i < row.size(); i++) {
                // Null columns are skipped, and unknown column names are ignored.
                if ( row.get(i).getValue() != null) {
                    String value = row.get(i).getValue().toString();
                    String name = colSpecs.get(i).getName();
                    if (name.equals("user_id")) {
                        updateQuery.put("userId", Long.valueOf(value));

                    } else if (name.equals("id_actor")) {
                        updateQuery.put("personId", Long.valueOf(value));
                    } else if ( name.equals("mustsee_id"))
                    {
                        // mustSeeId is what the UPDATE and DELETE branches match on.
                        updateQuery.put("mustSeeId", Long.valueOf(value));
                    }
                }
            }
            // The date is set once per row, after all columns are read.
            updateQuery.put("date", new Date());

            logger.warn("time for query " + (System.nanoTime() - time) );
            time = System.nanoTime();
            // Create new document with updated info.
            coll.insert(updateQuery);
            // The logged duration covers only the insert round trip.
            logger.warn(" time " + (System.nanoTime() - time));

        }

    }

    /**
     * Maps users_rel_vote rows to filmVote documents of filmId, userId, rate, date and filmType
     * MOVIE. UPDATE removes the document matching the whole before-image and inserts a new one
     * built from the after-image. DELETE removes by the key values.
     */
    private void changeFilmVote(ActionType action, OneRowChange orc) {
            DB db = m.getDB("kino-kp");
            DBCollection coll = db.getCollection("filmVote");

            // ensureIndexes runs before the action check, so even the first INSERT of this table
            // may create the key index.
            ensureIndexes(coll, orc);

            if (action.toString().equals("INSERT")) {

                logger.warn("IN insert-if Processing row update: action="
                        + action + " schema=" + "kino-kp" + " table=" + "filmVote");
                List<ColumnSpec> colSpecs = orc.getColumnSpec();
                List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

                for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                        .hasNext();) {
                    BasicDBObject updateQuery = new BasicDBObject();
                    ArrayList<ColumnVal> row = iterator.next();
                    for (int i = 0; i < row.size(); i++) {
                        if ( row.get(i).getValue() == null) continue;
                        String value = row.get(i).getValue().toString();
                        String name = colSpecs.get(i).getName();
                        logger.warn("IN insert-if Processing column  = "
                                + name + " value =" + value);
                        // The source id column is stored as filmId. user_id and vote complete the
                        // document.
                        if (name.equals("id")) {
                            updateQuery.put("filmId", Long.valueOf(value));
                        } else if (name.equals("user_id")) {
                            updateQuery.put("userId", Long.valueOf(value));
                        } else if (name.equals("vote")) {
                            // A zero vote is stored as a missing rate.
                            Long rate = 0L;
                            // Worked values: a vote of 0 gives a null rate, and a vote of 7 gives
                            // a rate of 7. Long.equals compares values, so any string that parses
                            // to zero counts as zero.
                            if ( Long.valueOf(value).equals(rate))
                                rate = null;
                            else
                                rate = Long.valueOf(value);
                            updateQuery.put("rate", rate);
                        }
                    }
                    updateQuery.put("date", new Date());
                    // filmType is the constant MOVIE for every row of this table.
                    updateQuery.put("filmType", "MOVIE");

                    logger.warn("Adding document: doc=" + updateQuery);

                    // Inserting does not check for an earlier vote by the same user on the same
                    // film.
                    logger.warn(coll.insert(updateQuery));

                }
            } else if (action.toString().equals("UPDATE")) {
                // UPDATE replaces the document rather than applying $set to it. The key image
                // identifies the old document, and the column image becomes the new one.
                List<ColumnSpec> keySpecs = orc.getKeySpec();
                List<ColumnSpec> colSpecs = orc.getColumnSpec();

                ArrayList<ArrayList<ColumnVal>> keyValues = orc
                        .getKeyValues();
                ArrayList<ArrayList<ColumnVal>> columnValues = orc
                        .getColumnValues();
                for (int row = 0; row < columnValues.size()
                        || row < keyValues.size(); row++) {

                    List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                    List<ColumnVal> colValuesOfRow = columnValues
                            .get(row);
                    BasicDBObject updateQuery = new BasicDBObject();
                    BasicDBObject updateCommand = new BasicDBObject();


                    // The whole key image goes into the remove query, including the rate, so the
                    // stored rate must equal the before-image vote for the remove to hit. A zero
                    // vote turns into rate null, which also matches documents where the field is
                    // null or missing.
                    for (int i = 0; i < keyValuesOfRow.size(); i++) {
                        Object o = keyValuesOfRow.get(i).getValue();
                        if ( o == null )
                            continue;
                        String value = o.toString();
                        String name = keySpecs.get(i).getName();
                        logger.warn("IN changeFilmVote Processing column  = "
                                + name + " value =" + value);
                        if (name.equals("id")) {
                            updateQuery.put("filmId", Long.valueOf(value));
                        } else if (name.equals("user_id")) {
                            updateQuery.put("userId", Long.valueOf(value));
                        } else if (name.equals("vote")) {
                            Long rate = 0L;
                            if ( Long.valueOf(value).equals(rate))
                                rate = null;
                            else
                                rate = Long.valueOf(value);
                            updateQuery.put("rate", rate);
                        }
                    }

                    // The after-image builds the replacement document with the same column mapping
                    // and zero-vote rule as the insert.
                    for (int i = 0; i < colValuesOfRow.size(); i++) {
                        Object o = colValuesOfRow.get(i).getValue();
                        if ( o == null )
                            continue;
                        String name = colSpecs.get(i).getName();
                        String value = o.toString();
                        logger.warn("IN insert-if Processing column  = "
                                + name + " value =" + value);
                        if (name.equals("id")) {
                            updateCommand.put("filmId", Long.valueOf(value));
                        } else if (name.equals("user_id")) {
                            updateCommand.put("userId", Long.valueOf(value));
                        } else if (name.equals("vote")) {
                            Long rate = 0L;
                            if ( Long.valueOf(value).equals(rate))
                                rate = null;
                            else
                                rate = Long.valueOf(value);
                            updateCommand.put("rate", rate);
                        }
                    }


                    // The replacement gets a new apply-time date and filmType MOVIE, just as an
                    // insert does.
                    updateCommand.put("date", new Date());
                    updateCommand.put("filmType", "MOVIE");

                    logger.warn("Adding document: doc=" + updateQuery + " command = " + updateCommand);

                    // Replace the old document with a freshly built one.
                    coll.remove(updateQuery);
                    // The insert runs even when the remove matched nothing, so an update to a vote
                    // that was never replicated creates it.
                    coll.insert(updateCommand);

                }

            } else if (action.toString().equals("DELETE")) {

                // The delete query is created once and reused across rows, so a later row
                // overwrites the keys of an earlier one.
                BasicDBObject updateQuery = new BasicDBObject();
                logger.warn("IN delete-if Processing row update: action="
                        + action + " schema=" + "kino-kp" + " table=" + " userFriends");

                List<ColumnSpec> keySpecs = orc.getKeySpec();
                ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
                for (int row = 0; row < keyValues.size(); row++) {
                    List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                    for (int i = 0; i < keyValuesOfRow.size(); i++) {
                        // Key values are not null-checked here, so a null key raises
                        // NullPointerException.
                        String value = keyValuesOfRow.get(i).getValue().toString();
                        String name = keySpecs.get(i).getName();

                        logger.warn(" name = " + name
                                + " value  = " + value);

                        if (name.equals("id")) {
                            updateQuery.put("filmId", Long.valueOf(value));
                        } else if (name.equals("user_id")) {
                            updateQuery.put("userId", Long.valueOf(value));
                        } else if (name.equals("vote")) {
                            Long rate = 0L;
                            if ( Long.valueOf(value).equals(rate))
                                rate = null;
                            else
                                rate = Long.valueOf(value);
                            // The vote from the key image narrows the delete the same way it
                            // narrows the remove in UPDATE.
                            updateQuery.put("rate", rate);
                        }
                    }

                    logger.warn("Adding document: doc=" + updateQuery);

                    // remove deletes every document that matches all collected key fields.
                    coll.remove(updateQuery);
                }
            } else {
                 logger.error("Unrecognized action type: " + action);
            }
        }

	/**
	 * Handles user_mustsee rows. When type_id is 2 or 3575, the row is a myCobject document keyed
	 * by mustsee_id. Any other type_id is a selection title id: the film joins the
	 * newFilmSelection document for that owner and title, and the selection is created on first
	 * use with its title from filmSelectionTitle and its author name from userProfile. DELETE
	 * pulls the film out of any selection that lists the mustSeeId and removes the myCobject
	 * document.
	 */
	private void changeMyCobjectsAndSelections(ActionType action,
			OneRowChange orc) {
        // The collection is chosen per row below, because one change can feed different
        // collections.
        DB db = m.getDB("kino-kp");

        if (action.toString().equals("INSERT")) {
            logger.warn("IN insert-if Processing row update: action="
                    + action + " schema=" + "kino-kp" + " table=" + "userMustsee");
            List<ColumnSpec> colSpecs = orc.getColumnSpec();
            List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

            for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                    .hasNext();) {
                // The per-row state starts at 0 and false. A row with no type_id therefore goes
                // down the selection path with titleId 0.
                boolean isMyCobject = false;
                Long filmId = 0L;
                Long titleId = 0L;
                Long userId = 0L;
                BasicDBObject updateQuery = new BasicDBObject();
        		// mapEntry records the mustSeeId-to-filmId link inside the selection. DELETE later
        		// relies on it to find which film to pull.
        		BasicDBObject mapEntry = new BasicDBObject();
                ArrayList<ColumnVal> row = iterator.next();
                for (int i = 0; i < row.size(); i++) {
                    if ( row.get(i).getValue() == null) continue;
                    String value = row.get(i).getValue().toString();
                    String name = colSpecs.get(i).getName();
                    logger.warn("IN insert-if Processing column  = "
                            + name + " value =" + value);
                    if (name.equals("mustsee_id")) {
                        // mustsee_id becomes the _id of a myCobject document, which is what UPDATE
                        // and DELETE match on.
                        updateQuery.put("_id", Long.valueOf(value));
                        mapEntry.put("mustSeeId", Long.valueOf(value));
                    } else if (name.equals("user_id")) {
                        updateQuery.put("userId", Long.valueOf(value));
                        userId = Long.valueOf(value);
                    } else if ( name.equals("id_film")) {
                        filmId = Long.valueOf(value);
                        updateQuery.put("filmId", filmId);
                        mapEntry.put("filmId", filmId);
                    } else if ( name.equals("type_id")) {
                        // These two type_id values route the row to myCobject. Any other value is
                        // parsed as a title id for the selection path.
                        if (value.equals("2") || value.equals("3575"))
                        {
                            isMyCobject = true;
                            updateQuery.put("filmType", "MOVIE");
                        }
                        else
                            titleId = Long.valueOf(value);

                    }
                }
                // On the myCobject path, the document holds _id, userId, filmId, filmType and
                // date.
                if (isMyCobject) {
                	DBCollection coll = db.getCollection("myCobject");
                	ensureIndexes(coll, orc);
                    updateQuery.put("date", new Date());
                    logger.warn("Adding myCobject: doc=" + updateQuery);
                    logger.warn(coll.insert(updateQuery));
                }
                else
                {
                	// Selection ids combine the owner and the selection title.
                	BasicDBObject searchQuery = new BasicDBObject("selection._id", (userId*1000000 + titleId));
                	// Worked value: userId 42 with titleId 5 gives selection id 42000005. The
                	// arithmetic is in Long, so it cannot overflow int, and ids stay distinct only
                	// while titleId is below 1000000.
                	DBCollection coll = db.getCollection("newFilmSelection");
                    ensureIndexes(coll, orc);
                	// A count of zero means this owner has no selection for this title yet, so one
                	// is created first.
                	Long selectionCount = coll.count(searchQuery );
                	if (selectionCount == 0) {
                		logger.warn("inserting new film selection");
                		// inserting new film selection
                		BasicDBObject insertQuery = new BasicDBObject();
                		insertQuery.put("ownerId", userId);
                		// coll is switched to filmSelectionTitle to fetch the title. findOne
                		// returns null for an unknown title id, and the get on it then throws
                		// NullPointerException out of apply.
                		coll = db.getCollection("filmSelectionTitle");
                        ensureIndexes(coll, orc);
                		BasicDBObject selection = new BasicDBObject();
                		String title = coll.findOne(new BasicDBObject("_id",titleId)).get("title").toString();

                		selection.put("title", title);
                		coll = db.getCollection("newFilmSelection");
                        ensureIndexes(coll, orc);
                		// The embedded selection _id uses the same formula as the search query, so
                		// the new document is found by the later updates.
                		selection.put("_id",userId*1000000 + titleId);
                		selection.put("isBadExtSourceUrl", false);
                		selection.put("isForever", false);
                		selection.put("isPromo", false);
                		selection.put("isForbiddenShowingOnMain", true);
                		// filmIds and map start empty. The $addToSet calls below fill them, for
                		// the very first row as well.
                		selection.put("filmIds", new ArrayList<Object>());
                		selection.put("map", new ArrayList<Object>());
                		selection.put("creationDate", new Date());
                		BasicDBObject author = new BasicDBObject("userId",userId);
                		insertQuery.put("selection", selection);
                		coll = db.getCollection("userProfile");
                        ensureIndexes(coll, orc);
                	    // The projection restricts the returned fields to displayName and _id. A
                	    // user with no profile document yields null and a NullPointerException on
                	    // the next line.
                	    DBObject user = coll.findOne(new BasicDBObject("userId", userId), new BasicDBObject("displayName", 1));
                		String login = user.get("displayName").toString();
                		author.put("name", login);
                		insertQuery.put("author", author);
                		// coll must point at newFilmSelection again, because the updates after
                		// this block use it. On the path that skips creation it already does.
                		coll = db.getCollection("newFilmSelection");
                        ensureIndexes(coll, orc);
                		logger.warn(insertQuery);
                		logger.warn(coll.insert(insertQuery));
                	}

                	// $addToSet keeps each film id at most once per selection. updateMulti applies
                	// it to every document whose selection._id matches.
                	BasicDBObject addFilmId = new BasicDBObject("$addToSet", new BasicDBObject("selection.filmIds", filmId));

                	logger.warn(addFilmId + " ----------" +  searchQuery);
                	logger.warn(coll.updateMulti(searchQuery, addFilmId));

                	// $addToSet only skips an entry that is exactly equal, field order included.
                	// Adding the same mustSeeId with a different filmId creates a second entry.
                	BasicDBObject addMapEntry = new BasicDBObject("$addToSet", new BasicDBObject("selection.map", mapEntry));
                	logger.warn(" addMapEntry " + addMapEntry);
                	logger.warn(coll.updateMulti(searchQuery, addMapEntry));
                	logger.warn(coll.findOne(searchQuery).toString());
                }


            }
        } else if (action.toString().equals("UPDATE")) {

            // UPDATE only touches myCobject documents. Changes to selection rows are not
            // replicated.
            List<ColumnSpec> keySpecs = orc.getKeySpec();
            List<ColumnSpec> colSpecs = orc.getColumnSpec();

            ArrayList<ArrayList<ColumnVal>> keyValues = orc
                    .getKeyValues();
            ArrayList<ArrayList<ColumnVal>> columnValues = orc
                    .getColumnValues();
            for (int row = 0; row < columnValues.size()
                    || row < keyValues.size(); row++) {

                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                List<ColumnVal> colValuesOfRow = columnValues
                        .get(row);
                BasicDBObject updateQuery = new BasicDBObject();
                BasicDBObject updateCommand = new BasicDBObject();
                // The after-image decides whether the row is a myCobject row. The before-image
                // type_id is never read.
                boolean isMyCobject = false;


                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    Object o = keyValuesOfRow.get(i).getValue();
                    if ( o == null )
                        continue;
                    String value = o.toString();
                    String name = keySpecs.get(i).getName();

                    logger.warn("IN changeMyCobjectsAndSelections Processing column  = "
                            + name + " value =" + value);

                    // mustsee_id goes into both the remove query and the new document, so the
                    // replacement keeps the same _id.
                    if (name.equals("mustsee_id")) {
                        updateQuery.put("_id", Long.valueOf(value));
                        updateCommand.put("_id", Long.valueOf(value));
                    }
                }

                for (int i = 0; i < colValuesOfRow.size(); i++) {
                    Object o = colValuesOfRow.get(i).getValue();
                    if ( o == null )
                        continue;
                    String name = colSpecs.get(i).getName();
                    String value = o.toString();
                    logger.warn("IN insert-if Processing column  = "
                            + name + " value =" + value);
                    if (name.equals("id_film")) {
                        updateCommand.put("filmId", Long.valueOf(value));
                    } else if (name.equals("user_id")) {
                        updateCommand.put("userId", Long.valueOf(value));
                    } else if (name.equals("type_id")) {
                        // The same two type_id values mark a myCobject row, as in the insert
                        // branch.
                        if ( value.equals("2") || value.equals("3575"))
                        {
                            logger.warn("error in vote value : "+ value);
                            isMyCobject = true;
                            updateCommand.put("filmType", "MOVIE");
                        }
                    }
                }

                // Replace the old document with a freshly built one.
                if (isMyCobject) {
                    // The replacement happens only for myCobject rows. For other rows, updateQuery
                    // and updateCommand are built and then discarded.
                    DBCollection coll = db.getCollection("myCobject");
                    ensureIndexes(coll, orc);
                	logger.warn("Adding document: doc=" + updateQuery + " command = " + updateCommand);

                	// The old document is removed, and the insert then recreates it from the
                	// after-image under the same _id.
                	coll.remove(updateQuery);
                	coll.insert(updateCommand);
                }

            }

        } else if (action.toString().equals("DELETE")) {

            // DELETE works in two steps: it pulls the film out of any selection that lists this
            // mustSeeId, then removes the myCobject document with that _id.
            logger.warn("IN changeMyCobjectsAndSelections : action="
                    + action + " schema=" + "kino-kp" + " table="
                    + " selection");

            List<ColumnSpec> keySpecs = orc.getKeySpec();
            ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
            for (int row = 0; row < keyValues.size(); row++) {
                BasicDBObject updateQuery = new BasicDBObject();
                BasicDBObject removeFilmFromSelection = new BasicDBObject();
                // mustSeeId stays 0 when there is no mustsee_id key, and the pull below then
                // targets map entries with mustSeeId 0.
                Long mustSeeId = 0L;
                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    // Key values are not null-checked here, so a null key raises
                    // NullPointerException.
                    String value = keyValuesOfRow.get(i).getValue().toString();
                    String name = keySpecs.get(i).getName();

                    logger.warn(" name = " + name
                            + " value  = " + value);

                    if (name.equals("mustsee_id")) {
                        updateQuery.put("_id", Long.valueOf(value));
                        // The dotted path matches selection documents whose map array has an
                        // element with this mustSeeId.
                        removeFilmFromSelection.put("selection.map.mustSeeId", Long.valueOf(value));
                        mustSeeId = Long.valueOf(value);
                    }
                }

                DBCollection coll = db.getCollection("newFilmSelection");
                ensureIndexes(coll, orc);
                // Selections are only touched when at least one of them lists this mustSeeId.
                if (coll.count(removeFilmFromSelection ) > 0)
                {
                	// The projection asks for the matched map entry's filmId. The code then treats
                	// the first element of the returned map array as that entry.
                	DBObject sel = coll.findOne(removeFilmFromSelection , new BasicDBObject("selection.map.filmId.$",1));
            		logger.warn(sel.toString());
            		// The returned document is read as a nested HashMap and ArrayList. These casts
            		// hold because the driver's BasicDBObject extends LinkedHashMap and its
            		// BasicDBList extends ArrayList.
            		ArrayList<HashMap> arrayList = (ArrayList) ((HashMap)sel.get("selection")).get("map");

            		// The filmId is taken as text and parsed again, so it comes out as a Long
            		// whichever numeric type was stored.
            		Long filmId = Long.valueOf((arrayList.get(0)).get("filmId").toString());
            		logger.warn("filmId" + filmId);

            		// $pull removes every equal value, so the film id leaves filmIds even when
            		// another map entry in the same selection still refers to that film.
            		BasicDBObject filmIdToPull = new BasicDBObject("selection.filmIds", filmId);
            		logger.warn(filmIdToPull);
            		// updateMulti applies the pull to every selection that lists this mustSeeId,
            		// not just the one read above.
            		logger.warn("deleting : " +coll.updateMulti(removeFilmFromSelection, new BasicDBObject("$pull", filmIdToPull)));

            		logger.warn(coll.findOne(removeFilmFromSelection));

            		//remove that movie
            		logger.warn("deleting : " +coll.updateMulti(removeFilmFromSelection, new BasicDBObject("$pull", new BasicDBObject("selection.map", new BasicDBObject("mustSeeId", mustSeeId)))));
        	}

                // The second step clears the myCobject document with the same _id, if there is
                // one.
                coll = db.getCollection("myCobject");

                // The count check skips the remove, and skips ensureIndexes, when no myCobject
                // document has this _id.
                if ( coll.count(updateQuery ) > 0 ) {
                    ensureIndexes(coll, orc);
                    logger.warn("removing document: doc=" + updateQuery);
                    coll.remove(updateQuery);
                }
            }

        } else {
             logger.error("Unrecognized action type: " + action);
        }
	}

	/**
	 * Mirrors users_rel_forum rows into the votes array of the filmReview document whose _id is
	 * id_mess. It has the same shape as changeFilmReviewCommentVote: pull the user's old vote,
	 * then add {userId, type, created}. Here the vote values ok and no become POSITIVE and
	 * NEGATIVE.
	 */
	private void changeFilmReviewVote(ActionType action, OneRowChange orc) {
        DB db = m.getDB("kino-kp");
        // The votes live inside the review documents that changeFilmReview writes.
        DBCollection coll = db.getCollection("filmReview");


        if (action.toString().equals("INSERT")) {
            logger.warn("IN changeFilmReviewVote: action="
                    + action + " schema=" + "kino-kp" + " table=" + " userFriends");
            List<ColumnSpec> colSpecs = orc.getColumnSpec();
            List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

            for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                    .hasNext();) {
                BasicDBObject updateQuery = new BasicDBObject();
                BasicDBObject vote = new BasicDBObject();

                // userId stays 0 when no user_id is present, and the pull then targets votes with
                // userId 0.
                Long userId = 0L;
                ArrayList<ColumnVal> row = iterator.next();
                for (int i = 0; i < row.size(); i++) {
                    if ( row.get(i).getValue() == null) continue;
                    String value = row.get(i).getValue().toString();
                    String name = colSpecs.get(i).getName();
                    logger.warn("IN insert-if Processing column  = "
                            + name + " value =" + value);
                    if (name.equals("user_id")) {
                        userId = Long.valueOf(value);
                        vote.put("userId", Long.valueOf(value));

                    } else if (name.equals("id_mess")) {
                        // id_mess stays a String so it matches the String _id that
                        // changeFilmReview stores.
                        updateQuery.put("_id", value);
                    } else if ( name.equals("vote")) {
                        if ( value == null )
                        {
                            logger.warn("error in vote value : "+ value);
                            return;
                        }
                        // Worked mapping: ok gives POSITIVE and no gives NEGATIVE. Any other value
                        // logs and returns, which drops this row and the rest of the change.
                        if ( value.equals("ok"))
                            value = "POSITIVE";
                        else if ( value.equals("no"))
                            value = "NEGATIVE";
                        else
                        {
                            logger.warn("bad value of vote : " +value);
                            return;
                        }
                        vote.put("type", value);
                    }

                    // created is refreshed on each non-null column, so it ends as the apply time.
                    vote.put("created", new Date());
                }

                logger.warn("Adding document: doc=" + updateQuery);

                // Replace the user's previous vote with the new one.
                logger.warn("inserted:" + coll.update(updateQuery, new BasicDBObject("$pull",new BasicDBObject("votes",new BasicDBObject("userId", userId)))));

                // $addToSet after the preceding $pull leaves exactly one vote from this user.
                // Neither call upserts, so a review missing from the collection gets no vote.
                logger.warn("inserted:" + coll.update(updateQuery, new BasicDBObject( "$addToSet", new BasicDBObject("votes",vote))));

            }
        } else if (action.toString().equals("UPDATE")) {

            // ensureIndexes may create the key index the first time an update of this table
            // arrives.
            ensureIndexes(coll, orc);

            List<ColumnSpec> keySpecs = orc.getKeySpec();
            List<ColumnSpec> colSpecs = orc.getColumnSpec();

            ArrayList<ArrayList<ColumnVal>> keyValues = orc
                    .getKeyValues();
            ArrayList<ArrayList<ColumnVal>> columnValues = orc
                    .getColumnValues();
            for (int row = 0; row < columnValues.size()
                    || row < keyValues.size(); row++) {

                // As in the other handlers, the key and column lists must be the same length, or
                // get throws.
                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                List<ColumnVal> colValuesOfRow = columnValues
                        .get(row);
                BasicDBObject updateQuery = new BasicDBObject();
                BasicDBObject vote = new BasicDBObject();
                Long userId = 0L;

                // The key image is read first and the column image second, so after-image values
                // such as the vote type replace the ones from the before-image.
                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    Object o = keyValuesOfRow.get(i).getValue();
                    if ( o == null ) continue;
                    String value = o.toString();
                    String name = keySpecs.get(i).getName();

                    logger.warn("Processing row update: column  = "
                            + name + "  value = " + value);

                    if (name.equals("user_id")) {
                        userId = Long.valueOf(value);
                        vote.put("userId", Long.valueOf(value));

                    } else if (name.equals("id_mess")) {
                        updateQuery.put("_id", value);
                    } else if ( name.equals("vote")) {
                        if ( value == null )
                        {
                            logger.warn("error in vote value : "+ value);
                            return;
                        }
                        if ( value.equals("ok"))
                            value = "POSITIVE";
                        else if ( value.equals("no"))
                            value = "NEGATIVE";
                        else
                        {
                            logger.warn("bad value of vote : " +value);
                            return;
                        }
                        vote.put("type", value);
                    }
                }

                // After-image pass with the same mapping. It also refreshes created.
                for (int i = 0; i < colValuesOfRow.size(); i++) {
                    Object o = colValuesOfRow.get(i).getValue();
                    if ( o == null ) continue;
                    String name = colSpecs.get(i).getName();

                    String value = o.toString();
                    if (name.equals("user_id")) {
                        userId = Long.valueOf(value);
                        vote.put("userId", Long.valueOf(value));

                    } else if (name.equals("id_mess")) {
                        updateQuery.put("_id", value);
                    } else if ( name.equals("vote")) {
                        if ( value == null )
                        {
                            logger.warn("error in vote value : "+ value);
                            return;
                        }
                        if ( value.equals("ok"))
                            value = "POSITIVE";
                        else if ( value.equals("no"))
                            value = "NEGATIVE";
                        else
                        {
                            logger.warn("bad value of vote : " +value);
                            return;
                        }
                        vote.put("type", value);

                    }
                    vote.put("created", new Date());
                }

                logger.warn("Adding document: doc=" + updateQuery);

                // The pull matches by userId alone, so a changed vote replaces the old element
                // instead of sitting beside it.
                logger.warn("inserted:" + coll.update(updateQuery, new BasicDBObject("$pull",new BasicDBObject("votes",new BasicDBObject("userId", userId)))));

                logger.warn("inserted:" + coll.update(updateQuery, new BasicDBObject( "$addToSet", new BasicDBObject("votes",vote))));


            }

        } else if (action.toString().equals("DELETE")) {

            // DELETE pulls only this user's vote. The review document stays.
            ensureIndexes(coll, orc);
            logger.warn("IN changeFilmReviewVote : action="
                    + action + " schema=" + "kino-kp" + " table=" + " userFriends");

            List<ColumnSpec> keySpecs = orc.getKeySpec();
            ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
            for (int row = 0; row < keyValues.size(); row++) {
                BasicDBObject updateQuery = new BasicDBObject();
                // With no user_id key, the pull removes votes whose userId is 0.
                Long userId = 0L;
                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    // Key values are not null-checked here, so a null key raises
                    // NullPointerException.
                    String value = keyValuesOfRow.get(i).getValue().toString();
                    String name = keySpecs.get(i).getName();

                    logger.warn(" name = " + name
                            + " value  = " + value);

                    if (name.equals("user_id")) {
                        userId = Long.valueOf(value);
                    } else if (name.equals("id_mess")) {
                        updateQuery.put("_id", value);
                    }
                }

                // The pull removes every vote element with this userId from the matched review.
                logger.warn("inserted:" + coll.update(updateQuery, new BasicDBObject("$pull",new BasicDBObject("votes",new BasicDBObject("userId", userId)))));

                logger.warn(" deleted obj with query " + updateQuery );
            }

        } else {
            logger.error("Unrecognized action type: " + action);
        }

	}

	/**
	 * Turns forum rows into filmReview documents. Only rows with type_mess forum and type film are
	 * kept. INSERT builds a full document with fixed flags and empty spoilerClaims and votes
	 * arrays. UPDATE applies $set to the after-image fields found by id_mess. DELETE removes by
	 * id_mess. review_status becomes POSITIVE, NEGATIVE or NEUTRAL.
	 */
	private void changeFilmReview(ActionType action, OneRowChange orc) throws SerialException {
        DB db = m.getDB("kino-kp");
        DBCollection coll = db.getCollection("filmReview");
        if (action.toString().equals("INSERT")) {
            logger.warn("IN changeFilmReview : action="
                    + action + " schema=" + "kino-kp" + " table=" + " filmReview");
            List<ColumnSpec> colSpecs = orc.getColumnSpec();
            List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

            for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                    .hasNext();) {
                BasicDBObject updateQuery = new BasicDBObject();
                ArrayList<ColumnVal> row = iterator.next();
                for (int i = 0; i < row.size(); i++) {
                    if ( row.get(i).getValue() == null) continue;
                    String value = row.get(i).getValue().toString();
                    String name = colSpecs.get(i).getName();
                    logger.warn("IN insert-if Processing column  = "
                            + name + " value =" + value);
                    // The author comes from id_user and is stored as userId.
                    if (name.equals("id_user")) {
                        updateQuery.put("userId", Long.valueOf(value));

                    } else if (name.equals("id_mess")) {
                        // id_mess is kept as a String _id. The review vote handler queries by the
                        // same String form.
                        updateQuery.put("_id", value);
                    } else if ( name.equals("id_rel")) {
                        // id_rel is stored as filmId.
                        updateQuery.put("filmId", Long.valueOf(value));
                    } else if (name.equals("message")) {
                        // The message blob is read whole through a \A-delimited Scanner in the
                        // platform default charset. An empty blob makes next throw
                        // NoSuchElementException.
                        Scanner s = new Scanner(((SerialBlob)row.get(i).getValue()).getBinaryStream()).useDelimiter("\\A");
                        value = s.next();

                        logger.error("text value : ");
                        logger.error(value);
                        updateQuery.put("text", value);
                    } else if (name.equals("title")) {
                        updateQuery.put("title", value);
                    }  else if (name.equals("type_mess")) {
                        // Rows whose type_mess is anything other than forum return from the
                        // method. This row and the rows after it in the change are skipped.
                        if ( !value.equals("forum"))
                        {
                            logger.warn("type_mess must be forum , but found : " + value);
                            return;
                        }
                    }else if (name.equals("type")) {
                        // Rows whose type is not film also end the method, so both checks must
                        // pass for anything to be inserted.
                        if ( !value.equals("film"))
                        {
                            logger.warn("type must be film , but found : " + value);
                            return;
                        }
                    } else if (name.equals("review_status")) {
                        // good maps to POSITIVE, bad to NEGATIVE, anything else to NEUTRAL
                        if ( value != null )
                        {
                            // Worked mapping: good gives POSITIVE, bad gives NEGATIVE, and any
                            // other text, the empty string included, gives NEUTRAL.
                            if ( value.equals("good"))
                                value = "POSITIVE" ;
                            else if ( value.equals("bad"))
                                value = "NEGATIVE" ;
                            else
                                value = "NEUTRAL" ;
                        }
                        updateQuery.put("type", value );
                    }

                    // The defaults are put again on every non-null column. A row with only null
                    // values is inserted without them.
                    updateQuery.put("created", new Date());
                    updateQuery.put("isApproved", true);
                    updateQuery.put("isVerified", true);
                    updateQuery.put("isForced", false);
                    updateQuery.put("isMain", false);
                    // spoilerClaims and votes start empty. changeFilmReviewVote adds to and pulls
                    // from votes.
                    updateQuery.put("spoilerClaims", new ArrayList<Object>());
                    updateQuery.put("votes", new ArrayList<Object>());
                }

                // Create new document with updated info.
                logger.warn("Adding document: doc=" + updateQuery);

                // Each row is inserted as a new document. A repeated id_mess depends on the server
                // rejecting the duplicate _id.
                logger.warn("inserted:" + coll.insert(updateQuery));

            }
        } else if (action.toString().equals("UPDATE")) {

            // UPDATE matches on id_mess and re-checks the type filters on both images before
            // writing.
            ensureIndexes(coll, orc);

            List<ColumnSpec> keySpecs = orc.getKeySpec();
            List<ColumnSpec> colSpecs = orc.getColumnSpec();

            ArrayList<ArrayList<ColumnVal>> keyValues = orc
                    .getKeyValues();
            ArrayList<ArrayList<ColumnVal>> columnValues = orc
                    .getColumnValues();
            for (int row = 0; row < columnValues.size()
                    || row < keyValues.size(); row++) {

                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                List<ColumnVal> colValuesOfRow = columnValues
                        .get(row);
                BasicDBObject updateQuery = new BasicDBObject();
                BasicDBObject updateCommand = new BasicDBObject();

                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    Object o = keyValuesOfRow.get(i).getValue();
                    if (o == null ) continue;
                    String value = o.toString();
                    String name = keySpecs.get(i).getName();
                    logger.error("Processing row update: column  = "
                            + name + "  value = " + value);

                    // The key image only supplies the _id and the filter checks. Its other columns
                    // do not narrow the match.
                    if (name.equals("id_mess")) {
                        updateQuery.put("_id", value);
                    }  else if (name.equals("type_mess")) {
                        if ( !value.equals("forum"))
                        {
                            logger.warn("type_mess must be forum , but found : " + value);
                            return;
                        }
                    }else if (name.equals("type")) {
                        if ( !value.equals("film"))
                        {
                            logger.warn("type must be film , but found : " + value);
                            return;
                        }
                    }
                }

                for (int i = 0; i < colValuesOfRow.size(); i++) {
                    Object o = colValuesOfRow.get(i).getValue();
                    if (o == null) continue;
                    String name = colSpecs.get(i).getName();

                    String value = o.toString();
                    // Only after-image columns that are present and non-null go into $set. The
                    // flags and the votes array are left as stored.
                    if ( name.equals("id_rel")) {
                        updateCommand.put("filmId", Long.valueOf(value));
                    } else if (name.equals("message")) {
                        Scanner s = new Scanner(((SerialBlob)o).getBinaryStream()).useDelimiter("\\A");
                        value = s.next();

                        logger.error("text value : ");
                        logger.error(value);

                        updateCommand.put("text", value);
                    } else if (name.equals("title")) {

                        updateCommand.put("title", value);
                    } else if (name.equals("review_status")) {
                        // good maps to POSITIVE, bad to NEGATIVE, anything else to NEUTRAL
                        if ( value != null )
                        {
                            // Same mapping as the insert: good gives POSITIVE, bad gives NEGATIVE,
                            // and anything else gives NEUTRAL.
                            if ( value.equals("good"))
                                value = "POSITIVE" ;
                            else if ( value.equals("bad"))
                                value = "NEGATIVE" ;
                            else
                                value = "NEUTRAL" ;
                        }
                        updateCommand.put("type", value );
                    }  else if (name.equals("type_mess")) {
                        // A row that leaves the forum type in its after-image ends the method
                        // before the update is applied.
                        if ( !value.equals("forum"))
                        {
                            logger.warn("type_mess must be forum , but found : " + value);
                            return;
                        }
                    }else if (name.equals("type")) {
                        if ( !value.equals("film"))
                        {
                            logger.warn("type must be film , but found : " + value);
                            return;
                        }
                    }
                }

                logger.warn("Updating document: query=" + updateQuery
                        + " doc=" + updateCommand);
                // The count is only logged. The update runs even when it is zero.
                logger.warn("count " + coll.getCount(updateQuery));

                // The two-argument update affects at most one document and does not upsert.
                coll.update(updateQuery, new BasicDBObject("$set",updateCommand));

            }

        } else if (action.toString().equals("DELETE")) {

            // The query is shared across rows, and each row overwrites _id before its remove.
            BasicDBObject updateQuery = new BasicDBObject();

            ensureIndexes(coll, orc);
            logger.warn("IN changeFilmReview: action="
                    + action + " schema=" + "kino-kp" + " table=" + " filmReview");
            List<ColumnSpec> keySpecs = orc.getKeySpec();
            ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
            for (int row = 0; row < keyValues.size(); row++) {
                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    // Key values are not null-checked here, so a null key raises
                    // NullPointerException.
                    String value = keyValuesOfRow.get(i).getValue().toString();
                    String name = keySpecs.get(i).getName();

                    if (name.equals("id_mess")) {
                        updateQuery.put("_id", value);
                    }
                }
                // With no id_mess key the query stays empty, and an empty query matches every
                // document in the collection.
                coll.remove(updateQuery);
            }

            logger.warn(" deleted obj with query " + updateQuery );

        } else {
            logger.error("Unrecognized action type: " + action);
        }

	}

	/**
	 * Maps subscribe rows onto personSubscription documents of userId, personId and date. Only
	 * rows whose obj_type is people and whose status is empty or sleep are kept. UPDATE removes
	 * the documents matching userId and the old personId, then inserts a new one. DELETE removes
	 * by those keys. INSERT adds a document.
	 */
	private void changePersonSubscription(ActionType action, OneRowChange orc) {

        DB db = m.getDB("kino-kp");
        // Shares the collection with changeStarsPersonSubscription. These documents carry no
        // mustSeeId.
        DBCollection coll = db.getCollection("personSubscription");

        // Non-insert actions are handled inside this block, which ends with a return. INSERT
        // continues below it.
        if (!action.toString().equals("INSERT")) {

            if (action.toString().equals("UPDATE")) {

                ensureIndexes(coll, orc);

                List<ColumnSpec> keySpecs = orc.getKeySpec();
                List<ColumnSpec> colSpecs = orc.getColumnSpec();

                ArrayList<ArrayList<ColumnVal>> keyValues = orc
                        .getKeyValues();
                ArrayList<ArrayList<ColumnVal>> columnValues = orc
                        .getColumnValues();
                for (int row = 0; row < columnValues.size()
                        || row < keyValues.size(); row++) {

                    List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                    List<ColumnVal> colValuesOfRow = columnValues
                            .get(row);
                    BasicDBObject updateQuery = new BasicDBObject();
                    BasicDBObject updateCommand = new BasicDBObject();


                    for (int i = 0; i < keyValuesOfRow.size(); i++) {
                        Object o = keyValuesOfRow.get(i).getValue();
                        if ( o == null )
                            continue;
                        String value = o.toString();
                        String name = keySpecs.get(i).getName();

                        logger.error("Processing row update: column  = "
                                + name + "  value = " + value);
                        // user_id goes into both the query and the replacement document, so the
                        // subscriber stays the same across the update.
                        if (name.equals("user_id")) {
                            updateQuery.put("userId", Long.valueOf(value));
                            updateCommand.put("userId", Long.valueOf(value));
                        }
                        // A key image whose obj_type is not people ends the method, and later rows
                        // of the change are skipped.
                        if (name.equals("obj_type")) {
                            if ( !value.equals("people"))
                            {
                                logger.warn("subscription is not on person");
                                return;
                            }
                        } else if (name.equals("obj_id")) {
                            // The old person id narrows the remove. The new one comes from the
                            // after-image.
                            updateQuery.put("personId", Long.valueOf(value));
                        }  else if (name.equals("status")) {
                            // Worked check: a status of sleep or the empty string passes, while
                            // any other value, such as active, returns from the method with no log
                            // line.
                            if ( !value.isEmpty() && !value.equals("sleep"))
                                return;
                        }
                    }

                    for (int i = 0; i < colValuesOfRow.size(); i++) {
                        Object o = colValuesOfRow.get(i).getValue();
                        if ( o == null )
                            continue;
                        String name = colSpecs.get(i).getName();

                        String value = o.toString();

                        logger.error("Processing row update: column  = "
                                + name + "  value = " + value);
                        // Only obj_id is read from the after-image, so a changed status or
                        // obj_type there is not checked.
                        if (name.equals("obj_id")) {
                            updateCommand.put("personId", Long.valueOf(value));
                        }
                    }



                    // date is the apply time, not a source column.
                    updateCommand.put("date", new Date());

                    logger.warn("Updating document: query=" + updateQuery
                            + " doc=" + updateCommand);

                    // The count is logged before the remove, so the log shows how many documents
                    // get replaced.
                    logger.warn("count " + coll.getCount(updateQuery));
                    // Replace the old document with a freshly built one.
                    coll.remove(updateQuery);
                    // The insert runs after the remove, so for a moment neither document exists,
                    // and a failed insert leaves the subscription missing.
                    coll.insert(updateCommand);

                }

            } else if (action.toString().equals("DELETE")) {
                // Keys: user_id -> userId, obj_type, obj_id -> personId

                List<ColumnSpec> keySpecs = orc.getKeySpec();
                // DELETE reads only the key image. The column values are used only in the loop
                // bound.
                ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
                ArrayList<ArrayList<ColumnVal>> columnValues = orc
                        .getColumnValues();

                // The bound also counts column rows, so more column rows than key rows would raise
                // IndexOutOfBoundsException at keyValues.get.
                for (int row = 0; row < columnValues.size()
                        || row < keyValues.size(); row++) {
                    BasicDBObject updateQuery = new BasicDBObject();
                    List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                    for (int i = 0; i < keyValuesOfRow.size(); i++) {
                        Object o = keyValuesOfRow.get(i).getValue();
                        if ( o == null )
                            continue;
                        String value = o.toString();
                        String name = keySpecs.get(i).getName();

                        logger.error("Processing row delete: column  = "
                                + name + "  value = " + value);
                        if (name.equals("user_id")) {
                            updateQuery.put("userId", Long.valueOf(value));
                        }
                        // The same obj_type and status filters apply on delete. A row that fails
                        // them returns with nothing removed.
                        if (name.equals("obj_type")) {
                            if ( !value.equals("people"))
                            {
                                logger.warn("subscription is not on person");
                                return;
                            }
                        } else if (name.equals("obj_id")) {
                            updateQuery.put("personId", Long.valueOf(value));
                        }  else if (name.equals("status")) {
                            if ( !value.isEmpty() && !value.equals("sleep"))
                                return;
                        }
                    }
                    // remove deletes every document with this userId and personId. With neither
                    // key present, the empty query matches every document in the collection.
                    coll.remove(updateQuery);
                    logger.warn("Deleting document: query=" + updateQuery);
                }

            } else {
                 logger.error("Unrecognized action type: " + action);
            }

            // Ends the non-insert path so that the INSERT code below does not run for UPDATE or
            // DELETE.
            return;
        }

        // INSERT path. One document is built per after-image row.
        logger.warn("IN changePersonSubscription Processing row update: action="
                + action + " schema=" + "kino-kp" + " table=" + " userFriends");
        List<ColumnSpec> colSpecs = orc.getColumnSpec();
        List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

        for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                .hasNext();) {
            BasicDBObject updateQuery = new BasicDBObject();
            ArrayList<ColumnVal> row = iterator.next();
            for (int i = 0; i < row.size(); i++) {
                // Null columns are skipped. Only user_id, obj_type, obj_id and status are looked
                // at.
                if ( row.get(i).getValue() != null) {
                    String value = row.get(i).getValue().toString();
                    String name = colSpecs.get(i).getName();
                    logger.warn("IN insert-if Processing column  = "
                            + name + " value =" + value);
                    if (name.equals("user_id")) {
                        updateQuery.put("userId", Long.valueOf(value));

                    } else if (name.equals("obj_type")) {
                        // A row for any object type other than people returns from the method,
                        // dropping it and the rows after it.
                        if ( !value.equals("people"))
                        {
                            logger.warn("subscription is not people");
                            return;
                        }
                    } else if (name.equals("obj_id")) {
                        updateQuery.put("personId", Long.valueOf(value));
                    }  else if (name.equals("status")) {
                        // A status that is neither empty nor sleep returns from the method without
                        // a log line.
                        if ( !value.isEmpty() && !value.equals("sleep"))
                            return;
                    }
                }
            }
            // The date is set once per row, after its columns are read.
            updateQuery.put("date", new Date());
            // Create new document with updated info.
            logger.warn("Adding document: doc=" + updateQuery);

            // Documents are inserted without checking for an existing subscription, so a repeated
            // insert leaves duplicates.
            coll.insert(updateQuery);

        }

	}

	/**
	 * Keeps the userProfile field oldKpUserProfile.userSocial, an array of social URLs, in step
	 * with user_social rows. INSERT adds the row's URL with $addToSet. UPDATE pulls every URL that
	 * matches the social type's pattern and then adds the new URL. DELETE pulls by pattern only.
	 * Profiles are matched by userId and never created here.
	 */
	private void changeUserSocial(ActionType action, OneRowChange orc) throws ReplicatorException {

	       // Retrieve the collection.
        DB db = m.getDB("kino-kp");
        // The profile documents come from changeUserProfile, and the social list is a nested array
        // inside them.
        DBCollection coll = db.getCollection("userProfile");
        // Non-insert actions are handled inside this block, which ends with a return. INSERT
        // continues below it.
        if (!action.toString().equals("INSERT")) {
            if (action.toString().equals("UPDATE")) {

                ensureIndexes(coll, orc);

                // updateQuery and pullObject are created once before the row loop and reused. Each
                // row overwrites their fields, so a row with no user_id or social_type key
                // inherits the previous row's values.
                BasicDBObject updateQuery = new BasicDBObject();
                List<ColumnSpec> keySpecs = orc.getKeySpec();
                List<ColumnSpec> colSpecs = orc.getColumnSpec();
                ArrayList<ArrayList<ColumnVal>> keyValues = orc
                        .getKeyValues();
                ArrayList<ArrayList<ColumnVal>> columnValues = orc
                        .getColumnValues();
                BasicDBObject pullObject = new BasicDBObject();
                for (int row = 0; row < columnValues.size() || row < keyValues.size(); row++)
                {
                    List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                    List<ColumnVal> colValuesOfRow = columnValues
                            .get(row);
                    // value is reused by both the key loop and the nested column loop.
                    String value;
                    // socialToInsert starts empty for each row. If no social_url column is found,
                    // the empty string is what $addToSet receives.
                    String socialToInsert = "";
                    for (int i = 0; i < keyValuesOfRow.size(); i++)
                    {
                        // Key values are not null-checked here, so a null value raises
                        // NullPointerException.
                        value = keyValuesOfRow.get(i).getValue().toString();
                        logger.warn("IN insert-if SET user_id: i=" + i
                                + " column  = "
                                + keySpecs.get(i).toString() + " value ="
                                + value);

                        // user_id sets the profile query. social_type picks a regex: vkontakte,
                        // facebook and twitter each get their own domain pattern, and any other
                        // value falls back to the livejournal pattern.
                        if (keySpecs.get(i).getName().equals("user_id")) {
                            updateQuery.put("userId",  Long.valueOf(value));
                            logger.warn("IN RE insert-if SET user_id: i=" + i
                                    + " column  = "
                                    + keySpecs.get(i).toString()
                                    + " value =" + value);
                        } else if (keySpecs.get(i).getName().equals("social_type"))
                        {
                            // should remove old one pattern with regex
                            if ( value.equals("vkontakte"))
                                pullObject.put("$regex", ".*vk\\.com.*");
                            else if ( value.equals("facebook"))
                                pullObject.put("$regex", ".*facebook\\.com.*");
                            else if ( value.equals("twitter"))
                                pullObject.put("$regex", ".*twitter\\..*");
                            else // livejournal
                                pullObject.put("$regex", ".*livejournal.*");

                            logger.warn("IN RE insert-if SET friend_id: i=" + i
                                    + " column  = "
                                    + keySpecs.get(i).toString()
                                    + " value =" + value);
                        }  else if (keySpecs.get(i).getName().equals("social_url")) {
                            // A social_url in the key image is taken as the URL to add. An
                            // after-image social_url read later replaces it.
                            socialToInsert = value;

                            logger.warn("IN RE insert-if SET friend_id: i=" + i
                                    + " column  = "
                                    + keySpecs.get(i).toString()
                                    + " value =" + value);
                        }

                        // The column loop sits inside the key loop, so it runs again for each key
                        // column. The result does not change, since it only overwrites
                        // socialToInsert and pullObject with the same after-image values.
                        for (int j = 0; j < colValuesOfRow.size(); j++)
                        {
                            // Column values are not null-checked either, so a null URL raises
                            // NullPointerException.
                            value = colValuesOfRow.get(j).getValue()
                                    .toString();

                            if (colSpecs.get(j).getName().equals("social_url")) {
                                socialToInsert = value;

                                logger.warn("IN RE insert-if SET friend_id: j=" + j
                                        + " column  = "
                                        + colSpecs.get(j).toString()
                                        + " value =" + value);
                            } else if (colSpecs.get(j).getName().equals("social_type"))
                            {
                                // should remove old one pattern with regex
                                if ( value.equals("vkontakte"))
                                    pullObject.put("$regex", ".*vk\\.com.*");
                                else if ( value.equals("facebook"))
                                    pullObject.put("$regex", ".*facebook\\.com.*");
                                else if ( value.equals("twitter"))
                                    pullObject.put("$regex", ".*twitter\\..*");
                                else // livejournal
                                    pullObject.put("$regex", ".*livejournal.*");

                                logger.warn("IN RE insert-if SET friend_id: j=" + j
                                        + " column  = "
                                        + colSpecs.get(j).toString()
                                        + " value =" + value);
                            }
                        }
                    }

                    logger.warn("Updating document: query=" + updateQuery);
                    // $pull with a $regex condition removes every array string that matches the
                    // pattern, for example every URL containing facebook.com when social_type is
                    // facebook. With no social_type, the condition document is empty.
                    coll.update(updateQuery, new BasicDBObject("$pull",new BasicDBObject("oldKpUserProfile.userSocial", pullObject)));

                    // The add comes after the pull, so the new URL survives even when it matches
                    // the pattern just pulled. Neither update upserts, so a user without a profile
                    // is left alone.
                    coll.update(updateQuery, new BasicDBObject("$addToSet", new BasicDBObject("oldKpUserProfile.userSocial", socialToInsert)));
                }


               } else if (action.toString().equals("DELETE")) {


                BasicDBObject updateQuery = new BasicDBObject();
                BasicDBObject updateCommand = new BasicDBObject();

                ensureIndexes(coll, orc);

                List<ColumnSpec> keySpecs = orc.getKeySpec();
                List<ColumnSpec> colSpecs = orc.getColumnSpec();
                ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
                ArrayList<ArrayList<ColumnVal>> columnValues = orc.getColumnValues();

                for (int row = 0; row < columnValues.size() || row < keyValues.size(); row++) {
                    // The gets are guarded by size checks here. A row index beyond either list
                    // gets an empty list instead of throwing.
                    List<ColumnVal> keyValuesOfRow = new ArrayList<ColumnVal>(); if ( row < keyValues.size() ) {
                        keyValuesOfRow = keyValues.get(row); }
                    List<ColumnVal> colValuesOfRow = new ArrayList<ColumnVal>(); if ( row < columnValues.size() ) {
                        colValuesOfRow = columnValues.get(row); }
                    BasicDBObject pullObject = new BasicDBObject();

                    for (int i = 0; i < keyValuesOfRow.size(); i++) {
                        String value = keyValuesOfRow.get(i).getValue().toString();
                        logger.warn("IN delete-if  user_id: i=" + i
                                + " column  = "
                                + keySpecs.get(i).getName() + " value ="
                                + value);
                        if (keySpecs.get(i).getName().equals("user_id")) {
                            // userId is queried as an Integer here. MongoDB compares numbers by
                            // value across int and long, so this still matches a Long stored by
                            // changeUserProfile.
                            updateQuery.put("userId",  Integer.valueOf(keyValuesOfRow.get(i).getValue().toString()));
                            logger.warn("IN real delete-if SET user_id: i=" + i
                                    + " column  = "
                                    + keySpecs.get(i).getName() + " value ="
                                    + keyValuesOfRow.get(i).getValue());

                        } else if (keySpecs.get(i).getName().equals("social_type"))
                        {
                            // should remove old one pattern with regex
                            if ( value.equals("vkontakte"))
                                pullObject.put("$regex", ".*vk\\.com.*");
                            else if ( value.equals("facebook"))
                                pullObject.put("$regex", ".*facebook\\.com.*");
                            else if ( value.equals("twitter"))
                                pullObject.put("$regex", ".*twitter\\..*");
                            else // livejournal
                                pullObject.put("$regex", ".*livejournal.*");

                            logger.warn("IN RE insert-if SET friend_id: i=" + i
                                    + " column  = "
                                    + keySpecs.get(i).toString()
                                    + " value =" + value);
                        }
                    }

                    // The pull runs only after all key columns of the row are read, so the regex
                    // and the userId in it belong to the same row.
                    logger.warn("Deleting document: query=" + updateQuery
                            + " com = " + updateCommand);
                    // The pull runs once per row, after all its key columns are read. Only URLs
                    // are removed, never the profile.
                    coll.update(updateQuery, new BasicDBObject("$pull",new BasicDBObject("oldKpUserProfile.userSocial", pullObject)));
                }

            } else {
                 logger.error("Unrecognized action type: " + action);
            }

            return;
        }
        // INSERT path. For each row, the row's social_url is added to the user's set.
        logger.warn("IN insert-if Processing row update: action="
                + action + " schema=" + "kino-kp" + " table=" + " userProfile");
        List<ColumnSpec> colSpecs = orc.getColumnSpec();
        List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

        for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                .hasNext();) {
            BasicDBObject doc = new BasicDBObject();
            BasicDBObject updateQuery = new BasicDBObject();
            BasicDBObject updateCommand = new BasicDBObject();

            ArrayList<ColumnVal> row = iterator.next();
            for (int i = 0; i < row.size(); i++) {
                // The value can be null. The toString calls for user_id and social_url then throw
                // NullPointerException.
                Object value = row.get(i).getValue();
                logger.warn("IN insert-if Processing row update: i=" + i
                        + " column  = "
                        + colSpecs.get(i).toString() + " value ="
                        + value);
                if (colSpecs.get(i).getName().equals("user_id")) {
                    // userId is an Integer here. Matching against a stored Long works because
                    // MongoDB compares numeric types by value.
                    updateQuery.put("userId",  Integer.valueOf(value.toString()));
                    logger.warn("IN insert-if SET user_id: i=" + i
                            + " column  = "
                            + colSpecs.get(i).toString() + " value ="
                            + value);
                } else if (colSpecs.get(i).getName().equals("social_url"))
                {
                    // $addToSet skips the URL when the array already holds the same string, and
                    // creates the array when the profile has none yet.
                    updateCommand.put("$addToSet", new BasicDBObject("oldKpUserProfile.userSocial", value.toString()));

                    logger.warn("IN insert-if SET friend_id: i=" + i
                            + " column  = "
                            + colSpecs.get(i).toString() + " value ="
                            + value);
                }
            }
            // count and find are only logged. find returns a lazy cursor, so the log shows the
            // cursor rather than the matched documents.
            logger.warn(" count " + coll.count(updateQuery));
            logger.warn("obj" +coll.find(updateQuery));


            if (logger.isDebugEnabled()) {
                // doc is never filled, so this debug line prints an empty document.
                logger.error("Adding document: doc=" + doc.toString());
            }


            logger.warn("Updating document: query=" + updateQuery
                    + "updCom = " + updateCommand);
            // The update has no upsert, so the URL is dropped when no profile matches the userId.
            coll.update(updateQuery, updateCommand);

        }
	}

	/**
	 * Maps users_rel_premier rows to expectation documents of userId, filmId, type and date, where
	 * an await of yes gives POSITIVE and anything else gives NEGATIVE. UPDATE applies $set to the
	 * after-image fields on the document matching the whole key image. DELETE removes by userId
	 * and filmId.
	 */
	private void changeExpectation(ActionType action, OneRowChange orc) throws ReplicatorException {
       DB db = m.getDB("kino-kp");

        // Retrieve the collection.
            DBCollection coll = db.getCollection("expectation");

       // INSERT path. One document is built per row and inserted directly.
       if (action.toString().equals("INSERT")) {
           logger.warn("IN insert-if Processing row update: action="
                   + action + " schema=" + "kino-kp" + " table=" + " userFriends");
           List<ColumnSpec> colSpecs = orc.getColumnSpec();
           List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

           for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                   .hasNext();) {
               BasicDBObject doc = new BasicDBObject();
               BasicDBObject updateQuery = new BasicDBObject();

               ArrayList<ColumnVal> row = iterator.next();
               for (int i = 0; i < row.size(); i++) {
                   // Values are not null-checked, so a null user_id, id_film or await raises
                   // NullPointerException.
                   Object value = row.get(i).getValue();
                   logger.warn("IN insert-if Processing row update: i=" + i
                           + " column  = "
                           + colSpecs.get(i).toString() + " value ="
                           + value);
                   if (colSpecs.get(i).getName().equals("user_id")) {
                       // userId is stored as Long and filmId as Integer. The UPDATE and DELETE
                       // branches use the same types.
                       updateQuery.put("userId", Long.valueOf(value.toString()));
                       logger.warn("IN insert-if SET user_id: i=" + i
                               + " column  = "
                               + colSpecs.get(i).toString() + " value ="
                               + value);
                   } else if (colSpecs.get(i).getName().equals("id_film")) {
                       updateQuery.put("filmId",  Integer.valueOf(value.toString()));
                       logger.warn("IN insert-if SET friend_id: i=" + i
                               + " column  = "
                               + colSpecs.get(i).toString() + " value ="
                               + value);
                   } else if (colSpecs.get(i).getName().equals("await")) {
                       // Worked mapping: yes gives POSITIVE, while no, an empty value or any other
                       // text gives NEGATIVE.
                       updateQuery.put("type", value.toString().equals("yes") ? "POSITIVE":"NEGATIVE");

                       logger.warn("IN insert-if SET friend_id: i=" + i
                               + " column  = "
                               + colSpecs.get(i).toString() + " value ="
                               + value);
                   } else if (colSpecs.get(i).getName().equals("make_date")) {
                       // The presence of make_date only triggers the date. The stored value is the
                       // apply time, not the column's content.
                       updateQuery.put("date", new Date());

                       logger.warn("IN insert-if SET friend_id: i=" + i
                               + " column  = "
                               + colSpecs.get(i).toString() + " value ="
                               + value);
                   }
               }

               // Create new document with updated info.
               if (logger.isDebugEnabled()) {
                   logger.error("Adding document: doc="
                           + doc.toString());

               }
               // A repeated row inserts another document, since no _id is derived from the keys.
               coll.insert(updateQuery);
               logger.warn("IN insert" + updateQuery.toString());

           }
       } else if (action.toString().equals("UPDATE")) {

           // UPDATE matches on the before-image and applies $set with the after-image.
           ensureIndexes(coll, orc);

           List<ColumnSpec> keySpecs = orc.getKeySpec();
           List<ColumnSpec> colSpecs = orc.getColumnSpec();

           ArrayList<ArrayList<ColumnVal>> keyValues = orc
                   .getKeyValues();
           ArrayList<ArrayList<ColumnVal>> columnValues = orc
                   .getColumnValues();
           for (int row = 0; row < columnValues.size()
                   || row < keyValues.size(); row++) {

               List<ColumnVal> keyValuesOfRow = keyValues.get(row);
               List<ColumnVal> colValuesOfRow = columnValues
                       .get(row);
               BasicDBObject updateQuery = new BasicDBObject();
               BasicDBObject updateCommand = new BasicDBObject();


               // When the key image has an await column, it adds type to the query. The stored
               // type must then equal the old value for the update to match.
               for (int i = 0; i < keyValuesOfRow.size(); i++) {
                   Object value = keyValuesOfRow.get(i).getValue();

                   if (keySpecs.get(i).getName().equals("user_id")) {
                       updateQuery.put("userId",  Long.valueOf(value.toString()));
                       logger.warn("IN insert-if SET user_id: i=" + i
                               + " column  = "
                               + keySpecs.get(i).toString() + " value ="
                               + value);
                   } else if (keySpecs.get(i).getName().equals("id_film")) {
                       updateQuery.put("filmId",  Integer.valueOf(value.toString()));
                       logger.warn("IN insert-if SET friend_id: i=" + i
                               + " column  = "
                               + keySpecs.get(i).toString() + " value ="
                               + value);
                   } else if (keySpecs.get(i).getName().equals("await")) {
                       updateQuery.put("type", value.toString().equals("yes") ? "POSITIVE" : "NEGATIVE");

                       logger.warn("IN insert-if SET friend_id: i=" + i
                               + " column  = "
                               + keySpecs.get(i).toString() + " value ="
                               + value);
                   }
               }

               // The after-image becomes the $set fields. A non-null await changes type, and a
               // present make_date refreshes date to the apply time.
               for ( int i = 0; i < colValuesOfRow.size(); i++)
               {
                   Object value = colValuesOfRow.get(i).getValue();
                   if (colSpecs.get(i).getName().equals("user_id")) {
                       updateCommand.put("userId",  Long.valueOf(value.toString()));
                   } else if (colSpecs.get(i).getName().equals("id_film")) {
                       updateCommand.put("filmId",  Integer.valueOf(value.toString()));
                   } else if (colSpecs.get(i).getName().equals("await")) {
                       updateCommand.put("type", value.toString().equals("yes") ? "POSITIVE" : "NEGATIVE");
                   } else if (colSpecs.get(i).getName().equals("make_date")) {
                       updateCommand.put("date", new Date());
                   }



               }

                   logger.warn("Updating document: query=" + updateQuery
                           + " doc=" + updateCommand);

                   // The count is only logged. It shows whether the before-image found a document.
                   logger.warn("count " + coll.getCount(updateQuery));
                   // The update neither upserts nor touches multiple documents, so an expectation
                   // that was never replicated stays missing.
                   coll.update(updateQuery, new BasicDBObject("$set", updateCommand));


           }

       } else if (action.toString().equals("DELETE")) {

           // The query is created once and reused, so each row overwrites userId and filmId before
           // its remove.
           BasicDBObject updateQuery = new BasicDBObject();

           ensureIndexes(coll, orc);
           logger.warn("IN delete-if Processing row update: action="
                   + action + " schema=" + "kino-kp" + " table=" + " userFriends");

           List<ColumnSpec> keySpecs = orc.getKeySpec();
           ArrayList<ArrayList<ColumnVal>> keyValues = orc
                   .getKeyValues();
           for (int row = 0; row < keyValues.size(); row++) {
               List<ColumnVal> keyValuesOfRow = keyValues.get(row);
               for (int i = 0; i < keyValuesOfRow.size(); i++) {
                   if (keySpecs.get(i).getName().equals("user_id")) {
                       // Key values are not null-checked, so a null user_id or id_film raises
                       // NullPointerException.
                       updateQuery.put("userId", Long.valueOf(keyValuesOfRow.get(i).getValue().toString()));
                   } else if (keySpecs.get(i).getName().equals("id_film")) {
                       updateQuery.put("filmId",  Integer.valueOf(keyValuesOfRow.get(i).getValue().toString()));
                   }
               }
               // remove deletes every document with this userId and filmId, whatever its type.
               coll.remove(updateQuery);
           }

           logger.warn(" deleted obj with query " + updateQuery );

       } else {
           logger.error("Unrecognized action type: " + action);
       }
	}

	/**
	 * Keeps two reverse lists in step for friend rows. The userFriends document of user_id
	 * collects friend_id values in connectedUsersIds, and the userFans document of friend_id
	 * collects user_id values. INSERT adds to both with upserts, and DELETE pulls from both.
	 * UPDATE is accepted and ignored. Worked example: user 3 adding friend 8 puts 8 in the
	 * connectedUsersIds of userFriends {userId 3} and 3 in that of userFans {userId 8}.
	 */
	private void changeUserFriends(ActionType action, OneRowChange orc) throws ReplicatorException {

        if (action.toString().equals("INSERT")) {
	        logger.warn("IN insert-if Processing row update: action="
	                + action + " schema=" + "kino-kp" + " table=" + " userFriends");
            List<ColumnSpec> colSpecs = orc.getColumnSpec();
            List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

          for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
                  .hasNext();) {
              BasicDBObject updateQuery = new BasicDBObject();
              BasicDBObject updateCommand = new BasicDBObject();
              BasicDBObject fanQuery = new BasicDBObject();
              BasicDBObject fanCommand = new BasicDBObject();
              ArrayList<ColumnVal> row = iterator.next();
              for (int i = 0; i < row.size(); i++) {
                  Object o = row.get(i).getValue();
                  // A null column returns from the method. The current row and all later rows of
                  // the change are skipped.
                  if (o == null) return;

                  String value = o.toString();

                  String name = colSpecs.get(i).getName();
                  logger.warn("update: i=" + i + " column  = "
                          + name + " value ="
                          + value);

                  if (name.equals("user_id")) {
                      // user_id is the owner on the friends side and the added id on the fans
                      // side.
                      updateQuery.put("userId",  Integer.valueOf(value));
                      fanCommand.put("$addToSet", new BasicDBObject("connectedUsersIds", Integer.valueOf(value)));
                  }
                  else if (name.equals("friend_id"))
                  {
                      // friend_id is the added id on the friends side and the owner on the fans
                      // side.
                      updateCommand.put("$addToSet", new BasicDBObject("connectedUsersIds", Integer.valueOf(value)));
                      fanQuery.put("userId", Integer.valueOf(value));
                  }
              }

              // The database and collections are fetched per row. They are the same on every
              // iteration.
              DB db = m.getDB("kino-kp");
              DBCollection coll = db.getCollection("userFriends");
              // ensureIndexes keys its cache by source table, not by collection. Only the first
              // collection passed for this table, here userFriends, gets the index, and the call
              // for userFans then finds the table cached.
              ensureIndexes(coll, orc);
              // Upsert is on, so the first friend of a user creates the userFriends document from
              // the query. Multi is on as well, so every document with that userId is updated.
              coll.update(updateQuery, updateCommand, true, true);
              coll = db.getCollection("userFans");
              ensureIndexes(coll, orc);
              logger.warn(" q = " + fanQuery + " com = " + fanCommand);

              // Same upsert and multi flags for the fans side. The two writes are independent, and
              // a failure between them leaves only one side updated.
              coll.update(fanQuery, fanCommand, true, true);
          }
        }

        else if (action.toString().equals("UPDATE")) {

        } else if (action.toString().equals("DELETE")) {

            // The query and command objects are created once and reused across rows. Each row
            // overwrites their keys before the writes at the end of the iteration.
            BasicDBObject updateQuery = new BasicDBObject();
            BasicDBObject updateCommand = new BasicDBObject();
            BasicDBObject fanQuery = new BasicDBObject();
            BasicDBObject fanCommand = new BasicDBObject();

            List<ColumnSpec> keySpecs = orc.getKeySpec();
            ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
            ArrayList<ArrayList<ColumnVal>> columnValues = orc
                    .getColumnValues();
            for (int row = 0; row < columnValues.size()
                    || row < keyValues.size(); row++) {

                // The bound also counts column rows, but only key values are read. Mismatched
                // sizes raise IndexOutOfBoundsException.
                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    // From the second row on, the key specs carry the names given below.
                    String name = keySpecs.get(i).getName();
                    // Both spellings are accepted because the setName calls rename the spec
                    // objects that belong to this row change. Because ensureIndexes below reads
                    // the same key specs, an index it builds uses the renamed userId and friendId.
                    if (name.equals("user_id") || name.equals("userId")) {
                        keySpecs.get(i).setName("userId");
                        updateQuery.put("userId",  Integer.valueOf(keyValuesOfRow.get(i).getValue().toString()));
                        fanCommand.put("$pull", new BasicDBObject("connectedUsersIds", Integer.valueOf(keyValuesOfRow.get(i).getValue().toString())));
                    }  else if (name.equals("friend_id") || name.equals("friendId")) {
                        keySpecs.get(i).setName("friendId");
                        // The friend is pulled from the user's list, and on the fans side the user
                        // is pulled from the friend's list.
                        updateCommand.put("$pull", new BasicDBObject("connectedUsersIds", Integer.valueOf(keyValuesOfRow.get(i).getValue().toString())));
                        fanQuery.put("userId",  Integer.valueOf(keyValuesOfRow.get(i).getValue().toString()));
                        logger.warn("IN real delete-if SET user_id: i=" + i
                                + " column  = "
                                + keySpecs.get(i).getName() + " value ="
                                + keyValuesOfRow.get(i).getValue());
                    }
                }

                DB db = m.getDB("kino-kp");
                DBCollection coll = db.getCollection("userFriends");
                ensureIndexes(coll, orc);
                // Upsert is on even for the pull. A missing userFriends document is created from
                // the query's userId with no connectedUsersIds.
                logger.warn(coll.update(updateQuery, updateCommand, true, true));
                coll = db.getCollection("userFans");
                ensureIndexes(coll, orc);
                // The fans side gets the same upserting pull. A missing userFans document is
                // created from the friend's userId.
                logger.warn(coll.update(fanQuery, fanCommand, true, true));
            }
        } else {
            logger.error("Unrecognized action type: " + action);
        }
	}

	/**
	 * Records a last visit by setting oldKpUserProfile.lastVisit to the apply time on the
	 * userProfile document matching user_id. Both INSERT and UPDATE do this, the source row's own
	 * timestamp is not used, and DELETE does nothing.
	 */
	private void changeUserLastVisit(ActionType action, OneRowChange orc) throws ReplicatorException {

        // Retrieve the collection.
        DB db = m.getDB("kino-kp");
        // It shares the userProfile collection with changeUserProfile and changeUserSocial, and
        // writes only one nested field.
        DBCollection coll = db.getCollection("userProfile");


        if (action.toString().equals("INSERT")) {
            logger.warn("IN insert-if Processing row update: action="
                    + action + " schema=" + "kino-kp" + " table="
                    + " userFriends");
            List<ColumnSpec> colSpecs = orc.getColumnSpec();
            List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

            for (Iterator<ArrayList<ColumnVal>> iterator = colValues
                    .iterator(); iterator.hasNext();) {
                BasicDBObject updateQuery = new BasicDBObject();
                BasicDBObject updateCommand = new BasicDBObject();
                ArrayList<ColumnVal> row = iterator.next();
                for (int i = 0; i < row.size(); i++) {
                    // Values are not null-checked, so a null user_id raises NullPointerException.
                    Object value = row.get(i).getValue();
                    logger.warn("IN insert-if Processing row update: i=" + i
                            + " column  = "
                            + colSpecs.get(i).toString() + " value ="
                            + value);
                    if (colSpecs.get(i).getName().equals("user_id")) {
                        updateQuery.put("userId",  Long.valueOf(value.toString()));
                        // The visit time is the moment of apply. A lagging replicator therefore
                        // stores a time later than the actual visit.
                        updateCommand.put("oldKpUserProfile.lastVisit", new Date());

                        logger.warn("IN insert-if SET user_id: i=" + i
                                + " column  = "
                                + colSpecs.get(i).toString() + " value ="
                                + value);
                    }
                }
                // The update has no upsert, so a visit for a user without a profile document is
                // dropped. It also runs with an empty query and an empty $set when the row has no
                // user_id column.
                coll.update(updateQuery,
                        new BasicDBObject("$set", updateCommand));
                logger.warn("IN insert" + updateQuery.toString());
            }

        } else if (action.toString().equals("UPDATE")) {

            // UPDATE reads user_id from the key image. The after-image columns are not consulted.
            ensureIndexes(coll, orc);

            List<ColumnSpec> keySpecs = orc.getKeySpec();
            List<ColumnSpec> colSpecs = orc.getColumnSpec();
            ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
            ArrayList<ArrayList<ColumnVal>> columnValues = orc
                    .getColumnValues();
            for (int row = 0; row < columnValues.size()
                    || row < keyValues.size(); row++) {

                List<ColumnVal> keyValuesOfRow = keyValues.get(row);
                List<ColumnVal> colValuesOfRow = columnValues
                        .get(row);
                BasicDBObject updateQuery = new BasicDBObject();
                BasicDBObject updateCommand = new BasicDBObject();


                for (int i = 0; i < keyValuesOfRow.size(); i++) {
                    Object value = keyValuesOfRow.get(i).getValue();
                    if (keySpecs.get(i).getName().equals("user_id")) {
                        updateQuery.put("userId",  Long.valueOf(value.toString()));
                        // The lastVisit time is set again here, so an updated row refreshes it
                        // just as an insert does.
                        updateCommand.put("oldKpUserProfile.lastVisit", new Date());

                        logger.warn("IN insert-if SET user_id: i=" + i
                                + " column  = "
                                + keySpecs.get(i).toString() + " value ="
                                + value);

                    }
                }


                logger.warn("Updating document: query=" + updateQuery
                        + " doc=" + updateCommand);

                logger.warn("count " + coll.getCount(updateQuery));
                // The $set touches only lastVisit. Other profile fields are left as they are.
                coll.update(updateQuery, new BasicDBObject("$set", updateCommand));

            }

        } else if (action.toString().equals("DELETE")) {
            // Deletes are not replicated.

        } else {
            logger.error("Unrecognized action type: " + action);
        }

    }

	/**
	 * Turns shop_user rows into userProfile documents. userId and displayName sit at the top
	 * level, and the remaining account fields sit in a nested oldKpUserProfile document. INSERT
	 * creates the document. UPDATE applies $set with dotted paths on the document matching the
	 * whole key image. DELETE does nothing. Other handlers later add lastVisit and userSocial
	 * under the same nested document.
	 */
	private void changeUserProfile(ActionType action, OneRowChange orc)
			throws ReplicatorException {

		// Retrieve the collection.
		DB db = m.getDB("kino-kp");
		DBCollection coll = db.getCollection("userProfile");
		if (action.toString().equals("INSERT")) {
			logger.warn("IN insert-if Processing row update: action=" + action
					+ " schema=" + "kino-kp" + " table=" + " userFriends");
			List<ColumnSpec> colSpecs = orc.getColumnSpec();
			List<ArrayList<ColumnVal>> colValues = orc.getColumnValues();

			for (Iterator<ArrayList<ColumnVal>> iterator = colValues.iterator(); iterator
					.hasNext();) {
                BasicDBObject updateQuery = new BasicDBObject();
                // The nested fields are collected separately and attached once the row is read.
                BasicDBObject oldKpUserProfile = new BasicDBObject();
				ArrayList<ColumnVal> row = iterator.next();
				for (int i = 0; i < row.size(); i++) {
				    // Null columns are skipped, so their fields are simply absent from the new
				    // profile.
				    if ( row.get(i).getValue() == null) continue;
					String value = row.get(i).getValue().toString();
					String name = colSpecs.get(i).getName();
					logger.warn("IN insert-if Processing column  = " + name
							+ " value =" + value);
					if (name.equals("user_id")) {
					    updateQuery.put("userId", Long.valueOf(value));

					} else if (name.equals("login")) {
                        // login is stored as displayName. changeMyCobjectsAndSelections reads it
                        // as a selection author's name.
                        updateQuery.put("displayName", value);
					} else if ( name.equals("password")) {
                        oldKpUserProfile.put("password", value);
					} else if ( name.equals("email")) {
                        oldKpUserProfile.put("email", value);
					} else if ( name.equals("new_email")) {
                        oldKpUserProfile.put("newEmail", value);
                    } else if ( name.equals("birth_date")) {
                        // birth_date is expected as YYYY-MM-DD. T00:00:00Z is appended, and Joda
                        // DateTime parses the result as midnight UTC, which is stored as a Date.
                        // Any other format makes the parse throw.
                        oldKpUserProfile.put("birth", new DateTime(String.format("%sT00:00:00Z",value)).toDate());
                    } else if ( name.equals("reg_key")) {
                        oldKpUserProfile.put("regKey", value);
                    } else if ( name.equals("film")) {
                        oldKpUserProfile.put("favoriteFilm", value);
					} else if ( name.equals("image")) {
	                    oldKpUserProfile.put("image", value);
	                } else if ( name.equals("first_name")) {
					    oldKpUserProfile.put("firstName", value);
					} else if ( name.equals("last_name")) {
					    oldKpUserProfile.put("lastName", value);
					}
				}
                // The nested document is attached even when empty, so every inserted profile has
                // the oldKpUserProfile field.
                updateQuery.put("oldKpUserProfile",oldKpUserProfile);
				// Create new document with updated info.
				logger.warn("Adding document: doc=" + updateQuery);

				// No _id is set, so the driver generates one. A repeated insert for the same user
				// therefore adds a second profile document.
				coll.insert(updateQuery);

			}
		} else if (action.toString().equals("UPDATE")) {

			// UPDATE matches on every key-image column and applies $set with the after-image.
			ensureIndexes(coll, orc);

			List<ColumnSpec> keySpecs = orc.getKeySpec();
			List<ColumnSpec> colSpecs = orc.getColumnSpec();
			ArrayList<ArrayList<ColumnVal>> keyValues = orc.getKeyValues();
			ArrayList<ArrayList<ColumnVal>> columnValues = orc
					.getColumnValues();
			for (int row = 0; row < columnValues.size()
					|| row < keyValues.size(); row++) {

				List<ColumnVal> keyValuesOfRow = keyValues.get(row);
				List<ColumnVal> colValuesOfRow = columnValues.get(row);
				BasicDBObject updateQuery = new BasicDBObject();
				BasicDBObject updateCommand = new BasicDBObject();

				// Every key-image column joins the query under its mapped field. The stored
				// profile must equal the whole before-image, not just the userId, for the update
				// to match.
				for (int i = 0; i < keyValuesOfRow.size(); i++) {
				    Object o = keyValuesOfRow.get(i).getValue();
				    if ( o == null ) continue;
                    String value = o.toString();
					String name = keySpecs.get(i).getName();
					logger.error("Processing row update: column  = " + name
							+ "  value = " + value);
					if (name.equals("user_id")) {
						updateQuery.put("userId", Long.valueOf(value));
					} else if (name.equals("login")) {
						updateQuery.put("displayName", value);
					} else if ( name.equals("password")) {
                        updateQuery.put("oldKpUserProfile.password", value);
					} else if ( name.equals("email")) {
                        updateQuery.put("oldKpUserProfile.email", value);
					} else if ( name.equals("new_email")) {
                        updateQuery.put("oldKpUserProfile.newEmail", value);
                    } else if ( name.equals("birth_date")) {
                        // The date conversion matches the insert, so the query compares against
                        // the same midnight UTC value that was stored.
                        updateQuery.put("oldKpUserProfile.birth", new DateTime(String.format("%sT00:00:00Z",value)).toDate());
                    } else if ( name.equals("reg_key")) {
                        updateQuery.put("oldKpUserProfile.regKey", value);
                    } else if ( name.equals("film")) {
                        updateQuery.put("oldKpUserProfile.favoriteFilm", value);

                    } else if ( name.equals("image")) {
                        updateQuery.put("oldKpUserProfile.image", value);
                    } else if ( name.equals("first_name")) {
					    updateQuery.put("oldKpUserProfile.firstName", value);
					} else if ( name.equals("last_name")) {
					    updateQuery.put("oldKpUserProfile.lastName", value);
					}
				}

				// The after-image goes into $set as dotted paths. This replaces single nested
				// fields and keeps siblings such as lastVisit and userSocial. user_id is never
				// updated.
				for (int i = 0; i < colValuesOfRow.size(); i++) {
				    Object o = colValuesOfRow.get(i).getValue();
				    if ( o == null ) continue;
                    String name = colSpecs.get(i).getName();

					String value = o.toString();
					if (name.equals("login")) {
					    updateCommand.put("displayName", value);
					} else if ( name.equals("password")) {
                        updateCommand.put("oldKpUserProfile.password", value);
                    } else if ( name.equals("email")) {
                        updateCommand.put("oldKpUserProfile.email", value);
                    } else if ( name.equals("new_email")) {
                        updateCommand.put("oldKpUserProfile.newEmail", value);
                    } else if ( name.equals("birth_date")) {
                        updateCommand.put("oldKpUserProfile.birth", new DateTime(String.format("%sT00:00:00Z",value)).toDate());
                    } else if ( name.equals("reg_key")) {
                        updateCommand.put("oldKpUserProfile.regKey", value);
                    } else if ( name.equals("film")) {
                        updateCommand.put("oldKpUserProfile.favoriteFilm", value);
                    } else if ( name.equals("image")) {
                        updateCommand.put("oldKpUserProfile.image", value);
                    } else if ( name.equals("first_name")) {
                        updateCommand.put("oldKpUserProfile.firstName", value);
                    } else if ( name.equals("last_name")) {
                        updateCommand.put("oldKpUserProfile.lastName", value);
                    }
				}

				logger.error("Updating document: query=" + updateQuery
						+ " doc=" + updateCommand);

				// The count is only logged. A zero count means the before-image did not match the
				// stored profile and the update changes nothing.
				logger.error("count " + coll.getCount(updateQuery));
				// The update has no upsert and no multi flag, so at most one matching profile
				// changes.
				coll.update(updateQuery, new BasicDBObject("$set", updateCommand));

			}

		} else if (action.toString().equals("DELETE")) {
			// Deletes are not replicated.

		} else {
			logger.error("Unrecognized action type: " + action);
		}
	}

    /**
     * Puts one column value into doc under the source column name. A null is stored as null, a
     * SerialBlob is decoded into a String, a TIME column is formatted as text, and any other value
     * is stored as its toString.
     */
    private void setValue(DBObject doc, ColumnSpec columnSpec, Object value) throws ReplicatorException {
        String name = columnSpec.getName();
        if (value == null)
        {
            // A null is put explicitly, so the field exists with a null value rather than being
            // absent.
            doc.put(name, value);
        }
        else if (value instanceof SerialBlob)
        {
            // Blob content becomes a String through deserializeBlob, and a read failure surfaces
            // as ReplicatorException.
            doc.put(name, deserializeBlob(name, (SerialBlob) value));
        }
        else if (columnSpec.getType() == Types.TIME)
        {
            // TIME values are saved as strings in standard format, with
            // nanoseconds appended when present.
            if (value instanceof Timestamp) {
                // A TIME column may arrive as a Timestamp. Its time-of-day text comes from
                // java.sql.Time, which works to whole seconds.
                Timestamp timestamp = (Timestamp) value;
                StringBuffer time = new StringBuffer(new Time(
                    timestamp.getTime()).toString());
                if (timestamp.getNanos() > 0) {
                    time.append(".");
                    // Nanoseconds are padded to nine digits. For example, 5 nanoseconds gives a
                    // suffix of .000000005, and 120000000 gives .120000000.
                    time.append(String.format("%09d", timestamp.getNanos()));
                }
                doc.put(name, time.toString());
            }
            else {
                // Any non-Timestamp value for a TIME column is cast to Time. Another type raises
                // ClassCastException.
                Time t = (Time)value;
                doc.put(name, t.toString());
            }
        }
        else
        {
            // Numbers, dates and strings are all stored as text, so their BSON types are not kept.
            doc.put(name, value.toString());
        }
    }

    // Ensure indexes are present.
    private void ensureIndexes(DBCollection coll, OneRowChange orc)
    {
        // Check if we need to create an index.
        if (autoIndex)
        {
            // The cache key is the source schema and table from the row change, not the Mongo
            // collection. When a handler passes several collections for one table, only the first
            // of them is indexed.
            String schema = orc.getSchemaName();
            String table = orc.getTableName();
            // A cache miss means this table has not been handled since prepare allocated the
            // cache.
            Table t = tableMetadataCache.retrieve(schema, table);
            if (t == null)
            {
                if (logger.isDebugEnabled())
                    logger.debug("Ensuring index exists on collection: db="
                            + schema + " collection=" + table);

                // Set up index on key columns.
                List<ColumnSpec> keySpecs = orc.getKeySpec();
                // A change without key columns creates no index, but the table is still cached
                // below.
                if (keySpecs.size() > 0)
                {
                    BasicDBObjectBuilder builder = BasicDBObjectBuilder
                            .start();
                    for (ColumnSpec keySpec : keySpecs)
                    {
                        // Each key column adds an ascending field in key-spec order, forming one
                        // compound index. The fields carry the source column names, such as
                        // user_id, as they appear in the key spec.
                        builder.add(keySpec.getName(), 1);
                    }
                    // The driver's ensureIndex creates the index only when it does not already
                    // exist on the collection.
                    coll.ensureIndex(builder.get());
                }

                // The table is cached even without key columns so the check
                // is not repeated.
                t = new Table(schema, table);
                // The table is stored even when no index was built, so later changes to it skip
                // this whole check until release clears the cache.
                tableMetadataCache.store(t);
            }
        }
    }

    /**
     * Reads a blob fully into a String for setValue, and turns a SerialException into a
     * ReplicatorException that names the column.
     */
    private String deserializeBlob(String name, SerialBlob blob)
            throws ReplicatorException
    {
        try
        {
            long length = blob.length();
            // A zero or negative length gives the empty string without reading any bytes.
            if (length <= 0)
                return "";
            // getBytes counts positions from 1, and the length is cast to int, so blobs longer
            // than the int range are not supported. The bytes are decoded with the platform
            // default charset.
            byte[] byteArray = blob.getBytes(1, (int) length);
            return new String(byteArray);
        }
        catch (SerialException e)
        {
            // The exception names the column, and the original exception is kept as the cause.
            throw new ReplicatorException(
                    "Unable to deserialize blob value: column=" + name, e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.continuent.tungsten.replicator.applier.RawApplier#commit()
     */
    public void commit() throws ReplicatorException, InterruptedException {
        // Called by apply when doCommit is set, and can also be called on its own. Without a
        // stored header there is nothing to record, and it only logs at debug level.
        if (latestHeader == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Unable to commit; last header is null");
            }
        }
        else
        {
            // Get trep_commit_seqno collection.
            DB db = m.getDB(serviceSchema);
            // The position document lives in the service schema set by configure, separate from
            // the application database. configure must therefore have run first.
            DBCollection trepCommitSeqno = db.getCollection("trep_commit_seqno");

            // Prepare to query and update the last sequence number.
            DBObject query = new BasicDBObject();
            // One position document is kept per taskId, and the query selects it.
            query.put("task_id", taskId);

            BasicDBObject doc = new BasicDBObject();
            doc.put("task_id", taskId);
            // The header fields are copied one by one. getLastEvent reads the same keys back and
            // casts them to the types written here.
            doc.put("seqno", latestHeader.getSeqno());
            doc.put("fragno", latestHeader.getFragno());
            doc.put("last_frag", latestHeader.getLastFrag());
            doc.put("source_id", latestHeader.getSourceId());
            doc.put("epoch_number", latestHeader.getEpochNumber());
            doc.put("event_id", latestHeader.getEventId());
            // The extract timestamp is stored as epoch milliseconds, a long. getLastEvent turns it
            // back into a Timestamp.
            doc.put("extract_timestamp",
                    latestHeader.getExtractedTstamp().getTime());

            // Commit updates the trep_commit_seqno document using
            // findAndModify, so that upsert is possible.
            DBObject updatedDoc = trepCommitSeqno.findAndModify(query, null,
                    null, false, doc, true, true);

            // A null result only happens when nothing was found or written. It is reported at
            // debug level, and no exception is thrown.
            if (logger.isDebugEnabled())
            {
                if (updatedDoc == null)
                    logger.debug("Unable to update/insert trep_commit_seqno: query="
                            + query + " doc=" + doc);

                else
                    logger.debug("Trep_commit_seqno updated: updatedDoc="
                            + updatedDoc);
            }
        }
    }

    // last processed seqno
    public ReplDBMSHeader getLastEvent() throws ReplicatorException,
            InterruptedException
    {
        // Get trep_commit_seqno collection.
        DB db = m.getDB(serviceSchema);
        // Reads the position document that commit keeps for this taskId. A missing document gives
        // null, which the replicator takes as having no committed position.
        DBCollection trepCommitSeqno = db.getCollection("trep_commit_seqno");

        // Prepare the query for the last sequence number.
        DBObject query = new BasicDBObject();
        query.put("task_id", taskId);

        // findOne returns null when commit has never run for this task in this service schema.
        DBObject doc = trepCommitSeqno.findOne(query);
        if (doc == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("trep_commit_seqno is empty: taskId=" + taskId);
            }
            return null;
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("trep_commit_seqno entry found: doc=" + doc);
            }

            // Create the header.
            long seqno = (Long) doc.get("seqno");
            // Each cast assumes the BSON type that commit's writes produce. A document written
            // another way raises ClassCastException.
            int fragno = (Integer) doc.get("fragno");
            boolean lastFrag = (Boolean) doc.get("last_frag");
            String sourceId = (String) doc.get("source_id");
            long epochNumber = (Long) doc.get("epoch_number");
            String eventId = (String) doc.get("event_id");
            // commit does not write shard_id, so this is null unless the document was written
            // elsewhere.
            String shardId = (String) doc.get("shard_id");
            long extractTimestamp = (Long) doc.get("extract_timestamp");
            // fragno is narrowed back to a short for the header constructor. The last argument is
            // passed as 0.
            ReplDBMSHeaderData header = new ReplDBMSHeaderData(seqno,
                    (short) fragno, lastFrag, sourceId, epochNumber, eventId,
                    shardId, new Timestamp(extractTimestamp), 0);
            // The returned header carries the seqno, fragno, source and event id needed to resume
            // after the last committed event.
            return header;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.continuent.tungsten.replicator.applier.RawApplier#rollback()
     */
    public void rollback() throws InterruptedException {
    }

    /**
     * Sets the task ID.
     *
     * @param id Task ID
     */
    public void setTaskId(int id) {
        // taskId keys the trep_commit_seqno document in both commit and getLastEvent, so each task
        // keeps its own position.
        this.taskId = id;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.continuent.tungsten.replicator.plugin.ReplicatorPlugin#configure(com.continuent.tungsten.replicator.plugin.PluginContext)
     */
    public void configure(PluginContext context) throws ReplicatorException,
                                                InterruptedException {
        // Worked value: a service named alpha gives the schema tungsten_alpha. commit and
        // getLastEvent both open this database, so configure must run before them.
        serviceSchema = "tungsten_" + context.getServiceName();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.continuent.tungsten.replicator.plugin.ReplicatorPlugin#prepare(com.continuent.tungsten.replicator.plugin.PluginContext)
     */
    public void prepare(PluginContext context) throws ReplicatorException,
                                               InterruptedException {
        // prepare opens the single Mongo connection that every handler and the position methods
        // use.
        if (logger.isDebugEnabled())
        {
            logger.debug("Connecting to MongoDB: connectString="
                    + connectString);
        }

        // m is cleared first so that a failed connection leaves it null, which release checks for.
        m = null;
        try
        {
            // A null connect string uses the driver's default host and port. Otherwise the string
            // is passed to the driver as given.
            if (connectString == null)
                m = new Mongo();

            else
                m = new Mongo(connectString);

        }
        catch (Exception e)
        {
            // Any failure while creating the client is rethrown as ReplicatorException, with the
            // connect string in the message and the original cause kept.
            throw new ReplicatorException(
                    "Unable to connect to MongoDB: connection=" + connectString, e);
        }


        // Allocate the table metadata cache.
        tableMetadataCache = new TableMetadataCache(5000);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.continuent.tungsten.replicator.plugin.ReplicatorPlugin#release(com.continuent.tungsten.replicator.plugin.PluginContext)
     */
    public void release(PluginContext context) throws ReplicatorException,
            InterruptedException {
        // release closes the client and clears the reference, so a later prepare opens a new one.
        // It does nothing when prepare never ran.
        if (m != null) {
            m.close();
            m = null;
        }
        if (tableMetadataCache!= null) {
            // Clearing the cache makes ensureIndexes check each table again after the next
            // prepare.
            tableMetadataCache.invalidateAll();
            tableMetadataCache = null;
        }
    }
}
