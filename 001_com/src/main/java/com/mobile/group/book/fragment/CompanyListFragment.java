/*
 * Lists the child departments and people under one parent in one company, taken from the ecId and
 * parentId arguments. Attaching shows a non-cancelable loading dialog. onCreate queries
 * ContactsDao on a background thread, then swaps the cursor into PersonAdapter on the UI thread
 * and closes the dialog. Tapping a department asks CompanyActivity to push it and show its
 * children, and tapping a person opens ContactsDetailActivity. On return from that screen, the
 * list is queried again if MainTabActivity.isDownloadCompanyLogo is set.
 */
package com.mobile.group.book.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.mobile.group.book.activity.CompanyActivity;
import com.mobile.group.book.activity.ContactsDetailActivity;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.adapter.PersonAdapter;
import com.mobile.group.book.database.ContactsDao;

public class CompanyListFragment extends ListFragment {
	private PersonAdapter mPersonAdapter;
	private DialogFragment mDialogFragment;
	private CompanyActivity mActivity;
	private String ecId;
	private String parentId;
	/**
	 * Identifies the ContactsDetailActivity launch in onActivityResult.
	 */
	public static final int REQUESTCODE = 788;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setItemsCanFocus(true);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (CompanyActivity) activity;
		showDialog("加载中");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPersonAdapter = new PersonAdapter(getActivity(), null);
		setListAdapter(mPersonAdapter);
		initData();
	}
	
	private void initData(){
		ecId = getArguments().getString("ecId");
		parentId = getArguments().getString("parentId");
		// The query runs off the UI thread, and swapCursor and the dialog dismissal are posted
		// back to it because views may only be touched there. The adapter starts with a null
		// cursor, so no old cursor needs closing here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Cursor personCursor = ContactsDao.getIntance(getActivity())
						.queryChildPerson(ecId, parentId);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPersonAdapter.swapCursor(personCursor);
						if (mDialogFragment != null) {
							// dismissAllowingStateLoss avoids an exception if the state has
							// already been saved when the query finishes.
							mDialogFragment.dismissAllowingStateLoss();
						}
					}
				});
			}
		}).start();
	}

	private void showDialog(String msg) {
		// Reuses a dialog already registered under the message tag, else creates a new one.
		mDialogFragment = (LoadingDialogFragment) getFragmentManager()
				.findFragmentByTag(msg);
		if (mDialogFragment == null) {
			mDialogFragment = new LoadingDialogFragment();
		}
		// 显示DialogFragment，这里并不是用getFragmentManager().beginTransaction()的方式
		if (!mDialogFragment.isAdded()) {
			mDialogFragment.show(getFragmentManager(), msg);
		}
		// A back press cannot dismiss it; only the finished query does.
		mDialogFragment.setCancelable(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPersonAdapter.getCursor() != null) {
			mPersonAdapter.getCursor().close();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) mPersonAdapter.getItem(position);
		cursor.moveToPosition(position);
		// Type 2 rows are departments, and the tapped row's id becomes the new parent.
		if (cursor.getInt(cursor.getColumnIndex("type")) == 2) {
			PersonAdapter.ViewHolder viewHolder = (PersonAdapter.ViewHolder) v.getTag();
			String parentId = viewHolder.id;
			mActivity.addNavigation(viewHolder);
			mActivity.initFragment(ecId, parentId);
		} else {
			PersonAdapter.ViewHolder viewHolder = (PersonAdapter.ViewHolder) v.getTag();
			String personId = viewHolder.id;
			Bundle bundle = new Bundle();
			bundle.putString("id", personId);
			bundle.putString("parentId", parentId);
			bundle.putString("firstTitle", mActivity.mFirstTitle.getText().toString());
			// This second put replaces the parentId put above, so the detail screen receives "-2".
			bundle.putString("parentId", "-2");
			Intent intent = new Intent();
			intent.setClass(mActivity, ContactsDetailActivity.class);
			intent.putExtras(bundle);
			this.startActivityForResult(intent, REQUESTCODE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUESTCODE){
			if(MainTabActivity.isDownloadCompanyLogo){
				// 替换前关闭旧的游标
				if (mPersonAdapter.getCursor() != null) {
					mPersonAdapter.getCursor().close();
				}
				// Unlike the first load, this query runs on the UI thread. The flag is cleared
				// afterwards so later returns skip the reload.
				Cursor personCursor = ContactsDao.getIntance(getActivity()).queryChildPerson(ecId, parentId);
				mPersonAdapter.swapCursor(personCursor);
				MainTabActivity.isDownloadCompanyLogo = false;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
