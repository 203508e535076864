/*
 * Maps one team between three forms: a server JSON reply, a row of the SQLite "team" table and an
 * Android Parcel. Static helpers create the table, read rows into objects, upsert one team keyed
 * on its team id and clear the table. For each column a Cursor-reading setter and a ContentValues
 * put method return this, so the query loop and the upsert each build a whole row in one chain.
 * The member list is filled only from JSON or a Parcel and is never stored in or read from the
 * table.
 */
package io.lanrilix.tm.browser.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TeamItem extends TableObject {
    public static final String TABLE_NAME = "team";

    /**
     * Autoincrement key assigned by SQLite; the upsert never writes it, so an update keeps the
     * existing value and an insert gets a new one.
     */
    public static final String ROW_ID = "_id";

    /**
     * Column names read and written by the setters and put methods; createTableTeam spells the
     * same names as literals, so renaming a constant also needs the SQL there changed.
     */
    public static final String TEAM_ID = "team_id";
    public static final String TEAM_NAME = "team_name";
    public static final String TEAM_MY_ROLE = "team_my_role";
    public static final String TEAM_ROLE = "team_role";
    public static final String TEAM_MEMBER_IDS = "team_member_ids";
    public static final String TEAM_MEMBER_WAIT_IDS = "team_member_wait_ids";
    public static final String TEAM_POSITION = "team_position";
    public static final String TEAM_STATUS = "team_status";
    public static final String TEAM_JOIN_RULE = "team_join_rule";
    public static final String TEAM_JOIN_DOMAIN = "team_join_domain";
    public static final String TEAM_REG_DATE = "team_reg_date";
    public static final String TEAM_MODI_DATE = "team_modi_date";
    public static final String TEAM_MEMBER_COUNT = "team_member_count";
    public static final String TEAM_CURRENT_BROWSER_IDX = "team_current_browser_idx";

    public static final String TEAM_RULE_PUBLIC = "public";
    public static final String TEAM_RULE_PROTECT = "protect";
    public static final String TEAM_RULE_PRIVATE = "private";

    /**
     * Runs a single CREATE TABLE with no "if not exists" clause, so calling it when the table
     * already exists makes execSQL throw.
     */
    public static void createTableTeam(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("create table team (");
        query.append("_id integer primary key autoincrement, ");
        // The unique team_id is the key that getTeamItem looks up and that insertOrUpdateTeamItem
        // updates by, so at most one row exists per team.
        query.append("team_id text not null unique, ");
        query.append("team_name text, ");
        query.append("team_my_role text, ");
        query.append("team_role text, ");

        query.append("team_member_count integer, ");

        query.append("team_member_ids text, ");
        query.append("team_member_wait_ids text, ");
        query.append("team_position integer, ");
        query.append("team_status integer, ");
        query.append("team_join_rule text, ");
        query.append("team_join_domain text, ");

        query.append("team_current_browser_idx text, ");

        query.append("team_reg_date text, ");
        query.append("team_modi_date text) ");
        db.execSQL(query.toString());
    }

    /**
     * Returns the first match or null; with team_id unique and the limit "1", the list holds zero
     * or one item.
     */
    public static TeamItem getTeamItem(SQLiteDatabase db, String teamId) {
        List<TeamItem> itemList = getTeamItems(db, null, TEAM_ID + " = ?", new String[]{teamId}, null, null, null, "1");

        if (itemList.size() <= 0) {
            return null;
        } else {
            return itemList.get(0);
        }
    }


    /**
     * Passes every argument straight to SQLiteDatabase.query, so null where, sort or limit means
     * all rows in the database's own order; any exception is printed and the items built before it
     * are still returned.
     */
    public static List<TeamItem> getTeamItems(SQLiteDatabase db, String[] cols, String where, String[] args, String group, String having, String sort, String limit) {
        List<TeamItem> itemList = new ArrayList<TeamItem>();

        Cursor cursor = null;

        try {
            cursor = db.query(TeamItem.TABLE_NAME, cols, where, args, group, having, sort, limit);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list comes back.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // Every column setter is applied to each row, so the projection in cols has to
                // include the columns those setters read.
                TeamItem item = new TeamItem().setRowId(cursor)
                        .setTeamId(cursor)
                        .setName(cursor)
                        .setTeamRole(cursor)
                        .setMyRole(cursor)
                        .setMemberCount(cursor)
                        .setMemberIds(cursor)
                        .setMemberWaitIds(cursor)
                        .setPosition(cursor)
                        .setStatus(cursor)
                        .setJoinRule(cursor)
                        .setJoinDomain(cursor)
                        .setBrowserIdx(cursor)
                        .setRegDate(cursor)
                        .setModiDate(cursor);
                itemList.add(item);
                cursor.moveToNext();
            }
            cursor.close();
            cursor = null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemList;
    }

    /**
     * Writes the team as an upsert: first an UPDATE by team id, then an INSERT only if no row
     * matched. Returns false only when an exception is thrown while building or writing the
     * values.
     */
    public static boolean insertOrUpdateTeamItem(SQLiteDatabase db, TeamItem team) {
        try {
            ContentValues co = new ContentValues();

            // The row id is left out of the values so the key column is never overwritten; the
            // member list is not written either.
            team.putTeamId(co)
                    .putName(co)
                    .putTeamRole(co)
                    .putMyRole(co)
                    .putMemberCount(co)
                    .putMemberIds(co)
                    .putMemberWaitIds(co)
                    .putPosition(co)
                    .putStatus(co)
                    .putJoinRule(co)
                    .putJoinDomain(co)
                    .putRegDate(co)
                    .putBrowserIdx(co)
                    .putModiDate(co);

            // update returns the number of rows changed; 0 means no row has this team id yet,
            // which sends control to the insert below.
            int result = db.update(TABLE_NAME, co, TEAM_ID + " =? ", new String[]{team.getTeamId()});
            if (result == 0) {
                db.insert(TABLE_NAME, null, co);
            }
            return true;
        } catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + team.getName());
            LogUtil.log(e.getMessage());
            return false;
        }
    }

    /**
     * Passing null as the where clause deletes every row; true is returned even when the table was
     * already empty.
     */
    public static boolean deleteTeamItems(SQLiteDatabase db) {
        try {
            db.delete(TeamItem.TABLE_NAME, null, null);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private long id;
    private String teamId;
    private String name;
    private String myRole;
    private String teamRole;

    private int memberCount;
    /**
     * Stored as one text column; this class neither splits nor checks its contents.
     */
    private String memberIds;
    private String memberWaitIds;
    private int position;
    private int status;

    private String joinRule;
    private String joinDomain;

    private String regDate;
    private String modiDate;

    /**
     * Filled by the JSON constructor and the Parcel, never by the cursor path, so teams loaded
     * from the database have a null list here.
     */
    private ArrayList<MemberItem> memberItems;

    /**
     * Text column that only the cursor setter, the string setter and the Parcel fill; the JSON
     * constructor leaves it null.
     */
    private String browserIdx;

    public TeamItem() {
    }

    /**
     * Builds a team from a server reply: my_role sits at the root, the team fields sit in a nested
     * "team" object, and the two member arrays sit at the root again. Any exception is logged and
     * stops parsing, so the fields set so far are kept and later ones stay at their defaults.
     */
    public TeamItem(JsonObject json) {
        try {
            // The Gson object is serialized and re-parsed as an org.json JSONObject so the fields
            // can be read through Util.optString.
            JSONObject rootObj = new JSONObject(json.toString());
            myRole = Util.optString(rootObj, "my_role");
            // getJSONObject throws when "team" is absent, which ends parsing with only myRole set.
            JSONObject teamObj = rootObj.getJSONObject("team");
            teamId = Util.optString(teamObj, "team_id");
            name = Util.optString(teamObj, "name");
            teamRole = Util.optString(teamObj, "role");
            joinRule = Util.optString(teamObj, "join_rule");
            joinDomain = Util.optString(teamObj, "join_protect_domain");

            // keep only the domain part of an e-mail style value
            if (!TextUtils.isEmpty(joinDomain) && joinDomain.contains("@")) {
                // Keeps the text after the first "@": "x@domain" becomes "domain", and "a@b@c"
                // becomes "b@c".
                joinDomain = joinDomain.substring(
                        joinDomain.indexOf("@") + 1,
                        joinDomain.length()
                );
            }

            // A date is formatted only when present, so a missing regdate or modified leaves the
            // field null instead of calling formatDate on an empty string.
            String date = Util.optString(teamObj, "regdate");
            if (!TextUtils.isEmpty(date))
                regDate = Util.formatDate(date);
            date = Util.optString(teamObj, "modified");
            if (!TextUtils.isEmpty(date))
                modiDate = Util.formatDate(date);

            String status = Util.optString(teamObj, "status");
            // Integer.parseInt throws on an empty or non-numeric value; that jumps to the catch,
            // so memberCount is not set and memberItems stays null.
            this.status = Integer.parseInt(status);

            String memberCount = Util.optString(teamObj, "member_count");
            this.memberCount = Integer.parseInt(memberCount);

            // The list is created here, so a successful parse gives an empty list rather than null
            // when both arrays are missing.
            memberItems = new ArrayList<>();

            // Read from the root JSON, not from the "team" object; current members are added first
            // and flagged as not waiting.
            JsonArray teamMemberArray = json.getAsJsonArray("team_member");
            if (teamMemberArray != null) {
                for (int i = 0; i < teamMemberArray.size(); i++) {
                    MemberItem memberItem = new MemberItem(
                            teamMemberArray.get(i).getAsJsonObject(), true
                    );
                    memberItem.setWaitMember(false);
                    memberItems.add(memberItem);
                }
            }

            // Waiting members are appended after the current ones in the same list, told apart
            // only by their wait flag.
            JsonArray waitMemberArray = json.getAsJsonArray("wait_member");
            if (waitMemberArray != null) {
                for (int i = 0; i < waitMemberArray.size(); i++) {
                    MemberItem memberItem = new MemberItem(
                            waitMemberArray.get(i).getAsJsonObject(), true
                    );
                    memberItem.setWaitMember(true);
                    memberItems.add(memberItem);
                }
            }

        } catch (Exception e) {
            LogUtil.log(e.getMessage());
        }

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the superclass part; a
     * change to either method must be mirrored in the other or every later field is read wrongly.
     */
    public TeamItem(Parcel in) {
        super(in);
        id = in.readLong();
        teamId = in.readString();
        name = in.readString();
        myRole = in.readString();
        teamRole = in.readString();
        memberCount = in.readInt();
        memberIds = in.readString();
        memberWaitIds = in.readString();
        position = in.readInt();
        status = in.readInt();
        joinRule = in.readString();
        joinDomain = in.readString();
        regDate = in.readString();
        modiDate = in.readString();
        // The MemberItem class loader is given so the list elements can be unmarshalled in the
        // receiving process.
        memberItems = in.readArrayList(MemberItem.class.getClassLoader());
        browserIdx = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(teamId);
        dest.writeString(name);
        dest.writeString(myRole);
        dest.writeString(teamRole);
        dest.writeInt(memberCount);
        dest.writeString(memberIds);
        dest.writeString(memberWaitIds);
        dest.writeInt(position);
        dest.writeInt(status);
        dest.writeString(joinRule);
        dest.writeString(joinDomain);
        dest.writeString(regDate);
        dest.writeString(modiDate);
        dest.writeList(memberItems);
        dest.writeString(browserIdx);
    }

    /**
     * Used by Android to rebuild TeamItem objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<TeamItem> CREATOR = new Parcelable.Creator<TeamItem>() {
        @Override
        public TeamItem createFromParcel(Parcel in) {
            return new TeamItem(in);
        }

        @Override
        public TeamItem[] newArray(int size) {
            return new TeamItem[size];
        }
    };

    /**
     * Two teams are equal when their team ids match, whatever the other fields hold;
     * TextUtils.equals also treats two null ids as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (! (o instanceof TeamItem))
            return false;
        if (TextUtils.equals(teamId, ((TeamItem) o).teamId)) {
            return true;
        } else {
            return false;
        }
    }

    public long getRowId() {
        return id;
    }

    public TeamItem setRowId(Cursor cursor) {
        this.id = l(cursor, ROW_ID);
        return this;
    }

    public TeamItem setRowId(long id) {
        this.id = id;
        return this;
    }

    /**
     * Not part of the insertOrUpdateTeamItem chain, so the key column is only written when a
     * caller adds it on purpose.
     */
    public TeamItem putRowId(ContentValues values) {
        values.put(ROW_ID, id);
        return this;
    }

    public String getTeamId() {
        return teamId;
    }

    public TeamItem setTeamId(Cursor cursor) {
        this.teamId = s(cursor, TEAM_ID);
        return this;
    }

    public TeamItem setTeamId(String teamId) {
        this.teamId = teamId;
        return this;
    }

    public TeamItem putTeamId(ContentValues values) {
        values.put(TEAM_ID, teamId);
        return this;
    }

    public String getName() {
        return name;
    }


    public TeamItem setName(Cursor cursor) {
        this.name = s(cursor, TEAM_NAME);
        return this;
    }

    public TeamItem setName(String name) {
        this.name = name;
        return this;
    }

    public TeamItem putName(ContentValues values) {
        values.put(TEAM_NAME, name);
        return this;
    }

    public String getMyRole() {
        return myRole;
    }


    public TeamItem setMyRole(Cursor cursor) {
        this.myRole = s(cursor, TEAM_MY_ROLE);
        return this;
    }

    public TeamItem setMyRole(String myRole) {
        this.myRole = myRole;
        return this;
    }

    public TeamItem putMyRole(ContentValues values) {
        values.put(TEAM_MY_ROLE, myRole);
        return this;
    }

    /**
     * The team whose id equals Common.TMBR_PRIVATE_TEAM_ID is never reported as led; for any other
     * team the result is true only when myRole is exactly "leader", compared case-sensitively.
     */
    public boolean isTeamLeader() {
        if (Common.TMBR_PRIVATE_TEAM_ID.equals(teamId))
            return false;

        if (myRole.equals("leader")) {
            return true;
        } else {
            return false;
        }
    }

    public String getTeamRole() {
        return teamRole;
    }

    public TeamItem setTeamRole(Cursor cursor) {
        this.teamRole = s(cursor, TEAM_ROLE);
        return this;
    }

    public TeamItem setTeamRole(String teamRole) {
        this.teamRole = teamRole;
        return this;
    }

    public TeamItem putTeamRole(ContentValues values) {
        values.put(TEAM_ROLE, teamRole);
        return this;
    }


    public int getMemberCount() {
        return memberCount;
    }

    /**
     * Integer columns (member count, position, status) are read through the same chainable pattern
     * as the text columns.
     */
    public TeamItem setMemberCount(Cursor cursor) {
        this.memberCount = i(cursor, TEAM_MEMBER_COUNT);
        return this;
    }

    public TeamItem setMemberCount(int memberCount) {
        this.memberCount = memberCount;
        return this;
    }

    public TeamItem putMemberCount(ContentValues values) {
        values.put(TEAM_MEMBER_COUNT, memberCount);
        return this;
    }

    public String getMemberIds() {
        return memberIds;
    }

    public TeamItem setMemberIds(Cursor cursor) {
        this.memberIds = s(cursor, TEAM_MEMBER_IDS);
        return this;
    }

    public TeamItem setMemberIds(String memberIds) {
        this.memberIds = memberIds;
        return this;
    }

    public TeamItem putMemberIds(ContentValues values) {
        values.put(TEAM_MEMBER_IDS, memberIds);
        return this;
    }

    public String getMemberWaitIds() {
        return memberWaitIds;
    }

    public TeamItem setMemberWaitIds(Cursor cursor) {
        this.memberWaitIds = s(cursor, TEAM_MEMBER_WAIT_IDS);
        return this;
    }

    public TeamItem setMemberWaitIds(String memberWaitIds) {
        this.memberWaitIds = memberWaitIds;
        return this;
    }

    public TeamItem putMemberWaitIds(ContentValues values) {
        values.put(TEAM_MEMBER_WAIT_IDS, memberWaitIds);
        return this;
    }

    public int getPosition() {
        return position;
    }


    public TeamItem setPosition(Cursor cursor) {
        this.position = i(cursor, TEAM_POSITION);
        return this;
    }

    public TeamItem setPosition(int position) {
        this.position = position;
        return this;
    }

    public TeamItem putPosition(ContentValues values) {
        values.put(TEAM_POSITION, position);
        return this;
    }

    public int getStatus() {
        return status;
    }


    public TeamItem setStatus(Cursor cursor) {
        this.status = i(cursor, TEAM_STATUS);
        return this;
    }

    public TeamItem setStatus(int status) {
        this.status = status;
        return this;
    }

    public TeamItem putStatus(ContentValues values) {
        values.put(TEAM_STATUS, status);
        return this;
    }

    public String getJoinRule() {
        return joinRule;
    }

    public TeamItem setJoinRule(Cursor cursor) {
        this.joinRule = s(cursor, TEAM_JOIN_RULE);
        return this;
    }

    public TeamItem setJoinRule(String joinRule) {
        this.joinRule = joinRule;
        return this;
    }

    public TeamItem putJoinRule(ContentValues values) {
        values.put(TEAM_JOIN_RULE, joinRule);
        return this;
    }

    public String getJoinDomain() {
        return joinDomain;
    }

    public TeamItem setJoinDomain(Cursor cursor) {
        this.joinDomain = s(cursor, TEAM_JOIN_DOMAIN);
        return this;
    }

    public TeamItem setJoinDomain(String joinDomain) {
        this.joinDomain = joinDomain;
        return this;
    }

    public TeamItem putJoinDomain(ContentValues values) {
        values.put(TEAM_JOIN_DOMAIN, joinDomain);
        return this;
    }

    public String getRegDate() {
        return regDate;
    }

    public TeamItem setRegDate(Cursor cursor) {
        this.regDate = s(cursor, TEAM_REG_DATE);
        return this;
    }

    public TeamItem setRegDate(String regDate) {
        this.regDate = regDate;
        return this;
    }

    public TeamItem putRegDate(ContentValues values) {
        values.put(TEAM_REG_DATE, regDate);
        return this;
    }

    public String getModiDate() {
        return modiDate;
    }

    public TeamItem setModiDate(Cursor cursor) {
        this.modiDate = s(cursor, TEAM_MODI_DATE);
        return this;
    }

    public TeamItem setModiDate(String modiDate) {
        this.modiDate = modiDate;
        return this;
    }

    public TeamItem putModiDate(ContentValues values) {
        values.put(TEAM_MODI_DATE, modiDate);
        return this;
    }

    /**
     * Returns the list the object holds, not a copy, so changes made by the caller show up in this
     * team and in any later Parcel write.
     */
    public ArrayList<MemberItem> getMemberItems() {
        return memberItems;
    }

    public TeamItem setMemberItems(ArrayList<MemberItem> memberItems) {
        this.memberItems = memberItems;
        return this;
    }

    public String getBrowserIdx() {
        return browserIdx;
    }

    public TeamItem setBrowserIdx(String browserIdx) {
        this.browserIdx = browserIdx;
        return this;
    }

    /**
     * Reads the team_current_browser_idx column; the field is held as text in both the object and
     * the table.
     */
    public TeamItem setBrowserIdx(Cursor cursor) {
        this.browserIdx = s(cursor, TEAM_CURRENT_BROWSER_IDX);
        return this;
    }

    public TeamItem putBrowserIdx(ContentValues values) {
        values.put(TEAM_CURRENT_BROWSER_IDX, browserIdx);
        return this;
    }
}
