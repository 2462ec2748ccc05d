/*
 * Reuses RoundProgressBar's ring and arc, but clears mTextIsDisplayable in the constructor so
 * onDraw skips the percentage text.
 */
package com.mobile.group.book.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 不显示百分比的圆形进度条，聊天图片下载时使用。
 */
public class CircleProgressBarWithoutText extends RoundProgressBar {

	public CircleProgressBarWithoutText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextIsDisplayable = false;
	}
}
