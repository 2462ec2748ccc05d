/*
 * A RINGING broadcast for 13800000001 goes to the app after a directory import and a saved login.
 * The test checks that the receiver started ShowCardService and set isCardShowing. It then runs
 * the service's onHandleIntent on a worker thread and polls the window manager until the card view
 * appears. An IDLE broadcast follows, and the test expects the view to be removed and the flag
 * cleared.
 */
package com.mobile.group.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mobile.group.book.database.ApplyDirectoryPackageTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A call of a known number shows the caller card (PhoneStateReceiver starts ShowCardService),
 * and hanging up removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerCardTest {

	/**
	 * Builds the broadcast sent for a call state change; the number extra may be null, as it is
	 * for the idle state below.
	 */
	private static Intent phoneState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		return intent;
	}

	@Test
	public void incomingCallShowsCardUntilHangUp() throws Exception {
		// The name and title asserted on the card below depend on this import holding 13800000001.
		Application app = RuntimeEnvironment.getApplication();
		ApplyDirectoryPackageTest.importCompany(app);
		Preferences.saveLoginInfo(app, "13800000002", "1234", "token");

		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "13800000001"));
		// Broadcasts are delivered on the main looper, so the receiver runs only when the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records the started service without running it, so the test creates
		// ShowCardService and calls onHandleIntent with this intent itself.
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ShowCardService.class.getName(), started.getComponent().getClassName());
		assertTrue(PhoneStateReceiver.isCardShowing);

		final ShowCardService service = Robolectric.setupService(ShowCardService.class);
		// onHandleIntent runs on its own thread, so this thread can keep idling the main looper,
		// which runs the work the service posts there.
		Thread worker = new Thread() {
			@Override
			public void run() {
				service.onHandleIntent(started);
			}
		};
		worker.start();
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
		List<View> views = windows.getViews();
		// Polls for at most 100 rounds of 50 ms, about 5 seconds, idling the looper each round
		// until a view has been added.
		for (int i = 0; i < 100 && views.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			views = windows.getViews();
		}
		assertEquals(1, views.size());
		View card = views.get(0);
		assertEquals("张三", ((TextView) card.findViewById(R.id.textName)).getText().toString());
		assertEquals("经理", ((TextView) card.findViewById(R.id.textTitle)).getText().toString());

		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		shadowOf(Looper.getMainLooper()).idle();
		// The join is capped at 5000 ms so the test cannot hang, and the looper is idled after it
		// to run the view removal posted after the hang-up.
		worker.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(windows.getViews().isEmpty());
		assertFalse(PhoneStateReceiver.isCardShowing);
	}
}
