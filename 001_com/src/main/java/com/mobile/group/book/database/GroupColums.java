/*
 * Defines the table name, column names and DDL for T_EC_GROUP, which holds one row per EC and is
 * read and written by GroupDao.
 */
package com.mobile.group.book.database;

import android.provider.BaseColumns;

public class GroupColums implements BaseColumns {
    public static final String TABLE_NAME = "T_EC_GROUP";
    public static final String EC_ID = "EC_ID";
    public static final String EC_NAME = "EC_NAME";
    public static final String EC_LOGO = "EC_LOGO";
    public static final String EC_OID = "EC_OID";
    public static final String EC_DATA_UPDATE_TIME = "EC_DATA_UPDATE_TIME";
    public static final String EC_IMAGE_UPDATE_TIME = "EC_IMAGE_UPDATE_TIME";
    public static final String EC_IMAGE_VERSION = "EC_IMAGE_VERSION";
    public static final String EC_DATA_VERSION = "EC_DATA_VERSION";
    /**
     * EC_ID is unique, so there is at most one row per EC. The update-time columns are declared
     * LONG, which SQLite gives numeric affinity.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + "T_EC_GROUP" + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "EC_ID TEXT unique," +
            "EC_NAME TEXT," +
            "EC_LOGO TEXT," +
            "EC_DATA_UPDATE_TIME LONG," +
            "EC_IMAGE_UPDATE_TIME LONG," +
            "EC_OID INTEGER," +
            "EC_DATA_VERSION INTEGER," +
            "EC_IMAGE_VERSION INTEGER)";
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + "T_EC_GROUP";

}
