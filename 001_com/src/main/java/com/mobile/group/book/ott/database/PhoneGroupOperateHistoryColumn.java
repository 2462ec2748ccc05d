/*
 * Names the phone_group_operate_history table and its columns, defines the operation codes 1 to 5,
 * and holds the SQL that creates and drops the table.
 */
package com.mobile.group.book.ott.database;

import android.provider.BaseColumns;

public class PhoneGroupOperateHistoryColumn implements BaseColumns{

	public static final String TABLE_NAME="phone_group_operate_history";

	// 群ID
	public static final String GROUP_ID="group_id";
	// 名称
	public static final String NAME="name";
	// 群成员
	public static final String USERS="users";
	// 是否已成功同步到online
	public static final String SYNC="sync";
	
	public static final String OPERATE_TIME="operate_time";
	
	/**
	 * PhoneGroupOperateHistoryDao stores this code as text in NAME.
	 * PhoneGroupDao.addOrDeleteMember acts only on PHONE_GROUP_ADD and PHONE_GROUP_DELETE.
	 */
	public static final int PHONE_GROUP_ADD=1;
	public static final int PHONE_GROUP_DELETE=2;
	public static final int PHONE_GROUP_MEMBER_ADD=3;
	public static final int PHONE_GROUP_MEMBER_UPDATE=4;
	public static final int PHONE_GROUP_MEMBER_DELETE=5;

	public static final String CREATE_TABLE="create table IF NOT EXISTS "+TABLE_NAME
			+"("+_ID+" integer primary key autoincrement,"+
			GROUP_ID+" text,"+NAME+" text,"+USERS+" text,"+SYNC +" integer,"+OPERATE_TIME+" text"+");";

	public static final String DROP_TABLE="drop table "+TABLE_NAME;
}
