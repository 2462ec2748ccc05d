/*
 * Base activity that sends HttpAsyncTask requests and routes each reply by interface. sendRequest
 * runs a task on the shared paramaters bundle. onResponse dismisses the loading dialog and checks
 * the body by one of three schemes: a plain non-empty test, a numeric "flag" or an integer "ret".
 * It then passes accepted JSON to handle, while onError turns server status codes into toasts. A
 * ret of 2000 or a flag of 1 starts a silent re-login, and the LOGIN reply then sends a handshake;
 * isReLogin links those two steps. Callers fill paramaters right before each sendRequest.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.fragment.LoadingDialogFragment;
import com.mobile.group.book.http.HttpAsyncTask;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.HttpListener;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>所有和网络请求相关的activity必须继承自该类 (与BaseHttpFragment相同的请求和返回处理)
 */
public class BaseHttpActivity extends BaseActionBarActivity implements
		HttpListener {

	private static final String TAG = "BaseActivity";
	/**
	 * Task of the latest sendRequest; each call overwrites it, and onResponse sets it to null on
	 * its normal path.
	 */
	protected HttpAsyncTask mHttpAsyncTask;
	/**
	 * Request arguments for the next sendRequest(). onResponse() resets this to null when it
	 * finishes without an early return.
	 */
	public Bundle paramaters = null;
	/**
	 * The single loading dialog reference; showDialog replaces it and onResponse dismisses it, but
	 * the reference is kept after dismissal.
	 */
	protected DialogFragment mDialogFragment;
	/**
	 * 本类自己发起的重新登录(ret 2000 / flag 1). 只有它的返回由本类握手: LoadingActivity和MainTabActivity
	 * 登录后自己握手, 否则会握手两次.
	 */
	private boolean isReLogin = false;

	/**
	 * 发起请求,默认不做任何处理
	 * @param httpInterface
	 */
	public void request(HttpInterface httpInterface) {
	};

	/**
	 * 握手方法
	 * @param accessToken
	 */
	private void handShake(String accessToken){
		// Reuses the stored phone and device IMEI with the new token and app version; it
		// overwrites paramaters, so it must run only after the LOGIN reply has been read.
		String telephone = Preferences.getPhone(this);
		String imei = Utils.getImei(this);
		paramaters = ParamUtils.handShake(telephone, imei, accessToken,
				Utils.getVersionName(this),"true");
		// Sending HAND_SHAKE also clears isReLogin inside sendRequest.
		sendRequest(HttpInterface.HAND_SHAKE);
	}

	/**
	 * 处理接口返回的数据
	 * @param json
	 * @throws JSONException 
	 */
	public void handle(HttpInterface httpInterface,String json) throws JSONException {
		// The base version only knows LOGIN; subclasses add their own cases and call super so
		// login data is still saved on a re-login reply.
		switch (httpInterface) {
			case LOGIN:
				// The parsed token is saved together with the phone and SMS code already in
				// Preferences, so a silent re-login keeps the same credentials.
				String accessToken = ParseUtils.parseLogin(json);
				String telephone = Preferences.getPhone(this);
				String smsCode = Preferences.getSmsCode(this);
				Preferences.saveLoginInfo(this, telephone,smsCode, accessToken);
				Preferences.saveIMSI(this);
				// Handshakes only when login() in this class started the request, and only when a
				// phone number is known.
				if (isReLogin && !TextUtils.isEmpty(telephone)) {
					handShake(accessToken);
				}
				// Reset even when no handshake is sent, so a later LOGIN reply started by a
				// subclass is not taken for a re-login.
				isReLogin = false;
			break;
		}
	}

	/**
	 * 发送请求,不显示进度框
	 */  
	public void sendRequest(HttpInterface httpInterface){
		sendRequest(httpInterface,false,"");
	}

	/**
	 * 发送请求,可选择显示进度框
	 */  
	public void sendRequest(HttpInterface httpInterface,boolean isShowDialog,String content){
		// The dialog is shown before the task starts and is dismissed at the top of onResponse.
		if (isShowDialog) {
			showDialog(content);
		}
		if (httpInterface == HttpInterface.HAND_SHAKE) {
			isReLogin = false;// 握手已发出 (子类自己握手时本类不再握手)
		}
		// The task gets this activity as both context and listener, so replies land in onResponse
		// and onError here; paramaters is passed as it is and may be null.
		mHttpAsyncTask = new HttpAsyncTask(this,httpInterface,needSetProxy(),this);
		mHttpAsyncTask.execute(paramaters);
	}

	/**
	 * 显示不可取消的进度框, content是框里的文字
	 */
	protected void showDialog(String content){
		// 框里的文字就是tag. 先关掉前一个进度框, 否则引用换掉后它再也关不掉
		if (mDialogFragment != null) {
			mDialogFragment.dismissAllowingStateLoss();
		}
		mDialogFragment = new LoadingDialogFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		mDialogFragment.show(ft, content);
		// Set after show(), so the user cannot back out of the dialog while a request runs.
		mDialogFragment.setCancelable(false);
	}

	/**
	 * 判断当前网络是否需要设置代理(WAP网络)
	 */
	private boolean needSetProxy() {
		// Starts from "proxy needed" and clears it for each case that rules it out. E.g. Wi-Fi
		// gives false; a CDMA subtype gives true only with a system default host and port; other
		// mobile networks give true only if the extra info contains "wap".
		boolean b = true;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = cwjManager.getActiveNetworkInfo();
		// No active network counts as no proxy; the type name is compared exactly with "WIFI".
		if (mobNetInfo == null || "WIFI".equals(mobNetInfo.getTypeName())) {
			b = false;
		} else {
			if (mobNetInfo.getSubtypeName().toLowerCase(Locale.getDefault())
					.contains("cdma")) {
				String host = Proxy.getDefaultHost();
				int port = Proxy.getDefaultPort();
				// Proxy.getDefaultPort returns -1 when no proxy port is set.
				if (host == null || port == -1) {
					b = false;
				}
			}else{
				// 接入点名称中含有"wap"时才需要代理
				String extroInfo = mobNetInfo.getExtraInfo();
				// The match is case-sensitive: an extra info of "abcwap" needs a proxy, "ABCWAP"
				// does not.
				if (extroInfo == null || !extroInfo.contains("wap")) {
					b = false;
				}
			}
		}
		return b;
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onResponse(HttpInterface httpInterface, String result,Context context) {
		Log.d(TAG, "==onResponse:InterfaceEnum:" + httpInterface + ":" + result);
		// Every reply, including errors and empty bodies, refreshes the token time stamp in
		// Preferences.
		Preferences.updateTokenExpired(this, System.currentTimeMillis());
		// Dismissed before parsing, so the early returns below still close the dialog.
		if (mDialogFragment !=null) {
			mDialogFragment.dismissAllowingStateLoss();
		}
		try {
			switch (httpInterface) {
				case VERIFYSMS:
				case LOGIN:
					// An empty login or SMS reply is dropped silently, without onError.
					if (!TextUtils.isEmpty(result)) {
						handle(httpInterface, result);
					}
				break;
				case GROUPTRANSFER:
				case DATATRANSFER:
				case LOGOTRANSFER:
				case UPDATEUSERINFO:
				case NEWGROUPLIST:
				case NEWLIST:
				case ONENEW:
				case GETTERMINALIDAREA:
				case IMSCHECK:
				case TRANSLATES:
				case SAVEUSERGROUP:
				case QUERYUSERGROUP:
				case QUERYLOADING:
				case UPDATEUSERLOGO:
					// An empty body counts as a network failure: a toast, then onError with -101
					// and no body, which onError ignores. The return skips resetting
					// mHttpAsyncTask and paramaters.
					if (TextUtils.isEmpty(result)) {
						ToastUtil.showShortToast(this, "网络异常，请检查网络设置");
						onError(httpInterface, -101, null);
						return ;
					}
					JSONObject jo = new JSONObject(result);
					// flag arrives as a string; 0 is success, and any other value goes to onError
					// with 7000, where the flag picks the message.
					int flag = Integer.parseInt(jo.getString("flag"));
					if (flag == 0) {
						handle(httpInterface, result);
					}else{
						onError(httpInterface, 7000, result);
					}
					break;
				case HAND_SHAKE:
				case INFO:
				case GROUP_CREATE:
				case GROUP_INFO:
				case GROUP_JOIN:
				case GROUP_KICK:
				case GROUP_ADD:
				case GROUP_EDIT:
				case GROUP_EXIT:
				case GROUP_NOTIFY_SWITCH:
				case CHAT_SEND:
				case CHAT_HISTORY:
				case CHAT_DELETE_HISTORY:
				case GROUP_DISSOLVE:
					// 群集系统, 聊天系统
					if (TextUtils.isEmpty(result)) {
						ToastUtil.showShortToast(this, "网络异常，请检查网络设置");
						onError(httpInterface, -101, null);
						return ;
					}
					JSONObject jo1 = new JSONObject(result);
					// The group and chat interfaces use an integer "ret" instead; 0 means success.
					int code = jo1.getInt("ret");
					if (code != 0) {
						// Non-zero codes only show a toast and never reach onError; codes not
						// listed show nothing, and 2000 starts a silent re-login.
						switch (code) {
						case 1001:
							ToastUtil.showShortToast(this, "接口不存在");
							break;
						case 1002:
							ToastUtil.showShortToast(this, "接口访问权限不足");
							break;
						case 2000:
							// login(0) resends LOGIN with the stored credentials; its reply passes
							// through handle, which then sends the handshake.
							login(0);
							break;
						case 3000:
							ToastUtil.showShortToast(this, "群人数小于最小值2");
							break;
						case 3001:
							ToastUtil.showShortToast(this, "群创建失败");
							break;
						case 3002:
							ToastUtil.showShortToast(this, "群不存在");
							break;
						case 3003:
							ToastUtil.showShortToast(this, "无法加入该群");
							break;
						case 3004:
							ToastUtil.showShortToast(this, "已经加入过该群了");
							break;
						case 3005:
							ToastUtil.showShortToast(this, "你不是该群的管理员");
							break;
						case 3006:
							ToastUtil.showShortToast(this, "不能踢出管理员自己");
							break;
						case 3007:
							ToastUtil.showShortToast(this, "你不在该群中");
							break;
						case 3008:
							ToastUtil.showShortToast(this, "群成员个数不能超过200人");
							break;
						case 65534:
							ToastUtil.showShortToast(this, "参数提交错误");
							break;
						case 65535:
							ToastUtil.showShortToast(this, "服务器内部错误");
							break;
						}//其他错误码...
					}else{
						handle(httpInterface, result);
					}
					break;
				default:
					if (TextUtils.isEmpty(result)) {
						ToastUtil.showShortToast(this, "网络异常，请检查网络设置");
						onError(httpInterface, -101, null);
						return ;
					}
					// Any other interface hands a non-empty body straight to handle, without a
					// status check.
					handle(httpInterface, result);
					break;
			}
		} catch (JSONException e) {
			// A malformed body is only logged; the fields below are still reset.
			e.printStackTrace();
		}
		// Reached only on paths without an early return.
		mHttpAsyncTask = null;
		paramaters = null;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onError(HttpInterface httpInterface, int dec, String result) {
		// Without a body, as in the -101 network case, nothing is shown; dec plays no part in
		// choosing a message.
		if (result!=null) {
			switch (httpInterface) {
				case VERIFYSMS:
				case LOGIN:
					try {
						JSONObject jo = new JSONObject(result);
						JSONObject serviceException = jo.getJSONObject("serviceException");
						// Login errors nest the code as a string at serviceException.statuscode.
						String statuscodeStr = serviceException.getString("statuscode");
						int statuscode = Integer.parseInt(statuscodeStr);
						switch (statuscode) {
							case 2001:
								ToastUtil.showShortToastInThread(this, "号码错误");
								break;
							case 2002:
								ToastUtil.showShortToastInThread(this, "获取短信验证码过于频繁");
								break;
							case 2003:
							case 2013:
								// 在登录页只提示, 其他页面回到登录页
								if (this instanceof LoadingActivity) {
									ToastUtil.showShortToastInThread(this, "短信验证码已失效，请重新获取");
								} else {
									logout();
								}
								break;
							case 2004:
								ToastUtil.showShortToastInThread(this, "用户会话令牌失效或不存在");
								break;
							case 2005:
								ToastUtil.showShortToastInThread(this, "设备序列号错误");
								break;
							case 2006:
								ToastUtil.showShortToastInThread(this, "用户重复登录，会话强制结束");
								break;
							case 2012:
								ToastUtil.showShortToastInThread(this, "发送短信验证码失败");
								break;
							case 1000:
								ToastUtil.showShortToastInThread(this, "系统错误");
								break;
							case 1001:
								ToastUtil.showShortToastInThread(this, "参数签名错误");
								break;
							case 1002:
								ToastUtil.showShortToastInThread(this, "黑名单用户");
								break;
							default:
								break;
						}
						// This break leaves the outer switch once a code was handled; after a
						// JSONException the break below does the same.
						break;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				break;
				case GROUPTRANSFER:
				case DATATRANSFER:
				case LOGOTRANSFER:
				case UPDATEUSERINFO:
				case NEWGROUPLIST:
				case NEWLIST:
				case ONENEW:
				case GETTERMINALIDAREA:
				case IMSCHECK:
				case TRANSLATES:
				case SAVEUSERGROUP:
				case QUERYUSERGROUP:
				case QUERYLOADING:
				case UPDATEUSERLOGO:
					try {
						JSONObject jo = new JSONObject(result);
						int flag = Integer.parseInt(jo.getString("flag"));
						switch (flag) {
							case 1:
								// flag 1 starts the same silent re-login as ret 2000; flags not
								// listed show nothing.
								login(0);
							break;
							case 5:// 请求分组错误
								ToastUtil.showShortToast(this, "请求分组错误");
							break;
							case 4:// 请求异常
								ToastUtil.showShortToast(this, "请求异常");
							break;
							case 6:// 无权限
								ToastUtil.showShortToast(this, "用户无权限查看");
							break;
							case 2:// 验证码错误
								ToastUtil.showShortToast(this, "验证码格式错误");
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				break;
				default:
				break;
			}
		}
	}

	@Override
	public void onCanel(HttpInterface httpInterface) {
	}

	/**
	 * 重新登录
	 */
	private void login(int isManaulLogin) {
		// isReLogin is set before sending so the LOGIN reply sends a handshake; isManaulLogin goes
		// straight to ParamUtils.login, and every call in this class passes 0.
		String phone = Preferences.getPhone(this);
		String smsCode = Preferences.getSmsCode(this);
		isReLogin = true;
		paramaters = ParamUtils.login(phone, Utils.getImei(this),smsCode,isManaulLogin);
		sendRequest(HttpInterface.LOGIN,false,"登录中...");
	}

	/**
	 * 当异常的时候,修改一些参数,放回登录主页面进行操作
	 */
	@SuppressLint("InlinedApi")
	private void logout() {
		// Clears the logged-in flag first, then starts LoadingActivity in a new task and finishes
		// this activity.
		Preferences.removeHasLogin(this);
		Intent it = new Intent(this, LoadingActivity.class);
		// FLAG_ACTIVITY_CLEAR_TASK exists from API 11; on older versions only a new task is
		// requested and the back stack stays.
		if (Build.VERSION.SDK_INT >= 11) {
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);//完成清空堆栈
		}else{
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(it);
		finish();
	}

}
