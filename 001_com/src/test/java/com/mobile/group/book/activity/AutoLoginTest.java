/*
 * Each test logs in with StartSupport.login against the server started in setUp, then changes the
 * stored state: the token expiry, the SIM card, or the saved login info. It then starts
 * LoadingActivity through startLoading. The test checks that MainTabActivity is started with its
 * isLogin extra, or that the login form is shown and no activity is started.
 */
package com.mobile.group.book.activity;

import static com.mobile.group.book.activity.StartSupport.login;
import static com.mobile.group.book.activity.StartSupport.nextActivity;
import static com.mobile.group.book.activity.StartSupport.setSim;
import static com.mobile.group.book.activity.StartSupport.startLoading;
import static com.mobile.group.book.activity.StartSupport.startServer;
import static com.mobile.group.book.activity.StartSupport.waitForLoginForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.RealTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * The next start after an auto login goes straight to MainTabActivity; after a manual login, or
 * with the last server reply older than 7 days, it shows the login screen; a changed SIM card logs out.
 * A stored auto login without a token logs in again by itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class AutoLoginTest {

	// A day in milliseconds, used to push the last reply 8 days back, one day past the 7-day
	// limit.
	private static final long DAY = 24L * 60 * 60 * 1000;

	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void autoLoginGoesStraightToMain() throws Exception {
		// With true, the login is stored as an auto login.
		login(server, "13900000005", true);
		LoadingActivity next = startLoading();
		Intent main = nextActivity(next, MainTabActivity.class);
		// On this path LoadingActivity does not log in again, so isLogin is false, and it finishes
		// itself.
		assertFalse(main.getBooleanExtra("isLogin", false));
		assertTrue(next.isFinishing());
	}

	@Test
	public void manualLoginShowsLoginScreen() throws Exception {
		// With false, the stored login is manual, so the next start waits on the form with the
		// phone number kept.
		login(server, "13900000005", false);
		LoadingActivity next = startLoading();
		waitForLoginForm(next);
		assertNull(shadowOf(next).getNextStartedActivity());
		assertEquals("13900000005", Preferences.getPhone(app));
	}

	@Test
	public void lastReplyOlderThanSevenDaysShowsLoginScreen() throws Exception {
		login(server, "13900000005", true);
		// The last reply time is set 8 days in the past, more than the 7-day limit.
		Preferences.updateTokenExpired(app, System.currentTimeMillis() - 8 * DAY);
		LoadingActivity next = startLoading();
		waitForLoginForm(next);
		assertNull(shadowOf(next).getNextStartedActivity());
	}

	@Test
	public void changedSimLogsOut() throws Exception {
		login(server, "13900000005", true);
		// A SIM value other than the one present at login.
		setSim("460009876543210");
		LoadingActivity next = startLoading();
		waitForLoginForm(next);
		assertFalse(Preferences.hasLogin(app));
		// The logout clears both the login flag and the token, which reads back as an empty
		// string.
		assertEquals("", Preferences.getUserToken(app));
		assertNull(shadowOf(next).getNextStartedActivity());
	}

	@Test
	public void autoLoginWithoutTokenLogsInAgain() throws Exception {
		login(server, "13900000005", true);
		String oldToken = Preferences.getUserToken(app);
		// Keeps the stored login but empties the SMS code and the token.
		Preferences.saveLoginInfo(app, "13900000005", "", "");
		LoadingActivity next = startLoading();
		Intent main = nextActivity(next, MainTabActivity.class);
		// Here LoadingActivity logs in itself, so isLogin is true and the new token is neither
		// empty nor the old one.
		assertTrue(main.getBooleanExtra("isLogin", false));
		assertNotEquals("", Preferences.getUserToken(app));
		assertNotEquals(oldToken, Preferences.getUserToken(app));
	}
}
