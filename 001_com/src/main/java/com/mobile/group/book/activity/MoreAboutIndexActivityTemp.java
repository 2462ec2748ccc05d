/*
 * Shows a plain About screen with a back button that finishes the activity and a text view holding
 * the app's version name. Analytics sessions are resumed and paused along with the activity.
 */
package com.mobile.group.book.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * @description 关于
 *
 */
public class MoreAboutIndexActivityTemp extends BaseActionBarActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about_index_temp);
		
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 初始化
	 */
	private void initView() {
		initActionBar("关于", 0);
		setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView version_code = (TextView)findViewById(R.id.version_code);
		// The version name is shown bare here, without the "版本 " prefix that
		// MoreAboutIndexActivity adds.
		version_code.setText(Utils.getVersionName(this));
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
