/*
 * Defines the table name, column names and DDL for T_EC_PUBLIC: flat rows of name, number, type
 * and pinyin text keyed by an autoincrement _id, plus the statement that drops the table.
 */
package com.mobile.group.book.database;

import android.provider.BaseColumns;

public class PublicContactsColums implements BaseColumns {
    public static final String TABLE_NAME = "T_EC_PUBLIC";
    public static final String NAME = "NAME";
    public static final String NUMBER = "NUMBER";
    public static final String TYPE = "TYPE";
    public static final String PINYIN = "PINYIN";
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + "T_EC_PUBLIC" + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "NAME TEXT," +
            "NUMBER TEXT," +
            "TYPE TEXT," +
            "PINYIN TEXT " +
            ")";
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + "T_EC_PUBLIC";

}
