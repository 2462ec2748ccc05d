/*
 * Adds nothing to FragmentTabHost beyond the two-argument constructor that layout inflation calls,
 * so all tab behaviour comes from the support library.
 */
package com.mobile.group.book.widget;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * 主界面底部的tab控件。布局里用作@android:id/tabhost，
 * 切换tab时按类名创建对应的Fragment并放到setup传入的容器里。
 */
public class CustomFragmentTabHost extends FragmentTabHost {

	public CustomFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
