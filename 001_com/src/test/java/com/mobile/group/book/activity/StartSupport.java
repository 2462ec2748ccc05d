package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.huawei.rcs.login.LoginApi;
import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.database.DepartmentDao;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.database.SelectedNodeDao;
import com.mobile.group.book.ott.database.ChatFileDao;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.database.PhoneGroupOperateHistoryDao;
import com.mobile.group.book.search.SearchService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The host's part for the tests of the start: the stand-in server in the test process with the app's
 * server setting on it, the manifest's permissions granted (as at install for its target SDK), a SIM
 * card, and the main looper run while the app's own threads and requests work.
 */
public class StartSupport {

	public static final String IMSI = "460001234567890";
	public static final String IMEI = "867530012345678";

	/**
	 * Each test is a new start of the app's process: the singletons the app keeps in static fields
	 * (DAOs, database helper, search service, each holding the context of an earlier test) and the
	 * process-wide flags of the start are cleared, as a new process would have them.
	 */
	public static void newProcess() throws Exception {
		Class<?>[] singletons = { ContactsDbHelper.class, ContactsDao.class, GroupDao.class, DepartmentDao.class,
				PersonDao.class, PublicContactsDao.class, CommonContactsDao.class, SelectedNodeDao.class,
				SearchService.class, PhoneGroupDao.class, PhoneGroupOperateHistoryDao.class, ChatGroupDao.class,
				ChatMemberDao.class, ChatMessageDao.class, ChatFileDao.class };
		for (Class<?> type : singletons) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		GroupBook.isProgress = false;
		// the main screen's process-wide flags, as their fields start
		MainTabActivity.isCommonUserChanged = false;
		MainTabActivity.isTabChanged = false;
		MainTabActivity.isPhonePadShown = true;
		MainTabActivity.isDownloadCompanyLogo = false;
		// the IMS stack (vendor SDK stand-in) of a new process is logged out
		ReflectionHelpers.setStaticField(LoginApi.class, "status", LoginApi.STATUS_IDLE);
		DownLoadService.mDataList.clear();
		DownLoadService.position = 0;
		DownLoadService.totalSize = 0;
		DownLoadService.lastPercent = 0;
		LoadingActivity.getCodeTime = 0;
	}

	public static StandInServer startServer() throws Exception {
		newProcess();
		StandInServer server = StandInServer.start(0);
		System.setProperty(ServerConfig.PROPERTY, server.address());
		System.setProperty("groupbook.sip.key", server.sipKey());
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		setWifi(app);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		setSim(IMSI);
		return server;
	}

	/** stops the server and takes its settings back */
	public static void stopServer(StandInServer server) {
		System.clearProperty(ServerConfig.PROPERTY);
		System.clearProperty("groupbook.sip.key");
		server.stop();
	}

	/** this machine's network: a LAN, to the app a wifi connection */
	public static void setWifi(Application app) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	public static void setSim(String imsi) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
	}

	/** runs the main looper until the condition holds (30 s at most) */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** the next activity the given one started, once it has started one */
	public static Intent nextActivity(final Activity activity, Class<?> expected) throws InterruptedException {
		final Intent[] next = new Intent[1];
		waitFor(expected.getSimpleName(), () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** a start after the guide was seen */
	public static LoadingActivity startLoading() {
		Preferences.saveGuide(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(LoadingActivity.class).setup().get();
	}

	public static void waitForLoginForm(final LoadingActivity loading) throws InterruptedException {
		waitFor("login form", () -> loading.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
	}

	/** asks for a code for the phone and waits until the stand-in has made it */
	public static String getCode(final StandInServer server, LoadingActivity loading, final String phone)
			throws InterruptedException {
		((EditText) loading.findViewById(R.id.et_phone)).setText(phone);
		loading.findViewById(R.id.tv_getcode).performClick();
		waitFor("sms code", () -> server.smsCode(phone) != null);
		return server.smsCode(phone);
	}

	/** logs in through the login form; returns the MainTabActivity intent the login starts */
	public static Intent login(StandInServer server, String phone, boolean auto) throws InterruptedException {
		LoadingActivity loading = startLoading();
		waitForLoginForm(loading);
		String code = getCode(server, loading, phone);
		((EditText) loading.findViewById(R.id.et_code)).setText(code);
		((CheckBox) loading.findViewById(R.id.cb_auto)).setChecked(auto);
		loading.findViewById(R.id.btn_login).performClick();
		return nextActivity(loading, MainTabActivity.class);
	}

	/** the host runs each service the app starts: DownLoadService, one package per start */
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent service;
		int startId = 1;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (service.getComponent().getClassName().equals(DownLoadService.class.getName())) {
				Robolectric.buildService(DownLoadService.class, service).create().startCommand(0, startId++);
			}
		}
	}

	public static void assertNotEmpty(String what, String value) {
		assertNotNull(what, value);
		if (value.length() == 0) {
			fail(what + " is empty");
		}
	}
}
