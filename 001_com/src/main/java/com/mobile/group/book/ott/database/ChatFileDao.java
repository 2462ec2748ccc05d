/*
 * Reads and writes the CHAT_FILE table in the encrypted contacts database through one shared
 * instance. addFile records a local path with its URL and content hash, updatePath moves a stored
 * path by hash, and the two getters look up a URL by hash or a path by URL.
 */
package com.mobile.group.book.ott.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.ott.tools.ChatUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatFileDao {
	public static final String TAG = "ChatFileDao";
	private ContactsDbHelper helper = null;
	private static ChatFileDao dao = null;

	private ChatFileDao(Context context){
		helper = ContactsDbHelper.getInstance(context);
	}
	
	/**
	 * Creates the single instance on first call and loads the SQLCipher native libraries on every
	 * call, which must happen before the database is opened.
	 */
	public static ChatFileDao getIntance(Context context){
		if(dao == null){
			dao = new ChatFileDao(context);
		}
		SQLiteDatabase.loadLibs(context);
		return dao;
	}

	public boolean addFile(String path,String url){
		// Each method opens the database with the passphrase returned by NDKInterface.gettk1().
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		ContentValues cv = new ContentValues();
		cv.put(ChatFileColums.FILE_PATH, path);
		cv.put(ChatFileColums.FILE_URL, url);
		String md5 = "";
		try {
			md5 = ChatUtils.getMD5Checksum(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cv.put(ChatFileColums.FILE_HASHCODE, md5);
		long flag = db.insert(ChatFileColums.TABLE_NAME, null, cv);
		return flag != -1 ? true:false;
	}
	
	public boolean updatePath(String path,String hashcode){
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		ContentValues cv = new ContentValues();
		cv.put(ChatFileColums.FILE_PATH, path);
		
		// update returns the number of changed rows, so this is false when no row has that
		// hash.
		long flag = db.update(ChatFileColums.TABLE_NAME, cv, ChatFileColums.FILE_HASHCODE + " = ?", new String[]{hashcode});
		return flag > 0 ? true:false;
	}
	
	public String getHttpUrlByHashCode(String hashCode){
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "SELECT " +ChatFileColums.FILE_URL + " FROM " + ChatFileColums.TABLE_NAME +
				" where " + ChatFileColums.FILE_HASHCODE + " = ?";
		Cursor cursor = db.rawQuery(sql,new String[] { hashCode});
		String url = null;
		// Here and in getPathByHttpUrl only the first matching row is read; with duplicate hashes
		// or URLs the others are ignored, and no match returns null.
		if(cursor.moveToFirst()){
			url = cursor.getString(cursor.getColumnIndex(ChatFileColums.FILE_URL));
		}
		cursor.close();
		return url;
	}
	
	public String getPathByHttpUrl(String httpUrl){
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "SELECT " +ChatFileColums.FILE_PATH + " FROM " + ChatFileColums.TABLE_NAME +
				" where " + ChatFileColums.FILE_URL + " = ?";
		Cursor cursor = db.rawQuery(sql,new String[] {httpUrl});
		String path = null;
		if(cursor.moveToFirst()){
			path = cursor.getString(cursor.getColumnIndex(ChatFileColums.FILE_PATH));
		}
		cursor.close();
		return path;
	}
	
}
