/*
 * Hosts two tabs in one layout: a child company fragment in realtabcontent and an expandable list
 * of the phone's contacts. Switching tabs only shows one view and hides the other. Phone contacts
 * are read from ContactsContract on a worker thread, merged per contact, and handed to
 * SelectPersonalAdapter on the UI thread. The refresh receiver is registered once in
 * onActivityCreated and unregistered in onDestroy.
 */
package com.mobile.group.book.ott.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.ott.adapter.SelectPersonalAdapter;
import com.mobile.group.book.ott.tools.LocalContactsGroup;
import com.mobile.group.book.search.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The tabs of the contact picker: the companies (SelectContactCompanyFragment, drilling into
 * SelectCompanyActivity) and the phone's own contacts (SelectPersonalAdapter, one row per contact,
 * its numbers as children). It also listens for SelectContactsActivity.REFRESH_DATA, sent when a
 * picked person is removed from the avatar row, and then redraws the rows and the button.
 */
public class SelectCompanyListTabFragment extends Fragment implements View.OnClickListener {

	private SelectContactsActivity mActivity;
	private TextView mCompanyTextView;
	private TextView mLocalTextView;
	private ExpandableListView mLocalListView;
	private SelectPersonalAdapter mPersonalAdapter;
	/**
	 * Starts empty so the adapter has a list before loading finishes. When loading is done the
	 * list is replaced as a whole, not edited in place.
	 */
	private List<LocalContactsGroup> mLocalList = new ArrayList<LocalContactsGroup>();
	/**
	 * Non-null exactly while the receiver is registered, so registering and unregistering each
	 * happen once.
	 */
	private RefreshData refreshData = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws if the fragment sits in any other activity. The fragment depends on
		// SelectContactsActivity for the selection and for setButtonText.
		mActivity = (SelectContactsActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ott_select_company_tab, container, false);
		mCompanyTextView = (TextView) view.findViewById(R.id.companyTextView);
		mLocalTextView = (TextView) view.findViewById(R.id.localTextView);
		mLocalListView = (ExpandableListView) view.findViewById(R.id.expandablelistview);
		mCompanyTextView.setOnClickListener(this);
		mLocalTextView.setOnClickListener(this);
		// The adapter is built on the still-empty list; loadLocalContacts supplies the data later
		// through refresh.
		mPersonalAdapter = new SelectPersonalAdapter(mActivity, mLocalList);
		mLocalListView.setAdapter(mPersonalAdapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The company fragment is added only when the container is empty. A recreated fragment
		// gets its child fragments back from the child manager, so this avoids stacking a second
		// copy.
		if (getChildFragmentManager().findFragmentById(R.id.realtabcontent) == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.realtabcontent, new SelectContactCompanyFragment());
			ft.commit();
		}
		// The picker opens on the company tab.
		showTab(true);
		loadLocalContacts();
		registerBroadCast();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.companyTextView:
			showTab(true);
			break;
		case R.id.localTextView:
			showTab(false);
			break;
		}
	}

	private void showTab(boolean company) {
		mCompanyTextView.setSelected(company);
		mLocalTextView.setSelected(!company);
		// Both views stay alive and only their visibility changes, so each tab keeps its state
		// while hidden.
		getView().findViewById(R.id.realtabcontent).setVisibility(company ? View.VISIBLE : View.GONE);
		mLocalListView.setVisibility(company ? View.GONE : View.VISIBLE);
	}

	/**
	 * 读取本机联系人: name and phone rows of the contacts data table in sort_key_alt order, one
	 * LocalContactsGroup per contact_id. A contact is picked by its first number, so contacts
	 * without a number are left out.
	 */
	private void loadLocalContacts() {
		final ContentResolver resolver = mActivity.getContentResolver();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String nameMimeType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
				String phoneMimeType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
				LinkedHashMap<String, LocalContactsGroup> contacts = new LinkedHashMap<String, LocalContactsGroup>();
				// Each row is one data item, either the display name or one phone number, keyed by
				// contact_id, so one contact spans several rows. The rows are sorted by
				// sort_key_alt, and the LinkedHashMap keeps each contact at the place it first
				// appears.
				Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
						new String[] { "contact_id", "mimetype", "data1" },
						"mimetype in (?,?)", new String[] { nameMimeType, phoneMimeType }, "sort_key_alt");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String contactId = cursor.getString(0);
						String mimeType = cursor.getString(1);
						String data1 = cursor.getString(2);
						LocalContactsGroup group = contacts.get(contactId);
						if (group == null) {
							group = new LocalContactsGroup();
							group.setId(Long.parseLong(contactId));
							contacts.put(contactId, group);
						}
						if (phoneMimeType.equals(mimeType)) {
							if (!StringUtils.isEmpty(data1)) {
								// Spaces and dashes are removed, so "12-34 56" becomes "123456"
								// and the same number typed two ways is kept only once.
								String number = data1.replace(" ", "").replace("-", "");
								if (!group.getNumbers().contains(number)) {
									group.getNumbers().add(number);
								}
								// The first non-empty number in cursor order becomes the contact's
								// main number.
								if (group.getNumber() == null) {
									group.setNumber(number);
								}
							}
						} else {
							// A name row overwrites the name, so if a contact has several name
							// rows the last one wins.
							group.setName(data1);
						}
					}
					cursor.close();
				}
				// Filtering happens only after all rows are merged, because a contact's number row
				// may come after its name row.
				final List<LocalContactsGroup> list = new ArrayList<LocalContactsGroup>();
				for (LocalContactsGroup group : contacts.values()) {
					if (group.getNumber() != null) {
						list.add(group);
					}
				}
				// The list field and the adapter are changed only on the UI thread, so the result
				// is handed over there.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLocalList = list;
						mPersonalAdapter.refresh(mLocalList);
					}
				});
			}
		}).start();
	}

	private void registerBroadCast() {
		if (refreshData == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(SelectContactsActivity.REFRESH_DATA);
			refreshData = new RefreshData();
			mActivity.registerReceiver(refreshData, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (refreshData != null) {
			// The receiver is unregistered from the same activity it was registered on, and the
			// field is cleared so it is not unregistered twice.
			mActivity.unregisterReceiver(refreshData);
			refreshData = null;
		}
	}

	/**
	 * A person was taken off the selection: the rows show their checkboxes from selectList, so a
	 * redraw unticks them, and the avatar row and the button count are rebuilt.
	 */
	private class RefreshData extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws from the current list, which is still empty if loading has not finished.
			mPersonalAdapter.refresh(mLocalList);
			mActivity.setButtonText();
		}
	}
}
