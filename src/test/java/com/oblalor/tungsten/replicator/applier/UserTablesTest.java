/*
 * Checks how row changes of user-related source tables are mirrored into kino-kp. user_friends
 * goes to paired userFriends and userFans lists, users_rel_premier to expectation, and shop_user
 * to userProfile with an oldKpUserProfile subdocument. user_social and user_last_visit fill fields
 * of that subdocument, while subscribe and user_stars go to personSubscription. Tests run insert,
 * update and delete in turn and compare masked, sorted text from docs or single fields read
 * through oldKpUserProfile and social. Several cases feed old rows that hold only key columns, or
 * extra or missing ones, to pin how an update finds the row to change.
 */
package com.oblalor.tungsten.replicator.applier;

import static com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType.DELETE;
import static com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType.INSERT;
import static com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType.UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;

import org.junit.Test;

/** Friends, expectations, profiles, social links, visits and subscriptions. */
public class UserTablesTest extends ApplierTestBase {

    @Test
    public void friendsAreMirroredIntoFriendsAndFans() throws Exception {
        // Both user_friends and userFriends are accepted as the table name; each pair adds the
        // friend to the user's userFriends list and the user to the friend's userFans list.
        apply(change("user_friends", INSERT, "|user_id=42;friend_id=7", "|user_id=43;friend_id=8"),
                change("userFriends", INSERT, "|user_id=44;friend_id=7"));
        // The expected lists after this update still show 44 with friend 7, and no userFans
        // document for 9.
        apply(change("user_friends", UPDATE, "user_id=44;friend_id=7|user_id=44;friend_id=9"));
        assertEquals("[{ \"userId\" : 42 , \"connectedUsersIds\" : [ 7]}, { \"userId\" : 43 , \"connectedUsersIds\" : [ 8]},"
                + " { \"userId\" : 44 , \"connectedUsersIds\" : [ 7]}]", docs("userFriends"));
        assertEquals("[{ \"userId\" : 7 , \"connectedUsersIds\" : [ 42 , 44]}, { \"userId\" : 8 , \"connectedUsersIds\" : [ 43]}]",
                docs("userFans"));

        // Deletes empty the lists but keep the documents, so users 42 and 43 remain with empty
        // lists.
        apply(change("user_friends", DELETE, "user_id=42;friend_id=7|", "user_id=43;friend_id=8|"));
        assertEquals("[{ \"userId\" : 42 , \"connectedUsersIds\" : [ ]}, { \"userId\" : 43 , \"connectedUsersIds\" : [ ]},"
                + " { \"userId\" : 44 , \"connectedUsersIds\" : [ 7]}]", docs("userFriends"));
        assertEquals("[{ \"userId\" : 7 , \"connectedUsersIds\" : [ 44]}, { \"userId\" : 8 , \"connectedUsersIds\" : [ ]}]",
                docs("userFans"));
    }

    @Test
    public void premiereExpectationsAreMirrored() throws Exception {
        // await yes and no map to POSITIVE and NEGATIVE; date is written only when make_date is
        // given, so user 2's document has none.
        apply(change("users_rel_premier", INSERT, "|user_id=1;id_film=10;await=yes;make_date=2020-01-01",
                "|user_id=2;id_film=11;await=no"));
        assertEquals("[{ \"userId\" : 1 , \"filmId\" : 10 , \"type\" : \"POSITIVE\" , \"date\" : \"date\"},"
                + " { \"userId\" : 2 , \"filmId\" : 11 , \"type\" : \"NEGATIVE\"}]", docs("expectation"));

        apply(change("users_rel_premier", UPDATE,
                "user_id=1;id_film=10;await=yes|user_id=1;id_film=10;await=no;make_date=2020-01-02"));
        apply(change("users_rel_premier", DELETE, "user_id=2;id_film=11|"));
        assertEquals("[{ \"userId\" : 1 , \"filmId\" : 10 , \"type\" : \"NEGATIVE\" , \"date\" : \"date\"}]",
                docs("expectation"));

        // The old row may hold only the key columns, and the new one only what changed.
        apply(change("users_rel_premier", UPDATE, "user_id=1;id_film=10|await=yes"));
        // findOne without a query takes the one remaining document, user 1's.
        assertEquals("POSITIVE", kino.getCollection("expectation").findOne().get("type"));
    }

    @Test
    public void socialLinksAreKeptOnePerNetwork() throws Exception {
        // Links are kept as a list in oldKpUserProfile.userSocial, so the profiles must exist
        // first.
        apply(change("shop_user", INSERT, "|user_id=41;login=smith", "|user_id=42;login=neo"));
        apply(change("user_social", INSERT, "|user_id=42;social_type=facebook;social_url=https://facebook.com/neo",
                "|user_id=42;social_type=vkontakte;social_url=https://vk.com/neo"));
        // The vkontakte URL is replaced in place, keeping one URL per network.
        apply(change("user_social", UPDATE, "user_id=42;social_type=vkontakte;social_url=https://vk.com/neo"
                + "|user_id=42;social_type=vkontakte;social_url=https://vk.com/the-one"));
        assertEquals("[ \"https://facebook.com/neo\" , \"https://vk.com/the-one\"]", social(42));

        // The delete finds the link by user_id and social_type, without the URL.
        apply(change("user_social", DELETE, "user_id=42;social_type=facebook|"));
        assertEquals("[ \"https://vk.com/the-one\"]", social(42));

        // The old row may start with an id column, or hold fewer columns than the new one.
        apply(change("user_social", UPDATE, "id=5;user_id=42;social_type=vkontakte;social_url=https://vk.com/the-one"
                + "|id=5;user_id=42;social_type=vkontakte;social_url=https://vk.com/neo"));
        // The old row lacks social_url and the facebook link was deleted earlier, yet the new URL
        // is expected to be stored.
        apply(change("user_social", UPDATE, "user_id=42;social_type=facebook"
                + "|id=6;user_id=42;social_type=facebook;social_url=https://facebook.com/the-one"));
        // vkontakte now comes first because the facebook link was deleted and stored again at the
        // end.
        assertEquals("[ \"https://vk.com/neo\" , \"https://facebook.com/the-one\"]", social(42));
        // User 41 never had a link, so the field is absent rather than an empty list.
        assertNull(oldKpUserProfile(41).get("userSocial"));
    }

    @Test
    public void lastVisitIsSetOnKnownProfilesOnly() throws Exception {
        // Only users 42 and 43 have profiles.
        apply(change("shop_user", INSERT, "|user_id=42;login=neo", "|user_id=43;login=trinity"));
        // The visit of user 99, who has no profile, must not create one.
        apply(change("user_last_visit", INSERT, "|user_id=42;last_visit=2020-01-01", "|user_id=99;last_visit=2020-01-01"));
        // An update whose new row has no last_visit still sets lastVisit on user 43.
        apply(change("user_last_visit", UPDATE, "user_id=43|user_id=43"));
        // Deleting 42's visit row is expected to leave its lastVisit in place.
        apply(change("user_last_visit", DELETE, "user_id=42|"));
        assertEquals("[{ \"userId\" : 42 , \"displayName\" : \"neo\" , \"oldKpUserProfile\" : { \"lastVisit\" : \"date\"}},"
                + " { \"userId\" : 43 , \"displayName\" : \"trinity\" , \"oldKpUserProfile\" : { \"lastVisit\" : \"date\"}}]",
                docs("userProfile"));
    }

    @Test
    public void userProfilesAreMirrored() throws Exception {
        // Columns are renamed inside oldKpUserProfile, e.g. new_email to newEmail, reg_key to
        // regKey and film to favoriteFilm, while login becomes displayName at the top level; user
        // 43's email has no value, so its subdocument is empty.
        apply(change("shop_user", INSERT, "|user_id=42;login=neo;password=p;email=e@x;new_email=n@x;birth_date=1971-09-13"
                + ";reg_key=k;film=Matrix;image=i.png;first_name=Thomas;last_name=Anderson", "|user_id=43;login=trinity;email"));
        assertEquals("[{ \"userId\" : 42 , \"displayName\" : \"neo\" , \"oldKpUserProfile\" : { \"password\" : \"p\" ,"
                + " \"email\" : \"e@x\" , \"newEmail\" : \"n@x\" , \"birth\" : \"date\" , \"regKey\" : \"k\" ,"
                + " \"favoriteFilm\" : \"Matrix\" , \"image\" : \"i.png\" , \"firstName\" : \"Thomas\" , \"lastName\" : \"Anderson\"}},"
                + " { \"userId\" : 43 , \"displayName\" : \"trinity\" , \"oldKpUserProfile\" : { }}]", docs("userProfile"));
        // birth is stored as a Date and checked in exact milliseconds here, because docs masks it.
        assertEquals(new Date(53568000000L), oldKpUserProfile(42).get("birth"));

        // Only login, email and birth change; lastName from the insert must survive, so the update
        // merges fields into the subdocument.
        apply(change("shop_user", UPDATE, "user_id=42;login=neo|user_id=42;login=the-one;email=o@x;birth_date=1971-09-14"));
        // Deleting the shop_user row is expected to leave the profile, which the reads below still
        // find.
        apply(change("shop_user", DELETE, "user_id=42;login=the-one|"));
        DBObject profile = kino.getCollection("userProfile").findOne(new BasicDBObject("userId", 42));
        assertEquals("the-one", profile.get("displayName"));
        assertEquals("o@x", oldKpUserProfile(42).get("email"));
        assertEquals("Anderson", oldKpUserProfile(42).get("lastName"));
        // The update moved birth one day on, 86400000 ms, from the inserted value.
        assertEquals(new Date(53568000000L + 86400000L), oldKpUserProfile(42).get("birth"));
    }

    @Test
    public void personSubscriptionsAreMirrored() throws Exception {
        // obj_type people rows go to personSubscription with obj_id as personId; status sleep is
        // mirrored like an empty status.
        apply(change("subscribe", INSERT, "|user_id=42;obj_type=people;obj_id=1;status=",
                "|user_id=42;obj_type=people;obj_id=2;status=sleep", "|user_id=42;obj_type=people;obj_id=3;status="));
        // Moving obj_id from 1 to 4 replaces personId 1 with 4.
        apply(change("subscribe", UPDATE, "user_id=42;obj_type=people;obj_id=1;status=|user_id=42;obj_type=people;obj_id=4;status="));
        assertEquals("[{ \"userId\" : 42 , \"personId\" : 2 , \"date\" : \"date\"}, { \"userId\" : 42 , \"personId\" : 3 , \"date\" : \"date\"},"
                + " { \"userId\" : 42 , \"personId\" : 4 , \"date\" : \"date\"}]", docs("personSubscription"));

        // Deletes match user, type and object without the status.
        apply(change("subscribe", DELETE, "user_id=42;obj_type=people;obj_id=2|", "user_id=42;obj_type=people;obj_id=3|"));
        assertEquals("[{ \"userId\" : 42 , \"personId\" : 4 , \"date\" : \"date\"}]", docs("personSubscription"));
    }

    @Test
    public void starSubscriptionsAreMirroredByMustSeeId() throws Exception {
        // Star rows are keyed by mustsee_id, kept as mustSeeId; updates and deletes need only it
        // in the old row.
        apply(change("user_stars", INSERT, "|user_id=42;id_actor=10;mustsee_id=31", "|user_id=42;id_actor=11;mustsee_id=32",
                "|user_id=42;id_actor=12;mustsee_id=33"));
        // id_actor 15 replaces personId 10 on mustSeeId 31, and userId is kept.
        apply(change("user_stars", UPDATE, "mustsee_id=31|user_id=42;id_actor=15"));
        apply(change("user_stars", DELETE, "mustsee_id=32|", "mustsee_id=33|"));
        assertEquals("[{ \"mustSeeId\" : 31 , \"userId\" : 42 , \"personId\" : 15 , \"date\" : \"date\"}]",
                docs("personSubscription"));
    }

    @Test
    public void aNullColumnOrAFailedCheckEndsTheChange() throws Exception {
        // friend_id without a value stops the change at user 3, so user 5 is not written either.
        apply(change("user_friends", INSERT, "|user_id=1;friend_id=2", "|user_id=3;friend_id", "|user_id=5;friend_id=6"));
        assertEquals("[{ \"userId\" : 1 , \"connectedUsersIds\" : [ 2]}]", docs("userFriends"));

        // obj_type film stops the first change at obj 6, so obj 7 is missing; the second change's
        // row with status active is not written either.
        apply(change("subscribe", INSERT, "|user_id=1;obj_type=people;obj_id=5;status=",
                "|user_id=1;obj_type=film;obj_id=6;status=", "|user_id=1;obj_type=people;obj_id=7;status="),
                change("subscribe", INSERT, "|user_id=2;obj_type=people;obj_id=8;status=active"));
        // Old rows with obj_type film match nothing, so personId 5 survives this update and the
        // delete below.
        apply(change("subscribe", UPDATE, "user_id=1;obj_type=film;obj_id=5|user_id=1;obj_type=film;obj_id=9"));
        apply(change("subscribe", DELETE, "user_id=1;obj_type=film;obj_id=5|"));
        assertEquals("[{ \"userId\" : 1 , \"personId\" : 5 , \"date\" : \"date\"}]", docs("personSubscription"));
    }

    @Test
    public void socialUrlsAreMatchedByTheirNetworksPattern() throws Exception {
        apply(change("shop_user", INSERT, "|user_id=42;login=neo"));
        // These rows carry no social_type.
        apply(change("user_social", INSERT, "|user_id=42;social_url=https://vk.com/neo",
                "|user_id=42;social_url=https://facebook.com/neo", "|user_id=42;social_url=https://twitter.com/neo",
                "|user_id=42;social_url=https://neo.livejournal.com"));
        // The expected list after deleting types twitter and lj holds only the vkontakte and
        // facebook URLs, in insert order.
        apply(change("user_social", DELETE, "user_id=42;social_type=twitter|", "user_id=42;social_type=lj|"));
        assertEquals("[ \"https://vk.com/neo\" , \"https://facebook.com/neo\"]", social(42));
        // Deleting type vkontakte removes the first URL, so that URL-only row was matched to that
        // network.
        apply(change("user_social", DELETE, "user_id=42;social_type=vkontakte|"));
        assertEquals("[ \"https://facebook.com/neo\"]", social(42));
    }

    /**
     * findOne returns null for an unknown user, so this throws NullPointerException rather than
     * returning null.
     */
    private DBObject oldKpUserProfile(int userId) {
        return (DBObject) kino.getCollection("userProfile").findOne(new BasicDBObject("userId", userId))
                .get("oldKpUserProfile");
    }

    /**
     * Prints the stored list in the driver's text form, e.g. [ "a" , "b"].
     */
    private String social(int userId) {
        return oldKpUserProfile(userId).get("userSocial").toString();
    }
}
