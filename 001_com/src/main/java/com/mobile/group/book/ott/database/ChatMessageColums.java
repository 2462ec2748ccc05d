/*
 * Column names and DDL for CHAT_MESSAGE, plus a trigger that keeps CHAT_GROUP.LAST_MESSAGE_ID
 * pointing at each group's most recently inserted message. ChatGroupDao's list queries join on
 * that column.
 */
package com.mobile.group.book.ott.database;

import android.provider.BaseColumns;

public class ChatMessageColums implements BaseColumns
{
    
    public static final String TABLE_NAME = "CHAT_MESSAGE";
    
    public static final String ID = "ID";
    
    public static final String EVENT_TYPE = "EVENT_TYPE";
    
    public static final String ALERT = "ALERT";
    
    public static final String MSG_TYPE = "MSG_TYPE";
    
    public static final String CONTENT = "CONTENT";
    
    public static final String GM_ID = "GM_ID";
    
    public static final String TERMINAL_ID = "TERMINAL_ID";
    
    public static final String GROUP_ID = "GROUP_ID";
    
    public static final String SEND_STATUS = "SEND_STATUS";
    
    public static final String READ_STATUS = "READ_STATUS";
    
    public static final String CREATED = "CREATED";
    
    /**
     * ID is unique, so a second message with the same ID is rejected by the constraint, though
     * SQLite allows several NULL IDs. READ_STATUS defaults to 0, the value ChatGroupDao counts as
     * unread.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + ID + " TEXT unique," + EVENT_TYPE + " TEXT,"
            + ALERT + " TEXT," + MSG_TYPE + " TEXT," + CONTENT + " TEXT," + GM_ID + " TEXT," + TERMINAL_ID
            + " TEXT," + GROUP_ID + " TEXT," + SEND_STATUS + " TEXT," + READ_STATUS + " INTEGER DEFAULT 0," 
            + CREATED + " TEXT)";
    
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    
    /**
     * After each insert, sets LAST_MESSAGE_ID on the group whose ID equals NEW.GROUP_ID. Messages
     * without an ID are skipped. Insert order decides which message counts as last, not the
     * CREATED value.
     */
    public static final String CREATE_TRIGGER = "CREATE TRIGGER IF NOT EXISTS UPDATELASTMSGID AFTER INSERT ON " 
                + TABLE_NAME + " BEGIN UPDATE " 
                + "CHAT_GROUP SET " 
                + "LAST_MESSAGE_ID = NEW.ID WHERE " 
                + "ID = NEW.GROUP_ID AND NEW.ID IS NOT NULL;END;";

}
