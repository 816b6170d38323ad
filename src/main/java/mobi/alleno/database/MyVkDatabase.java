package mobi.alleno.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MyVkDatabase
{
	private static MyVkDatabase INSTANCE;
	private DatabaseHelper helper;
	private SQLiteDatabase db;
	private int counter;

	private MyVkDatabase(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	/**
	 * The Context from the first call builds the helper, and later ones are ignored.
	 */
	public synchronized static MyVkDatabase getInstance(Context ctx) {
		if (INSTANCE == null)
			INSTANCE = new MyVkDatabase(ctx);

		return INSTANCE;
	}

	// reference-counted: the database stays open until every open() has a matching close()
	public synchronized void open() {
		counter++;
		if (db == null || !db.isOpen())
			db = helper.getWritableDatabase();
	}

	public synchronized void close() {
		counter--;
		if (counter == 0) {
			helper.close();
			db = null;
		}
	}

	/**
	 * Null before the first open() and after the last close().
	 */
	protected SQLiteDatabase getDB() {
		return db;
	}
}
