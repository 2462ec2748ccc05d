/*
 * Shows the company groups from GroupDao in a list. A click starts SelectCompanyActivity at the
 * top level of the chosen company and passes along the selection options held by the host
 * SelectContactsActivity. The group cursor is loaded on a worker thread behind a non-cancelable
 * loading dialog, handed to a new GroupAdapter on the UI thread, and closed in onDestroy.
 * turnToFragment is a tag-based helper that swaps a fragment into the realtabcontent container
 * with a back-stack entry.
 */
package com.mobile.group.book.ott.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.mobile.group.book.R;
import com.mobile.group.book.adapter.GroupAdapter;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.fragment.LoadingDialogFragment;
import com.mobile.group.book.ott.activity.SelectCompanyActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;

public class SelectContactCompanyFragment extends ListFragment {
	public static final int REQUESTCODE = 0x303;
	private SelectContactsActivity mActivity;
	private GroupAdapter adapter;
	private DialogFragment mDialogFragment;
	
	@Override
	public void onAttach(Activity activity) {
		// The host must be SelectContactsActivity, because onListItemClick reads its option
		// fields.
		mActivity = (SelectContactsActivity) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setBackgroundResource(R.color.white);
		setListShown(true);
		showDialog("加载中");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Any cursor from an earlier load is closed before a new one replaces it.
				if(adapter != null && adapter.getCursor() != null){
					adapter.getCursor().close();
				}
				final Cursor c = GroupDao.getIntance(mActivity).queryGroupJoinDepAndPerson();
				try {
					// The worker waits 100 ms after the query before posting the result.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Creating the adapter and setting it run on the UI thread because they
						// touch the list view.
						adapter = new GroupAdapter(getActivity(),c);
						setListAdapter(adapter);
						if(mDialogFragment != null){
							mDialogFragment.dismissAllowingStateLoss();
						}
					}
				});
			}
		}).start();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adapter != null && adapter.getCursor() != null){
			adapter.getCursor().close();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	private void showDialog(String msg) {
		mDialogFragment = (LoadingDialogFragment) getFragmentManager().findFragmentByTag(msg);
		if (mDialogFragment == null) {
			mDialogFragment = new LoadingDialogFragment();
			mDialogFragment.show(getFragmentManager(), msg);
		}
		mDialogFragment.setCancelable(false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		GroupAdapter.ViewHolder holder = (GroupAdapter.ViewHolder) v.getTag();
		Bundle bundle = new Bundle();
		bundle.putString("id", holder.ecId);
		bundle.putString("display", holder.name.getText().toString());
		// Every launch passes parentId "-1" and multi choice mode. The optional strings are copied
		// only when set on the host, and the share and card flags only when true; type and the
		// meeting and manycall flags are always sent.
		bundle.putString("parentId", "-1");
		bundle.putString("choice_mode", "multi");
		if(mActivity.otherName != null){
			bundle.putString("otherName", mActivity.otherName);
		}
		if(mActivity.otherPhone != null){
			bundle.putString("otherPhone", mActivity.otherPhone);
		}
		if(mActivity.groupId != null){
			bundle.putString("groupId", mActivity.groupId);
		}
		if(mActivity.users != null){
			bundle.putString("users", mActivity.users);
		}
		if(mActivity.is_from_share_activity){
			bundle.putBoolean("is_from_share_activity", true);
		}
		if(mActivity.is_select_card){
			bundle.putBoolean("is_select_card", true);
		}
		bundle.putInt("type", mActivity.groupType);
		bundle.putBoolean("is_from_meeting", mActivity.is_from_meeting);
		bundle.putBoolean("is_from_manycall", mActivity.is_from_manycall);
		Intent intent = new Intent(getActivity(), SelectCompanyActivity.class);
		intent.putExtras(bundle);
		// Started through the activity, so the result reaches the activity's onActivityResult with
		// REQUESTCODE, not this fragment.
		getActivity().startActivityForResult(intent, REQUESTCODE);
	}
	
	public void turnToFragment(FragmentManager fm, Class<? extends Fragment> fragmentClass, String tag, Bundle args) {
		Fragment fragment = fm.findFragmentByTag(tag);
		boolean isFragmentExist = true;
		// A fragment not found by its tag is built by reflection and given an empty Bundle, so
		// that args can be merged into it below.
		if (fragment == null) {
			isFragmentExist = false;
			try {
				fragment = fragmentClass.newInstance();
				fragment.setArguments(new Bundle());
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		// An already added fragment is left alone and args are ignored. Merged args overwrite
		// existing keys of the same name. The tag goes to replace only for a newly built fragment,
		// but it names the back-stack entry either way.
		if (!fragment.isAdded()) {
			if (args != null && !args.isEmpty()) {
				fragment.getArguments().putAll(args);
			}

			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
			if (isFragmentExist) {
				ft.replace(R.id.realtabcontent, fragment);
			} else {
				ft.replace(R.id.realtabcontent, fragment, tag);
			}
			ft.addToBackStack(tag);
			// commitAllowingStateLoss lets the swap run even after the activity's state has been
			// saved; in that case the swap is not kept if that state is restored.
			ft.commitAllowingStateLoss();
		}
	}

}
