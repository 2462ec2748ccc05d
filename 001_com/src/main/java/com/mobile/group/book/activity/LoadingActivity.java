/*
 * Startup and login screen. On creation it starts a background thread that builds the public
 * contact index when no public data exists yet. It clears stored login data when the SIM has
 * changed. After a short timer it opens the main tabs, tries an automatic login, or animates the
 * login form into view. A manual login checks the phone and code fields, then chains two requests:
 * the LOGIN reply yields an access token that handShake sends, and the HAND_SHAKE reply saves the
 * channel key and login info before the main tabs open. A successful SMS request sets getCodeTime,
 * which the broadcast receiver reads so it accepts a code only within 60 seconds.
 */
package com.mobile.group.book.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.search.AbstractSearchService;
import com.mobile.group.book.search.SearchService;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.TimeCount;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends BaseHttpActivity implements View.OnClickListener {

	/**
	 * Milliseconds the timer in onCreate waits before choosing where to route.
	 */
	private static final int DELAY_TIME = 300;

	public static final String BROADCAST_ACTION = "com.mobile.group.book.ReceiverCode";

	private ReceiverCode broadcastReceiver;
	/**
	 * Static, so handle and the receiver share it. A value of 0 means no code request is pending,
	 * which puts the receiver's 60 second window already in the past.
	 */
	public static long getCodeTime = 0 * 1000; // 获得验证码时的时间

	private LinearLayout mLoginLayout;
	private EditText mPhoneET;
	private EditText mCodeET;
	private TextView mGetCodeTV;
	private CheckBox mAutoCB;
	private Button mLoginBTN;
	private ImageView mLogoImage;
	/**
	 * Counts down 60 000 ms in 1000 ms ticks on the get-code view once the SMS request succeeds.
	 */
	private TimeCount mTimeCount;

	// 0 自动登录 1 手动登录
	public static final int LOGIN_A_FLAG = 0;
	public static final int LOGIN_M_FLAG = 1;

	/**
	 * Set from the checkbox in onClick (0 when checked, 1 otherwise) and stored by saveIsAuto
	 * after the handshake. The automatic path login(0) never sets it, so it keeps its default 0.
	 */
	private int loginType;
	/**
	 * Parsed from the LOGIN reply, then sent by handShake and stored in the HAND_SHAKE case, so
	 * LOGIN must finish before either of those runs.
	 */
	private String accessToken;

	private PublicContactsDao dao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		mTimeCount = new TimeCount(mGetCodeTV, 60 * 1000, 1000);

		// part1:创建并启动构建公共通讯录的线程
		dao = PublicContactsDao.getIntance(this);
		// When public data is already present, the built flag is saved here. Otherwise the timer
		// task below spins until Preferences reports the flag, so routing waits for the worker
		// thread.
		if (dao.publicHasData()) {
			Preferences.saveHasBuildPublic(this);
		} else {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					buildPublicContacts();
				}
			};
			Thread thread = new Thread(runnable);
			thread.start();
		}

		// 看看sim卡是否变化，若变化则清空登陆信息和联系人信息
		if (Utils.checkSimStateChanged(this)) {
			Utils.logout(this);
		}

		if (!Preferences.getGuide(this)) {
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			finish();
		} else {
			// Runs the routing once. The task cancels its own timer, so the timer gives no further
			// runs.
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// Cancelling stops only future runs. This run goes on in the timer thread, so
					// the spin below and all routing happen off the UI thread, which is why
					// moveImageLogo posts its work to runOnUiThread.
					timer.cancel();

					// 等待公共通讯录构建完成
					while (!Preferences.getHasBuildPublic(LoadingActivity.this))
						;

					if (!Preferences.hasLogin(LoadingActivity.this)) { // 1.未登录
						moveImageLogo();
					} else {
						if (Preferences.getIsManualLogin(LoadingActivity.this) == 1) { // 2.手动登录
							moveImageLogo();
						} else if (Preferences.hasTokenValid(LoadingActivity.this)) { // 3.自动登录
							// 判断是否超过7天
							if (Preferences.getTokenExpired(LoadingActivity.this) == 0) {
								Intent intent = new Intent(LoadingActivity.this, MainTabActivity.class);
								startActivity(intent);
								finish();
							} else {
								// A nonzero expiry is treated as a millisecond timestamp. If more
								// than 1000*60*60*7*24 = 604 800 000 ms (7 days, computed as long)
								// have passed since then, the login form is shown; otherwise the
								// main tabs open.
								if (System.currentTimeMillis() - Preferences.getTokenExpired(LoadingActivity.this) > 1000l * 60l * 60 * 7 * 24) {
									moveImageLogo();
								} else {
									Intent intent = new Intent(LoadingActivity.this, MainTabActivity.class);
									startActivity(intent);
									finish();
								}
							}

						} else {
							// Stored login without a valid token: retry automatically with flag 0,
							// using the phone text that initView filled in from preferences.
							login(0);
						}
					}

				}
			};
			timer.schedule(task, DELAY_TIME);
		}

	}

	private void initView() {
		mLogoImage = (ImageView) findViewById(R.id.loading_logo);
		mLoginLayout = (LinearLayout) findViewById(R.id.login_layout);
		mPhoneET = (EditText) findViewById(R.id.et_phone);
		mPhoneET.setText(Preferences.getPhone(this));
		mCodeET = (EditText) findViewById(R.id.et_code);
		mGetCodeTV = (TextView) findViewById(R.id.tv_getcode);
		mAutoCB = (CheckBox) findViewById(R.id.cb_auto);
		mLoginBTN = (Button) findViewById(R.id.btn_login);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null subscriber id means no readable SIM, so automatic login is unchecked and
		// disabled. Otherwise the checkbox defaults to checked.
		String imsi = tm.getSubscriberId();
		if (imsi == null) {
			mAutoCB.setEnabled(false);
			mAutoCB.setChecked(false);
			ToastUtil.showShortToast(LoadingActivity.this, "没有检测到sim卡信息，无法使用自动登录功能");
		} else {
			mAutoCB.setEnabled(true);
			mAutoCB.setChecked(true);
		}

		mGetCodeTV.setOnClickListener(this);
		mLoginBTN.setOnClickListener(this);
		mPhoneET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Hides the keyboard once 11 characters are typed. hideSoftKey uses the code
				// field's window token, which is the same window, so it works for this field too.
				if (s.length() == 11) {
					hideSoftKey();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mCodeET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same for the code field at 6 characters.
				if (s.length() == 6) {
					hideSoftKey();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * part2:子线程中启动构建联系人的方法
	 */
	private void buildPublicContacts() {
		// Sets up the search service with the field name PUBLIC before dao reads the public
		// contacts into it. This runs on the worker thread started in onCreate.
		AbstractSearchService mSearchService = SearchService.getInstance(this);
		mSearchService.initFiled("PUBLIC");
		dao.readPublic(mSearchService);
	}

	/**
	 * part3:收软件盘
	 */
	private void hideSoftKey() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCodeET.getWindowToken(), 0);
	}

	/**
	 * part4:移动logo
	 */
	private void moveImageLogo() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Shows loading_appadv while the logo moves and fades the login form in. The
				// listener hides loading_appadv again when the logo animation ends.
				findViewById(R.id.loading_appadv).setVisibility(View.VISIBLE);
				Animation shake = AnimationUtils.loadAnimation(LoadingActivity.this, R.anim.fade);
				mLoginLayout.startAnimation(shake);
				mLoginLayout.setVisibility(View.VISIBLE);

				TranslateAnimation translateAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(LoadingActivity.this,
						R.anim.anim_loading);
				mLogoImage.startAnimation(translateAnimation);
				translateAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						findViewById(R.id.loading_appadv).setVisibility(View.GONE);
					}
				});
			}
		});
	}

	@Override
	public void handle(HttpInterface httpInterface, String data) throws JSONException {
		super.handle(httpInterface, data);
		switch (httpInterface) {
		case VERIFYSMS: // 发送验证码回调
			// Opens the 60 second window in which ReceiverCode will fill in an incoming code.
			getCodeTime = System.currentTimeMillis();
			ToastUtil.showLongToast(this, "验证码发送成功，请查看短信");
			mTimeCount.start();
			break;
		case LOGIN:
			accessToken = ParseUtils.parseLogin(data);
			// The handshake is sent right after the token is parsed, so one button press yields
			// two requests in a row.
			handShake(); // 连续请求握手接口
			break;
		case HAND_SHAKE:
			/** 将服务器传来的key传到保存preference中 */
			String channelKey = new JSONObject(data).getString("channel_key");
			Preferences.saveChannelKey(this, channelKey);

			String phone = mPhoneET.getText().toString().trim();
			String code = mCodeET.getText().toString().trim(); // 可能为空
			// Login info is saved only after the handshake succeeds. It pairs the phone and code
			// from the fields with the token from the LOGIN step.
			Preferences.saveLoginInfo(this, phone, code, accessToken);
			Preferences.saveIsAuto(this, loginType);
			Preferences.saveIMSI(this);

			((GroupBook) getApplicationContext()).setBuildingCompanyData(false);
			// Passes on a result extra given to this activity, when present, to the main tabs.
			String result = getIntent().getStringExtra("result"); // 第三方登录跳转过来的
			Intent intent = new Intent(this, MainTabActivity.class);
			intent.putExtra("isLogin", true);
			if (result != null) {
				intent.putExtra("result", result);
			}
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * part5:登录
	 */
	private void login(int isManualLogin) {
		String phone = mPhoneET.getText().toString().trim();
		String smsCode = mCodeET.getText().toString().trim();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		map.put("smsCode", smsCode);
		map.put("isManualLogin", new StringBuilder(String.valueOf(isManualLogin)).toString());
		map.put("time", TimeUtils.parseDate(System.currentTimeMillis()));
		MobclickAgent.onEvent(this, "login", map);

		// Logging in with a different phone than the stored one first wipes the earlier account's
		// login info, contacts and photos. An empty stored phone skips this.
		if (Preferences.getPhone(this).length() > 0 && !phone.equals(Preferences.getPhone(this))) {
			logout(this);
		}

		paramaters = ParamUtils.login(phone, Utils.getImei(this), smsCode, isManualLogin);
		sendRequest(HttpInterface.LOGIN, true, "登录中...");
	}

	private void logout(Context context) {
		// SQLCipher needs its native libraries loaded before ContactsDao opens the encrypted
		// database.
		SQLiteDatabase.loadLibs(context);
		Preferences.removeLoginInfo(context);
		ContactsDao.getIntance(context).clearAllData();

		File photoFile = new File(GroupBook.PHOTOPATH);
		if (photoFile.exists()) {
			// Deletes the photo directory and its contents recursively, if it exists.
			FileUtils.recusionDelFile(photoFile);
		}
	}

	/**
	 * 
	 * 请求握手接口
	 * 
	 */

	private void handShake() {
		String terminal_id = mPhoneET.getText().toString().trim();
		String device_id = Utils.getImei(this);
		// The terminal id is the entered phone and the device id is the IMEI. The reply comes back
		// to handle as HAND_SHAKE.
		paramaters = ParamUtils.handShake(terminal_id, device_id, accessToken, Utils.getVersionName(this), "true");
		sendRequest(HttpInterface.HAND_SHAKE);
	}

	private void syncPhoneGroup(String accessToken, String terminalId) {
		// Asks for the user's groups with the given token and terminal id plus the current
		// timestamp.
		paramaters = ParamUtils.queryUserGroup(accessToken, terminalId, TimeUtils.getTimeStamp());
		sendRequest(HttpInterface.QUERYUSERGROUP);
	}

	@Override
	public void onClick(View v) {
		String phone = mPhoneET.getText().toString().trim();
		String code = mCodeET.getText().toString().trim();
		switch (v.getId()) {
		case R.id.tv_getcode:
			// Checks run in order: empty, then length other than 11, then any non-digit. Only the
			// first failing check shows a toast.
			if (phone.length() == 0) {
				ToastUtil.showShortToast(LoadingActivity.this, "手机号不能为空");
			} else if (phone.length() != 11) {
				ToastUtil.showShortToast(LoadingActivity.this, "请输入11位手机号");
			} else if (!TextUtils.isDigitsOnly(phone)) {
				ToastUtil.showShortToast(LoadingActivity.this, "请输入正确的手机号");
			} else {
				paramaters = ParamUtils.getSMSCode(phone, Utils.getImei(this));
				sendRequest(HttpInterface.VERIFYSMS, true, "正在获取验证码...");
			}
			break;
		case R.id.btn_login:
			if (phone.length() == 0) {
				ToastUtil.showShortToast(LoadingActivity.this, "手机号不能为空");
			} else if (phone.length() != 11) {
				ToastUtil.showShortToast(LoadingActivity.this, "请输入11位手机号");
			} else if (!TextUtils.isDigitsOnly(phone)) {
				ToastUtil.showShortToast(LoadingActivity.this, "请输入正确的手机号");
			} else if (code.length() == 0) {
				ToastUtil.showShortToast(LoadingActivity.this, "动态密码不能为空");
			} else {
				// A checked box means automatic login (0, LOGIN_A_FLAG); unchecked means manual
				// (1, LOGIN_M_FLAG).
				if(mAutoCB.isChecked()){
					loginType=0;
					login(loginType);
				}else{
					loginType=1;
					login(loginType);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		IntentFilter intentFilter = new IntentFilter();
		// The receiver is created once and reused. It is registered on every resume and
		// unregistered in onPause, so registrations stay balanced.
		if (broadcastReceiver == null) {
			broadcastReceiver = new ReceiverCode();
		}
		intentFilter.addAction(BROADCAST_ACTION);
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
	}

	class ReceiverCode extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Accepts a code only within 60 000 ms after VERIFYSMS succeeded. Resetting
			// getCodeTime to 0 closes the window, so later broadcasts are ignored until a new
			// request.
			if (System.currentTimeMillis() - getCodeTime <= 60 * 1000) {
				// Reads the code extra from the broadcast and fills the field with only the number
				// extracted from it, or null.
				String code = intent.getExtras().getString("code");
				mCodeET.setText(getCodeFromString(code));
				getCodeTime = 0;
			}
		}
	}

	/**
	 * 用正则表达式从字符串中取出验证码信息
	 * 
	 * @param subject
	 * @return
	 */
	public static String getCodeFromString(String subject) {
		// Null or blank input returns null without running the pattern.
		if (subject == null || subject.trim().length() == 0) {
			return null;
		} else {
			// The lazy prefix and the anchor keep the shortest prefix that lets digits run to the
			// end, and DOTALL lets the prefix span line breaks. For example, "code: 482913" gives
			// "482913", "a-42" gives "-42", and text ending in a period does not match, so the
			// result is null.
			Pattern p = Pattern.compile("^.*?(-?\\d+)$", Pattern.DOTALL);
			Matcher matcher = p.matcher(subject);
			if (matcher.matches()) {
				return matcher.group(1);
			} else {
				return null;
			}
		}
	}

}
