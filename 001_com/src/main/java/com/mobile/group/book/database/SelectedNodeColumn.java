/*
 * Holds the selected_node table and column names, plus the SQL that creates the table when it is
 * absent and drops it when present.
 */
package com.mobile.group.book.database;

public class SelectedNodeColumn {
	public static final String TABLE_NAME = "selected_node";
	public static final String DEPT_ID = "dept_id";
	public static final String EC_ID = "ec_id";
	public static final String STATUS = "status";
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + DEPT_ID + " INTEGER," + EC_ID + " INTEGER,"
			+ STATUS + " INTEGER" + ");";

	public static final String DROP_TABLE = "drop table IF EXISTS " + TABLE_NAME;
}
