/*
 * Reads and writes frequent contacts in the shared SQLCipher database, through one instance
 * obtained from getIntance. Each method opens a connection via ContactsDbHelper, passing the
 * password string from NDKInterface.gettk1(). Each public method first checks
 * GroupBook.isProgress; while it is true, the method returns 0, false or an empty cursor without
 * touching the database. queryAllData joins the stored pairs with the address and public number
 * tables.
 */
package com.mobile.group.book.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.GroupBook;

import net.sqlcipher.database.SQLiteDatabase;

public class CommonContactsDao {
    private ContactsDbHelper helper;
    private static CommonContactsDao dao;

    private CommonContactsDao(Context mContext) {
        helper = ContactsDbHelper.getInstance(mContext);
    }

    /**
     * Creates the instance on first use with the given context, and ignores the contexts passed on
     * later calls. SQLCipher's native libraries are loaded on every call, so they are in place
     * before the other methods open the database.
     */
    public static CommonContactsDao getIntance(Context mContext) {
        if (dao == null)
            dao = new CommonContactsDao(mContext);
        SQLiteDatabase.loadLibs(mContext);
        return dao;
    }

    /**
     * 插入常用联系人
     */
    public long insert(String datasource, String data_id) {
        if (GroupBook.isProgress)
            return 0;
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        ContentValues cv = new ContentValues();
        cv.put(CommonContactsColums.DATASOURCE, datasource);
        cv.put(CommonContactsColums.DATAID, data_id);
        // Returns the new row ID, or -1 when the insert fails. A duplicate pair is not rejected,
        // because the table has no unique constraint.
        return db.insert(CommonContactsColums.TABLE_NAME, null, cv);
    }

    /**
     * 删除常用联系人
     */
    public int delete(String datasource, String data_id) {
        if (GroupBook.isProgress)
            return 0;
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        return db.delete(CommonContactsColums.TABLE_NAME, "data_source = ? and data_id = ?",
                new String[]{String.valueOf(datasource), String.valueOf(data_id)});
    }

    /**
     * Removes the data_id under every data source and returns the number of rows deleted.
     */
    public int delete(String data_id) {
        if (GroupBook.isProgress)
            return 0;
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        return db.delete(CommonContactsColums.TABLE_NAME, "data_id = ?", new String[]{String.valueOf(data_id)});
    }

    /**
     * 判断数据源为datasource，数据ID为data_id的用户是否是常用联系人
     */
    public boolean isCommonUser(String datasource, String data_id) {
        if (GroupBook.isProgress)
            return false;
        boolean hasMatched = false;
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        Cursor cursor = db.query(CommonContactsColums.TABLE_NAME, null, "data_source = ? and data_id = ?",
                new String[]{String.valueOf(datasource), String.valueOf(data_id)},
                null, null, null);
        if (cursor != null && cursor.getCount() > 0)
            hasMatched = true;
        cursor.close();
        return hasMatched;
    }


    /**
     * 查询所有常用联系人
     */
    public Cursor queryAllData() {
        if (GroupBook.isProgress)
            return new MatrixCursor(new String[]{});
        {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            // The left joins keep every stored pair. Name, number and title come from T_EC_ADDR
            // when data_id matches an id there, and publicName comes from T_EC_PUBLIC when it
            // matches a number; the unmatched side is null. The caller owns the returned cursor
            // and must close it.
            String sql = "select a.data_source as datasource,a.data_id as id," +
                    "b.name as name,b.terminal_id as number,b.duty as title," +
                    "c.name as publicName from " +
                    "common_contacts a left join T_EC_ADDR b on a.data_id = b.id " +
                    "left join T_EC_PUBLIC c on c.number = a.data_id " +
                    "order by b.pinyin,c.pinyin";
            return db.rawQuery(sql, null);
        }
    }

}
