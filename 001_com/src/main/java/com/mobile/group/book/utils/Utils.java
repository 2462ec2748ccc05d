/*
 * Gathers device and app helpers: device id and version lookups, SIM change detection against the
 * IMSI saved at login, logout cleanup, and RSA decryption of server-sent credentials. It also
 * extracts file names from URLs, makes random request ids and debounces clicks. lastClickTime is
 * the only mutable state, guarded by the class lock through isFastDoubleClick.
 */
package com.mobile.group.book.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import cmcc.js.rdc.common.cipher.Crypt_RSA;
import cmcc.js.rdc.common.cipher.IMEI;
import cmcc.js.rdc.common.cipher.IMSI;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.database.ContactsDao;

import java.io.File;
import java.math.BigInteger;
import java.util.UUID;

/**
 * 设备、版本、登出、解密等工具方法
 */
public class Utils {

	/**
	 * 网络电话账号的解密私钥, 应用的设置 (系统属性), 格式 "私钥指数:模数" (十进制).
	 * 服务器用与之成对的公钥以 Crypt_RSA 加密账号密码; 没有设置时无法解密.
	 */
	private static final String SIP_KEY_PROPERTY = "groupbook.sip.key";

	private static long lastClickTime;

	/**
	 * 设备号: 系统给的设备号, 拿不到 (新系统不给普通应用) 时用 ANDROID_ID; 都没有为 ""
	 */
	public static String getImei(Context context) {
		// Falls back to ANDROID_ID when the IMEI is null or empty. A null from both becomes "", so
		// callers never get null.
		String imei = IMEI.getValue(context);
		if (imei == null || imei.length() == 0) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei == null ? "" : imei;
	}

	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 与上次登录时保存的 IMSI 比较, SIM 卡换了返回 true; 没保存过不算换卡
	 */
	public static boolean checkSimStateChanged(Context context) {
		String saved = Preferences.getIMSI(context);
		if (saved.length() == 0) {
			return false;
		}
		return !saved.equals(IMSI.getValue(context));
	}

	/**
	 * 清空登录信息、企业通讯录数据和头像
	 */
	public static void logout(Context context) {
		Preferences.removeLoginInfo(context);
		ContactsDao.getIntance(context).clearAllData();
		// Avatars sit under PHOTOPATH/ecId, so deleting the whole tree removes every enterprise's
		// avatar folder.
		File photoFile = new File(GroupBook.PHOTOPATH);
		if (photoFile.exists()) {
			FileUtils.recusionDelFile(photoFile);
		}
	}

	/**
	 * 用设置里的私钥 (见 SIP_KEY_PROPERTY) 解密服务器下发的网络电话账号密码
	 * 
	 * @return 明文; 没有私钥或解不开时为 ""
	 */
	public static String decrypt(String encrypted) {
		String key = System.getProperty(SIP_KEY_PROPERTY);
		if (encrypted == null || key == null || key.indexOf(':') < 0) {
			return "";
		}
		// Example: key "17:3233" splits at the first colon into exponent "17" and modulus "3233".
		// The modulus bit length, 12 here, is passed as the key size.
		String exponent = key.substring(0, key.indexOf(':')).trim();
		String modulus = key.substring(key.indexOf(':') + 1).trim();
		try {
			String plain = Crypt_RSA.decrypt(encrypted, exponent, modulus, new BigInteger(modulus).bitLength());
			return plain == null ? "" : plain;
		} catch (RuntimeException e) {
			// Only RuntimeExceptions are caught here, including NumberFormatException from a
			// non-numeric modulus, and each is logged and turned into "".
			Log.e("Utils", "decrypt failed: " + e.getMessage());
			return "";
		}
	}

	/**
	 * 路径或地址的最后一段 (不含 "?" 后的参数)
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * 保存群组成员请求里每一行的 oId, 每次不同
	 */
	public static String getRequestOId() {
		// Removing the dashes leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * 500 毫秒内的第二次点击算连击
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		// Only an accepted click moves lastClickTime, so clicks at 0, 300 and 600 ms give false,
		// true and false.
		if (time - lastClickTime < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
