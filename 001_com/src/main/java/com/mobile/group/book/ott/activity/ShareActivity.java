/*
 * Lets the user choose which chat receives the content this activity was started with, then
 * forwards the launching intent to ChatActivity with the chosen group's extras. Stored chat groups
 * are listed and confirmed directly. The phone-group and contact pickers return through
 * onActivityResult to a second confirm dialog, whose branch depends on the is_need_add_person
 * flag. A phone group with one member becomes a single chat. One with several members reuses a
 * stored group with the same members or sends a GROUP_CREATE request. The response reaches handle,
 * which uses the avatar path saved earlier in imageUrl, stores the group, a join message and its
 * members, and then opens the chat.
 */
package com.mobile.group.book.ott.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.adapter.ShareAdapter;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Member;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Serves as the listener for both list rows (stored chat groups) and the two picker buttons; every
 * successful path ends in jumpToChat, which also finishes this activity.
 */
public class ShareActivity extends BaseHttpActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private ListView mListView;
	private ShareAdapter adapter;
	/**
	 * Replaced wholesale in initData; onItemClick indexes it by list position, so it must be the
	 * same list handed to the adapter.
	 */
	private List<ChatGroup> mGroupList = new ArrayList<ChatGroup>();
	/**
	 * Set to true only when a contact is picked, and reset when that confirm is accepted; it
	 * chooses the branch in the two-argument showConfirmDialog.
	 */
	private boolean is_need_add_person = false;
	/**
	 * Request codes let onActivityResult tell which picker is answering.
	 */
	public static final int PHONE_GROUP_REQUEST_CODE = 1281;
	public static final int CONTACT_REQUEST_CODE = 1282;
	/**
	 * Filled by parseToChatGroup from the phone group's avatar column and read later in handle, so
	 * it carries the avatar across the asynchronous group-create request.
	 */
	private String imageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ott_share);
		initCustomActionBar("发送到", "返回", 8, "取消");
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		adapter = new ShareAdapter(this);
		mListView.setAdapter(adapter);
		setTextRightOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 取消
				finish();
			}
		});
		// Must run after the adapter is created, because initData calls adapter.refresh.
		initData();
		findViewById(R.id.jump_to_phone_group).setOnClickListener(this);
		findViewById(R.id.jump_to_contact).setOnClickListener(this);
	}

	private void initData() {
		mGroupList = ChatGroupDao.getIntance(this).queryAllGroup();
		adapter.refresh(mGroupList);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked position maps straight into mGroupList, relying on the adapter showing rows
		// in the same order.
		final String groupId = mGroupList.get(position).getId();
		String groupName = mGroupList.get(position).getName();
		String groupType = mGroupList.get(position).getGroupType();
		String accessKey = mGroupList.get(position).getAccessKey();
		showConfirmDialog(groupId, groupName, groupType, accessKey);
	}

	/**
	 * Used for groups already stored locally, so their type and access key are known and
	 * confirming goes straight to the chat. The negative button carries the confirm label and the
	 * positive button only dismisses.
	 */
	private void showConfirmDialog(String groupId, String groupName,
			String groupType, String accessKey) {
		View confirm = getLayoutInflater().inflate(
				R.layout.more_common_use_activity_confirm, null);
		((TextView) confirm.findViewById(R.id.prompt)).setText("确定发送给" + groupName
				+ "?");
		((TextView) confirm.findViewById(R.id.promptAppend))
				.setVisibility(View.INVISIBLE);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setView(confirm)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						jumpToChat(groupId, groupName, groupType, accessKey);
					}
				})
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Used for picker results, where no group type or access key is known yet; the confirm handler
	 * works them out from is_need_add_person.
	 */
	private void showConfirmDialog(String groupId, String groupName) {
		View confirm = getLayoutInflater().inflate(
				R.layout.more_common_use_activity_confirm, null);
		((TextView) confirm.findViewById(R.id.prompt)).setText("确定发送给" + groupName
				+ "?");
		((TextView) confirm.findViewById(R.id.promptAppend))
				.setVisibility(View.INVISIBLE);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setView(confirm)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Single chats opened here get an empty access key.
						String groupType = "";
						String accessKey = "";
						if (is_need_add_person == true) {
							groupType = "single";
							// On the contact path groupId is the picked mobile number; a single
							// chat with that number as id is stored only when hasExitGroup finds
							// none (null or empty).
							String groupIdTemp = ChatGroupDao.getIntance(
									ShareActivity.this).hasExitGroup(groupId);
							if (groupIdTemp == null
									|| StringUtils.isEmpty(groupIdTemp)) {
								ChatGroup chatGroup = new ChatGroup();
								chatGroup.setGroupType(groupType);
								chatGroup.setId(groupId);
								chatGroup.setName(groupName);
								ChatGroupDao.getIntance(ShareActivity.this)
										.createChatGroup(chatGroup);
							}
							// Cleared so a later phone-group result is not treated as a contact
							// pick.
							is_need_add_person = false;
							jumpToChat(groupId, groupName, groupType, accessKey);
						} else {
							// On the phone-group path the group row is read again and its first
							// row goes to parseToChatGroup, which either opens a chat or sends a
							// create request.
							Cursor cursor = PhoneGroupDao.getInstance(
									ShareActivity.this).getPersonGroupByGroupId(
									groupId);
							// With no matching phone-group row the dialog closes without
							// navigating.
							if (cursor == null || cursor != null
									&& cursor.getCount() == 0) {
								cursor.close();
								return;
							}
							cursor.moveToNext();
							parseToChatGroup(cursor);
							cursor.close();
						}
					}
				})
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	private void jumpToChat(String groupId, String groupName,
			String groupType, String accessKey) {
		// Reuses the launching intent so whatever it carried reaches ChatActivity along with the
		// group extras; finish removes this picker from the back stack.
		Intent intent = getIntent();
		intent.setClass(this, ChatActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("groupName", groupName);
		intent.putExtra("groupType", groupType);
		intent.putExtra("accessKey", accessKey);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jump_to_phone_group:
			// 跳到手机群组
			Intent intent = new Intent(this, PhoneGroupActivity.class);
			startActivityForResult(intent, PHONE_GROUP_REQUEST_CODE);
			break;
		case R.id.jump_to_contact:
			// 跳到通讯录
			intent = new Intent(this, SelectContactsActivity.class);
			// The picker is asked for a single choice and told it was opened from here.
			intent.putExtra("choice_mode", "single");
			intent.putExtra("is_from_share_activity", true);
			startActivityForResult(intent, CONTACT_REQUEST_CODE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK is handled; cancelled pickers leave the screen unchanged.
		if (PHONE_GROUP_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
			// 进入到聊天界面
			is_need_add_person = false;
			String groupId = intent.getStringExtra("groupId");
			Cursor cursor = PhoneGroupDao.getInstance(this).getPersonGroupByGroupId(groupId);
			// Stays empty when no phone-group row matches, so the prompt then shows no name.
			String name = "";
			if (cursor.moveToNext()) {
				name = cursor.getString(cursor.getColumnIndex("phone_group_name"));
			}
			cursor.close();
			showConfirmDialog(groupId, name);
		} else if (CONTACT_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
			// The picked mobile number doubles as the single-chat group id.
			String groupId = intent.getStringExtra("mobile");
			String groupName = intent.getStringExtra("name");
			is_need_add_person = true;
			showConfirmDialog(groupId, groupName);
		}
	}

	/**
	 * Reads the phone group's comma-separated member list. One member opens or creates a single
	 * chat keyed by that number. Several members look for a stored group with the same members, or
	 * ask the server to create one.
	 */
	private void parseToChatGroup(Cursor cursor) {
		String groupId;
		String groupName;
		String groupType;
		String users = cursor.getString(cursor.getColumnIndex("phone_group_users"));
		groupName = cursor.getString(cursor.getColumnIndex("phone_group_name"));
		imageUrl = cursor.getString(cursor.getColumnIndex("phone_group_avator"));
		// Drops one trailing comma, so "a,b," becomes "a,b" and the users + "," + own phone
		// concatenation below gets no empty entry.
		if (users.endsWith(",")) {
			users = users.substring(0, users.length() - 1);
		}
		if (users.split(",").length == 1) {// 单聊
			// A non-null result means a chat for this number is already stored; null means one is
			// created here.
			groupId = ChatGroupDao.getIntance(this).hasExitGroup(users);
			groupType = "single";
			if (groupId == null) {
				// 判断企信联系人里面有没有
				String groupNameTemp = null;
				// The display name is searched in order: PERSON table, CHAT_MEMBER, device
				// contacts, and finally the raw number itself.
				Cursor personCursor = PersonDao.getIntance(this).getPersonDetailByTerminalId(users);
				if (personCursor.moveToNext()) {
					groupNameTemp = personCursor.getString(personCursor
							.getColumnIndex("name"));
				}
				personCursor.close();
				if (groupNameTemp == null
						|| StringUtils.isEmpty(groupNameTemp)) {
					// 判断是否跟我聊天过，从CHAT_MEMBER里面查找
					Cursor chatMemberCursor = ChatMemberDao.getIntance(this).getPersonInfoByUsers(users);
					if (chatMemberCursor.moveToNext()) {
						groupNameTemp = chatMemberCursor.getString(chatMemberCursor.getColumnIndex("NAME"));
					}
					chatMemberCursor.close();
				}
				if (groupNameTemp == null
						|| StringUtils.isEmpty(groupNameTemp)) {
					// 从通讯录里面查找
					ContentResolver resolver = getContentResolver();
					// Matches device contact data rows whose phone number equals users, bound as a
					// query argument, restricted to the phone mime type.
					Cursor cursorLocal = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?"
							+ " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", new String[] { users },
							null);
					if (cursorLocal.moveToNext()) {// 取第一条联系人的显示名
						groupNameTemp = cursorLocal.getString(cursorLocal.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					}
					cursorLocal.close();
				}
				if (groupNameTemp == null
						|| StringUtils.isEmpty(groupNameTemp)) {
					groupNameTemp = users;
				}
				ChatGroup chatGroup = new ChatGroup();
				chatGroup.setGroupType("single");
				chatGroup.setId(users);
				chatGroup.setName(groupNameTemp);
				groupName = groupNameTemp;
				// groupId is set to the number only when createChatGroup reports success.
				if(ChatGroupDao.getIntance(this).createChatGroup(chatGroup)){
					groupId = users;
				}
			} else {
				// Single chats are stored with the number as id, so the stored name is read by
				// that id.
				Cursor groupCursor = ChatGroupDao.getIntance(this).getChatGroupByGroupId(users);
				if (groupCursor.moveToNext()) {
					groupName = groupCursor
							.getString(groupCursor.getColumnIndex("NAME"));
				}
				groupCursor.close();
			}
			jumpToChat(groupId, groupName, groupType, "");
		} else {// 群聊
			// USERS is stored sorted with the own phone, as the group was created below
			Cursor cursorPerson = ChatGroupDao.getIntance(this).getChatGroupByUsers(
					CommonMethod.sortString(users + "," + Preferences.getPhone(this)));
			// A stored group with the same sorted member set, own phone included, is reused with
			// its type and access key.
			if (cursorPerson.getCount() > 0 && cursorPerson.moveToNext()) {
				groupId = cursorPerson.getString(cursorPerson.getColumnIndex("ID"));
				groupName = cursorPerson.getString(cursorPerson.getColumnIndex("NAME"));
				groupType = cursorPerson.getString(cursorPerson.getColumnIndex("GROUP_TYPE"));
				String accessKey = cursorPerson.getString(cursorPerson.getColumnIndex("ACCESS_KEY"));
				cursorPerson.close();
				jumpToChat(groupId, groupName, groupType, accessKey);
			} else {
				// 发送群创建请求
				paramaters = ParamUtils.groupCreate(Preferences.getPhone(this), Preferences.getUserToken(this), groupName, null, users + "," + Preferences.getPhone(this));
				cursorPerson.close();
				// The reply comes back through handle as GROUP_CREATE; the member list sent
				// includes the own phone, unsorted.
				sendRequest(HttpInterface.GROUP_CREATE, true, "正在创建群组...");
			}
		}
	}

	/**
	 * Response callback of BaseHttpActivity; only the group-create reply is handled.
	 */
	@Override
	public void handle(HttpInterface httpInterface, String data)
			throws JSONException {
		switch (httpInterface) {
		case GROUP_CREATE:
			ChatGroup chatGroup = ParseUtils.parseChatGroup(data);
			// Runs only when the chosen phone group had an avatar. The phone group's avatar bitmap
			// is written as PNG to CHAT_GROUP_ICON plus group id. On IOException the avatar path
			// stays unset and the group is still stored.
			if (imageUrl != null && !StringUtils.isEmpty(imageUrl)) {// 如果存在头像
				String avator = imageUrl;
				Bitmap b = FileUtils.parseBitmapByPath(avator);
				if (b != null) {
					try {
						String newAvatorPath = GroupBook.CHAT_GROUP_ICON + chatGroup.getId();
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.PNG, 100, os);
						byte[] bytes = os.toByteArray();
						File file = new File(newAvatorPath);
						if (file.exists()) {
							file.delete();
						}
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(bytes, 0, bytes.length);
							fos.flush();
						} finally {
							fos.close();
						}
						chatGroup.setAvatarUrl(newAvatorPath);
					} catch (IOException e) {
						Log.e("PhoneGroupInfo", e.toString());
					}
				}
			}
			// Stored after the avatar step so the saved row carries the new avatar path when the
			// copy succeeded.
			ChatGroupDao.getIntance(this).createChatGroup(chatGroup);
			// 有新消息 通知
			String alert = "您创建了群" + chatGroup.getName();
			// A group_join message whose id equals the group id, timestamped with the group's last
			// message time, announces the new group in the chat history.
			Message msg = new Message();
			msg.setContent(alert);
			msg.setCreated(chatGroup.getLastMessageCreated());
			msg.setAlert(alert);
			msg.setGroupId(chatGroup.getId());
			msg.setMsgType("group_join");
			msg.setId(chatGroup.getId());
			ChatMessageDao.getIntance(ShareActivity.this).insertMessage(msg);
			
			// Adds CHAT_MEMBER rows only for members not already there. E.g. users "a,b,c" with
			// only a in CHAT_MEMBER gives ",b,c", then "b,c" after substring(1) for the PERSON
			// lookup.
			String users = chatGroup.getUsers();
			// 先去CHAT_MEMBER里面找，找不到的再去PERSON表里面找
			List<String> allPerson = new ArrayList<String>();
			Collections.addAll(allPerson, users.split(","));
			String noExistPerson = "";
			Cursor personCursor = ChatMemberDao.getIntance(this).getPersonInfoByUsers(users);
			// When CHAT_MEMBER knows none of them, every member is looked up.
			if (personCursor.getCount() != 0) {
				String terminalId = "";
				List<String> hasExistPerson = new ArrayList<String>();
				while (personCursor.moveToNext()) {
					terminalId = personCursor.getString(personCursor.getColumnIndex("TERMINAL_ID"));
					hasExistPerson.add(terminalId);
				}
				allPerson.removeAll(hasExistPerson);
				for (String phone : allPerson) {
					noExistPerson += "," + phone;
				}
			} else {
				noExistPerson = "," + users;
			}
			personCursor.close();
			// Empty when every member already exists, so no PERSON query or insert happens.
			if (!StringUtils.isEmpty(noExistPerson)) {
				List<Member> memberList = new ArrayList<Member>();
				Cursor cursor = PersonDao.getIntance(this).getPersonInfoByTerminalIds(noExistPerson.substring(1));
				// Members absent from the PERSON table produce no row and are not inserted.
				while (cursor.moveToNext()) {
					Member member = new Member();
					member.setEcId(cursor.getString(cursor.getColumnIndex("EC_ID")));
					member.setLogo(cursor.getString(cursor.getColumnIndex("LOGO")));
					member.setEcName(cursor.getString(cursor.getColumnIndex("NAME")));
					member.setTerminalId(cursor.getString(cursor.getColumnIndex("TERMINAL_ID")));
					memberList.add(member);
				}
				cursor.close();
				ChatMemberDao.getIntance(this).insertMembersWithBatch(memberList, chatGroup.getId());
			}
			// Opens the chat with the type and access key parsed from the server reply.
			jumpToChat(chatGroup.getId(), chatGroup.getName(), chatGroup.getGroupType(), chatGroup.getAccessKey());
			break;
		}
	}
}
