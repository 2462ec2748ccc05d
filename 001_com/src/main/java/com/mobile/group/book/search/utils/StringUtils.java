/*
 * Null-tolerant emptiness checks used when deciding which fields to index and show.
 */
package com.mobile.group.book.search.utils;

/**
 * 字符串判断
 */
public class StringUtils {

	/**
	 * null 或 "" 为空
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * null、"" 或只有空白字符为空
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
