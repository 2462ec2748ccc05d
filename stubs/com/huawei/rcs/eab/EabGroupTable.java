/*
 * Stand-in for the vendor RCS/IMS SDK's group table (com.huawei.rcs.eab.EabGroupTable), which is not
 * served. Reads and writes the rows of EabGroupTable (GroupUri, GroupName, MemberCount, Etag) in the
 * EabDatabaseHelper database; rows are built by EabGroup.getContentValues.
 */
package com.huawei.rcs.eab;

import android.content.ContentValues;
import android.database.Cursor;

public class EabGroupTable {

    private static final String TABLE = "EabGroupTable";

    private static EabGroupTable instance;

    public static synchronized EabGroupTable getInstance() {
        if (instance == null) {
            instance = new EabGroupTable();
        }
        return instance;
    }

    public boolean isGroupExist(String groupName) {
        return getGroupUri(groupName) != null;
    }

    /**
     * The uri of the group with this name, null when there is none.
     */
    public String getGroupUri(String groupName) {
        return queryString("GroupUri", "GroupName = ?", groupName);
    }

    /**
     * The name of the group with this uri, null when there is none.
     */
    public String getGroupName(String groupUri) {
        return queryString("GroupName", "GroupUri = ?", groupUri);
    }

    public long insertGroup(EabGroup group) {
        return EabManager.getDatabase().insert(TABLE, null, EabGroup.getContentValues(group));
    }

    public int updateGroupName(String groupUri, String newGroupName) {
        ContentValues values = new ContentValues();
        values.put("GroupName", newGroupName);
        return EabManager.getDatabase().update(TABLE, values, "GroupUri = ?",
                new String[] {groupUri});
    }

    public int updateMemberCount(String groupName, int memberCount) {
        ContentValues values = new ContentValues();
        values.put("MemberCount", memberCount);
        return EabManager.getDatabase().update(TABLE, values, "GroupName = ?",
                new String[] {groupName});
    }

    private String queryString(String column, String selection, String arg) {
        if (arg == null) {
            return null;
        }
        Cursor cursor = EabManager.getDatabase().query(TABLE, new String[] {column}, selection,
                new String[] {arg}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
