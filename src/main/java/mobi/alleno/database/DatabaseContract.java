/*
 * Defines the SQLite schema as string constants: each nested class holds one table's name, its
 * column names, and the CREATE and DROP statements built from them. DatabaseHelper runs these
 * statements when it creates or upgrades the database, so the column constants and the SQL stay in
 * step. Every table takes its integer primary key _ID from BaseColumns, and three tables add a
 * uniqueness rule on a pair of columns.
 */
package mobi.alleno.database;

import android.provider.BaseColumns;

public final class DatabaseContract {
    /**
     * The private constructor stops instances; only the static members are meant to be used.
     */
    private DatabaseContract() {}

    /**
     * f_log has no unique key beyond _id, so inserting the same values twice keeps both rows.
     */
    public static abstract class FLogTable implements BaseColumns {
        public static final String NAME = "f_log";
        public static final String COLUMN_USER = "user";
        public static final String COLUMN_SOURCE = "source";
        public static final String COLUMN_TARGET = "target";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_TIME = "time";

        /**
         * The statement is built by concatenating the constants, so renaming a constant renames
         * the created column; it begins "CREATE TABLE f_log(_id INTEGER PRIMARY KEY, user INTEGER,
         * ..." because BaseColumns._ID is "_id".
         */
        public static final String SQL_CREATE =
                "CREATE TABLE " + NAME + "(" +
                _ID + " INTEGER PRIMARY KEY, " +
                COLUMN_USER + " INTEGER, " +
                COLUMN_SOURCE + " INTEGER, " +
                COLUMN_TARGET + " INTEGER, " +
                COLUMN_STATUS + " INTEGER, " +
                COLUMN_TIME + " INTEGER)";

        /**
         * With IF EXISTS, the drop still succeeds on a database where the table was never created.
         */
        public static final String SQL_DROP =
                "DROP TABLE IF EXISTS " + NAME;
    }

    /**
     * g_log is also keyed only by _id, so repeated inserts are all kept.
     */
    public static abstract class GLogTable implements BaseColumns {
        public static final String NAME = "g_log";
        public static final String COLUMN_USER = "user";
        public static final String COLUMN_GUEST = "guest";
        public static final String COLUMN_TIME = "time";

        public static final String SQL_CREATE =
                "CREATE TABLE " + NAME + "(" +
                _ID + " INTEGER PRIMARY KEY, " +
                COLUMN_USER + " INTEGER, " +
                COLUMN_GUEST + " INTEGER, " +
                COLUMN_TIME + " INTEGER)";

        public static final String SQL_DROP =
                "DROP TABLE IF EXISTS " + NAME;
    }

    public static abstract class FriendsTable implements BaseColumns {
        public static final String NAME = "friends";
        public static final String COLUMN_USER = "user";
        public static final String COLUMN_FRIEND = "friend";
        public static final String COLUMN_MUTUAL = "mutual";

        /**
         * With ON CONFLICT REPLACE, inserting a row whose (user, friend) pair already exists
         * deletes the old row and stores the new one. It therefore acts as an upsert, the row may
         * get a new _id, and a column left out of the new insert, such as mutual, ends up null.
         */
        public static final String SQL_CREATE =
                "CREATE TABLE " + NAME + "(" +
                _ID + " INTEGER PRIMARY KEY, " +
                COLUMN_USER + " INTEGER, " +
                COLUMN_FRIEND + " INTEGER, " +
                COLUMN_MUTUAL + " TEXT, " +
                "UNIQUE (" + COLUMN_USER + ", " + COLUMN_FRIEND +
                ") ON CONFLICT REPLACE)";

        public static final String SQL_DROP =
                "DROP TABLE IF EXISTS " + NAME;
    }

    /**
     * spy holds at most one row per (user, person) pair, since a later insert for the same pair
     * replaces the earlier row.
     */
    public static abstract class SpyTable implements BaseColumns {
        public static final String NAME = "spy";
        public static final String COLUMN_USER = "user";
        public static final String COLUMN_PERSON = "person";
        public static final String COLUMN_ACTIVE = "active";
        public static final String COLUMN_FRIENDS = "friends";

        public static final String SQL_CREATE =
                "CREATE TABLE " + NAME + "(" +
                _ID + " INTEGER PRIMARY KEY, " +
                COLUMN_USER + " INTEGER, " +
                COLUMN_PERSON + " INTEGER, " +
                COLUMN_ACTIVE + " INTEGER, " +
                COLUMN_FRIENDS + " TEXT, " +
                "UNIQUE (" + COLUMN_USER + ", " + COLUMN_PERSON +
                ") ON CONFLICT REPLACE)";

        public static final String SQL_DROP =
                "DROP TABLE IF EXISTS " + NAME;
    }

    /**
     * spy_log has no unique key, so every inserted event is kept.
     */
    public static abstract class SpyLogTable implements BaseColumns {
        public static final String NAME = "spy_log";
        public static final String COLUMN_USER = "user";
        public static final String COLUMN_PERSON = "person";
        public static final String COLUMN_EVENT = "event";
        public static final String COLUMN_DETAILS = "details";
        public static final String COLUMN_TIME = "time";

        public static final String SQL_CREATE =
                "CREATE TABLE " + NAME + "(" +
                        _ID + " INTEGER PRIMARY KEY, " +
                        COLUMN_USER + " INTEGER, " +
                        COLUMN_PERSON + " INTEGER, " +
                        COLUMN_EVENT + " INTEGER, " +
                        COLUMN_DETAILS + " TEXT, " +
                        COLUMN_TIME + " INTEGER)";

        public static final String SQL_DROP =
                "DROP TABLE IF EXISTS " + NAME;
    }

    /**
     * app_values is a per-user name/value store; writing an existing (user, name) pair replaces
     * its value, and values are declared TEXT even when numbers are stored.
     */
    public static abstract class AppValuesTable implements BaseColumns {
        public static final String NAME = "app_values";
        public static final String COLUMN_USER = "user";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_VALUE = "value";

        public static final String SQL_CREATE =
                "CREATE TABLE " + NAME + "(" +
                _ID + " INTEGER PRIMARY KEY, " +
                COLUMN_USER + " INTEGER, " +
                COLUMN_NAME + " TEXT, " +
                COLUMN_VALUE + " TEXT, " +
                "UNIQUE (" + COLUMN_USER + ", " + COLUMN_NAME +
                ") ON CONFLICT REPLACE)";

        public static final String SQL_DROP =
                "DROP TABLE IF EXISTS " + NAME;
    }

    /**
     * users has no user column and no unique clause besides _id, so inserting an _id that already
     * exists fails instead of replacing the row.
     */
    public static abstract class UsersTable implements BaseColumns {
        public static final String NAME = "users";
        public static final String COLUMN_FIRST_NAME = "first_name";
        public static final String COLUMN_LAST_NAME = "last_name";
        public static final String COLUMN_SEX = "sex";
        public static final String COLUMN_BDATE = "bdate";
        public static final String COLUMN_PHOTO_100 = "photo_100";
        public static final String COLUMN_PHOTO_200 = "photo_200";
        public static final String COLUMN_PHOTO_MAX_ORIG = "photo_max_orig";

        public static final String SQL_CREATE =
                "CREATE TABLE " + NAME + "(" +
                _ID + " INTEGER PRIMARY KEY, " +
                COLUMN_FIRST_NAME + " TEXT, " +
                COLUMN_LAST_NAME + " TEXT, " +
                COLUMN_SEX + " INTEGER, " +
                COLUMN_BDATE + " TEXT, " +
                COLUMN_PHOTO_100 + " TEXT, " +
                COLUMN_PHOTO_200 + " TEXT, " +
                COLUMN_PHOTO_MAX_ORIG + " TEXT)";

        public static final String SQL_DROP =
                "DROP TABLE IF EXISTS " + NAME;
    }
}
