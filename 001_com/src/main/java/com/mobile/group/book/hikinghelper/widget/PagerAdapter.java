package com.mobile.group.book.hikinghelper.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * 竖直翻页控件的适配器基类：提供页数，按位置生成和移除页面。
 */
public abstract class PagerAdapter {

	/**
	 * 页数
	 */
	public abstract int getCount();

	/**
	 * 生成position页并加到container里，返回这一页的标识对象
	 */
	public abstract Object instantiateItem(ViewGroup container, int position);

	/**
	 * 移除position页。这里什么也不做，由子类把页面从container里移除
	 */
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	/**
	 * view是否是instantiateItem返回的object对应的页面
	 */
	public abstract boolean isViewFromObject(View view, Object object);
}
