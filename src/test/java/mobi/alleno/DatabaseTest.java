/*
 * Tests two things in the database layer: how DatabaseManager groups the friend log, and how a
 * version 1 database file is upgraded when it is first opened. Each test clears the shared
 * singletons, opens a DatabaseManager for one user, writes rows, reads them back, and compares the
 * result with one equality check. fLog turns every entry into a short string so that a whole
 * ordered log can be compared at once. The upgrade test writes the old file with raw SQL under
 * DatabaseHelper's name, so the first open finds version 1 and upgrades it.
 */
package mobi.alleno;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import mobi.alleno.components.FLogItem;
import mobi.alleno.components.UserItem;
import mobi.alleno.database.DatabaseHelper;
import mobi.alleno.database.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DatabaseManager's grouping of the friend log, and DatabaseHelper's upgrade of a version 1 file
 * (job 17).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * This is Robolectric's application. Its database path is where the upgrade test puts the old
     * file.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // This clears the VK session and the static MyVkDatabase and LocalBroadcastManager
        // instances, so no test reuses a database opened for an earlier one.
        TestSupport.reset();
    }

    private static void insertUsers(DatabaseManager db, int... ids) {
        // The users carry only an id. Log rows whose source or target has no users row are left
        // out of getFLogUsers, as the entries for 99 and 98 show.
        HashSet<UserItem> users = new HashSet<UserItem>();
        for (int id : ids) {
            users.add(new UserItem(id));
        }
        db.insertIntoUsers(users);
    }

    /**
     * The friend log as owner>user/status, "|" marking an entry that ends its group.
     */
    private static List<String> fLog(DatabaseManager db) {
        return db.getFLogUsers().stream().map(f -> f.getOwner() + ">" + f.getUser().getId() + "/" + f.getStatus()
                + (f.isOcclusive() ? "|" : "")).collect(Collectors.toList());
    }

    @Test
    public void friendLogIsGroupedBySourceStatusAndDay() {
        long t = 1700000000L;
        // The second argument chooses the user whose rows are read. setUser(20) in the upgrade
        // test changes it later.
        DatabaseManager db = new DatabaseManager(context, 1);
        db.open();
        insertUsers(db, 2, 3, 4, 5);
        // Expected order, traced newest first: the two-argument item at t+30 is an own event
        // (source 0) and stands alone. At t+20 the source 2 group opens with header 2>2/1, then 3
        // and 4; 99 and 98 are dropped, and the group ends at 4. At t the status changes to 2, so
        // a new header 2>2/2 opens and ends with 5. Two days earlier the day changes, so another
        // header 2>2/2 opens and ends with 3.
        db.insertIntoFLog(new ArrayList<FLogItem>(Arrays.asList(
                new FLogItem(2, 1, t + 30),
                new FLogItem(2, 3, 1, t + 20),
                new FLogItem(2, 99, 1, t + 15), // no users row for the target
                new FLogItem(2, 4, 1, t + 10),
                new FLogItem(98, 3, 1, t + 5), // no users row for the source
                new FLogItem(2, 5, 2, t),
                new FLogItem(2, 3, 2, t - 2 * 86400))));

        // A group of source 2 starts with a header entry for 2; another status or day starts a
        // new one; an own event (source 0) stands alone.
        assertEquals(Arrays.asList("0>2/1|", "2>2/1", "2>3/1", "2>4/1|", "2>2/2", "2>5/2|", "2>2/2", "2>3/2|"), fLog(db));
        db.close();
    }

    @Test
    public void versionOneFileIsUpgraded() {
        // The file uses the name DatabaseHelper opens, so the DatabaseManager below upgrades this
        // file instead of creating a new one.
        File file = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        // The databases directory may not exist yet in a fresh sandbox, and openOrCreateDatabase
        // needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This is the version 1 layout. Values, friends and log rows are keyed by the owning vkid.
        old.execSQL("CREATE TABLE app_values(_id INTEGER PRIMARY KEY, vkid INTEGER, name TEXT, value TEXT)");
        old.execSQL("CREATE TABLE vk_friends(vkid INTEGER, uid INTEGER)");
        old.execSQL("CREATE TABLE vk_log(_id INTEGER PRIMARY KEY, vkid INTEGER, uid INTEGER, status INTEGER, time INTEGER)");
        old.execSQL("CREATE TABLE vk_users(_id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT)");
        // user 10 with its From ID and Start Time; user 20 with neither
        for (Object[] row : new Object[][] { { 10, "From ID", "1" }, { 10, "Start Time", "1500000000" }, { 20, "Token", "x" } }) {
            old.execSQL("INSERT INTO app_values(vkid, name, value) VALUES (?, ?, ?)", row);
        }
        for (Object[] row : new Object[][] { { 10, 11 }, { 10, 12 }, { 20, 21 } }) {
            old.execSQL("INSERT INTO vk_friends VALUES (?, ?)", row);
        }
        // _id, vkid, uid, status, time; row 1 is not after user 10's From ID
        for (Object[] row : new Object[][] { { 1, 10, 15, 1, 50 }, { 2, 10, 11, 1, 100 }, { 3, 10, 13, 0, 200 },
                { 4, 10, 14, -1, 300 }, { 5, 20, 22, 0, 400 } }) {
            old.execSQL("INSERT INTO vk_log VALUES (?, ?, ?, ?, ?)", row);
        }
        // The version is stored in the file, so opening it through the helper starts an upgrade
        // from 1.
        old.setVersion(1);
        old.close();

        // Opens the database as user 10, whose rows include From ID and Start Time.
        DatabaseManager db = new DatabaseManager(context, 10);
        db.open();
        // Only 12 gets no users row. getFriends still returns 12, while the logs show only ids
        // that have one.
        insertUsers(db, 11, 13, 14, 15, 22);
        assertEquals(new HashSet<Integer>(Arrays.asList(11, 12)), db.getFriends());
        // Newest first: row 4, status -1, returns as 14 with status 2. Row 2 returns as 11 with
        // status 1. Both become own events. Row 3, status 0, is absent here, and so is row 1.
        assertEquals(Arrays.asList("0>14/2|", "0>11/1|"), fLog(db));
        // The guest log holds 13 and then 11, newest first. It excludes 15 from row 1.
        assertEquals(Arrays.asList(13, 11), db.getGLogUsers().stream().map(g -> g.getGuest().getId()).collect(Collectors.toList()));
        // Both refresh times come from user 10's Start Time value.
        assertEquals(Long.valueOf(1500000000L), db.getAppValueLong(DatabaseManager.AppValue.G_REFRESH_TIME));
        assertEquals(Long.valueOf(1500000000L), db.getAppValueLong(DatabaseManager.AppValue.F_REFRESH_TIME));

        // User 20's rows have neither From ID nor Start Time.
        db.setUser(20);
        assertEquals(new HashSet<Integer>(Arrays.asList(21)), db.getFriends());
        // User 20's only log row has status 0. It appears in the guest log and not in the friend
        // log.
        assertTrue(db.getFLogUsers().isEmpty());
        assertEquals(22, db.getGLogUsers().get(0).getGuest().getId());
        // Without a Start Time, G_REFRESH_TIME takes this value while F_REFRESH_TIME stays unset.
        assertEquals(Long.valueOf(1442797323L), db.getAppValueLong(DatabaseManager.AppValue.G_REFRESH_TIME));
        assertNull(db.getAppValueLong(DatabaseManager.AppValue.F_REFRESH_TIME));

        // the spy tables of version 3
        db.insertIntoSpy(21);
        // After the upgrade the spy tables exist. The inserted id reads back as the only active
        // one, and it adds no spy log entry.
        assertEquals(Arrays.asList(21), db.getSpyActiveIds());
        assertTrue(db.getSpyLogUsers().isEmpty());
        db.close();
    }
}
