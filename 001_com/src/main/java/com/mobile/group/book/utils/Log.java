/*
 * Wraps android.util.Log behind the DEBUG constant. Each method passes the message through
 * String.valueOf, so a null message is logged as the text null.
 */
package com.mobile.group.book.utils;

/**
 * 日志开关: DEBUG 为 false 时不输出日志
 */
public class Log {

	private static final boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.e(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.i(tag, String.valueOf(msg));
		}
	}

	public static void v(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.v(tag, String.valueOf(msg));
		}
	}
}
