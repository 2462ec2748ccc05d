/*
 * Schema constants for the COMMON_CONTACTS table, which stores one row per frequent contact as a
 * data source and data ID pair; CommonContactsDao and ContactsDbHelper build their SQL from these
 * strings.
 */
package com.mobile.group.book.database;

import android.provider.BaseColumns;

public class CommonContactsColums implements BaseColumns {
    public static final String TABLE_NAME = "COMMON_CONTACTS";
    //常用联系人ID
    public static final String ID = "_ID";
    //常用联系人 data_source
    public static final String DATASOURCE = "data_source";
    //常用联系人 data_id
    public static final String DATAID = "data_id";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + DATASOURCE + " INTEGER," + DATAID + " TEXT);";

    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
