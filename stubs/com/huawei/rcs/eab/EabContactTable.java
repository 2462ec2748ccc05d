/*
 * Stand-in for the vendor RCS/IMS SDK's contact table (com.huawei.rcs.eab.EabContactTable), which is
 * not served. Reads and writes the rows of EabContactTable in the EabDatabaseHelper database
 * (Uri, DisplayName, ContactType 0 normal / 1 custom); the SCI stand-in writes them.
 */
package com.huawei.rcs.eab;

import android.content.ContentValues;
import android.database.Cursor;

public class EabContactTable {

    private static final String TABLE = "EabContactTable";

    private static EabContactTable instance;

    public static synchronized EabContactTable getInstance() {
        if (instance == null) {
            instance = new EabContactTable();
        }
        return instance;
    }

    public boolean isExistContact(String uri) {
        return getContactSummary(uri) != null;
    }

    /**
     * The summary of the contact with this uri, null when there is none.
     */
    public EabContactSummary getContactSummary(String uri) {
        if (uri == null) {
            return null;
        }
        Cursor cursor = EabManager.getDatabase().query(TABLE, new String[] {"ContactType"},
                "Uri = ?", new String[] {uri}, null, null, null);
        try {
            return cursor.moveToFirst() ? new EabContactSummary(cursor.getInt(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Number of custom contacts (ContactType 1).
     */
    public int getCusContactCount() {
        Cursor cursor = EabManager.getDatabase().rawQuery(
                "SELECT COUNT(*) FROM EabContactTable WHERE ContactType = ?", new String[] {"1"});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public long insertContact(String uri, String displayName, int contactType) {
        ContentValues values = new ContentValues();
        values.put("Uri", uri);
        values.put("Name", displayName);
        values.put("DisplayName", displayName);
        values.put("ContactType", contactType);
        values.put("IsStranger", 0);
        return EabManager.getDatabase().insert(TABLE, null, values);
    }

    public int updateDisplayName(String uri, String displayName) {
        ContentValues values = new ContentValues();
        values.put("Name", displayName);
        values.put("DisplayName", displayName);
        return EabManager.getDatabase().update(TABLE, values, "Uri = ?", new String[] {uri});
    }

    public int deleteContact(String uri) {
        return EabManager.getDatabase().delete(TABLE, "Uri = ?", new String[] {uri});
    }
}
