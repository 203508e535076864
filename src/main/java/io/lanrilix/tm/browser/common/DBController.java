/*
 * Opens the SQLite file browser.db at version 1 and forwards each data operation to static helpers
 * on the item classes, passing the writable database. onCreate runs once, when the file is first
 * created, and asks each item class to create its table. Apart from the sqlite_sequence query in
 * getNextDBId and the update in updateQuickItem, the SQL lives in the item classes. Callers
 * construct one controller and call its methods in any order, because each method opens the
 * database on demand.
 */
package io.lanrilix.tm.browser.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.data.BrowserItem;
import io.lanrilix.tm.browser.data.FavoriteItem;
import io.lanrilix.tm.browser.data.HistoryItem;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.data.ReadingItem;
import io.lanrilix.tm.browser.data.VideoItem;

import java.util.List;

/**
 * The app's database. Tabs and history carry a team id; the other tables hold the private
 * space only.
 */
public class DBController extends SQLiteOpenHelper {

    public DBController(Context context) {
        // Version 1: a fresh file is built by onCreate, and only a higher number here would send
        // existing files through onUpgrade.
        super(context, "browser.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BookmarkItem.createTableBookmarks(db);
        BrowserItem.createTableBrowserItems(db);
        FavoriteItem.createTableFavorite(db);
        HistoryItem.createTableHistory(db);
        MemberItem.createTableMember(db);
        ReadingItem.createTableReadings(db);
        VideoItem.createTableVideos(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * SQLiteOpenHelper keeps the database open after the first call and returns the same object,
     * so calling this in every method costs only a check.
     */
    private SQLiteDatabase db() {
        return getWritableDatabase();
    }

    /**
     * The _id the next row inserted into table will get.
     */
    public long getNextDBId(String table) {
        // sqlite_sequence has a row for a table only after an AUTOINCREMENT table has had its
        // first insert, and seq then holds the largest id given out; for example seq 41 gives 42.
        // When there is no row the result is 1. The value is only a guess at call time, because an
        // insert made in between takes that id first.
        try (Cursor c = db().rawQuery("select seq from sqlite_sequence where name = ?", new String[]{table})) {
            return c.moveToFirst() ? c.getLong(0) + 1 : 1;
        }
    }

    // tabs, in tab order
    public List<BrowserItem> getBrowserItems() {
        // Ties in tab order fall back to row id, so tabs with equal order stay in insert order.
        return BrowserItem.getBrowserItems(db(), null, null, null, null, null, BrowserItem.BROWSER_ORDER + ", " + BrowserItem.ROW_ID, null);
    }

    public List<BrowserItem> getBrowserItemsByTeam(String teamId) {
        return BrowserItem.getBrowserItesByTeam(db(), teamId);
    }

    public boolean insertOrUpdateBrowserItem(BrowserItem item) {
        return BrowserItem.insertOrUpdateBrowserItem(db(), item);
    }

    public boolean updateBrowser(BrowserItem item) {
        return BrowserItem.updateBrowser(db(), item);
    }

    public boolean deleteBrowserItem(BrowserItem item) {
        return BrowserItem.deleteBrowserItem(db(), item);
    }

    public boolean deleteAllBrowserItems() {
        return BrowserItem.deleteAllBrowserItems(db());
    }

    // history, newest first
    public List<HistoryItem> getHistoryItems() {
        return HistoryItem.getHistoryItems(db(), null, null, null, null, null, HistoryItem.HISTORY_AT + " desc", null);
    }

    public List<HistoryItem> getHistoryItemsByTeam(String teamId) {
        // The team id is passed as a bound parameter and sorted newest first, the same as
        // getHistoryItems.
        return HistoryItem.getHistoryItems(db(), null, HistoryItem.HISTORY_TEAM_ID + " = ?", new String[]{teamId}, null, null, HistoryItem.HISTORY_AT + " desc", null);
    }

    public boolean insertOrUpdateHistoryItem(HistoryItem item) {
        return HistoryItem.insertOrUpdateHistoryItem(db(), item);
    }

    public boolean deleteAllHistoryItems() {
        return HistoryItem.deleteAllHistoryItems(db());
    }

    public FavoriteItem getFavoriteItem(String url) {
        return FavoriteItem.getFavoriteItem(db(), url);
    }

    public boolean insertOrUpdateFavoriteItem(FavoriteItem item) {
        return FavoriteItem.insertOrUpdateFavoriteItem(db(), item);
    }

    public List<BookmarkItem> getBookmarkItems() {
        // Every bookmark in every folder; with no order given, rows come back in whatever order
        // SQLite returns.
        return BookmarkItem.getBookmarkItems(db(), null, null, null, null, null, null, null);
    }

    public List<BookmarkItem> getBookmarkItemsByFolders(String parentIdx) {
        return BookmarkItem.getBookmarkItemsByFolders(db(), parentIdx);
    }

    // quick marks, in creation order
    public List<BookmarkItem> getQuickmarkItems() {
        // The quick flag is compared with the text "1" bound as a parameter; ordering by ascending
        // row id gives the creation order.
        return BookmarkItem.getBookmarkItems(db(), null, BookmarkItem.BOOKMARK_QUICK + " = ?", new String[]{"1"}, null, null, BookmarkItem.ROW_ID, null);
    }

    public boolean insertOrUpdateBookmarkItem(BookmarkItem item) {
        return BookmarkItem.insertOrUpdateBookmarkItem(db(), item);
    }

    /**
     * Writes only the quick-mark flag.
     */
    public boolean updateQuickItem(BookmarkItem item) {
        ContentValues cv = new ContentValues();
        item.putQuick(cv);
        // Rows are matched by bookmark id rather than row id; the result is true when at least one
        // row changed and false when no bookmark has that id.
        return db().update(BookmarkItem.TABLE_NAME, cv, BookmarkItem.BOOKMARK_ID + " = ?", new String[]{item.getBookmarkId()}) > 0;
    }

    public boolean deleteBookmarkItem(BookmarkItem item) {
        return BookmarkItem.deleteBookmarkItem(db(), item);
    }

    // readings, newest first
    public List<ReadingItem> getReadingItems() {
        return ReadingItem.getReadingItems(db(), null, null, null, null, null, ReadingItem.READING_AT + " desc", null);
    }

    public boolean insertOrUpdateReadingItem(ReadingItem item) {
        return ReadingItem.insertOrUpdateReadingItem(db(), item);
    }

    public boolean deleteReadingItem(ReadingItem item) {
        return ReadingItem.deleteReadingItem(db(), item);
    }

    // videos, newest first
    public List<VideoItem> getVideoItems() {
        // Newest here means the most recently inserted row by row id, not a stored timestamp.
        return VideoItem.getVideoItems(db(), null, null, null, null, null, VideoItem.ROW_ID + " desc", null);
    }

    public boolean insertOrUpdateVideoItem(VideoItem item) {
        return VideoItem.insertOrUpdateVideoItem(db(), item);
    }

    public boolean deleteVideoItem(VideoItem item) {
        return VideoItem.deleteVideoItem(db(), item);
    }

    /**
     * The signed-in user's row (stored under the private team id), or null.
     */
    public MemberItem getMyInfo() {
        return MemberItem.getMemberItem(db(), Common.TMBR_PRIVATE_TEAM_ID);
    }

    public boolean insertOrUpdateMemberItem(MemberItem item) {
        return MemberItem.insertOrUpdateMemberItem(db(), item);
    }

    public boolean deleteAllMemberItem() {
        return MemberItem.deleteAllMemberItems(db());
    }
}
