package mobi.alleno.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

import mobi.alleno.adapters.DateHeadersAdapter;
import mobi.alleno.components.FLogItem;
import mobi.alleno.components.FriendItem;
import mobi.alleno.components.GLogItem;
import mobi.alleno.components.GuestItem;
import mobi.alleno.components.SpyEventItem;
import mobi.alleno.components.SpyLogItem;
import mobi.alleno.components.UserItem;

public class DatabaseManager
{
	/**
	 * Constants are stored by name(), so renaming one leaves its stored rows unreachable.
	 */
	public enum AppValue
	{
		F_REFRESH_TIME, G_REFRESH_TIME
	}

	private MyVkDatabase myvkDb = null;
	/**
	 * Every query and write is scoped to this user id. It stays 0 until setUser or the
	 * two-argument constructor sets another.
	 */
	private int user = 0;

	public DatabaseManager(Context ctx) {
		this(ctx, 0);
	}

	public DatabaseManager(Context ctx, int user) {
		myvkDb = MyVkDatabase.getInstance(ctx);
		setUser(user);
	}

	public void open() {
		myvkDb.open();
	}

	public void close() {
		myvkDb.close();
	}

	public void setUser(int user) {
		this.user = user;
	}

	public int getUser() {
		return this.user;
	}

	public HashSet<Integer> getFriends() {
		String[] projection = { "friend" };
		String selection = "user=?";
		String[] sArgs = { Integer.toString(user) };

		Cursor c = myvkDb.getDB().query("friends", projection, selection, sArgs, null, null, null);

		HashSet<Integer> result = new HashSet<Integer>(c.getCount() + 1);
		while (c.moveToNext())
			result.add(c.getInt(c.getColumnIndex("friend")));
		c.close();

		return result;
	}

	/**
	 * Friends whose mutual is NULL are left out, so this map can hold fewer ids than getFriends
	 * returns.
	 */
	public SparseArray<String> getFriendsMap() {
		String[] projection = { "friend", "mutual" };
		String selection = "user=?";
		String[] sArgs = { Integer.toString(user) };

		Cursor c = myvkDb.getDB().query("friends", projection, selection, sArgs, null, null, null);

		SparseArray<String> result = new SparseArray<String>();
		while (c.moveToNext()) {
			int fid = c.getInt(c.getColumnIndex("friend"));
			String mutual = c.getString(c.getColumnIndex("mutual"));
			if (mutual != null)
				result.put(fid, mutual);
		}
		c.close();

		return result;
	}

	public ArrayList<UserItem> getFriendsUsers() {
		String query = "SELECT friends.friend, users.first_name, users.last_name, users.photo_100 FROM friends JOIN users ON friends.friend=users._id"
				+ " WHERE friends.user=?";
		String[] args = { String.valueOf(user) };

		Cursor c = myvkDb.getDB().rawQuery(query, args);

		ArrayList<UserItem> result = new ArrayList<UserItem>(c.getCount() + 1);
		while (c.moveToNext()) {
			UserItem item = new UserItem(c.getInt(c.getColumnIndex("friend")));
			item.setFirstName(c.getString(c.getColumnIndex("first_name")));
			item.setLastName(c.getString(c.getColumnIndex("last_name")));
			item.setPhoto100(c.getString(c.getColumnIndex("photo_100")));
			result.add(item);
		}
		c.close();

		return result;
	}

	/**
	 * All rows go in one transaction, and an exception rolls back every one of them. A row that
	 * insert() rejects only returns -1, and the rest still commit.
	 */
	public void insertIntoFriends(SparseArray<String> items) {
		myvkDb.getDB().beginTransaction();

		try {
			// The same ContentValues is reused and cleared after each insert, so no key carries
			// over to the next row.
			ContentValues values = new ContentValues();
			for (int i = 0; i < items.size(); i++) {
				int fid = items.keyAt(i);
				values.put("user", user);
				values.put("friend", fid);
				values.put("mutual", items.get(fid));
				myvkDb.getDB().insert("friends", null, values);
				values.clear();
			}

			myvkDb.getDB().setTransactionSuccessful();
		} finally {
			myvkDb.getDB().endTransaction();
		}
	}

	/**
	 * Only rows that already exist are changed. An id with no friends row is not created.
	 */
	public void updateFriends(SparseArray<String> items) {
		myvkDb.getDB().beginTransaction();

		try {
			ContentValues values = new ContentValues();
			for (int i = 0; i < items.size(); i++) {
				int fid = items.keyAt(i);
				values.put("mutual", items.get(fid));
				String selection = "user=? AND friend=?";
				String[] args = { String.valueOf(user), String.valueOf(fid) };
				myvkDb.getDB().update("friends", values, selection, args);
			}

			myvkDb.getDB().setTransactionSuccessful();
		} finally {
			myvkDb.getDB().endTransaction();
		}
	}

	/**
	 * All deletes run in one transaction, so an exception leaves every row in place.
	 */
	public void deleteFromFriends(HashSet<Integer> items) {
		myvkDb.getDB().beginTransaction();

		try {
			for (Integer fid : items) {
				String selection = "user=? AND friend=?";
				String[] args = { String.valueOf(user), fid.toString() };
				myvkDb.getDB().delete("friends", selection, args);
			}

			myvkDb.getDB().setTransactionSuccessful();
		} finally {
			myvkDb.getDB().endTransaction();
		}
	}

	/**
	 * UNION drops duplicate ids, and the result column takes the name _id from the first SELECT.
	 * Only sources of 0 are excluded. Targets, guests and persons are not filtered.
	 */
	public HashSet<Integer> getAllIds() {
		String query = "SELECT friend AS _id FROM friends WHERE user=? UNION SELECT source FROM f_log WHERE user=? AND source!=0"
				+ " UNION SELECT target FROM f_log WHERE user=? UNION SELECT guest FROM g_log WHERE user=?"
				+ " UNION SELECT person FROM spy_log WHERE user=? UNION SELECT details FROM spy_log WHERE user=? AND (event=? OR event=?)";
		String userArg = String.valueOf(user);
		// EVENT_ADD and EVENT_DEL keep a second user id in the details column
		String[] args = { userArg, userArg, userArg, userArg, userArg, userArg, String.valueOf(SpyLogItem.EVENT_ADD), String.valueOf(SpyLogItem.EVENT_DEL) };

		Cursor c = myvkDb.getDB().rawQuery(query, args);

		HashSet<Integer> result = new HashSet<Integer>(c.getCount() + 1);
		while (c.moveToNext())
			result.add(c.getInt(c.getColumnIndex("_id")));
		c.close();

		return result;
	}

	public HashSet<Integer> getUserIds() {
		String[] projection = { "_id" };

		Cursor c = myvkDb.getDB().query("users", projection, null, null, null, null, null);

		HashSet<Integer> result = new HashSet<Integer>(c.getCount() + 1);
		while (c.moveToNext())
			result.add(c.getInt(c.getColumnIndex("_id")));
		c.close();

		return result;
	}

	/**
	 * Never returns null. With no matching row, the item is left as its no-argument constructor
	 * made it.
	 */
	public UserItem getUserInfo(int uid) {
		String[] projection = { "_id", "first_name", "last_name", "sex", "photo_100" };
		String selection = "_id=?";
		String[] args = { Integer.toString(uid) };

		Cursor c = myvkDb.getDB().query("users", projection, selection, args, null, null, null);

		UserItem result = new UserItem();
		if (c.moveToFirst()) {
			result.setId(c.getInt(c.getColumnIndex("_id")));
			result.setFirstName(c.getString(c.getColumnIndex("first_name")));
			result.setLastName(c.getString(c.getColumnIndex("last_name")));
			result.setSex(c.getInt(c.getColumnIndex("sex")));
			result.setPhoto100(c.getString(c.getColumnIndex("photo_100")));
		}
		c.close();

		return result;
	}

	/**
	 * Updates or inserts depending on whether a users row with this id already exists.
	 */
	public void setUserInfo(UserItem item) {
		String[] projection = { "_id" };
		String selection = "_id=?";
		String[] args = { Integer.toString(item.getId()) };

		Cursor c = myvkDb.getDB().query("users", projection, selection, args, null, null, null);

		if (c.moveToFirst())
			updateUsers(item);
		else
			insertIntoUsers(item);

		c.close();
	}

	public void insertIntoUsers(HashSet<UserItem> items) {
		myvkDb.getDB().beginTransaction();

		try {
			ContentValues values = new ContentValues();
			for (UserItem item : items) {
				putUserItemIntoContentValues(item, values);
				myvkDb.getDB().insert("users", null, values);
				values.clear();
			}

			myvkDb.getDB().setTransactionSuccessful();
		} finally {
			myvkDb.getDB().endTransaction();
		}
	}

	public void insertIntoUsers(UserItem item) {
		ContentValues values = new ContentValues();
		putUserItemIntoContentValues(item, values);
		myvkDb.getDB().insert("users", null, values);
	}

	public void updateUsers(UserItem item) {
		ContentValues values = new ContentValues();
		putUserItemIntoContentValues(item, values);
		String selection = "_id=?";
		String[] args = { String.valueOf(item.getId()) };
		myvkDb.getDB().update("users", values, selection, args);
	}

	/**
	 * Writes every column including _id, so updateUsers overwrites stored fields with whatever the
	 * item holds, nulls included.
	 */
	private void putUserItemIntoContentValues(UserItem item, ContentValues values) {
		values.put("_id", item.getId());
		values.put("first_name", item.getFirstName());
		values.put("last_name", item.getLastName());
		values.put("sex", item.getSex());
		values.put("bdate", item.getbDate());
		values.put("photo_100", item.getPhoto100());
		values.put("photo_200", item.getPhoto200());
		values.put("photo_max_orig", item.getPhotoMaxOrig());
	}

	/**
	 * Returns null when this user has no row for the name. In that case updateAppValue changes
	 * nothing, so a first write must go through insertIntoAppValue.
	 */
	public Long getAppValueLong(AppValue name) {
		Long result = null;
		String[] projection = { "value" };
		String selection = "name=? AND user=?";
		String[] sArgs = { name.name(), String.valueOf(user) };

		Cursor c = myvkDb.getDB().query("app_values", projection, selection, sArgs, null, null, null);

		if (c.moveToFirst())
			result = c.getLong(c.getColumnIndex("value"));
		c.close();

		return result;
	}

	public void insertIntoAppValue(AppValue name, long value) {
		ContentValues values = new ContentValues();

		values.put("user", user);
		values.put("name", name.name());
		values.put("value", value);

		myvkDb.getDB().insert("app_values", null, values);
	}

	public void updateAppValue(AppValue name, long value) {
		ContentValues values = new ContentValues();

		values.put("value", value);
		String selection = "user=? AND name=?";
		String[] args = { String.valueOf(user), name.name() };
		myvkDb.getDB().update("app_values", values, selection, args);
	}

	public void insertIntoFLog(ArrayList<FLogItem> items) {
		myvkDb.getDB().beginTransaction();

		try {
			ContentValues values = new ContentValues();
			for (FLogItem item : items) {
				values.put("user", user);
				values.put("source", item.source);
				values.put("target", item.target);
				values.put("status", item.status);
				values.put("time", item.time);
				myvkDb.getDB().insert("f_log", null, values);
				values.clear();
			}
			myvkDb.getDB().setTransactionSuccessful();
		} finally {
			myvkDb.getDB().endTransaction();
		}
	}

	/**
	 * Every user named in f_log is loaded first, so each log row resolves its names from the map
	 * instead of running its own query. Log rows are then read newest first.
	 */
	public ArrayList<FriendItem> getFLogUsers() {
		String queryUsers = "SELECT _id, first_name, last_name, sex, photo_100 FROM users WHERE _id IN ( SELECT source AS _id FROM f_log WHERE user=? "
				+ " UNION SELECT target FROM f_log WHERE user=? )";
		String[] argsUsers = { String.valueOf(user), String.valueOf(user) };
		Cursor cUsers = myvkDb.getDB().rawQuery(queryUsers, argsUsers);

		SparseArray<UserItem> users = new SparseArray<UserItem>(cUsers.getCount() + 1);

		while (cUsers.moveToNext()) {
			UserItem item = new UserItem(cUsers.getInt(cUsers.getColumnIndex("_id")));
			item.setFirstName(cUsers.getString(cUsers.getColumnIndex("first_name")));
			item.setLastName(cUsers.getString(cUsers.getColumnIndex("last_name")));
			item.setSex(cUsers.getInt(cUsers.getColumnIndex("sex")));
			item.setPhoto100(cUsers.getString(cUsers.getColumnIndex("photo_100")));
			users.put(item.getId(), item);
		}
		cUsers.close();

		String[] projection = { "source", "target", "status", "time" };
		String selection = "user=?";
		String[] args = { Integer.toString(user) };
		String order = "time DESC";

		Cursor c = myvkDb.getDB().query("f_log", projection, selection, args, null, null, order);

		ArrayList<FriendItem> allItems = new ArrayList<FriendItem>(c.getCount() + 1);
		while (c.moveToNext()) {
			int source = c.getInt(c.getColumnIndex("source"));
			int target = c.getInt(c.getColumnIndex("target"));
			int status = c.getInt(c.getColumnIndex("status"));
			long time = c.getLong(c.getColumnIndex("time"));

			// Parsed as (source != 0 && no source user) || no target user. So a row is skipped
			// when its target has no users row, or when a nonzero source has none. Source 0 needs
			// no users row.
			if (source != 0 && users.get(source) == null || users.get(target) == null)
				continue;

			// the previous entry closes its group when a new group starts here
			if (allItems.size() > 0 && (allItems.get(allItems.size() - 1).getOwner() == 0 || isNextFriendGroup(allItems.get(allItems.size() - 1), source, status, time)))
				allItems.get(allItems.size() - 1).setOcclusive(true);

			// a new group with a known source gets a header entry for that source
			if (source != 0 && (allItems.size() == 0 || isNextFriendGroup(allItems.get(allItems.size() - 1), source, status, time)))
				allItems.add(new FriendItem(users.get(source), source, status, time, false));

			FriendItem item = new FriendItem(source);
			item.setUser(users.get(target));
			item.setStatus(status);
			item.setTime(time);
			// Items start non-occlusive. They are switched on only by the next row's group check
			// or, here, by being the cursor's last row.
			if (c.isLast())
				item.setOcclusive(true);
			else
				item.setOcclusive(false);

			allItems.add(item);
		}
		c.close();

		return allItems;
	}

	/**
	 * A new group starts when owner, status or date id differs. For example, two rows with the
	 * same owner and status but times with different date ids fall into two groups.
	 */
	private boolean isNextFriendGroup(FriendItem item, int owner, int status, long time) {
		return item.getOwner() != owner || item.getStatus() != status || DateHeadersAdapter.getDateId(item.getTime()) != DateHeadersAdapter.getDateId(time);
	}

	/**
	 * Rows are inserted in the TreeSet's iteration order.
	 */
	public void insertIntoGLog(TreeSet<GLogItem> items) {
		myvkDb.getDB().beginTransaction();

		try {
			ContentValues values = new ContentValues();
			for (GLogItem item : items) {
				values.put("user", user);
				values.put("guest", item.getGuest());
				values.put("time", item.getTime());
				myvkDb.getDB().insert("g_log", null, values);
				values.clear();
			}
			myvkDb.getDB().setTransactionSuccessful();
		} finally {
			myvkDb.getDB().endTransaction();
		}
	}

	/**
	 * The JOIN drops g_log rows whose guest has no users row.
	 */
	public ArrayList<GuestItem> getGLogUsers() {
		String query = "SELECT g_log.guest, users.first_name, users.last_name, users.photo_100, g_log.time FROM g_log"
				+ " JOIN users ON g_log.guest=users._id WHERE g_log.user=? ORDER BY g_log.time DESC";
		String[] args = { String.valueOf(user) };

		Cursor c = myvkDb.getDB().rawQuery(query, args);

		ArrayList<GuestItem> result = new ArrayList<GuestItem>(c.getCount() + 1);
		while (c.moveToNext()) {
			UserItem guest = new UserItem(c.getInt(c.getColumnIndex("guest")));
			guest.setFirstName(c.getString(c.getColumnIndex("first_name")));
			guest.setLastName(c.getString(c.getColumnIndex("last_name")));
			guest.setPhoto100(c.getString(c.getColumnIndex("photo_100")));
			long time = c.getLong(c.getColumnIndex("time"));
			result.add(new GuestItem(guest, time));
		}
		c.close();

		return result;
	}

	public ArrayList<Integer> getSpyActiveIds() {
		String[] projection = { "person" };
		String selection = "active=? AND user=?";
		String[] sArgs = { String.valueOf(1), String.valueOf(user) };

		Cursor c = myvkDb.getDB().query("spy", projection, selection, sArgs, null, null, null);

		ArrayList<Integer> result = new ArrayList<Integer>(c.getCount() + 1);
		while (c.moveToNext()) {
			result.add(c.getInt(c.getColumnIndex("person")));
		}
		c.close();

		return result;
	}

	/**
	 * Unlike getSpyActiveIds, rows whose friends column is NULL are left out.
	 */
	public SparseArray<String> getSpyItems() {
		String[] projection = { "person", "friends" };
		String selection = "user=? AND active=? AND friends IS NOT NULL";
		String[] sArgs = { String.valueOf(user), String.valueOf(1) };

		Cursor c = myvkDb.getDB().query("spy", projection, selection, sArgs, null, null, null);

		SparseArray<String> result = new SparseArray<String>(c.getCount() + 1);
		while (c.moveToNext()) {
			int person = c.getInt(c.getColumnIndex("person"));
			String friends = c.getString(c.getColumnIndex("friends"));
			result.put(person, friends);
		}
		c.close();

		return result;
	}

	/**
	 * Only existing spy rows for this user are changed. Unknown persons are not created.
	 */
	public void updateSpy(SparseArray<String> items) {
		myvkDb.getDB().beginTransaction();

		try {
			ContentValues values = new ContentValues();
			for (int i = 0; i < items.size(); i++) {
				int person = items.keyAt(i);
				values.put("friends", items.get(person));
				String selection = "user=? AND person=?";
				String[] args = { String.valueOf(user), String.valueOf(person) };
				myvkDb.getDB().update("spy", values, selection, args);
			}

			myvkDb.getDB().setTransactionSuccessful();
		} finally {
			myvkDb.getDB().endTransaction();
		}
	}

	/**
	 * New rows start active, which is what getSpyActiveIds, getSpyItems and getSpyUsers select on.
	 */
	public void insertIntoSpy(int uid) {
		ContentValues values = new ContentValues();

		values.put("user", user);
		values.put("person", uid);
		values.put("active", 1);

		myvkDb.getDB().insert("spy", null, values);
	}

	/**
	 * Removes the row outright rather than clearing active.
	 */
	public void deleteFromSpy(int uid) {
		String selection = "user=? AND person=?";
		String[] args = { String.valueOf(user), String.valueOf(uid) };
		myvkDb.getDB().delete("spy", selection, args);
	}

	public void insertIntoSpyLog(SpyLogItem item) {
		ContentValues values = new ContentValues();

		values.put("user", user);
		values.put("person", item.person);
		values.put("event", item.event);
		// A details value of 0 is left unset and so stored as NULL.
		if (item.details != 0)
			values.put("details", item.details);
		values.put("time", item.time);

		myvkDb.getDB().insert("spy_log", null, values);
	}

	public void insertIntoSpyLog(ArrayList<SpyLogItem> items) {
		myvkDb.getDB().beginTransaction();

		try {
			ContentValues values = new ContentValues();
			for (SpyLogItem item : items) {
				values.put("user", user);
				values.put("person", item.person);
				values.put("event", item.event);
				if (item.details != 0)
					values.put("details", item.details);
				values.put("time", item.time);
				myvkDb.getDB().insert("spy_log", null, values);
				values.clear();
			}
			myvkDb.getDB().setTransactionSuccessful();
		} finally {
			myvkDb.getDB().endTransaction();
		}
	}

	public ArrayList<SpyEventItem> getSpyLogUsers() {
		// The user set includes the details ids of EVENT_ADD and EVENT_DEL, so both sides of those
		// events can be resolved below.
		String queryUsers = "SELECT _id, first_name, last_name, sex, photo_100 FROM ( SELECT person FROM spy_log WHERE user=?"
				+ " UNION SELECT details FROM spy_log WHERE user=? AND event IN (?,?) ) JOIN users ON person=users._id";
		String[] argsUsers = { String.valueOf(user), String.valueOf(user), String.valueOf(SpyLogItem.EVENT_ADD), String.valueOf(SpyLogItem.EVENT_DEL) };
		Cursor cUsers = myvkDb.getDB().rawQuery(queryUsers, argsUsers);

		SparseArray<UserItem> users = new SparseArray<UserItem>(cUsers.getCount() + 1);

		while (cUsers.moveToNext()) {
			UserItem item = new UserItem(cUsers.getInt(cUsers.getColumnIndex("_id")));
			item.setFirstName(cUsers.getString(cUsers.getColumnIndex("first_name")));
			item.setLastName(cUsers.getString(cUsers.getColumnIndex("last_name")));
			item.setSex(cUsers.getInt(cUsers.getColumnIndex("sex")));
			item.setPhoto100(cUsers.getString(cUsers.getColumnIndex("photo_100")));
			users.put(item.getId(), item);
		}
		cUsers.close();

		String[] projection = { "person", "event", "details", "time" };
		String selection = "user=?";
		String[] args = { Integer.toString(user) };
		String order = "time DESC";

		Cursor c = myvkDb.getDB().query("spy_log", projection, selection, args, null, null, order);

		ArrayList<SpyEventItem> result = new ArrayList<SpyEventItem>(c.getCount() + 1);
		while (c.moveToNext()) {
			int person = c.getInt(c.getColumnIndex("person"));
			int event = c.getInt(c.getColumnIndex("event"));
			long time = c.getLong(c.getColumnIndex("time"));
			UserItem personItem = users.get(person);
			if (personItem == null)
				continue;

			// EVENT_ADD and EVENT_DEL are shown together with the user from details
			if (event == SpyLogItem.EVENT_ADD || event == SpyLogItem.EVENT_DEL) {
				person = c.getInt(c.getColumnIndex("details"));
				// If the details user has no users row, neither item of the pair is added. The
				// second item, flagged true, carries the details user.
				if (users.get(person) == null)
					continue;
				result.add(new SpyEventItem(personItem, event, time, false));
				result.add(new SpyEventItem(users.get(person), event, time, true));
			} else
				result.add(new SpyEventItem(personItem, event, time, false));
		}
		c.close();

		return result;
	}

	/**
	 * Rows come newest first by descending spy._id. Persons without a users row are dropped by the
	 * JOIN.
	 */
	public ArrayList<UserItem> getSpyUsers() {
		String query = "SELECT spy.person, users.first_name, users.last_name, users.photo_100 FROM spy JOIN users ON spy.person=users._id"
				+ " WHERE spy.active=? AND spy.user=? ORDER BY spy._id DESC";
		String[] args = { String.valueOf(1), String.valueOf(user) };

		Cursor c = myvkDb.getDB().rawQuery(query, args);

		ArrayList<UserItem> result = new ArrayList<UserItem>(c.getCount() + 1);
		while (c.moveToNext()) {
			UserItem item = new UserItem(c.getInt(c.getColumnIndex("person")));
			item.setFirstName(c.getString(c.getColumnIndex("first_name")));
			item.setLastName(c.getString(c.getColumnIndex("last_name")));
			item.setPhoto100(c.getString(c.getColumnIndex("photo_100")));
			result.add(item);
		}
		c.close();

		return result;
	}

}
