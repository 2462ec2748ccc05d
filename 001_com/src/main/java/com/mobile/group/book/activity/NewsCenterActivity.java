/*
 * Loads the channel list once in onCreate through the inherited request flow. getChannels fills
 * paramaters and sends NEWGROUPLIST with a loading dialog. BaseHttpActivity checks the flag, then
 * handle swaps in the parsed list and refreshes the pager adapter, which reads channelList
 * directly.
 */
package com.mobile.group.book.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.bean.Channel;
import com.mobile.group.book.fragment.NewsFragment;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 新闻中心: 打开时取频道列表 (NEWGROUPLIST), 每个频道一页 NewsFragment, 页标题是频道名称.
 * 每页的新闻在页面可见时才加载 (NewsFragment.setUserVisibleHint).
 */
public class NewsCenterActivity extends BaseHttpActivity {

	private ViewPager mViewPager;
	private NewsPagerAdapter mAdapter;
	/**
	 * Starts empty, so the adapter reports zero pages until the reply arrives; handle replaces the
	 * whole list.
	 */
	private List<Channel> channelList = new ArrayList<Channel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_center);
		initActionBar("新闻中心", View.VISIBLE);
		setBtnLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new NewsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		getChannels();
	}

	/**
	 * 请求频道列表
	 */
	private void getChannels() {
		// Sends the user token and the current time stamp; onResponse dismisses the dialog.
		paramaters = ParamUtils.newGroupList(Preferences.getUserToken(this),
				TimeUtils.getTimeStamp());
		sendRequest(HttpInterface.NEWGROUPLIST, true, "加载中...");
	}

	@Override
	public void handle(HttpInterface httpInterface, String json)
			throws JSONException {
		// super runs first so the base LOGIN handling still applies to re-login replies.
		super.handle(httpInterface, json);
		switch (httpInterface) {
		case NEWGROUPLIST:
			// A parse failure throws to onResponse, which logs it and leaves the old list in
			// place.
			channelList = ParseUtils.parseNewsGroup(json);
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * 每个频道一页, 按服务器给的顺序
	 */
	class NewsPagerAdapter extends FragmentPagerAdapter {

		public NewsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only for positions without a cached fragment, so
			// pages created earlier keep their channel.
			Channel channel = channelList.get(position);
			return NewsFragment.newInstance(channel.getChannelName(),
					channel.getChannelId());
		}

		@Override
		public int getCount() {
			// Returns 0 before the reply, so the pager shows no pages until then.
			return channelList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return channelList.get(position).getChannelName();
		}
	}
}
