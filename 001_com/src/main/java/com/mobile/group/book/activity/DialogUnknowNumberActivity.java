/*
 * Shows a fixed detail page for a call from a hidden number. It reuses the strange-number layout
 * with the text "未知号码" and hides the call and save buttons, as there is no number to act on.
 */
package com.mobile.group.book.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 未知号码(隐藏号码)的详细信息: 没有号码可以拨打或保存
 */
public class DialogUnknowNumberActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_strange_number_activity);
		initActionBar("详细信息", 0);
		setBtnLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUnknowNumberActivity.this.finish();
			}
		});
		((TextView) this.findViewById(R.id.phone)).setText("未知号码");
		findViewById(R.id.callClick).setVisibility(View.GONE);
		findViewById(R.id.saveToLocalClick).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking; each onResume call is paired with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
