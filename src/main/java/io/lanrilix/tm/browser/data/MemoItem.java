/*
 * Holds one memo posted to a team, built from a server JSON record, set through chained setters,
 * or restored from a Parcel. Parcel reads and writes handle the TableObject part first and then
 * the memo fields in one fixed order. Two static comparators put null entries last and order the
 * rest by memo id, and equality also rests on the memo id alone.
 */
package io.lanrilix.tm.browser.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.lanrilix.tm.browser.base.BaseComparator;
import io.lanrilix.tm.browser.common.Util;

import java.util.Comparator;

import org.json.JSONObject;

public class MemoItem extends TableObject {

    /**
     * Set to -1 when the server record has an empty or missing idx.
     */
    private int    memoId;
    private String    memo;
    private String    teamId;
    private String    teamName;
    private String    userId;
    private String    userName;
    private String    userProfile;
    private String  regDate;


    public MemoItem() {}
    
    /**
     * Reads each field with Util.optString. An empty idx gives memoId -1, but a non-numeric idx
     * makes parseInt throw out of the constructor, since nothing here catches it.
     */
    public MemoItem(JSONObject item) {
        String strId = Util.optString(item, "idx");
        memoId = (TextUtils.isEmpty(strId)) ? -1 : Integer.parseInt(strId);
        teamId = Util.optString(item, "groupidx");
        teamName = Util.optString(item, "groupname");
        memo = Util.optString(item, "memo");
        userProfile = Util.optString(item, "profileurl");
        userId = Util.optString(item, "creatorid");
        userName = Util.optString(item, "creatorname");
        regDate = Util.optString(item, "createdate");
    }

    public int getMemoId() {
        return memoId;
    }

    public MemoItem setMemoId(int memoId) {
        this.memoId = memoId;
        return this;
    }

    public String getMemo() {
        return memo;
    }

    public MemoItem setMemo(String memo) {
        this.memo = memo;
        return this;
    }

    public String getTeamId() {
        return teamId;
    }

    public MemoItem setTeamId(String teamId) {
        this.teamId = teamId;
        return this;
    }

    public String getTeamName() {
        return teamName;
    }

    public MemoItem setTeamName(String teamName) {
        this.teamName = teamName;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public MemoItem setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public MemoItem setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getUserProfile() {
        return userProfile;
    }

    public MemoItem setUserProfile(String userProfile) {
        this.userProfile = userProfile;
        return this;
    }

    public String getRegDate() {
        return regDate;
    }

    public MemoItem setRegDate(String regDate) {
        this.regDate = regDate;
        return this;
    }

    /**
     * super(in) must come first because writeToParcel writes the TableObject part before the memo
     * fields, and the field reads below must follow that same write order.
     */
    public MemoItem(Parcel in) {
        super(in);
        memoId          = in.readInt();
        memo        = in.readString();
        teamId   = in.readString();
        teamName       = in.readString();
        userId      = in.readString();
        userName   = in.readString();
        userProfile     =  in.readString();
        regDate    = in.readString();
    }

    public static final Parcelable.Creator<MemoItem> CREATOR = new Parcelable.Creator<MemoItem>() {
        @Override
        public MemoItem createFromParcel(Parcel source) {
            return new MemoItem(source);
        }

        @Override
        public MemoItem[] newArray(int size) {
            return new MemoItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(memoId);
        parcel.writeString(memo);
        parcel.writeString(teamId);
        parcel.writeString(teamName);
        parcel.writeString(userId);
        parcel.writeString(userName);
        parcel.writeString(userProfile);
        parcel.writeString(regDate);
    }

    /**
     * Both comparators order non-null memos by memo id through MemoDateComparator; only the flag
     * passed to BaseComparator differs between them.
     */
    public static MemoComparator COMPARATOR_DATE_ASC = new MemoDateComparator(true);
    public static MemoComparator COMPARATOR_DATE_DESC = new MemoDateComparator(false);

    /**
     * Base ordering that only places nulls: a null item sorts after a non-null one, and every
     * other pair compares as 0 so that subclasses decide the real order.
     */
    public static class MemoComparator extends BaseComparator implements Comparator<MemoItem> {

        public MemoComparator(boolean isAsc) {
            super(isAsc);
        }

        protected final int compareId(MemoItem item1, MemoItem item2) {
            return compareInt(item1.getMemoId(), item2.getMemoId(), false);
        }

        @Override
        public int compare(MemoItem item1, MemoItem item2) {
            // Example: compare(null, memo) returns 1 and compare(memo, null) returns -1, so nulls
            // end up last; two nulls or two memos return 0.
            if (item1 == null && item2 != null) return 1;
            if (item2 == null && item1 != null) return -1;

            return 0;
        }
    }

    private static class MemoDateComparator extends MemoComparator {
        public MemoDateComparator(boolean isAsc) {
            super(isAsc);
        }

        @Override
        public int compare(MemoItem item1, MemoItem item2) {
            int result =  super.compare(item1, item2);

            // A non-zero result means exactly one item is null, and a zero result with item1 null
            // means both are null. Past this check both items are non-null, so reading their ids
            // cannot hit a null.
            if (result != 0 || item1 == null) return result;

            return compareInt(item1.getMemoId(), item2.getMemoId(), false);
        }
    }

    /**
     * Equality depends only on memoId, so two memos with the same id but different text or authors
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MemoItem) {
            return memoId == ((MemoItem)o).memoId;
        }
        return false;
    }
}
