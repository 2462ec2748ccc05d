/*
 * Shows the current user's own person records in a swipeable pager with dot indicators, and drives
 * the check-for-updates flow for company groups and their contact data. Person rows are read from
 * the local database on a worker thread, and getData hands them to the UI thread, which builds the
 * pages, the dots and the adapter from beanList. The contacts sync button sends a group-transfer
 * request; its reply reconciles the local group table with the server list, saves the group id and
 * sends a data-transfer request. That reply fills DownLoadService's shared static list and offers
 * a dialog that starts the service. A broadcast with type 104 reloads the pager, and onResume
 * swaps in avatar files found on disk.
 */
package com.mobile.group.book.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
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

import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.AvatarDownLoadActivity;
import com.mobile.group.book.activity.BaseHttpFragment;
import com.mobile.group.book.activity.MoreAsynCompanyUserActivity;
import com.mobile.group.book.activity.NewsCenterActivity;
import com.mobile.group.book.activity.SettingActivity;
import com.mobile.group.book.bean.Avatar;
import com.mobile.group.book.bean.CompanyPersonBean;
import com.mobile.group.book.bean.Group;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.DownloadManagerAsync;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.DownloadPicNoProgress;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.LocalContactsUtil;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 更多
 *
 */
public class MoreFragment extends BaseHttpFragment implements
		View.OnClickListener, DownloadManagerAsync.DownloadListener {
	/**
	 * Host activity captured in onAttach; every database, toast, dialog and intent call in this
	 * class goes through it, so it must be set before getData runs.
	 */
	private Activity mActivity;
	private View view;
	/**
	 * Records shown by the pager. It starts empty so onClick and the page listener can read it
	 * before the first load, and it is replaced as a whole on the UI thread, never changed in
	 * place.
	 */
	private List<CompanyPersonBean> beanList = new ArrayList<CompanyPersonBean>();
	/**
	 * Result slot written by initData on the worker thread and read by the UI-thread runnable in
	 * getData.
	 */
	private List<CompanyPersonBean> loadedBeanList = null;
	private ViewPager mViewPager = null;
	private LinearLayout dotsLayout = null;
	/**
	 * One inflated page per entry of beanList, in the same order, so a pager position is also an
	 * index into beanList.
	 */
	private List<View> viewpagerViews = null;
	/**
	 * Dot indicators indexed like the pages; the selected page's dot uses the clicked drawable.
	 */
	private ImageView[] mDotsImage = null;
	// 广播实例
	private DownLoadBroadcastReceiver mDownLoadBroadcastReceiver;
	//分组头像ID
	private List<String> ids = new ArrayList<String>();
	/**
	 * Parallel to ids: avatars.get(k) is the image view for ids.get(k). Both lists are cleared and
	 * refilled together in initViewPagerViews and walked together in onResume.
	 */
	private List<ImageView> avatars = new ArrayList<ImageView>();
	//声明一个变量，记录联系人是否更新
	private boolean isContactsUpdate;


	@Override
	public void onAttach(Activity activity) {
		// Hosted by SettingActivityTemp; only Activity members are used.
		this.mActivity = activity;
		super.onAttach(activity);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; the returned view is attached by the fragment machinery.
		view = inflater.inflate(R.layout.fragment_more, null);
		view.findViewById(R.id.btn_title_setting).setOnClickListener(this);
		view.findViewById(R.id.async_company_user).setOnClickListener(this);
		view.findViewById(R.id.async_contacts).setOnClickListener(this);
		view.findViewById(R.id.new_center).setOnClickListener(this);
		view.findViewById(R.id.download_avatar).setOnClickListener(this);
		// The pager and the dot row are only looked up here; getData fills them once the records
		// are loaded.
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		dotsLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
		return view;
	}

	/**
	 * 初始化中间有个个小圆点的控件
	 */
	private void initDots() {
		// The array always matches the record count. Three records give three dots with the first
		// highlighted; one record leaves the row empty, so a single page shows no indicator.
		mDotsImage = new ImageView[beanList.size()];
		dotsLayout.removeAllViews(); // 清除所有原有的点
		if (beanList.size() > 1) {
			for (int i = 0; i < beanList.size(); i++) {
				ImageView imageView = new ImageView(mActivity);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				param.leftMargin = 20;
				imageView.setLayoutParams(param);
				mDotsImage[i] = imageView;
				if (i == 0)
					mDotsImage[i].setBackgroundResource(R.drawable.btn_qiehuan_click);
				else
					mDotsImage[i].setBackgroundResource(R.drawable.btn_qiehuan_normal);
				dotsLayout.addView(mDotsImage[i]);
			}
		}
	}

	/**
	 * 初始化viewpager控件下面内容的一些控件
	 */
	private void initViewPagerViews() {
		// A fresh list on every call, so the adapter created afterwards in getData sees only the
		// current pages.
		viewpagerViews = new ArrayList<View>();
		ids.clear();
		avatars.clear();
		for (CompanyPersonBean temp : beanList) {
			View container = LayoutInflater.from(mActivity).inflate(
					R.layout.more_fragment_viewpager_item, null);
			// Only records with a non-empty id are tracked in ids and avatars and get an automatic
			// avatar; a record without an id still gets a page, but onResume never updates its
			// image.
			if (!StringUtils.isEmpty(temp.getId())) {
				TextView view = (TextView) container
						.findViewById(R.id.name_text);
				ImageView imageView = (ImageView) container
						.findViewById(R.id.avatar);
				String name = temp.getName();
				ids.add(temp.getId());
				avatars.add(imageView);
				CommonMethod.setAvatarAuto(mActivity, imageView, null, name,
						temp.getId(), true);
			}
			((TextView) container.findViewById(R.id.name)).setText(temp
					.getName());
			((TextView) container.findViewById(R.id.name)).setTag(temp.getId());
			((TextView) container.findViewById(R.id.dep)).setText(temp.getDep());
			((TextView) container.findViewById(R.id.duty)).setText(temp
					.getMobile()
					+ (StringUtils.isEmpty(temp.getShortNumber()) ? ""
							: ("/" + temp.getShortNumber())));
			viewpagerViews.add(container);
		}
	}

	@Override
	public void onDownloadComplete(DownloadManagerAsync loader, Avatar result,
			int position) {
		// Rerunning onResume reloads every tracked avatar from disk, which picks up the newly
		// downloaded file.
		onResume();
	}

	@Override
	public void onDownloadConnect(DownloadManagerAsync loader) {
	}

	@Override
	public void onDownloadError(DownloadManagerAsync loader, Exception error) {
	}

	@Override
	public void onDownloadUpdate(DownloadManagerAsync loader, int percent,
			int position) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The receiver is registered once here and released in onDestroy; the first load starts
		// right after.
		registerBroadcastReceiver();
		getData();
	}

	private void getData() {
		// The database query runs off the main thread; all view work is posted back with
		// runOnUiThread because views may only be touched on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				initData();
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Order matters: the pages must exist before setAdapter, since the
						// adapter's getCount and instantiateItem read viewpagerViews, and the dots
						// must exist before the page listener indexes mDotsImage.
						beanList = loadedBeanList;
						initViewPagerViews();
						initDots();
						mViewPager.setAdapter(new MoreFragmentPagerAdapter());
						// Each reload installs a new adapter and listener, replacing the previous
						// ones.
						mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
					}

				});
			}

		}).start();
	}

	private void registerBroadcastReceiver() {
		// The null check stops a second registration; onDestroy resets the field, so a new
		// instance registers again.
		if (mDownLoadBroadcastReceiver == null) {
			IntentFilter filter = new IntentFilter("init_receiver_action");
			mDownLoadBroadcastReceiver = new DownLoadBroadcastReceiver();
			mActivity.registerReceiver(mDownLoadBroadcastReceiver, filter);
		}
		new Thread().start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering on the same activity that registered the receiver ends the reload
		// broadcasts.
		if (mDownLoadBroadcastReceiver != null) {
			mActivity.unregisterReceiver(mDownLoadBroadcastReceiver);
			mDownLoadBroadcastReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// For each tracked id the person DAO returns two values that together form the avatar file
		// path; when a bitmap exists there it replaces the placeholder, rounded by 3dp.
		for (int id = 0; id < ids.size(); id++) {
			String[] datas = PersonDao.getIntance(mActivity).queryEcIdAndEcLogoById(
					ids.get(id));
			Bitmap b = FileUtils.getAvatarFile(FileUtils.getAvatarFilePath(datas[0], datas[1]));
			if (b != null) {
				int pixels = CommonMethod.dp2px(mActivity, 3.0F);
				b = CommonMethod.toRoundCorner(b, pixels);
				ImageView avatar = avatars.get(id);
				avatar.setImageBitmap(b);
				avatar.setPadding(0, 0, 0, 0);
				// Clearing padding and background lets the bitmap fill the view without the
				// placeholder frame.
				avatar.setBackgroundColor(0);
				avatar.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initData() {
		// The new list is built on the worker thread and handed to beanList on the UI thread in
		// getData, and onClick checks its size before indexing.
		List<CompanyPersonBean> list = new ArrayList<CompanyPersonBean>();
		// With no saved phone the list stays empty, and the pager ends up with no pages.
		String phone = Preferences.getPhone(mActivity);
		if (!StringUtils.isEmpty(phone)) {
			Cursor cursor = PersonDao.getIntance(mActivity)
					.QueryPersonInfoByTerminalId(phone);
			String sName, sShortNumber, sPhone, sDep = "", sId;
			// Each cursor row becomes one bean; the department name is looked up per row only when
			// the row has an id, otherwise it stays empty.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					sName = cursor.getString(cursor.getColumnIndex("name"));
					sPhone = cursor.getString(cursor.getColumnIndex("mobile"));
					sShortNumber = cursor.getString(cursor.getColumnIndex("short"));
					sId = cursor.getString(cursor.getColumnIndex("id"));
					sDep = "";
					if (!TextUtils.isEmpty(sId)) {
						sDep =PersonDao.getIntance(mActivity).getDeptName(sId);
					}
					CompanyPersonBean data = new CompanyPersonBean();
					data.setName(sName);
					data.setDep(sDep);
					data.setId(sId);
					data.setShortNumber(sShortNumber);
					data.setMobile(sPhone);
					list.add(data);
				}
			}
			// The cursor is closed whether or not it had rows.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		loadedBeanList = list;

	}

	@Override
	public void handle(HttpInterface httpInterface, String data)
			throws JSONException {
		super.handle(httpInterface, data);
		switch (httpInterface) {
		case DATATRANSFER:
			JSONObject dataTransfer = new JSONObject(data);
			JSONArray dataTransferArr = dataTransfer.getJSONArray("data");
			// The shared static list and position are reset before filling, so DownLoadService
			// works only on this reply's entries, starting from the first.
			DownLoadService.mDataList.clear();
			DownLoadService.position = 0;
			for (int i = 0; i < dataTransferArr.length(); i++) {
				JSONObject obj = dataTransferArr.getJSONObject(i);
				String dataUrl = obj.getString("dataUrl"); // 压缩包下载路径
				String ecVersionId = obj.getString("ecVersionId");// 服务器最新压缩包版本id
				String ecId = obj.getString("ecId");
				// zipSize and ecVersionId arrive as strings and are parsed; a non-numeric value
				// throws NumberFormatException out of handle.
				int zipSize = Integer.parseInt(obj
						.getString("zipSize"));
				Group g = new Group();
				g.setEcLogo(dataUrl);
				g.setEcId(ecId);
				g.setZipSize(zipSize);
				g.setEcName(GroupDao.getIntance(getActivity()).getEcNameByEcId(ecId));
				g.setEcVersion(Integer.parseInt(ecVersionId));
				DownLoadService.mDataList.add(g);
			}
			// An empty array means nothing to download: a toast, the flag cleared, and no dialog.
			if(dataTransferArr.length()<=0){
				ToastUtil.showLongToast(mActivity, "已经是最新版本");
				isContactsUpdate=false;
				break;
			}
			// The flag is set after show(), but the dialog reads it only when the button is
			// tapped, by which time it is true.
			showCheckUpdateContacts();
			isContactsUpdate=true;
			break;
		case GROUPTRANSFER:
			GroupDao groupDao = GroupDao
					.getIntance(mActivity);
			JSONObject object = new JSONObject(data);
			String groupId = object.getString("groupId");
			DownloadPicNoProgress downloadPicNoProgress = new DownloadPicNoProgress();
			// The same group as last time gets an incremental reconcile by ecId; a different group
			// clears local contact data and loads the server list as new.
			if (groupId.equals(Preferences.getGroupId(mActivity))) {
				List<String> dataEcIds = groupDao.getEcIdList();
				List<String> serverEcIds = new ArrayList<String>();
				Map<String, Group> dataBaseData = new LinkedHashMap<String, Group>();
				Map<String, Group> serverData = new LinkedHashMap<String, Group>();
				String ecId;
				String ecLogo;
				Cursor dataCursor = groupDao.getGroupInfo();
				// Map of local ecId to logo, used to compare against the server's logos; lookups
				// below expect every id from getEcIdList to appear among these rows.
				while (dataCursor.moveToNext()) {
					ecId = dataCursor.getString(dataCursor.getColumnIndex("EC_ID"));
					ecLogo = dataCursor.getString(dataCursor.getColumnIndex("EC_LOGO"));
					Group temp = new Group();
					temp.setEcId(ecId);
					temp.setEcLogo(ecLogo);
					dataBaseData.put(ecId, temp);
				}
				dataCursor.close();
				JSONArray array = object.getJSONArray("data");
				// The ecId is read for the map keys while the Group constructor parses the same
				// JSON object for the stored values.
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					ecId = obj.getString("ecId");
					Group g = new Group(array.optJSONObject(i));
					serverEcIds.add(ecId);
					serverData.put(ecId, g);
				}
				// 遍历本地数据库保存的数据
				for (String dataId : dataEcIds) {
					if (!serverEcIds.contains(dataId)) {
						//删除之前，停止后台同步通讯录线程，防止通讯录线程对groupDao查询数据库
						new LocalContactsUtil().stopAsyncContacts();
						// 删除本地数据库上传的企业信息
						groupDao.deleteById(dataId, mActivity);
						// 删除系统通讯录联系人
						if(Preferences.getIsAutoaSyncUser(mActivity)){
							new LocalContactsUtil().delPersonByEcId(mActivity.getContentResolver(), dataId);
						}
						// 删除系统通讯录联系人头像（清除SDCARD下的PIC头像）
						downloadPicNoProgress.deleteLogoFile(dataId);
					} else {
						// 本地有数据id，比较分组头像数据，如果有变化更新数据库保存的信息
						if (!dataBaseData.get(dataId).getEcLogo()
								.equals(serverData.get(dataId).getEcLogo())) {
							groupDao.updateEcLogo(dataId, serverData.get(dataId).getEcLogo());
							// 如果返回到client端的ecLogo不为空，则下载
							if (!isEmpty(serverData.get(dataId).getEcLogo())) {
								downloadPicNoProgress.downloadLogoFile(
										serverData.get(dataId).getEcLogo(), dataId);
							}
						}
					}
				}
				//遍历服务器传来的id,确定是否有需要新增的数据
				for (String id : serverEcIds) {
					// Server ids missing locally are new groups: background sync is stopped, the
					// row is inserted and its logo fetched.
					if (!dataEcIds.contains(id)) {
						new LocalContactsUtil().stopAsyncContacts();
						groupDao.insertGroup(serverData.get(id));
						if (!isEmpty(serverData.get(id).getEcLogo())) {
							downloadPicNoProgress.downloadLogoFile(serverData.get(id).getEcLogo(), id);
						}
					}
				}

			} else {
				// For a different group, background sync stops first, system contacts for every
				// local group are removed when auto sync is on, and the contacts table is cleared
				// before the server groups are inserted.
				new LocalContactsUtil().stopAsyncContacts();
				if(Preferences.getIsAutoaSyncUser(mActivity)){
					List<String> dataEcIds = groupDao.getEcIdList();
					new LocalContactsUtil().delPersonByEcId(mActivity.getContentResolver(), dataEcIds);	
				}
				ContactsDao.getIntance(mActivity).clearAllData();
				JSONArray array = object.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					Group g = new Group(array.optJSONObject(i));
					if (!isEmpty(g.getEcLogo())) {
						downloadPicNoProgress.downloadLogoFile(g.getEcLogo(), g.getEcId());
					}
					GroupDao.getIntance(mActivity)
							.insertGroup(g);
				}
			}
			// Saved after either branch so the next reply is compared against this group;
			// getContactData then chains the data-transfer request.
			Preferences.saveGroupId(mActivity, groupId);
			getContactData();
			break;
		default:
			break;
		}
	}
	/**
	 * Example: null, "" and " null " count as empty; "  " does not, since it trims to "" rather
	 * than "null".
	 */
	private boolean isEmpty(String str) {

		return (str == null || str.length() == 0 || str.trim().equals("null"));
	}
	/**
	 * Sends one JSON object per local group with its ecId and stored data version as the
	 * data-transfer request; the reply is handled by the DATATRANSFER case of handle.
	 */
	private void getContactData() {
		JSONArray dataArr = new JSONArray();
		Cursor cursor = GroupDao.getIntance(mActivity)
				.queryGroupAll();
		// i advances only after a successful put, so a row that fails leaves no gap in the array.
		int i = 0;
		while (cursor.moveToNext()) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("ecId", cursor.getString(cursor.getColumnIndex("EC_ID")));
				obj.put("ecVersionId",cursor.getString(cursor.getColumnIndex("EC_DATA_VERSION")));
				dataArr.put(i, obj);
				i++;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		// paramaters is read by sendRequest, so it must be set before the call.
		paramaters = ParamUtils.dataTransfer(
				Preferences.getUserToken(mActivity), TimeUtils.getTimeStamp(),
				Preferences.getGroupId(mActivity), dataArr.toString());
		sendRequest(HttpInterface.DATATRANSFER, false, "加载中...");	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_setting:
			Bundle bundle = new Bundle();
			// With no records the settings screen opens with an empty bundle; otherwise the
			// current pager position picks the record, which is valid because pages and records
			// come from the same list.
			if (beanList.size() > 0) {
				CompanyPersonBean data = beanList.get(mViewPager
						.getCurrentItem());
				bundle.putString("name", data.getName());
				bundle.putString("mobile", data.getMobile());
				bundle.putString("id", data.getId());
			}
			Intent intent = new Intent(mActivity,
					SettingActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.download_avatar:
			// 同步头像
			Intent it = new Intent(mActivity, AvatarDownLoadActivity.class);
			startActivity(it);
			break;
		case R.id.new_center:
			Intent it1 = new Intent(mActivity, NewsCenterActivity.class);
			startActivity(it1);
			break;
		case R.id.async_contacts:
			// While GroupBook.isProgress is set, only a toast is shown and no request is sent.
			if (GroupBook.isProgress) {
				ToastUtil.showShortToast(mActivity, "正在后台更新联系人");
				return;
			}
			sendGrouptransfer();
			break;
		case R.id.async_company_user:
			Intent itUser = new Intent(mActivity, MoreAsynCompanyUserActivity.class);
			startActivity(itUser);
			break;
		default:
			break;
		}
	}
	private void sendGrouptransfer() {
		// The same timestamp helper fills both time arguments.
		paramaters = ParamUtils.groupTransfer(
				Preferences.getUserToken(mActivity), TimeUtils.getTimeStamp(),
				TimeUtils.getTimeStamp());
		sendRequest(HttpInterface.GROUPTRANSFER, true, "正在检查更新...");
		
	}
	private void showCheckUpdateContacts(){
		new AlertDialog.Builder(mActivity)
		.setTitle("提示")
		.setMessage("检查到新的数据更新")
		.setPositiveButton("更新",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {
						// The flag guards against tapping a dialog left from a reply that had
						// nothing to download.
						if(isContactsUpdate){
						// Sorting by ecId, then version, keeps each enterprise's entries together
						// in ascending version order before the service walks them.
						Collections.sort(DownLoadService.mDataList, new MyComparator());
						DownLoadService.totalSize = 0;
						for (Group g : DownLoadService.mDataList) {
							// totalSize is the sum of all zip sizes; two entries of 100 and 250
							// give 350.
							DownLoadService.totalSize += g.getZipSize();
						}
						// An empty list counts as finished: a toast, and the check time is saved
						// instead of starting the service.
						if(DownLoadService.mDataList.size()>0){
							//更新之前，停止后台同步通讯录线程，防止通讯录线程对groupDao查询数据库
							new LocalContactsUtil().stopAsyncContacts();
							Intent it = new Intent(mActivity,
									DownLoadService.class);
							mActivity.startService(it);
						}else{
							ToastUtil.showLongToast(mActivity, "更新完成");
							// 保存校验更新时间
							Preferences.saveCheckDataTime(mActivity);
						}
					
						}

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	class MyComparator implements Comparator<Group> {
		@Override
		public int compare(Group g1, Group g2) {
			// Example: ecIds "a" and "b" order by id whatever their versions; two "a" entries with
			// versions 3 and 5 give -2, so version 3 comes first.
			return g1.getEcId().compareTo(g2.getEcId()) != 0 ? g1.getEcId()
					.compareTo(g2.getEcId()) : g1.getEcVersion()
					- g2.getEcVersion();
		}

		@Override
		public boolean equals(Object o) {
			return false;
		}
	}

	/**
	 *
	 * ViewPager的PagerAdapter
	 *
	 */
	class MoreFragmentPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The count is the number of prebuilt pages, so it tracks beanList after each load.
			return viewpagerViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are returned as their own keys in instantiateItem, so identity is the match.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);

		}

		/**
		 * The prebuilt page for the position is attached and returned as its key; destroyItem
		 * detaches the same view, so pages are reused rather than rebuilt.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(viewpagerViews.get(position));
			return viewpagerViews.get(position);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so the pager keeps no state of its own across restores.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {

		}

	}

	/**
	 * 翻页时切换小圆点的选中状态
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {// ViewPager的监听器
		@Override
		public void onPageSelected(int position) {
			// No dots exist for a single page; otherwise only the selected position gets the
			// clicked drawable and every other dot is reset.
			if (beanList.size() > 1) {
				for (int i = 0; i < mDotsImage.length; i++) {
					if (position == i) {
						mDotsImage[position]
								.setBackgroundResource(R.drawable.btn_qiehuan_click);

					} else {
						mDotsImage[i]
								.setBackgroundResource(R.drawable.btn_qiehuan_normal);
					}
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	class DownLoadBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only type 104 triggers a reload; other types, or a missing extra that defaults to
			// -1, are ignored.
			if (intent.getAction().equals("init_receiver_action")) {
				int type = intent.getIntExtra("type", -1);
				switch (type) {
				case 104:
					// 同步企业用户成功后重新加载数据
					getData();
					break;
				default:
					break;
				}
			}
		}
	};

}
