/*
 * Builds the feedback message and posts it asynchronously, reporting the outcome through an
 * Android Handler. getPack_Feedback gathers device data, replaces null fields with "N/A", computes
 * a check value over selected fields and a millisecond timestamp, and nests everything in JSON
 * under device, user, app and feedback groups beside the check. sendPack_Feedback puts that string
 * in a POST InputParam and runs an HttpAsyncTask. The task's completion listener uses getSTA and
 * getMSG to turn the JSON reply into a Message: what is 0 when flag is nonzero, 2 when flag is 0
 * or unreadable, and 1 on network or packing errors.
 */
package cmcc.js.rdc.libuserrequest;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import cmcc.js.rdc.common.cipher.IMEI;
import cmcc.js.rdc.common.cipher.IMSI;
import cmcc.js.rdc.common.communication.HttpAsyncTask;
import cmcc.js.rdc.common.communication.InputParam;
import cmcc.js.rdc.common.communication.OutputParam;

import java.util.Date;

import org.json.JSONObject;

/**
 * 反馈上报类
 *
 */
public class CommFeedBack {
	
	/**
	 * 获取设备编号
	 * @param context 上下文
	 * @return 设备编号
	 */
	private static String getIMEI(Context context) {
		return IMEI.getValue(context);
	}
	
	/**
	 * 获取用户SIM卡序号
	 * @param context 上下文
	 * @return 用户SIM卡序号
	 */
	private static String getIMSI(Context context) {
		return IMSI.getValue(context);
	}

	/**
	 * 获取用于网络传输的“反馈”数据封装
	 * @param context 方案调用的上下文
	 * @param strAppKey 应用在平台上注册时候所获得的Key
	 * @param strAppName 应用的名称
	 * @param strAppVersion 应用的版本
	 * @param strUserPhone 用户填写的手机号
	 * @param strUserName 用户填写的名称
	 * @param strFBType1 反馈分类1 
	 * @param strFBType2 反馈分类2 
	 * @param strFBType3 反馈分类3
	 * @param strFBContent 反馈内容
	 * @return 用于http传输的消息包
	 */
	public static String getPack_Feedback(Context context, 
			String strAppKey, 
			String strAppName,
			String strAppVersion,
			String strUserPhone, 
			String strUserName, 
			String strFBType1,
			String strFBType2, 
			String strFBType3,
			String strFBContent
			)throws Exception{
		
		String strDevOS = CommPackage.PLATFORM_NAME;
		// SDK level, a comma, then the release name; for example, level 19 with release 4.4.2
		// gives "19,4.4.2".
		String strDevOSVer = String.valueOf(Build.VERSION.SDK_INT) + "," + android.os.Build.VERSION.RELEASE;
		String strDevName = android.os.Build.MODEL;
		String strDevID = getIMEI(context);
		String strSimID = getIMSI(context);
		
		String strSDKVer = CommPackage.SDK_VERSION;
				
		// strAppKey gets no default; a null key reaches the checksum as null, and org.json's put
		// with a null value leaves the appkey entry out.
		if(strDevID == null)
			strDevID = "N/A";
		if(strSimID == null)
			strSimID = "N/A";
		if(strUserPhone == null)
			strUserPhone = "N/A";
		if(strUserName == null)
			strUserName = "N/A";
		if(strAppName == null)
			strAppName = "N/A";
		if(strAppVersion == null)
			strAppVersion = "N/A";
		if(strFBType1 == null)
			strFBType1 = "N/A";
		if(strFBType2 == null)
			strFBType2 = "N/A";
		if(strFBType3 == null)
			strFBType3 = "N/A";
		if(strFBContent == null)
			strFBContent = "N/A";
				
		// The same string feeds both the check value and the timestamp field, so the two stay
		// consistent.
		String strTime = String.valueOf((new Date()).getTime());
		String strCheck = CommPackage.getChecksum(context, strAppKey, strDevID, strUserPhone, strAppName, strAppVersion, strFBContent, strTime);
		
		JSONObject jo = new JSONObject();  
		jo.put(CommPackage.CHECK, strCheck);
		
		JSONObject jo_dev = new JSONObject();  
		jo_dev.put(CommPackage.DEVICE_OSTYPE, strDevOS);
		jo_dev.put(CommPackage.DEVICE_OSVER, strDevOSVer);
		jo_dev.put(CommPackage.DEVICE_DEVID, strDevID);
		jo_dev.put(CommPackage.DEVICE_SIMID, strSimID);
		jo_dev.put(CommPackage.DEVICE_DEVNAME, strDevName);
		jo.put(CommPackage.DEVICE, jo_dev);
		
		JSONObject jo_user = new JSONObject();  
		jo_user.put(CommPackage.USER_PHONE, strUserPhone);
		jo_user.put(CommPackage.USER_NAME, strUserName);
		jo.put(CommPackage.USER, jo_user);
		
		JSONObject jo_app = new JSONObject();  
		jo_app.put(CommPackage.APP_KEY, strAppKey);
		jo_app.put(CommPackage.APP_NAME, strAppName);
		jo_app.put(CommPackage.APP_VER, strAppVersion);
		jo_app.put(CommPackage.APP_SDKVER, strSDKVer);
		jo.put(CommPackage.APP, jo_app);
		
		JSONObject jo_fb = new JSONObject();  
		jo_fb.put(CommPackage.FEEDBACK_TYPE1, strFBType1);
		jo_fb.put(CommPackage.FEEDBACK_TYPE2, strFBType2);
		jo_fb.put(CommPackage.FEEDBACK_TYPE3, strFBType3);
		jo_fb.put(CommPackage.FEEDBACK_CONTENT, strFBContent);
		jo_fb.put(CommPackage.FEEDBACK_TIME, strTime);
		jo.put(CommPackage.FEEDBACK, jo_fb);
				
		// The JSON becomes the single form field msg, matching the form-urlencoded content type
		// that InputParam sets.
		return "msg=" + jo.toString();
	}
	
	/**
	 * 获取后台返回值对应的flag
	 * @param sj 后台返回值
	 * @return flag值，解析失败时为0
	 */
	public static int getSTA(String sj){
		// Stays 0 when the reply is not JSON or has no integer flag, so a failed parse looks the
		// same as flag 0.
		int result = 0;
		try {
			JSONObject jo = new JSONObject(sj);
			result = jo.getInt("flag");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取后台返回值对应的msg
	 * @param sj 后台返回值
	 * @return msg
	 */
	public static String getMSG(String sj){
		String result = "返回消息解析失败";
		try {
			JSONObject jo = new JSONObject(sj);
			result = jo.getString("msg");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns at once; hComplete must be non-null, because every outcome is reported through it.
	 */
	public static void sendPack_Feedback(
			final Context context, 
			String strAppKey, 
			String strAppName, 
			String strAppVersion,
			String strUserPhone, 
			String strUserName, 
			String strFBType1,
			String strFBType2, 
			String strFBType3,
			String strFBContent,
			final Handler hComplete
			){
		
		HttpAsyncTask task = new HttpAsyncTask();
		task.setLoadComplete(new HttpAsyncTask.ICompleteListener() {
			
			@Override
			public void LoadComplete(OutputParam result) {
				Message msg = new Message();
				
				if (result.str_error == null){
					// Example: a reply {"flag":1,"msg":"ok"} gives what 0 with obj "ok", while
					// {"flag":0,...} or unparsable text gives what 2.
					msg.what = (getSTA(result.result_string) == 0) ? 2 : 0;
					msg.arg1 = 0;
					msg.arg2 = 0;
					msg.obj = getMSG(result.result_string);
				} 
				else 
				{
					// error
					msg.what = 1;
					// what 1 carries the task's error text, such as "Network error" or "URL
					// error".
					msg.arg1 = 0;
					msg.arg2 = 0;
					msg.obj = result.str_error;
				}
				
				hComplete.sendMessage(msg);
			}
		});
		
		try {
			// getBytes uses the platform default charset; no cookies are sent, and a JSON failure
			// while packing lands in the catch below.
			InputParam iparam = new InputParam("POST", CommPackage.SERVER_REQPAGE, "String", getPack_Feedback(context, strAppKey, strAppName, strAppVersion, strUserPhone, strUserName, strFBType1, strFBType2, strFBType3, strFBContent).getBytes(), null);
			// An AsyncTask runs only once, so each call builds a new task.
			task.execute(iparam);
		} catch (Exception e) {
			e.printStackTrace();
			// Packing failures are reported at once on the calling thread with what 1 and the
			// exception text.
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = 0;
			msg.arg2 = 0;
			msg.obj = e.toString();
			hComplete.sendMessage(msg);
		}
		
	}
	
}
