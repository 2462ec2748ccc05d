/*
 * Lets the user rename a group and hands the new name back to the activity that launched this
 * screen. onCreate reads the current name and group id from the launching intent. The presence of
 * a "tag" extra picks the save path. For a phone group, nameCommint writes the name straight to
 * PhoneGroupDao and finishes at once. Otherwise it sends a GROUP_EDIT request, and handle, on
 * success, stores the name through ChatGroupDao and then finishes. Both paths set RESULT_OK with
 * the name under the "groupName" key, while a counter beside the field shows the typed length
 * against 15.
 */
package com.mobile.group.book.ott.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.LayoutParams;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.ToastUtil;

import org.json.JSONException;

public class GroupChatName extends BaseHttpActivity implements
		View.OnClickListener {
	private EditText groupName = null;
	private TextView count = null;
	private String groupNameStr, groupId;
	/**
	 * Becomes true whenever the "tag" key is present, whatever its value, and makes nameCommint
	 * save locally instead of calling the server.
	 */
	private boolean isPhoneGroup = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_chat_name);
		groupNameStr = getIntent().getStringExtra("groupName");
		groupId = getIntent().getStringExtra("groupId");
		if(getIntent().getExtras().containsKey("tag")) {
			isPhoneGroup = true;
		}
		initActionBar();
		groupName = (EditText) findViewById(R.id.group_name);
		count = (TextView) findViewById(R.id.input_count);
		// The counter is filled here only when a starting name exists; otherwise it keeps the
		// layout's own text until the first edit. For example, "Family" shows 6/15.
		if (!StringUtils.isEmpty(groupNameStr)) {
			groupName.setText(groupNameStr);
			count.setText(groupNameStr.length() + "/15");
		}
		groupName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Counts the characters of the whole text after each change; the 15 is only
				// displayed, and nothing here stops longer input.
				GroupChatName.this.count.setText(s.toString().length() + "/15");
			}
		});
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.action_bar_bg));
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER);
		View view = getLayoutInflater().inflate(
				R.layout.group_chat_name_action_bar, null);
		actionBar.setCustomView(view, lp);
		// Both custom action-bar buttons go to this activity's onClick, which tells them apart by
		// view id.
		view.findViewById(R.id.btn_title_left).setOnClickListener(this);
		view.findViewById(R.id.add_local_person_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			this.finish();
			break;
		case R.id.add_local_person_ok:
			nameCommint();
			break;
		}
	}

	private void nameCommint() {
		if(isPhoneGroup) {
			groupNameStr = groupName.getText().toString();
			ContentValues values = new ContentValues();
			values.put("phone_group_name", groupNameStr);
			// groupId must be a decimal number here, since it is parsed into the long row key that
			// selects the record to update.
			PhoneGroupDao.getInstance(this).update(values, Long.parseLong(groupId));
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("groupName", groupNameStr);
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// The saved phone number and token go with the request; an empty string fills the
			// fourth groupEdit argument and the typed name is the fifth. Nothing is stored locally
			// yet; that waits for the response in handle.
			paramaters = ParamUtils.groupEdit(Preferences.getPhone(this),
					Preferences.getUserToken(this), groupId, "", groupName.getText()
							.toString());
			sendRequest(HttpInterface.GROUP_EDIT, true, "修改中……");
		}
	}

	@Override
	public void handle(HttpInterface httpInterface, String data)
			throws JSONException {
		switch (httpInterface) {
		case GROUP_EDIT:
			ToastUtil.showShortToast(this, "修改成功");
			// The name is read from the field again when the response arrives, so the saved and
			// returned name is the field's text at that moment.
			groupNameStr = groupName.getText().toString();
			ChatGroupDao.getIntance(this).updateGroupName(groupId, groupNameStr);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("groupName", groupNameStr);
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
	}
}
