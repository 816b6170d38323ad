/*
 * Opens the app's SQLite file through SQLiteOpenHelper, creating every table from DatabaseContract
 * on a fresh install and migrating older files in steps on upgrade. A version-1 file goes through
 * the 1→2 step and then the 2→3 step. The 1→2 step reads per-user settings from the old
 * app_values, copies friend pairs, splits old vk_log rows into g_log and f_log rows, writes
 * refresh times, and then drops the old tables. SQLiteOpenHelper runs onCreate and onUpgrade
 * inside a transaction, so a failure rolls the whole change back.
 */
package mobi.alleno.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

public class DatabaseHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "myvk.db";

    /**
     * The null factory selects the default cursor factory; the name and version decide which file
     * is opened and whether onCreate or onUpgrade runs.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when no database file exists and creates all seven tables in their current layout;
     * the order is free because no table references another.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DatabaseContract.FLogTable.SQL_CREATE);
        db.execSQL(DatabaseContract.GLogTable.SQL_CREATE);
        db.execSQL(DatabaseContract.SpyLogTable.SQL_CREATE);
        db.execSQL(DatabaseContract.FriendsTable.SQL_CREATE);
        db.execSQL(DatabaseContract.SpyTable.SQL_CREATE);
        db.execSQL(DatabaseContract.UsersTable.SQL_CREATE);
        db.execSQL(DatabaseContract.AppValuesTable.SQL_CREATE);
    }

    /**
     * An oldVersion of 1 runs both steps in order; any other value takes the else branch and runs
     * only the 2→3 step.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DB", "onUpgrade() start " + oldVersion + " " + newVersion);
        if (oldVersion == 1) {
            upgradeFromV1toV2(db);
            upgradeFromV2toV3(db);
        } else {
            upgradeFromV2toV3(db);
        }
    }

    private void upgradeFromV1toV2(SQLiteDatabase db) {
        // Holds defaults per user: a fromId of 0 lets every vk_log row with a positive _id
        // through, and startTime is used when the old table has no "Start Time" row for that user.
        class UserAppValues {
            public int fromId = 0;
            public long startTime = 1442797323L;
        }

        // Keyed by the old vkid column, which becomes the user column in the new tables.
        SparseArray<UserAppValues> users = new SparseArray<>();
        // Renaming first frees the app_values name for the new layout while the old rows stay
        // readable.
        db.execSQL("ALTER TABLE app_values RENAME TO app_values_old");
        Cursor c = db.rawQuery("SELECT * FROM app_values_old", null);
        while (c.moveToNext()) {
            int vkid = c.getInt(c.getColumnIndex("vkid"));
            // An entry is made the first time a vkid appears, so that user is migrated with
            // defaults even if neither setting name matches.
            if (users.get(vkid) == null) users.put(vkid, new UserAppValues());
            String name = c.getString(c.getColumnIndex("name"));
            // Only these two names are carried over; any other settings rows are lost when the old
            // table is dropped.
            if (name.equals("From ID")) {
                users.get(vkid).fromId = c.getInt(c.getColumnIndex("value"));
            } else if (name.equals("Start Time")) {
                users.get(vkid).startTime = c.getLong(c.getColumnIndex("value"));
            }
        }
        c.close();

        // The literal statements below spell out the version-2 layout, which matches the
        // contract's current SQL for these tables.
        db.execSQL("CREATE TABLE friends(_id INTEGER PRIMARY KEY, user INTEGER, friend INTEGER, mutual TEXT, UNIQUE (user, friend) ON CONFLICT REPLACE)");
        // Only the pairs are copied, so mutual stays null, and a duplicate pair collapses into one
        // row through REPLACE.
        db.execSQL("INSERT INTO friends(user, friend) SELECT vkid, uid FROM vk_friends");

        db.execSQL("CREATE TABLE app_values(_id INTEGER PRIMARY KEY, user INTEGER, name TEXT, value TEXT, UNIQUE (user, name) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE f_log(_id INTEGER PRIMARY KEY, user INTEGER, source INTEGER, target INTEGER, status INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE g_log(_id INTEGER PRIMARY KEY, user INTEGER, guest INTEGER, time INTEGER)");
        // One ContentValues is reused, and clearing it after each insert keeps keys for one table
        // out of the next insert.
        ContentValues cv = new ContentValues();
        for (int i = 0; i < users.size(); i++) {
            // Only rows after the user's stored fromId are read, in time order; for example, a
            // fromId of 500 starts at _id 501.
            c = db.rawQuery("SELECT uid, status, time FROM vk_log WHERE _id>? AND vkid=? ORDER BY time",
                    new String[] { Integer.toString(users.valueAt(i).fromId), Integer.toString(users.keyAt(i)) });
            int uidIndex = c.getColumnIndex("uid");
            int statusIndex = c.getColumnIndex("status");
            int timeIndex = c.getColumnIndex("time");
            boolean loggedFriends = false;
            while (c.moveToNext()) {
                int status = c.getInt(statusIndex);
                // Status 0 gives only a g_log row, 1 gives a g_log row and an f_log row with
                // status 1, -1 gives only an f_log row with status 2, and other values are
                // skipped; source is always 0.
                if (status == 0 || status == 1) {
                    cv.put(DatabaseContract.GLogTable.COLUMN_USER, users.keyAt(i));
                    cv.put(DatabaseContract.GLogTable.COLUMN_GUEST, c.getInt(uidIndex));
                    cv.put(DatabaseContract.GLogTable.COLUMN_TIME, c.getLong(timeIndex));
                    db.insert(DatabaseContract.GLogTable.NAME, null, cv);
                    cv.clear();
                }
                if (status == 1 || status == -1) {
                    loggedFriends = true;
                    cv.put(DatabaseContract.FLogTable.COLUMN_USER, users.keyAt(i));
                    cv.put(DatabaseContract.FLogTable.COLUMN_SOURCE, 0);
                    cv.put(DatabaseContract.FLogTable.COLUMN_TARGET, c.getInt(uidIndex));
                    cv.put(DatabaseContract.FLogTable.COLUMN_TIME, c.getLong(timeIndex));
                    if (status == 1) {
                        cv.put(DatabaseContract.FLogTable.COLUMN_STATUS, 1);
                    } else {
                        cv.put(DatabaseContract.FLogTable.COLUMN_STATUS, 2);
                    }
                    db.insert(DatabaseContract.FLogTable.NAME, null, cv);
                    cv.clear();
                }
            }
            c.close();
            // Each user gets G_REFRESH_TIME set to startTime. F_REFRESH_TIME gets the same value
            // only if at least one f_log row was written, reusing cv with just the name changed.
            cv.put(DatabaseContract.AppValuesTable.COLUMN_USER, users.keyAt(i));
            cv.put(DatabaseContract.AppValuesTable.COLUMN_VALUE, users.valueAt(i).startTime);
            cv.put(DatabaseContract.AppValuesTable.COLUMN_NAME, DatabaseManager.AppValue.G_REFRESH_TIME.name());
            db.insert(DatabaseContract.AppValuesTable.NAME, null, cv);
            if (loggedFriends) {
                cv.put(DatabaseContract.AppValuesTable.COLUMN_NAME, DatabaseManager.AppValue.F_REFRESH_TIME.name());
                db.insert(DatabaseContract.AppValuesTable.NAME, null, cv);
            }
            cv.clear();
        }

        // users is created empty, and nothing is copied from vk_users before that table is
        // dropped.
        db.execSQL("CREATE TABLE users(_id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, sex INTEGER, bdate TEXT, photo_100 TEXT, photo_200 TEXT, photo_max_orig TEXT)");
        // Appending "_old" gives "DROP TABLE IF EXISTS app_values_old", which removes the renamed
        // table now that its values have been read.
        db.execSQL(DatabaseContract.AppValuesTable.SQL_DROP + "_old");
        db.execSQL("DROP TABLE IF EXISTS vk_friends");
        db.execSQL("DROP TABLE IF EXISTS vk_log");
        db.execSQL("DROP TABLE IF EXISTS vk_users");
    }

    /**
     * Adds only the two spy tables; the version-2 tables are left as they are.
     */
    private void upgradeFromV2toV3(SQLiteDatabase db) {
        db.execSQL(DatabaseContract.SpyTable.SQL_CREATE);
        db.execSQL(DatabaseContract.SpyLogTable.SQL_CREATE);
    }
}
