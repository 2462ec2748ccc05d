/*
 * Loads the public-number data into SearchService and then places one incoming call from a public
 * number. The call's recent-calls row is opened from the dialer, and the number is made a
 * favourite through the row's long-press menu. The check reads CommonContactsDao directly, with
 * datasource "3" and the bare number as the key.
 */
package com.mobile.group.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.CallLog;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.search.SearchService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A public number made a favourite from its recent-calls row is kept as the favourites page keeps
 * public favourites: datasource "3", keyed by the number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class RecentFavouriteTest {

	@Test
	public void publicNumberFavouriteKeyedByNumber() throws Exception {
		DialerTab.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			// The public data is loaded before the dialer opens; the PUBLIC type asserted below
			// depends on it.
			SearchService.getInstance(context).initFiled("PUBLIC");
			PublicContactsDao.getIntance(context).readPublic(SearchService.getInstance(context));
			DialerTab.call("10086", 5, CallLog.Calls.INCOMING_TYPE);
			DialerTabFragment dialer = DialerTab.open();
			final DialerRecentFragment all = (DialerRecentFragment) dialer.getChildFragmentManager().getFragments().get(0);
			DialerTab.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return all.mT9Adapter.getCount() > 0;
				}
			});
			assertEquals("PUBLIC", all.mT9Adapter.getItem(0).get("type"));
			// long press on the row (after the pull header), then "设置为常用联系人" (after the title)
			ListView list = (ListView) all.getView().findViewById(android.R.id.list);
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
			// The menu dialog's content view holds the menu's ListView as its first child.
			ListView menu = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
			menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
			// Datasource "3" together with the plain number is the key the favourites page uses
			// for public favourites, so the two pages agree on the same entry.
			assertTrue(CommonContactsDao.getIntance(context).isCommonUser("3", "10086"));
		} finally {
			DialerTab.stop();
		}
	}
}
