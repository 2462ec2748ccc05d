/*
 * Lists the members of one department level for selection. The data comes either from the company
 * database or, when the host activity came from chat, from a comma-separated list of phone numbers
 * resolved first against the company directory and then against local contacts. Department rows
 * open a deeper level through the host SelectCompanyActivity; other rows toggle a checked state in
 * the adapter. A loading dialog is shown on attach and dismissed once data reaches the adapter. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, redraws the list when
 * a row with a given mobile number is on screen.
 */
package com.mobile.group.book.ott.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.fragment.LoadingDialogFragment;
import com.mobile.group.book.ott.activity.SelectCompanyActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.ott.adapter.SelectPersonAdapter;
import com.mobile.group.book.search.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCompanyListFragment extends ListFragment {
	private SelectCompanyActivity mActivity;
	private DialogFragment mDialogFragment;
	public SelectPersonAdapter mPersonAdapter;
	private String ecId,parentId;
	public static final int REQUESTCODE = 0x314;
	/**
	 * Result code set on the host when the right-hand button clears the selection.
	 */
	public static final int SELECT_RESPONSE_CODE = 0x383;
	ArrayList<HashMap<String,String>> userList = new ArrayList<HashMap<String,String>>();
	
	/**
	 * phoneToType, phoneToContactId, phoneToName and phoneToDuty are keyed by phone number and
	 * filled by queryUser, which clears them at the start of each call.
	 */
	private Map<String, String> phoneToType = new HashMap<String, String>();
	private Map<String, String> phoneToContactId = new HashMap<String, String>();
	private Map<String, String> phoneToName = new HashMap<String, String>();
	private Map<String, String> phoneToDuty = new HashMap<String, String>();
	private Map<String, String> phoneToId = new HashMap<String, String>();
	/**
	 * Numbers found in the company directory, and numbers still unresolved. queryUser moves a
	 * number from the second list to the first, or drops it from the second when a local contact
	 * matches.
	 */
	private 	List<String> companyInPhone = null;
	private 	List<String> companyNotInPhone = null;
	
	private RefreshData refreshData = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    getListView().setBackgroundColor(Color.WHITE);
	    getListView().setItemsCanFocus(true);
	    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Because of this cast, the fragment must be hosted by SelectCompanyActivity. The dialog
		// is shown this early so that it covers both loading paths in initData.
		mActivity = (SelectCompanyActivity) activity;
		showDialog("加载中");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mActivity is already set here because onAttach runs before onCreate.
		mPersonAdapter = new SelectPersonAdapter(mActivity, new ArrayList<HashMap<String,String>>(),0);
		setListAdapter(mPersonAdapter);
	    mActivity.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
	    mActivity.setTextRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The right-hand button clears the static selection list in SelectContactsActivity
				// and reports SELECT_RESPONSE_CODE to the caller.
				SelectContactsActivity.selectList.clear();
				mActivity.setResult(SELECT_RESPONSE_CODE);
				mActivity.finish();
			}
		});
	    initData();
	    registerBroadCast();
	}

	private void registerBroadCast() {
		// The null check stops the receiver from being registered twice; onDestroy unregisters
		// this same instance.
		if(refreshData == null){
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("refresh_data");
			refreshData = new RefreshData();
			mActivity.registerReceiver(refreshData, intentFilter);
		}
	}

	private void initData() {
		ecId = getArguments().getString("ecId");
		parentId = getArguments().getString("parentId");
		// The chat path resolves numbers synchronously on the main thread. Otherwise the database
		// query runs on a worker thread, and only the adapter swap and the dialog dismissal are
		// posted back, since views must be touched on the UI thread.
		if(mActivity.is_from_chat){
			if(mActivity.queryUsers != null){
				queryUser(mActivity.queryUsers);
			}
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Cursor personCursor = ContactsDao.getIntance(getActivity()).queryChildPerson(ecId, parentId);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mPersonAdapter.swapCursor(personCursor);
							if(mDialogFragment != null){
								mDialogFragment.dismissAllowingStateLoss();
							}
						}
					});
				}
			}).start();
		}
	}
	private void showDialog(String msg) {
		// The message string doubles as the fragment tag, so a dialog already showing under that
		// tag is reused instead of a second one being stacked.
		mDialogFragment = (LoadingDialogFragment) getFragmentManager().findFragmentByTag(msg);
		if (mDialogFragment == null) {
			mDialogFragment = new LoadingDialogFragment();
			mDialogFragment.show(getFragmentManager(), msg);
		}
		mDialogFragment.setCancelable(false);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Every adapter item must carry a numeric "type" value, or parseInt throws.
		int type = Integer.parseInt(mPersonAdapter.getItem(position).get("type"));
		// type 2 is a department: open its children
		if(type == 2){
			SelectPersonAdapter.ViewHolder holder = (SelectPersonAdapter.ViewHolder) v.getTag();
			String parentId = holder.id;
			// The holder goes to the host's navigation first; then the host loads the level whose
			// parent is the clicked department's id.
			mActivity.addNavigation(holder);
			mActivity.initFragment(ecId, parentId);
		}else{
			mPersonAdapter.setChecked(position);
		}
	}
	private void queryUser(String queryUsers) {
		phoneToType.clear();
		phoneToContactId.clear();
		phoneToName.clear();
		phoneToDuty.clear();
		
		companyInPhone = new ArrayList<String>();
		companyNotInPhone = new ArrayList<String>();
		// Blank entries from doubled or trailing commas are skipped, and every other number starts
		// out unresolved. Example: "111,,222" gives [111, 222].
		for(String phone :queryUsers.split(",")){
			if(!StringUtils.isEmpty(phone)){
				companyNotInPhone.add(phone);
			}
		}
		// type "1": company directory, "2": local contact, "3": unknown number
		Cursor queryCompany = PersonDao.getIntance(mActivity).getPersonInfoByTerminalIds(queryUsers);
		while(queryCompany.moveToNext()){
			String mobile = queryCompany.getString(queryCompany.getColumnIndex("TERMINAL_ID"));
			// A number that is already matched is skipped, so when the directory returns it more
			// than once, only the first row's name, duty and ID are kept.
			if(companyInPhone.contains(mobile)){
			}else{
				phoneToType.put(mobile, "1");
				String name =  queryCompany.getString(queryCompany.getColumnIndex("NAME"));
				String duty = queryCompany.getString(queryCompany.getColumnIndex("DUTY"));
				String personId = queryCompany.getString(queryCompany.getColumnIndex("ID"));
				phoneToName.put(mobile, name);
				phoneToContactId.put(mobile, personId);
				phoneToDuty.put(mobile, duty);
				companyInPhone.add(mobile);
				companyNotInPhone.remove(mobile);
			}
		}
		queryCompany.close();

		if(!companyNotInPhone.isEmpty()){
			// Builds one bind placeholder per unresolved number (three numbers give "?,?,?"), so
			// the numbers are passed as selection arguments. A local contact matches only when its
			// data1 equals the given string exactly.
			StringBuilder placeholders = new StringBuilder();
			for(int i = 0; i < companyNotInPhone.size(); i++){
				if(i > 0){
					placeholders.append(",");
				}
				placeholders.append("?");
			}
			Cursor localPhoneCursor = mActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, 
					"data1 in("+placeholders+") and mimetype = 'vnd.android.cursor.item/phone_v2'",
					companyNotInPhone.toArray(new String[0]), null);
			while (localPhoneCursor.moveToNext()) {
				String id = localPhoneCursor.getString(localPhoneCursor.getColumnIndex("contact_id")); 
				String name = localPhoneCursor.getString(localPhoneCursor.getColumnIndex("display_name"));
				String mobile = localPhoneCursor.getString(localPhoneCursor.getColumnIndex("data1"));
				companyNotInPhone.remove(mobile);
				phoneToType.put(mobile, "2");
				phoneToContactId.put(mobile, id);
				phoneToName.put(mobile, name);
			}
			localPhoneCursor.close();

			// A number neither source matched gets type "3" and shows the number itself as its
			// name, with no contact ID.
			if(companyNotInPhone != null && companyNotInPhone.size()>0){
				for(String mobile :companyNotInPhone){
					phoneToType.put(mobile, "3");
					phoneToName.put(mobile, mobile);
				}
			}
		}
		// Rows are built in the order of the original string, not the lookup order. Example: with
		// "111,222,333", where 111 is in the directory, 222 is a local contact and 333 is neither,
		// the names come from the directory, from the contact, and "333". Every row gets type "1",
		// so a click toggles it rather than opening a department.
		for(String mobile :queryUsers.split(",")){
			if(!StringUtils.isEmpty(mobile)){
				HashMap<String, String> map = new HashMap<String,String>();
				String name = phoneToName.get(mobile);
				String phone = mobile;
				String duty = "";
				if(phoneToDuty.containsKey(mobile)){
					duty = phoneToDuty.get(mobile);
				}
				map.put("id", phoneToContactId.get(mobile));
				map.put("type", "1");
				map.put("name",name);
				map.put("mobile",phone);
				map.put("title",duty);
				map.put("short","");
				map.put("checked","0");
				userList.add(map);
			}
		}
		mPersonAdapter.swapData(userList);
		if(mDialogFragment != null){
			mDialogFragment.dismissAllowingStateLoss();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(refreshData != null){
			mActivity.unregisterReceiver(refreshData);
		}
	}
	
	class RefreshData extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("refresh_data".equals(action)){
				// Only a matching row inside the visible range triggers a redraw; a row off screen
				// is drawn fresh when it scrolls into view.
				String mobile = intent.getStringExtra("mobile");
				int count = mPersonAdapter.getCount();
				for(int i=0; i<count; i++){
					Map<String, String> map = mPersonAdapter.getItem(i);
					if(map.get("mobile") != null && !StringUtils.isEmpty(map.get("mobile"))){
						if(map.get("mobile").equals(mobile)){
							if(i>= getListView().getFirstVisiblePosition() && i<= getListView().getLastVisiblePosition()) {
								mPersonAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}
	}
}
