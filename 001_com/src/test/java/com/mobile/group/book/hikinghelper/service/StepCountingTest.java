package com.mobile.group.book.hikinghelper.service;

import android.app.Application;
import android.database.Cursor;
import android.hardware.Sensor;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the step counter's steps, or the steps NDKAlgorithm finds in accelerometer samples, go
 * into the current hour of today's row.
 */
@RunWith(RobolectricTestRunner.class)
public class StepCountingTest {

	private Application context;
	private PedometerSensorEventListener listener;

	@Before
	public void setUp() {
		// the singletons keep the Application of the test that made them
		ReflectionHelpers.setStaticField(ContactsDbHelper.class, "uniqueInstance", null);
		ReflectionHelpers.setStaticField(DailyStepsDao.class, "dao", null);
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		context = RuntimeEnvironment.getApplication();
		Preferences.saveHikingHelperInitInfo(context, 30, 170, 60, 8000);
		Preferences.saveStepsTableCount(context, 366);
		listener = new PedometerSensorEventListener(context);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}

	private void send(Sensor sensor, long timeMs, float... values) {
		listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
				.setTimestamp(timeMs * 1000000L).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Today's steps in the slow column h(HH+1)_s of the current hour. */
	private int slowThisHour() {
		String time = DateTool.convertYYYYMMDDHHMMSS(System.currentTimeMillis());
		Cursor cursor = DailyStepsDao.getIntance(context).queryDailyStepsDateByPage(context, 1);
		cursor.moveToFirst();
		assertEquals(time.substring(0, 8), cursor.getString(cursor.getColumnIndex("date")));
		int steps = cursor.getInt(cursor.getColumnIndex("h" + (Integer.parseInt(time.substring(9, 11)) + 1) + "_s"));
		cursor.close();
		return steps;
	}

	@Test
	public void stepCounter() {
		Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		send(counter, 500, 4990f); // no row for today yet: it is made
		send(counter, 1000, 5000f); // the first value is the baseline
		send(counter, 3000, 5030f);
		send(counter, 6000, 5042f);
		assertEquals(42, slowThisHour());
	}

	@Test
	public void accelerometerBeforeKitKat() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		long time = 100000;
		for (int i = 0; i < 150; i++) { // lying still, one knock: no step
			send(accelerometer, time += 20, 0.1f, 0.2f, i == 10 ? 17.8f : 9.8f);
		}
		// 20 steps of 700 ms, sampled every 20 ms
		for (int i = 0; i < 700; i++) {
			send(accelerometer, time += 20, 0.1f, 0.2f, 9.8f + 3f * (float) Math.sin(2 * Math.PI * i * 20 / 700.0));
		}
		assertEquals(20, slowThisHour());
	}
}
