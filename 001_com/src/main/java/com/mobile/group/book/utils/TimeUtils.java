/*
 * Formats times as strings: a compact request timestamp, a Chinese-style and a dashed display
 * date, and a call-duration clock. Each call builds its own SimpleDateFormat, so no formatter is
 * shared between calls.
 */
package com.mobile.group.book.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式
 */
public class TimeUtils {

	/**
	 * 请求用的时间戳, 年在前: yyyyMMddHHmmss
	 */
	public static String getTimeStamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
	}

	/**
	 * 显示用的日期时间: yyyy年MM月dd日 HH:mm:ss (日期与时间之间一个空格)
	 */
	public static String parseDate(long mill) {
		return new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA).format(new Date(mill));
	}

	/**
	 * yyyy-MM-dd HH:mm:ss, 由 DateTool.strToTime 读回
	 */
	public static String parseTime(long mill) {
		return DateTool.convertDitalViewDateToString(mill);
	}

	/**
	 * 通话计时: 秒数转为 mm:ss, 满一小时为 HH:mm:ss
	 */
	public static String secToTime(int sec) {
		// Example: 3725 seconds gives hour 1, minute 2 and second 5, shown as 01:02:05. 125
		// seconds gives 02:05.
		int hour = sec / 3600;
		int minute = sec % 3600 / 60;
		int second = sec % 60;
		if (hour > 0) {
			return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minute, second);
		}
		return String.format(Locale.CHINA, "%02d:%02d", minute, second);
	}
}
