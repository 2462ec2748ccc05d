package com.mobile.group.book.widget.swipelist;

/**
 * SwipeListView的回调，全部为空实现，使用时只重写需要的方法。
 */
public class BaseSwipeListViewListener {

	/** 行已经滑开 */
	public void onOpened(int position, boolean toRight) {
	}

	/** 行已经收回 */
	public void onClosed(int position, boolean fromRight) {
	}

	/** 列表数据变化 */
	public void onListChanged() {
	}

	/** 行正在滑动，x为前景的位移 */
	public void onMove(int position, float x) {
	}

	/** 开始滑开一行 */
	public void onStartOpen(int position, int action, boolean right) {
	}

	/** 开始收回一行 */
	public void onStartClose(int position, boolean right) {
	}

	/** 点击了前景 */
	public void onClickFrontView(int position) {
	}

	/** 点击了滑出来的背景（删除） */
	public void onClickBackView(int position) {
	}

	/** 行被移除 */
	public void onDismiss(int[] reverseSortedPositions) {
	}
}
