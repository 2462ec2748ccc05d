/*
 * Turns message text into a SpannableString in which each regex match that is a key of
 * FacesUtils.facesMap is covered by a 23dp ImageSpan of its face drawable. Matches are found in
 * one left-to-right pass, and all other text stays as plain characters.
 */
package com.mobile.group.book.ott.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.mobile.group.book.utils.CommonMethod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字中的表情标签 (如 [微笑]) 显示成 FacesUtils 中对应的表情图片
 */
public class ExpressionUtil {

	/**
	 * @param context
	 * @param text 消息文字
	 * @param regex 表情标签的正则
	 * @return 每个是 FacesUtils.facesMap 中标签的匹配都盖上表情图片, 其余文字不变
	 */
	public static SpannableString getExpressionString(Context context, String text, String regex) {
		SpannableString spannableString = new SpannableString(text);
		Matcher matcher = Pattern.compile(regex).matcher(text);
		// 与输入框中插入的表情同样大小 (23dp)
		int size = CommonMethod.dp2px(context, 23);
		while (matcher.find()) {
			String key = matcher.group();
			// A match that is not a key in facesMap, such as an unknown tag, is left as text.
			if (!FacesUtils.facesMap.containsKey(key)) {
				continue;
			}
			// A failing lookup or drawable load only skips this match; later matches are still
			// processed.
			try {
				Drawable drawable = context.getResources().getDrawable(FacesUtils.getFacesResourceId(key));
				drawable.setBounds(0, 0, size, size);
				ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				spannableString.setSpan(imageSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return spannableString;
	}
}
