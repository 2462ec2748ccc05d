package com.mobile.group.book.ott.widget.refresh;

/**
 * Refresh header states: pulled, released, refreshing, and reset back to normal.
 */
public interface ILoadingLayout {

	/**
	 * 下拉刷新
	 */
	void pullToRefresh();

	/**
	 * 松开刷新
	 */
	void releaseToRefresh();

	/**
	 * 正在刷新
	 */
	void refreshing();

	/**
	 * 还原到最初的状态
	 */
	void normal();
}
