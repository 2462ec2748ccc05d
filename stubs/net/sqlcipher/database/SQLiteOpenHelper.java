/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper of the SQLCipher for Android library.
 * SQLCipher's served AAR carries only device native libraries, so the build uses this stand-in,
 * which hands on to android.database.sqlite.SQLiteOpenHelper and does not encrypt: the password of
 * getWritableDatabase is accepted and unused.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper helper;
	/** The wrapper of the platform database that the platform helper keeps open. */
	private SQLiteDatabase database;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
			}
		};
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * Opens (creating or upgrading) the database once and hands back the same open database on
	 * every later call, from any thread.
	 */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
		if (database == null || database.db != db) {
			database = new SQLiteDatabase(db);
		}
		return database;
	}
}
