/*
 * Defines the CHAT_FILE table linking a local file path, its content hash and its remote URL, with
 * SQL to create it if absent and to drop it.
 */
package com.mobile.group.book.ott.database;

import android.provider.BaseColumns;

public class ChatFileColums implements BaseColumns{
	public static final String TABLE_NAME = "CHAT_FILE";
	public static final String FILE_PATH ="FILE_PATH";
	public static final String FILE_HASHCODE ="FILE_HASHCODE";
	public static final String FILE_URL ="FILE_URL";
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ FILE_HASHCODE + " TEXT,"
			+ FILE_PATH + " TEXT,"
			+ FILE_URL + " TEXT)";
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
