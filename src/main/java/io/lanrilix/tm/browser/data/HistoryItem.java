/*
 * Maps browser history entries to a SQLite table and carries them between Android components as
 * Parcelables. The static methods create the table, read rows into items, upsert by history id and
 * delete rows. Each column has a Cursor setter, a plain setter and a put method that fills
 * ContentValues, and all of them return the item so calls can be chained. The Parcel constructor
 * and writeToParcel must keep the same field order after the TableObject part. The isChecked flag
 * lives only in memory.
 */
package io.lanrilix.tm.browser.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import io.lanrilix.tm.browser.common.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class HistoryItem extends TableObject {
    public static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>() {
        @Override
        public HistoryItem createFromParcel(Parcel in) {
            return new HistoryItem(in);
        }

        @Override
        public HistoryItem[] newArray(int size) {
            return new HistoryItem[size];
        }
    };

    /**
     * Table and column names shared by the DDL, every query and every ContentValues key, so a
     * rename here changes all of them at once.
     */
    public static final String TABLE_NAME = "history";
    public static final String ROW_ID = "_id";
    public static final String HISTORY_ID = "history_id";
    public static final String HISTORY_URL = "history_url";
    public static final String HISTORY_SITE = "history_site";
    public static final String HISTORY_TITLE = "history_title";
    public static final String HISTORY_TEAM_ID = "history_team_id";
    public static final String HISTORY_INITIAL = "history_initial";
    public static final String HISTORY_ICON = "history_icon";
    public static final String HISTORY_AT = "history_at";

    private long id;
    private String historyId;
    private String url;
    private String site;
    private String teamId;
    private String initial;
    private String title;
    private byte[] icon;
    private long historyAt;

    /**
     * Selection state kept in memory only: no column stores it and writeToParcel skips it, so
     * items loaded from the database or rebuilt from a parcel start unchecked.
     */
    private boolean isChecked = false;

    public HistoryItem() {
        super();
    }

    public HistoryItem(Parcel in) {
        // Reads in the same order writeToParcel writes: row id, history id, url, site, title,
        // icon, time, team id, initial.
        super(in);

        this.id = in.readLong();
        this.historyId = in.readString();
        this.url = in.readString();
        this.site = in.readString();
        this.title = in.readString();
        this.icon = in.createByteArray();
        this.historyAt = in.readLong();
        this.teamId = in.readString();
        this.initial = in.readString();
    }

    /**
     * Row id is an autoincrement key; history_id must be unique and non-null, and history_url and
     * history_at are also required, so inserting an item with a null url is rejected.
     */
    public static void createTableHistory(SQLiteDatabase sdb) {
        String createDDL = "create table " + TABLE_NAME + " (" + ROW_ID + " integer primary key autoincrement, "
                + HISTORY_ID + " text not null unique, " + HISTORY_URL + " text not null, " + HISTORY_SITE + " text, "
                + HISTORY_TITLE + " text, " + HISTORY_TEAM_ID + " text, " + HISTORY_INITIAL + " text, " + HISTORY_ICON
                + " BLOB, " + HISTORY_AT + " integer not null) ";
        sdb.execSQL(createDDL);
    }

    /**
     * Asks for at most one row with this history id and returns null when none exists, or when the
     * query failed and gave an empty list.
     */
    public static HistoryItem getHistoryItem(SQLiteDatabase sdb, String historyId) {
        List<HistoryItem> list = getHistoryItems(sdb, null, HISTORY_ID + " = ?", new String[] { historyId }, null, null,
                null, "1");
        return list.size() > 0 ? list.get(0) : null;
    }

    public static List<HistoryItem> getHistoryItemsByTeam(SQLiteDatabase sdb, String teamId) {
        return getHistoryItems(sdb, null, HISTORY_TEAM_ID + " = ?", new String[] { teamId }, null, null, null, null);
    }

    /**
     * Runs the query with the given clauses, turns each row into an item and returns them in
     * cursor order. It never returns null: an empty result skips the loop, and a failure yields
     * the items read before it.
     */
    public static List<HistoryItem> getHistoryItems(SQLiteDatabase sdb, final String[] columns, final String selection,
            final String[] selectionArgs, final String groupBy, final String having, final String orderBy,
            final String limit) {
        List<HistoryItem> histories = new ArrayList<HistoryItem>();

        try {
            Cursor c = sdb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                HistoryItem item = new HistoryItem().setRowId(c).setHistoryId(c).setHistoryUrl(c).setHistorySite(c)
                        .setHistoryTitle(c).setHistoryIcon(c).setHistoryTeamId(c).setHistoryInitial(c).setHistoryAt(c);
                histories.add(item);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return histories;
    }

    /**
     * Upserts by history id: it tries an update first and inserts only when no row matched. The
     * result is true when no exception was thrown; the return value of insert is not checked.
     */
    public static boolean insertOrUpdateHistoryItem(SQLiteDatabase sdb, HistoryItem item) {
        try {
            ContentValues cv = new ContentValues();
            // Row id is left out, so an update keeps the stored key and an insert gets a new
            // autoincrement value.
            item.putHistoryId(cv).putHistoryUrl(cv).putHistorySite(cv).putHistoryIcon(cv).putHistoryTitle(cv)
                    .putHistoryInitial(cv).putHistoryTeamId(cv).putHistoryAt(cv);
            // For example, an unseen history id updates 0 rows and leads to an insert, while a
            // stored one updates 1 row and skips the insert.
            if (sdb.update(TABLE_NAME, cv, HISTORY_ID + " =? ", new String[] { item.getHistoryId() }) == 0)
                sdb.insert(TABLE_NAME, null, cv);

            return true;
        } catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + item.getHistoryTitle());
            LogUtil.log(e.getMessage());
            return false;
        }
    }

    /**
     * Deletes by history id and returns true even when no row matched.
     */
    public static boolean deleteHistoryItem(SQLiteDatabase sdb, HistoryItem item) {
        try {
            sdb.delete(TABLE_NAME, HISTORY_ID + " =? ", new String[] { item.getHistoryId() });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteAllHistoryItems(SQLiteDatabase sdb) {
        try {
            // A null where clause removes every row in the table.
            sdb.delete(TABLE_NAME, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Same order as the Parcel constructor reads; isChecked is not written.
        dest.writeLong(this.id);
        dest.writeString(this.historyId);
        dest.writeString(this.url);
        dest.writeString(this.site);
        dest.writeString(this.title);
        dest.writeByteArray(this.icon);
        dest.writeLong(this.historyAt);
        dest.writeString(this.teamId);
        dest.writeString(this.initial);
    }

    public long getRowId() {
        return id;
    }

    public HistoryItem setRowId(Cursor c) {
        this.id = l(c, ROW_ID);

        return this;
    }

    public HistoryItem setRowId(long id) {
        this.id = id;

        return this;
    }

    /**
     * insertOrUpdateHistoryItem does not call this, so the database assigns row ids there.
     */
    public HistoryItem putRowId(ContentValues cv) {
        cv.put(ROW_ID, this.id);

        return this;
    }

    public String getHistoryId() {
        return historyId;
    }

    public HistoryItem setHistoryId(Cursor c) {
        this.historyId = s(c, HISTORY_ID);

        return this;
    }

    public HistoryItem setHistoryId(String historyId) {
        this.historyId = historyId;

        return this;
    }

    public HistoryItem putHistoryId(ContentValues cv) {
        cv.put(HISTORY_ID, this.historyId);

        return this;
    }

    public String getHistoryUrl() {
        return url;
    }

    public HistoryItem setHistoryUrl(Cursor c) {
        this.url = s(c, HISTORY_URL);

        return this;
    }

    public HistoryItem setHistoryUrl(String url) {
        this.url = url;

        return this;
    }

    public HistoryItem putHistoryUrl(ContentValues cv) {
        cv.put(HISTORY_URL, this.url);

        return this;
    }

    public String getHistorySite() {
        return site;
    }

    public HistoryItem setHistorySite(Cursor c) {
        this.site = s(c, HISTORY_SITE);

        return this;
    }

    public HistoryItem setHistorySite(String site) {
        this.site = site;

        return this;
    }

    public HistoryItem putHistorySite(ContentValues cv) {
        cv.put(HISTORY_SITE, this.site);

        return this;
    }

    public String getHistoryTitle() {
        return title;
    }

    public HistoryItem setHistoryTitle(Cursor c) {
        this.title = s(c, HISTORY_TITLE);

        return this;
    }

    public HistoryItem setHistoryTitle(String title) {
        this.title = title;

        return this;
    }

    public HistoryItem putHistoryTitle(ContentValues cv) {
        cv.put(HISTORY_TITLE, this.title);

        return this;
    }

    public long getHistoryAt() {
        return historyAt;
    }

    public HistoryItem setHistoryAt(Cursor c) {
        this.historyAt = l(c, HISTORY_AT);

        return this;
    }

    public HistoryItem setHistoryAt(long historyAt) {
        this.historyAt = historyAt;

        return this;
    }

    public HistoryItem putHistoryAt(ContentValues cv) {
        cv.put(HISTORY_AT, this.historyAt);

        return this;
    }

    public byte[] getHistoryIcon() {
        return icon;
    }

    public HistoryItem setHistoryIcon(Cursor c) {
        this.icon = blob(c, HISTORY_ICON);

        return this;
    }

    public HistoryItem setHistoryIcon(byte[] icon) {
        this.icon = icon;

        return this;
    }

    public HistoryItem putHistoryIcon(ContentValues cv) {
        cv.put(HISTORY_ICON, this.icon);

        return this;
    }

    public boolean isChecked() {
        return this.isChecked;
    }

    public HistoryItem setChecked(boolean isChecked) {
        this.isChecked = isChecked;

        return this;
    }

    public void setChecked() {
        // Toggles the flag, unlike the overload above, which sets a given value and returns the
        // item.
        this.isChecked = !this.isChecked;
    }

    public String getHistoryTeamId() {
        return teamId;
    }

    public HistoryItem setHistoryTeamId(String teamId) {
        this.teamId = teamId;

        return this;
    }

    public HistoryItem setHistoryTeamId(Cursor c) {
        this.teamId = s(c, HISTORY_TEAM_ID);

        return this;
    }

    public HistoryItem putHistoryTeamId(ContentValues cv) {
        cv.put(HISTORY_TEAM_ID, this.teamId);

        return this;
    }

    public String getHistoryInitial() {
        return initial;
    }

    public HistoryItem setHistoryInitial(String initial) {
        this.initial = initial;

        return this;
    }

    public HistoryItem setHistoryInitial(Cursor c) {
        this.initial = s(c, HISTORY_INITIAL);

        return this;
    }

    public HistoryItem putHistoryInitial(ContentValues cv) {
        cv.put(HISTORY_INITIAL, this.initial);

        return this;
    }
}
