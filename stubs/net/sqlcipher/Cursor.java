/*
 * Stand-in for net.sqlcipher.Cursor of the SQLCipher for Android library. SQLCipher's served AAR
 * carries only device native libraries, so the build uses this stand-in, which hands every call on
 * to android.database.sqlite and does not encrypt.
 */
package net.sqlcipher;

/**
 * The cursor type SQLiteDatabase.rawQuery and query hand back; it is an android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
