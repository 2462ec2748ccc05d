package com.mobile.group.book.ott.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.PhoneBookProvider;
import com.mobile.group.book.activity.MoreServerSession;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.gopush.ChatService;
import com.mobile.group.book.ott.types.ChatGroup;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * What the group-chat tests share: the More tests' session (the stand-in server the app is pointed at,
 * a wifi network, empty tables, a logged-in user, the loop that lets background work and requests
 * finish) and the phone's contacts.
 */
class ChatServerSession extends MoreServerSession {

	ChatServerSession() throws Exception {
		Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
	}

	/** a group created on the server by the logged-in user and stored as the picker stores it */
	ChatGroup createGroup(String members) throws Exception {
		ChatGroup group = ParseUtils.parseChatGroup(post(HttpInterface.GROUP_CREATE,
				ParamUtils.groupCreate(ME, Preferences.getUserToken(app), "测试群", null, members)));
		ChatGroupDao.getIntance(app).createChatGroup(group);
		return group;
	}

	/** the push service connected for the logged-in user */
	ServiceController<ChatService> listen() throws Exception {
		String key = new JSONObject(post(HttpInterface.HAND_SHAKE, ParamUtils.handShake(ME,
				"device-" + ME, Preferences.getUserToken(app), "1.0", "true"))).getString("channel_key");
		Preferences.saveChannelKey(app, key);
		return Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
	}

	/** a column of the group's newest stored messages, newest first, each followed by "," */
	String stored(String groupId, String column, int count) {
		Cursor cursor = ChatMessageDao.getIntance(app).getMessageByGroupId(groupId, 0, count);
		String values = "";
		while (cursor.moveToNext()) {
			values += cursor.getString(cursor.getColumnIndex(column)) + ",";
		}
		cursor.close();
		return values;
	}

	/** a contact of the phone with one number */
	void contact(String id, String name, String mobile, String sortKey) {
		String[][] rows = { { "vnd.android.cursor.item/name", name }, { "vnd.android.cursor.item/phone_v2", mobile } };
		for (String[] row : rows) {
			ContentValues v = new ContentValues();
			v.put("contact_id", id);
			v.put("mimetype", row[0]);
			v.put("data1", row[1]);
			v.put("sort_key_alt", sortKey);
			app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		}
	}
}
