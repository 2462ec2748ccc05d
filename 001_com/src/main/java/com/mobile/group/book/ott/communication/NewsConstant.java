/*
 * Holds shared constants for the socket chat layer: the server address, the broadcast action and
 * status codes used to report connection state, JSON reply keys, handler message codes,
 * file-picker modes, file-type extension lists, heartbeat period, message send states, group kinds
 * and the protocol's message type names.
 */
package com.mobile.group.book.ott.communication;

public class NewsConstant {
	/**socket服务器地址*/
	public static final String KS_SOCKET_ADDRESS = "203.0.113.10:8090";
	/**socket与主界面交互的广播机制的actoin*/
	public static final String KS_NET_SOCKET_CONNECTION_ACTION = "socket_connection_action";
	/**socket与后台整合包数据交互-广播机机制的开启网络连接的SP关键字*/
	public static final String KS_NET_KEY_ADDRESS = "address";
	/**socket与后台整合包数据交互-广播机机制的服务器OK状态*/
	public static final int KS_NET_STATE_OK = 0;
	/**socket与后台整合包数据交互-广播机机制的网络失败代码常量*/
	public static final int KS_NET_EXCEPTION_SUBSCRIBE_CODE = -1;//连接失败
	public static final int KS_NET_EXCEPTION_SOCKET_CODE = -2;//连接错误	
	public static final int KS_NET_EXCEPTION_OFFLINE_CODE = -3;
	/**socket交互的Json格式*/
	public static final String KS_NET_JSON_KEY_RET = "ret";
	public static final String KS_NET_JSON_KEY_MSG = "msg";
	public static final String KS_NET_JSON_KEY_DATA = "data";
	
	//handler发送结果
	public static final int KS_NET_MESSAGE_DISCONNECT = 1;
	public static final int KS_NET_MESSAGE_OBTAIN_DATA_OK = 2;
	/**socket与后台整合包数据交互-广播机机制的开启网络连接的SP关键字*/
	public static final String KS_NET_KEY_PORT = "port"; 
	public static final String KS_NET_JSON_KEY_SERVER = "server";	
	
	/**文件选取时，弹出Activity所需的标识代码---单选/多选*/
	public static final String CHOICE_MODE = "choice_mode";
	/**
	 * The choice-mode values equal GROUP_TYPE_SINGLE and GROUP_TYPE_MULTI, so a string alone
	 * cannot tell which kind of setting it came from.
	 */
	public static final String CHOICE_MODE_SINGLE = "single";
	public static final String CHOICE_MODE_MULTI = "multi";
	/**各种数据Type文件的类型关键字*/
	public static final String CONTENT_TYPE_IMAGE = "png,jpg,jpeg,bmp,JPG,PNG,JPEG,BMP";//图片
	public static final String CONTENT_TYPE_IMAGE_SQL = "'png','jpg','jpeg','bmp','JPG','PNG','JPEG','BMP'";//图片
	public static final String CONTENT_TYPE_VIDEO = "video";//视频
	public static final String MIME_TYPE_VEDIO = "mp4,avi,";
	public static final String CONTENT_TYPE_AUDIO = "audio";//音频
	public static final String CONTENT_TYPE_MESSAGE = "msg";//短消息
	public static final String MIME_TYPE_WORD = "doc,docx,dotx,dot,docm,dotm";
	public static final String MIME_TYPE_TXT = "txt";
	public static final String MIME_TYPE_PPT = "ppt,pptx,pot,potx,ppsx,pps,pptm,potm,ppsm";
	public static final String MIME_TYPE_PDF = "pdf";
	public static final String CONTENT_TYPE_VCARD = "vcard";//名片
	public static final String CONTENT_TYPE_ETC = "etc";//其他
	public static final String MIME_TYPE_EXCEL = "xls,xlsx,xltx,xlt,xlsb,xlsm";
	
	/**TCP心跳包频率，单位为毫秒*/
	public static final long HEART_BEAT_RATE = 10*1000;
	/**消息发送状态*/
	public static final int MESSAGE_SENDING = 0;
	public static final int MESSAGE_SEND_SUCCESS = 1;
	public static final int MESSAGE_SEND_FAILED = 2;
	
	/**单群组标记**/
	public static final int TYPE_PHONE_GROUP = 1;
	public static final int TYPE_CHAT_GROUP = 2;
	
	public static final String GROUP_TYPE_SINGLE = "single";
	public static final String GROUP_TYPE_MULTI = "multi";
	/**协议字段*/
	public static final String MESSAGE_TYPE_GROUP_EXIT = "group_exit";//退出群
	public static final String MESSAGE_TYPE_MY_PRIVATE_CHAT = "my_private_chat";//发给自己的一对一消息
	public static final String MESSAGE_TYPE_PRIVATE_CHAT = "private_chat";//一对一消息
	public static final String MESSAGE_TYPE_LOGIN = "login";//登录
	public static final String MESSAGE_TYPE_GROUP_EDIT = "group_edit"; //编辑群
	public static final String MESSAGE_TYPE_GROUP_JOIN = "group_join"; //加群成功
	public static final String MESSAGE_TYPE_CHAT = "chat";//群发消息
	public static final String MESSAGE_TYPE_MY_CHAT = "my_chat"; //本人发的客户端消息
	public static final String MESSAGE_TYPE_GROUP_DISSOLVE = "group_dissolve"; //解散群
	public static final String MESSAGE_TYPE_GROUP_KICK = "group_kick"; //踢出群
	public static final String MESSAGE_TYPE_UPDATE = "update"; //更新
	public static final String MESSAGE_TYPE_SYSMSG = "sysmsg"; //系统通知 
	public static final String MESSAGE_TYPE_NEWS = "news"; //新闻消息
}
