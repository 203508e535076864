/*
 * Stores one browser record per browser_id in the SQLite table "browser" and carries that record
 * between components as a Parcelable. Static methods create the table and query, upsert, update or
 * delete rows. They go through paired per-column methods: the setX(Cursor) overloads fill an
 * instance from the current cursor row, and the putX(ContentValues) methods copy fields out for
 * writes. Row identity is browser_id (unique in the schema, and the basis of equals and hashCode),
 * not the autoincrement _id. The Parcel constructor and writeToParcel must keep the same field
 * order.
 */
package io.lanrilix.tm.browser.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.lanrilix.tm.browser.common.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class BrowserItem extends TableObject {
	public static final String TABLE_NAME = "browser";
	
	public static final String ROW_ID = "_id";
	public static final String BROWSER_ID = "browser_id";
	public static final String BROWSER_TITLE = "browser_title";
	public static final String BROWSER_ICON = "browser_icon";
	public static final String BROWSER_THUMBNAIL = "browser_thumbnail";
	public static final String BROWSER_PRIVACY = "browser_privacy";
	public static final String BROWSER_URL = "browser_url";
	public static final String BROWSER_HISTORY = "browser_history";
	public static final String BROWSER_ORDER = "browser_order";
	public static final String BROWSER_AT = "browser_at";
	public static final String BROWSER_TEAM_NAME = "browser_team_name";
	public static final String BROWSER_TEAM_ID = "browser_team_id";
	
	
	
	/**
	 * The not-null columns are browser_id, privacy, order and at. Privacy, order and at come from
	 * primitive fields, so writes always supply them. browser_id is unique, and
	 * insertOrUpdateBrowserItem's update-then-insert depends on that.
	 */
	public static void createTableBrowserItems(SQLiteDatabase db) {
		String createSql = "create table " + TABLE_NAME + " (" + ROW_ID + " integer primary key autoincrement, "
			+ BROWSER_ID + " text not null unique, "
			+ BROWSER_TITLE + " text, "
			+ BROWSER_PRIVACY + " integer not null, "
			+ BROWSER_ICON + " BLOB, "
			+ BROWSER_THUMBNAIL + " BLOB, "
			+ BROWSER_URL + " text, "
			+ BROWSER_HISTORY + " BLOB, "
			+ BROWSER_ORDER + " integer not null, "
			+ BROWSER_TEAM_ID + " text, "
			+ BROWSER_TEAM_NAME + " text, "
			+ BROWSER_AT + " integer not null) ";
		db.execSQL(createSql);
	}
	
	/**
	 * Asks getBrowserItems for at most one row ("1" as the limit). Returns null when no row has
	 * this browser_id, including when the query failed and produced an empty list.
	 */
	public static BrowserItem getBrowserItem(SQLiteDatabase db, String item_id) {
		BrowserItem item = null;
		List<BrowserItem> list = getBrowserItems(db, null, BrowserItem.BROWSER_ID + " = ?", 
				new String[] { 
				item_id }, 
				null, null, null, "1");
		if(list.size() > 0) {
			item = list.get(0);
		}
		return item;
	}
	
	/**
	 * Returns every item whose team id equals team_id, in the order the database yields them since
	 * no orderBy is passed. The result is an empty list when none match.
	 */
	public static List<BrowserItem> getBrowserItesByTeam(SQLiteDatabase db, String team_id) {
		return getBrowserItems(db, null, BrowserItem.BROWSER_TEAM_ID + " = ? ", new String[] {team_id}, null, null, null, null);
	}
	
	/**
	 * The parameters go straight to SQLiteDatabase.query. Any exception is printed and swallowed,
	 * so callers get whatever items were built before the failure, possibly an empty list, and
	 * never an exception.
	 */
	public static List<BrowserItem> getBrowserItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, 
			String groupBy, String having, String orderBy, String limit) {
		List<BrowserItem> listItems = new ArrayList<BrowserItem>();
		try {
			Cursor cursor = db.query(TABLE_NAME,
					columns,
					selection,
					selectionArgs,
					groupBy, having, orderBy, limit);

			// On an empty result moveToFirst fails and isAfterLast is already true, so the loop
			// adds nothing.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Each chained setter reads its column from the row the cursor is on now, so all
				// of them must run before moveToNext.
				listItems.add(
						new BrowserItem()
						.setRowId(cursor)
						.setBrowserId(cursor)
						.setBrowserTitle(cursor)
						.setBrowserPrivacy(cursor)
						.setBrowserIcon(cursor)
						.setBrowserThumbnail(cursor)
						.setBrowserUrl(cursor)
						.setBrowserHistory(cursor)
						.setBrowserOrder(cursor)
						.setBrowserTeamId(cursor)
						.setBrowserTeamName(cursor)
						.setBrowserAt(cursor)
						);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listItems;
	}
	
	
	/**
	 * Upserts keyed on browser_id: it updates the matching row and inserts only if the update
	 * touched zero rows. _id is never put, so an insert gets a new autoincrement id and an update
	 * keeps the old one. Returns false only when an exception escapes; the return value of
	 * db.insert is not checked.
	 */
	public static boolean insertOrUpdateBrowserItem(SQLiteDatabase db, BrowserItem item) {

		try {

			ContentValues values = new ContentValues();
			item
				.putBrowserId(values)
				.putBrowserTitle(values)
				.putBrowserPrivacy(values)
				.putBrowserIcon(values)
				.putBrowserThumbnail(values)
				.putBrowserUrl(values)
				.putBrowserHistory(values)
				.putBrowserOrder(values)
				.putBrowserTeamId(values)
				.putBrowserTeamName(values)
				.putBrowserAt(values);
			
			// Updates every copied column, team fields included, not only the changed ones.
			int i = db.update(TABLE_NAME, values, BrowserItem.BROWSER_ID + " =? ", new String[]{item.getBrowserId()});
			if(i == 0) {
				db.insert(TABLE_NAME, null, values);
			}
		} catch (Exception e) {
			LogUtil.log("DB Insert Error !!!! " + item.getBrowserTitle());
			LogUtil.log(e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Writes only the order column for the row with this item's browser_id. The affected-row count
	 * is ignored, so the method returns true even when no row matched.
	 */
	public static boolean updateBrowserOrder(SQLiteDatabase db, BrowserItem item) {

		try {

			ContentValues values = new ContentValues();
			item.putBrowserOrder(values);	
			db.update(TABLE_NAME, values, BrowserItem.BROWSER_ID + " = ?", new String[]{item.getBrowserId()});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Writes only the privacy column (1 or 0) for the row with this item's browser_id. It returns
	 * true even if no row matched.
	 */
	public static boolean updateBrowserPrivacy(SQLiteDatabase db, BrowserItem item) {

		try {

			ContentValues values = new ContentValues();
			item.putBrowserPrivacy(values);	
			db.update(TABLE_NAME, values, BrowserItem.BROWSER_ID + " = ?", new String[]{item.getBrowserId()});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Rewrites title, url, icon, thumbnail, at, history and order for the matching row. Privacy,
	 * team id and team name stay as stored. This never inserts, so a missing row is left missing
	 * and the call still returns true.
	 */
	public static boolean updateBrowser(SQLiteDatabase db, BrowserItem item) {

		try {

			ContentValues values = new ContentValues();
			item.putBrowserTitle(values);	
			item.putBrowserUrl(values);
			item.putBrowserIcon(values);
			item.putBrowserThumbnail(values);
			item.putBrowserAt(values);
			item.putBrowserHistory(values);
			item.putBrowserOrder(values);
			db.update(TABLE_NAME, values, BrowserItem.BROWSER_ID + " = ?", new String[]{item.getBrowserId()});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * Deletes by browser_id only; the row id and other fields of item play no part.
	 */
	public static boolean deleteBrowserItem(SQLiteDatabase db, BrowserItem item) {
		try {
			db.delete(TABLE_NAME, BrowserItem.BROWSER_ID + " = ? ", new String[] {item.getBrowserId()});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Removes every row whose team id equals team_id. It returns true whether or not any rows
	 * matched.
	 */
	public static boolean deleteBrowserItemsByTeam(SQLiteDatabase db, String team_id) {
		try {
			db.delete(TABLE_NAME, BrowserItem.BROWSER_TEAM_ID + " = ? ", new String[] {team_id});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Passing a null where-clause to delete removes every row in the table.
	 */
	public static boolean deleteAllBrowserItems(SQLiteDatabase db) {
		try {
			db.delete(TABLE_NAME, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Mirrors the autoincrement _id column. It is set only from a cursor or setRowId(long), and no
	 * write method above puts it.
	 */
	private long	id;
	private String	browserId;
	private String	title;
	private String	url;	
	private byte[] icon;
	private byte[] thumbnail;
	/**
	 * Stored as integer 1 or 0, both in the table and in the parcel.
	 */
	private boolean privacy;
	private byte[] history;
	private long order;
	private long browserAt;
	private String teamId;
	private String teamName;
	
	public BrowserItem() {

	}
	
	
	/**
	 * Must read in exactly the order writeToParcel writes: the superclass data first, then id,
	 * browserId, title, url, icon, thumbnail, privacy, history, order, browserAt, teamId and
	 * teamName. Any mismatch shifts every later field.
	 */
	public BrowserItem(Parcel in)
	{
		super(in);
		this.id = in.readLong();
		this.browserId = in.readString();
		this.title = in.readString();
		this.url = in.readString();
		this.icon = in.createByteArray();
		this.thumbnail = in.createByteArray();
		// Only 1 maps to true, which matches the 1/0 written by writeToParcel.
		this.privacy = in.readInt() == 1 ? true: false;
		this.history = in.createByteArray();
		this.order = in.readLong();
		this.browserAt = in.readLong();
		this.teamId = in.readString();
		this.teamName = in.readString();
	}
	
	/**
	 * Lets Android rebuild BrowserItem instances and arrays from a Parcel through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<BrowserItem> CREATOR = new Parcelable.Creator<BrowserItem>() {
        @Override
        public BrowserItem createFromParcel(Parcel in) {
            return new BrowserItem(in);
        }

        @Override
        public BrowserItem[] newArray(int size) {
            return new BrowserItem[size];
        }
    };

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.id);
		dest.writeString(this.browserId);
		dest.writeString(this.title);
		dest.writeString(this.url);
		dest.writeByteArray(this.icon);
		dest.writeByteArray(this.thumbnail);
		dest.writeInt(this.privacy ? 1: 0);
		dest.writeByteArray(this.history);
		dest.writeLong(this.order);
		dest.writeLong(this.browserAt);
		dest.writeString(this.teamId);
		dest.writeString(this.teamName);
	}

	/**
	 * Two items are equal when their browserId values match, whatever their other fields are.
	 * TextUtils.equals treats two nulls as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof BrowserItem))
			return false;
		else {
			return TextUtils.equals(this.browserId, ((BrowserItem)o).browserId);
		}
	}

	/**
	 * Built from browserId alone, so it stays consistent with equals; a null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		return browserId == null ? 0 : browserId.hashCode();
	}

	public long getRowId() {
		return id;
	}

	public BrowserItem setRowId(Cursor c) {
		this.id = this.l(c, ROW_ID);
		return this;
	}
	
	public BrowserItem setRowId(long id) {
		this.id = id;
		return this;
	}

	public BrowserItem putRowId(ContentValues values) {
		values.put(BrowserItem.ROW_ID, this.id);
		return this;
	}
	
	
	
	public String getBrowserId() {
		return browserId;
	}


	public BrowserItem setBrowserId(Cursor c) {
		this.browserId = this.s(c, BrowserItem.BROWSER_ID);
		return this;
	}
	
	public BrowserItem setBrowserId(String browserId) {
		this.browserId = browserId;
		return this;
	}

	public BrowserItem putBrowserId(ContentValues values) {
		values.put(BrowserItem.BROWSER_ID, this.browserId);
		return this;
	}


	public String getBrowserUrl() {
		return this.url;
	}


	public BrowserItem setBrowserUrl(Cursor c) {
		this.url = this.s(c, BrowserItem.BROWSER_URL);
		return this;
	}
	
	public BrowserItem setBrowserUrl(String url) {
		this.url = url;
		return this;
	}

	public BrowserItem putBrowserUrl(ContentValues values) {
		values.put(BrowserItem.BROWSER_URL, this.url);
		return this;
	}
	
	public String getBrowserTitle() {
		return this.title;
	}


	public BrowserItem setBrowserTitle(Cursor c) {
		this.title = this.s(c, BrowserItem.BROWSER_TITLE);
		return this;
	}
	
	public BrowserItem setBrowserTitle(String title) {
		this.title = title;
		return this;
	}

	public BrowserItem putBrowserTitle(ContentValues values) {
		values.put(BrowserItem.BROWSER_TITLE, this.title);
		return this;
	}
	
	public byte[] getBrowserIcon() {
		return this.icon;
	}


	public BrowserItem setBrowserIcon(Cursor c) {
		this.icon = this.blob(c, BrowserItem.BROWSER_ICON);
		return this;
	}
	
	public BrowserItem setBrowserIcon(byte[] icon) {
		this.icon = icon;
		return this;
	}

	public BrowserItem putBrowserIcon(ContentValues values) {
		values.put(BrowserItem.BROWSER_ICON, this.icon);
		return this;
	}
	
	public byte[] getBrowserThumbnail() {
		return this.thumbnail;
	}


	public BrowserItem setBrowserThumbnail(Cursor c) {
		this.thumbnail = this.blob(c, BrowserItem.BROWSER_THUMBNAIL);
		return this;
	}
	
	public BrowserItem setBrowserThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
		return this;
	}

	public BrowserItem putBrowserThumbnail(ContentValues values) {
		values.put(BrowserItem.BROWSER_THUMBNAIL, this.thumbnail);
		return this;
	}
	
	public boolean isBrowserPrivacy() {
		return this.privacy;
	}


	public BrowserItem setBrowserPrivacy(Cursor c) {
		// Any stored value other than 1, 0 included, reads as false.
		this.privacy = this.i(c, BrowserItem.BROWSER_PRIVACY) == 1 ? true: false;
		return this;
	}
	
	public BrowserItem setBrowserPrivacy(boolean privacy) {
		this.privacy = privacy;
		return this;
	}

	public BrowserItem putBrowserPrivacy(ContentValues values) {
		values.put(BrowserItem.BROWSER_PRIVACY, this.privacy ? 1: 0);
		return this;
	}
	
	public byte[] getBrowserHistory() {
		return this.history;
	}


	public BrowserItem setBrowserHistory(Cursor c) {
		this.history = this.blob(c, BrowserItem.BROWSER_HISTORY);
		return this;
	}
	
	public BrowserItem setBrowserHistory(byte[] history) {
		this.history = history;
		return this;
	}

	public BrowserItem putBrowserHistory(ContentValues values) {
		values.put(BrowserItem.BROWSER_HISTORY, this.history);
		return this;
	}
	
	public long getBrowserOrder() {
		return this.order;
	}


	public BrowserItem setBrowserOrder(Cursor c) {
		this.order = this.l(c, BrowserItem.BROWSER_ORDER);
		return this;
	}
	
	public BrowserItem setBrowserOrder(long order) {
		this.order = order;
		return this;
	}

	public BrowserItem putBrowserOrder(ContentValues values) {
		values.put(BrowserItem.BROWSER_ORDER, this.order);
		return this;
	}
	
	public long getBrowserAt() {
		return this.browserAt;
	}


	public BrowserItem setBrowserAt(Cursor c) {
		this.browserAt = this.l(c, BrowserItem.BROWSER_AT);
		return this;
	}
	
	public BrowserItem setBrowserAt(long browserAt) {
		this.browserAt = browserAt;
		return this;
	}

	public BrowserItem putBrowserAt(ContentValues values) {
		values.put(BrowserItem.BROWSER_AT, this.browserAt);
		return this;
	}
	
	
	public String getBrowserTeamId() {
		return this.teamId;
	}


	public BrowserItem setBrowserTeamId(Cursor c) {
		this.teamId = this.s(c, BrowserItem.BROWSER_TEAM_ID);
		return this;
	}
	
	public BrowserItem setBrowserTeamId(String teamId) {
		this.teamId = teamId;
		return this;
	}

	public BrowserItem putBrowserTeamId(ContentValues values) {
		values.put(BrowserItem.BROWSER_TEAM_ID, this.teamId);
		return this;
	}
	
	public String getBrowserTeamName() {
		return this.teamName;
	}
	
	public BrowserItem setBrowserTeamName(String teamName) {
		this.teamName = teamName;
		return this;
	}
	
	public BrowserItem setBrowserTeamName(Cursor c) {
		this.teamName = this.s(c, BrowserItem.BROWSER_TEAM_NAME);
		return this;
	}
	
	public BrowserItem putBrowserTeamName(ContentValues values) {
		values.put(BrowserItem.BROWSER_TEAM_NAME, this.teamName);
		return this;
	}	
}
