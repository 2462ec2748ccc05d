/*
 * Checks that when the server from StartSupport reports a higher app version, the main tab screen
 * shows an update dialog titled with that version's name and carrying its notes. It then checks
 * that the negative button closes the dialog, records the version in Preferences and leaves the
 * activity running. The server is started before each test and stopped after it. setVersion runs
 * after login but before MainTabActivity is built. The test ends only when the user's company id
 * reaches GroupDao, which shows the data check carried on past the dialog.
 */
package com.mobile.group.book.activity;

import static com.mobile.group.book.activity.StartSupport.login;
import static com.mobile.group.book.activity.StartSupport.startServer;
import static com.mobile.group.book.activity.StartSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.database.GroupDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * A newer version on the stand-in shows the update dialog; "ignore" stores that version and
 * the data check goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class UpdateCheckTest {

	// Set in setUp and stopped in tearDown, so each test gets its own server and a version set by
	// one test does not carry into the next.
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void newerVersionShownAndIgnored() throws Exception {
		Intent main = login(server, "13900000007", true);
		// Version code 2 with name 2.0: the dialog title awaited below is built from the name,
		// while the ignore list checked later holds the code.
		server.setVersion(2, "2.0", "修复了一些问题", false);
		final MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		// (the login's progress dialog is an AlertDialog too)
		waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "发现新版本:2.0".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修复了一些问题", shadowOf(dialog).getMessage().toString());

		// The negative button is the ignore choice; idling the main looper runs the work the click
		// queued before the assertions read its effects.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Stored under the version code, so "2" is present although the title showed 2.0.
		assertTrue(Preferences.getIgnoreVersions(tabs).contains("2"));
		assertFalse(tabs.isFinishing());
		// the data check goes on: the user's company arrives
		waitFor("company", () -> GroupDao.getIntance(tabs).getEcIdList().contains("1002"));
	}
}
