/*
 * Checks the recent-calls pages that DialerTab sets up. Four calls from three numbers collapse to
 * three rows on the all-calls page and two on the missed page, with each number placed by its
 * newest call. Rows are read from each page's adapter as type, number and name strings once
 * loading has produced at least one row. A later call, followed by a refresh, must appear at the
 * top.
 */
package com.mobile.group.book.fragment;

import static org.junit.Assert.assertEquals;

import android.provider.CallLog;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.widget.pulllistview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The recent-calls pages list one row per number, newest first (all calls, then missed
 * only), labelled from the company data, the device contacts or as a stranger, each with its
 * region; pulling the list reloads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class RecentCallsTest {

	// Blocks until the adapter holds at least one row, then renders each row as type, number and
	// name. A missing name prints as null, as it does for CALLLOG rows.
	private static List<String> rows(final DialerRecentFragment page) throws Exception {
		DialerTab.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return page.mT9Adapter.getCount() > 0;
			}
		});
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < page.mT9Adapter.getCount(); i++) {
			Map<String, Object> row = page.mT9Adapter.getItem(i);
			rows.add(row.get("type") + " " + row.get("number") + " " + row.get("name"));
		}
		return rows;
	}

	@Test
	public void recentCallsOnePerNumberLabelledWithRegion() throws Exception {
		DialerTab.start();
		try {
			DialerTab.phone.addContact("陈七", "13900000007");
			// The expected order follows the second argument from lowest to highest. 13800000001
			// has 40 and 10, and it takes the position of its lowest value, 10, ahead of
			// 02566668888 at 20 and 13900000007 at 30.
			DialerTab.call("13800000001", 40, CallLog.Calls.INCOMING_TYPE);
			DialerTab.call("13900000007", 30, CallLog.Calls.OUTGOING_TYPE);
			DialerTab.call("02566668888", 20, CallLog.Calls.MISSED_TYPE);
			DialerTab.call("13800000001", 10, CallLog.Calls.MISSED_TYPE);
			DialerTabFragment dialer = DialerTab.open();
			// The dialer's child fragments are taken by index: the first is the all-calls page and
			// the second is the missed page.
			DialerRecentFragment all = (DialerRecentFragment) dialer.getChildFragmentManager().getFragments().get(0);
			DialerRecentFragment missed = (DialerRecentFragment) dialer.getChildFragmentManager().getFragments().get(1);

			assertEquals("[COMPANY 13800000001 张三, CALLLOG 02566668888 null, CONTACT 13900000007 陈七]", rows(all).toString());
			// Only 13800000001 and 02566668888 have missed calls, so the contact's row drops out.
			// 13800000001 stays COMPANY even though its newest call is missed, because the label
			// belongs to the number.
			assertEquals("[COMPANY 13800000001 张三, CALLLOG 02566668888 null]", rows(missed).toString());
			// the region under the device contact's row
			TextView location = (TextView) all.mT9Adapter.getView(2, null, null).findViewById(R.id.item_location);
			assertEquals("江苏 南京", location.getText().toString());

			// a new call shows after pulling the list
			DialerTab.call("01088886666", 1, CallLog.Calls.INCOMING_TYPE);
			// The adapter is emptied first so that rows has to wait for the reload instead of
			// reading the old list.
			all.mT9Adapter.setItems(new ArrayList<Map<String, Object>>());
			((PullToRefreshListView) all.getView().findViewById(R.id.listview)).setRefreshing(false);
			// A value of 1 is lower than any earlier call's, so the new number leads the list.
			assertEquals("CALLLOG 01088886666 null", rows(all).get(0));
		} finally {
			DialerTab.stop();
		}
	}
}
