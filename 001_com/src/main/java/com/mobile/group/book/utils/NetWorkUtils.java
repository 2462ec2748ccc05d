/*
 * Reports the SIM operator and the current connection type as display strings. getProvider maps
 * the SIM operator code to one of three carrier names. For other codes it falls back to the SIM's
 * operator name and then to the raw code. getCurrentNetworkType reads the active network and maps
 * mobile subtypes to a generation label.
 */
package com.mobile.group.book.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 运营商与当前网络类型
 */
public class NetWorkUtils {

	/**
	 * SIM 卡的运营商: 中国移动 / 中国联通 / 中国电信; 其他返回运营商名称, 无卡为 "未知"
	 */
	public static String getProvider(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getSimOperator();
		if (operator == null || operator.length() == 0) {
			return "未知";
		}
		// getSimOperator gives the MCC plus MNC digits. Only the listed codes are mapped, so any
		// other carrier falls through to the name lookup below.
		if (operator.equals("46000") || operator.equals("46002") || operator.equals("46004")
				|| operator.equals("46007") || operator.equals("46008")) {
			return "中国移动";
		} else if (operator.equals("46001") || operator.equals("46006") || operator.equals("46009")) {
			return "中国联通";
		} else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
			return "中国电信";
		}
		String name = tm.getSimOperatorName();
		// Example: a code outside the lists with an empty operator name returns the code itself.
		return name == null || name.length() == 0 ? operator : name;
	}

	/**
	 * 当前网络: WIFI / 2G / 3G / 4G / 5G, 无网络为 "无网络"
	 */
	public static String getCurrentNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "无网络";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// Connections that are neither Wi-Fi nor mobile, such as Ethernet, are returned under
		// their type name.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return info.getTypeName();
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		case TelephonyManager.NETWORK_TYPE_NR:
			return "5G";
		default:
			// Subtypes not listed above, including unknown ones, return the subtype name instead
			// of a generation label.
			return info.getSubtypeName();
		}
	}
}
