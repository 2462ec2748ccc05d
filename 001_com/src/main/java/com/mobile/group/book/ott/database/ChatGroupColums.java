/*
 * Defines the CHAT_GROUP table of chat groups, storing each group's server id, name, avatar, type,
 * admin flag, access key, members, last message id and per-group notify, message shielding,
 * validity and deletion flags.
 */
package com.mobile.group.book.ott.database;

import android.provider.BaseColumns;

public class ChatGroupColums implements BaseColumns {
	public static final String TABLE_NAME = "CHAT_GROUP";
	public static final String ID = "ID";// 群id，编辑群时需要
	public static final String NAME = "NAME";// 群名称
	public static final String AVATAR_URL = "AVATAR_URL";// 头像url
	public static final String GROUP_TYPE = "GROUP_TYPE";// 群类型
	public static final String IS_ADMIN = "IS_ADMIN";// 是否是管理员
	public static final String ACCESS_KEY = "ACCESS_KEY"; // 用于操作群
	public static final String USERS = "USERS"; // 群成员
	public static final String LAST_MESSAGE_ID = "LAST_MESSAGE_ID";// 最后一条消息id
	public static final String NEW_INFO_NOTIFY = "new_info_notify";// 新消息提醒
	public static final String SHIELDING_GROUP_NEWS = "shielding_group_news";// 屏蔽群消息
	public static final String GROUP_IS_EFFECT = "group_is_effect";// 小组是否在有效期
																	// true 为有效
																	// false为无效
	public static final String IS_DELETE = "is_delete"; //是否删除  
	/**
	 * ID is declared unique apart from the autoincrement _ID, so a second insert with the same
	 * group id fails. New rows default to notify 0, shielding 1, validity text 'true' and
	 * is_delete 0; validity is stored as text, so readers compare strings rather than booleans.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ ID + " TEXT unique," + NAME + " TEXT," + AVATAR_URL + " TEXT,"
			+ GROUP_TYPE + " TEXT," + IS_ADMIN + " TEXT," + ACCESS_KEY
			+ " TEXT," + USERS + " TEXT," + LAST_MESSAGE_ID + " TEXT,"
			+ NEW_INFO_NOTIFY + " INTEGER DEFAULT 0," + SHIELDING_GROUP_NEWS
			+ " INTEGER DEFAULT 1," + GROUP_IS_EFFECT
			+ " TEXT DEFAULT 'true',"
			+ IS_DELETE + " INTEGER DEFAULT 0" + ")";
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS "
			+ TABLE_NAME;

}
