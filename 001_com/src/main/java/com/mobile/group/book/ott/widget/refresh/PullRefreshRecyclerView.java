/*
 * Supplies RefreshLayout with a bare RecyclerView as its content, so callers set its adapter and
 * layout manager through getRefreshView.
 */
package com.mobile.group.book.ott.widget.refresh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下拉刷新的RecyclerView，getRefreshView返回里面的RecyclerView。
 * 倒序排列时，往下拉加载的是更早的数据。
 */
public class PullRefreshRecyclerView extends RefreshLayout {

	public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createRefreshView(Context context, AttributeSet attrs) {
		return new RecyclerView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		// canScrollVertically(-1) is false only when the list cannot move further up, which is
		// when a pull may begin.
		return !getRefreshView().canScrollVertically(-1);
	}
}
