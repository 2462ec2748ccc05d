/*
 * Seeds DailyStepsDao with rows for today and yesterday, builds HikingHelperFragmentActivity, and
 * checks the steps page: today's totals, the derived distance and heat, the 24 hour bars, and the
 * history list. It then feeds a pair of step-counter events through PedometerSensorEventListener
 * and checks that the page follows the updated row. The AsyncTask executor is overridden to run
 * tasks inline, so loading finishes before each assertion.
 */
package com.mobile.group.book.hikinghelper;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.hikinghelper.database.DailyStepsDao;
import com.mobile.group.book.hikinghelper.service.PedometerSensorEventListener;
import com.mobile.group.book.utils.DateTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps page shows today's row, its hours and earlier days, and new steps live. */
@RunWith(RobolectricTestRunner.class)
public class StepsPageTest {

	private HikingHelperFragmentActivity activity;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(ContactsDbHelper.class, "uniqueInstance", null);
		ReflectionHelpers.setStaticField(DailyStepsDao.class, "dao", null);
		// Running each task on the calling thread lets AsyncTask work complete inside setup() and
		// send().
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void send(PedometerSensorEventListener listener, Sensor sensor, long timeMs, float steps) {
		// SensorEvent timestamps are in nanoseconds, so milliseconds are multiplied by 1000000;
		// the main looper is then idled to deliver whatever the listener posted.
		listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { steps })
				.setTimestamp(timeMs * 1000000L).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void todayHoursHistoryAndLiveSteps() {
		Context context = RuntimeEnvironment.getApplication();
		Preferences.saveHikingHelperInitInfo(context, 30, 170, 60, 8000);
		DailyStepsDao dao = DailyStepsDao.getIntance(context);
		String today = DateTool.convertYYYYMMDD(System.currentTimeMillis());
		dao.defalutInsert(today, 8000);
		// Today's h9_f holds 1000 and h9_s holds 500. Their sum, 1500, is the total, and h9_s
		// alone gives the 500 shown as slow.
		dao.updateSingleColumnData("h9_f", 1000, 8000, today);
		dao.updateSingleColumnData("h9_s", 500, 8000, today);
		String yesterday = DateTool.convertYYYYMMDD(System.currentTimeMillis() - 86400000L);
		dao.defalutInsert(yesterday, 3000);
		// Yesterday's 200 steps in h8_s make the second history row.
		dao.updateSingleColumnData("h8_s", 200, 3000, yesterday);

		activity = Robolectric.buildActivity(HikingHelperFragmentActivity.class).setup().get();
		assertEquals("1500", text(R.id.steps_today));
		assertEquals("8000", text(R.id.steps_goal));
		assertEquals("500", text(R.id.steps_slow));
		// 1500 steps of 0.765 m; (1000 + 2 x 500) x 60 / 2 / 0.45359237 x 0.708 / 1000 kcal
		assertEquals("1.1", text(R.id.steps_kilometre));
		// Traced with the numbers above: 1500 × 0.765 is 1147.5 m, shown as 1.1 km. For the heat,
		// 2000 × 60 / 2 is 60000, divided by 0.45359237 is about 132277, times 0.708 is about
		// 93652, and divided by 1000 shows as 93.7.
		assertEquals("93.7", text(R.id.steps_heat));
		ViewGroup hours = (ViewGroup) activity.findViewById(R.id.steps_hour_bars);
		assertEquals(24, hours.getChildCount());
		// The steps in column h9 appear in bar 8 while bar 9 stays empty, so the hour columns are
		// numbered from 1 and the bars from 0.
		assertTrue(((ViewGroup) hours.getChildAt(8)).getChildAt(1).getLayoutParams().height > 0);
		assertEquals(0, ((ViewGroup) hours.getChildAt(9)).getChildAt(1).getLayoutParams().height);
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.steps_history_list)).getChildCount());
		// The summary shows 2, matching the two seeded days.
		assertEquals("2", text(R.id.steps_summary_exercise));

		// the step counter moves on by 20: the listener writes the row and the page follows
		Preferences.saveStepsTableCount(activity, 366);
		Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		PedometerSensorEventListener listener = new PedometerSensorEventListener(activity);
		// The first counter value, 300, only sets the baseline. The second, 320, adds 20, so
		// today's 1500 becomes 1520.
		send(listener, counter, 1000, 300f);
		send(listener, counter, 3000, 320f);
		assertEquals("1520", text(R.id.steps_today));
	}
}
