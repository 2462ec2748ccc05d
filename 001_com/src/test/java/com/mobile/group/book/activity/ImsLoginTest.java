package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;

import com.huawei.rcs.login.LoginApi;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.utils.DeviceContactsProvider;
import com.mobile.group.book.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * After the login (through the login form), the IMS registration of MainTabActivity:
 * GETTERMINALIDAREA gives the area flag, IMSCHECK the account encrypted with the stand-in server's key,
 * Utils.decrypt opens it with the other half (the setting groupbook.sip.key), and LoginApi.login
 * registers; the account is kept, still encrypted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class ImsLoginTest {

	private static final String ME = "13900000001";

	private StandInServer server;
	private Application app;

	@Before
	public void start() throws Exception {
		server = StartSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@After
	public void stopServer() {
		StartSupport.stopServer(server);
	}

	@Test
	public void registeredAtStart() throws Exception {
		Intent main = StartSupport.login(server, ME, false);
		Robolectric.buildActivity(MainTabActivity.class, main).setup();
		StartSupport.waitFor("IMS login", () -> LoginApi.isImsConnected());
		assertEquals("+86" + ME, LoginApi.getCurUserName());
		assertEquals(1, Preferences.getAreaFlag(app));
		assertFalse(Preferences.getSipName(app).contains(ME));
		assertEquals(ME, Utils.decrypt(Preferences.getSipName(app)));
	}
}
