/*
 * Runs a guide as a ViewPager of text pages with an underline indicator, and only the last page
 * shows the start button. On first launch, pressing it records that the guide was seen and opens
 * LoadingActivity. When the screen is opened with the isFromAbout extra, the button only closes
 * it.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.widget.UnderlinePageIndicator;
import com.umeng.analytics.MobclickAgent;

/**
 * 新手指南: 几页功能介绍, 最后一页的按钮结束引导.
 * 首次启动时 (LoadingActivity 已结束自己) 记下已看过引导, 回到 LoadingActivity;
 * 从"关于"进入 (extra isFromAbout) 时只关闭本页.
 */
public class GuideActivity extends BaseActionBarActivity implements View.OnClickListener {

	/** 每页的介绍文字 */
	private static final String[] PAGES = { "企业通讯录\n同事的电话、部门、职务一查便知",
			"智能拨号\n输入号码或姓名拼音快速找到联系人", "聊天\n与同事单聊、群聊, 发送图片和文件", "计步助手\n记录每天的步数和运动量" };

	private boolean isFromAbout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class action bar is hidden for a full-screen guide.
		getSupportActionBar().hide();
		setContentView(R.layout.activity_guide);
		// Defaults to false, so a launch without the extra follows the first-launch path.
		isFromAbout = getIntent().getBooleanExtra("isFromAbout", false);

		ViewPager viewPager = (ViewPager) findViewById(R.id.guide_pager);
		viewPager.setAdapter(new GuidePagerAdapter());
		UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(R.id.guide_indicator);
		indicator.setViewPager(viewPager);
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

	@Override
	public void onClick(View v) {
		// Only the start button on the last page carries this listener.
		if (v.getId() == R.id.guide_start) {
			if (!isFromAbout) {
				// The guide flag is saved before LoadingActivity starts; when opened from About,
				// neither happens and finish() just returns to the caller.
				Preferences.saveGuide(this);
				startActivity(new Intent(this, LoadingActivity.class));
			}
			finish();
		}
	}

	class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count follows PAGES, so adding a string adds a page and moves the start
			// button to it.
			return PAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated with a null parent and added below; the view itself is returned as the key
			// object, which isViewFromObject compares by identity.
			View page = LayoutInflater.from(GuideActivity.this).inflate(R.layout.guide_page_item, null);
			((TextView) page.findViewById(R.id.guide_text)).setText(PAGES[position]);
			// 最后一页显示"立即体验"
			Button startButton = (Button) page.findViewById(R.id.guide_start);
			// With four pages the button is shown only at position 3; other pages keep the
			// layout's default visibility.
			if (position == PAGES.length - 1) {
				startButton.setVisibility(View.VISIBLE);
				startButton.setOnClickListener(GuideActivity.this);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem returned, so pages scrolled out of range are
			// freed.
			container.removeView((View) object);
		}
	}
}
