/*
 * Runs an outgoing VoIP audio call screen, from working out the number to dial through to timing
 * the call and reporting minutes used. onCreate resolves the dialed number: short numbers are
 * looked up in the public and contact tables, or sent to the server in a TRANSLATES request. It
 * then asks GETVOIPTIME for the remaining free minutes, and handle calls startVOIP only when
 * minutes remain. startVOIP places the call right away, or first logs in with stored or
 * IMSCHECK-fetched credentials and places it from LoginStatusChangedReceiver.
 * CallStateBroadcastReceiver starts a one-second MyTask timer whose ticks reach handler, which
 * counts seconds in recLen, reports each full minute through saveVoipTime and ends the call once
 * lastTime minutes are used up.
 */
package com.mobile.group.book.voip.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.rcs.call.CallApi;
import com.huawei.rcs.call.CallSession;
import com.huawei.rcs.login.LoginApi;
import com.huawei.rcs.login.LoginCfg;
import com.huawei.rcs.login.UserInfo;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.NetWorkUtils;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;
import com.mobile.group.book.widget.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every click on the call controls and keypad is routed through onClick, HTTP results arrive
 * through handle and onError from the base class, and proximity readings drive the lockscreen
 * overlay.
 */
public class CallActivity extends BaseHttpActivity implements View.OnClickListener, SensorEventListener {
	public static final String TAG = "CallActivity";
	private RelativeLayout allContainer;
	private AnimationDrawable animation;
	private TextView callingStatus;
	private TextView timerCcount;
	private TextView smallTimerCount;
	private RelativeLayout avatorContainer;
	private TextView callingName;
	private RoundImageView mAvatar;
	private RelativeLayout voiceContainer;
	private RoundImageView mSmallAvatar;
	private TextView smallCallName;
	private TextView hangUpBtn;
	private RelativeLayout threeBtnContainer;
	private EditText inpuNumber;
	private ImageView bohaopanBtn;
	private ImageView jingyinBtn;
	private ImageView miantiBtn;
	private FrameLayout mFragmentLayout;
	private RelativeLayout inputHiddenContainer;
	private Timer mTimer;
	/**
	 * Seconds elapsed since the call reached state 4; only handler message 1 increments it.
	 */
	private int recLen;
	/**
	 * Remaining free minutes taken from the lastMinute field of the GETVOIPTIME reply; handler
	 * compares it with recLen / 60 to decide when to end the call.
	 */
	private int lastTime;
	private String mName;
	private CallSession mCallSession;
	private String mNumber;
	private LoginStatusChangedReceiver mLoginStatusChangedReceiver;
	private CallStateBroadcastReceiver mCallStateBroadcastReceiver;
	NotificationManager mNotificationManager;
	Notification.Builder mBuilder;
	/**
	 * Last new_status value received from the call status broadcast; a value of 4 makes a hang-up
	 * report one more minute of usage.
	 */
	private int currentCallState;// 电话状态
	private Sensor mProximity;
	private SensorManager mSensorManager;
	/**
	 * Counts SAVEVOIPTIME requests that failed since the last success. Each report sends this
	 * value plus one, and a success resets it to 0, so minutes from failed uploads are folded into
	 * the next report. For example, two failures followed by a minute tick send "3".
	 */
	private int saveVoipErrorTime;// 保存voip失败次数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_activity);
		// Only the sensor is looked up here; listening starts in onResume and stops in onPause.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Views must be bound before the name, avatar and status fields below are set.
		initWidget();
		// length() is called on this value right away, so callers must always supply the tel
		// extra.
		mNumber = getIntent().getStringExtra("tel");
		mName = getIntent().getStringExtra("name");
		String personId = getIntent().getStringExtra("person_id");
		Log.d(TAG, "personId=" + personId);
		// Numbers shorter than 7 characters, e.g. a 5-digit number, are checked against the public
		// number table first and then treated as short numbers.
		if (mNumber.length() < 7) {// 判断是否是公共号码
			PublicContactsDao publicContactsDao = PublicContactsDao.getIntance(CallActivity.this);
			Cursor pCursor = publicContactsDao.queryPublicDetailByNumber(mNumber);
			if (pCursor.getCount() > 0) {// 是公共号码
				// A public number is dialed unchanged, so only the free-minute check is needed.
				paramaters = ParamUtils.getVoipTime(Preferences.getUserToken(this), Preferences.getPhone(this),
						TimeUtils.getTimeStamp());
				sendRequest(HttpInterface.GETVOIPTIME);
			} else {// 不是公共号码，去联系人表查短号,转换
				// A short number found in the contact table is swapped for its TERMINAL_ID, and
				// its NAME replaces the passed name, but only when that terminal id is non-empty.
				ContactsDao contactsDao = ContactsDao.getIntance(CallActivity.this);
				Cursor cursor = contactsDao.getTerminalByShort(mNumber);
				if (cursor.getCount() > 0) {// 联系人数据表中有这个短号
					if (cursor.moveToFirst()) {
						String number = cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
						if (!TextUtils.isEmpty(number)) {
							mNumber = number;
							mName = cursor.getString(cursor.getColumnIndex("NAME"));
						}
					}
					paramaters = ParamUtils.getVoipTime(Preferences.getUserToken(this), Preferences.getPhone(this),
							TimeUtils.getTimeStamp());
					sendRequest(HttpInterface.GETVOIPTIME);
				} else {
					// No local match: the server is asked to translate the number with a
					// one-element list. The TRANSLATES branch of handle then runs the free-minute
					// check.
					JSONArray list = new JSONArray();
					JSONObject obj = new JSONObject();
					try {
						obj.put("queryTerminalId", mNumber);
						obj.put("timestamp", TimeUtils.getTimeStamp());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					list.put(obj);
					paramaters = ParamUtils.translates(Preferences.getUserToken(this), Preferences.getPhone(this), list,
							TimeUtils.getTimeStamp());// 没有这个联系人,去查短号
					sendRequest(HttpInterface.TRANSLATES);
				}
				// Closes the contact cursor in both branches once the lookup is done.
				cursor.close();
			}
			pCursor.close();
		} else {// 正常号码
			paramaters = ParamUtils.getVoipTime(Preferences.getUserToken(this), Preferences.getPhone(this),
					TimeUtils.getTimeStamp());
			sendRequest(HttpInterface.GETVOIPTIME);// 去服务器校验时间是否可以拨打
		}
		// Either of the two placeholder names is replaced by the number so the screen shows
		// something meaningful. This uses mNumber as it stands now, before any TRANSLATES reply
		// arrives.
		if ("未知".equals(mName) || "某某".equals(mName)) {
			mName = mNumber;
		}
		callingName.setText(mName);
		smallCallName.setText(mName);
		// Both the small and the large avatar are filled from the same name and person id.
		CommonMethod.setAvatarAuto(this, mSmallAvatar, smallCallName, mName, personId, true);
		CommonMethod.setAvatarAuto(this, mAvatar, callingName, mName, personId, true);
		// Initial dialing state: the timer is hidden and the keypad is disabled until the call
		// status broadcast reports state 4.
		callingStatus.setText("正在网络呼叫");
		timerCcount.setVisibility(View.GONE);
		bohaopanBtn.setEnabled(false);
		animation.start();
		// mNotificationManager and mBuilder are created here and used later by onBackPressed.
		initNotifiManager(this);
		
		// Analytics event tagging the call with the user's phone, network provider and current
		// network type.
		Map<String, String> m = new HashMap<String, String>();
		m.put("phone", Preferences.getPhone(this));
		m.put("provider", NetWorkUtils.getProvider(this));
		m.put("net", NetWorkUtils.getCurrentNetworkType(this));
		m.put("type", "VOIP网络电话");
		MobclickAgent.onEvent(this, "net", m);
	}

	/**
	 * 开启激活VOIP
	 */
	private void startVOIP() {
		// When the IMS link is already up, the call can be placed directly. Otherwise a login must
		// happen first, and the call is then placed from LoginStatusChangedReceiver.
		if (LoginApi.isImsConnected()) {
			// The null check reuses one receiver instance, so onDestroy only has a single object
			// to unregister.
			if (null == mCallStateBroadcastReceiver) {
				mCallStateBroadcastReceiver = new CallStateBroadcastReceiver();
			}
			/* 注册电话状态广播 */
			LocalBroadcastManager.getInstance(this).registerReceiver(mCallStateBroadcastReceiver,
					new IntentFilter("com.huawei.rcs.call.STATUS_CHANGED"));
			mCallSession = CallApi.initiateAudioCall(mNumber);
		} else {
			// Without stored SIP credentials, the server is asked for them with IMSCHECK, and
			// handle passes the reply to loginApi.
			if (TextUtils.isEmpty(Preferences.getSipName(this))) {
				paramaters = ParamUtils.imsCheck(Preferences.getUserToken(this), TimeUtils.getTimeStamp(),
						Preferences.getPhone(this));
				sendRequest(HttpInterface.IMSCHECK);
			} else {
				loginApi(Preferences.getSipName(this), Preferences.getSipPass(this));
			}
		}
	}

	/**
	 * Registers the login status receiver before calling LoginApi.login, because the outcome
	 * arrives only as a broadcast.
	 */
	private void loginApi(String sipName, String sipPass) {
		if (null == mLoginStatusChangedReceiver) {
			mLoginStatusChangedReceiver = new LoginStatusChangedReceiver();
		}
		/* 注册登录状态广播 */
		LocalBroadcastManager.getInstance(this).registerReceiver(mLoginStatusChangedReceiver,
				new IntentFilter("com.huawei.rcs.login.STATUS_CHANGED"));
		UserInfo userInfo = new UserInfo();
		// Credentials are stored encrypted and decrypted just before login. A username without the
		// country prefix gets it added, e.g. "12345" becomes "+8612345".
		String username = Utils.decrypt(sipName);
		if(!username.startsWith("+86")){
			username = "+86" + username;
		}
		userInfo.username = username;
		userInfo.password = Utils.decrypt(sipPass);
		userInfo.countryCode = "+86";
		LoginCfg locinCfg = new LoginCfg();
		locinCfg.isAutoLogin = true;
		locinCfg.isRememberPassword = true;
		LoginApi.login(userInfo, locinCfg);
	}

	private void initWidget() {
		mFragmentLayout = (FrameLayout) findViewById(R.id.lockscreen);
		// The ImageView's drawable must be an AnimationDrawable for this cast and for the start
		// and stop calls made later.
		animation = (AnimationDrawable) ((ImageView) findViewById(R.id.calling_animation)).getDrawable();
		allContainer = (RelativeLayout) findViewById(R.id.all_container);// 全屏界面
		callingStatus = (TextView) findViewById(R.id.calling_status);// 状态语
		timerCcount = (TextView) findViewById(R.id.timer_count);// 计时显示大界面
		smallTimerCount = (TextView) findViewById(R.id.timer_smaller);// 计时显示小界面
		avatorContainer = (RelativeLayout) findViewById(R.id.avator_container);// 大界面
		callingName = (TextView) findViewById(R.id.calling_name);
		smallCallName = (TextView) findViewById(R.id.name_smaller);
		mAvatar = (RoundImageView) findViewById(R.id.round_avator_big);
		voiceContainer = (RelativeLayout) findViewById(R.id.voice_container);// 通话界面
		mSmallAvatar = (RoundImageView) findViewById(R.id.round_avator_small);

		hangUpBtn = (TextView) findViewById(R.id.hang_up_btn);// 通话界面挂断按钮
		hangUpBtn.setOnClickListener(this);

		threeBtnContainer = (RelativeLayout) findViewById(R.id.three_btn_container);// 三个按钮界面
		bohaopanBtn = (ImageView) findViewById(R.id.bohaopan_btn);
		inputHiddenContainer = (RelativeLayout) findViewById(R.id.input_hidden_container);// 拨号iamgeview隐藏界面
		inpuNumber = (EditText) findViewById(R.id.input_number);
		bohaopanBtn.setOnClickListener(this);
		jingyinBtn = (ImageView) findViewById(R.id.voice_btn);
		miantiBtn = (ImageView) findViewById(R.id.mianti_btn);
		jingyinBtn.setOnClickListener(this);
		miantiBtn.setOnClickListener(this);

		// All twelve keypad keys share onClick, where each one appends its symbol and sends it as
		// DTMF.
		findViewById(R.id.btn_number_one).setOnClickListener(this);
		findViewById(R.id.btn_number_two).setOnClickListener(this);
		findViewById(R.id.btn_number_three).setOnClickListener(this);
		findViewById(R.id.btn_number_four).setOnClickListener(this);
		findViewById(R.id.btn_number_five).setOnClickListener(this);
		findViewById(R.id.btn_number_six).setOnClickListener(this);
		findViewById(R.id.btn_number_seven).setOnClickListener(this);
		findViewById(R.id.btn_number_eight).setOnClickListener(this);
		findViewById(R.id.btn_number_nine).setOnClickListener(this);
		findViewById(R.id.btn_number_star).setOnClickListener(this);
		findViewById(R.id.btn_number_zero).setOnClickListener(this);
		findViewById(R.id.btn_number_hash_tag).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sensor events are received only while the activity is in the foreground.
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here keeps the sensor from firing while the screen is hidden.
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@SuppressLint("NewApi")
	private void initNotifiManager(Context con) {
		// The notification is ongoing and is posted only when the user presses back during a call.
		mBuilder = new Notification.Builder(CallActivity.this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("网络通话").setContentText("正在网络通话中...").setOngoing(true);

		// SINGLE_TOP with CLEAR_TOP returns the user to the running instance instead of creating a
		// new one. A new instance would run onCreate again and start another lookup and call.
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.setClass(CallActivity.this, CallActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent notificationPendingIntent = PendingIntent.getActivity(CallActivity.this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(notificationPendingIntent);
		mBuilder.setAutoCancel(true);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The visibility of the small avatar container is the only record of keypad state. While it is
	 * visible, the keypad is closed and the hidden-input placeholder is shown; otherwise the
	 * keypad opens.
	 */
	private void bohaopanClick(View v) {
		if (findViewById(R.id.small_avator_container).getVisibility() == View.VISIBLE) {
			v.setBackgroundResource(R.drawable.call_bohaopan_selector);
			inputHiddenContainer.setVisibility(View.VISIBLE);
			findViewById(R.id.small_avator_container).setVisibility(View.GONE);
			findViewById(R.id.input_number).setVisibility(View.GONE);
			findViewById(R.id.bohaopan_container).setVisibility(View.GONE);
		} else {
			v.setBackgroundResource(R.drawable.btn_bohaopan_click_dorpped);
			inputHiddenContainer.setVisibility(View.GONE);
			findViewById(R.id.small_avator_container).setVisibility(View.VISIBLE);
			findViewById(R.id.input_number).setVisibility(View.VISIBLE);
			findViewById(R.id.bohaopan_container).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Changes only visuals; onClick terminates the session and finishes the activity.
	 */
	private void hangUpClick(View v) {
		v.setBackgroundResource(R.drawable.call_hang_up_shape);
		allContainer.setBackgroundColor(getResources().getColor(R.color.black_transparent));
		animation.stop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// When the call is in state 4, the partial minute is reported before terminating. For
		// example, with saveVoipErrorTime at 0 it sends "1". The activity finishes even when no
		// session exists yet.
		case R.id.hang_up_btn://挂断电话
			if (mCallSession != null) {
				if (currentCallState == 4) {
					saveVoipTime(saveVoipErrorTime + 1 + "");
				}
				mCallSession.terminate();
			}
			hangUpClick(v);
			finish();
			break;
		case R.id.voice_btn://麦克风点击事件
			voiceClick(v);
			break;
		case R.id.mianti_btn://扬声器点击事件
			miantiClick(v);
			break;
		case R.id.bohaopan_btn://拨号盘按钮
			bohaopanClick(v);
			break;
		// Each digit key appends its symbol, sends it over the session as a DTMF tone, and moves
		// the selection once the field holds more than 5 characters. The star key moves the
		// selection at any length.
		case R.id.btn_number_one:
			inpuNumber.setText(inpuNumber.getText().toString() + "1");
			mCallSession.sendDtmf("1");
			if(inpuNumber.getText().length() > 5){
				inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			}
			break;
		case R.id.btn_number_two:
			inpuNumber.setText(inpuNumber.getText().toString() + "2");
			mCallSession.sendDtmf("2");
			if(inpuNumber.getText().length() > 5){
				inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			}
			break;
		case R.id.btn_number_three:
			inpuNumber.setText(inpuNumber.getText().toString() + "3");
			mCallSession.sendDtmf("3");
			if(inpuNumber.getText().length() > 5){
				inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			}
			break;
		case R.id.btn_number_four:
			inpuNumber.setText(inpuNumber.getText().toString() + "4");
			mCallSession.sendDtmf("4");
			if(inpuNumber.getText().length() > 5){
				inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			}
			break;
		case R.id.btn_number_five:
			inpuNumber.setText(inpuNumber.getText().toString() + "5");
			mCallSession.sendDtmf("5");
			if(inpuNumber.getText().length() > 5){
				inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			}
			break;
		case R.id.btn_number_six:
			inpuNumber.setText(inpuNumber.getText().toString() + "6");
			mCallSession.sendDtmf("6");
			if(inpuNumber.getText().length() > 5){
				inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			}
			break;
		case R.id.btn_number_seven:
			inpuNumber.setText(inpuNumber.getText().toString() + "7");
			mCallSession.sendDtmf("7");
			if(inpuNumber.getText().length() > 5){
				inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			}
			break;
		case R.id.btn_number_eight:
			inpuNumber.setText(inpuNumber.getText().toString() + "8");
			mCallSession.sendDtmf("8");
			if(inpuNumber.getText().length() > 5){
				inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			}
			break;
		case R.id.btn_number_nine:
			inpuNumber.setText(inpuNumber.getText().toString() + "9");
			mCallSession.sendDtmf("9");
			if(inpuNumber.getText().length() > 5){
				inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			}
			break;
		case R.id.btn_number_star:
			inpuNumber.setText(inpuNumber.getText().toString() + "*");
			mCallSession.sendDtmf("*");
			inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			break;
		case R.id.btn_number_zero:
			inpuNumber.setText(inpuNumber.getText().toString() + "0");
			mCallSession.sendDtmf("0");
			if(inpuNumber.getText().length() > 5){
				inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			}
			break;
		case R.id.btn_number_hash_tag:
			inpuNumber.setText(inpuNumber.getText().toString() + "#");
			mCallSession.sendDtmf("#");
			if(inpuNumber.getText().length() > 5){
				inpuNumber.setSelection(inpuNumber.getText().length() - 1);
			}
			break;
		default:
			break;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		// super is not called, so the activity is not finished and the call keeps running.
		// Notification id 1 is posted and the home screen is launched.
		mNotificationManager.notify(1, mBuilder.build());
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	/**
	 * Created as a field on the main thread, so ticks posted from the Timer thread update the
	 * views on the UI thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Each tick adds one second and shows the formatted elapsed time in both the large
				// and small layouts.
				recLen++;
				String time = TimeUtils.secToTime(recLen);
				timerCcount.setText(time);
				smallTimerCount.setText(time);
				// While fewer full minutes have passed than lastTime, each full minute is
				// reported. With lastTime 3, reports go out at 60 and 120 seconds; at 180 seconds,
				// 180 / 60 = 3 is no longer below 3, so the call is terminated and the quota toast
				// is shown.
				if (lastTime > recLen / 60) {
					if (recLen % 60 == 0) {
						int m = saveVoipErrorTime + 1;
						saveVoipTime(m + "");
					}
				} else {
					if (null != mCallSession) {
						if (currentCallState == 4) {
							saveVoipTime(saveVoipErrorTime + 1 + "");
						}
						mCallSession.terminate();
						ToastUtil.showShortToast(getApplicationContext(), "您本月VOIP免费通话时间已用完");
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void numberClick(View v) {
		String number = v.getTag().toString();
		inpuNumber.append(number);
	}

	/**
	 * The view tag string "false" or "true" holds the mute toggle, so the layout must give this
	 * button an initial tag. Nothing changes when no session exists.
	 */
	private void voiceClick(View v) {
		if (mCallSession == null) {
			return;
		}
		if (v.getTag().toString().equals("false")) {
			v.setBackgroundResource(R.drawable.btn_call_voice_click_dorpped);
			v.setTag("true");
			mCallSession.mute();
		} else {
			v.setBackgroundResource(R.drawable.btn_call_voice_normal);
			v.setTag("false");
			mCallSession.unMute();
		}
	}

	private void miantiClick(View v) {
		// The same tag-string toggle as voiceClick. The branch taken sets the matching background
		// and passes 1 or 0 to switchSpeakerTo, but it does not check for a session.
		if (v.getTag().toString().equals("false")) {
			v.setBackgroundResource(R.drawable.btn_mianti_click_dorpped);
			v.setTag("true");
			CallApi.switchSpeakerTo(1);
		} else {
			v.setBackgroundResource(R.drawable.call_mianti_selector);
			v.setTag("false");
			CallApi.switchSpeakerTo(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tick source and drops queued ticks, so the handler never updates views after
		// destruction.
		if (null != mTimer) {
			mTimer.cancel();
		}
		handler.removeMessages(1);
		// Each receiver is unregistered only if it was created, since either one may never have
		// been needed.
		if (null != mCallStateBroadcastReceiver) {
			LocalBroadcastManager.getInstance(CallActivity.this).unregisterReceiver(mCallStateBroadcastReceiver);
		}
		if (null != mLoginStatusChangedReceiver) {
			LocalBroadcastManager.getInstance(CallActivity.this).unregisterReceiver(mLoginStatusChangedReceiver);
		}
		// Removes the ongoing notification that onBackPressed may have posted.
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}
	}

	@Override
	public void handle(HttpInterface httpInterface, String data) throws JSONException {
		super.handle(httpInterface, data);
		switch (httpInterface) {
		// Status "200" carries credentials for loginApi, and "301" closes the screen with a toast.
		// Any other status leaves the screen waiting.
		case IMSCHECK:
			JSONObject imsCheck = new JSONObject(data);
			String status = imsCheck.getString("status");
			if ("200".equals(status)) {
				String sipName = imsCheck.getString("sipName");
				String sipPass = imsCheck.getString("sipPass");
				loginApi(sipName, sipPass);
			} else if ("301".equals(status)) {
				Log.e("imscheck", "账号输入错误");
				ToastUtil.showShortToast(this, "当前VOIP功能暂不可用，请稍后再试。");
				finish();
			}
			break;
		case TRANSLATES:
			JSONObject ts = new JSONObject(data);
			// Only the first list entry is read. A non-empty terminalId replaces mNumber before
			// the free-minute check is sent.
			JSONObject tl = ts.getJSONArray("list").getJSONObject(0);
			String number = tl.getString("terminalId");
			if (!TextUtils.isEmpty(number)) {
				mNumber = number;
			}
			paramaters = ParamUtils.getVoipTime(Preferences.getUserToken(this), Preferences.getPhone(this), TimeUtils.getTimeStamp());
			sendRequest(HttpInterface.GETVOIPTIME);
			break;
		case GETVOIPTIME:
			JSONObject jsonObject = new JSONObject(data);
			// lastMinute is a count of minutes parsed from a string. A value of 0 or less ends the
			// screen without dialing.
			lastTime = Integer.parseInt(jsonObject.getString("lastMinute"));//以分钟为单位
			if (lastTime > 0) {
				startVOIP();
			} else {
				ToastUtil.showShortToast(getApplicationContext(), "您本月VOIP免费通话时间已用完");
				finish();
			}
			break;
		case SAVEVOIPTIME:
			// A successful report clears the failure count, because those minutes were included in
			// the value just sent.
			saveVoipErrorTime = 0;
			break;
		default:
			break;
		}
	}

	@Override
	public void onError(HttpInterface httpInterface, int dec, String result) {
		// Without a free-minute answer the call cannot be started, so the screen closes. A failed
		// usage report only raises the count carried into the next report.
		switch (httpInterface) {
		case GETVOIPTIME:
			finish();
			break;
		case SAVEVOIPTIME:
			saveVoipErrorTime++;
			Log.d(TAG, "===error");
			break;
		default:
			break;
		}
	}

	private int count = 0;

	@Override
	public void onSensorChanged(SensorEvent event) {
		com.mobile.group.book.utils.Log.e(TAG, "TYPE_PROXIMITY===" + event.values[0]);
		// A reading of exactly 0 shows the lockscreen overlay over the controls, and any other
		// reading hides it.
		if (event.values[0] == 0) {
			lockScreen();
		} else {
			unLockScreen();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void lockScreen() {
		mFragmentLayout.setVisibility(View.VISIBLE);
	}

	private void unLockScreen() {
		mFragmentLayout.setVisibility(View.GONE);
	}

	/**
	 * The argument is the minute count to record as a decimal string. The same timestamp fills
	 * both time fields, alongside the current network type.
	 */
	private void saveVoipTime(String tiem) {
		Log.d(TAG, "===" + tiem);
		String timestamp = TimeUtils.getTimeStamp();
		paramaters = ParamUtils.saveVoipTime(Preferences.getUserToken(this), Preferences.getPhone(this), timestamp, tiem,
				timestamp, NetWorkUtils.getCurrentNetworkType(this));
		sendRequest(HttpInterface.SAVEVOIPTIME);
	}

	/**
	 * Runs on the Timer's background thread and only posts message 1, leaving all view work to
	 * handler.
	 */
	class MyTask extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	class LoginStatusChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// New status 1 takes the same path as startVOIP's connected branch: it registers the
			// call receiver and places the call. Status 2 closes the screen, and other values are
			// ignored.
			if (intent.getAction() == "com.huawei.rcs.login.STATUS_CHANGED") {
				intent.getIntExtra("old_status", -1);
				int new_status = intent.getIntExtra("new_status", -1);
				intent.getIntExtra("reason", -1);
				System.out.println("111==" + new_status);
				if (new_status == 1) {
					if (null == mCallStateBroadcastReceiver) {
						mCallStateBroadcastReceiver = new CallStateBroadcastReceiver();
					}
					LocalBroadcastManager.getInstance(context).registerReceiver(mCallStateBroadcastReceiver,
							new IntentFilter("com.huawei.rcs.call.STATUS_CHANGED"));
					mCallSession = CallApi.initiateAudioCall(mNumber);
				} else if (new_status == 2) {
					finish();
				}
			}
		}
	}

	class CallStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == "com.huawei.rcs.call.STATUS_CHANGED") {
				// A session that does not match is only logged, and its status is still applied
				// below.
				CallSession session = (CallSession) intent.getSerializableExtra("call_session");
				if (!mCallSession.equals(session)) {
					Log.e("call_state", "call state error occurred");
				}
				int newStatus = intent.getIntExtra("new_status", 0);
				currentCallState = newStatus;//电话状态
				System.out.println("newStatus==" + newStatus);
				switch (newStatus) {
				// State 4 starts a daemon timer that ticks every second after a one-second delay,
				// shows the large timer, enables the keypad and changes the status text.
				case 4:
					mTimer = new Timer(true);
					MyTask task = new MyTask();
					mTimer.schedule(task, 1000, 1000);
					timerCcount.setVisibility(View.VISIBLE);
					bohaopanBtn.setEnabled(true);
					callingStatus.setText("正在网络通话");
					break;
				// State 0 stops the ticks and closes the screen. onDestroy then unregisters the
				// receivers and clears the notification.
				case 0:
					if (null != mTimer) {
						mTimer.cancel();
					}
					finish();
					break;
				default:
					break;
				}
			}
		}
	}
}
