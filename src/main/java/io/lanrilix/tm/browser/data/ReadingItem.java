/*
 * Converts one saved reading entry between three forms: a JSON object from a server response, a
 * row of the local readings SQLite table, and an Android Parcel. Static methods create the table
 * and run queries, upserts and deletes against it. getReadingItems builds each item through the
 * Cursor-taking setters, and insertOrUpdateReadingItem fills ContentValues through the chained put
 * methods; both rely on the column-name constants. The team, user and registration-date fields
 * have no table columns, so they survive a Parcel round trip but not a database one.
 */
package io.lanrilix.tm.browser.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Setters return this so calls can be chained, and equality depends only on readingId.
 */
public class ReadingItem extends TableObject
{
	public static final String TABLE_NAME = "readings";

	/**
	 * The same constants name columns in the CREATE statement, the cursor setters and the put
	 * methods, so a renamed constant must match the schema of tables already created on a device.
	 */
	public static final String ROW_ID = "_id";
	public static final String READING_ID = "reading_id";
	public static final String READING_URL = "reading_url";
	public static final String READING_SITE = "reading_site";
	public static final String READING_THUMBNAIL = "reading_thumbnail";
	public static final String READING_THUMBNAIL_PATH = "reading_thumbnail_path";
	public static final String READING_TITLE = "reading_title";
	public static final String READING_CONTENTS = "reading_contents";
	public static final String READING_DONE = "reading_done";
	public static final String READING_AT = "reading_at";

	/**
	 * Needed by Parcelable to rebuild items and arrays; it delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<ReadingItem> CREATOR = new Parcelable.Creator<ReadingItem>()
	{

		@Override
		public ReadingItem createFromParcel(Parcel source) {
			return new ReadingItem(source);
		}

		@Override
		public ReadingItem[] newArray(int size) {
			return new ReadingItem[size];
		}
	};

	/**
	 * Local autoincrement row id: 0 until loaded from the table, and never written by
	 * insertOrUpdateReadingItem.
	 */
	private long id;

	private String readingId;
	private String url;
	private String site;
	private byte[] thumbnail;
	private String thumbnailPath;
	private String title;
	private String contents;
	private boolean done = false;
	/**
	 * Stored in a not-null integer column; the JSON constructor leaves it at 0.
	 */
	private long readingAt;
	private String teamId;
	private String teamName;
	private String userId;
	private String userName;
	private String regDate;

	public ReadingItem()
	{
	}

	/**
	 * Reads the superclass part first, then the fields in exactly the order writeToParcel writes
	 * them, including userName before userId; a change to either side must be mirrored in the
	 * other.
	 */
	public ReadingItem(Parcel src)
	{
		super(src);

		this.id = src.readLong();
		this.readingId = src.readString();
		this.url = src.readString();
		this.site = src.readString();
		// Pairs with writeByteArray, so a null thumbnail comes back as null rather than an empty
		// array.
		this.thumbnail = src.createByteArray();
		this.thumbnailPath = src.readString();
		this.title = src.readString();
		this.contents = src.readString();
		this.done = (src.readInt() == 1);
		this.readingAt = src.readLong();
		this.teamId = src.readString();
		this.teamName = src.readString();
		this.userName = src.readString();
		this.userId = src.readString();
		this.regDate = src.readString();
	}

	/**
	 * Fills only the fields the server object provides; id, site, thumbnail and readingAt keep
	 * their defaults of 0, null, null and 0.
	 */
	public ReadingItem(JSONObject obj)
	{
		this.readingId = Util.optString(obj, "idx");
		this.teamId = Util.optString(obj, "groupidx");
		this.teamName = Util.optString(obj, "groupname");
		this.title = Util.optString(obj, "name");
		this.url = Util.optString(obj, "targeturl");
		this.thumbnailPath = Util.optString(obj, "thumbnailurl");
		this.contents = Util.optString(obj, "contents");
		// A readyn of "Y" or "y" marks the item done; an empty value or anything else, such as
		// "N", gives false.
		String readyYn = Util.optString(obj, "readyn");
		if(TextUtils.isEmpty(readyYn)) this.done = false;
		else this.done = readyYn.equalsIgnoreCase("Y");
		this.regDate = Util.optString(obj, "creatdate");
		this.userId = Util.optString(obj, "creatorid");
		this.userName = Util.optString(obj, "creatorname");
	}

	/**
	 * Run when the database is created. reading_id is unique so upserts and deletes can match rows
	 * by it, and reading_done and reading_at are not null, which putReadingDone and putReadingAt
	 * always supply.
	 */
	public static void createTableReadings(SQLiteDatabase db)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("create table ").append(TABLE_NAME).append(" (");
		sb.append(ROW_ID).append(" integer primary key autoincrement, ");
		sb.append(READING_ID).append(" text not null unique, ");
		sb.append(READING_URL).append(" text not null, ");
		sb.append(READING_SITE).append(" text, ");
		sb.append(READING_THUMBNAIL).append(" BLOB, ");
		sb.append(READING_THUMBNAIL_PATH).append(" text, ");
		sb.append(READING_TITLE).append(" text, ");
		sb.append(READING_CONTENTS).append(" text, ");
		sb.append(READING_DONE).append(" integer not null, ");
		sb.append(READING_AT).append(" integer not null) ");
		db.execSQL(sb.toString());
	}

	/**
	 * Returns the item whose reading_id matches, with the query limited to one row, or null when
	 * none matches or the query fails.
	 */
	public static ReadingItem getReadingItem(SQLiteDatabase db, String readingId)
	{
		String selection = READING_ID +  " = ?";

		List<ReadingItem> readingItems = getReadingItems(db, null, selection, new String[]{ readingId }, null, null, null, "1");

		return readingItems.size() > 0 ? readingItems.get(0) : null;
	}

	/**
	 * Passes every argument straight to SQLiteDatabase.query, where a null columns array selects
	 * all columns; a non-null array must still contain every column the loop below reads by name.
	 */
	public static List<ReadingItem> getReadingItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
	{
		List<ReadingItem> readingItems = new ArrayList<ReadingItem>();
		
		try
		{
			Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			// On an empty result the cursor is already after the last row, so the loop body never
			// runs and an empty list is returned.
			c.moveToFirst();
			while(!c.isAfterLast())
			{
				ReadingItem readingItem = new ReadingItem();
				readingItem.setRowId(c);
				readingItem.setReadingId(c);
				readingItem.setReadingUrl(c);
				readingItem.setReadingSite(c);
				readingItem.setReadingThumbnail(c);
				readingItem.setReadingThumbnailPath(c);
				readingItem.setReadingTitle(c);
				readingItem.setReadingContents(c);
				readingItem.setReadingDone(c);
				readingItem.setReadingAt(c);
				
				readingItems.add(readingItem);
				c.moveToNext();
			}
			c.close();
		}
		catch(Exception e)
		{
			// Any query or read failure is only printed, and the items collected so far are
			// returned, so callers get an empty or partial list instead of an exception.
			e.printStackTrace();
		}
		return readingItems;
	}

	/**
	 * Upsert keyed on reading_id: try an update first and insert only when no row matched. The row
	 * id is never put, so an insert gets a fresh autoincrement id and an update keeps the existing
	 * one.
	 */
	public static boolean insertOrUpdateReadingItem(SQLiteDatabase db, ReadingItem readingItem)
	{
		try
		{
			ContentValues values = new ContentValues();

			readingItem.putReadingId(values)
			.putReadingUrl(values)
			.putReadingSite(values)
			.putReadingThumbnail(values)
			.putReadingThumbnailPath(values)
			.putReadingTitle(values)
			.putReadingContents(values)
			.putReadingDone(values)
			.putReadingAt(values);

			// update returns the number of rows changed, which is 0 or 1 here because reading_id
			// is unique.
			int result = db.update(TABLE_NAME, values, READING_ID + " =? ", new String[]{readingItem.getReadingId()});
			if( result == 0)
			{
				db.insert(TABLE_NAME, null, values);
			}
		}
		catch( Exception e)
		{
			LogUtil.log("DB Insert Error !!!! " + readingItem.getReadingTitle());
			LogUtil.log(e.getMessage());

			// false is returned only when an exception is thrown; an update or insert that
			// completes without throwing counts as success.
			return false;
		}

		return true;
	}

	/**
	 * Deletes by reading_id and returns true even when no row matched; false means an exception
	 * was thrown.
	 */
	public static boolean deleteReadingItem(SQLiteDatabase db, ReadingItem readingItem)
	{
		String whereClause = READING_ID + " = ? ";

		String[] whereArgs = new String[]{ readingItem.getReadingId() };

		try{
			db.delete(TABLE_NAME, whereClause, whereArgs);
		}
		catch( Exception e)
		{
			e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Removes every item marked done; the "1" argument matches the integer 1 that putReadingDone
	 * stores.
	 */
	public static boolean deleteDoneReadingItem(SQLiteDatabase db)
	{
		String whereClause = READING_DONE + " = ? ";

		String[] whereArgs = new String[]{ "1" };

		try{
			db.delete(TABLE_NAME, whereClause, whereArgs);
		}
		catch( Exception e)
		{
			e.printStackTrace();

			return false;
		}

		return true;
	}

	public static boolean deleteAllReadingItems(SQLiteDatabase db)
	{
		try{
			// A null where clause deletes every row in the table.
			db.delete(TABLE_NAME, null, null);
		}
		catch( Exception e)
		{
			e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Writes the superclass part first and then the fields in the same order the Parcel
	 * constructor reads them, with done encoded as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeLong(this.id);
		dest.writeString(this.readingId);
		dest.writeString(this.url);
		dest.writeString(this.site);
		dest.writeByteArray(this.thumbnail);
		dest.writeString(this.thumbnailPath);
		dest.writeString(this.title);
		dest.writeString(this.contents);
		dest.writeInt(this.done ? 1 : 0);
		dest.writeLong(this.readingAt);
		dest.writeString(this.teamId);
		dest.writeString(this.teamName);
		dest.writeString(this.userName);
		dest.writeString(this.userId);
		dest.writeString(this.regDate);
	}

	@Override
	public boolean equals(Object o)
	{
		// Two items with equal readingIds are equal, including when both ids are null; every other
		// field is ignored.
		return (o instanceof ReadingItem) && TextUtils.equals(this.readingId, ((ReadingItem)o).readingId);
	}

	public long getRowId()
	{
		return id;
	}

	public ReadingItem setRowId(long rowId)
	{
		this.id = rowId;

		return this;
	}

	/**
	 * The Cursor setters read the current row by column name, so the cursor must be positioned on
	 * a row and contain that column.
	 */
	public ReadingItem setRowId(Cursor c)
	{
		this.id = l(c, ROW_ID);

		return this;
	}

	public ReadingItem putRowId(ContentValues cv)
	{
		cv.put(ROW_ID, this.id);

		return this;
	}

	public String getReadingId()
	{
		return readingId;
	}

	public ReadingItem setReadingId(String readingId)
	{
		this.readingId = readingId;

		return this;
	}

	public ReadingItem setReadingId(Cursor c)
	{
		this.readingId = s(c,  READING_ID);

		return this;
	}

	public ReadingItem putReadingId(ContentValues cv)
	{
		cv.put(READING_ID, this.readingId);

		return this;
	}


	public String getReadingUrl()
	{
		return url;
	}

	public ReadingItem setReadingUrl(String url)
	{
		this.url = url;

		return this;
	}

	public ReadingItem setReadingUrl(Cursor c)
	{
		this.url = s(c, READING_URL);

		return this;
	}

	public ReadingItem putReadingUrl(ContentValues cv)
	{
		cv.put(READING_URL, this.url);

		return this;
	}


	public String getReadingSite()
	{
		return site;
	}

	public ReadingItem setReadingSite(String site)
	{
		this.site = site;

		return this;
	}

	public ReadingItem setReadingSite(Cursor c)
	{
		this.site = s(c, READING_SITE);

		return this;
	}

	public ReadingItem putReadingSite(ContentValues cv)
	{
		cv.put(READING_SITE, this.site);

		return this;
	}

	public String getReadingTitle()
	{
		return title;
	}

	public ReadingItem setReadingTitle(String title)
	{
		this.title = title;

		return this;
	}

	public ReadingItem setReadingTitle(Cursor c)
	{
		this.title = s(c, READING_TITLE);

		return this;
	}

	public ReadingItem putReadingTitle(ContentValues cv)
	{
		cv.put(READING_TITLE, this.title);

		return this;
	}

	public String getReadingContents()
	{
		return contents;
	}

	public ReadingItem setReadingContents(String contents)
	{
		this.contents = contents;

		return this;
	}

	public ReadingItem setReadingContents(Cursor c)
	{
		this.contents = s(c, READING_CONTENTS);

		return this;
	}

	public ReadingItem putReadingContents(ContentValues cv)
	{
		cv.put(READING_CONTENTS, this.contents);

		return this;
	}

	public byte[] getReadingThumbnail()
	{
		return thumbnail;
	}

	public ReadingItem setReadingThumbnail(byte[] thumbnail)
	{
		this.thumbnail = thumbnail;

		return this;
	}

	public ReadingItem setReadingThumbnail(Cursor c)
	{
		this.thumbnail = blob(c, READING_THUMBNAIL);

		return this;
	}

	public ReadingItem putReadingThumbnail(ContentValues cv)
	{
		cv.put(READING_THUMBNAIL, this.thumbnail);

		return this;
	}

	public String getReadingThumbnailPath()
	{
		return thumbnailPath;
	}

	public ReadingItem setReadingThumbnailPath(String thumbnailPath)
	{
		this.thumbnailPath = thumbnailPath;

		return this;
	}

	public ReadingItem setReadingThumbnailPath(Cursor c)
	{
		this.thumbnailPath = s(c, READING_THUMBNAIL_PATH);

		return this;
	}

	public ReadingItem putReadingThumbnailPath(ContentValues cv)
	{
		cv.put(READING_THUMBNAIL_PATH, this.thumbnailPath);

		return this;
	}

	public boolean isReadingDone()
	{
		return done;
	}

	public ReadingItem setReadingDone(boolean done)
	{
		this.done = done;

		return this;
	}

	/**
	 * Only a stored 1 counts as done; any other value reads as false.
	 */
	public ReadingItem setReadingDone(Cursor c)
	{
		this.done = (i(c, READING_DONE) == 1);

		return this;
	}

	public ReadingItem putReadingDone(ContentValues cv)
	{
		// Stores done as integer 1 or 0, the values that setReadingDone(Cursor) and
		// deleteDoneReadingItem test for.
		cv.put(READING_DONE, this.done ? 1 : 0);

		return this;
	}

	public long getReadingAt()
	{
		return readingAt;
	}

	public ReadingItem setReadingAt(long readingAt)
	{
		this.readingAt = readingAt;

		return this;
	}

	public ReadingItem setReadingAt(Cursor c)
	{
		this.readingAt = l(c, READING_AT);

		return this;
	}

	public ReadingItem putReadingAt(ContentValues cv)
	{
		cv.put(READING_AT, this.readingAt);

		return this;
	}

	/**
	 * The team, user and regDate accessors have no cursor or put variants because the table has no
	 * columns for them.
	 */
	public String getTeamId() {
		return teamId;
	}

	public ReadingItem setTeamId(String teamId) {
		this.teamId = teamId;
		return this;
	}

	public String getTeamName() {
		return teamName;
	}

	public ReadingItem setTeamName(String teamName) {
		this.teamName = teamName;
		return this;
	}

	public String getUserId() {
		return userId;
	}

	public ReadingItem setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public String getUserName() {
		return userName;
	}

	public ReadingItem setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public String getRegDate() {
		return regDate;
	}

	public ReadingItem setRegDate(String regDate) {
		this.regDate = regDate;
		return this;
	}
}
