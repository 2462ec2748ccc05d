/*
 * A base fragment that sends HTTP requests through HttpAsyncTask and routes each reply back to
 * itself as the HttpListener. A caller fills the shared paramaters bundle, then calls sendRequest,
 * which may show a loading dialog and runs the task with that bundle. onResponse closes the dialog
 * and checks the reply's status field, which depends on the interface family: "flag" for one
 * group, "ret" for group and chat calls, and none otherwise. Success goes to handle and failure
 * goes to onError or a toast. An auth failure triggers login, whose reply leads to a handshake.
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
import com.mobile.group.book.fragment.BaseTitleFragment;
import com.mobile.group.book.fragment.LoadingDialogFragment;
import com.mobile.group.book.http.HttpAsyncTask;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.HttpListener;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>所有和网络请求相关的fragment必须继承自该类
 */
public class BaseHttpFragment extends BaseTitleFragment implements
		HttpListener {
	
	private static final String TAG = "BaseActivity";
	/**
	 * The most recent task. Each sendRequest replaces it, and onResponse nulls it once a reply is
	 * processed.
	 */
	protected HttpAsyncTask mHttpAsyncTask;
	/**
	 * The request parameters shared by all calls. They must be set before sendRequest, because
	 * execute passes whatever is held here. handShake and login overwrite them, and onResponse
	 * clears them.
	 */
	public Bundle paramaters = null;
	/**
	 * The loading dialog on screen. It is non-null from showDialog until onResponse dismisses it.
	 */
	private DialogFragment mDialogFragment;
	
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
		// Combines the stored phone, the device IMEI, the new token, the app version name and
		// "true" into the parameters, then sends HAND_SHAKE without a dialog.
		String telephone = Preferences.getPhone(getActivity());
		String imei = Utils.getImei(getActivity());
		paramaters = ParamUtils.handShake(telephone, imei, accessToken,
				Utils.getVersionName(getActivity()),"true");
		sendRequest(HttpInterface.HAND_SHAKE);
	}
	
	/**
	 * 处理接口返回的数据
	 * @param json
	 * @throws JSONException 
	 */
	public void handle(HttpInterface httpInterface,String json) throws JSONException {
		// Only LOGIN has handling here. Every other interface passes through without effect.
		switch (httpInterface) {
			case LOGIN:
				// The parsed token is saved together with the stored phone and SMS code. The
				// handshake runs only when a phone number is stored.
				String accessToken = ParseUtils.parseLogin(json);
				String telephone = Preferences.getPhone(getActivity());
				String smsCode = Preferences.getSmsCode(getActivity());
				Preferences.saveLoginInfo(getActivity(), telephone,smsCode, accessToken);
				Preferences.saveIMSI(getActivity());
				if (!TextUtils.isEmpty(telephone)) {
					handShake(accessToken);
				}
			break;
		}
	}
	
	/**
	 * 发送请求,不显示进度框
	 */  
	public void sendRequest(HttpInterface httpInterface){
		// Delegates with no dialog and empty dialog text.
		sendRequest(httpInterface,false,"");
	}
	
	/**
	 * 发送请求,可选择显示进度框
	 */  
	public void sendRequest(HttpInterface httpInterface,boolean isShowDialog,String content){
		if (isShowDialog) {
			showDialog(content);
		}
		// needSetProxy is evaluated for each request, so a network change between calls is picked
		// up.
		mHttpAsyncTask = new HttpAsyncTask(this,httpInterface,needSetProxy(),getActivity());
		mHttpAsyncTask.execute(paramaters);
	}
	
	private void showDialog(String content){
		// The dialog shows its tag as the text, so the content is the tag. A dialog still open
		// (onResponse clears the field) is reused rather than stacked.
		if (mDialogFragment == null) {
			mDialogFragment = new LoadingDialogFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			mDialogFragment.show(ft, content);
		}
		// Applied to both a new and a reused dialog, so the user cannot dismiss it. In this class
		// only onResponse closes it.
		mDialogFragment.setCancelable(false);
	}
	
	/**
	 * 判断当前网络是否需要设置代理(WAP网络)
	 */
	private boolean needSetProxy() {
		// Starts at true and is cleared when there is no active network, when the type name is
		// "WIFI", or on CDMA when no default proxy host or port is set. It is also cleared on
		// other mobile networks whose extra info lacks "wap". For example, extra info "internet"
		// gives false and "somewap" gives true.
		boolean b = true;
		ConnectivityManager cwjManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = cwjManager.getActiveNetworkInfo();
		if (mobNetInfo == null || "WIFI".equals(mobNetInfo.getTypeName())) {
			b = false;
		} else {
			// Lowercased so that subtype names such as "CDMA" still match "cdma".
			if (mobNetInfo.getSubtypeName().toLowerCase(Locale.getDefault())
					.contains("cdma")) {
				String host = Proxy.getDefaultHost();
				int port = Proxy.getDefaultPort();
				if (host == null || port == -1) {
					b = false;
				}
			}else{
				// 接入点名称中含有"wap"时才需要代理
				String extroInfo = mobNetInfo.getExtraInfo();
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
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResponse(HttpInterface httpInterface, String result,Context context) {
		Log.d(TAG, "==onResponse:InterfaceEnum:" + httpInterface + ":" + result);
		// Stores the current time on every reply, including empty or failed ones.
		Preferences.updateTokenExpired(getActivity(), System.currentTimeMillis());
		// dismissAllowingStateLoss avoids an exception if the reply arrives after the host saved
		// its state. Nulling the field lets the next showDialog create a fresh dialog.
		if (mDialogFragment !=null) {
			mDialogFragment.dismissAllowingStateLoss();
			mDialogFragment = null;
		}
		try {
			switch (httpInterface) {
				case VERIFYSMS:
				case LOGIN:
					// VERIFYSMS and LOGIN skip any status check: a non-empty reply goes straight
					// to handle, and an empty one is ignored.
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
					// An empty reply is reported as -101 with a null result, so onError's null
					// guard leaves the toast as the only feedback.
					if (TextUtils.isEmpty(result)) {
						ToastUtil.showShortToast(getActivity(), "网络异常，请检查网络设置");
						onError(httpInterface, -101, null);
						return ;
					}
					JSONObject jo = new JSONObject(result);
					// The flag arrives as a string. "0" goes to handle. Any other value goes to
					// onError with 7000 and the raw body, where the flag is read again to choose
					// the message. UPDATEUSERLOGO is not in onError's list, so a failure there
					// falls to its default branch and shows nothing.
					int flag = Integer.parseInt(jo.getString("flag"));;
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
						ToastUtil.showShortToast(getActivity(), "网络异常，请检查网络设置");
						onError(httpInterface, -101, null);
						return ;
					}
					JSONObject jo1 = new JSONObject(result);
					// ret 0 goes to handle. 2000 re-logs in with isManualLogin 0. The listed codes
					// show a toast, and any other nonzero code does nothing.
					int code = jo1.getInt("ret");
					if (code != 0) {
						switch (code) {
						case 1001:
							ToastUtil.showShortToast(getActivity(), "接口不存在");
							break;
						case 1002:
							ToastUtil.showShortToast(getActivity(), "接口访问权限不足");
							break;
						case 2000:
							login(0);
							break;
						case 3000:
							ToastUtil.showShortToast(getActivity(), "群人数小于最小值2");
							break;
						case 3001:
							ToastUtil.showShortToast(getActivity(), "群创建失败");
							break;
						case 3002:
							ToastUtil.showShortToast(getActivity(), "群不存在");
							break;
						case 3003:
							ToastUtil.showShortToast(getActivity(), "无法加入该群");
							break;
						case 3004:
							ToastUtil.showShortToast(getActivity(), "已经加入过该群了");
							break;
						case 3005:
							ToastUtil.showShortToast(getActivity(), "你不是该群的管理员");
							break;
						case 3006:
							ToastUtil.showShortToast(getActivity(), "不能踢出管理员自己");
							break;
						case 3007:
							ToastUtil.showShortToast(getActivity(), "你不在该群中");
							break;
						case 3008:
							ToastUtil.showShortToast(getActivity(), "群成员个数不能超过200人");
							break;
						case 65534:
							ToastUtil.showShortToast(getActivity(), "参数提交错误");
							break;
						case 65535:
							ToastUtil.showShortToast(getActivity(), "服务器内部错误");
							break;
						}//其他错误码...
					}else{
						handle(httpInterface, result);
					}
					break;
				default:
					// Any interface not listed above goes straight to handle once the reply is
					// non-empty.
					if (TextUtils.isEmpty(result)) {
						ToastUtil.showShortToast(getActivity(), "网络异常，请检查网络设置");
						onError(httpInterface, -101, null);
						return ;
					}
					handle(httpInterface, result);
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Clearing these means the next request needs freshly set parameters.
		mHttpAsyncTask = null;
		paramaters = null;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onError(HttpInterface httpInterface, int dec, String result) {
		// Nothing is done when result is null. The dec code is never read.
		if (result!=null) {
			switch (httpInterface) {
				case VERIFYSMS:
				case LOGIN:
					try {
						JSONObject jo = new JSONObject(result);
						JSONObject serviceException = jo.getJSONObject("serviceException");
						// LOGIN and VERIFYSMS errors carry the code as a string under
						// serviceException.statuscode. For 2003 and 2013, a LoadingActivity host
						// shows a toast and any other host logs out.
						String statuscodeStr = serviceException.getString("statuscode");
						int statuscode = Integer.parseInt(statuscodeStr);
						switch (statuscode) {
							case 2001:
								ToastUtil.showShortToastInThread(getActivity(), "号码错误");
								break;
							case 2002:
								ToastUtil.showShortToastInThread(getActivity(), "获取短信验证码过于频繁");
								break;
							case 2003:
							case 2013:
								if (getActivity() instanceof LoadingActivity) {
									ToastUtil.showShortToastInThread(getActivity(), "短信验证码已失效，请重新获取");
								} else {
									logout();
								}
								break;
							case 2004:
								ToastUtil.showShortToastInThread(getActivity(), "用户会话令牌失效或不存在");
								break;
							case 2005:
								ToastUtil.showShortToastInThread(getActivity(), "设备序列号错误");
								break;
							case 2006:
								ToastUtil.showShortToastInThread(getActivity(), "用户重复登录，会话强制结束");
								break;
							case 2012:
								ToastUtil.showShortToastInThread(getActivity(), "发送短信验证码失败");
								break;
							case 1000:
								ToastUtil.showShortToastInThread(getActivity(), "系统错误");
								break;
							case 1001:
								ToastUtil.showShortToastInThread(getActivity(), "参数签名错误");
								break;
							case 1002:
								ToastUtil.showShortToastInThread(getActivity(), "黑名单用户");
								break;
							default:
								break;
						}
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
					try {
						JSONObject jo = new JSONObject(result);
						// Flag 1 triggers a re-login. Flags 2, 4, 5 and 6 show a toast, and any
						// other flag is ignored.
						int flag = Integer.parseInt(jo.getString("flag"));
						switch (flag) {
							case 1:
								login(0);
							break;
							case 5:// 请求分组错误
								ToastUtil.showShortToast(getActivity(), "请求分组错误");
							break;
							case 4:// 请求异常
								ToastUtil.showShortToast(getActivity(), "请求异常");
							break;
							case 6:// 无权限
								ToastUtil.showShortToast(getActivity(), "用户无权限查看");
							break;
							case 2:// 验证码错误
								ToastUtil.showShortToast(getActivity(), "验证码格式错误");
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
		// Builds LOGIN parameters from the stored phone and SMS code, the IMEI and the
		// manual-login flag, then sends without a dialog. The LOGIN reply then reaches handle,
		// which saves the token and performs the handshake.
		String phone = Preferences.getPhone(getActivity());
		String smsCode = Preferences.getSmsCode(getActivity());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		map.put("smsCode", smsCode);
		map.put("isManualLogin", isManaulLogin + "");
		map.put("time", TimeUtils.parseDate(System.currentTimeMillis()));
		paramaters = ParamUtils.login(phone, Utils.getImei(getActivity()),smsCode,isManaulLogin);
		sendRequest(HttpInterface.LOGIN,false,"登录中...");
	}
	
	/**
	 * 当异常的时候,修改一些参数,放回登录主页面进行操作
	 */
	@SuppressLint("InlinedApi")
	private void logout() {
		// Clears the stored login flag before returning to LoadingActivity.
		Preferences.removeHasLogin(getActivity());
		Intent it = new Intent(getActivity(), LoadingActivity.class);
		// CLEAR_TASK exists only from API 11, so older devices get NEW_TASK alone and the old back
		// stack survives. The host activity is finished either way.
		if (Build.VERSION.SDK_INT >= 11) {
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);//完成清空堆栈
		}else{
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(it);
		getActivity().finish();
	}
	
}
