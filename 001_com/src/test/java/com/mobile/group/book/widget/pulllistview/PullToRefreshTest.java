/*
 * One Robolectric test builds a two-item PullToRefreshListView in pull-from-start mode and drives
 * it with synthetic drags. drag() sends a down, ten evenly spaced moves and an up, laying the view
 * out again after each move; layout() fixes the view at 480×800. The listener counts pull-downs
 * and fails on any pull-up, and the counts show that one refresh blocks another until
 * onRefreshComplete.
 */
package com.mobile.group.book.widget.pulllistview;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Pulling a list down past its header starts one refresh, which lasts until onRefreshComplete.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	/**
	 * The field counts onPullDownToRefresh calls.
	 */
	private int pullDowns;

	@Test
	public void pullDownRefreshesUntilComplete() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListView list = new PullToRefreshListView(activity, null);
		activity.setContentView(list);
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pullDowns++;
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				fail("only pull-from-start is allowed");
			}
		});
		layout(list);

		// a short pull is let go without a refresh
		drag(list, 100, 120);
		assertEquals(0, pullDowns);
		drag(list, 100, 600);
		assertEquals(1, pullDowns);
		assertTrue(list.isRefreshing());
		// no second refresh while one is running
		layout(list);
		drag(list, 100, 600);
		assertEquals(1, pullDowns);

		list.onRefreshComplete();
		assertFalse(list.isRefreshing());
		layout(list);
		drag(list, 100, 600);
		assertEquals(2, pullDowns);
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	private static void drag(View view, float fromY, float toY) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// Moves step by a tenth of the distance; for 100 to 600 that gives y = 150, 200, …, 600.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * i / 10, 0));
			layout(view);
		}
		// The up event comes at toY, 200 ms after the down.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 100, toY, 0));
	}
}
