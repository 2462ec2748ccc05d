package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.rcs.login.LoginApi;
import com.huawei.rcs.login.LoginCfg;
import com.huawei.rcs.login.UserInfo;
import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.http.HttpAsyncTask;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Job 5, through the pieces MainTabActivity joins (its IMS registration): GETTERMINALIDAREA gives the
 * area flag, IMSCHECK the account encrypted, Utils.decrypt opens it with the key of the app's setting,
 * and LoginApi.login reports the login by its STATUS_CHANGED broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ImsLoginTest {

	private static final String ME = "13900000001";

	private StandInServer server;
	private String token;
	private final List<Integer> statuses = new ArrayList<Integer>();

	@Before
	public void logIn() throws Exception {
		server = StandInServer.start(0);
		System.setProperty(ServerConfig.PROPERTY, server.address());
		System.setProperty("groupbook.sip.key", server.sipKey());
		post(HttpInterface.VERIFYSMS, ParamUtils.getSMSCode(ME, "device"));
		token = ParseUtils.parseLogin(post(HttpInterface.LOGIN, ParamUtils.login(ME, "device", server.smsCode(ME), 1)));
		// the IMS stack of this process starts logged out
		ReflectionHelpers.setStaticField(LoginApi.class, "status", LoginApi.STATUS_IDLE);
		Application app = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getIntExtra("new_status", -1));
			}
		}, new IntentFilter("com.huawei.rcs.login.STATUS_CHANGED"));
	}

	@After
	public void stopServer() {
		System.clearProperty(ServerConfig.PROPERTY);
		System.clearProperty("groupbook.sip.key");
		server.stop();
	}

	@Test
	public void areaAccountAndLogin() throws Exception {
		JSONObject area = new JSONObject(post(HttpInterface.GETTERMINALIDAREA,
				ParamUtils.getTerminalIdArea(ME, TimeUtils.getTimeStamp())));
		assertEquals(1, area.getInt("areaFlag"));
		assertEquals(0, new JSONObject(post(HttpInterface.GETTERMINALIDAREA,
				ParamUtils.getTerminalIdArea("13900000002", TimeUtils.getTimeStamp()))).getInt("areaFlag"));

		JSONObject ims = new JSONObject(post(HttpInterface.IMSCHECK, ParamUtils.imsCheck(token, TimeUtils.getTimeStamp(), ME)));
		assertEquals("200", ims.getString("status"));
		assertFalse(ims.getString("sipName").contains(ME));

		// MainTabActivity.handle(IMSCHECK)
		UserInfo userInfo = new UserInfo();
		userInfo.username = "+86" + Utils.decrypt(ims.getString("sipName"));
		userInfo.password = Utils.decrypt(ims.getString("sipPass"));
		userInfo.countryCode = "+86";
		LoginCfg loginCfg = new LoginCfg();
		loginCfg.isAutoLogin = true;
		loginCfg.isRememberPassword = true;
		LoginApi.login(userInfo, loginCfg);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1]", statuses.toString());
		assertTrue(LoginApi.isImsConnected());
		assertEquals("+86" + ME, LoginApi.getCurUserName());

		// without the key of the setting nothing opens, and the login fails
		System.clearProperty("groupbook.sip.key");
		userInfo.username = "+86" + Utils.decrypt(ims.getString("sipName"));
		userInfo.password = Utils.decrypt(ims.getString("sipPass"));
		LoginApi.login(userInfo, loginCfg);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1, 2]", statuses.toString());
		assertFalse(LoginApi.isImsConnected());
	}

	/** one request through the app's own HttpAsyncTask, in this thread */
	private static String post(HttpInterface httpInterface, Bundle params) {
		HttpAsyncTask task = new HttpAsyncTask(null, httpInterface, false, null);
		return ReflectionHelpers.callInstanceMethod(task, "doInBackground",
				ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[] { params }));
	}
}
