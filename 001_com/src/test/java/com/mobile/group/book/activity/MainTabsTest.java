/*
 * Drives MainTabActivity under Robolectric against a StandInServer that is started before each
 * test and stopped after it, with the RealTabHost shadows so that switching tabs attaches real
 * fragments. The first test switches tabs by index, checks that each tagged fragment is attached
 * and visible, then feeds counts to setPop and reads the first tab's badge. The second test sets
 * the device brand before building the activity so that the help prompt appears during setup, then
 * follows the positive button to MoreAboutHelpActivity and checks the URL and the title it shows.
 */
package com.mobile.group.book.activity;

import static com.mobile.group.book.activity.StartSupport.login;
import static com.mobile.group.book.activity.StartSupport.nextActivity;
import static com.mobile.group.book.activity.StartSupport.startServer;
import static com.mobile.group.book.activity.StartSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The four tabs of MainTabActivity open, the chat tab's badge shows the unread count, and on a
 * phone that needs it the help prompt opens the help page in MoreAboutHelpActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class MainTabsTest {

	// A fresh server for each test, so that state kept on it cannot leak from one test to the
	// next.
	private StandInServer server;
	// Build.BRAND as it was before the test, kept so that tearDown can put it back after
	// helpPromptOpensHelpPage overwrites it.
	private String brand;

	@Before
	public void setUp() throws Exception {
		server = startServer();
		brand = Build.BRAND;
	}

	@After
	public void tearDown() {
		// Build.BRAND is a static field, so without this the changed brand would still be set in
		// later tests.
		ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
		server.stop();
	}

	@Test
	public void fourTabsOpenAndBadgeCounts() throws Exception {
		// login returns the launch Intent for a logged-in user, and setup() runs the activity
		// through create, start and resume.
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class,
				login(server, "13900000004", true)).setup().get();
		// Ordered like the tab indexes, so tags[i] is the tag of the fragment that tab i shows.
		String[] tags = { MainTabActivity.TAB_CHAT, MainTabActivity.TAB_DIAL, MainTabActivity.TAB_CONTACTS,
				MainTabActivity.TAB_MORE };
		// each tab, then the contacts tab a second time
		int[] order = { 0, 1, 2, 3, 2 };
		for (int i : order) {
			tabs.mTabHost.setCurrentTab(i);
			// setCurrentTab only queues the fragment transaction; applying it and idling the main
			// looper must come first, or the lookup below may find no fragment or one that is not
			// yet visible.
			tabs.getSupportFragmentManager().executePendingTransactions();
			shadowOf(Looper.getMainLooper()).idle();
			Fragment tab = tabs.getSupportFragmentManager().findFragmentByTag(tags[i]);
			assertNotNull(tags[i], tab);
			assertTrue(tags[i], tab.isVisible());
		}

		// The badge is taken to be the second child of the first tab's view, the chat tab.
		TextView badge = (TextView) ((ViewGroup) tabs.mTabHost.getTabWidget().getChildTabViewAt(0)).getChildAt(1);
		tabs.setPop(5);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("5", badge.getText().toString());
		// Counts above 99 are capped in the text: 120 shows as "99+".
		tabs.setPop(120);
		assertEquals("99+", badge.getText().toString());
		// A count of zero hides the badge rather than showing "0".
		tabs.setPop(0);
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void helpPromptOpensHelpPage() throws Exception {
		Intent main = login(server, "13900000004", true);
		// Set after login but before the activity is built, because the prompt is decided while
		// the activity is set up.
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		assertTrue(Preferences.getShowWindowHelp(tabs));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().contains("小米MIUI系统"));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the click run before the started activity is looked for.
		shadowOf(Looper.getMainLooper()).idle();

		Intent help = nextActivity(tabs, MoreAboutHelpActivity.class);
		String url = help.getStringExtra("url");
		// The help URL is built from the test server's address, so the page is served by that
		// server.
		assertEquals("http://" + server.address() + "/help_miui.html", url);
		MoreAboutHelpActivity page = Robolectric.buildActivity(MoreAboutHelpActivity.class, help).setup().get();
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		// The title is polled instead of read once, because it may be set after setup returns.
		waitFor("title", () -> "帮助".equals(((TextView) page.getSupportActionBar().getCustomView()
				.findViewById(R.id.tv_title)).getText().toString()));
	}
}
