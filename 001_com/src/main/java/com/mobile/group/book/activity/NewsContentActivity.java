package com.mobile.group.book.activity;

import android.os.Bundle;
import android.view.View;

import com.mobile.group.book.R;

/**
 * 新闻内容: 显示 extra url 的网页, 标题取 extra title (新闻标题).
 * 网页、前进后退刷新和分享都同 NewsContentNextActivity.
 */
public class NewsContentActivity extends NewsContentNextActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 换成带新闻标题的标题栏, 新的View要重新设置按钮的监听
		initActionBar(getIntent().getStringExtra("title"), View.VISIBLE, View.VISIBLE,
				R.drawable.btn_news_share_normal);
		setBtnLeftOnClickListener(this);
		setBtnRightOnClickListener(this);
	}
}
