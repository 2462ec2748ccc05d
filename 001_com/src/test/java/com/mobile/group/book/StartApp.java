package com.mobile.group.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The start command (README: {@code mvn -B -q test -P start}): starts the stand-in server, points the
 * app's server setting at it, and starts the launcher activity of the manifest under Robolectric the
 * way the system does: the manifest's permissions granted at install (its target SDK is 22), the
 * machine's network seen as wifi, a phone with a device id and no SIM card, the framework's own
 * TabHost, and each activity an activity starts started in turn. Then it prints what the screen
 * shows. The default test run leaves this class out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class StartApp {

	/** how long the launcher's own timers and requests may run before the screen is printed */
	private static final long RUN_MILLIS = 8000;

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(0);
		System.setProperty(ServerConfig.PROPERTY, server.address());
		System.setProperty("groupbook.sip.key", server.sipKey());
		try {
			Application app = RuntimeEnvironment.getApplication();
			PackageManager pm = app.getPackageManager();
			PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(info.requestedPermissions);
			// this machine's network: a LAN, to the app a wifi connection
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
			shadowOf(cm).setActiveNetworkInfo(wifi);
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("867530012345678");

			Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
			Activity activity = launch(intent);
			long end = System.currentTimeMillis() + RUN_MILLIS;
			while (System.currentTimeMillis() < end) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					activity = launch(next);
				}
			}
			print(activity);
		} finally {
			server.stop();
		}
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println("[start] " + intent.getComponent().getClassName()
					+ " is not in the build yet (see the exclude list of pom.xml)");
			throw e;
		}
		System.out.println("[start] " + type.getName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void print(Activity activity) {
		System.out.println("[screen] " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView(), "  ");
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[dialog]");
			printTexts(dialog.getWindow().getDecorView(), "  ");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** the texts of the views on screen, in tree order; an empty field shows its hint in brackets */
	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			CharSequence text = textView.getText();
			if (text.length() > 0) {
				System.out.println(indent + text.toString().replace("\n", "\n" + indent));
			} else if (view instanceof EditText && textView.getHint() != null) {
				System.out.println(indent + "[" + textView.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i), indent);
			}
		}
	}
}
