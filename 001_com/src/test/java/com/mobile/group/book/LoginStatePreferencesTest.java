package com.mobile.group.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login state LoadingActivity routes on: what the login saves is read back under the same key.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginStatePreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void loginTypeSavedAsAutoIsReadAsManualLogin() {
		// LoadingActivity.LOGIN_M_FLAG (manual), then LOGIN_A_FLAG (auto)
		Preferences.saveIsAuto(context, 1);
		assertEquals(1, Preferences.getIsManualLogin(context));
		Preferences.saveIsAuto(context, 0);
		assertEquals(0, Preferences.getIsManualLogin(context));
	}

	@Test
	public void loginInfoGivesLoginAndTokenUntilRemoved() {
		assertFalse(Preferences.hasLogin(context));
		assertFalse(Preferences.hasTokenValid(context));

		Preferences.saveLoginInfo(context, "13800000000", "123456", "token-1");
		assertTrue(Preferences.hasLogin(context));
		assertTrue(Preferences.hasTokenValid(context));
		assertEquals("token-1", Preferences.getUserToken(context));
		assertEquals("123456", Preferences.getSmsCode(context));

		// a kick to the login form keeps the phone for the form
		Preferences.removeHasLogin(context);
		assertFalse(Preferences.hasLogin(context));
		assertEquals("13800000000", Preferences.getPhone(context));

		Preferences.removeLoginInfo(context);
		assertEquals("", Preferences.getPhone(context));
		assertFalse(Preferences.hasTokenValid(context));
	}
}
