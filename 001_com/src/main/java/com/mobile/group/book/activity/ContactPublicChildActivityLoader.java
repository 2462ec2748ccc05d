/*
 * Cursor loader that queries, on a background thread, every row of the public contacts table whose
 * type column equals the type given at construction.
 */
package com.mobile.group.book.activity;

import android.content.Context;
import android.database.Cursor;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.database.PublicContactsColums;
import com.mobile.group.book.fragment.SimpleCursorLoader;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 载入某一类型的全部公共号码（_id, NAME, NUMBER ...），供ContactPublicChildActivity使用。
 */
public class ContactPublicChildActivityLoader extends SimpleCursorLoader {
	private String type;

	public ContactPublicChildActivityLoader(Context context, String type) {
		super(context);
		this.type = type;
	}

	@Override
	public Cursor loadInBackground() {
		// SQLCipher's native libraries must be loaded before the encrypted database opens; the key
		// comes from NDKInterface.gettk1().
		SQLiteDatabase.loadLibs(getContext());
		SQLiteDatabase db = ContactsDbHelper.getInstance(getContext())
				.getWritableDatabase(NDKInterface.gettk1());
		String sql = "select * from " + PublicContactsColums.TABLE_NAME + " where "
				+ PublicContactsColums.TYPE + " = ?";
		// type is bound as an argument, so quotes inside it cannot break the SQL.
		Cursor cursor = db.rawQuery(sql, new String[] { type });
		// 在后台线程里先取行数，填满窗口
		cursor.getCount();
		return cursor;
	}
}
