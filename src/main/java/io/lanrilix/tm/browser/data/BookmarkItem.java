/*
 * Converts bookmark records between three forms: JSON objects from a server response, rows of the
 * local "bookmarks" SQLite table, and Android Parcels. The JSON constructor normalises the raw
 * fields: it turns Y flags into booleans, derives an initial from the URL, adds a scheme to the
 * thumbnail URL and defaults depth, position and parent id. Static helpers create the table, read
 * rows back through chained cursor setters, upsert by bookmark id and delete rows. The Parcel
 * constructor and writeToParcel must keep the same field order. Nested comparators sort null items
 * after non-null ones, then by the folder flag, then by row id or by numeric bookmark id.
 */
package io.lanrilix.tm.browser.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.lanrilix.tm.browser.base.BaseComparator;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class BookmarkItem extends TableObject {

    /**
     * Every query, update and delete in this class targets this table; the schema is built in
     * createTableBookmarks.
     */
    public static final String TABLE_NAME = "bookmarks";

    /**
     * Autoincrement key assigned by SQLite on insert; the private comparators use it as their last
     * tie-break.
     */
    public static final String ROW_ID = "_id";
    public static final String BOOKMARK_ID = "bookmark_id";
    public static final String BOOKMARK_NAME = "bookmark_name";
    public static final String BOOKMARK_URL = "bookmark_url";
    public static final String BOOKMARK_THUMBNAIL_URL = "bookmark_thumbnail_url";
    public static final String BOOKMARK_PATH = "bookmark_path";
    public static final String BOOKMARK_POSITION = "bookmark_position";
    public static final String BOOKMARK_REG_DATE = "bookmark_reg_date";
    public static final String BOOKMARK_CHARACTER = "bookmark_character";
    public static final String BOOKMARK_FOLDER = "bookmark_folder";
    public static final String BOOKMARK_DEPTH = "bookmark_depth";
    public static final String BOOKMARK_QUICK = "bookmark_quick";
    /**
     * Stored as text, and the JSON constructor defaults it to "0", so getBookmarkItemsByFolders
     * matches parents as strings.
     */
    public static final String BOOKMARK_PARENT_ID = "bookmark_parent_id";
    public static final String BOOKMARK_INITIAL = "bookmark_initial";

    /**
     * Shared instances: the private variants break ties by local row id, the team variants by the
     * numeric bookmark id.
     */
    public static BookmarkComparator BOOKMARK_PRIVATE_ASC = new BookmarkPComparator(true);
    public static BookmarkComparator BOOKMARK_PRIVATE_DESC = new BookmarkPComparator(false);
    public static BookmarkComparator BOOKMARK_TEAM_ASC = new BookmarkTComparator(true);
    public static BookmarkComparator BOOKMARK_TEAM_DESC = new BookmarkTComparator(false);

    private long id;
    private String bookmarkId;
    private String name;
    private String url;
    private String thumbnailUrl;
    /**
     * path and character are never read from JSON; they come only from the table or from their
     * setters.
     */
    private String path;
    private int position;
    /**
     * The team and user fields are filled from JSON and carried through parcels, but the table has
     * no columns for them, so items loaded from the database leave them null.
     */
    private String teamId;
    private String teamName;
    private String userId;
    private String userName;
    private String regDate;
    private String character;
    private boolean folder;
    private int depth;
    private String parentIdx;
    /**
     * For non-folder JSON items this holds the first character of the URL after prefix stripping;
     * getInitial supplies a fallback when it is empty.
     */
    private String initial;
    private boolean quick;

    /**
     * Used by getBookmarkItems, which fills the new instance through the chained cursor setters.
     */
    public BookmarkItem() {
        super();
    }

    /**
     * Builds an item from a server JSON object; it does not touch the row id or path, which are
     * stored locally.
     */
    public BookmarkItem(JSONObject json) {
        this.bookmarkId = Util.optString(json, "idx");
        this.name = Util.optString(json, "name");
        this.teamId = Util.optString(json, "groupidx");
        this.teamName = Util.optString(json, "groupname");
        this.regDate = Util.optString(json, "createdate");
        // An empty "createdate" falls back to the key "creatdate", so either key fills regDate.
        if(TextUtils.isEmpty(this.regDate)) {
            this.regDate = Util.optString(json, "creatdate");
        }
        this.userId = Util.optString(json, "creatorid");
        this.userName = Util.optString(json, "creatorname");

        // Only "Y" in any case sets the flag; "N", any other text or an empty value leaves it
        // false.
        String quickYN = Util.optString(json, "quickyn");
        if(TextUtils.isEmpty(quickYN)) {
            this.quick = false;
        } else {
            this.quick = quickYN.equalsIgnoreCase("Y");
        }

        String folderYN = Util.optString(json, "folderyn");
        if(TextUtils.isEmpty(folderYN)) {
            this.folder = false;
        } else {
            this.folder = folderYN.equalsIgnoreCase("Y");
        }

        // Only non-folders get a URL, an initial and a thumbnail; for folders those three fields
        // stay null here.
        if(this.folder == false) {
            this.url = Util.optString(json, "targeturl");
            this.initial = this.url.isEmpty() ? "" : this.url.replace("www.", "").replace("http://", "").replace("https://", "").substring(0, 1);
            this.thumbnailUrl = Util.optString(json, "thumbnailurl");
            // A thumbnail value that contains "null" anywhere, such as the literal text "null", is
            // cleared to an empty string.
            if(this.thumbnailUrl.isEmpty() || this.thumbnailUrl.contains("null")) {
                this.thumbnailUrl = "";
            } else {
                if (!this.thumbnailUrl.contains("http://") && !this.thumbnailUrl.contains("https://")) {
                    this.thumbnailUrl = "http://" + this.thumbnailUrl;
                }
            }
        }
        String _depth = Util.optString(json, "depth");
        // An empty value gives 0; non-numeric text makes Integer.parseInt throw
        // NumberFormatException out of this constructor, and the same holds for position.
        this.depth = TextUtils.isEmpty(_depth) ? 0 : Integer.parseInt(_depth);
        String _position = Util.optString(json, "position");
        this.position = TextUtils.isEmpty(_position) ? 0 : Integer.parseInt(_position);
        String _parentIdx = Util.optString(json, "parentidx");
        // An item without a parent gets the key "0".
        this.parentIdx = TextUtils.isEmpty(_parentIdx) ? "0" : _parentIdx;
    }

    /**
     * Reads the superclass state first, then each field in exactly the order writeToParcel writes
     * it, with booleans read back as int 1/0. Moving one read without the matching write misaligns
     * every later field.
     */
    public BookmarkItem(Parcel source) {
        super(source);

        this.id = source.readLong();
        this.bookmarkId = source.readString();
        this.name = source.readString();
        this.url = source.readString();
        this.thumbnailUrl = source.readString();
        this.path = source.readString();
        this.teamId = source.readString();
        this.teamName = source.readString();
        this.userId = source.readString();
        this.userName = source.readString();
        this.position = source.readInt();
        this.regDate = source.readString();
        this.character = source.readString();
        this.folder = source.readInt() == 1;
        this.depth = source.readInt();
        this.parentIdx = source.readString();
        this.initial = source.readString();
        this.quick = source.readInt() == 1;
    }

    /**
     * Plain "create table" fails if the table already exists. bookmark_id is unique and not null,
     * which the upsert relies on to find one row per bookmark. folder is not null, and putFolder
     * always supplies 0 or 1.
     */
    public static void createTableBookmarks(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(TABLE_NAME).append(" (");
        sb.append(ROW_ID + " integer primary key autoincrement").append(", ");
        sb.append(BOOKMARK_ID + " text not null unique").append(", ");
        sb.append(BOOKMARK_NAME + " text").append(", ");
        sb.append(BOOKMARK_PARENT_ID + " text").append(", ");
        sb.append(BOOKMARK_PATH + " text").append(", ");
        sb.append(BOOKMARK_URL + " text").append(", ");
        sb.append(BOOKMARK_THUMBNAIL_URL + " text").append(", ");
        sb.append(BOOKMARK_POSITION + " integer").append(", ");
        sb.append(BOOKMARK_REG_DATE + " text").append(", ");
        sb.append(BOOKMARK_CHARACTER + " text").append(", ");
        sb.append(BOOKMARK_FOLDER + " integer not null").append(", ");
        sb.append(BOOKMARK_DEPTH + " integer").append(", ");
        sb.append(BOOKMARK_QUICK + " integer").append(", ");
        sb.append(BOOKMARK_INITIAL + " text").append(") ");
        db.execSQL(sb.toString());
    }

    /**
     * Limits the query to one row and returns null when nothing matches; because getBookmarkItems
     * swallows errors, a failed query also gives null.
     */
    public static BookmarkItem getBookmarkItem(SQLiteDatabase db, String bookmarkIdx) {
        List<BookmarkItem> items = BookmarkItem.getBookmarkItems(db, null,
                BOOKMARK_ID + " = ?",
                new String[]{bookmarkIdx},
                null,
                null,
                null,
                "1");
        return items.size() <= 0 ? null : items.get(0);
    }

    /**
     * Returns folders and bookmarks whose parent id equals folderIdx, in whatever order SQLite
     * returns them, since no orderBy is given.
     */
    public static List<BookmarkItem> getBookmarkItemsByFolders(SQLiteDatabase db, String folderIdx) {
        return BookmarkItem.getBookmarkItems(db, null,
                BOOKMARK_PARENT_ID + " = ?",
                new String[]{folderIdx},
                null,
                null,
                null,
                null);
    }

    /**
     * putQuick stores quick items as 1, so this selects the items whose flag was true.
     */
    public static List<BookmarkItem> getQuickmarkItems(SQLiteDatabase db) {
        return BookmarkItem.getBookmarkItems(db, null,
                BOOKMARK_QUICK + " = ?",
                new String[]{ "1" },
                null,
                null,
                null,
                null);
    }

    /**
     * Generic query that maps each row to an item. Any exception is printed and the list gathered
     * so far is returned, so callers see an empty or partial list rather than an error.
     */
    public static List<BookmarkItem> getBookmarkItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {

        List<BookmarkItem> items = new ArrayList<BookmarkItem>();
        try {
            Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                // Each row becomes a new item through chained cursor setters; the team and user
                // fields are not read because they have no columns.
                BookmarkItem data = new BookmarkItem()
                        .setRowId(c)
                        .setBookmarkId(c)
                        .setName(c)
                        .setParentIdx(c)
                        .setPath(c)
                        .setUrl(c)
                        .setThumbnailUrl(c)
                        .setPosition(c)
                        .setRegDate(c)
                        .setCharacter(c)
                        .setFolder(c)
                        .setDepth(c)
                        .setQuick(c)
                        .setInitial(c);
                items.add(data);
                c.moveToNext();
            }
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Upsert keyed by bookmark id: it updates the matching row and inserts only when the update
     * changed no rows. The row id is left out of the values, so SQLite assigns it on insert and an
     * existing row keeps its id. The method returns false only when an exception is thrown.
     */
    public static boolean insertOrUpdateBookmarkItem(SQLiteDatabase db, BookmarkItem item) {
        try {
            ContentValues cv = new ContentValues();
            item.putBookmarkId(cv)
                    .putName(cv)
                    .putParentIdx(cv)
                    .putPath(cv)
                    .putUrl(cv)
                    .putThumbnailUrl(cv)
                    .putPosition(cv)
                    .putRegDate(cv)
                    .putCharacter(cv)
                    .putFolder(cv)
                    .putDepth(cv)
                    .putQuick(cv)
                    .putInitial(cv);

            int count = db.update(BookmarkItem.TABLE_NAME,
                    cv,
                    BOOKMARK_ID + " =? ",
                    new String[] { "" + item.getBookmarkId() });
            if (count == 0) {
                db.insert(BookmarkItem.TABLE_NAME, null, cv);
            }
        } catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + item.getName());
            LogUtil.log(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Deletes by bookmark id, not by row id; it returns true even when no row matched.
     */
    public static boolean deleteBookmarkItem(SQLiteDatabase db, BookmarkItem item) {
        try {
            db.delete(BookmarkItem.TABLE_NAME,
                    BOOKMARK_ID + " = ? ",
                    new String[] { "" + item.getBookmarkId()});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * A null where clause deletes every row while keeping the table itself.
     */
    public static boolean deleteAllBookmarkItems(SQLiteDatabase db) {
        try {
            db.delete(BookmarkItem.TABLE_NAME,
                    null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The superclass writes first, matching the Parcel constructor, which reads superclass
        // state first.
        super.writeToParcel(parcel, i);

        parcel.writeLong(this.id);
        parcel.writeString(this.bookmarkId);
        parcel.writeString(this.name);
        parcel.writeString(this.url);
        parcel.writeString(this.thumbnailUrl);
        parcel.writeString(this.path);
        parcel.writeString(this.teamId);
        parcel.writeString(this.teamName);
        parcel.writeString(this.userId);
        parcel.writeString(this.userName);
        parcel.writeInt(this.position);
        parcel.writeString(this.regDate);
        parcel.writeString(this.character);
        parcel.writeInt(this.folder ? 1 : 0);
        parcel.writeInt(this.depth);
        parcel.writeString(this.parentIdx);
        parcel.writeString(this.initial);
        parcel.writeInt(this.quick ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the server bookmark id, so a JSON item and a row loaded from the
        // table are equal when their ids match, whatever their other fields are.
        if(o instanceof BookmarkItem) {
            return TextUtils.equals(this.bookmarkId, ((BookmarkItem)o).bookmarkId);
        }

        return false;
    }


    public long getRowId() {
        return id;
    }
    public BookmarkItem setRowId(long id) {
        this.id = id;
        return this;
    }
    public BookmarkItem setRowId(Cursor c) {
        this.id = l(c, ROW_ID);
        return this;
    }
    /**
     * Not part of the upsert chain; insertOrUpdateBookmarkItem lets SQLite manage the row id.
     */
    public BookmarkItem putRowId(ContentValues cv) {
        cv.put(ROW_ID, id);
        return this;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }
    public BookmarkItem setBookmarkId(Cursor c) {
        this.bookmarkId = s(c, BOOKMARK_ID);
        return this;
    }
    public BookmarkItem setBookmarkId(String id) {
        this.bookmarkId = id;
        return this;
    }
    public BookmarkItem putBookmarkId(ContentValues cv) {
        cv.put(BOOKMARK_ID, bookmarkId);
        return this;
    }

    public String getName() {
        return name;
    }
    public BookmarkItem setName(Cursor c) {
        this.name = s(c, BOOKMARK_NAME);
        return this;
    }
    public BookmarkItem setName(String name) {
        this.name = name;
        return this;
    }
    public BookmarkItem putName(ContentValues cv) {
        cv.put(BOOKMARK_NAME, name);
        return this;
    }

    public String getPath() {
        return path;
    }
    public BookmarkItem setPath(Cursor c) {
        this.path = s(c, BOOKMARK_PATH);
        return this;
    }
    public BookmarkItem setPath(String path) {
        this.path = path;
        return this;
    }
    public BookmarkItem putPath(ContentValues cv) {
        cv.put(BOOKMARK_PATH, path);
        return this;
    }

    public String getUrl() {
        return url;
    }
    public BookmarkItem setUrl(Cursor c) {
        this.url = s(c, BOOKMARK_URL);
        return this;
    }
    public BookmarkItem setUrl(String url) {
        this.url = url;
        return this;
    }
    public BookmarkItem putUrl(ContentValues cv) {
        cv.put(BOOKMARK_URL, url);
        return this;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public BookmarkItem setThumbnailUrl(Cursor c) {
        this.thumbnailUrl = s(c, BOOKMARK_THUMBNAIL_URL);
        return this;
    }
    public BookmarkItem setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        return this;
    }
    public BookmarkItem putThumbnailUrl(ContentValues cv) {
        cv.put(BOOKMARK_THUMBNAIL_URL, thumbnailUrl);
        return this;
    }

    public int getPosition() {
        return position;
    }
    public BookmarkItem setPosition(Cursor c) {
        this.position = i(c, BOOKMARK_POSITION);
        return this;
    }
    public BookmarkItem setPosition(int position) {
        this.position = position;
        return this;
    }
    public BookmarkItem putPosition(ContentValues cv) {
        cv.put(BOOKMARK_POSITION, position);
        return this;
    }

    public String getTeamId() {
        return teamId;
    }
    public BookmarkItem setTeamId(String teamId) {
        this.teamId = teamId;
        return this;
    }

    public String getTeamName() {
        return teamName;
    }

    public BookmarkItem setTeamName(String teamName) {
        this.teamName = teamName;
        return this;
    }

    public String getUserId() {
        return userId;
    }
    public BookmarkItem setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserName() {
        return userName;
    }
    public BookmarkItem setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getRegDate() {
        return regDate;
    }
    public BookmarkItem setRegDate(Cursor c) {
        this.regDate = s(c, BOOKMARK_REG_DATE);
        return this;
    }
    public BookmarkItem setRegDate(String regDate) {
        this.regDate = regDate;
        return this;
    }
    public BookmarkItem putRegDate(ContentValues cv) {
        cv.put(BOOKMARK_REG_DATE, regDate);
        return this;
    }

    public String getCharacter() {
        return character;
    }
    public BookmarkItem setCharacter(Cursor c) {
        this.character = s(c, BOOKMARK_CHARACTER);
        return this;
    }
    public BookmarkItem setCharacter(String character) {
        this.character = character;
        return this;
    }
    public BookmarkItem putCharacter(ContentValues cv) {
        cv.put(BOOKMARK_CHARACTER, character);
        return this;
    }

    public boolean isFolder() {
        return folder;
    }
    public BookmarkItem setFolder(Cursor c) {
        // Only a stored value of exactly 1 counts as a folder; putFolder writes 1 or 0.
        this.folder = i(c, BOOKMARK_FOLDER) == 1 ? true : false;
        return this;
    }
    public BookmarkItem setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }
    public BookmarkItem putFolder(ContentValues cv) {
        cv.put(BOOKMARK_FOLDER, folder ? 1 : 0);
        return this;
    }

    public int getDepth() {
        return depth;
    }
    public BookmarkItem setDepth(Cursor c) {
        this.depth = i(c, BOOKMARK_DEPTH);
        return this;
    }
    public BookmarkItem setDepth(int depth) {
        this.depth = depth;
        return this;
    }
    public BookmarkItem putDepth(ContentValues cv) {
        cv.put(BOOKMARK_DEPTH, depth);
        return this;
    }

    public String getParentIdx() {
        return parentIdx;
    }
    public BookmarkItem setParentIdx(Cursor c) {
        this.parentIdx = s(c, BOOKMARK_PARENT_ID);
        return this;
    }
    public BookmarkItem setParentIdx(String parentIdx) {
        this.parentIdx = parentIdx;
        return this;
    }
    public BookmarkItem putParentIdx(ContentValues cv) {
        cv.put(BOOKMARK_PARENT_ID, parentIdx);
        return this;
    }

    public String getInitial() {
        // Falls back to the first character of the name when no initial was stored, which is
        // always the case for folders built from JSON; with no name either, the initial is empty.
        if(TextUtils.isEmpty(this.initial)) {
            return TextUtils.isEmpty(this.name) ? "" : this.name.substring(0, 1);
        }
        return initial;
    }

    public BookmarkItem setInitial(Cursor c) {
        this.initial = s(c, BOOKMARK_INITIAL);
        return this;
    }

    public BookmarkItem setInitial(String initial) {
        this.initial = initial;
        return this;
    }

    /**
     * Stores the raw field, not getInitial's fallback, so an empty initial stays empty in the
     * table and the fallback is applied again on every read.
     */
    public BookmarkItem putInitial(ContentValues cv) {
        cv.put(BOOKMARK_INITIAL, this.initial);
        return this;
    }

    public boolean isQuick() {
        return quick;
    }

    public BookmarkItem setQuick(Cursor c) {
        // Only a stored 1 sets the flag, which matches the 1/0 written by putQuick and the "1"
        // that getQuickmarkItems selects.
        this.quick = i(c, BOOKMARK_QUICK) == 1 ? true : false;
        return this;
    }

    public BookmarkItem setQuick(boolean quick) {
        this.quick = quick;
        return this;
    }

    public BookmarkItem putQuick(ContentValues cv) {
        cv.put(BOOKMARK_QUICK, quick ? 1 : 0);
        return this;
    }

    /**
     * Android uses this to rebuild items from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<BookmarkItem> CREATOR = new Parcelable.Creator<BookmarkItem>() {
        @Override
        public BookmarkItem createFromParcel(Parcel parcel) {
            return new BookmarkItem(parcel);
        }

        @Override
        public BookmarkItem[] newArray(int i) {
            return new BookmarkItem[i];
        }
    };

    /**
     * Orders items by the base null check, then by the folder flag, then by the bookmark id parsed
     * as an integer.
     */
    private static class BookmarkTComparator extends BookmarkComparator {
        public BookmarkTComparator(boolean asc) {
            super(asc);
        }

        @Override
        public int compare(BookmarkItem item1, BookmarkItem item2) {
            int result = super.compare(item1, item2);
            if(result != 0) {
                return result;
            }

            result = super.compareInt(item1.isFolder() ? 1 : 0, item2.isFolder() ? 1 : 0, false);
            if(result != 0) {
                return result;
            }

            result = this.compareTId(item1, item2);
            return result;
        }
    }

    /**
     * Same order as the team comparator for nulls and the folder flag, but the final tie-break
     * uses the local row id.
     */
    private static class BookmarkPComparator extends BookmarkComparator {
        public BookmarkPComparator(boolean asc) {
            super(asc);
        }
        @Override
        public int compare(BookmarkItem item1, BookmarkItem item2) {
            int result = super.compare(item1, item2);
            if(result != 0) {
                return result;
            }

            result = super.compareInt(item1.isFolder() ? 1 : 0, item2.isFolder() ? 1 : 0, false);
            if(result != 0) {
                return result;
            }

            result = this.comparePId(item1, item2);
            return result;
        }
    }

    /**
     * The base compare only places nulls: it returns 1 when item1 is null and item2 is not, so
     * nulls sort after real items. Two nulls or two non-null items return 0, which leaves the
     * ordering to the subclasses' further keys.
     */
    public static class BookmarkComparator extends BaseComparator implements Comparator<BookmarkItem> {
        public BookmarkComparator(boolean asc) {
            super(asc);
        }

        protected final int comparePId(BookmarkItem item1, BookmarkItem item2) {
            return compareLong(item1.getRowId(), item2.getRowId(), false);
        }

        /**
         * Parses the ids so that "9" sorts before "10" numerically rather than as text; an id that
         * is not a number throws NumberFormatException during sorting.
         */
        protected final int compareTId(BookmarkItem item1, BookmarkItem item2) {
            return compareInt(Integer.parseInt(item1.getBookmarkId()), Integer.parseInt(item2.getBookmarkId()), false);
        }

        @Override
        public int compare(BookmarkItem item1, BookmarkItem item2) {
            if(item1 == null && item2 != null) {
                return 1;
            } else if(item2 == null && item1 != null) {
                return -1;
            }

            return 0;
        }
    }
}
