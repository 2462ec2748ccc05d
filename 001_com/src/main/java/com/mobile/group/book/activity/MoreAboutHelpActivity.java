package com.mobile.group.book.activity;

import android.os.Bundle;
import android.view.View;

/**
 * 帮助等网页: 显示 extra url 的网页, 标题取 extra title (没有时为"帮助").
 * 网页、进度条、前进后退刷新都同 NewsContentNextActivity, 只是没有分享按钮.
 */
public class MoreAboutHelpActivity extends NewsContentNextActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		initActionBar(title == null ? "帮助" : title, View.VISIBLE);
		setBtnLeftOnClickListener(this);
	}
}
