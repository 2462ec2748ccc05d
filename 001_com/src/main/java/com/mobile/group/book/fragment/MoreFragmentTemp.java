/*
 * Builds a profile tab: a list of entries that open other screens or share a text, and a swipeable
 * pager of the user's own contact cards with one position dot per card. After the activity is
 * created, a background thread queries PersonDao for rows that match the stored phone and
 * publishes the result through the volatile loadedList. The UI thread then copies that list into
 * beanList and builds the pages, the dots, the adapter and the page listener. A broadcast with
 * action "init_receiver_action" and type 104 runs the same load again. Each onResume reloads the
 * avatars and, when the area flag is 1, requests the remaining minutes, which handle writes into
 * accountText.
 */
package com.mobile.group.book.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpFragment;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.activity.MoreAboutHelpActivity;
import com.mobile.group.book.activity.MoreCarteActivityTemp;
import com.mobile.group.book.activity.MoreResponseActivity;
import com.mobile.group.book.activity.NewsCenterActivity;
import com.mobile.group.book.activity.SettingActivityTemp;
import com.mobile.group.book.bean.CompanyPersonBean;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.hikinghelper.HikingHelperFragmentActivity;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragmentTemp extends BaseHttpFragment implements View.OnClickListener
{
	/**
	 * Set in onAttach and used as the Context for every view, intent, query and receiver call; the
	 * cast makes attaching to any host other than MainTabActivity throw ClassCastException.
	 */
	private MainTabActivity				mActivity;

	/**
	 * Read and written only on the UI thread; it is a copy of loadedList taken after a load
	 * finishes.
	 */
	private List<CompanyPersonBean>		beanList				= null;
	/**
	 * Volatile so the list written by the loader thread in initData is visible to the UI-thread
	 * runnable that reads it.
	 */
	private volatile List<CompanyPersonBean>	loadedList			= null;

	private ViewPager					mViewPager				= null;
	private LinearLayout				dotsLayout				= null;
	private List<View>					viewpagerViews			= null;
	/**
	 * Holds one dot per card, at the same index as the page it marks.
	 */
	private ImageView[]					mDotsImage				= null;

	/**
	 * Filled by initViewPagerViews and read by onResume to refresh avatars.
	 */
	private List<String>				ids						= new ArrayList<String>();
	private List<String>				names					= new ArrayList<String>();
	private List<ImageView>				avatars					= new ArrayList<ImageView>();

	private DownLoadBroadcastReceiver	mDownLoadBroadcastReceiver	= null;

	/**
	 * Assigned only when the area flag is 1; otherwise it stays null and handle skips the text
	 * update.
	 */
	private TextView					accountText;

	@Override
	public void onAttach(Activity activity)
	{
		// Stored before super.onAttach so the field is already set for any later lifecycle
		// callback.
		mActivity = (MainTabActivity) activity;

		super.onAttach(activity);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_more_temp, null);

		initActionBar("我", View.GONE);

		mViewPager = (ViewPager) mRootView.findViewById(R.id.pager);
		dotsLayout = (LinearLayout) mRootView.findViewById(R.id.linearlayout);

		// The account entry is shown and clickable only for area flag 1, which matches the
		// condition under which onResume requests the minutes.
		if (Preferences.getAreaFlag(mActivity) == 1)
		{
			accountText = (TextView) mRootView.findViewById(R.id.account_text);
			mRootView.findViewById(R.id.account).setOnClickListener(this);
		}
		else
		{
			mRootView.findViewById(R.id.account).setVisibility(View.GONE);
		}

		mRootView.findViewById(R.id.news).setOnClickListener(this);
		mRootView.findViewById(R.id.hiking).setOnClickListener(this);
		mRootView.findViewById(R.id.share).setOnClickListener(this);
		mRootView.findViewById(R.id.help).setOnClickListener(this);
		mRootView.findViewById(R.id.feedback).setOnClickListener(this);
		mRootView.findViewById(R.id.setting).setOnClickListener(this);
		// The arrow and each page's personal_container lead to the same screen in onClick.
		mRootView.findViewById(R.id.pager_arrow).setOnClickListener(this);

		return mRootView;
	}

	@Override
	public void onClick(View view)
	{
		// Views whose ids are not listed fall through the switch and do nothing.
		switch (view.getId())
		{
		case R.id.account:
			Intent intentAccount = new Intent(mActivity,
					MoreAboutHelpActivity.class);
			intentAccount.putExtra("url", ServerConfig.url("http://company.example/activites/info/one"));
			intentAccount.putExtra("title", "活动说明");
			startActivity(intentAccount);
			break;
		case R.id.pager_arrow:
		// personal_container is the clickable area inside each pager page; its listener is set in
		// initViewPagerViews.
		case R.id.personal_container:
			Intent intent = new Intent(mActivity, MoreCarteActivityTemp.class);
			startActivity(intent);
			break;
		case R.id.news:
			Intent it1 = new Intent(mActivity, NewsCenterActivity.class);
			startActivity(it1);
			break;
		case R.id.hiking:
			Intent hikingHelperIntent = new Intent(mActivity,
					HikingHelperFragmentActivity.class);
			startActivity(hikingHelperIntent);
			break;
		case R.id.help:
			Intent intent1 = new Intent(mActivity, MoreAboutHelpActivity.class);
			intent1.putExtra("url", ServerConfig.url("http://operators.example:8007/android.html"));
			intent1.putExtra("title", "帮助");
			startActivity(intent1);
			break;
		case R.id.feedback:
			startActivity(new Intent(mActivity, MoreResponseActivity.class));
			break;
		case R.id.share:
			String text = "省钱的网络电话，国内、出国漫游神器，通讯录管理专家、来电早知道！";
			CommonMethod.shareToOther(mActivity, text, 2);
			break;
		case R.id.setting:
			startActivity(new Intent(mActivity, SettingActivityTemp.class));
			break;
		}
	}

	private void initDots()
	{
		// The array gets one slot per card even when only one card exists; in that case the slot
		// stays null and no dot is added, so a single card shows no indicator.
		mDotsImage = new ImageView[beanList.size()];
		dotsLayout.removeAllViews();
		// For example, 3 cards give 3 dots with the first drawn as selected, which matches the
		// pager's initial page 0.
		if (beanList.size() > 1)
		{
			for (int i = 0; i < beanList.size(); i++)
			{
				ImageView imageView = new ImageView(mActivity);

				// The dot size is converted from dp, but leftMargin 20 is applied as raw pixels.
				int size = CommonMethod.dp2px(mActivity, 10.6f);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size, size);
				param.leftMargin = 20;
				imageView.setLayoutParams(param);
				mDotsImage[i] = imageView;

				if (i == 0)
				{
					mDotsImage[i].setBackgroundResource(R.drawable.btn_qiehuan_click);
				}
				else
				{
					mDotsImage[i].setBackgroundResource(R.drawable.btn_qiehuan_normal);
				}

				dotsLayout.addView(mDotsImage[i]);
			}
		}
	}

	private void initViewPagerViews()
	{
		viewpagerViews = new ArrayList<View>();
		// ids, names and avatars are filled only for cards with a non-empty id, always together, so
		// the same index in all three lists refers to the same page.
		ids.clear();
		names.clear();
		avatars.clear();
		for (CompanyPersonBean temp : beanList)
		{
			// A page is inflated for every card, including cards without an id; only the avatar
			// depends on the id.
			View container = LayoutInflater.from(mActivity).inflate(
					R.layout.more_fragment_viewpager_item, null);
			container.findViewById(R.id.personal_container).setOnClickListener(this);

			// Cards with an empty id get no avatar load and are left out of the three parallel
			// lists, so a list index can differ from the page index.
			if (!StringUtils.isEmpty(temp.getId()))
			{
				TextView view = (TextView) container.findViewById(R.id.name_text);
				ImageView imageView = (ImageView) container.findViewById(R.id.avatar);
				String name = temp.getName();
				ids.add(temp.getId());
				names.add(name);
				avatars.add(imageView);
				CommonMethod.loadAvatarCache(mActivity, imageView, null, name, temp.getId(),
						true, true);
			}

			((TextView) (container.findViewById(R.id.name))).setText(temp.getName());
			((TextView) (container.findViewById(R.id.name))).setTag(temp.getId());

			// Empty fields hide their TextView instead of showing an empty line.
			if (StringUtils.isEmpty(temp.getDep()))
			{
				container.findViewById(R.id.dep).setVisibility(View.GONE);
			}
			else
			{
				((TextView) (container.findViewById(R.id.dep))).setText(temp.getDep());
			}

			if (StringUtils.isEmpty(temp.getCompanyName()))
			{
				container.findViewById(R.id.company).setVisibility(View.GONE);
			}
			else
			{
				((TextView) (container.findViewById(R.id.company))).setText(temp.getCompanyName());
			}

			((TextView) (container.findViewById(R.id.duty))).setText(temp.getMobile()
					+ (StringUtils.isEmpty(temp.getShortNumber()) ? "" : ("/" + temp.getShortNumber())));

			viewpagerViews.add(container);
		}
	}

	class MoreFragmentPagerAdapter extends PagerAdapter
	{
		// 获取item数量
		@Override
		public int getCount()
		{
			// Depends on viewpagerViews being built before the adapter is set, which the loader's
			// UI runnable guarantees.
			return viewpagerViews.size();
		}

		// 判断是否为同一个视图
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// The default keeps every page in place, so new content is shown by setting a new
			// adapter, which is what each load does.
			return super.getItemPosition(object);
		}

		@Override
		// 实现把当前视图从ViewGroup中删除
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView((View) object);
		}

		// 初始化position位置的界面
		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(viewpagerViews.get(position));
			return viewpagerViews.get(position);
		}

		@Override
		public void startUpdate(View container)
		{

		}

		@Override
		public void finishUpdate(View container)
		{

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{

		}

		@Override
		public Parcelable saveState()
		{
			// Returning null means no pager state is saved or restored.
			return null;
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int position)
		{

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{

		}

		@Override
		public void onPageSelected(int position)
		{
			// Uses the same rule as initDots: with one card no dots exist, so nothing is updated.
			if (beanList.size() > 1)
			{
				for (int i = 0; i < mDotsImage.length; i++)
				{
					if (position == i)
					{
						mDotsImage[position].setBackgroundResource(R.drawable.btn_qiehuan_click);
					}
					else
					{
						mDotsImage[i].setBackgroundResource(R.drawable.btn_qiehuan_normal);
					}
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The first load starts before the receiver is registered, so a reload broadcast can only
		// trigger later loads.
		getData();
		registerBroadcastReceiver();
	}

	private void initData()
	{
		// Starts as an empty list, so a missing phone or a query with no rows ends with the pager
		// container hidden.
		List<CompanyPersonBean> list = new ArrayList<CompanyPersonBean>();

		String phone = Preferences.getPhone(mActivity);
		
		if (!StringUtils.isEmpty(phone))
		{
			// Runs on the loader thread; both this query and the department lookup block until
			// they finish.
			Cursor cursor = PersonDao.getIntance(mActivity).QueryPersonInfoByTerminalIdAndEcName(
					phone);

			String sName;
			String sPhone;
			String sShortNumber;
			String sId;
			String sDep = "";
			String sCompanyName;

			if (null != cursor && cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{
					sName = cursor.getString(cursor.getColumnIndex("name"));
					sPhone = cursor.getString(cursor.getColumnIndex("mobile"));
					sShortNumber = cursor.getString(cursor.getColumnIndex("short"));
					sId = cursor.getString(cursor.getColumnIndex("id"));
					sCompanyName = cursor.getString(cursor.getColumnIndex("companyName"));
					// Reset for every row so a row with an empty id does not inherit the previous
					// row's department.
					sDep = "";
					if (!TextUtils.isEmpty(sId))
					{
						sDep = PersonDao.getIntance(mActivity).getDeptNameAndParDeptName(sId);
					}

					CompanyPersonBean data = new CompanyPersonBean();
					data.setName(sName);
					data.setDep(sDep);
					data.setId(sId);
					data.setShortNumber(sShortNumber);
					data.setMobile(sPhone);
					data.setCompanyName(sCompanyName);

					list.add(data);
				}
			}
			// The cursor is closed whether or not it returned rows.
			if (null != cursor && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		// A single assignment publishes the complete list, so a reader never sees a partly filled
		// one.
		loadedList = list;
	}

	private void getData()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				initData();

				// View changes must run on the main thread, so the result is handed over through
				// runOnUiThread.
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Each load rebuilds the views, the dots and a new adapter and listener
						// from scratch.
						beanList = loadedList;
						if (null != beanList && beanList.size() > 0)
						{
							mRootView.findViewById(R.id.pager_contianer).setVisibility(View.VISIBLE);
							initViewPagerViews();
							initDots();
							mViewPager.setAdapter(new MoreFragmentPagerAdapter());
							mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
						}
						else
						{
							mRootView.findViewById(R.id.pager_contianer).setVisibility(View.GONE);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onDestroy()
	{
		// Unregisters only a receiver this fragment registered, and clears the field so it cannot
		// be unregistered twice.
		if (mDownLoadBroadcastReceiver != null)
		{
			mActivity.unregisterReceiver(mDownLoadBroadcastReceiver);
			mDownLoadBroadcastReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Walks the parallel lists by index; the final argument here is false, whereas the initial
		// load passes true.
		for (int id = 0; id < ids.size(); id++)
		{
			ImageView avatar = avatars.get(id);
			CommonMethod.loadAvatarCache(mActivity, avatar, null, names.get(id),
					ids.get(id), true, false);
		}

		if (Preferences.getAreaFlag(mActivity) == 1)
		{
			// The paramaters field and sendRequest come from BaseHttpFragment; the response for
			// this request arrives in handle as GETVOIPTIME.
			this.paramaters = ParamUtils.getVoipTime(Preferences.getUserToken(getActivity()),
					Preferences.getPhone(getActivity()), TimeUtils.getTimeStamp());
			sendRequest(HttpInterface.GETVOIPTIME);
		}
	}

	@Override
	public void handle(HttpInterface httpInterface, String data) throws JSONException
	{
		// The base class handles the response first, then this switch updates the text only for
		// the minutes request.
		super.handle(httpInterface, data);
		switch (httpInterface)
		{
		case GETVOIPTIME:
			if (data != null)
			{
				JSONObject object = new JSONObject(data);
				// getString throws JSONException when "lastMinute" is missing, and that exception
				// propagates out of handle.
				String lastTime = object.getString("lastMinute");
				if (accountText != null)
				{
					accountText.setText("本月剩余 " + lastTime + " 分钟");
				}
			}
			break;
		}
	}

	/** 注册广播接收者 */
	private void registerBroadcastReceiver()
	{
		// The null check stops a second onActivityCreated from registering another receiver.
		if (mDownLoadBroadcastReceiver == null)
		{
			IntentFilter filter = new IntentFilter("init_receiver_action");
			mDownLoadBroadcastReceiver = new DownLoadBroadcastReceiver();
			mActivity.registerReceiver(mDownLoadBroadcastReceiver, filter);
		}
	}

	/** 广播接收者，收到类型104时重新加载数据 */
	class DownLoadBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The filter already limits delivery to this action; the check repeats that before the
			// type is read.
			if (intent.getAction().equals("init_receiver_action"))
			{
				int type = intent.getIntExtra("type", -1);
				switch (type)
				{
				// Only type 104 reloads the cards; any other type, including the default -1, is
				// ignored.
				case 104:
					getData();
					break;
				}
			}
		}
	}
}
