/*
 * Defines the request address and the keys and fixed values that getPack_Feedback uses to lay out
 * the feedback JSON, and forwards its check calculation. SERVER_REQPAGE joins the address returned
 * by ServerConfig.url with the feedback page path. The DEVICE, USER, APP and FEEDBACK keys name
 * nested objects, and the keys grouped under each are fields inside that object.
 */
package cmcc.js.rdc.libuserrequest;

import com.mobile.group.book.ServerConfig;

/**
 * 消息数据格式定义类
 *
 */
public class CommPackage {

	/**
	 * 定义唯一的服务器定位，用于HTTP的POST
	 */
	public static final String SERVER_ADDR = ServerConfig.url("http://203.0.113.10/");
	
	/**
	 * 定义服务器端反馈节点的页面标识
	 */
	public static final String SERVER_PAGE = "feedback/report";
	
	/**
	 * 定义根据服务器地址和页面标识所唯一的绝对地址
	 */
	public static final String SERVER_REQPAGE = SERVER_ADDR + SERVER_PAGE;
	
	/**
	 * 用户标识：校验值、用户信息、设备信息、应用信息。
	 */
	public static final String CHECK = "check";
	/**
	 * Each group key here names a nested JSON object, and the keys listed after it are that
	 * object's fields.
	 */
	public static final String DEVICE = "deviceinfo";			// 手机信息分组
	public static final String DEVICE_OSTYPE	= "ostype";		// 手机的操作系统平台
	public static final String DEVICE_OSVER		= "osver";		// 手机的操作系统版本
	public static final String DEVICE_DEVID		= "deviceid";	// 手机序列号
	public static final String DEVICE_SIMID		= "simid";		// SIM卡序号
	public static final String DEVICE_DEVNAME	= "devicename";	// 手机名称
	
	public static final String USER	= "userinfo"; 				// 用户信息分组
	public static final String USER_PHONE	= "phone";			// 用户手机号码
	public static final String USER_NAME	= "username";		// 用户名	
	
	public static final String APP  = "appinfo";				// 应用信息分组
	public static final String APP_KEY		= "appkey";			// 应用的Key
	public static final String APP_NAME		= "appname";		// 应用名称
	public static final String APP_VER		= "appver";			// 应用的版本
	public static final String APP_SDKVER	= "sdkver";			// SDK的版本(当前固定为：1)
	
	public static final String FEEDBACK = "fbinfo"; 			// 反馈内容
	public static final String FEEDBACK_TYPE1 = "type1";		// 反馈分类1
	public static final String FEEDBACK_TYPE2 = "type2";		// 反馈分类2
	public static final String FEEDBACK_TYPE3 = "type3";		// 反馈分类3
	public static final String FEEDBACK_CONTENT = "content";	// 反馈内容
	public static final String FEEDBACK_TIME = "timestamp";	// 反馈时间戳
	
	// 平台类型
	public static final String PLATFORM_NAME = "Android";
	
	// 现行版本
	public static final String SDK_VERSION = "1";
	
	/**
	 * Reorders its arguments for CommCheck.getCheck as key, name, version, phone, content, time,
	 * so callers follow this method's own order; context passes through untouched.
	 */
	public static String getChecksum(Object context,
			String strAppKey,
			String strDevID,
			String strPhone,
			String strAppName, 
			String strAppVer,
			String strContent,
			String strTime
			){
		return CommCheck.getCheck(context, strAppKey, strAppName, strAppVer, strPhone, strContent, strTime);
	}
	
}
