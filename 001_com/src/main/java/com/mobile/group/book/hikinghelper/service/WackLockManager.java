/*
 * Singleton holding one wake lock whose level follows the setting mode. keepAwake releases any
 * held lock, then builds and acquires a new one, so a mode change takes effect on the next call;
 * release frees the lock.
 */
package com.mobile.group.book.hikinghelper.service;

import android.content.Context;
import android.os.PowerManager;

import com.mobile.group.book.Preferences;

public class WackLockManager {

	private Context context;
	private static WackLockManager instance;
	private PowerManager.WakeLock mWakeLock;

	private WackLockManager(Context context) {
		this.context = context;
	}

	public static WackLockManager getInstance(Context context) {
		if (instance == null) {
			instance = new WackLockManager(context);
		}
		return instance;
	}

	public void keepAwake() {
		// After release() the field is null, so the branch below runs on every call and uses the
		// current mode.
		release();
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);

			int levelAndFlags = PowerManager.PARTIAL_WAKE_LOCK;
			// Modes 1 and 2 keep the screen on, dim and bright respectively; mode 0 or any other
			// value keeps only the CPU running.
			switch (Preferences.getHikingHelperSettingMode(context)) {
			case 0:
				levelAndFlags = PowerManager.PARTIAL_WAKE_LOCK;
				break;
			case 1:
				// 保持屏幕开启（变暗）
				levelAndFlags = PowerManager.SCREEN_DIM_WAKE_LOCK;
				break;
			case 2:
				// 保持屏幕高亮
				levelAndFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
				break;
			}

			mWakeLock = pm.newWakeLock(levelAndFlags, "My Tag");
		}
		// The lock is acquired without a timeout, so it is held until release() is called.
		mWakeLock.acquire();
	}

	public void release() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

}
