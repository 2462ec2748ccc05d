/*
 * Sticky service that ties together the step sensor listener, the notification timer and the wake
 * lock. onStartCommand picks a sampling rate from the setting mode and registers a fresh
 * PedometerSensorEventListener on the step counter (KitKat and later) or the accelerometer. When
 * the table holds at most 365 rows, it also backfills a year of daily rows in the background. It
 * then stores the row count and starts the notification timer and the wake lock. onDestroy
 * unregisters the listener, stops the timer and releases the lock.
 */
package com.mobile.group.book.hikinghelper.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.hikinghelper.database.DailyStepsDao;
import com.mobile.group.book.utils.DateTool;
import com.mobile.group.book.utils.Utils;

import java.util.List;

public class PedometerService extends Service {
	private SensorManager sm = null;
	private Sensor sensor = null;
	private SensorEventListener listener = null;
	/**
	 * Modes 0 and 1 both use SENSOR_DELAY_GAME and mode 2 uses SENSOR_DELAY_FASTEST; any other
	 * mode keeps the previous value.
	 */
	private static int rate=SensorManager.SENSOR_DELAY_GAME;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("***************");
		if (Preferences.getHikingHelperSettingMode(this)==0) {
			rate=SensorManager.SENSOR_DELAY_GAME;
		}else if (Preferences.getHikingHelperSettingMode(this)==1) {
			rate=SensorManager.SENSOR_DELAY_GAME;
		}else if (Preferences.getHikingHelperSettingMode(this)==2) {
			rate=SensorManager.SENSOR_DELAY_FASTEST;
		}
		// initSensor must run first because it lazily obtains sm. The old listener is unregistered
		// before a new one is made, so repeated starts don't leave two listeners receiving events.
		initSensor();
		if (listener != null) {
			unregistSensor();
		}
		listener = new PedometerSensorEventListener(this);
		registSensor();
		// The backfill runs asynchronously, so the count saved on the next line may come before
		// the backfill finishes; the task saves the count again when it ends.
		if (DailyStepsDao.getIntance(this).getDailyStepsCount()<=365) {
			InitDataTask updateTextTask =new InitDataTask(this);
			updateTextTask.execute();
		}
		Preferences.saveStepsTableCount(this, DailyStepsDao.getIntance(this).getDailyStepsCount());
		NotificationThreadManager.getInstance(this).startThread();
		WackLockManager.getInstance(this).keepAwake();
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	


	@Override
	public void onDestroy() {
		super.onDestroy();
		unregistSensor();
		NotificationThreadManager.getInstance(this).stopThread();
		WackLockManager.getInstance(this).release();
	}

	private void initSensor() {
		sm = (sm == null ? (SensorManager) getSystemService(Context.SENSOR_SERVICE)
				: sm);
		List<Sensor> sensors;
		if (Utils.hasKitKat()) {
			sensors = sm.getSensorList(Sensor.TYPE_STEP_COUNTER);
		} else {
			sensors = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
		}
		// With no matching sensor, the field keeps its earlier value, which is null on the first
		// call.
		if (sensors.size() > 0)
			sensor = sensors.get(0);
	}

	private void registSensor() {
		sm.registerListener(listener, sensor, rate);
	}

	private void unregistSensor() {
		sm.unregisterListener(listener);
	}

	public static void setRate(int rate) {
	}
	
	class InitDataTask extends AsyncTask<Object, Integer, Boolean> {
		private Context context;
		
		public InitDataTask(Context context) {
			this.context=context;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Milliseconds in one day, used to step back one date per iteration.
			long timeT=86400 * 1000L;
			long timestamp=System.currentTimeMillis();
			// i runs from 0 to 365, covering today and the 365 days before it (366 dates). Dates
			// that already have a row are skipped, so a rerun only fills gaps.
			for (int i=0;i<366;i++) {
				String date = DateTool
						.convertYYYYMMDD(timestamp - i * timeT);
				int count = DailyStepsDao.getIntance(PedometerService.this)
						.isExistDataByDate(date);
				if (count == 0) {
					// Today's row gets the user's goal, while past days get a default goal of
					// 3000.
					if (date.equals(DateTool
							.convertYYYYMMDD(System.currentTimeMillis()))) {
						DailyStepsDao.getIntance(PedometerService.this)
								.defalutInsert(date, Preferences.getAimSteps(PedometerService.this));
					} else {
						DailyStepsDao.getIntance(PedometerService.this)
								.defalutInsert(date, 3000);
					}
					Log.d("PedometerService", "插入" + date + "数据成功"
							+ (i+1));
					}
			
			}
			// This stored count is what the listener compares with 365 to leave its init branch.
			Preferences.saveStepsTableCount(PedometerService.this, DailyStepsDao.getIntance(PedometerService.this).getDailyStepsCount());
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Boolean result) {

		}
	}
	
	
	

}
