/*
 * Converts between dates, epoch milliseconds and strings in fixed patterns such as yyyyMMdd,
 * yyyy-MM-dd and yyyy-MM-dd HH:mm:ss, reads parts of the current clock time, shifts dates by days
 * or hours, and builds display text for timestamps and durations. Parsing goes through strToDate
 * and most formatting through dateToStr or a new SimpleDateFormat, so each call gets its own
 * formatter and none is shared between threads. Most formatters use Locale.CHINA, and all work in
 * the device's default time zone.
 */
package com.mobile.group.book.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTool {
	/**
	 * Class name, used as the log tag in strToDate and dateToStr.
	 */
	private static final String TAG = DateTool.class.getName();

	/**
	 * Returns null instead of throwing when str does not match the pattern, after logging the
	 * exception, so callers get a usable Date only when their input matches.
	 */
	private static Date strToDate(String Patten, String str) {

		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat(Patten, Locale.CHINA);
		try {
			date = format.parse(str);
		} catch (ParseException e) {
			Log.e(TAG, "strToDateParseException::>>" + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "strToDatePException::>>" + e.toString());
		}

		return date;
	}
	/**
	 * 从int型的20110511转换成5月11日，并用SimpleDateFormat解析。
	 */
	public static String getMMDDStrToDate(int str){
		// The int is read as its decimal digits, so it must have eight digits in year, month, day
		// order; Date.getMonth is zero-based, hence the +1.
		Date date = strToDate("yyyyMMdd",String.valueOf(str));
		return String.valueOf(date.getMonth() + 1) + "月" + date.getDate() + "日";
	}
	/**
	 * 转换yyyyMMdd到MM.dd的格式
	 */
	public static String getMMDDStrToDateTwo(int str){
		Date date = strToDate("yyyyMMdd",String.valueOf(str));
		return String.valueOf(date.getMonth() + 1) + "." + date.getDate();
	}
	public static String formatDateYMD(String str){
		// These two formatters use the default locale, unlike the rest of the class; input that
		// does not parse as yyyyMMdd gives an empty string after the stack trace is printed.
		SimpleDateFormat sf1 = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd");
		String sfstr = "";
		try {
			sfstr = sf2.format(sf1.parse(str));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return sfstr;
	}
	/**
	 * 将毫秒级时间转换为yyyyMMdd格式
	 * 
	 * @param mill
	 *            毫秒级时间
	 * @return
	 */
	public static String convertYYYYMMDD(long mill) {
		Date date = new Date(mill);
		SimpleDateFormat sfd = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		return sfd.format(date);
	}

	/**
	 * 将毫秒级时间转换为yyyyMMdd HH:mm:ss格式
	 * 
	 * @param mill
	 *            毫秒级时间
	 * @return
	 */
	public static String convertYYYYMMDDHHMMSS(long mill) {
		Date date = new Date(mill);
		SimpleDateFormat sfd = new SimpleDateFormat("yyyyMMdd HH:mm:ss",
				Locale.CHINA);
		return sfd.format(date);
	}

	/**
	 * 返回本地时间
	 * 
	 * @return String 日期 yyyy-MM-dd
	 */
	public static String getTimeForYYYYMMDD() {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String strDate = df.format(now);
		return strDate;
	}

	/**
	 * Returns null rather than throwing when formatting fails, for example for a null date.
	 */
	public static String dateToStr(String Patten, Date date) {
		String str = null;
		SimpleDateFormat format = new SimpleDateFormat(Patten, Locale.CHINA);
		try {
			str = format.format(date);
		} catch (Exception e) {
			Log.e(TAG, "dateToStrPException::>>" + e.toString());
		}

		return str;
	}

	public static String datetimeToStr(Date datetime) {
		return dateToStr("yyyy-MM-dd HH:mm:ss", datetime);
	}

	public static String dayToStr(Date day) {
		// Unlike datetimeToStr, a null day gives an empty string, not null.
		if (day == null)
			return "";
		return dateToStr("yyyy-MM-dd", day);
	}

	public static Date strToDay(String str) {
		return strToDate("yyyy-MM-dd", str);
	}

	public static Date strToTime(String str) {
		return strToDate("yyyy-MM-dd HH:mm:ss", str);
	}

	public static String getCurrentYear() {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy", Locale.CHINA);

		return df.format(now);
	}

	public static String getCurrentMonth() {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM", Locale.CHINA);

		return df.format(now);
	}

	/**
	 * convertAddDay and convertDitalDateToString parse this string back with yyyy-MM-dd, so its
	 * pattern must stay in step with theirs.
	 */
	public static String getCurrentDay() {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		return df.format(now);
	}

	public static String getCurrentDay2() {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		return df.format(now);
	}

	/**
	 * convertAddHours parses this exact yyyy-MM-dd HH form back.
	 */
	public static String getCurrentHours() {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH", Locale.CHINA);

		return df.format(now);
	}

	public static String getCurrentHours2() {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA);

		return df.format(now);
	}

	public static String getCurAllTime() {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);

		return df.format(now);
	}

	public static String getCurrentTime() {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

		return df.format(now);
	}

	public static String convertAddDay(int days) throws Exception {
		// Formatting today and parsing it back gives local midnight, so the time of day is
		// dropped; Calendar.add carries across month and year ends, and a negative days goes
		// backwards, for example -1 gives yesterday.
		String str = DateTool.getCurrentDay();

		Date dt = strToDate("yyyy-MM-dd", str);
		Calendar current = Calendar.getInstance();
		current.setTime(dt);
		current.add(Calendar.DAY_OF_MONTH, days);
		Date dt1 = current.getTime();

		return dateToStr("yyyy-MM-dd", dt1);

	}

	public static String convertAddDay(String date, int days) throws Exception {
		// Same arithmetic on a caller-supplied string, which must match yyyy-MM-dd.
		Date dt = strToDate("yyyy-MM-dd", date);
		Calendar current = Calendar.getInstance();
		current.setTime(dt);
		current.add(Calendar.DAY_OF_MONTH, days);
		Date dt1 = current.getTime();

		return dateToStr("yyyy-MM-dd", dt1);

	}

	public static String convertAddHours(int hours) throws Exception {
		// The round trip through yyyy-MM-dd HH truncates the current time to the whole hour before
		// the shift; Calendar.add treats HOUR and HOUR_OF_DAY the same way.
		String str = DateTool.getCurrentHours();
		Date dt = strToDate("yyyy-MM-dd HH", str);
		Calendar current = Calendar.getInstance();
		current.setTime(dt);
		current.add(Calendar.HOUR, hours);
		Date dt1 = current.getTime();

		return dateToStr("yyyy-MM-dd HH", dt1);

	}

	public static long currentTimeMillis() throws Exception {

		return System.currentTimeMillis();
	}

	public static double dateSubtraction(String strdate1, String strdate2,
			String Patten) throws Exception {
		// Returns date2 minus date1 in milliseconds as a double, positive when strdate2 is later;
		// both strings must match Patten. With pattern yyyy-MM-dd and two days one apart, the
		// result is 86400000.
		Date date1 = strToDate(Patten, strdate1);
		Date date2 = strToDate(Patten, strdate2);
		return (date2.getTime() - date1.getTime());

	}
	
	

	/**
	 * 转换YYYYMMDD格式为YYYY-MM-DD
	 * */
	public static String convertDownDate(String date) {
		String s = "";
		// Null or empty input gives an empty string; otherwise date needs at least eight
		// characters, and anything after the eighth is dropped.
		if (date == null || date.equals("")) {

		} else {
			s += date.substring(0, 4) + "-";
			s += date.substring(4, 6) + "-";
			s += date.substring(6, 8);			
		}

		return s;
	}

	/**
	 * 将毫秒级时间转换为显示用的字符串：今年以前（yyyy-MM-dd），本月以前（MM-dd），
	 * 昨天（昨天），本月其他日期（MM-dd），当天（HH:mm）
	 * 
	 * @param mill
	 *            毫秒级时间
	 * @return
	 */
	public static String convertDitalDateToString(long mill) {
		String curr = getCurrentDay();
		// Builds three local-midnight boundaries from today's yyyy-MM-dd string: the day itself,
		// the first of the month (parsing with yyyy-MM stops after the month and ignores the rest)
		// and the first of the year (yyyy reads only the year). The branches test mill against the
		// earliest boundary first.
		Date currDay = strToDate("yyyy-MM-dd", curr);
		long curDMill = currDay.getTime();
		Date currMonth = strToDate("yyyy-MM", curr);
		long curMMill = currMonth.getTime();
		Date currYear = strToDate("yyyy", curr);
		long curYMill = currYear.getTime();
		Date date = new Date(mill);
		SimpleDateFormat sfd;
		if (mill < curYMill) {
			sfd = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		} else if (mill < curMMill) {
			sfd = new SimpleDateFormat("MM-dd", Locale.CHINA);
		} else if (mill < curDMill) {
			// Only times before today's midnight but inside this month reach here, so comparing
			// day-of-month numbers is enough: a difference of 1 means yesterday, and a larger one
			// falls through to MM-dd.
			Date curDate = new Date(System.currentTimeMillis());
			if (curDate.getDate() - date.getDate() == 1) {
				return "昨天";
			}
			sfd = new SimpleDateFormat("MM-dd", Locale.CHINA);
		} else {
			// Any time at or after today's midnight, later dates included, shows only HH:mm.
			sfd = new SimpleDateFormat("HH:mm", Locale.CHINA);
		}
		return sfd.format(date);
	}

	/**
	 * 将毫秒级时间转换为显示界面的时间格式，显示包括至秒
	 * 
	 * @param mill
	 *            毫秒级时间
	 * @return yyyy-MM-dd HH：mm：ss
	 */
	public static String convertDitalViewDateToString(long mill) {
		Date date = new Date(mill);
		SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		return sfd.format(date);
	}

	/**
	 * 将秒转化为 “时”“分” “秒”
	 * 
	 * @param second
	 *            秒
	 * @return
	 */
	public static String convertDurationToString(long second) {
		String s;
		// Negative input also takes this branch and is printed unchanged.
		if (second < 60) {// 小于60秒时格式为 n秒
			s = second + "秒";
		} else if (60 <= second && second < 3600) {// 大于60秒且小于3600秒（即1小时）,格式为
													// n分n秒
			long munite = second / 60;
			long sec = second % 60;
			s = munite + "分" + sec + "秒";
		} else {// 当大于3600时，格式为 n小时n分n秒
			// Example: 3725 seconds gives 1 hour and 125 remaining seconds, split into 2 minutes
			// and 5 seconds, so the result is 1小时2分5秒.
			long hours = second / 3600;
			long over_munite = second % 3600;
			long munite = over_munite / 60;
			long sec = over_munite % 60;

			s = hours + "小时" + munite + "分" + sec + "秒";
		}
		return s;
	}

}
