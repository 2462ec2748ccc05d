/*
 * Shows one public phone book entry, found by the "_id" extra or, when that is empty, by the
 * "number" extra. It lets the user call, share, save the entry to or remove it from the system
 * contacts, and mark it as a common contact. onCreate fills the name and phone views first, and
 * the helper methods then read those views, so they must run after that fill. Each toggle keeps
 * its state in its label's text and tag. Changes raise static flags on MainTabActivity, and
 * localPersonIsChanged decides whether the result on exit carries a data Intent.
 */
package com.mobile.group.book.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.umeng.analytics.MobclickAgent;

public class PublicContactsDetailActivity extends BaseHttpActivity{
	
	/**
	 * Starts as the "_id" extra, is then replaced by the matched row's _id, and is stored as the
	 * tag of the name view.
	 */
	String personId  = "";
	private boolean localPersonIsChanged = false;
	/**
	 * Type key passed to CommonContactsDao on every lookup, insert and delete in this class.
	 */
	private String commonContactsDataType = "3";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_contacts_detail_activity);
		initActionBar("详细信息", 0);
		
		setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both branches return RESULT_OK; only the presence of a data Intent tells the caller
				// that the phone book was changed. onKeyDown mirrors this.
				if(localPersonIsChanged){
					Intent data = new Intent();
					PublicContactsDetailActivity.this.setResult(RESULT_OK, data);
				}
				else
					PublicContactsDetailActivity.this.setResult(RESULT_OK);
				finish();
			}
		});
		// Stays "" when no row matches, so initCommonContacts does nothing and aboutCarte queries
		// for an empty number.
		String tempPhoneNumber = "";
		
		// getExtras() is used without a check, so the starting Intent must carry extras.
		personId = getIntent().getExtras().getString("_id");

			Cursor cursor =null;
		if(StringUtils.isEmpty(personId)){
			tempPhoneNumber = getIntent().getExtras().getString("number");
			cursor = PublicContactsDao.getIntance(this).queryPublicDetailByNumber(tempPhoneNumber);
		}else{
			cursor = PublicContactsDao.getIntance(this).queryPublicDetail(personId);
		}

		
		// Only the first matching row is used.
		if(cursor !=null && cursor.getCount()>0 && cursor.moveToFirst()){
			String disPlayName = cursor.getString(cursor.getColumnIndex("NAME"));
			tempPhoneNumber = cursor.getString(cursor.getColumnIndex("NUMBER"));
		
			personId = cursor.getString(cursor.getColumnIndex("_id"));
			
			if(cursor !=null){
				cursor.close();
			}
			
			((TextView)findViewById(R.id.name)).setText(disPlayName);
			((TextView)findViewById(R.id.name)).setTag(personId);
			
			// Numbers longer than 6 characters that start with 4 or 8 get display spaces. For
			// example, "4001234567" becomes "400 1234567" after the insert at 3, then "400 123
			// 4567" after the insert at 7, because that index already counts the first space.
			if(tempPhoneNumber.length() > 6 && (tempPhoneNumber.startsWith("4") || tempPhoneNumber.startsWith("8")) ){
				StringBuffer sb = new StringBuffer(tempPhoneNumber);
				sb.insert(3, " ");
				sb.insert(7, " ");
				tempPhoneNumber = sb.toString();
			}
			
			((TextView)findViewById(R.id.phone)).setText(tempPhoneNumber);
		}
		
		// This close also covers the case where no row matched, since the branch above closes the
		// cursor only on a match.
		if(cursor != null)
		{
		    cursor.close();
		}
		
		// The display spaces are removed so that the DAO and the contacts lookup get the bare
		// digits.
		initCommonContacts(tempPhoneNumber.replace(" ", ""));
		
		aboutCarte(tempPhoneNumber.replace(" ", ""));
		
		aboutShareToOther();
		aboutCall();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void aboutCall(){
		// The listener is attached only if a phone number was shown. The click reads the view
		// again instead of using this captured value.
		final String phone = ((TextView)findViewById(R.id.phone)).getText().toString().trim();
		if(!(StringUtils.isEmpty(phone))){
			findViewById(R.id.callClick).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonMethod.call(PublicContactsDetailActivity.this,((TextView)findViewById(R.id.phone)).getText().toString().trim());
				}
			});
		}
	}
	
	private void aboutShareToOther(){
		LinearLayout shareToClick = (LinearLayout) findViewById(R.id.shareToClick);
		shareToClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each line is added only when its value is non-empty. The separator goes in only
				// when a name line already exists.
				final String line_separator = System.getProperty("line.separator");
				String disPlayName = ((TextView)findViewById(R.id.name)).getText().toString().trim();
				String phone = ((TextView)findViewById(R.id.phone)).getText().toString().trim();
				StringBuffer text = new StringBuffer();
				if(!StringUtils.isEmpty(disPlayName)){
					text.append("名字:" + disPlayName);
				}
				if(!StringUtils.isEmpty(phone)){
					text.append((text.length() > 0 ?line_separator : "") +  "手机:" + phone);
				}

				CommonMethod.shareToOther(PublicContactsDetailActivity.this, text.toString(), 1);
			}
		});

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the title bar's left button, then still passes the event on to super after
		// finish.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(localPersonIsChanged){
				Intent data = new Intent();
				PublicContactsDetailActivity.this.setResult(RESULT_OK, data);
			}
			else
				PublicContactsDetailActivity.this.setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void aboutCarte(String phoneNumber){
		TextView t = ((TextView)findViewById(R.id.saveToLocal));
		// Looks for a system contact whose number equals the given number exactly. On a match, the
		// raw contact id becomes the label's tag and the "remove" text becomes the state the click
		// handler branches on.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
				new String[] { phoneNumber }, null);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				final String rawContantsId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
				t.setTag(rawContantsId);
				t.setText("从手机移除");
			}
			else{
				t.setText("保存名片");
			}
		}
		else{
			t.setText("保存名片");
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		findViewById(R.id.saveToLocalClick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The branch is chosen by comparing the label text, so these strings must match
				// the ones set in aboutCarte exactly.
				if(((TextView)v.findViewById(R.id.saveToLocal)).getText().toString().equals("从手机移除")){
					String rawContantsId = ((TextView)v.findViewById(R.id.saveToLocal)).getTag().toString();
					
					// Deletes the raw contact row, then every data row that points at it.
					getContentResolver().delete(Uri.parse("content://com.android.contacts/raw_contacts"),
							" _id = ? ", new String[] { rawContantsId });
					
					Uri dataUri = Uri.parse("content://com.android.contacts/data");
		            getContentResolver().delete(dataUri,
		                    " raw_contact_id = ?", new String[] { rawContantsId });
		            
					((TextView)v.findViewById(R.id.saveToLocal)).setText("保存名片");
				}else{
					String disPlayName = ((TextView)findViewById(R.id.name)).getText().toString();
					String phone = ((TextView)findViewById(R.id.phone)).getText().toString();
					
					// Inserting empty values creates a bare raw contact; parseId takes its new id
					// from the returned URI, and the name, phone and group rows below link to that
					// id.
					Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
					ContentValues values = new ContentValues();
					ContentResolver resolver = PublicContactsDetailActivity.this.getBaseContext()
							.getContentResolver();
					long contact_id = ContentUris.parseId(resolver.insert(uri, values));
					String rowContac = String.valueOf(contact_id);

					uri = Uri.parse("content://com.android.contacts/data");
					
					values.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rowContac);
					values.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
					if(!StringUtils.isEmpty(disPlayName)){
						values.put(ContactsContract.CommonDataKinds.StructuredName.DATA2, disPlayName);
						values.put(ContactsContract.CommonDataKinds.StructuredName.DATA1, disPlayName);
						
					}
					resolver.insert(uri, values);
					// The same ContentValues is reused for each data row, so it is cleared to keep
					// the previous row's columns out.
					values.clear();
					
					
					values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rowContac);
					values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					values.put(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
						// The grouping spaces added for display are dropped, so the lookup in
						// aboutCarte finds the saved number again.
						values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.replace(" ", ""));
						 values.put("data13", "手机"); 
						resolver.insert(uri, values);
					
					// A third data row puts the new contact in the group whose id
					// CommonMethod.getGroupId returns.
					String groupId = CommonMethod.getGroupId(resolver);
					values.clear();
			        values.put(ContactsContract.Data.RAW_CONTACT_ID, rowContac);
			        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
			        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
					resolver.insert(uri, values);
					
					((TextView)v.findViewById(R.id.saveToLocal)).setText("从手机移除");
					((TextView)v.findViewById(R.id.saveToLocal)).setTag(rowContac);
				}
				// Toggled rather than set, so saving and then removing in one visit leaves it
				// false and the caller gets no data Intent.
				localPersonIsChanged = !localPersonIsChanged;
				// Tells MainTabActivity to reload its local contacts.
				if (!MainTabActivity.isNeedToRefreshLocalPerson) {
					MainTabActivity.isNeedToRefreshLocalPerson = true;
				}
			}
		});
		
	}
		
	/**
	 * With an empty phone, no listener is attached. Otherwise the label keeps its layout text
	 * unless the number is already a common contact.
	 */
	private void initCommonContacts(String phone){
		if(!StringUtils.isEmpty(phone)){
			TextView t = (TextView) findViewById(R.id.addToCommonContacts);
			t.setTag(phone);
			if(CommonContactsDao.getIntance(this).isCommonUser(commonContactsDataType, phone)){
				t.setText("取消常用联系人");
			}
			
			findViewById(R.id.addToCommonContactsClick).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The number comes from the tag set above, which is the space-free phone
					// passed to this method.
					String phone = findViewById(R.id.addToCommonContacts).getTag().toString();
					if(((TextView)v.findViewById(R.id.addToCommonContacts)).getText().equals("取消常用联系人")){
						CommonContactsDao.getIntance(PublicContactsDetailActivity.this).delete(commonContactsDataType,phone);
						((TextView)v.findViewById(R.id.addToCommonContacts)).setText("设置为常用联系人");
					}else{
						CommonContactsDao.getIntance(PublicContactsDetailActivity.this).insert(commonContactsDataType,phone);
						((TextView)v.findViewById(R.id.addToCommonContacts)).setText("取消常用联系人");
					}
					// Tells MainTabActivity that the common contacts changed.
					if(!MainTabActivity.isCommonUserChanged){
						MainTabActivity.isCommonUserChanged = true;
					}
				}
			});
		}
	}
}
