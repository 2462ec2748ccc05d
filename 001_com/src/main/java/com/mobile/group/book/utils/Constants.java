/*
 * Holds app-wide constants: server base URLs passed through ServerConfig.url, app and SDK keys,
 * and drawable ids for default avatars and their labels. It also holds the HTTP timeout and
 * request type codes, plus settings, status codes, JSON keys and message codes for the KS socket
 * connection.
 */
package com.mobile.group.book.utils;

import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.R;

public class Constants {
	
	public static final String GROUP_NAME = "集团通讯录";
	public static final String STATIC_FILE_URL = ServerConfig.url("http://203.0.113.92:8899");
	public static final String OTT_SERVER_URL = ServerConfig.url("http://203.0.113.89:8080");
	/**
	 * Plugin calls share the OTT server URL, so changing OTT_SERVER_URL changes both.
	 */
	public static final String PLUGIN_SERVER_URL = OTT_SERVER_URL;
	public static final String PLUGIN_APP_KEY = "YOUR_PLUGIN_APP_KEY";
	public final static String CONTACTS_SERVER_URL = ServerConfig.url("http://203.0.113.88:8010");
	public final static String CONTACTS_APP_KEY = "YOUR_CONTACTS_APP_KEY";
	public static final String MIAP_SDK_KEY = "YOUR_MIAP_SDK_KEY";
	
	/**
	 * Drawable resource ids: the first four are default avatars by contact kind, and the last two
	 * are the matching label icons.
	 */
	public static final int LOCAL_DEFAULT_AVATAR = R.drawable.icon_morentouxiang_bendi2;
	public static final int COMPANY_DEFAULT_AVATAR = R.drawable.icon_morentouxiang_gongsi2;
	public static final int PUBLIC_DEFAULT_AVATAR = R.drawable.ic_public ;  
	public static final int UNKNOWN_DEFAULT_AVATAR=R.drawable.icon_weizhi;
	public static final int LOCAL_DEFAULT_AVATAR_TITLE = R.drawable.icon_biaoqian_bendi;
	public static final int COMPANY_DEFAULT_AVATAR_TITLE = R.drawable.icon_biaoqian_gongsi;
	// 超时时间(15s)
	public static final int HTTP_TIME_OUT = 15000;
	// 类型（Post请求）
	public static final int POST = 1;
	// 类型(GET请求)
	public static final int GET = 2;
	
	public static final int KS_HEARBEAT = 600;
	public static final long KS_MID = 0;
	public static final String KS_KEY = "test";
	public static final String KS_HOST = "203.0.113.72";
	public static final int KS_PORT = 8090;
	public static final String KS_NET_KEY_ADDRESS = "address";
	public static final String KS_NET_KEY_PORT = "port";

	/**
	 * Zero means the KS connection is fine; each failure kind has its own negative code, with
	 * subscription failure as -1.
	 */
	public static final int KS_NET_STATE_OK = 0;
	public static final int KS_NET_EXCEPTION_OFFLINE_CODE = -2;
	public static final int KS_NET_EXCEPTION_SOCKET_READ_CODE = -3;
	public static final int KS_NET_EXCEPTION_SOCKET_WRITE_CODE = -4;
	public static final int KS_NET_EXCEPTION_SOCKET_INIT_CODE = -5;
	public static final int KS_NET_EXCEPTION_SUBSCRIBE_CODE = -1;
	/* KS json keys */
	public static final String KS_NET_JSON_KEY_RET = "ret";
	public static final String KS_NET_JSON_KEY_DATA = "data";
	public static final String KS_NET_JSON_KEY_SERVER = "server";
	public static final String KS_NET_JSON_KEY_MESSAGES = "msgs";
	public static final String KS_NET_JSON_KEY_MSG = "msg";
	public static final String KS_NET_JSON_KEY_PMESSAGES = "pmsgs"; //推送消息
	public static final String KS_NET_JSON_KEY_MESSAGE_MID = "mid";
	/**
	 * Holds the same "msg" string as KS_NET_JSON_KEY_MSG.
	 */
	public static final String KS_NET_JSON_KEY_MESSAGE_MSG = "msg";
	public static final String KS_NET_JSON_KEY_MESSAGE_GID = "gid";
	/**
	 * Codes 1 and 2 signal a disconnect and data being obtained.
	 */
	public static final int KS_NET_MESSAGE_DISCONNECT = 1;
	public static final int KS_NET_MESSAGE_OBTAIN_DATA_OK = 2;

	public static final String KS_NET_SOCKET_CONNECTION_ACTION = "socket_connection_action";

	/**
	 * 24 * 60 * 60 * 1000 gives 86,400,000 milliseconds.
	 */
	public static final long UPDATE_DATA_DELAY = 24 * 60 * 60 * 1000; // 24h

	/**
	 * 私人通道的gid
	 */
	public static final int KS_NET_MESSAGE_PRIVATE_GID = 0;
}
