package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.huawei.rcs.login.LoginApi;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.http.HttpAsyncTask;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Job 5: the IMS registration of MainTabActivity: GETTERMINALIDAREA gives the area flag, IMSCHECK the
 * account encrypted with the stand-in server's key, Utils.decrypt opens it with the other half (the
 * setting groupbook.sip.key), and LoginApi.login registers; the account is kept, still encrypted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class ImsLoginTest {

	private static final String ME = "13900000001";

	private StandInServer server;
	private Application app;

	@Before
	public void logIn() throws Exception {
		server = StandInServer.start(0);
		System.setProperty(ServerConfig.PROPERTY, server.address());
		System.setProperty("groupbook.sip.key", server.sipKey());
		app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		post(HttpInterface.VERIFYSMS, ParamUtils.getSMSCode(ME, "device"));
		String token = ParseUtils.parseLogin(post(HttpInterface.LOGIN, ParamUtils.login(ME, "device", server.smsCode(ME), 1)));
		Preferences.saveLoginInfo(app, ME, server.smsCode(ME), token);
		// the IMS stack of this process starts logged out
		ReflectionHelpers.setStaticField(LoginApi.class, "status", LoginApi.STATUS_IDLE);
	}

	@After
	public void stopServer() {
		System.clearProperty(ServerConfig.PROPERTY);
		System.clearProperty("groupbook.sip.key");
		server.stop();
	}

	@Test
	public void registeredAtStart() throws Exception {
		Robolectric.buildActivity(MainTabActivity.class, new Intent(app, MainTabActivity.class)).setup();
		for (int i = 0; i < 1000 && !LoginApi.isImsConnected(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(LoginApi.isImsConnected());
		assertEquals("+86" + ME, LoginApi.getCurUserName());
		assertEquals(1, Preferences.getAreaFlag(app));
		assertFalse(Preferences.getSipName(app).contains(ME));
		assertEquals(ME, Utils.decrypt(Preferences.getSipName(app)));
	}

	/** one request through the app's own HttpAsyncTask, in this thread */
	private static String post(HttpInterface httpInterface, Bundle params) {
		HttpAsyncTask task = new HttpAsyncTask(null, httpInterface, false, null);
		return ReflectionHelpers.callInstanceMethod(task, "doInBackground",
				ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[] { params }));
	}
}
