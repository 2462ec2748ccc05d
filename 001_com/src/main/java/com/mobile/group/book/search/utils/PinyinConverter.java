/*
 * Turns names into lowercase, tone-free pinyin with pinyin4j for the T9 index, with one shared
 * instance per process. The output format is fixed in the constructor and used for every
 * conversion.
 */
package com.mobile.group.book.search.utils;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 姓名转拼音: 小写 a-z, 不带声调, ü 写作 v (T9Filter 只转换 a-z)
 */
public class PinyinConverter {
	private static PinyinConverter instance;
	private final HanyuPinyinOutputFormat format;

	private PinyinConverter() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized PinyinConverter getInstance(Context context) {
		if (instance == null) {
			instance = new PinyinConverter();
		}
		return instance;
	}

	/**
	 * 汉字取第一个读音, 英文字母转小写, 数字保留, 空白和符号略去, 如 "张三A1" 得 "zhangsana1"。
	 * 不为空的输入没有可转换的字符时, 返回小写的原文, 所以结果不为空。
	 */
	public String convert(String chineseName) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chineseName.length(); i++) {
			char c = chineseName.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else if (c >= 'A' && c <= 'Z') {
				sb.append(Character.toLowerCase(c));
			} else if (c > 127) {
				String[] pinyins = null;
				try {
					// Characters without a reading give null and are left out.
					pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
				if (pinyins != null && pinyins.length > 0) {
					// Polyphonic characters take only the first reading, so typing another reading
					// does not match.
					sb.append(pinyins[0]);
				}
			}
		}
		if (sb.length() == 0) {
			// A single non-ASCII letter with no reading thus comes back as itself, which keeps
			// each Unit's pinyin non-empty.
			return chineseName.toLowerCase();
		}
		return sb.toString();
	}
}
