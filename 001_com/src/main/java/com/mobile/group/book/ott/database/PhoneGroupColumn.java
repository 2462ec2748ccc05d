/*
 * Names the phone_group table and its columns, and holds the SQL that creates and drops it; the
 * _ID key comes from BaseColumns.
 */
package com.mobile.group.book.ott.database;

import android.provider.BaseColumns;

public class PhoneGroupColumn implements BaseColumns{
	public static final String TABLE_NAME="phone_group";

	// 群ID
	public static final String PHONE_GROUP_ID="phone_group_id";
	// 群名称
	public static final String PHONE_GROUP_NAME="phone_group_name";
	// 群头像本地地址
	public static final String PHONE_GROUP_AVATOR="phone_group_avator";
	// 群成员
	public static final String PHONE_GROUP_USERS="phone_group_users";
	
	/**
	 * Because of IF NOT EXISTS, running this on a database that already has the table does not
	 * fail.
	 */
	public static final String CREATE_TABLE="create table IF NOT EXISTS "+TABLE_NAME
			+"("+_ID+" integer primary key autoincrement,"+
			PHONE_GROUP_ID+" text,"+PHONE_GROUP_NAME+" text,"+PHONE_GROUP_AVATOR+" text,"+PHONE_GROUP_USERS+" text"+");";

	public static final String DROP_TABLE="drop table "+TABLE_NAME;
}
