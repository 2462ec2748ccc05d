/*
 * Shows one news channel as a pull-to-refresh list. When the view is created, it first shows the
 * channel's cached JSON from Preferences, and it starts a refresh the first time the page is
 * visible after that. Pulling down asks for the newest items, then replaces both the list and the
 * cache. Pulling up asks for items older than the last one shown and appends them. dataType
 * records which kind of request is outstanding, so handle() knows whether to replace or append;
 * both replies and errors end the refresh animation.
 */
package com.mobile.group.book.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpFragment;
import com.mobile.group.book.activity.NewsCenterActivity;
import com.mobile.group.book.activity.NewsContentActivity;
import com.mobile.group.book.adapter.NewsAdapter;
import com.mobile.group.book.bean.NewsEntity;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.widget.pulllistview.PullToRefreshBase;
import com.mobile.group.book.widget.pulllistview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 新闻列表
 */
public class NewsFragment extends BaseHttpFragment {
	/**
	 * Shared by the adapter and the click handler; a pull-down reply replaces it with a new list,
	 * and a pull-up reply adds to it.
	 */
	private List<NewsEntity> newsList = new ArrayList<NewsEntity>();

	private static final String TAG = "NewsFragment";
	private PullToRefreshListView mListView;
	private String channel_id;
	private NewsCenterActivity activity;
	/**
	 * True from onCreateView until showData runs, so the automatic refresh fires once per created
	 * view and never before mListView exists.
	 */
	private boolean isInit;
	private NewsAdapter mAdapter;
	public static final int SET_NEWSLIST = 0;//下拉刷新
	/**
	 * 0 means pull-down and 1 means pull-up; it is set just before each request and read in
	 * handle().
	 */
	private int dataType = SET_NEWSLIST;
	private ImageView detail_loading;

	/**
	 * Only the "id" entry is read in this class, as the channel id; the title is stored under
	 * "text".
	 */
	public static NewsFragment newInstance(String title,String id) {
		Bundle bundle = new Bundle();
		bundle.putString("text", title);
		bundle.putString("id", id);
		NewsFragment f = new NewsFragment();
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		this.channel_id = args != null ? args.getString("id") : "";
		// A retained instance keeps newsList and channel_id across configuration changes.
		this.setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = (NewsCenterActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can be called before onCreateView; isInit is still false then, so showData does
		// nothing and onResume catches up later.
		if (isVisibleToUser) {
			showData();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		isInit = true;

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_news, container, false);
		mListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		mListView.setChannelId(channel_id);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				dataType = SET_NEWSLIST;
				sendRefreshRequest();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				dataType = 1;
				sendMoreRequest();
			}
		});
		detail_loading = (ImageView) view.findViewById(R.id.detail_loading);
		detail_loading.setVisibility(View.GONE);
		
		// Cached JSON is parsed so the page has content before any request; a parse error leaves
		// the list empty.
		String result = Preferences.getNewsList(activity,channel_id);
		if (result != null) {
			try {
				newsList = ParseUtils.parseNewsEntity(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		mAdapter = new NewsAdapter(getActivity(), newsList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are offset by one from newsList, so position 1 opens newsList
				// index 0.
				Preferences.saveReadNewsList(activity, newsList.get(position-1).getNewId());
                // Rows are redrawn after the id is saved to the read list.
                mAdapter.notifyDataSetChanged();
				Intent  intent = new Intent(activity,NewsContentActivity.class);
				intent.putExtra("title", newsList.get(position-1).getNewTitle());
				intent.putExtra("url", newsList.get(position-1).getNewUrl());
				
				startActivity(intent);
			}
		});
        
		return view;
	}

	/**
	 * 下拉请求数据
	 */
	private void sendRefreshRequest() {
		// The request is sent with the current time stamp in both time slots, so the newest news
		// is fetched.
		paramaters = ParamUtils.newList(Preferences.getUserToken(activity), TimeUtils.getTimeStamp(),TimeUtils.getTimeStamp(),channel_id+"");
		sendRequest(HttpInterface.NEWLIST);
	}

	/**
	 * 上拉加载更多,以列表最后一条新闻的时间减1作为请求时间
	 */
	private void sendMoreRequest() {
		String lastTime = "";
		if(newsList.size()>0){
			String timeTemp = newsList.get(newsList.size()-1).getNewTime();//获取到ListView中列表最后一个元素的新闻时间
			// Paging asks for news strictly older than the last item: a last time of "1000"
			// requests "999". A non-numeric time throws NumberFormatException.
			lastTime = Long.parseLong(timeTemp)-1+"";//比最后一条新闻的时间小1
			paramaters = ParamUtils.newList(Preferences.getUserToken(activity), TimeUtils.getTimeStamp(),lastTime,channel_id+"");
			sendRequest(HttpInterface.NEWLIST);
		} else {
			// An empty list has no time to page from: nothing is sent, so the footer is released here.
			mListView.onRefreshComplete();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.getUserVisibleHint()) {
			showData();
		}
	}

	private void showData() {
		if (isInit) {
			isInit = false;
			// Puts the list into its refreshing state without scrolling; this covers the first
			// load after the view is created.
			mListView.setRefreshing(false);
		}
	}

	@Override
	public void handle(HttpInterface httpInterface, String data)
			throws JSONException {
		List<NewsEntity> tempList;
		// Pull-up replies are appended and not cached, so the cache holds only the newest page.
		if (dataType == 1) {//上拉刷新
			//数据保存在末尾
			tempList = ParseUtils.parseNewsEntity(data);
			newsList.addAll(tempList);
			mAdapter.setData(newsList);
			mListView.onRefreshComplete();
		} else if (dataType == SET_NEWSLIST) {//下拉刷新
			// The raw reply is cached with the save time before parsing, so the next onCreateView
			// can show it.
			Preferences.saveNewsList(activity, channel_id,data, System.currentTimeMillis());
			newsList = ParseUtils.parseNewsEntity(data);
			mAdapter.setData(newsList);
			mListView.onRefreshComplete();
		}
	}
	

	@SuppressLint("InlinedApi")
	@Override
	public void onError(HttpInterface httpInterface, int dec, String result) {
		super.onError(httpInterface, dec, result);
		// Errors may arrive off the UI thread, so ending the refresh animation is posted to it.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mListView.onRefreshComplete();
			}
		});
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("onDestroyView", "channel_id = " + channel_id);
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("NewsFragment", "channel_id = " + channel_id);
	}
}
