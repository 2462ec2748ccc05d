package com.mobile.group.book.widget.pulllistview;

import android.view.View;

/**
 * An accessor for the setEmptyView method.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls the native setEmptyView method.
	 */
	public void setEmptyViewInternal(View emptyView);

	/**
	 * Calls PullToRefresh setEmptyView method.
	 */
	public void setEmptyView(View emptyView);
}
