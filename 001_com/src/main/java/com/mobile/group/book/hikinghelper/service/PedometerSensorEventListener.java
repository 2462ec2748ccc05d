/*
 * Turns sensor events into stored step counts and UI messages. Each onSensorChanged starts a
 * SencorData AsyncTask, and its doInBackground runs analyzeData. analyzeData writes to
 * DailyStepsDao and Preferences and returns a {what, obj, arg1} triple. onPostExecute hands that
 * triple to StepsCallback, which sends it as a Message to StepsFragment.stepUpdateHandler when the
 * send-message preference is on. On KitKat and later, steps are the cumulative counter value minus
 * a saved baseline (detector); earlier versions feed accelerometer axes to NDKAlgorithm.isSteping.
 */
package com.mobile.group.book.hikinghelper.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.js.cmcc.oapim.pedo.NDKAlgorithm;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.hikinghelper.StepsFragment;
import com.mobile.group.book.hikinghelper.database.DailyStepsDao;
import com.mobile.group.book.utils.DateTool;
import com.mobile.group.book.utils.Utils;

public class PedometerSensorEventListener implements SensorEventListener {

	public static int STEP_MSG_WHAT = 1 << 10;
	public static int STEP_INIT_DATA_FINISH_WHAT = 1 << 11;
	public static int STEP_NOTIFIY_DATA = 999;
	/**
	 * Divides SensorEvent nanosecond timestamps into milliseconds: 1,000,000 ns is 1 ms. The saved
	 * preference holds the raw event.timestamp, so it is divided too.
	 */
	public static final int MS_UNIT = 1000000;
	/**
	 * timestamp is the millisecond time of the last saved event, and detector is the step counter
	 * value saved as the baseline.
	 */
	private Long timestamp;
	private int detector;

	private Context mContext;

	public PedometerSensorEventListener(Context context) {
		this.mContext = context;
		timestamp = Preferences.getTimeStamp(mContext) / MS_UNIT;
		detector = Preferences.getDetector(mContext);

	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void onSensorChanged(SensorEvent event) {
		SencorData sencorData = new SencorData(event, new StepsCallback() {
			@Override
			public void stepsLoaded(int what, int obj, int arg1) {
				// A what of 0 means analyzeData matched no branch, for example an event from an
				// unexpected sensor type, which leaves the array all zeros.
				if (what != 0) {
					if (Preferences.getSendMessageStatus(mContext)) {
						try {
							Message stepmsg = StepsFragment.stepUpdateHandler
									.obtainMessage(what, obj, arg1);
							stepmsg.setTarget(StepsFragment.stepUpdateHandler);
							stepmsg.sendToTarget();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// The database work for each event runs off the main thread; the callback then runs on the
		// main thread.
		sencorData.execute();
	}

	private int[] analyzeData(SensorEvent event) {
		int[] value = new int[3];
		// Until the stored table-init count reaches 365, the else branch records no steps.
		if (Preferences.getStepsTableInitCount(mContext) >= 365) {
			String date = DateTool.convertYYYYMMDD(System.currentTimeMillis());
			int count = DailyStepsDao.getIntance(mContext)
					.isExistDataByDate(date);
			// The first event of a new day with no row inserts a default row and reports
			// STEP_NOTIFIY_DATA. On the counter path the baseline is not moved, so this event's
			// steps are counted by the next event.
			if (count == 0) {
				DailyStepsDao.getIntance(mContext).defalutInsert(date,
						Preferences.getAimSteps(mContext));
				value[0] = STEP_NOTIFIY_DATA;
				value[1] = 0;
				value[2] = 0;
			} else {
				// Both values are reloaded from Preferences on each event, because this method
				// persists new ones; the fields act only as caches.
				detector = Preferences.getDetector(mContext);
				timestamp = Preferences.getTimeStamp(mContext) / MS_UNIT;
				if (Utils.hasKitKat()) {
					if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
						// A baseline of 0 means none is set yet, and a reading below the baseline
						// means the counter went backwards. Either case rebases: baseline 5000
						// with a reading of 120 sets the baseline to 120, and this event counts 0
						// steps.
						if (detector == 0 || detector > (int) event.values[0]) {
							detector = (int) event.values[0];
							Preferences.saveHikingHelperSteps(mContext,
									(int) event.values[0], event.timestamp);
						}
						// With a baseline of 1000 and a reading of 1012, steps is 12; the 12 are
						// stored and 1012 becomes the new baseline.
						int steps = (int) event.values[0] - detector;
						// The milliseconds since the last saved event, which is cast to int for
						// the DAO.
						long time_interval = event.timestamp / MS_UNIT
								- timestamp;
						int position = 0;
						if (steps > 0) {
							position = DailyStepsDao
									.getIntance(mContext)
									.changeDailyStepsTableExistAndExecDo(
											Preferences.getAimSteps(mContext),
											(int) time_interval, steps);
							Preferences.saveHikingHelperSteps(mContext,
									(int) event.values[0], event.timestamp);
							Log.d("PedometerSensorEventListener",
									time_interval + "ms+++++++++++" + steps);
						}
						// A message is reported even when steps is 0, in which case position stays
						// 0.
						value[0] = STEP_MSG_WHAT;
						value[1] = steps;
						value[2] = position;
					}
				} else {
					if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
						float sensorX = event.values[0];
						float sensorY = event.values[1];
						float sensorZ = event.values[2];
						long time_stamp = event.timestamp / MS_UNIT;
						int stepAdd = NDKAlgorithm.isSteping(sensorX, sensorY,
								sensorZ, time_stamp);
						long time_interval = time_stamp - timestamp;
						int position = 0;
						if (stepAdd > 0) {
							position = DailyStepsDao
									.getIntance(mContext)
									.changeDailyStepsTableExistAndExecDo(
											Preferences.getAimSteps(mContext),
											(int) time_interval, stepAdd);
							Log.e("PedometerSensorEventListener", time_interval
									+ "ms+++++++++++" + stepAdd);
							int todaySteps = DailyStepsDao.getIntance(mContext)
									.countNowCount(
											DateTool.convertYYYYMMDD(System
													.currentTimeMillis()));
							// On the accelerometer path the saved value is today's total from the
							// database, not a sensor counter.
							Preferences.saveHikingHelperSteps(mContext, todaySteps,
									event.timestamp);
						}
						value[0] = STEP_MSG_WHAT;
						value[1] = stepAdd;
						value[2] = position;
					}
				}
			}
		} else {
			if (Utils.hasKitKat()) {
				long time_stamp = event.timestamp / MS_UNIT;
				int stepAdd = 0;
				long time_interval = time_stamp - timestamp;
				int position = DailyStepsDao.getIntance(mContext)
						.changeDailyStepsTableExistAndExecDo(
								Preferences.getAimSteps(mContext),
								(int) time_interval, stepAdd);
				// Saving 0 as the baseline makes the first counter event after init rebase instead
				// of counting the counter's whole value.
				Preferences.saveHikingHelperSteps(mContext, 0, event.timestamp);
				value[0] = STEP_MSG_WHAT;
				value[1] = 0;
				value[2] = position;
			} else {
				// Before KitKat, the init phase only reports that init finished and writes
				// nothing.
				value[0] = STEP_INIT_DATA_FINISH_WHAT;
				value[1] = 0;
				value[2] = 0;
			}
		}
		return value;
	}

	class SencorData extends AsyncTask<Object, Integer, int[]> {
		private SensorEvent event;
		private StepsCallback callback;

		public SencorData(SensorEvent event, StepsCallback callback) {
			this.event = event;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected int[] doInBackground(Object... params) {
			int[] values = null;
			if (event != null)
				values = analyzeData(event);
			return values;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(int[] values) {
			// values is null when the event was null, so nothing is delivered.
			if (values != null && values.length >= 3)
				callback.stepsLoaded(values[0], values[1], values[2]);

		}
	}

	private interface StepsCallback {
		void stepsLoaded(int what, int obj, int arg1);
	}
}
