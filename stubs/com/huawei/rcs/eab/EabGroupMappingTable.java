/*
 * Stand-in for the vendor RCS/IMS SDK's group membership table
 * (com.huawei.rcs.eab.EabGroupMappingTable), which is not served. Reads and writes the rows of
 * EabGroupMappingTable (GroupName, ContactUri) in the EabDatabaseHelper database.
 */
package com.huawei.rcs.eab;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class EabGroupMappingTable {

    private static final String TABLE = "EabGroupMappingTable";

    private static EabGroupMappingTable instance;

    public static synchronized EabGroupMappingTable getInstance() {
        if (instance == null) {
            instance = new EabGroupMappingTable();
        }
        return instance;
    }

    public boolean isContactInGroup(String groupName, String contactUri) {
        if (groupName == null || contactUri == null) {
            return false;
        }
        Cursor cursor = EabManager.getDatabase().query(TABLE, new String[] {"_id"},
                "GroupName = ? AND ContactUri = ?", new String[] {groupName, contactUri}, null,
                null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Names of the groups the contact belongs to.
     */
    public List<String> getGroupNameList(String contactUri) {
        return queryList("GroupName", "ContactUri = ?", contactUri);
    }

    /**
     * Uris of the members of the group.
     */
    public List<String> getContactUriList(String groupName) {
        return queryList("ContactUri", "GroupName = ?", groupName);
    }

    public long addMapping(String groupName, String contactUri) {
        ContentValues values = new ContentValues();
        values.put("GroupName", groupName);
        values.put("ContactUri", contactUri);
        return EabManager.getDatabase().insert(TABLE, null, values);
    }

    public int deleteMapping(String groupName, String contactUri) {
        return EabManager.getDatabase().delete(TABLE, "GroupName = ? AND ContactUri = ?",
                new String[] {groupName, contactUri});
    }

    public int updateGroupName(String groupName, String newGroupName) {
        ContentValues values = new ContentValues();
        values.put("GroupName", newGroupName);
        return EabManager.getDatabase().update(TABLE, values, "GroupName = ?",
                new String[] {groupName});
    }

    private List<String> queryList(String column, String selection, String arg) {
        List<String> list = new ArrayList<String>();
        if (arg == null) {
            return list;
        }
        Cursor cursor = EabManager.getDatabase().query(TABLE, new String[] {column}, selection,
                new String[] {arg}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
