/*
 * Covers logging in with a code, with a server from StartSupport per test and RealTabHost shadows.
 * StartSupport.login drives the form and returns the Intent for MainTabActivity. The tests then
 * check the stored phone, token, channel key and login type, and that the tabs open on the dial
 * tab. A wrong code must show the server's error, leave the login screen open, start nothing and
 * store no token.
 */
package com.mobile.group.book.activity;

import static com.mobile.group.book.activity.StartSupport.assertNotEmpty;
import static com.mobile.group.book.activity.StartSupport.getCode;
import static com.mobile.group.book.activity.StartSupport.login;
import static com.mobile.group.book.activity.StartSupport.startLoading;
import static com.mobile.group.book.activity.StartSupport.startServer;
import static com.mobile.group.book.activity.StartSupport.waitFor;
import static com.mobile.group.book.activity.StartSupport.waitForLoginForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Logging in with the code stores the token and the login type and opens MainTabActivity on the
 * dialer tab; a wrong code shows the server's error and stays on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class LoginTest {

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
	public void autoLoginOpensDialerTab() throws Exception {
		// The third argument true selects the automatic login, stored as LOGIN_A_FLAG; the test
		// below passes false and expects LOGIN_M_FLAG.
		Intent main = login(server, "13900000002", true);
		assertTrue(main.getBooleanExtra("isLogin", false));
		assertTrue(Preferences.hasLogin(app));
		assertEquals("13900000002", Preferences.getPhone(app));
		assertNotEmpty("token", Preferences.getUserToken(app));
		assertNotEmpty("channel key", Preferences.getChannelKey(app));
		assertEquals(LoadingActivity.LOGIN_A_FLAG, Preferences.getIsManualLogin(app));

		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		// The RealTabHost shadows let the real tab host build its tabs, so the current tag can be
		// read.
		assertEquals(MainTabActivity.TAB_DIAL, tabs.mTabHost.getCurrentTabTag());
	}

	@Test
	public void manualLoginStoredAsManual() throws Exception {
		login(server, "13900000002", false);
		assertNotEmpty("token", Preferences.getUserToken(app));
		assertEquals(LoadingActivity.LOGIN_M_FLAG, Preferences.getIsManualLogin(app));
	}

	@Test
	public void wrongCodeShowsServerError() throws Exception {
		final LoadingActivity loading = startLoading();
		waitForLoginForm(loading);
		String code = getCode(server, loading, "13900000002");
		((EditText) loading.findViewById(R.id.et_code)).setText(code.equals("111111") ? "222222" : "111111");
		loading.findViewById(R.id.btn_login).performClick();
		// Waits for the server's error text to arrive as a toast.
		waitFor("error toast", () -> "短信验证码已失效，请重新获取".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(loading).getNextStartedActivity());
		assertFalse(loading.isFinishing());
		// A failed login leaves the token as the empty string.
		assertEquals("", Preferences.getUserToken(app));
	}
}
