/*
 * Defines the STEPS table: an autoincrement id, an integer step count, and a timestamp and time
 * interval, both stored as TEXT.
 */
package com.mobile.group.book.hikinghelper.database;

import android.provider.BaseColumns;

public class StepsColums implements BaseColumns{
	public static final String TABLE_NAME = "STEPS";
	public static final String STEPS = "STEPS";
	public static final String TIMESTAMP = "TIMESTAMP";
	public static final String TIME_INTERVAL = "TIME_INTERVAL";
	
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("
			+_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+STEPS+" INTEGER, "
			+TIMESTAMP+" TEXT, "
			+TIME_INTERVAL+" TEXT "
			+")";

	public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
