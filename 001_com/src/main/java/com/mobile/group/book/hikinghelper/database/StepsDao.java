/*
 * Lazily created single instance, like DailyStepsDao. It only empties the STEPS table, opening the
 * shared helper's writable database with the NDKInterface.gettk1() key after getIntance loads the
 * SQLCipher libraries.
 */
package com.mobile.group.book.hikinghelper.database;

import android.content.Context;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.database.ContactsDbHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class StepsDao {
	
	private static StepsDao dao;
	private ContactsDbHelper helper;

	private StepsDao(Context context) {
		helper = ContactsDbHelper.getInstance(context);
	}

	public static StepsDao getIntance(Context context) {
		if (dao == null) {
			dao = new StepsDao(context);
		}
		SQLiteDatabase.loadLibs(context);
		return dao;
	}
	
	public void clearData(){
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "delete from STEPS";
		db.execSQL(sql);
	}
}
