/*
 * Contacts tab that switches between three views in one layout. These are a company list fed by a
 * cursor queried on a worker thread, a child ContactPhoneGroupFragment, and phone contacts loaded
 * by PersonalInfoLoader. showPage toggles visibility and tab colours, and mCurrentPage keeps the
 * choice when the view is recreated. Companies reload on every onResume and on the import-finished
 * broadcast. Phone contacts reload when MainTabActivity's static flag is set or CompanyActivity
 * returns data.
 */
package com.mobile.group.book.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.CompanyActivity;
import com.mobile.group.book.activity.LocalContactsDetailActivity;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.adapter.GroupAdapter;
import com.mobile.group.book.adapter.LocalContactsAdapter;
import com.mobile.group.book.database.GroupDao;

import java.util.List;

/**
 * 通讯录tab: 企业通讯录 (各企业, 点击进入CompanyActivity), 分组 (ContactPhoneGroupFragment),
 * 个人通讯录 (手机里的联系人, 第一行进入公共号码).
 */
public class ContactTabFragment extends BaseTitleFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<List<Object>> {

	/**
	 * Request code for CompanyActivity; onActivityResult matches on it.
	 */
	public static final int REQUESTCODE = 0x0305;

	private MainTabActivity mActivity;
	private TextView mCompanyTextView;
	private TextView mGroupTextView;
	private TextView mLocalTextView;
	private ListView mCompanyListView;
	private View mPhoneGroupLayout;
	private ListView mLocalListView;
	private GroupAdapter mGroupAdapter;
	private LocalContactsAdapter mLocalAdapter;
	private DownLoadBroadcastReceiver mDownLoadBroadcastReceiver;
	/** 当前显示的页: 0 企业, 1 分组, 2 个人 */
	private int mCurrentPage = 0;

	@Override
	public void onAttach(Activity activity) {
		// This fragment must be hosted by MainTabActivity; the cast throws otherwise.
		mActivity = (MainTabActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the views found below are kept in fields and reused by
		// showPage.
		mRootView = inflater.inflate(R.layout.fragment_tab_contacts, null);
		mCompanyTextView = (TextView) mRootView.findViewById(R.id.companyTextView);
		mGroupTextView = (TextView) mRootView.findViewById(R.id.groupTextView);
		mLocalTextView = (TextView) mRootView.findViewById(R.id.localTextView);
		mCompanyListView = (ListView) mRootView.findViewById(R.id.company_list);
		mPhoneGroupLayout = mRootView.findViewById(R.id.phone_group_container);
		mLocalListView = (ListView) mRootView.findViewById(R.id.local_list);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar("通讯录", View.GONE);
		mCompanyTextView.setOnClickListener(this);
		mGroupTextView.setOnClickListener(this);
		mLocalTextView.setOnClickListener(this);

		// The adapter starts with no cursor; loadCompanies fills it from onResume.
		mGroupAdapter = new GroupAdapter(mActivity, null);
		mCompanyListView.setAdapter(mGroupAdapter);
		mCompanyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The company id and display name come from the row's ViewHolder tag, not from the
				// cursor position.
				GroupAdapter.ViewHolder holder = (GroupAdapter.ViewHolder) view.getTag();
				Intent intent = new Intent(mActivity, CompanyActivity.class);
				intent.putExtra("id", holder.ecId);
				intent.putExtra("parentId", "-1");
				intent.putExtra("display", holder.name.getText().toString());
				// Started for a result so that a returned Intent can reload the phone contacts.
				startActivityForResult(intent, REQUESTCODE);
			}
		});

		mLocalAdapter = new LocalContactsAdapter(mActivity, null);
		mLocalListView.setAdapter(mLocalAdapter);
		// 第0行 (公共号码) 由自己的点击监听打开, 其余行打开手机联系人详情
		mLocalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					Intent intent = new Intent(mActivity, LocalContactsDetailActivity.class);
					intent.putExtra("id", ((LocalContactsAdapter.ViewHolder) view.getTag()).contactId);
					startActivity(intent);
				}
			}
		});
		// Loader id 0 is the only loader here; restartLoader elsewhere uses the same id to reload.
		getLoaderManager().initLoader(0, null, this);

		// Checked so that a child fragment restored by the FragmentManager is not added a second
		// time.
		if (getChildFragmentManager().findFragmentById(R.id.phone_group_container) == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.phone_group_container, new ContactPhoneGroupFragment()).commit();
		}

		// 通讯录数据导入完成后刷新企业列表
		mDownLoadBroadcastReceiver = new DownLoadBroadcastReceiver();
		// Registered on the activity, so onDestroyView unregisters it on the same activity.
		mActivity.registerReceiver(mDownLoadBroadcastReceiver, new IntentFilter("init_receiver_action"));
		// Restores the last chosen page when the view is recreated.
		showPage(mCurrentPage);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from another screen refreshes the companies.
		loadCompanies();
		if (MainTabActivity.isNeedToRefreshLocalPerson) {
			// The static flag is cleared before restarting, so one change causes one reload.
			MainTabActivity.isNeedToRefreshLocalPerson = false;
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mDownLoadBroadcastReceiver != null) {
			mActivity.unregisterReceiver(mDownLoadBroadcastReceiver);
			mDownLoadBroadcastReceiver = null;
		}
		// Detaches the current company cursor from the adapter when the view goes away.
		mGroupAdapter.changeCursor(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CompanyActivity 里改了手机联系人时带回一个Intent
		if (requestCode == REQUESTCODE && data != null) {
			// resultCode is not checked; any returned Intent triggers the reload.
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.companyTextView) {
			showPage(0);
		} else if (v.getId() == R.id.groupTextView) {
			showPage(1);
		} else if (v.getId() == R.id.localTextView) {
			showPage(2);
		}
	}

	private void showPage(int page) {
		// page is expected to be 0, 1 or 2; any other value hides all three views and gives every
		// tab the normal colour.
		mCurrentPage = page;
		mCompanyListView.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
		mPhoneGroupLayout.setVisibility(page == 1 ? View.VISIBLE : View.GONE);
		mLocalListView.setVisibility(page == 2 ? View.VISIBLE : View.GONE);
		int selected = getResources().getColor(R.color.button_text);
		int normal = getResources().getColor(R.color.dialog_item_text_color);
		mCompanyTextView.setTextColor(page == 0 ? selected : normal);
		mGroupTextView.setTextColor(page == 1 ? selected : normal);
		mLocalTextView.setTextColor(page == 2 ? selected : normal);
	}

	/**
	 * 子线程中查询企业列表, 导入数据期间 (GroupBook.isProgress) 为空
	 */
	private void loadCompanies() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The query runs off the UI thread, and the cursor is handed to the adapter on the
				// UI thread.
				final Cursor cursor = GroupDao.getIntance(mActivity).queryGroupJoinDepAndPerson();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If the view was destroyed meanwhile, the cursor is closed here instead
						// of being handed to the adapter.
						if (mGroupAdapter != null && isAdded() && getView() != null) {
							mGroupAdapter.changeCursor(cursor);
						} else {
							cursor.close();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public Loader<List<Object>> onCreateLoader(int id, Bundle args) {
		// Reads the phone's contacts through the activity's ContentResolver.
		return new PersonalInfoLoader(mActivity, mActivity.getContentResolver());
	}

	@Override
	public void onLoadFinished(Loader<List<Object>> loader, List<Object> data) {
		// The loaded list goes to the adapter as it is, then the list is redrawn.
		mLocalAdapter.setData(data);
		mLocalAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<Object>> loader) {
		// Drops the old list so the adapter keeps no data from a reset loader.
		mLocalAdapter.setData(null);
		mLocalAdapter.notifyDataSetChanged();
	}

	class DownLoadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 104 所有数据包导入完成
			if (intent.getIntExtra("type", -1) == 104) {
				// loadCompanies starts its own thread, so the receiver returns at once; other type
				// values and a missing extra (-1) are ignored.
				loadCompanies();
			}
		}
	}
}
