/*
 * Shows a network-failure screen whose action bar has a back button that closes it and a
 * right-hand text button that opens the device's system settings.
 */
package com.mobile.group.book.ott.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseActionBarActivity;

public class NetworkExceptionActivity extends BaseActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ott_network_exception);
		initCustomActionBar("网络连接失败", "返回", 0, "设置网络");
		setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		setTextRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ACTION_SETTINGS opens the general settings page, and this screen stays on the
				// back stack underneath it.
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
			}
		});
	}
}
