/*
 * Replaces only the height spec during measurement; width and all other ListView behaviour stay as
 * inherited.
 */
package com.mobile.group.book.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 不滚动的ListView，高度为所有行的高度之和，用在ScrollView里面。
 */
public class NoScrollListView extends ListView {

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST加上最大高度，ListView会量出全部行
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// MAX_VALUE >> 2 keeps the size clear of the two mode bits that MeasureSpec packs into the
		// top of the int.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
