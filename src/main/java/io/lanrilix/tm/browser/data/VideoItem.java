/*
 * Maps a video record between a SQLite table, a JSON object and an Android Parcel, and sorts lists
 * of such records. Static helpers create the table and read, upsert and delete rows. Each row is
 * copied field by field through the chained cursor setters and ContentValues putters. The video id
 * acts as the key throughout: the table makes it unique, the upsert matches on it, and equality
 * and hashing use only it. Team and user fields travel through JSON and Parcel but have no table
 * columns, so a round trip through the database drops them.
 */
package io.lanrilix.tm.browser.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import io.lanrilix.tm.browser.base.BaseComparator;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class VideoItem extends TableObject {

    /**
     * The column names below are shared by table creation, queries and the put/set helpers, so
     * renaming one changes the schema and every read and write together.
     */
    public static final String TABLE_NAME = "videos";

    public static final String ROW_ID = "_id";
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_URL = "video_url";
    public static final String VIDEO_TITLE = "video_title";
    public static final String VIDEO_DESCRIPTION = "video_description";
    public static final String VIDEO_CHANNEL_ID = "video_channel_id";
    public static final String VIDEO_CHANNEL_TITLE = "video_channel_title";
    public static final String VIDEO_CHANNEL_THUMBNAIL_URL = "video_channel_thumbnail_url";
    public static final String VIDEO_THUMBNAIL_URL = "video_thumbnail_url";
    public static final String VIDEO_REG_DATE = "video_reg_date";

    /**
     * SQLite row id. It stays 0 for items built from JSON or the no-argument constructor until it
     * is set from a cursor or through setRowId.
     */
    private long id;
    private String videoId;
    private String videoUrl;
    private String title;
    private String description;
    private String thumbnailUrl;
    private String channelId;
    private String channelTitle;
    private String channelThumbnailUrl;
    /**
     * Team and user fields are filled only by the JSON and Parcel constructors or by their
     * setters; no column holds them.
     */
    private String teamId;
    private String teamName;
    private String userId;
    private String userName;
    private String regDate;

    public static void createTableVideos(SQLiteDatabase db) {
        // The not null unique constraint on video_id is what lets insertOrUpdateVideoItem treat
        // the video id as the row's key. Each row also keeps an autoincrement _id that is separate
        // from it.
        String sql = "create table " + TABLE_NAME + " ("
                + ROW_ID + " integer primary key autoincrement, "
                + VIDEO_ID + " text not null unique, "
                + VIDEO_URL + " text, "
                + VIDEO_TITLE + " text, "
                + VIDEO_DESCRIPTION + " text, "
                + VIDEO_CHANNEL_ID + " text, "
                + VIDEO_CHANNEL_TITLE + " text, "
                + VIDEO_CHANNEL_THUMBNAIL_URL + " text, "
                + VIDEO_THUMBNAIL_URL + " text, "
                + VIDEO_REG_DATE + " text) ";

        db.execSQL(sql);
    }

    /*
     * get item methods
     * */
    public static VideoItem getVideoItem(SQLiteDatabase db, String videoId) {
        // Passing null columns selects every column, so each cursor setter finds its column. The
        // limit of "1" caps the result, though the unique video_id already allows at most one
        // match. Returns null when no row matches.
        List<VideoItem> lists = getVideoItems(db, null, VIDEO_ID + " = ?", new String[]{videoId}, null, null, null, "1");
        return (lists.size() > 0) ? lists.get(0) : null;
    }

    /**
     * Any exception is printed and swallowed, and the caller gets whatever rows were built before
     * it, possibly an empty list. Team and user fields are not read.
     */
    public static List<VideoItem> getVideoItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<VideoItem> items = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list comes back.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // Each setter reads its own column from the current row and returns the same item,
                // which lets the chain build one object per row.
                VideoItem item = new VideoItem()
                        .setRowId(cursor)
                        .setVideoId(cursor)
                        .setUrl(cursor)
                        .setTitle(cursor)
                        .setDescription(cursor)
                        .setChannelId(cursor)
                        .setChannelTitle(cursor)
                        .setChannelThumbnailUrl(cursor)
                        .setRegDate(cursor)
                        .setThumbnailUrl(cursor);

                items.add(item);
                // Advancing is the only way the loop reaches isAfterLast; without this call the
                // loop would never leave the first row.
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    public static boolean insertOrUpdateVideoItem(SQLiteDatabase db, VideoItem item) {
        try {
            ContentValues values = new ContentValues();
            // The row id is not put, so an insert lets SQLite assign _id and an update leaves the
            // existing _id unchanged.
            item.putVideoId(values)
                    .putTitle(values)
                    .putUrl(values)
                    .putDescription(values)
                    .putChannelId(values)
                    .putChannelTitle(values)
                    .putChannelThumbnailUrl(values)
                    .putRegDate(values)
                    .putThumbnailUrl(values);

            // Updates first, matching on video_id; zero affected rows means no such video is
            // stored yet, so the same values are inserted instead. Example: saving an item whose
            // id is already stored updates one row and returns true without inserting. insert
            // returns -1 on a constraint failure, such as a null video id against the not null
            // column, and that becomes false.
            if (db.update(TABLE_NAME, values, VIDEO_ID + " =? ", new String[]{"" + item.getVideoId()}) == 0) {
                return db.insert(TABLE_NAME, null, values) != -1;
            }
            return true;
        } catch (Exception e) {
            // Failures are logged with the item's title and reported as false rather than thrown.
            LogUtil.log("DB Insert Error !!!! " + item.getTitle());
            LogUtil.log(e.getMessage());

            return false;
        }
    }

    public static boolean deleteVideoItem(SQLiteDatabase db, VideoItem item) {
        try {
            // Returns true whenever the statement runs, including when no row had this video id,
            // because the count of deleted rows is not checked.
            db.delete(TABLE_NAME, VIDEO_ID + " = ? ", new String[]{"" + item.getVideoId()});
            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    public static boolean deleteAllVideoItems(SQLiteDatabase db) {
        try {
            // A null where clause deletes every row but keeps the table.
            db.delete(TABLE_NAME, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rebuilds items passed between components through the VideoItem(Parcel) constructor.
     */
    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    public VideoItem() {
    }

    /**
     * Copies the JSON keys into the matching fields. The row id is not among them and stays 0.
     * What an absent key yields depends on Util.optString.
     */
    public VideoItem(JSONObject json) {
        videoId = Util.optString(json, "idx");
        videoUrl = Util.optString(json, "url");
        title = Util.optString(json, "title");
        thumbnailUrl = Util.optString(json, "thumbnailurl");
        description = Util.optString(json, "description");
        channelId = Util.optString(json, "channelid");
        channelTitle = Util.optString(json, "channeltitle");
        channelThumbnailUrl = Util.optString(json, "channelthumbnailurl");
        teamId = Util.optString(json, "groupidx");
        teamName = Util.optString(json, "groupname");
        regDate = Util.optString(json, "creatdate");
        userId = Util.optString(json, "creatorid");
        userName = Util.optString(json, "creatorname");
    }

    public VideoItem(Parcel in) {
        // The superclass state is read first because writeToParcel writes it first. Every read
        // after it must follow the exact write order, which places description after the channel
        // fields rather than in field declaration order.
        super(in);

        id = in.readLong();
        videoId = in.readString();
        videoUrl = in.readString();
        title = in.readString();
        channelId = in.readString();
        channelTitle = in.readString();
        channelThumbnailUrl = in.readString();
        description = in.readString();
        thumbnailUrl = in.readString();
        regDate = in.readString();
        teamId = in.readString();
        teamName = in.readString();
        userId = in.readString();
        userName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // same order as read in VideoItem(Parcel)
        dest.writeLong(id);
        // Adding a field means adding a write here and a read at the same position in the Parcel
        // constructor; otherwise every later field shifts.
        dest.writeString(videoId);
        dest.writeString(videoUrl);
        dest.writeString(title);
        dest.writeString(channelId);
        dest.writeString(channelTitle);
        dest.writeString(channelThumbnailUrl);
        dest.writeString(description);
        dest.writeString(thumbnailUrl);
        dest.writeString(regDate);
        dest.writeString(teamId);
        dest.writeString(teamName);
        dest.writeString(userId);
        dest.writeString(userName);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the video id, so a stored item and one parsed from JSON with the same
        // id are equal even when their titles or row ids differ. Two items with null ids are also
        // equal.
        return (o instanceof VideoItem)
                && (videoId == null ? ((VideoItem) o).videoId == null : videoId.equals(((VideoItem) o).videoId));
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal video ids give equal hashes, and a null id hashes to 0.
        return videoId == null ? 0 : videoId.hashCode();
    }

    public long getRowId() {
        return id;
    }

    public VideoItem setRowId(long id) {
        this.id = id;
        return this;
    }

    public VideoItem setRowId(Cursor cursor) {
        id = l(cursor, ROW_ID);
        return this;
    }

    public VideoItem putRowId(ContentValues values) {
        values.put(ROW_ID, id);
        return this;
    }

    public String getVideoId() {
        return videoId;
    }

    public VideoItem setVideoId(Cursor cursor) {
        videoId = s(cursor, VIDEO_ID);
        return this;
    }

    public VideoItem setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public VideoItem putVideoId(ContentValues values) {
        values.put(VIDEO_ID, videoId);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public VideoItem setTitle(Cursor cursor) {
        title = s(cursor, VIDEO_TITLE);
        return this;
    }

    public VideoItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public VideoItem putTitle(ContentValues values) {
        values.put(VIDEO_TITLE, title);
        return this;
    }

    public String getUrl() {
        return videoUrl;
    }

    public VideoItem setUrl(Cursor cursor) {
        videoUrl = s(cursor, VIDEO_URL);
        return this;
    }

    public VideoItem setUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    public VideoItem putUrl(ContentValues values) {
        values.put(VIDEO_URL, videoUrl);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public VideoItem setDescription(Cursor cursor) {
        description = s(cursor, VIDEO_DESCRIPTION);
        return this;
    }

    public VideoItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public VideoItem putDescription(ContentValues values) {
        values.put(VIDEO_DESCRIPTION, description);
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public VideoItem setChannelId(Cursor cursor) {
        channelId = s(cursor, VIDEO_CHANNEL_ID);
        return this;
    }

    public VideoItem setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public VideoItem putChannelId(ContentValues values) {
        values.put(VIDEO_CHANNEL_ID, channelId);
        return this;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public VideoItem setChannelTitle(Cursor cursor) {
        channelTitle = s(cursor, VIDEO_CHANNEL_TITLE);
        return this;
    }

    public VideoItem setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
        return this;
    }

    public VideoItem putChannelTitle(ContentValues values) {
        values.put(VIDEO_CHANNEL_TITLE, channelTitle);
        return this;
    }

    public String getChannelThumbnailUrl() {
        return channelThumbnailUrl;
    }

    public VideoItem setChannelThumbnailUrl(Cursor cursor) {
        channelThumbnailUrl = s(cursor, VIDEO_CHANNEL_THUMBNAIL_URL);
        return this;
    }

    public VideoItem setChannelThumbnailUrl(String channelThumbnailUrl) {
        this.channelThumbnailUrl = channelThumbnailUrl;
        return this;
    }

    public VideoItem putChannelThumbnailUrl(ContentValues values) {
        values.put(VIDEO_CHANNEL_THUMBNAIL_URL, channelThumbnailUrl);
        return this;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public VideoItem setThumbnailUrl(Cursor cursor) {
        thumbnailUrl = s(cursor, VIDEO_THUMBNAIL_URL);
        return this;
    }

    public VideoItem setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        return this;
    }

    public VideoItem putThumbnailUrl(ContentValues values) {
        values.put(VIDEO_THUMBNAIL_URL, thumbnailUrl);
        return this;
    }

    public String getRegDate() {
        return regDate;
    }

    public VideoItem setRegDate(Cursor cursor) {
        regDate = s(cursor, VIDEO_REG_DATE);
        return this;
    }

    public VideoItem setRegDate(String regDate) {
        this.regDate = regDate;
        return this;
    }

    public VideoItem putRegDate(ContentValues values) {
        values.put(VIDEO_REG_DATE, regDate);
        return this;
    }

    public String getTeamId() {
        return teamId;
    }

    public VideoItem setTeamId(String teamId) {
        this.teamId = teamId;
        return this;
    }

    public String getTeamName() {
        return teamName;
    }

    public VideoItem setTeamName(String teamName) {
        this.teamName = teamName;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public VideoItem setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public VideoItem setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    /*
     * Comparators
     * */
    public static VideoComparator VIDEO_TITLE_ASC = new VideoTitleComparator(true);
    /**
     * Shared comparator instances: the title pair orders by title and the register pair by row id,
     * each built with the ascending flag given to its constructor.
     */
    public static VideoComparator VIDEO_TITLE_DESC = new VideoTitleComparator(false);
    public static VideoComparator VIDEO_REG_ASC = new VideoRegisterComparator(true);
    public static VideoComparator VIDEO_REG_DESC = new VideoRegisterComparator(false);

    public static class VideoComparator extends BaseComparator implements Comparator<VideoItem> {

        public VideoComparator(boolean ascending) {
            super(ascending);
        }

        /**
         * Orders by row id, which autoincrement raises with each insert, so stored rows follow
         * insertion order; items that were never stored all have row id 0.
         */
        protected final int comparePId(VideoItem lhs, VideoItem rhs) {
            return compareLong(lhs.getRowId(), rhs.getRowId(), false);
        }

        protected final int compareTitle(VideoItem lhs, VideoItem rhs) {
            return compareString(lhs.getTitle(), rhs.getTitle(), false);
        }

        @Override
        public int compare(VideoItem lhs, VideoItem rhs) {
            // Null items sort after non-null ones: a null lhs returns 1 and a null rhs returns -1.
            // Any other pair gives 0, which the subclasses take as the signal to compare by their
            // own key.
            if (lhs == null && rhs != null) {
                return 1;
            } else if (rhs == null && lhs != null) {
                return -1;
            }

            // Used on its own, this comparator treats all non-null items as equal.
            return 0;
        }
    }

    private static class VideoTitleComparator extends VideoComparator {

        public VideoTitleComparator(boolean ascending) {
            super(ascending);
        }

        @Override
        public int compare(VideoItem lhs, VideoItem rhs) {
            // A nonzero result means exactly one side is null, and that ordering wins before
            // titles are compared.
            int r = super.compare(lhs, rhs);
            if (r != 0)
                return r;

            return compareTitle(lhs, rhs);
        }
    }

    private static class VideoRegisterComparator extends VideoComparator {

        public VideoRegisterComparator(boolean ascending) {
            super(ascending);
        }

        @Override
        public int compare(VideoItem lhs, VideoItem rhs) {
            int r = super.compare(lhs, rhs);
            if (r != 0)
                return r;

            // Ties left by the null check are broken by row id, not by the regDate field.
            return comparePId(lhs, rhs);
        }
    }
}
