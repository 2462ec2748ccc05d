/*
 * Starts PedometerService under Robolectric with one shadow sensor and feeds it events through the
 * shadow SensorManager. It then reads today's row back from DailyStepsDao to see how many steps
 * landed in the slow column of the current hour. Three cases are covered: a step counter,
 * accelerometer samples with SDK_INT lowered to 18, and a service started twice and then
 * destroyed. setUp resets four singletons and runs AsyncTasks inline; tearDown stops the
 * notification thread and sets SDK_INT back to 35.
 */
package com.mobile.group.book.hikinghelper.service;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.hikinghelper.database.DailyStepsDao;
import com.mobile.group.book.utils.DateTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PedometerService counts the step counter's steps, or the steps NDKAlgorithm finds in
 * accelerometer samples, into the current hour of today's row.
 */
@RunWith(RobolectricTestRunner.class)
public class StepCountingTest {

	/**
	 * The test's Application and its SensorManager, both taken fresh in setUp.
	 */
	private Application context;
	private SensorManager sensorManager;

	@Before
	public void setUp() {
		// the singletons keep the Application of the test that made them
		ReflectionHelpers.setStaticField(ContactsDbHelper.class, "uniqueInstance", null);
		ReflectionHelpers.setStaticField(DailyStepsDao.class, "dao", null);
		ReflectionHelpers.setStaticField(NotificationThreadManager.class, "instance", null);
		ReflectionHelpers.setStaticField(WackLockManager.class, "instance", null);
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		context = RuntimeEnvironment.getApplication();
		Preferences.saveHikingHelperInitInfo(context, 30, 170, 60, 8000);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	@After
	public void tearDown() {
		NotificationThreadManager.getInstance(context).stopThread();
		// SDK_INT is static, so it is reset after every test because accelerometerBeforeKitKat
		// sets it to 18.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}

	/** Starts the service with the one sensor of the given type. */
	private Sensor startService(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		// The sensor is added to the shadow manager before the service is created, so it is
		// already present when the service starts.
		shadowOf(sensorManager).addSensor(sensor);
		// The command is sent with flags 0 and start id 1.
		Robolectric.buildService(PedometerService.class).create().startCommand(0, 1);
		// today and the 365 days before it
		assertEquals(366, DailyStepsDao.getIntance(context).getDailyStepsCount());
		return sensor;
	}

	private void send(Sensor sensor, long timeMs, float... values) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
				.setTimestamp(timeMs * 1000000L).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Today's steps in the slow column h(HH+1)_s of the current hour. */
	private int slowThisHour() {
		// Characters 0 to 7 of the time string give the date and characters 9 to 10 give the hour.
		// At 14:xx, for example, the column read is h15_s.
		String time = DateTool.convertYYYYMMDDHHMMSS(System.currentTimeMillis());
		// Page 1 must begin with today's row, which the date assertion confirms before the column
		// is read.
		Cursor cursor = DailyStepsDao.getIntance(context).queryDailyStepsDateByPage(context, 1);
		cursor.moveToFirst();
		assertEquals(time.substring(0, 8), cursor.getString(cursor.getColumnIndex("date")));
		int steps = cursor.getInt(cursor.getColumnIndex("h" + (Integer.parseInt(time.substring(9, 11)) + 1) + "_s"));
		cursor.close();
		return steps;
	}

	@Test
	public void stepCounter() {
		Sensor counter = startService(Sensor.TYPE_STEP_COUNTER);
		send(counter, 1000, 5000f); // the first value is the baseline
		send(counter, 3000, 5030f);
		// The result is the last value minus the baseline: 5042 − 5000 = 42, reached as 30 and
		// then 12 more.
		send(counter, 6000, 5042f);
		assertEquals(42, slowThisHour());
	}

	@Test
	public void accelerometerBeforeKitKat() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		Sensor accelerometer = startService(Sensor.TYPE_ACCELEROMETER);
		long time = 100000;
		// 150 samples at 20 ms make 3 s of z held at 9.8 with a single spike to 17.8 at i = 10.
		for (int i = 0; i < 150; i++) { // lying still, one knock: no step
			send(accelerometer, time += 20, 0.1f, 0.2f, i == 10 ? 17.8f : 9.8f);
		}
		// 20 steps of 700 ms, sampled every 20 ms
		for (int i = 0; i < 700; i++) {
			// 700 samples at 20 ms make 14 s. z swings ±3 around 9.8 with a 700 ms period of 35
			// samples, giving 20 full periods.
			send(accelerometer, time += 20, 0.1f, 0.2f, 9.8f + 3f * (float) Math.sin(2 * Math.PI * i * 20 / 700.0));
		}
		// Each of the 20 periods counts as one step, and the earlier spike adds none.
		assertEquals(20, slowThisHour());
	}

	@Test
	public void startedTwiceThenStoppedCountsNoMore() {
		Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sensorManager).addSensor(counter);
		// Two start commands with ids 1 and 2; the 30 expected below shows that the same event is
		// not counted twice.
		ServiceController<PedometerService> service = Robolectric.buildService(PedometerService.class).create()
				.startCommand(0, 1).startCommand(0, 2);
		send(counter, 1000, 5000f);
		send(counter, 3000, 5030f);
		assertEquals(30, slowThisHour());
		// The wake lock is held while the service runs.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		service.destroy();
		send(counter, 6000, 5042f);
		// The event at 6000 ms after destroy adds nothing, and the wake lock has been released.
		assertEquals(30, slowThisHour());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
