/*
 * Searches two sources for a typed query and shows the results as two lists, company directory
 * matches and phone contacts, each under a header that is hidden when its list is empty.
 * onCreateView inflates the layout, wires both adapters through initView and, when the "query"
 * argument is not blank, runs search at once. onActivityCreated then styles the person list, which
 * works because onCreateView has already assigned it. Both cursors are copied into lists of string
 * maps before they are closed at the end of search.
 */
package com.mobile.group.book.ott.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.ott.adapter.SelectPersonAdapter;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchFragment extends Fragment {
	private NoScrollListView mPersonListView;
	private SelectPersonAdapter mPersonAdapter;
	private NoScrollListView mCompanyListView;
	private SelectPersonAdapter mCompanyAdapter;
	private Activity mActivity;
	private TextView mPersonalText,mCompanyText;
	/**
	 * Projection for the phone-contact filter query. search reads display_name, data1 (the Phone
	 * number column) and contact_id from it by column name, not by index.
	 */
	public static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Phone._ID,    // 0
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,      // 1
		ContactsContract.CommonDataKinds.Phone.NUMBER, // 2
		ContactsContract.CommonDataKinds.Phone.CONTACT_ID // 3
	};
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept here because search, which runs from onCreateView, reads the hosting activity's
		// intent through this field.
		mActivity = activity;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPersonListView.setBackgroundColor(Color.WHITE);
		mPersonListView.setItemsCanFocus(true);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	private void initView(View v){
		mPersonListView = (NoScrollListView) v.findViewById(R.id.person_list);
		mCompanyListView = (NoScrollListView) v.findViewById(R.id.company_list);
		mPersonAdapter = new SelectPersonAdapter(getActivity(), new ArrayList<HashMap<String,String>>(),1);
		mCompanyAdapter = new SelectPersonAdapter(getActivity(), new ArrayList<HashMap<String,String>>(),0);
		mPersonListView.setAdapter(mPersonAdapter);
		mCompanyListView.setAdapter(mCompanyAdapter);
		mPersonalText = (TextView) v.findViewById(R.id.personal_text);
		mCompanyText = (TextView) v.findViewById(R.id.company_text);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		initView(view);
		// getArguments must be non-null, or this line throws. A blank or whitespace-only query
		// skips search, so both lists stay empty and the headers keep their layout state.
		String query = getArguments().getString("query");
		if(query != null && query.trim().length()>0){
			search(query);
		}
		return view;
	}
	
	private void search(String query) {
		Cursor companyCursor = ContactsDao.getIntance(mActivity).searchCompanyData(query, 15);
		boolean is_from_meeting = mActivity.getIntent().getBooleanExtra("is_from_meeting", false);
		// The person adapter's empty-number row is filled only when the company search found
		// nothing. It gets the query when CommonMethod.isMobile accepts it, or when
		// CommonMethod.isTelephone accepts it and the intent carried is_from_meeting=true;
		// otherwise an empty string clears it. Example: no company rows and a query that passes
		// isMobile gives setEmptyNumber(query).
		if (companyCursor.getCount() == 0){
			if(CommonMethod.isMobile(query)){
				mPersonAdapter.setEmptyNumber(query);
			}else if(is_from_meeting && CommonMethod.isTelephone(query)){
				mPersonAdapter.setEmptyNumber(query);
			}else{
				mPersonAdapter.setEmptyNumber("");
			}
		}else{
			mPersonAdapter.setEmptyNumber("");
		}
		List<HashMap<String,String>> companyList = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> companyMap;
		while (companyCursor.moveToNext()) {
			companyMap = new HashMap<String,String>();
			// Each company row becomes a map with the keys the adapter reads. checked starts at
			// "0", so nothing is preselected.
			String name = companyCursor.getString(companyCursor.getColumnIndex("display_name"));
			String mobile = companyCursor.getString(companyCursor.getColumnIndex("data1"));
			String title = companyCursor.getString(companyCursor.getColumnIndex("DUTY"));
			String shortNum = companyCursor.getString(companyCursor.getColumnIndex("shortNum"));
			companyMap.put("id", companyCursor.getString(companyCursor.getColumnIndex("_id")));
			companyMap.put("type", "1");
			companyMap.put("name",name);
			companyMap.put("mobile",mobile);
			companyMap.put("title",title);
			companyMap.put("short",shortNum);
			companyMap.put("checked","0");
			companyList.add(companyMap);
		}
		mCompanyAdapter.swapSearchCursor(companyList);

		ContentResolver cr = getActivity().getContentResolver();
		// Filters the system phone contacts by the URI-encoded query. The limit parameter caps the
		// result at 15 rows, the same cap passed to the company search.
		Uri baseUri = Uri.withAppendedPath(
				ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(query));
		baseUri = baseUri.buildUpon().appendQueryParameter("limit", "15").build();
		Cursor innerTelCursor = cr.query(baseUri, CONTACTS_SUMMARY_PROJECTION, null, null, "display_name  ASC");
		List<HashMap<String,String>> personList = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> personMap;
		while (innerTelCursor.moveToNext()) {
			personMap = new HashMap<String,String>();
			String name = innerTelCursor.getString(innerTelCursor.getColumnIndex("display_name"));
			String mobile = innerTelCursor.getString(innerTelCursor.getColumnIndex("data1"));
			// Person rows take contact_id rather than the row _id, and have no title or short
			// number.
			personMap.put("id", innerTelCursor.getString(innerTelCursor.getColumnIndex("contact_id")));
			personMap.put("type", "1");
			personMap.put("name",name);
			personMap.put("mobile",mobile);
			personMap.put("title","");
			personMap.put("short","");
			personMap.put("checked","0");
			personList.add(personMap);
		}
		mPersonAdapter.swapSearchCursor(personList);
		// Each header follows its cursor's row count and is shown only when its source returned at
		// least one row.
		if(innerTelCursor!=null &&innerTelCursor.getCount()>0){
			mPersonalText.setVisibility(View.VISIBLE);
		}else{
			mPersonalText.setVisibility(View.GONE);
		}
		if(companyCursor != null && companyCursor.getCount()>0){
			mCompanyText.setVisibility(View.VISIBLE);
		}else{
			mCompanyText.setVisibility(View.GONE);
		}
		// Both cursors can be closed now because the adapters hold copied maps, not the cursors.
		innerTelCursor.close();
		companyCursor.close();
	}
	
}
