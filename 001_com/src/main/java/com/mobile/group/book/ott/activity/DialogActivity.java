/*
 * Shows an alert whose text comes from the alert extra. As soon as it is created, it wipes the
 * local session: the channel key, the chat and pedometer services, login info, contacts, step data
 * and the exercise notification thread. Its only button restarts the app from LoadingActivity in a
 * fresh task.
 */
package com.mobile.group.book.ott.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.LoadingActivity;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.hikinghelper.database.DailyStepsDao;
import com.mobile.group.book.hikinghelper.database.StepsDao;
import com.mobile.group.book.hikinghelper.service.NotificationThreadManager;
import com.mobile.group.book.hikinghelper.service.PedometerService;
import com.mobile.group.book.ott.gopush.ChatService;

public class DialogActivity extends Activity {
	private Button jump;
	private TextView alert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside the dialog do not close it.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.dialog_activity);
		// Cleanup runs before the alert is shown, so the session is torn down even if the button
		// is never pressed.
		delData();
		String alertStr = getIntent().getStringExtra("alert");
		alert = (TextView) findViewById(R.id.alert);
		alert.setText(alertStr);
		jump = (Button) findViewById(R.id.jump);
		jump.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				jump();
			}
		});
	}

	private void jump() {
		Intent it = new Intent(this, LoadingActivity.class);
		// CLEAR_TASK combined with NEW_TASK removes every activity in the task, so LoadingActivity
		// becomes the new root.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
		finish();
	}

	private void delData() {
		// 清除临时密钥
		Preferences.deleteChannelKey(this);

		// 停掉chatService服务
		stopService(new Intent(this, ChatService.class));

		// 清除本地保存的信息
		new Thread() {
			// Preference and database clearing run on a background thread so onCreate is not
			// blocked; the service stops around it do not wait for it to finish.
			@Override
			public void run() {
				// 清除登陆信息
				Preferences.removeLoginInfo(DialogActivity.this);

				// 清除联系人信息
				ContactsDao.getIntance(DialogActivity.this).clearAllData();

				// 清除计步信息
				DailyStepsDao.getIntance(DialogActivity.this).clearData();
				StepsDao.getIntance(DialogActivity.this).clearData();
			};
		}.start();

		// 停掉计步服务
		stopService(new Intent(this, PedometerService.class));

		// 停止运动通知线程
		NotificationThreadManager.getInstance(this).stopThread();
	}

}
