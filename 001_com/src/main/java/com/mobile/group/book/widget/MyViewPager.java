/*
 * Lets callers turn swipe paging off. While mPagingEnabled is false, both touch handlers return
 * false without reaching ViewPager. Drags are then neither intercepted from children nor consumed,
 * and children still get their touches.
 */
package com.mobile.group.book.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以禁止左右滑动翻页的ViewPager，拨号盘显示时用来锁住页面。
 */
public class MyViewPager extends ViewPager {

	private boolean mPagingEnabled = true;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置是否允许手势翻页，false时滑动被忽略，setCurrentItem仍然有效
	 */
	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mPagingEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mPagingEnabled && super.onInterceptTouchEvent(ev);
	}
}
