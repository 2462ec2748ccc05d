package com.mobile.group.book.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.activity.CallHistoryTest;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.activity.StartSupport;
import com.mobile.group.book.database.ApplyDirectoryPackageTest;
import com.mobile.group.book.utils.DeviceContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The dialer tests' phone: the start's host (StartSupport: a new process, stand-in server,
 * permissions, wifi, SIM), the call log and contacts providers, the imported company of
 * ApplyDirectoryPackageTest with its user 13800000002 logged in; then the main screen, which opens
 * on the dialer tab. Tests call start() first and stop() in finally.
 */
public class DialerTab {

	public static StandInServer server;
	public static CallHistoryTest.CallLogProvider calls;
	public static DeviceContactsProvider phone;

	public static void start() throws Exception {
		server = StartSupport.startServer();
		Application app = RuntimeEnvironment.getApplication();
		calls = Robolectric.setupContentProvider(CallHistoryTest.CallLogProvider.class, CallLog.AUTHORITY);
		phone = Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		ApplyDirectoryPackageTest.importCompany(app);
		// logged in as 王五 of the imported company, the chat channel already open
		Preferences.saveLoginInfo(app, "13800000002", "1234", "token");
		Preferences.saveChannelKey(app, "key");
	}

	public static void stop() {
		server.stop();
	}

	public static void call(String number, long minutesAgo, int type) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, System.currentTimeMillis() - minutesAgo * 60000);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DURATION, 10);
		calls.insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** The main screen a login starts, which opens on its dialer tab. */
	public static DialerTabFragment open() {
		MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (DialerTabFragment) activity.getSupportFragmentManager().findFragmentByTag(MainTabActivity.TAB_DIAL);
	}

	/** Runs the main looper until the condition holds, at most 30 seconds (the machine is shared). */
	public static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && !condition.call()) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.call();
	}
}
