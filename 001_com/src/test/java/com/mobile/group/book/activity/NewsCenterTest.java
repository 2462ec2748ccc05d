/*
 * Runs NewsCenterActivity against a server that a MoreServerSession starts and logs into before
 * each test and stops afterwards. The test waits for the channel pager to fill, then finds the
 * NewsFragment whose "id" argument is "1" and reaches its inner ListView through
 * PullToRefreshBase.getRefreshableView called by reflection. It then checks the loaded list, a
 * pull-up that adds nothing, a tapped item, and the NewsContentActivity opened from it, including
 * its share intent. Every wait goes through MoreServerSession.waitFor, which idles the main looper
 * between polls and fails after 30 seconds.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.fragment.NewsFragment;
import com.mobile.group.book.widget.pulllistview.PullToRefreshBase;
import com.mobile.group.book.widget.pulllistview.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * News. The channels (NEWGROUPLIST) become pages, a channel's list loads (NEWLIST) newest
 * first, pull-up loads the older ones, a tapped item is greyed and opens NewsContentActivity with
 * its title and url, whose share button sends the page's url.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsCenterTest {

	/**
	 * A new session per test: tables emptied, the user logged in again and the server restarted.
	 */
	private MoreServerSession session;

	@Before
	public void setUp() throws Exception {
		session = new MoreServerSession();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * A short alias so that the waits below read plainly.
	 */
	private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		MoreServerSession.waitFor(done);
	}

	@Test
	public void channelsListsMoreReadAndOpen() throws Exception {
		final NewsCenterActivity activity = Robolectric.buildActivity(NewsCenterActivity.class).setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The channel list loads in the background, so the pager's adapter is polled until it has
		// both channels.
		waitUntil(() -> pager.getAdapter().getCount() == 2);
		assertEquals("公司新闻", pager.getAdapter().getPageTitle(0));
		assertEquals("行业动态", pager.getAdapter().getPageTitle(1));

		// the shown channel loads its list (pageSize 10: all three, newest first)
		PullToRefreshListView first = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// The fragment is matched by its "id" argument, not by its place in the fragment
			// manager's list.
			if (f instanceof NewsFragment && "1".equals(f.getArguments().getString("id"))) {
				first = (PullToRefreshListView) f.getView().findViewById(R.id.pull_refresh_list);
			}
		}
		final PullToRefreshListView pull = first;
		// The inner ListView is reached by reflection on PullToRefreshBase, and its adapter is
		// read directly below.
		final ListView list = ReflectionHelpers.callInstanceMethod(PullToRefreshBase.class, pull, "getRefreshableView");
		// The adapter has one row more than the three items, so the items sit at positions 1 to 3:
		// the newest at 1, the oldest at 3.
		waitUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals("市场部签约三家新客户", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());
		assertEquals("宏远科技年度总结大会召开", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.title)).getText().toString());

		// pull-up: nothing older than the last item; the footer is released
		ReflectionHelpers.callInstanceMethod(PullToRefreshBase.class, pull, "startRefreshing", ClassParameter.from(boolean.class, false));
		// When refreshing has stopped the footer is released, and the unchanged count of 4 shows
		// that nothing older was added.
		waitUntil(() -> !pull.isRefreshing());
		assertEquals(4, list.getAdapter().getCount());

		// a tap greys the item and opens it
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		// The row is built again from the adapter, so the grey comes from state the adapter keeps
		// and not only from the tapped view.
		assertEquals(Color.GRAY, ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.title)).getCurrentTextColor());
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewsContentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("研发部发布新版通讯助手", open.getStringExtra("title"));
		assertTrue(open.getStringExtra("url").endsWith("/news/102.html"));

		NewsContentActivity content = Robolectric.buildActivity(NewsContentActivity.class, open).setup().get();
		TextView title = (TextView) content.getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
		assertEquals("研发部发布新版通讯助手", title.getText().toString());
		content.getSupportActionBar().getCustomView().findViewById(R.id.btn_title_right).performClick();
		Intent share = shadowOf(content).getNextStartedActivity();
		// The started intent is a chooser, and the actual send intent travels inside it as
		// EXTRA_INTENT.
		Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(sent);
		// The shared text is the fixed prefix followed by the page's URL.
		assertEquals("（分享来自@通讯助手）" + open.getStringExtra("url"), sent.getStringExtra(Intent.EXTRA_TEXT));
		// Sharing leaves the content page open.
		assertFalse(content.isFinishing());
	}
}
