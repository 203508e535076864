/*
 * Holds one feed entry that can travel between Android components as a Parcelable, with a team id,
 * a registration date, an int type and four optional payload items. The Parcel constructor and
 * writeToParcel must handle the fields in the same order, after the TableObject part. Two items
 * are equal when their feedId matches, and hashCode follows the same rule. Nested comparators
 * order feed lists, putting null entries after non-null ones and comparing the rest by
 * registration date.
 */
package io.lanrilix.tm.browser.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.lanrilix.tm.browser.base.BaseComparator;

import java.util.Comparator;

public class FeedingItem extends TableObject {
    /**
     * Creator for Parcel round trips; createFromParcel hands the parcel to the constructor below,
     * which reads the fields back.
     */
    public static final Parcelable.Creator<FeedingItem> CREATOR = new Parcelable.Creator<FeedingItem>() {
        @Override
        public FeedingItem createFromParcel(Parcel in) {
            return new FeedingItem(in);
        }

        @Override
        public FeedingItem[] newArray(int size) {
            return new FeedingItem[size];
        }
    };

    /**
     * Values for the type field, stored and parceled as a plain int; the setters do not tie a type
     * to the payload that is set.
     */
    public static final int TYPE_VIDEO = 0x00;
    public static final int TYPE_BOOKMARK = 0x01;
    public static final int TYPE_READING = 0x02;
    public static final int TYPE_MEMO = 0x03;

    private String feedId;
    private String teamId;
    private int type;
    private String regDate;
    private VideoItem videoItem;
    private BookmarkItem bookmarkItem;
    private ReadingItem readingItem;
    private MemoItem memoItem;

    /**
     * Shared comparator instances; the flag only goes to the BaseComparator constructor.
     */
    public static FeedComparator FEED_REG_DATE_ASC = new FeedRegDateComparator(true);
    public static FeedComparator FEED_REG_DATE_DESC = new FeedRegDateComparator(false);

    public FeedingItem() {
        super();
    }

    public FeedingItem(Parcel in) {
        // The base class writes its data first in writeToParcel, so it must read first here before
        // this class's fields.
        super(in);

        this.feedId = in.readString();
        this.type = in.readInt();
        this.teamId = in.readString();
        this.regDate = in.readString();
        this.videoItem = in.readParcelable(VideoItem.class.getClassLoader());
        this.bookmarkItem = in.readParcelable(BookmarkItem.class.getClassLoader());
        this.readingItem = in.readParcelable(ReadingItem.class.getClassLoader());
        this.memoItem = in.readParcelable(MemoItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Same order as read in FeedingItem(Parcel)
        dest.writeString(this.feedId);
        dest.writeInt(this.type);
        dest.writeString(this.teamId);
        dest.writeString(this.regDate);
        // A null payload is written as a null marker and read back as null, so items that have
        // only one payload round trip unchanged.
        dest.writeParcelable(this.videoItem, 0);
        dest.writeParcelable(this.bookmarkItem, 0);
        dest.writeParcelable(this.readingItem, 0);
        dest.writeParcelable(this.memoItem, 0);
    }

    @Override
    public boolean equals(Object o) {
        // Identity rests on feedId alone, so two items whose feedId is null are equal, and
        // TextUtils.equals handles either side being null.
        return o instanceof FeedingItem && TextUtils.equals(this.feedId, ((FeedingItem) o).feedId);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null feedId hashes to 0 and equal ids give equal hashes.
        return feedId == null ? 0 : feedId.hashCode();
    }

    public String getFeedId() {
        return feedId;
    }

    public FeedingItem setFeedId(String feedId) {
        this.feedId = feedId;

        return this;
    }

    public String getTeamId() {
        return teamId;
    }

    public FeedingItem setTeamId(String teamId) {
        this.teamId = teamId;

        return this;
    }

    public int getType() {
        return type;
    }

    public FeedingItem setType(int type) {
        this.type = type;

        return this;
    }

    public String getRegDate() {
        return regDate;
    }

    public FeedingItem setRegDate(String regDate) {
        this.regDate = regDate;

        return this;
    }

    public VideoItem getVideoItem() {
        return videoItem;
    }

    public FeedingItem setVideoItem(VideoItem videoItem) {
        this.videoItem = videoItem;

        return this;
    }

    public BookmarkItem getBookmarkItem() {
        return bookmarkItem;
    }

    public FeedingItem setBookmarkItem(BookmarkItem bookmarkItem) {
        this.bookmarkItem = bookmarkItem;

        return this;
    }

    public ReadingItem getReadingItem() {
        return readingItem;
    }

    public FeedingItem setReadingItem(ReadingItem readingItem) {
        this.readingItem = readingItem;

        return this;
    }

    public MemoItem getMemoItem() {
        return memoItem;
    }

    public FeedingItem setMemoItem(MemoItem memoItem) {
        this.memoItem = memoItem;

        return this;
    }

    /**
     * Base ordering that only separates null from non-null: a null lhs returns 1, so it sorts
     * after a non-null rhs. Two nulls, or two non-null items, give 0, which subclasses refine.
     */
    public static class FeedComparator extends BaseComparator implements Comparator<FeedingItem> {
        public FeedComparator(boolean isAscending) {
            super(isAscending);
        }

        @Override
        public int compare(FeedingItem lhs, FeedingItem rhs) {
            if (lhs == null && rhs != null) {
                return 1;
            }

            if (rhs == null && lhs != null) {
                return -1;
            }

            return 0;
        }
    }

    private static class FeedRegDateComparator extends FeedComparator {
        public FeedRegDateComparator(boolean isAscending) {
            super(isAscending);
        }

        @Override
        public int compare(FeedingItem lhs, FeedingItem rhs) {
            // A non-zero result means exactly one side was null, and that result is returned
            // unchanged; two nulls compare equal.
            int result = super.compare(lhs, rhs);
            if (result != 0 || lhs == null) {
                return result;
            }

            // Here result is 0 and lhs is non-null, so rhs is non-null too: a null rhs would have
            // made super return -1.
            return compareString(lhs.getRegDate(), rhs.getRegDate(), false);
        }
    }
}
