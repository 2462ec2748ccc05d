package cmcc.js.rdc.libuserrequest;

import android.content.Context;
import android.os.Handler;

/**
 * 
 * 反馈信息提交封装类
 *
 */
public class CMCCFeedBack {

	public static String test(Context context){
		String strPack = "ERROR!";
		try {
			strPack = CommFeedBack.getPack_Feedback(context, "testAppKey", "testapp", "3", "13900000000", "testusr", "t1", "t2", "t3", "this is a test feed back!!!");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return strPack;
	}
	
	/**
	 * 异步方式提交反馈数据
	 * @param context 方案调用的上下文
	 * @param app_key 应用在注册时候所获得的Key
	 * @param user_phone 用户填写的手机号
	 * @param user_name 用户填写的名称
	 * @param app_name 应用的名称
	 * @param app_version 应用的版本
	 * @param fb_category1 反馈分类1
	 * @param fb_category2 反馈分类2
	 * @param fb_category3 反馈分类3
	 * @param fb_content 反馈内容#必填
	 * @param hndComplete 请求结果返回消息处理器
	 * @return 返回是否成功提交上报信息命令
	 */
	public static boolean asyncSendWithHandler(Context context, 
			String app_key, 
			String user_phone, 
			String user_name,
			String app_name,
			String app_version,
			String fb_category1,
			String fb_category2, 
			String fb_category3,
			String fb_content,
			Handler hndComplete
			){
		
		if(fb_content == null)
			return false;
		
		if(fb_content.length()<1)
			return false;
		
		CommFeedBack.sendPack_Feedback(context, app_key, app_name, app_version, user_phone, user_name, fb_category1, fb_category2, fb_category3, fb_content, hndComplete);
		return true;
	}
	
}
