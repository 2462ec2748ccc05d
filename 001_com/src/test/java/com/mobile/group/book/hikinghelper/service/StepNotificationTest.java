/*
 * Starts the NotificationThreadManager thread with the notification setting on and 1234 steps in
 * today's row. It then polls the shadow NotificationManager until the notification appears. The
 * test checks the title, the steps-against-goal text, and that the content intent opens
 * HikingHelperFragmentActivity. Stopping the thread must remove the notification. setUp nulls
 * three singletons; tearDown stops the thread again in case an assertion failed before the
 * explicit stop.
 */
package com.mobile.group.book.hikinghelper.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.hikinghelper.HikingHelperFragmentActivity;
import com.mobile.group.book.hikinghelper.database.DailyStepsDao;
import com.mobile.group.book.utils.DateTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The notification shows today's steps against the goal and opens the pedometer. */
@RunWith(RobolectricTestRunner.class)
public class StepNotificationTest {

	private Application context;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(ContactsDbHelper.class, "uniqueInstance", null);
		ReflectionHelpers.setStaticField(DailyStepsDao.class, "dao", null);
		ReflectionHelpers.setStaticField(NotificationThreadManager.class, "instance", null);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		NotificationThreadManager.getInstance(context).stopThread();
	}

	@Test
	public void showsTodaysStepsAndOpensThePedometer() throws InterruptedException {
		Preferences.saveHikingHelperInitInfo(context, 30, 170, 60, 8000);
		// The notification setting is turned on before the thread starts.
		Preferences.saveHikingHelperSettingNotification(context, true);
		String today = DateTool.convertYYYYMMDD(System.currentTimeMillis());
		DailyStepsDao.getIntance(context).defalutInsert(today, 8000);
		// Only h10_s is set, so 1234 is the whole of today's steps whatever the current hour is.
		DailyStepsDao.getIntance(context).updateSingleColumnData("h10_s", 1234, 8000, today);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationThreadManager.getInstance(context).startThread();
		Notification notification = null;
		// Up to 50 polls at 100 ms each give the timer thread about 5 s to post the notification.
		for (int i = 0; i < 50 && notification == null; i++) { // the timer runs at once, then every second
			Thread.sleep(100);
			notification = shadowOf(manager).getNotification(NotificationThreadManager.NOTIFITY_ID);
		}
		assertNotNull(notification);
		assertEquals("健体助手", shadowOf(notification).getContentTitle());
		// The 8000 goal is both the goal saved in the init info and the value written into today's
		// row.
		assertEquals("已步行1234步，今日目标8000步", shadowOf(notification).getContentText());
		// getSavedIntent returns the intent wrapped in the notification's PendingIntent.
		assertEquals(HikingHelperFragmentActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		NotificationThreadManager.getInstance(context).stopThread();
		// Stopping the thread cancels the notification under the same id.
		assertNull(shadowOf(manager).getNotification(NotificationThreadManager.NOTIFITY_ID));
	}
}
