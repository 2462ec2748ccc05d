/*
 * Records phone group operations in phone_group_operate_history with a sync flag, lets callers set
 * that flag, and returns the records still at 0. It is one shared instance, and each method opens
 * the database through ContactsDbHelper with NDKInterface.gettk1() as the password.
 */
package com.mobile.group.book.ott.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.database.ContactsDbHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class PhoneGroupOperateHistoryDao {

	private static PhoneGroupOperateHistoryDao instance = null;
	private ContactsDbHelper dao;
	private PhoneGroupOperateHistoryDao(Context context)
	{
		dao = ContactsDbHelper.getInstance(context);
	}
	public static PhoneGroupOperateHistoryDao getInstance(Context context)
	{
		if(instance==null)
		{
			instance = new PhoneGroupOperateHistoryDao(context);
		}
		SQLiteDatabase.loadLibs(context);
		return instance;
	}
	
	/**
	 * operateType is stored as text in NAME, and the current time in milliseconds is stored as
	 * text. SYNC starts at 0, so the new row is returned by getSyncFailData until updateSync
	 * changes it.
	 */
	public long insert(String groupId,String users,int operateType)
	{
		ContentValues cv = new ContentValues();
		cv.put(PhoneGroupOperateHistoryColumn.GROUP_ID, groupId);
		cv.put(PhoneGroupOperateHistoryColumn.USERS, users);
		cv.put(PhoneGroupOperateHistoryColumn.NAME, operateType+"");
		cv.put(PhoneGroupOperateHistoryColumn.OPERATE_TIME, System.currentTimeMillis()+"");
		cv.put(PhoneGroupOperateHistoryColumn.SYNC, 0);
		SQLiteDatabase db = dao.getWritableDatabase(NDKInterface.gettk1());
		long result = db.insert(PhoneGroupOperateHistoryColumn.TABLE_NAME, null, cv);
		return result;
	}
	
	/**
	 * The groupId argument is matched against the row's local _id, not GROUP_ID. Returns the
	 * number of rows changed.
	 */
	public long updateSync(String groupId,int sync)
	{
		SQLiteDatabase db = dao.getWritableDatabase(NDKInterface.gettk1());
		ContentValues values = new ContentValues();
		values.put(PhoneGroupOperateHistoryColumn.SYNC, sync);
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(PhoneGroupOperateHistoryColumn._ID).append(" = ?");
		String[] whereArgs = new String[]{groupId};
		long result = db.update(PhoneGroupOperateHistoryColumn.TABLE_NAME, values, whereClause.toString(), whereArgs);
		return result;
	}
	
	
	/**
	 * Returns the rows whose SYNC is exactly 0; the caller closes the cursor.
	 */
	public Cursor getSyncFailData()
	{
		SQLiteDatabase db = dao.getWritableDatabase(NDKInterface.gettk1());
		StringBuilder builder = new StringBuilder();
		builder.append("select * from ").append(PhoneGroupOperateHistoryColumn.TABLE_NAME).append(" where ").append(PhoneGroupOperateHistoryColumn.SYNC).append(" = 0");
		String sql = builder.toString();
		Cursor cur = db.rawQuery(sql, null);
		return cur;
	}
}
