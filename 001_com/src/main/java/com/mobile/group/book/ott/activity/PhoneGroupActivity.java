/*
 * Lists the locally stored phone groups so the user can choose where to send something, and
 * returns the choice to the calling screen as a result. List row 0 opens multi-select contact
 * picking, and that picker's result is passed straight back through onActivityResult. Any other
 * row returns its phone_group_id. parseToChatGroup and handle form a second path: a one-member
 * group becomes a local single chat, while a larger group is created on the server. The server
 * reply arrives in handle, which stores the group, a join message and any members not already
 * stored, then finishes with the group's id, name, type and access key.
 */
package com.mobile.group.book.ott.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.adapter.ContactPhoneGroupAdapter;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Member;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class PhoneGroupActivity extends BaseHttpActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Request code for the contact picker; onActivityResult only reacts to results tagged with it.
	 */
	public static final int ADD_PHONE_GROUP_REQUEST_CODE = 0x505;
	private ListView mListView;
	/**
	 * Avatar column of the group last read by parseToChatGroup; handle only re-saves the group
	 * icon when this is non-empty.
	 */
	private String imageUrl = null;
	private ContactPhoneGroupAdapter adapter = null;
	/**
	 * Kept so onDestroy can close the cursor that backs the adapter.
	 */
	private Cursor mPhoneGroupCursor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCustomActionBar("发送到", "返回", 8, "取消");
		// The right-hand action-bar text closes the screen without setting a result.
		setTextRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(R.layout.phone_group_activity);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		serData();
	}

	/**
	 * Called from onCreate, which already runs on the UI thread, so runOnUiThread runs the block
	 * at once and the group query runs on the main thread.
	 */
	private void serData() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Cursor phoneGroupData = PhoneGroupDao.getInstance(
						PhoneGroupActivity.this).getAllPersonGroup();
				mPhoneGroupCursor = phoneGroupData;
				adapter = new ContactPhoneGroupAdapter(PhoneGroupActivity.this,
						phoneGroupData);
				mListView.setAdapter(adapter);

			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long arg3) {
		// Row 0 is the entry for picking contacts, so it opens the picker instead of returning a
		// group.
		if (position == 0) {
			Intent intent = new Intent(this, SelectContactsActivity.class);
			Bundle data = new Bundle();
			data.putString("choice_mode", "multi");
			data.putBoolean("isPhoneGroup", true);
			data.putInt("type", 1);
			intent.putExtras(data);
			startActivityForResult(intent, ADD_PHONE_GROUP_REQUEST_CODE);
			return;
		}
		Cursor phoneGroupData = (Cursor) adapter.getItem(position);

		// Cursor rows are shifted by one because of the picker row: tapping list position 3 reads
		// cursor row 2.
		phoneGroupData.moveToPosition(position - 1);
		String phoneGroupId = phoneGroupData.getString(phoneGroupData
				.getColumnIndex("phone_group_id"));
		Intent intent = new Intent();
		intent.putExtra("groupId", phoneGroupId);
		setResult(RESULT_OK, intent);
		finish();
	}	
	
	private void parseToChatGroup(Cursor phoneGroupData) {
		String phoneGroupUsers = phoneGroupData.getString(phoneGroupData
				.getColumnIndex("phone_group_users"));
		String phoneGroupName = phoneGroupData.getString(phoneGroupData
				.getColumnIndex("phone_group_name"));
		imageUrl = phoneGroupData.getString(phoneGroupData
				.getColumnIndex("phone_group_avator"));
		// Drops one trailing comma so split does not count it as a member; "a,b," becomes "a,b"
		// and gives 2 users.
		if (phoneGroupUsers.endsWith(",")) {
			phoneGroupUsers = phoneGroupUsers.substring(0, phoneGroupUsers.length() - 1);
		}
		String[] users = phoneGroupUsers.split(",");
		//长度为1， 原姓原名创建一个单聊，没有就创建不存在就将他的头像头名称放进去
		if(users.length == 1) {
			// With one member, the member's own id is the key; an existing chat for that id is
			// reused.
			String groupId = ChatGroupDao.getIntance(PhoneGroupActivity.this).hasExitGroup(phoneGroupUsers);
			String type = "single";
			if(groupId == null) {
				ChatGroup chatGroup = new ChatGroup();
				chatGroup.setGroupType(type);
				//用户的id
				chatGroup.setId(phoneGroupUsers);
				chatGroup.setName(phoneGroupName);
				if(ChatGroupDao.getIntance(PhoneGroupActivity.this).createChatGroup(chatGroup)) {
					groupId = phoneGroupUsers;
				}	
			}
			Bundle data = new Bundle();
			data.putString("groupId", groupId);
			data.putString("groupName", phoneGroupName);
			data.putString("groupType", type);
			data.putString("accessKey", "");

			Intent intent = getIntent().putExtras(data);
			setResult(RESULT_OK, intent);
			finish();
		}
		else {
			// With several members, the current user's phone is appended to the member list, and
			// the group is created on the server; the reply is handled in handle under
			// GROUP_CREATE.
			paramaters = ParamUtils.groupCreate(Preferences.getPhone(PhoneGroupActivity.this),
					Preferences.getUserToken(PhoneGroupActivity.this), phoneGroupName,
					null, phoneGroupUsers + "," + Preferences.getPhone(PhoneGroupActivity.this));
			sendRequest(HttpInterface.GROUP_CREATE, true, "正在创建群组...");
			
		}

	}

	@Override
	public void handle(HttpInterface httpInterface, String data)
			throws JSONException {
		switch (httpInterface) {
		case GROUP_CREATE: {
			ChatGroup group = ParseUtils.parseChatGroup(data);
			// Reads the icon already stored under this group's id, re-encodes it as PNG at quality
			// 100 and writes it back to the same path. The path is then set as the group's avatar;
			// an IOException is only logged, and the avatar is then left unset.
			if (imageUrl != null && !StringUtils.isEmpty(imageUrl)) {
				Bitmap bitmap = FileUtils
						.parseBitmapByPath(GroupBook.CHAT_GROUP_ICON + group.getId());
				try {
					if (bitmap != null) {
						String newAvatorPath = GroupBook.CHAT_GROUP_ICON + group.getId();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						byte[] datas = baos.toByteArray();
						File file = new File(newAvatorPath);
						if (file.exists()) {
							file.delete();
						}
						FileOutputStream fileStream = new FileOutputStream(file);
						try {
							fileStream.write(datas, 0, datas.length);
							fileStream.flush();
						} finally {
							fileStream.close();
						}
						group.setAvatarUrl(newAvatorPath);
					}
				} catch (IOException e) {
					Log.e("PhoneGroupInfo", e.toString());
				}
			}
			ChatGroupDao.getIntance(PhoneGroupActivity.this).createChatGroup(
					group);

			// A local "group_join" message whose id and group id both equal the group id announces
			// the new group in the chat.
			String groupMessage = "您创建了群" + group.getName();
			Message message = new Message();
			message.setContent(groupMessage);
			message.setCreated(group.getLastMessageCreated());
			message.setAlert(groupMessage);
			message.setGroupId(group.getId());
			message.setMsgType("group_join");
			message.setId(group.getId());
			ChatMessageDao.getIntance(PhoneGroupActivity.this)
					.insertMessage(message);
			String users = group.getUsers();
			// 将初始本地创建的用户吧加入
			List<String> oldPerson = new ArrayList<String>();
			List<String> personList = new ArrayList<String>();
			// Only members not already present in ChatMemberDao are added, so members stored
			// earlier are not inserted twice.
			Collections.addAll(personList, users.split(","));
			String person = "";
			Cursor cursor = ChatMemberDao.getIntance(
					PhoneGroupActivity.this).getPersonInfoByUsers(users);

			// If no member is found in ChatMemberDao, the whole user string is used as is.
			if (cursor.getCount() == 0) {
				person = users;
			} else {
				while (cursor.moveToNext()) {

					String terminalId = cursor.getString(cursor
							.getColumnIndex("TERMINAL_ID"));
					oldPerson.add(terminalId);
				}
				// In this branch each remaining id gets a leading comma; remaining ids a and b
				// give ",a,b".
				personList.removeAll(oldPerson);
				for (String phone : personList) {
					person += ("," + phone);
				}
			}
			cursor.close();
			
			if (!StringUtils.isEmpty(person)) {
				List<Member> members = new ArrayList<Member>();
				Cursor data1 = PersonDao.getIntance(PhoneGroupActivity.this)
						.getPersonInfoByTerminalIds(
								person.substring(1));
				// Builds each new member from the person table's EC_ID, LOGO, NAME and TERMINAL_ID
				// columns, then inserts them all in one batch under the new group id.
				while (data1.moveToNext()) {
					Member member = new Member();
					member.setEcId(data1.getString(data1
							.getColumnIndex("EC_ID")));
					member.setLogo(data1.getString(data1
							.getColumnIndex("LOGO")));
					member.setEcName(data1.getString(data1
							.getColumnIndex("NAME")));
					member.setTerminalId(data1.getString(data1
							.getColumnIndex("TERMINAL_ID")));
					members.add(member);
				}
				data1.close();
				ChatMemberDao.getIntance(PhoneGroupActivity.this)
						.insertMembersWithBatch(members, group.getId());
			}
			Bundle pusData = new Bundle();
			pusData.putString("groupId", group.getId());
			pusData.putString("groupName", group.getName());
			pusData.putString("groupType", group.getGroupType());
			pusData.putString("accessKey", group.getAccessKey());
			// The extras are added to the intent that started this screen, and that intent is
			// returned as the result.
			Intent intent = getIntent().putExtras(pusData);
			setResult(RESULT_OK, intent);
			finish();
		}
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ADD_PHONE_GROUP_REQUEST_CODE) {
			// Only result code 0x65 with non-null data is passed back to this screen's caller; any
			// other result leaves this screen open.
			if (resultCode == 0x65 && data != null) {
				setResult(RESULT_OK,data);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mPhoneGroupCursor != null && !mPhoneGroupCursor.isClosed()) {
			mPhoneGroupCursor.close();
		}
		super.onDestroy();
	}
}
