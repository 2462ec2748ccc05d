/*
 * Shows an unknown phone number with actions to call it or save it to a contact. The number comes
 * from the mobile extra, and the save action offers a choice between picking an existing contact
 * and creating a new one. Both choices end in AddLoacalPersonActivity launched for a result.
 * onActivityResult first turns a picked contact into a contact id, then closes the screen and
 * raises the application's refresh-call-log flag once the person screen reports a successful save.
 */
package com.mobile.group.book.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.R;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.widget.AlertUtils;
import com.umeng.analytics.MobclickAgent;

public class DialogStrangeNumberActivity extends BaseHttpActivity {

	private String mobile = "";
	/**
	 * The two request codes tell the contact-picker result apart from the person-editing result in
	 * onActivityResult.
	 */
	private static final int REQUESTCODE = 2313;
	private static final int ADD_PERSON_REQUESTCODE = 2320;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_strange_number_activity);
		initActionBar("详细信息", 0);
		setBtnLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogStrangeNumberActivity.this.finish();
			}
		});
		mobile = getIntent().getExtras().getString("mobile");
		((TextView)this.findViewById(R.id.phone)).setText(mobile);
		aboutCarte();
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
	
	/**
	 * @功能描述 点击拨打电话
	 */
	private void aboutCall() {
		// With an empty number the call row gets no click listener, so tapping it does nothing.
		if (!StringUtils.isEmpty(mobile)) {
			findViewById(R.id.callClick).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommonMethod.call(DialogStrangeNumberActivity.this, mobile);
				}
			});
		}
	}
	
	/**
	 * @功能描述 点击保存到现有联系人或新建联系人
	 */
	private void aboutCarte() {
		findViewById(R.id.saveToLocalClick).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] selection = { "保存到现有联系人", "新建联系人" };
				AlertUtils.showAlert(DialogStrangeNumberActivity.this, "", selection, new AlertUtils.OnAlertSelectId() {
					
					@Override
					public void onClick(int whichButton) {
						// Index 0 opens the system contact picker; index 1 opens a new contact
						// prefilled with this number.
						if (whichButton == 0) {
							Intent intent = new Intent();
			                intent.setAction(Intent.ACTION_PICK);
			                intent.setData(Contacts.People.CONTENT_URI);
			                startActivityForResult(intent, REQUESTCODE);
						} else if (whichButton == 1) {
							Intent intent = new Intent(DialogStrangeNumberActivity.this, AddLoacalPersonActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("mobile", mobile);
							intent.putExtras(bundle);
							startActivityForResult(intent, ADD_PERSON_REQUESTCODE);
						}
					}
				});
			}
		});
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE) {
			if (data == null) {
                return;
            }
            Uri uri = data.getData();
            // Takes the last path segment of the picked URI as a row id, so a path ending in /12
            // gives "12".
            String id = uri.getPath().split("/")[uri.getPath().split("/").length - 1];
            // That id is looked up as a raw contact _id to get its contact_id; if no row matches,
            // id keeps the path segment.
            uri = Uri.parse("content://com.android.contacts/raw_contacts");
            Cursor temp = getContentResolver().query(uri, null, "_id = ? ", new String[] { id }, null);
            if (temp != null && temp.getCount() > 0) {
            		if (temp.moveToNext()) {
            			id = temp.getString(temp.getColumnIndex("contact_id"));
					}
            }
            temp.close();
			Intent intent = new Intent(this, AddLoacalPersonActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			// The picked contact's id and the number to add are sent as id and extraMobile, while
			// the new-contact path sends only mobile.
			bundle.putString("extraMobile", mobile);
			intent.putExtras(bundle);
			startActivityForResult(intent, ADD_PERSON_REQUESTCODE);
		} else if (requestCode == ADD_PERSON_REQUESTCODE) {
			if (data != null) {
				if (data.getExtras() != null) {
					// Only a result bundle with isSaveSuccess true raises the refresh flag and
					// closes this screen; otherwise it stays open.
					if (data.getExtras().getBoolean("isSaveSuccess")) {
						((GroupBook)this.getApplicationContext()).setRefreshCallLog(true);
						this.finish();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
