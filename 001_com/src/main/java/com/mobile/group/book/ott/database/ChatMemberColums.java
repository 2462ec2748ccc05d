/*
 * Column names and DDL for CHAT_GROUP_MEMBER, which ChatMemberDao uses. The table has an
 * autoincrement _id from BaseColumns plus TEXT columns with no uniqueness constraint, so one
 * TERMINAL_ID can appear in several rows.
 */
package com.mobile.group.book.ott.database;

import android.provider.BaseColumns;

public class ChatMemberColums implements BaseColumns
{
    
    public static final String TABLE_NAME = "CHAT_GROUP_MEMBER";
    
    public static final String EC_ID = "EC_ID";
    
    public static final String CHAT_GROUP_ID = "CHAT_GROUP_ID";
    
    public static final String NAME = "NAME";
    
    public static final String LOGO = "LOGO";
    
    public static final String TERMINAL_ID = "TERMINAL_ID";
    
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + EC_ID + " TEXT," + CHAT_GROUP_ID + " TEXT," + NAME + " TEXT,"
            + LOGO + " TEXT," + TERMINAL_ID + " TEXT)";
    
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
