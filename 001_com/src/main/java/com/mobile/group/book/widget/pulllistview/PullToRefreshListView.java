/*
 * Specialises the pull-to-refresh base for a ListView. The header panel is added as a
 * non-selectable list header. The two edge tests inspect visible child positions to tell whether
 * the list is scrolled fully to the top or to the bottom. The remaining public methods pass
 * adapter and listener settings straight to the inner list.
 */
package com.mobile.group.book.widget.pulllistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 下拉刷新的ListView。头部是列表唯一的header，所以列表回调的position比数据下标大1。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new InternalListView(context);
		listView.setId(android.R.id.list);
		mHeaderLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// Not selectable, so taps on it produce no item click. It still counts in getCount() and
		// in item positions.
		listView.addHeaderView(mHeaderLayout, null, false);
		return listView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView listView = getRefreshableView();
		// With no children the list counts as at the top; with the first visible position past 0
		// it does not.
		if (listView.getChildCount() == 0 || listView.getFirstVisiblePosition() > 0) {
			return listView.getChildCount() == 0;
		}
		// At the top only when the first row, the header, starts at or below the top padding. A
		// header scrolled partly out of view fails this test.
		return listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView listView = getRefreshableView();
		// 没有数据时不能上拉加载
		if (listView.getAdapter() == null || listView.getAdapter().isEmpty()) {
			return false;
		}
		// getCount includes the header, so this is the list position of the last data row.
		int lastPosition = listView.getCount() - 1;
		if (listView.getLastVisiblePosition() < lastPosition) {
			return false;
		}
		// Converts the list position to a child index. The list is ready only when that row's
		// bottom lies inside the padded height.
		View lastChild = listView.getChildAt(lastPosition - listView.getFirstVisiblePosition());
		return lastChild != null && lastChild.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		getRefreshableView().setOnItemLongClickListener(listener);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	private class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context) {
			super(context);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Routes through setEmptyViewInternal, so both names set the same empty view.
			setEmptyViewInternal(emptyView);
		}
	}
}
