/*
 * Checks that HikingSettingActivity writes each field to Preferences as soon as it is edited, with
 * no save step. A goal above the allowed range is refused, and the clicks turn the pedometer
 * service on and off, pick the mode, and flip the switches. setUp nulls four singletons through
 * reflection before building the activity, so each test gets new instances. tearDown stops the
 * notification thread so that it does not outlive the test.
 */
package com.mobile.group.book.hikinghelper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.EditText;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.hikinghelper.database.DailyStepsDao;
import com.mobile.group.book.hikinghelper.service.NotificationThreadManager;
import com.mobile.group.book.hikinghelper.service.PedometerService;
import com.mobile.group.book.hikinghelper.service.WackLockManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pedometer settings are saved, refused past their limits, and switch the service. */
@RunWith(RobolectricTestRunner.class)
public class HikingSettingsTest {

	/**
	 * Built afresh in setUp for each test.
	 */
	private HikingSettingActivity activity;

	@Before
	public void setUp() {
		// Setting the static instance fields to null makes the next getInstance call create a new
		// object for this test's application.
		ReflectionHelpers.setStaticField(ContactsDbHelper.class, "uniqueInstance", null);
		ReflectionHelpers.setStaticField(DailyStepsDao.class, "dao", null);
		ReflectionHelpers.setStaticField(NotificationThreadManager.class, "instance", null);
		ReflectionHelpers.setStaticField(WackLockManager.class, "instance", null);
		activity = Robolectric.buildActivity(HikingSettingActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		NotificationThreadManager.getInstance(activity).stopThread();
	}

	@Test
	public void valuesLimitsAndSwitches() {
		((EditText) activity.findViewById(R.id.height_edit)).setText("180");
		// Setting the text alone stores the value, and the first save also marks the init info as
		// present.
		assertTrue(Preferences.isHikingHelperInitInfo(activity));
		assertEquals(180, Preferences.getHeight(activity));
		EditText goal = (EditText) activity.findViewById(R.id.everyday_goal_edit);
		int aim = Preferences.getAimSteps(activity);
		goal.setText("60000");
		// 60000 is above the 1 to 50000 range, so a toast is shown, and both the box and the
		// stored goal keep the earlier value read into aim.
		assertEquals("每日目标范围:1~50000步", ShadowToast.getTextOfLatestToast());
		assertEquals(String.valueOf(aim), goal.getText().toString());
		assertEquals(aim, Preferences.getAimSteps(activity));

		// pedometer on, then (reported running) off
		activity.findViewById(R.id.is_open_steps_layout).performClick();
		// Turning the pedometer on starts PedometerService, which is recorded on the activity's
		// shadow.
		assertEquals(PedometerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertTrue(activity.findViewById(R.id.is_open_steps).isSelected());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(activity, PedometerService.class);
		// The shadow ActivityManager reports the service as running before the second click; that
		// click must then stop the service and clear the switch.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		activity.findViewById(R.id.is_open_steps).performClick();
		assertEquals(PedometerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertFalse(activity.findViewById(R.id.is_open_steps).isSelected());

		activity.findViewById(R.id.radical_mode).performClick();
		// Radical mode is stored as 2, and its check mark is selected while the normal mode's
		// check mark is cleared.
		assertEquals(2, Preferences.getHikingHelperSettingMode(activity));
		assertTrue(activity.findViewById(R.id.radical_mode_checked).isSelected());
		assertFalse(activity.findViewById(R.id.normal_mode_checked).isSelected());

		// The value is read first because the click is expected to invert whatever was stored.
		boolean notification = Preferences.isHikingHelperNotification(activity);
		activity.findViewById(R.id.is_open_notification_layout).performClick();
		assertEquals(!notification, Preferences.isHikingHelperNotification(activity));
		assertEquals(!notification, activity.findViewById(R.id.is_open_notification).isSelected());
		activity.findViewById(R.id.is_open_window).performClick();
		assertTrue(Preferences.isHikingHelperWindow(activity));
		assertTrue(activity.findViewById(R.id.is_open_window).isSelected());
	}

	@Test
	public void editingNextToAnEmptyBoxKeepsTheStoredValue() {
		((EditText) activity.findViewById(R.id.height_edit)).setText("");
		((EditText) activity.findViewById(R.id.weight_edit)).setText("72");
		// With the height box emptied, editing the weight stores 72 but leaves the stored height
		// at 170.
		assertEquals(72, Preferences.getKg(activity));
		assertEquals(170, Preferences.getHeight(activity));
	}
}
