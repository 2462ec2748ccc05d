/*
 * Static accessors over one private SharedPreferences file. Each getter reads a key with a fixed
 * default, and each setter writes through an editor with commit, which writes to disk before
 * returning. The keys fall into login, enterprise directory, settings, news and pedometer groups.
 * getVID and getVIPID resolve IDs through the DAOs using the stored phone, and the two screen-size
 * methods only read display metrics.
 */
package com.mobile.group.book;

import android.content.Context;
import android.content.SharedPreferences;

import cmcc.js.rdc.common.cipher.IMSI;

import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PersonDao;


import java.util.HashSet;
import java.util.Set;

/**
 * 本地保存的登录信息与设置, 都在一个 SharedPreferences 文件里
 */
public class Preferences {

	/**
	 * Every key lives in this one file, so a key string must not be reused by two settings.
	 */
	private static final String FILE_NAME = "groupbook";

	// 登录
	private static final String PHONE = "phone";
	private static final String SMS_CODE = "sms_code";
	private static final String USER_TOKEN = "user_token";
	private static final String HAS_LOGIN = "has_login";
	/** 最近一次收到服务器回复的时间 */
	private static final String TOKEN_EXPIRED = "token_expired";
	/** 登录方式: 0 自动登录, 1 手动登录 (saveIsAuto 写, getIsManualLogin 读) */
	private static final String IS_MANUAL_LOGIN = "is_manual_login";
	private static final String IMSI_KEY = "imsi";
	private static final String CHANNEL_KEY = "channel_key";
	private static final String SIP_NAME = "sip_name";
	private static final String SIP_PASS = "sip_pass";
	private static final String AREA_FLAG = "area_flag";

	// 企业通讯录
	private static final String GROUP_ID = "group_id";
	private static final String CHECK_DATA_TIME = "check_data_time";
	private static final String ASYNC_PERIOD = "async_period";
	private static final String HAS_BUILD_PUBLIC = "has_build_public";
	private static final String IS_AUTO_ASYNC_USER = "is_auto_async_user";
	private static final String IS_SHOW_PROMPT = "is_show_prompt";

	// 设置
	private static final String GUIDE = "guide";
	private static final String SHOW_WINDOW_HELP = "show_window_help";
	private static final String DOUBLE_SIM_STATUS = "double_sim_status";
	private static final String FONT_SIZE = "font_size";
	private static final String IGNORE_VERSIONS = "ignore_versions";
	private static final String IN_CALL_MODE_SWITCH = "in_call_mode_switch";
	private static final String INCOMING_SWITCH = "incoming_switch";
	private static final String OUTGOING_SWITCH = "outgoing_switch";
	private static final String NAME_CARD_STYLE = "name_card_style";
	private static final String NAME_CARD_NAME = "name_card_name";
	private static final String POS_X = "pos_x";
	private static final String POS_Y = "pos_y";

	// 新闻
	private static final String NEWS_LIST = "news_list_";
	private static final String NEWS_TIME = "news_time_";
	private static final String READ_NEWS = "read_news";

	// 计步
	private static final String HIKING_INIT_INFO = "hiking_init_info";
	private static final String HIKING_AGE = "hiking_age";
	private static final String HIKING_HEIGHT = "hiking_height";
	private static final String HIKING_KG = "hiking_kg";
	private static final String HIKING_AIM_STEPS = "hiking_aim_steps";
	private static final String HIKING_SETTING_MODE = "hiking_setting_mode";
	private static final String HIKING_NOTIFICATION = "hiking_notification";
	private static final String HIKING_WINDOW = "hiking_window";
	private static final String HIKING_DETECTOR = "hiking_detector";
	private static final String HIKING_TIME_STAMP = "hiking_time_stamp";
	/** 每日步数表的行数 (saveStepsTableCount 写, getStepsTableInitCount 读) */
	private static final String STEPS_TABLE_COUNT = "steps_table_count";
	private static final String SEND_MESSAGE_STATUS = "send_message_status";

	/**
	 * MODE_PRIVATE limits the file to this app; every accessor asks the context again instead of
	 * holding a reference.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/************************ 登录 ************************/

	/**
	 * 登录成功: 保存手机号、验证码、token, 并记为已登录
	 */
	public static void saveLoginInfo(Context context, String phone, String smsCode, String userToken) {
		// The four values go in one commit, so a reader never sees only part of a login.
		getPreferences(context).edit().putString(PHONE, phone).putString(SMS_CODE, smsCode)
				.putString(USER_TOKEN, userToken).putBoolean(HAS_LOGIN, true).commit();
	}

	public static void removeLoginInfo(Context context) {
		// Removes the same four keys that saveLoginInfo writes; the SIP account, IMSI, channel key
		// and settings stay.
		getPreferences(context).edit().remove(PHONE).remove(SMS_CODE).remove(USER_TOKEN)
				.remove(HAS_LOGIN).commit();
	}

	/**
	 * 只清除已登录标志, 手机号留给登录页
	 */
	public static void removeHasLogin(Context context) {
		getPreferences(context).edit().remove(HAS_LOGIN).commit();
	}

	public static boolean hasLogin(Context context) {
		// Returns false both after removeLoginInfo and after removeHasLogin.
		return getPreferences(context).getBoolean(HAS_LOGIN, false);
	}

	public static String getPhone(Context context) {
		// Returns an empty string when no login was saved; getVID and getVIPID pass this value on
		// as it is.
		return getPreferences(context).getString(PHONE, "");
	}

	public static String getSmsCode(Context context) {
		return getPreferences(context).getString(SMS_CODE, "");
	}

	public static String getUserToken(Context context) {
		return getPreferences(context).getString(USER_TOKEN, "");
	}

	/**
	 * 有 token 即可自动登录
	 */
	public static boolean hasTokenValid(Context context) {
		// Only checks that a token is stored; neither its age nor TOKEN_EXPIRED is consulted.
		return getUserToken(context).length() > 0;
	}

	public static void updateTokenExpired(Context context, long time) {
		getPreferences(context).edit().putLong(TOKEN_EXPIRED, time).commit();
	}

	public static long getTokenExpired(Context context) {
		// Returns 0 when no server reply time has been recorded.
		return getPreferences(context).getLong(TOKEN_EXPIRED, 0);
	}

	/**
	 * @param loginType 0 自动登录, 1 手动登录
	 */
	public static void saveIsAuto(Context context, int loginType) {
		getPreferences(context).edit().putInt(IS_MANUAL_LOGIN, loginType).commit();
	}

	/**
	 * The default of 0 means a fresh install reads as automatic login.
	 */
	public static int getIsManualLogin(Context context) {
		return getPreferences(context).getInt(IS_MANUAL_LOGIN, 0);
	}

	/**
	 * 保存当前 SIM 卡的 IMSI (读不到时为 "")
	 */
	public static void saveIMSI(Context context) {
		String imsi = IMSI.getValue(context);
		// A null IMSI is stored as an empty string, so getIMSI returns the same value for
		// unreadable and never saved.
		getPreferences(context).edit().putString(IMSI_KEY, imsi == null ? "" : imsi).commit();
	}

	public static String getIMSI(Context context) {
		return getPreferences(context).getString(IMSI_KEY, "");
	}

	public static void saveChannelKey(Context context, String channelKey) {
		getPreferences(context).edit().putString(CHANNEL_KEY, channelKey).commit();
	}

	public static String getChannelKey(Context context) {
		// Empty before any save and after deleteChannelKey.
		return getPreferences(context).getString(CHANNEL_KEY, "");
	}

	public static void deleteChannelKey(Context context) {
		getPreferences(context).edit().remove(CHANNEL_KEY).commit();
	}

	/**
	 * 网络电话账号, 按收到的密文保存, 用时由 Utils.decrypt 解密
	 */
	public static void saveSipNameAndPass(Context context, String sipName, String sipPass) {
		// Name and password are written in one commit; the getters return an empty string when
		// none is stored.
		getPreferences(context).edit().putString(SIP_NAME, sipName).putString(SIP_PASS, sipPass).commit();
	}

	public static String getSipName(Context context) {
		return getPreferences(context).getString(SIP_NAME, "");
	}

	public static String getSipPass(Context context) {
		return getPreferences(context).getString(SIP_PASS, "");
	}

	/**
	 * @param areaFlag 1 可用网络电话
	 */
	public static void saveAreaFlag(Context context, int areaFlag) {
		getPreferences(context).edit().putInt(AREA_FLAG, areaFlag).commit();
	}

	public static int getAreaFlag(Context context) {
		// With the default of 0, network calling is not marked available until 1 is saved.
		return getPreferences(context).getInt(AREA_FLAG, 0);
	}

	/**
	 * 本机号码所在企业的短号网 V_ID
	 */
	public static String getVID(Context context) {
		// Reads the phone from this file on every call, so the result follows the current login.
		return PersonDao.getIntance(context).getVIdByTerminalId(getPhone(context));
	}

	/**
	 * 本机号码所在企业的 VIP 网 VIP_ID
	 */
	public static String getVIPID(Context context) {
		// Like getVID, this re-reads the stored phone each time and leaves the lookup to
		// ContactsDao.
		return ContactsDao.getIntance(context).getVipId(getPhone(context));
	}

	/************************ 企业通讯录 ************************/

	public static void saveGroupId(Context context, String groupId) {
		getPreferences(context).edit().putString(GROUP_ID, groupId).commit();
	}

	public static String getGroupId(Context context) {
		// Empty string until saveGroupId runs.
		return getPreferences(context).getString(GROUP_ID, "");
	}

	/**
	 * 记下本次检查数据更新的时间
	 */
	public static void saveCheckDataTime(Context context) {
		// Stamps System.currentTimeMillis() at the moment of the call; getCheckDataTime returns 0
		// if no check was ever stamped.
		getPreferences(context).edit().putLong(CHECK_DATA_TIME, System.currentTimeMillis()).commit();
	}

	public static long getCheckDataTime(Context context) {
		return getPreferences(context).getLong(CHECK_DATA_TIME, 0);
	}

	/**
	 * @param period 检查更新的间隔 (毫秒), 0 每次启动都检查
	 */
	public static void saveAsyncPeriod(Context context, long period) {
		getPreferences(context).edit().putLong(ASYNC_PERIOD, period).commit();
	}

	public static long getAsyncPeriod(Context context) {
		// 0 is also the default, so an unset period means a check on every start.
		return getPreferences(context).getLong(ASYNC_PERIOD, 0);
	}

	public static void saveHasBuildPublic(Context context) {
		// Only ever stores true; deleteHasBuildPublic is how the flag goes back to false.
		getPreferences(context).edit().putBoolean(HAS_BUILD_PUBLIC, true).commit();
	}

	public static void deleteHasBuildPublic(Context context) {
		getPreferences(context).edit().remove(HAS_BUILD_PUBLIC).commit();
	}

	public static boolean getHasBuildPublic(Context context) {
		// False until saveHasBuildPublic has run.
		return getPreferences(context).getBoolean(HAS_BUILD_PUBLIC, false);
	}

	public static void saveIsAutoaSyncUser(Context context, boolean isAuto) {
		getPreferences(context).edit().putBoolean(IS_AUTO_ASYNC_USER, isAuto).commit();
	}

	public static boolean getIsAutoaSyncUser(Context context) {
		// Defaults to false, so automatic user sync is off until enabled.
		return getPreferences(context).getBoolean(IS_AUTO_ASYNC_USER, false);
	}

	public static void saveIsShowPrompt(Context context, boolean isShow) {
		getPreferences(context).edit().putBoolean(IS_SHOW_PROMPT, isShow).commit();
	}

	public static boolean getIsShowPrompt(Context context) {
		// Defaults to true, so the prompt shows until false is saved.
		return getPreferences(context).getBoolean(IS_SHOW_PROMPT, true);
	}

	/************************ 设置 ************************/

	/**
	 * 引导页已看过
	 */
	public static void saveGuide(Context context) {
		// Like saveShowWindowHelp, this only sets true, and no method here clears it.
		getPreferences(context).edit().putBoolean(GUIDE, true).commit();
	}

	public static boolean getGuide(Context context) {
		return getPreferences(context).getBoolean(GUIDE, false);
	}

	public static void saveShowWindowHelp(Context context) {
		getPreferences(context).edit().putBoolean(SHOW_WINDOW_HELP, true).commit();
	}

	public static boolean getShowWindowHelp(Context context) {
		return getPreferences(context).getBoolean(SHOW_WINDOW_HELP, false);
	}

	/**
	 * @param status 1 双卡拨号开, 2 关; 未设置为 0
	 */
	public static void saveDoubelSimStatus(Context context, int status) {
		getPreferences(context).edit().putInt(DOUBLE_SIM_STATUS, status).commit();
	}

	public static int getDoubelSimStatus(Context context) {
		return getPreferences(context).getInt(DOUBLE_SIM_STATUS, 0);
	}

	/**
	 * @param fontSize 从 1 起
	 */
	public static void saveFontSize(Context context, int fontSize) {
		// The value is stored as given, with no range check.
		getPreferences(context).edit().putInt(FONT_SIZE, fontSize).commit();
	}

	public static int getFontSize(Context context) {
		return getPreferences(context).getInt(FONT_SIZE, 1);
	}

	/**
	 * 忽略的版本号追加在已忽略的后面
	 */
	public static void saveIgnoreVersions(Context context, String versionCode) {
		// Reads the list and appends the code with a trailing comma: saving 12 and then 13 stores
		// "12,13,", and a repeated code is appended again.
		getPreferences(context).edit().putString(IGNORE_VERSIONS, getIgnoreVersions(context) + versionCode + ",")
				.commit();
	}

	public static String getIgnoreVersions(Context context) {
		return getPreferences(context).getString(IGNORE_VERSIONS, "");
	}

	public static void saveInCallModeSwitch(Context context, boolean on) {
		getPreferences(context).edit().putBoolean(IN_CALL_MODE_SWITCH, on).commit();
	}

	public static boolean inCallModeSwitch(Context context) {
		// In-call mode defaults to off.
		return getPreferences(context).getBoolean(IN_CALL_MODE_SWITCH, false);
	}

	public static void saveIncomingSwitch(Context context, boolean on) {
		getPreferences(context).edit().putBoolean(INCOMING_SWITCH, on).commit();
	}

	public static boolean isIncomingSwitch(Context context) {
		// Incoming and outgoing cards are on by default; PhoneStateReceiver checks these switches
		// before it starts the card service.
		return getPreferences(context).getBoolean(INCOMING_SWITCH, true);
	}

	public static void saveOutgoingSwitch(Context context, boolean on) {
		getPreferences(context).edit().putBoolean(OUTGOING_SWITCH, on).commit();
	}

	public static boolean isOutgoingSwitch(Context context) {
		return getPreferences(context).getBoolean(OUTGOING_SWITCH, true);
	}

	public static void saveNameCardStyle(Context context, int position, String name) {
		// The style index and its display name are saved together so they stay in step.
		getPreferences(context).edit().putInt(NAME_CARD_STYLE, position).putString(NAME_CARD_NAME, name).commit();
	}

	public static int getNameCardStyle(Context context) {
		return getPreferences(context).getInt(NAME_CARD_STYLE, 0);
	}

	public static String getDefaultNameCarde(Context context) {
		// Empty when no style was ever saved, while the index defaults to 0.
		return getPreferences(context).getString(NAME_CARD_NAME, "");
	}

	public static void saveWindowPos(Context context, int x, int y) {
		getPreferences(context).edit().putInt(POS_X, x).putInt(POS_Y, y).commit();
	}

	public static int getPosX(Context context) {
		// The position is 0,0 until saveWindowPos has run.
		return getPreferences(context).getInt(POS_X, 0);
	}

	public static int getPosY(Context context) {
		return getPreferences(context).getInt(POS_Y, 0);
	}

	public static int getScreenWidth(Context context) {
		// Not a stored preference: the current display size in pixels, which changes with
		// orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/************************ 新闻 ************************/

	public static void saveNewsList(Context context, String channelId, String json, long time) {
		// Keys are suffixed with the channel id: channel "5" writes news_list_5 and news_time_5 in
		// one commit.
		getPreferences(context).edit().putString(NEWS_LIST + channelId, json).putLong(NEWS_TIME + channelId, time)
				.commit();
	}

	/**
	 * @return 缓存的新闻 json, 没有为 null
	 */
	public static String getNewsList(Context context, String channelId) {
		return getPreferences(context).getString(NEWS_LIST + channelId, null);
	}

	public static void saveReadNewsList(Context context, String newsId) {
		// The set returned by getStringSet must not be modified, so a copy is made, extended and
		// written back; adding an id that is already there leaves the set unchanged.
		Set<String> read = new HashSet<String>(getPreferences(context).getStringSet(READ_NEWS, new HashSet<String>()));
		read.add(newsId);
		getPreferences(context).edit().putStringSet(READ_NEWS, read).commit();
	}

	public static boolean hasReadNewsById(Context context, String newsId) {
		// Only reads the set, so no copy is needed here.
		return getPreferences(context).getStringSet(READ_NEWS, new HashSet<String>()).contains(newsId);
	}

	/************************ 计步 ************************/

	public static void saveHikingHelperInitInfo(Context context, int age, int height, int kg, int aimSteps) {
		// Also sets HIKING_INIT_INFO, which isHikingHelperInitInfo reports; until then the getters
		// below return their defaults.
		getPreferences(context).edit().putBoolean(HIKING_INIT_INFO, true).putInt(HIKING_AGE, age)
				.putInt(HIKING_HEIGHT, height).putInt(HIKING_KG, kg).putInt(HIKING_AIM_STEPS, aimSteps).commit();
	}

	public static boolean isHikingHelperInitInfo(Context context) {
		return getPreferences(context).getBoolean(HIKING_INIT_INFO, false);
	}

	public static int getAge(Context context) {
		// The defaults 25, 170, 60 and 10000 apply until saveHikingHelperInitInfo runs.
		return getPreferences(context).getInt(HIKING_AGE, 25);
	}

	public static int getHeight(Context context) {
		return getPreferences(context).getInt(HIKING_HEIGHT, 170);
	}

	public static int getKg(Context context) {
		return getPreferences(context).getInt(HIKING_KG, 60);
	}

	public static int getAimSteps(Context context) {
		return getPreferences(context).getInt(HIKING_AIM_STEPS, 10000);
	}

	/**
	 * @param mode 0, 1, 2 三档计步模式
	 */
	public static void saveHikingHelperSettingMode(Context context, int mode) {
		// The mode is stored as given; nothing here checks that it is 0 to 2.
		getPreferences(context).edit().putInt(HIKING_SETTING_MODE, mode).commit();
	}

	public static int getHikingHelperSettingMode(Context context) {
		// Defaults to mode 0, the first of the three.
		return getPreferences(context).getInt(HIKING_SETTING_MODE, 0);
	}

	public static void saveHikingHelperSettingNotification(Context context, boolean on) {
		getPreferences(context).edit().putBoolean(HIKING_NOTIFICATION, on).commit();
	}

	public static boolean isHikingHelperNotification(Context context) {
		// The notification defaults to on and the floating window to off.
		return getPreferences(context).getBoolean(HIKING_NOTIFICATION, true);
	}

	public static void saveHikingHelperSettingWindow(Context context, boolean on) {
		getPreferences(context).edit().putBoolean(HIKING_WINDOW, on).commit();
	}

	public static boolean isHikingHelperWindow(Context context) {
		return getPreferences(context).getBoolean(HIKING_WINDOW, false);
	}

	/**
	 * @param detector 计步基准
	 * @param timeStamp 传感器事件时间 (纳秒)
	 */
	public static void saveHikingHelperSteps(Context context, int detector, long timeStamp) {
		// Count and timestamp go in one commit, so they always describe the same sensor reading.
		getPreferences(context).edit().putInt(HIKING_DETECTOR, detector).putLong(HIKING_TIME_STAMP, timeStamp)
				.commit();
	}

	public static int getDetector(Context context) {
		// Returns 0 when no reading has been saved.
		return getPreferences(context).getInt(HIKING_DETECTOR, 0);
	}

	public static long getTimeStamp(Context context) {
		return getPreferences(context).getLong(HIKING_TIME_STAMP, 0);
	}

	public static void saveStepsTableCount(Context context, int count) {
		getPreferences(context).edit().putInt(STEPS_TABLE_COUNT, count).commit();
	}

	public static int getStepsTableInitCount(Context context) {
		// Returns 0 until saveStepsTableCount is first called.
		return getPreferences(context).getInt(STEPS_TABLE_COUNT, 0);
	}

	public static void saveSendMessageStatus(Context context, boolean status) {
		getPreferences(context).edit().putBoolean(SEND_MESSAGE_STATUS, status).commit();
	}

	public static boolean getSendMessageStatus(Context context) {
		// False until saveSendMessageStatus(true) is called.
		return getPreferences(context).getBoolean(SEND_MESSAGE_STATUS, false);
	}
}
