/*
 * Maps a team member between a local SQLite table, a server JSON record and an Android Parcel.
 * Static helpers create the member table, read rows into items through a chain of cursor-based
 * setters, and upsert an item by first updating the row that matches its member id, inserting only
 * when no row changed. Each stored column has a paired set-from-Cursor setter and
 * put-into-ContentValues method, so a new column needs an entry in the create SQL, the read chain
 * and the upsert chain. teamId and role come only from JSON, a Parcel or their setters and have no
 * table column, while the profile bytes travel only through the table.
 */
package io.lanrilix.tm.browser.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MemberItem extends TableObject {

    public static final String TABLE_NAME     = "member";

    /**
     * Column names shared by the create SQL, the cursor setters and the ContentValues puts; ROW_ID
     * keeps Android's _id name for the autoincrement key.
     */
    public static final String ROW_ID         = "_id";
    public static final String MEMBER_ID      = "member_id";
    public static final String MEMBER_NAME    = "member_name";
    public static final String MEMBER_EMAIL   = "member_email";
    public static final String MEMBER_GRADE   = "member_grade";
    public static final String MEMBER_PROFILE = "member_profile";
    public static final String MEMBER_PROFILE_URL = "member_profile_url";
    public static final String MEMBER_STATUS  = "member_status";
    public static final String MEMBER_MASTER  = "member_master";
    public static final String MEMBER_REG_DATE = "member_reg_date";
    public static final String MEMBER_MODI_DATE = "member_modi_date";
    public static final String MEMBER_TEAM_ID = "member_team_id";
    public static final String MEMBER_WAIT    = "member_wait";

    /**
     * Must run before any query or upsert, and running it again on an existing table makes execSQL
     * throw because the SQL has no IF NOT EXISTS. member_id is unique and not null, so the update
     * in insertOrUpdateMemberItem can match at most one row; master and wait are stored as 0/1
     * integers and the profile image as a BLOB.
     */
    public static void createTableMember(SQLiteDatabase db) {
        
        String sql = "create table " + TABLE_NAME +" ("
                + ROW_ID + " integer primary key autoincrement, "
                + MEMBER_ID + " text not null unique, "
                + MEMBER_NAME + " text, "
                + MEMBER_EMAIL + " text, "
                + MEMBER_GRADE + " text, "
                + MEMBER_PROFILE_URL + " text, "
                + MEMBER_STATUS + " integer, "
                + MEMBER_REG_DATE + " text, "
                + MEMBER_MODI_DATE + " text, "
                + MEMBER_MASTER + " integer, "
                + MEMBER_WAIT + " integer, "
                + MEMBER_PROFILE + " BLOB" + ") ";
        
        db.execSQL(sql);
    }
    
    /**
     * Passes a limit of "1" and returns null when the lookup finds no row or fails, because
     * getMemberItems then returns an empty list.
     */
    public static MemberItem getMemberItem(SQLiteDatabase db, String memberId) {
        String selection = MEMBER_ID + " = ?";
        String[] selectionArgs = { memberId };

        List<MemberItem> results = getMemberItems(db, null, selection, selectionArgs, null, null, null, "1");
        return (results.size() > 0) ? results.get(0) : null;
    }

    /**
     * Forwards its arguments unchanged to SQLiteDatabase.query and builds one MemberItem per row.
     * Any exception is printed and the list built so far is returned, so callers get an empty or
     * partial list but never null.
     */
    public static List<MemberItem> getMemberItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        
        List<MemberItem> results = new ArrayList<MemberItem>();
        
        // try-with-resources closes the cursor even when reading a row throws; on an empty result
        // moveToFirst leaves the cursor after the last row, so the loop body never runs.
        try (Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
            cursor.moveToFirst(); // 처음으로 이동
            while (!cursor.isAfterLast()) { // 끝값이 아니면
                results.add( new MemberItem()
                        .setRowId(cursor)
                        .setMemberId(cursor)
                        .setName(cursor)
                        .setEmail(cursor)
                        .setProfile(cursor)
                        .setProfileUrl(cursor)
                        .setStatus(cursor)
                        .setMaster(cursor)
                        .setWaitMember(cursor)
                        .setRegDate(cursor)
                        .setGrade(cursor)
                        .setModiDate(cursor)
                        );
                
                // Without this step isAfterLast never becomes true and the loop keeps adding
                // copies of the same row.
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Upserts by member id. The row id is never put into the values, so an insert gets a fresh
     * autoincrement _id and an update keeps the existing one. Returns false only when an exception
     * reaches the catch, after logging the member name and the message.
     */
    public static boolean insertOrUpdateMemberItem(SQLiteDatabase db, MemberItem item) {
        try {
            ContentValues cv = new ContentValues();
            item.putMemberId(cv)
                .putName(cv)
                .putEmail(cv)
                    .putProfile(cv)
                    .putProfileUrl(cv)
                .putStatus(cv)
                .putMaster(cv)
                    .putRegDate(cv)
                    .putGrade(cv)
                    .putWaitMember(cv)
                .putModiDate(cv);
           
            // update returns the number of rows changed, and 0 means no row has this member id
            // yet, so the same values are inserted. Example: the first save of id "a" updates 0
            // rows and inserts, and the next save updates 1 row and skips the insert.
            if (db.update(MemberItem.TABLE_NAME, cv, MemberItem.MEMBER_ID + " =? ", new String[] { item.getMemberId() }) == 0) {
                db.insert(MemberItem.TABLE_NAME, null, cv);
            }
            
            return true;
        } catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + item.getName());
            LogUtil.log(e.getMessage());
            return false;
        }
    }

    public static boolean deleteAllMemberItems(SQLiteDatabase db) {
        try {
            // A null where-clause removes every row but keeps the table, so no new create call is
            // needed afterwards.
            db.delete(TABLE_NAME, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Mirrors the _id column; it is filled from a cursor or a Parcel but is never written back by
     * the upsert.
     */
    private long    id;
    private String    memberId;
    private String    name, email;
    private String    grade;
    private int        status;
    private byte[]    profile;
    private String  profileUrl;
    /**
     * master and waitMember are booleans in memory and 0/1 integers in both the table and the
     * Parcel.
     */
    private boolean    master;
    private String    regDate;
    private String  modiDate;
    /**
     * teamId and role have no column in the member table, so they are lost on a save and load
     * round trip through the database.
     */
    private String  teamId;
    private String  role;
    private boolean waitMember;

    public MemberItem() {
        waitMember = false;
    }
    
    public long getRowId() {
        return id;
    }

    public MemberItem setRowId(Cursor cursor) {
        this.id = l(cursor, ROW_ID);
        return this;
    }

    public MemberItem setRowId(long id) {
        this.id = id;
        return this;
    }

    public MemberItem putRowId(ContentValues cv) {
        cv.put(ROW_ID, id);
        return this;
    }
  
    public String getMemberId() {
        return memberId;
    }

    public MemberItem setMemberId(Cursor cursor) {
        this.memberId = s(cursor, MEMBER_ID);
        return this;
    }
    
    public MemberItem setMemberId(String memberId) {
        this.memberId = memberId;
        return this;
    }
    
    public MemberItem putMemberId(ContentValues cv) {
        cv.put(MEMBER_ID, memberId);
        return this;
    }
    
    public String getName() {
        return name;
    }

    public MemberItem setName(Cursor cursor) {
        this.name = s(cursor, MEMBER_NAME);
        return this;
    }

    public MemberItem setName(String name) {
        this.name = name;
        return this;
    }
    
    public MemberItem putName(ContentValues cv) {
        cv.put(MEMBER_NAME, name);
        return this;
    }
    
    public String getEmail() {
        return email;
    }

    public MemberItem setEmail(Cursor cursor) {
        this.email = s(cursor, MEMBER_EMAIL);
        return this;
    }

    public MemberItem setEmail(String email) {
        this.email = email;
        return this;
    }
    
    public MemberItem putEmail(ContentValues cv) {
        cv.put(MEMBER_EMAIL, email);
        return this;
    }

    public String getGrade() {
        return grade;
    }

    public MemberItem setGrade(String grade) {
        this.grade = grade;
        return this;
    }

    public MemberItem setGrade(Cursor cursor) {
        this.grade = s(cursor, MEMBER_GRADE);
        return this;
    }

    public MemberItem putGrade(ContentValues cv) {
        cv.put(MEMBER_GRADE, grade);
        return this;
    }    
    
    public int getStatus() {
        return status;
    }

    public MemberItem setStatus(Cursor cursor) {
        this.status = i(cursor, MEMBER_STATUS);
        return this;
    }

    public MemberItem setStatus(int status) {
        this.status = status;
        return this;
    }   
    
    public MemberItem putStatus(ContentValues cv) {
        cv.put(MEMBER_STATUS, status);
        return this;
    }     
    
    public byte[] getProfile() {
        return profile;
    }
    
    public MemberItem setProfile(Cursor cursor) {
        this.profile = blob(cursor, MEMBER_PROFILE);
        return this;
    }

    public MemberItem setProfile(byte[] profile) {
        this.profile = profile;
        return this;
    }
    
    public MemberItem putProfile(ContentValues cv) {
        cv.put(MEMBER_PROFILE, profile);
        return this;
    }
    
    public String getProfileUrl() {
        return profileUrl;
    }
    
    public MemberItem setProfileUrl(Cursor cursor) {
        this.profileUrl = s(cursor, MEMBER_PROFILE_URL);
        return this;
    }

    public MemberItem setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
        return this;
    }
    
    public MemberItem putProfileUrl(ContentValues cv) {
        cv.put(MEMBER_PROFILE_URL, profileUrl);
        return this;
    }
    
    public boolean isMaster() {
        return master;
    }

    public MemberItem setMaster(Cursor cursor) {
        // Only a stored 1 reads as master; 0, or any other number, reads as false.
        this.master = i(cursor, MEMBER_MASTER) == 1;
        return this;
    }

    public MemberItem setMaster(boolean master) {
        this.master = master;
        return this;
    }
    
    public MemberItem putMaster(ContentValues cv) {
        cv.put(MEMBER_MASTER, (master) ? 1 : 0);
        return this;
    }
    
    public String getRegDate() {
        return regDate;
    }

    public MemberItem setRegDate(Cursor cursor) {
        this.regDate = s(cursor, MEMBER_REG_DATE);
        return this;
    }

    public MemberItem setRegDate(String regDate) {
        this.regDate = regDate;
        return this;
    }
    
    public MemberItem putRegDate(ContentValues cv) {
        cv.put(MEMBER_REG_DATE, regDate);
        return this;
    }
    
    public String getModiDate() {
        return modiDate;
    }

    public MemberItem setModiDate(Cursor cursor) {
        this.modiDate = s(cursor, MEMBER_MODI_DATE);
        return this;
    }

    public MemberItem setModiDate(String modiDate) {
        this.modiDate = modiDate;
        return this;
    }
    
    public MemberItem putModiDate(ContentValues cv) {
        cv.put(MEMBER_MODI_DATE, modiDate);
        return this;
    }
    
    public String getTeamId() {
        return teamId;
    }

    public MemberItem setTeamId(String teamId) {
        this.teamId = teamId;
        return this;
    }
    
    public String getRole() {
        return role;
    }

    public MemberItem setRole(String role) {
        this.role = role;
        return this;
    }


    public boolean isWaitMember() {
        return waitMember;
    }
    
    public MemberItem setWaitMember(Cursor cursor) {
        this.waitMember = i(cursor, MEMBER_WAIT) == 1;
        return this;
    }

    public MemberItem setWaitMember(boolean waitMember) {
        this.waitMember = waitMember;
        return this;
    }    
    
    public MemberItem putWaitMember(ContentValues cv) {
        cv.put(MEMBER_WAIT , (waitMember) ? 1 : 0);
        return this;
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods together. Profile bytes are not part of the parcel, so a copy
     * made this way has a null profile.
     */
    public MemberItem(Parcel in) {
        waitMember  = false;
        id          = in.readLong();
        memberId    = in.readString();
        name        = in.readString();
        email       = in.readString();
        profileUrl  = in.readString();
        status      = in.readInt();
        regDate     = in.readString();
        modiDate    = in.readString();
        master      = (in.readInt() == 1) ;
        grade       = in.readString();
        teamId      = in.readString();
        role        = in.readString();
        waitMember  = (in.readInt() == 1);
    }

    /**
     * Builds a member from a server record by turning the Gson object into an org.json JSONObject
     * through its string form so that Util.optString can read it. isTeam picks the id source: a
     * team record gives user_id, team_member_id and role, while any other record sets both
     * memberId and teamId to Common.TMBR_PRIVATE_TEAM_ID and leaves role null. Row id, profile
     * bytes, modiDate and master are not set here.
     */
    public MemberItem(JsonObject item, boolean isTeam) {
        waitMember = false;
        try {
            JSONObject response = new JSONObject(item.toString());
            email   = Util.optString(response, "email");
            name    = Util.optString(response, "name");
            profileUrl = Util.optString(response, "profile_thumb");
            // parseInt throws when status is not an integer string; the catch then only logs it,
            // and every field assigned after this line (ids, regDate, grade) stays null.
            status  = Integer.parseInt(Util.optString(response, "status"));
            if (isTeam) {
                memberId = Util.optString(response, "user_id");
                teamId  = Util.optString(response, "team_member_id");
                role    = Util.optString(response, "role");
            } else {
                memberId   = Common.TMBR_PRIVATE_TEAM_ID;
                teamId   = Common.TMBR_PRIVATE_TEAM_ID;
            }

            String regdate = Util.optString(response, "regdate");

            // A null or empty regdate leaves regDate null instead of being handed to
            // Util.formatDate.
            if (!TextUtils.isEmpty(regdate)) {
                regDate = Util.formatDate(regdate);
            }

            grade   = Util.optString(response, "grade");
        } catch (Exception ex) {
            LogUtil.log(ex.getMessage());
        }
    }

    /**
     * Needed by the Parcelable contract; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<MemberItem> CREATOR = new Parcelable.Creator<MemberItem>() {
        @Override
        public MemberItem createFromParcel(Parcel source) {
            return new MemberItem(source);
        }

        @Override
        public MemberItem[] newArray(int size) {
            return new MemberItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(memberId);
        parcel.writeString(name);
        parcel.writeString(email);
        parcel.writeString(profileUrl);
        parcel.writeInt(status);
        parcel.writeString(regDate);
        parcel.writeString(modiDate);
        parcel.writeInt((master) ? 1 : 0);
        parcel.writeString(grade);
        parcel.writeString(teamId);
        parcel.writeString(role);
        parcel.writeInt((waitMember) ? 1 : 0);
    }

    /**
     * Two members are equal when their member ids match, whatever their other fields.
     * TextUtils.equals treats two null ids as equal and hashCode gives 0 for a null id, so equal
     * items always share a hash code in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MemberItem) {
            return TextUtils.equals(memberId, ((MemberItem) o).memberId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return memberId == null ? 0 : memberId.hashCode();
    }
}
