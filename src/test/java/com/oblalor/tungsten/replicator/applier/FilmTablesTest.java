/*
 * Checks how row changes of film-related source tables land in kino-kp collections. forum reviews
 * go to filmReview, users_rel_forum and blog_comment_vote rows to per-user vote lists, and
 * user_mustsee rows to myCobject or newFilmSelection. users_rel_vote goes to filmVote,
 * blog_comment to filmReviewComment and user_mustsee_type to filmSelectionTitle. Results are
 * compared as masked, sorted text, so field order in the expected strings is part of what is
 * checked. The last test shows that a row the applier cannot handle ends the rest of its change.
 */
package com.oblalor.tungsten.replicator.applier;

import static com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType.DELETE;
import static com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType.INSERT;
import static com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType.UPDATE;
import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;

import org.junit.Test;

/** Reviews, comments, votes, must-see lists and selection titles. */
public class FilmTablesTest extends ApplierTestBase {
    /**
     * Fields every mirrored review is expected to carry with fixed values whatever the source row
     * holds; created is masked to "date".
     */
    private static final String REVIEW_FIXED = "\"created\" : \"date\" , \"isApproved\" : true , \"isVerified\" : true ,"
            + " \"isForced\" : false , \"isMain\" : false , \"spoilerClaims\" : [ ] , \"votes\" : [ ]";
    /**
     * Fixed fields expected on every mirrored review comment, with published masked to "date".
     */
    private static final String COMMENT_FIXED = "\"published\" : \"date\" , \"isVerified\" : true , \"banned\" : false ,"
            + " \"claims\" : [ ] , \"votes\" : [ ]";

    @Test
    public void filmReviewsAreMirrored() throws Exception {
        // The message column is given with :blob and is expected back as plain text; review_status
        // none is expected as NEUTRAL and, after the update, bad as NEGATIVE.
        apply(change("forum", INSERT,
                "|id_mess=21;id_user=42;id_rel=300;message:blob=Good film;title=T;type_mess=forum;type=film;review_status=good",
                "|id_mess=22;id_user=43;id_rel=300;message:blob=So so;title=S;type_mess=forum;type=film;review_status=none"));
        // The old row holds only id_mess, type_mess and type, and the new row only the changed
        // columns; userId 42 survives from the insert, and _id stays the string "21", not a
        // number.
        apply(change("forum", UPDATE, "id_mess=21;type_mess=forum;type=film|id_rel=301;message:blob=Bad film;title=T2;review_status=bad"));
        assertEquals("[{ \"_id\" : \"21\" , " + REVIEW_FIXED + " , \"userId\" : 42 , \"filmId\" : 301 , \"text\" : \"Bad film\" ,"
                + " \"title\" : \"T2\" , \"type\" : \"NEGATIVE\"}, { \"_id\" : \"22\" , " + REVIEW_FIXED + " , \"userId\" : 43 ,"
                + " \"filmId\" : 300 , \"text\" : \"So so\" , \"title\" : \"S\" , \"type\" : \"NEUTRAL\"}]", docs("filmReview"));

        // A delete needs only id_mess in its old row, without type_mess or type.
        apply(change("forum", DELETE, "id_mess=22|"));
        assertEquals(1, kino.getCollection("filmReview").count());
    }

    @Test
    public void reviewVotesAreKeptOnePerUser() throws Exception {
        // Votes are read from the votes array inside the review document with _id "21".
        apply(change("forum", INSERT, "|id_mess=21;id_user=42;type_mess=forum;type=film;review_status=good"));
        apply(change("users_rel_forum", INSERT, "|id_mess=21;user_id=1;vote=ok", "|id_mess=21;user_id=2;vote=no",
                "|id_mess=21;user_id=3;vote=ok"));
        // User 1 switches from ok to no; the entry is replaced, so the list never holds two
        // entries for one userId.
        apply(change("users_rel_forum", UPDATE, "id_mess=21;user_id=1;vote=ok|id_mess=21;user_id=1;vote=no"));
        apply(change("users_rel_forum", DELETE, "id_mess=21;user_id=2|", "id_mess=21;user_id=3|"));
        // After deleting users 2 and 3 one entry remains, with no mapped to NEGATIVE.
        assertEquals("[ { \"userId\" : 1 , \"type\" : \"NEGATIVE\" , \"created\" : \"date\"}]", votes("filmReview", "21"));
    }

    @Test
    public void mustSeeRowsGoToMyCobjectsAndSelections() throws Exception {
        // The login neo and type 7's name Noir are stored first; the selection below takes its
        // author name and title from them.
        apply(change("shop_user", INSERT, "|user_id=42;login=neo"), change("user_mustsee_type", INSERT, "|type_id=7;name_x=Noir"));
        // Rows 2 and 3, of type 7, are expected in one newFilmSelection owned by user 42; rows 1
        // and 4 are expected in myCobject with mustsee_id as _id.
        apply(change("user_mustsee", INSERT, "|mustsee_id=1;user_id=42;id_film=100;type_id=2",
                "|mustsee_id=2;user_id=42;id_film=200;type_id=7", "|mustsee_id=3;user_id=42;id_film=201;type_id=7",
                "|mustsee_id=4;user_id=42;id_film=101;type_id=3575"));
        // Updates carry only mustsee_id in the old row; the expected selection below still lists
        // films 200 and 201 after row 2's new film 250.
        apply(change("user_mustsee", UPDATE, "mustsee_id=1|user_id=42;id_film=150;type_id=3575",
                "mustsee_id=2|user_id=42;id_film=250;type_id=7"));
        assertEquals("[{ \"_id\" : 1 , \"userId\" : 42 , \"filmId\" : 150 , \"filmType\" : \"MOVIE\"},"
                + " { \"_id\" : 4 , \"userId\" : 42 , \"filmId\" : 101 , \"filmType\" : \"MOVIE\" , \"date\" : \"date\"}]",
                docs("myCobject"));
        // map pairs each mustSeeId with its filmId in insert order, next to the plain filmIds
        // list.
        assertEquals("[{ \"ownerId\" : 42 , \"selection\" : { \"title\" : \"Noir\" , \"_id\" : 42000007 ,"
                + " \"isBadExtSourceUrl\" : false , \"isForever\" : false , \"isPromo\" : false , \"isForbiddenShowingOnMain\" : true ,"
                + " \"filmIds\" : [ 200 , 201] , \"map\" : [ { \"mustSeeId\" : 2 , \"filmId\" : 200} , { \"mustSeeId\" : 3 , \"filmId\" : 201}] ,"
                + " \"creationDate\" : \"date\"} , \"author\" : { \"userId\" : 42 , \"name\" : \"neo\"}}]", docs("newFilmSelection"));

        // Deleting by mustsee_id alone empties myCobject, which docs prints as [].
        apply(change("user_mustsee", DELETE, "mustsee_id=1|", "mustsee_id=4|"));
        assertEquals("[]", docs("myCobject"));
    }

    @Test
    public void filmVotesAreMirroredWithZeroAsNoRate() throws Exception {
        // The id column becomes filmId; a vote of 0 is stored as a null rate rather than dropped,
        // and the driver prints null with a space on each side.
        apply(change("users_rel_vote", INSERT, "|id=301;user_id=42;vote=9", "|id=302;user_id=42;vote=0"));
        assertEquals("[{ \"filmId\" : 301 , \"userId\" : 42 , \"rate\" : 9 , \"date\" : \"date\" , \"filmType\" : \"MOVIE\"},"
                + " { \"filmId\" : 302 , \"userId\" : 42 , \"rate\" :  null  , \"date\" : \"date\" , \"filmType\" : \"MOVIE\"}]",
                docs("filmVote"));

        // Changing vote 9 to 7 updates the same filmVote document.
        apply(change("users_rel_vote", UPDATE, "id=301;user_id=42;vote=9|id=301;user_id=42;vote=7"));
        // The delete's old row carries vote 0, and the row is still removed.
        apply(change("users_rel_vote", DELETE, "id=302;user_id=42;vote=0|"));
        assertEquals("[{ \"filmId\" : 301 , \"userId\" : 42 , \"rate\" : 7 , \"date\" : \"date\" , \"filmType\" : \"MOVIE\"}]",
                docs("filmVote"));
    }

    @Test
    public void reviewCommentsAreMirrored() throws Exception {
        // src_id becomes filmReviewId, and parent_id 0 is kept as a number rather than dropped.
        apply(change("blog_comment", INSERT, "|id=11;user_id=42;parent_id=0;comment:blob=Nice;src_id=21;src_type=user_review",
                "|id=12;user_id=43;parent_id=11;comment:blob=Thanks;src_id=21;src_type=user_review"));
        // Only id is in the old row; filmReviewId 21 survives from the insert because the new row
        // omits src_id.
        apply(change("blog_comment", UPDATE, "id=11|user_id=42;comment:blob=Nicer;src_type=user_review"));
        // Deleting reply 12 leaves its parent 11 in place.
        apply(change("blog_comment", DELETE, "id=12|"));
        assertEquals("[{ \"_id\" : \"11\" , " + COMMENT_FIXED + " , \"userId\" : 42 , \"parentId\" : 0 , \"text\" : \"Nicer\" ,"
                + " \"filmReviewId\" : 21}]", docs("filmReviewComment"));
    }

    @Test
    public void commentVotesAreKeptOnePerUser() throws Exception {
        // Comment votes are read from the votes array of the filmReviewComment document with _id
        // "11".
        apply(change("blog_comment", INSERT, "|id=11;user_id=42;comment:blob=Nice;src_type=user_review"));
        apply(change("blog_comment_vote", INSERT, "|comment_id=11;user_id=1;vector=up", "|comment_id=11;user_id=2;vector=down",
                "|comment_id=11;user_id=3;vector=up"));
        // vector up and down play the part of ok and no for review votes; user 1's switch leaves a
        // single NEGATIVE entry.
        apply(change("blog_comment_vote", UPDATE, "comment_id=11;user_id=1;vector=up|comment_id=11;user_id=1;vector=down"));
        apply(change("blog_comment_vote", DELETE, "comment_id=11;user_id=2|", "comment_id=11;user_id=3|"));
        assertEquals("[ { \"userId\" : 1 , \"type\" : \"NEGATIVE\" , \"created\" : \"date\"}]", votes("filmReviewComment", "11"));
    }

    @Test
    public void selectionTitlesAreMirrored() throws Exception {
        // Titles are keyed by type_id.
        apply(change("user_mustsee_type", INSERT, "|type_id=7;name_x=A", "|type_id=8;name_x=B", "|type_id=9;name_x=C"));
        // The expected result still shows title C for type 9 after this update to D.
        apply(change("user_mustsee_type", UPDATE, "type_id=9|type_id=9;name_x=D"));
        apply(change("user_mustsee_type", DELETE, "type_id=7|", "type_id=8|"));
        assertEquals("[{ \"_id\" : 9 , \"title\" : \"C\"}]", docs("filmSelectionTitle"));
    }

    @Test
    public void unhandledTypesAndVoteValuesEndTheChange() throws Exception {
        // Row 22 has type_mess blog, so row 23 after it is not written; the second change's only
        // row has type person and writes nothing.
        apply(change("forum", INSERT, "|id_mess=21;type_mess=forum;type=film", "|id_mess=22;type_mess=blog;type=film",
                "|id_mess=23;type_mess=forum;type=film"), change("forum", INSERT, "|id_mess=24;type_mess=forum;type=person"));
        // src_type news stops the change, so comment 13 is absent.
        apply(change("blog_comment", INSERT, "|id=11;src_type=user_review", "|id=12;src_type=news", "|id=13;src_type=user_review"));
        // vote meh stops the change, so only user 1's ok vote is stored and user 3's is lost.
        apply(change("users_rel_forum", INSERT, "|id_mess=21;user_id=1;vote=ok", "|id_mess=21;user_id=2;vote=meh",
                "|id_mess=21;user_id=3;vote=ok"));
        // vector sideways stops the change in the same way.
        apply(change("blog_comment_vote", INSERT, "|comment_id=11;user_id=1;vector=up", "|comment_id=11;user_id=2;vector=sideways",
                "|comment_id=11;user_id=3;vector=up"));
        // Type 8 has name_x without a value, so type 9 after it is not written either.
        apply(change("user_mustsee_type", INSERT, "|type_id=7;name_x=A", "|type_id=8;name_x", "|type_id=9;name_x=C"));

        assertEquals("[ \"21\"]", kino.getCollection("filmReview").distinct("_id").toString());
        assertEquals("[ \"11\"]", kino.getCollection("filmReviewComment").distinct("_id").toString());
        // Inserted entries print created first, while the one rewritten by an update printed it
        // last, so expected strings depend on how the entry was written.
        assertEquals("[ { \"created\" : \"date\" , \"userId\" : 1 , \"type\" : \"POSITIVE\"}]", votes("filmReview", "21"));
        assertEquals("[ { \"created\" : \"date\" , \"userId\" : 1 , \"type\" : \"POSITIVE\"}]", votes("filmReviewComment", "11"));
        assertEquals("[{ \"_id\" : 7 , \"title\" : \"A\"}]", docs("filmSelectionTitle"));
    }

    /**
     * Masks the votes array of the document with the given string _id; findOne returns null when
     * none matches, so a missing document makes get throw NullPointerException.
     */
    private String votes(String collection, String id) {
        return mask(kino.getCollection(collection).findOne(new BasicDBObject("_id", id)).get("votes")).toString();
    }
}
