/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase of the SQLCipher for Android library.
 * SQLCipher's served AAR carries only device native libraries, so the build uses this stand-in,
 * which hands every call on to android.database.sqlite.SQLiteDatabase and does not encrypt (the
 * passphrase given to SQLiteOpenHelper is accepted and unused). Only the members the app calls are
 * here. Android's own exceptions (SQLiteException and its kin) pass through unchanged.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

public class SQLiteDatabase {

	/**
	 * Passed as null by the app; kept for the constructor of SQLiteOpenHelper.
	 */
	public interface CursorFactory {
	}

	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * SQLCipher loads its native libraries here; the platform's SQLite needs nothing loaded.
	 */
	public static void loadLibs(Context context) {
	}

	public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
		return new SQLiteCursor(db.rawQuery(sql, selectionArgs));
	}

	public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return new SQLiteCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		db.execSQL(sql, bindArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	@SuppressWarnings("deprecation")
	public void setLockingEnabled(boolean lockingEnabled) {
		db.setLockingEnabled(lockingEnabled);
	}

	@SuppressWarnings("deprecation")
	public boolean isDbLockedByOtherThreads() {
		return db.isDbLockedByOtherThreads();
	}

	/**
	 * A platform cursor seen as the SQLCipher cursor type.
	 */
	private static final class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {
		SQLiteCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
