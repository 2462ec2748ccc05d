/*
 * Schema constants for the T_EC_DEPT department table and its two indexes. ContactsDbHelper runs
 * CREATE_TABLE and both index statements in onCreate, and DROP_TABLE when upgrading from version
 * 1. For older files it adds PCOUNT and DCOUNT with ALTER TABLE.
 */
package com.mobile.group.book.database;

import android.provider.BaseColumns;

public class DepartmentColums implements BaseColumns {
	public static final String TABLE_NAME = "T_EC_DEPT";
	//部门ID
	public static final String ID = "ID";
	//企业ID
	public static final String EC_ID = "EC_ID";
	//父部门ID
	public static final String PPDPT_ID = "PPDPT_ID";
	//部门名称
	public static final String DEPT_NAME = "DEPT_NAME";
	//显示顺序
	public static final String SORT_NUMBER = "SORT_NUMBER";
	// 部门下的分部门数
	public static final String PCOUNT = "PCOUNT";
	// 部门下的员工数
	public static final String DCOUNT = "DCOUNT";
	// 掩码
	public static final String S_ID  = "S_ID";
	
	/**
	 * _ID comes from BaseColumns and is the autoincrement key, while the department's own id is
	 * kept in the separate TEXT column ID.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ ID + " TEXT,"
			+ EC_ID + " TEXT,"
			+ PPDPT_ID + " TEXT,"
			+ DEPT_NAME + " TEXT,"
			+ SORT_NUMBER + " INTEGER,"
			+ PCOUNT + " INTEGER,"
			+ DCOUNT + " INTEGER,"
			+ S_ID + " TEXT "
			+ ")";
	
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	
	public static final String CREATE_INDEX_ID = "CREATE INDEX IF NOT EXISTS idx_dep_id ON " +
			TABLE_NAME + " (" + ID + ")";
	public static final String CREATE_INDEX_PPDPT_ID = "CREATE INDEX IF NOT EXISTS idx_person_ppdpt_id ON " +
			TABLE_NAME + " (" + PPDPT_ID + ")";
}
