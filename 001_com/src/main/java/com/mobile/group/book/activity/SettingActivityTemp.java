/*
 * Hosts MoreFragment in the content view under a "设置" action bar whose left button closes the
 * screen.
 */
package com.mobile.group.book.activity;

import android.os.Bundle;
import android.view.View;

import com.mobile.group.book.fragment.MoreFragment;

/**
 * "我"页的设置 (MoreFragmentTemp打开, 不带参数): 放原来的"更多"页MoreFragment.
 * 由它打开设置SettingActivity (带当前名片的name/mobile/id: 名片、来电名片、常用设置、关于、注销),
 * 同步单位联系人, 同步通讯录, 新闻中心和下载头像.
 */
public class SettingActivityTemp extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar("设置", View.VISIBLE);
		setBtnLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 重建时FragmentManager已恢复了MoreFragment
		if (savedInstanceState == null) {
			// Adding to android.R.id.content places the fragment over the whole content area, so
			// no layout of its own is needed.
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new MoreFragment()).commit();
		}
	}
}
