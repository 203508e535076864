/*
 * Stores favorite sites in the SQLite table "favorite" with one row per url, and carries them as
 * Parcelables. Static methods create the table, query, upsert and delete. They use the paired
 * setX(Cursor) methods to fill an instance from the current cursor row and the putX(ContentValues)
 * methods to copy fields out for writes. The url column is unique and serves as the key for
 * lookup, upsert and delete. The Parcel constructor and writeToParcel must keep the same field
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

public class FavoriteItem extends TableObject {
	public static final String TABLE_NAME = "favorite";
			
		
	public static final String ROW_ID = "_id";
	public static final String FAVORITE_COUNT = "favorite_count";
	public static final String FAVORITE_AT = "favorite_at";
	public static final String FAVORITE_TITLE = "favorite_title";
	public static final String FAVORITE_SITE = "favorite_site";
	public static final String FAVORITE_URL = "favorite_url";
	public static final String FAVORITE_ICON = "favorite_icon";
	public static final String FAVORITE_INITIAL = "favorite_initial";
	
	
	/**
	 * The url column is unique and not null, and count and at are not null. Count and at come from
	 * primitive fields, so writes always supply them.
	 */
	public static void createTableFavorite(SQLiteDatabase db) {
		String createSql = "create table " + TABLE_NAME + " (" + ROW_ID + " integer primary key autoincrement, "
			+ FAVORITE_URL + " text not null unique, "
			+ FAVORITE_SITE + " text, "		
			+ FAVORITE_INITIAL + " text, "
			+ FAVORITE_TITLE + " text, "		
			+ FAVORITE_ICON + " BLOB, "			
			+ FAVORITE_COUNT + " integer not null, " 
			+ FAVORITE_AT + " integer not null) ";
		db.execSQL(createSql);
	}
	
	/**
	 * Limits the query to one row and returns null when no favorite has this url.
	 */
	public static FavoriteItem getFavoriteItem(SQLiteDatabase db, String url) {
		FavoriteItem item = null;
		List<FavoriteItem> list = getFavoriteItems(db, null, FavoriteItem.FAVORITE_URL + " = ?", 
				new String[] { 
				url }, 
				null, null, null, "1");
		if(list.size() > 0) {
			item = list.get(0);
		}
		return item;
	}
	
	
	/**
	 * The try-with-resources closes the cursor on both normal and exceptional exit. Exceptions are
	 * printed and swallowed, so a failed query yields the items built so far, possibly an empty
	 * list.
	 */
	public static List<FavoriteItem> getFavoriteItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, 
			String groupBy, String having, String orderBy, String limit) {
		List<FavoriteItem> listItems = new ArrayList<FavoriteItem>();
		try (Cursor cursor = db.query(TABLE_NAME,
					columns,
					selection,
					selectionArgs,
					groupBy, having, orderBy, limit)) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {				
					listItems.add(
						new FavoriteItem()
						.setRowId(cursor)
						.setFavoriteUrl(cursor)
						.setFavoriteSite(cursor)
						.setFavoriteInitial(cursor)
						.setFavoriteTitle(cursor)
						.setFavoriteIcon(cursor)
						.setFavoriteCount(cursor)
						.setFavoriteAt(cursor)						
					);
				
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return listItems;
	}
	
	/**
	 * Upserts keyed on url: update first, and insert only if no row matched. _id is not put, so it
	 * is assigned on insert and kept on update. The initial column receives the raw field, which
	 * is null unless a setter or getFavoriteInitial filled it beforehand.
	 */
	public static boolean insertOrUpdateFavoriteItem(SQLiteDatabase db, FavoriteItem item) {

		try {

			ContentValues values = new ContentValues();
			item
			.putFavoriteUrl(values)
			.putFavoriteSite(values)
			.putFavoriteTitle(values)
			.putFavoriteInitial(values)
			.putFavoriteIcon(values)
			.putFavoriteCount(values)
			.putFavoriteAt(values);
			
			int i = db.update(TABLE_NAME, values, FavoriteItem.FAVORITE_URL + " =? ", new String[]{item.getFavoriteUrl()});
			if(i == 0) {
				db.insert(TABLE_NAME, null, values);
			}
		} catch (Exception e) {
			LogUtil.log("DB Insert Error !!!! " + item.getFavoriteTitle());
			LogUtil.log(e.getMessage());
			return false;
		}
		return true;
	}
	
	
	/**
	 * Deletes the row whose url equals this item's url. It returns true even when no row matched.
	 */
	public static boolean deleteFavoriteItem(SQLiteDatabase db, FavoriteItem item) {
		try {
			db.delete(TABLE_NAME, FavoriteItem.FAVORITE_URL + " =? ", new String[] {item.getFavoriteUrl()});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
		
	/**
	 * A null where-clause makes delete clear the entire table.
	 */
	public static boolean deleteAllFavoriteItems(SQLiteDatabase db) {
		try {
			db.delete(TABLE_NAME, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	// fields
	
	private long id;
	private String url;
	private String site;
	private String initial;
	private String title;
	private long favoriteAt;
	
	private byte[] icon;
	/**
	 * Defaults to 0, so a new item satisfies the not-null count column without an explicit set.
	 */
	private int count = 0;
	
	public FavoriteItem() {
		
	}
	
	
	/**
	 * Reads in the order writeToParcel writes: the superclass data, then id, url, site, initial,
	 * title, icon, count and favoriteAt. Changing either side alone corrupts every later field.
	 */
	public FavoriteItem(Parcel in)
	{
		super(in);
		this.id = in.readLong();
		this.url = in.readString();
		this.site = in.readString();
		this.initial = in.readString();
		this.title = in.readString();
		this.icon = in.createByteArray();		
		this.count = in.readInt();
		this.favoriteAt = in.readLong();
	}
	
	/**
	 * Lets Android rebuild FavoriteItem instances and arrays from a Parcel through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<FavoriteItem> CREATOR = new Parcelable.Creator<FavoriteItem>() {
        @Override
        public FavoriteItem createFromParcel(Parcel in) {
            return new FavoriteItem(in);
        }

        @Override
        public FavoriteItem[] newArray(int size) {
            return new FavoriteItem[size];
        }
    };

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.id);
		dest.writeString(this.url);
		dest.writeString(this.site);
		dest.writeString(this.initial);
		dest.writeString(this.title);
		dest.writeByteArray(this.icon);
		dest.writeInt(this.count);
		dest.writeLong(this.favoriteAt);
	}
	
	public long getRowId() {
		return id;
	}	
	
	public FavoriteItem setRowId(long id) {
		this.id = id;
		return this;
	}
	
	public FavoriteItem setRowId(Cursor c) {
		this.id = this.l(c, FavoriteItem.ROW_ID);
		return this;
	}

	public FavoriteItem putRowId(ContentValues values) {
		values.put(FavoriteItem.ROW_ID, this.id);
		return this;
	}
	
	public String getFavoriteUrl() {
		return url;
	}

		
	public FavoriteItem setFavoriteUrl(String url) {
		this.url = url;
		return this;
	}
	
	public FavoriteItem setFavoriteUrl(Cursor c) {
		this.url = this.s(c, FavoriteItem.FAVORITE_URL);
		return this;
	}

	public FavoriteItem putFavoriteUrl(ContentValues values) {
		values.put(FavoriteItem.FAVORITE_URL, this.url);
		return this;
	}
	
	public String getFavoriteSite() {
		return site;
	}
	
	public FavoriteItem setFavoriteSite(String site) {
		this.site = site;
		return this;
	}
	
	public FavoriteItem setFavoriteSite(Cursor c) {
		this.site = this.s(c, FavoriteItem.FAVORITE_SITE);
		return this;
	}

	public FavoriteItem putFavoriteSite(ContentValues values) {
		values.put(FavoriteItem.FAVORITE_SITE, this.site);
		return this;
	}
	
	public String getFavoriteInitial() {
		if(TextUtils.isEmpty(this.initial)) {
			this.initial = this.url.replace("www.", "").replace("http://", "").replace("https://", "").substring(0, 1);
		}
		return initial;
	}
	
	public FavoriteItem setFavoriteInitial(Cursor c) {
		this.initial = this.s(c, FavoriteItem.FAVORITE_INITIAL);
		return this;
	}
	
	public FavoriteItem setFavoriteInitial(String initial) {
		this.initial = initial;
		return this;
	}

	public FavoriteItem putFavoriteInitial(ContentValues values) {
		values.put(FavoriteItem.FAVORITE_INITIAL, this.initial);
		return this;
	}
	
	public String getFavoriteTitle() {
		return title;
	}
	
	public FavoriteItem setFavoriteTitle(String title) {
		this.title = title;
		return this;
	}
	
	public FavoriteItem setFavoriteTitle(Cursor c) {
		this.title = this.s(c, FavoriteItem.FAVORITE_TITLE);
		return this;
	}

	public FavoriteItem putFavoriteTitle(ContentValues values) {
		values.put(FavoriteItem.FAVORITE_TITLE, this.title);
		return this;
	}
		
	
	public long getFavoriteAt() {
		return this.favoriteAt;
	}
	
	public FavoriteItem setFavoriteAt(long favoriteAt) {
		this.favoriteAt = favoriteAt;
		return this;
	}	
		
	public FavoriteItem setFavoriteAt(Cursor c) {
		this.favoriteAt = this.l(c, FavoriteItem.FAVORITE_AT);
		return this;
	}

	public FavoriteItem putFavoriteAt(ContentValues values) {
		values.put(FavoriteItem.FAVORITE_AT, this.favoriteAt);
		return this;
	}
	
	public byte[] getFavoriteIcon() {
		return this.icon;
	}	
		
	public FavoriteItem setFavoriteIcon(byte[] icon) {
		this.icon = icon;
		return this;
	}
	
	public FavoriteItem setFavoriteIcon(Cursor c) {
		this.icon = this.blob(c, FavoriteItem.FAVORITE_ICON);
		return this;
	}

	public FavoriteItem putFavoriteIcon(ContentValues values) {
		values.put(FavoriteItem.FAVORITE_ICON, this.icon);
		return this;
	}
	
	public int getFavoriteCount() {
		return count;
	}
	
	public FavoriteItem setFavoriteCount(int count) {
		this.count = count;
		return this;
	}
	
	public FavoriteItem setFavoriteCount(Cursor c) {
		this.count = this.i(c, FavoriteItem.FAVORITE_COUNT);
		return this;
	}

	public FavoriteItem putFavoriteCount(ContentValues values) {
		values.put(FavoriteItem.FAVORITE_COUNT, this.count);
		return this;
	}
}
