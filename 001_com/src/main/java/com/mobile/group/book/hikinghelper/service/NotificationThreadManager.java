/*
 * Keeps a notification showing today's step count against the goal, refreshed by a timer. A
 * singleton holds the context, a Timer and the last count it showed. startThread schedules a task
 * every 1000 ms that reads today's count from DailyStepsDao. The task reposts the notification
 * only when that count changed and both hiking-helper preferences allow it. stopThread cancels the
 * timer, removes the notification and resets the count. The timer and count are shared with the
 * timer thread and are guarded by this instance's monitor.
 */
package com.mobile.group.book.hikinghelper.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.hikinghelper.HikingHelperFragmentActivity;
import com.mobile.group.book.hikinghelper.database.DailyStepsDao;
import com.mobile.group.book.utils.DateTool;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationThreadManager {

	/**
	 * Lazily created and not synchronized; the context from the first call is kept for the
	 * singleton's lifetime.
	 */
	private static NotificationThreadManager instance = null;
	private Context context;
	private long priod=1000;
	private Timer timer=null;
	/**
	 * Last step count displayed. Because it starts at 0, a first reading of 0 posts nothing.
	 */
	private int count=0;
	
	/**
	 * The same id is used to post and to cancel, so each update replaces the previous
	 * notification.
	 */
	public static final int NOTIFITY_ID=2;
	
	private NotificationThreadManager(Context context){
		this.context=context;
	}
	
	public static NotificationThreadManager getInstance(Context context){
		if (instance==null) {
			instance=new NotificationThreadManager(context);
		}
		
		return instance;
	}
	
	public void startThread(){
		// A second call while a timer is running does nothing, so at most one task is scheduled.
		if (timer==null) {
			TimerTask task = new TimerTask() {
				public void run() {
					// The database read runs outside the lock, so stopThread is not blocked by the
					// query.
					int nowSteps=DailyStepsDao.getIntance(context).countNowCount(DateTool.convertYYYYMMDD(System.currentTimeMillis()));
					synchronized (NotificationThreadManager.this) {
					// The timer check under the lock means a tick already in flight when
					// stopThread runs sees null and won't repost the notification that stopThread
					// just cancelled.
					if (timer!=null&&Preferences.isHikingHelperInitInfo(context)&&Preferences.isHikingHelperNotification(context)) {
						if (count!=nowSteps) {
							count=nowSteps;
							
							NotificationManager mNM=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							Intent intent=new Intent(context, HikingHelperFragmentActivity.class);
							// With FLAG_ACTIVITY_CLEAR_TOP, tapping the notification brings an
							// existing activity forward and clears the activities above it.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle("健体助手")
									.setContentText("已步行"+count+"步，今日目标"+Preferences.getAimSteps(context)+"步").setContentIntent(PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)).setAutoCancel(true);
							
							Notification mNotification = mBuilder.build();
							// FLAG_NO_CLEAR keeps "clear all" from dismissing the notification;
							// setAutoCancel still removes it when tapped.
							mNotification.flags |= Notification.FLAG_NO_CLEAR;
							
							mNM.notify(NOTIFITY_ID, mNotification);
						}
					}
					}
				
				}
			};
			timer = new Timer();
			timer.scheduleAtFixedRate(task, 0, priod);
		}
	
	}
	
	public synchronized void stopThread(){
		if (timer!=null) {
			timer.cancel();
			timer=null;
			NotificationManager mNM=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNM.cancel(NOTIFITY_ID);
			// Resetting the count makes the next startThread post again even if the step count has
			// not changed.
			count=0;
		}
	
	}
	
	
}
