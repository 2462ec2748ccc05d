/*
 * Stand-in for the vendor RCS/IMS SDK's message content provider
 * (com.huawei.rcs.message.provider.MessageProvider), which is not served. One SQLite database holds
 * the favourite messages (table Favorite_message) and the message store the favourites are copied
 * from (tables Message, ChatGroup, SingleChat, FileTransfer). content://AUTHORITY/<table> is the
 * whole table, content://AUTHORITY/<table>/<_id> one row.
 */
package com.huawei.rcs.message.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class MessageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.huawei.rcs.message.provider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String DATABASE_NAME = "rcs_message.db";

    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper helper;

    private static Context helperContext;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Favorite_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "thread_id INTEGER, conversation_id TEXT, date INTEGER, collectdate INTEGER, "
                    + "subject TEXT, type INTEGER, service_kind INTEGER, chat_type INTEGER, "
                    + "group_name TEXT, group_chat_uri TEXT, issender INTEGER, address TEXT, "
                    + "body TEXT, contribution_id TEXT, file_name TEXT, file_type TEXT, "
                    + "file_previewImage TEXT, file_size INTEGER, file_trans_id TEXT)");
            // chat_type 1 single, 2 group
            db.execSQL("CREATE TABLE Message (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "thread_id INTEGER, chat_type INTEGER, address TEXT, date INTEGER, body TEXT, "
                    + "type INTEGER, service_kind INTEGER, issender INTEGER, contribution_id TEXT)");
            db.execSQL("CREATE TABLE ChatGroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "thread_id INTEGER, subject TEXT, name TEXT, chat_uri TEXT, "
                    + "conversation_id TEXT, contribution_id TEXT)");
            db.execSQL("CREATE TABLE SingleChat (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "thread_id INTEGER, conversation_id TEXT)");
            db.execSQL("CREATE TABLE FileTransfer (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "message_id INTEGER, chat_type INTEGER, file_name TEXT, file_type TEXT, "
                    + "compress_path TEXT, file_size INTEGER, global_trans_id TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The message database of the application, shared by the provider and the message tables.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (helper == null || helperContext != context.getApplicationContext()) {
            helperContext = context.getApplicationContext();
            helper = new DatabaseHelper(helperContext);
        }
        return helper.getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return getDatabase(getContext()).query(uri.getPathSegments().get(0), projection,
                where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDatabase(getContext()).insert(uri.getPathSegments().get(0), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase(getContext()).delete(uri.getPathSegments().get(0),
                where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase(getContext()).update(uri.getPathSegments().get(0), values,
                where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
