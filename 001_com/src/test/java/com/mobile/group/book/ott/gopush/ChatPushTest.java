/*
 * Drives ChatService end to end against a StandInServer started once per class. logIn clears the
 * chat tables and logs both numbers in on first use. It then fetches a fresh channel key by
 * handshake and stores the login info and that key in Preferences before any test starts the
 * service. Tests send through the same HTTP tasks the app uses, start the service with
 * Robolectric, and poll the DAOs and the recorded broadcasts, since the service stores from its
 * own thread. stopService destroys the controller after each test; stopServer clears the server
 * property and stops the server once the class is done.
 */
package com.mobile.group.book.ott.gopush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.MessageHttpAsyncTask;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.activity.SystemChatDetailActivity;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.ott.types.PushMessage;

import java.util.List;

import cmcc.js.rdc.oapim.NDKInterface;
import net.sqlcipher.database.SQLiteDatabase;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

/**
 * ChatService keeps the push connection to the stand-in server; what another member sends
 * (before the service ran: offline, and while it runs: online) is stored and broadcast as ott_online,
 * and group changes (join, rename, dissolve) reach the local conversation table. A pushed news
 * item is listed under the news conversation and its detail opens the page. A key the push server does
 * not know is reported as ott_error.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPushTest {

	/**
	 * The private conversation with PEER is stored under a group whose id is PEER's number, which
	 * group(PEER) and waitForMessage(PEER, ...) rely on.
	 */
	private static final String ME = "13900000001";
	private static final String PEER = "13900000002";

	// one server for the class: the logins made once stay valid for all its tests
	private static StandInServer server;
	/**
	 * Set by the first logIn only and reused by every later test, because the static server and
	 * its sessions outlive each test instance.
	 */
	private static String myToken;
	private static String peerToken;
	private Application app;
	/**
	 * JUnit builds a new instance per test, so this is null in a test that never starts the
	 * service, and stopService then skips it.
	 */
	private ServiceController<ChatService> controller;

	@Before
	public void logIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the DAOs are kept for the whole run: start from empty conversations
		SQLiteDatabase db = ContactsDbHelper.getInstance(app).getWritableDatabase(NDKInterface.gettk1());
		// Clearing both tables before every test keeps the unread counts and the final count of 2
		// messages limited to this test's own traffic.
		db.delete("CHAT_GROUP", null, null);
		db.delete("CHAT_MESSAGE", null, null);
		// server is null only on the first test of the class. The property must be set before the
		// logins so the HTTP tasks reach this server's address.
		if (server == null) {
			server = StandInServer.start(0);
			System.setProperty(ServerConfig.PROPERTY, server.address());
			myToken = login(ME);
			peerToken = login(PEER);
		}
		// Runs before every test, so each one gets its own channel_key; the error test overwrites
		// it afterwards.
		String channelKey = new JSONObject(post(HttpInterface.HAND_SHAKE,
				ParamUtils.handShake(ME, "device-" + ME, myToken, "1.0", "true"))).getString("channel_key");
		// The code passed is the one the server issued for ME, taken back through smsCode.
		Preferences.saveLoginInfo(app, ME, server.smsCode(ME), myToken);
		Preferences.saveChannelKey(app, channelKey);
	}

	@After
	public void stopService() {
		if (controller != null) {
			controller.destroy();
		}
	}

	@AfterClass
	public static void stopServer() {
		System.clearProperty(ServerConfig.PROPERTY);
		server.stop();
		server = null;
	}

	/** one request through the app's own MessageHttpAsyncTask, answered synchronously */
	private String post(HttpInterface httpInterface, Bundle params) throws Exception {
		// webPost or webGet is called directly instead of executing the task, so the request
		// finishes on the test thread. getType() == 1 selects POST; any other value selects GET.
		// The response body is read as UTF-8.
		MessageHttpAsyncTask task = new MessageHttpAsyncTask(null, httpInterface, false, app, null);
		return EntityUtils.toString((httpInterface.getType() == 1 ? task.webPost(params) : task.webGet(params)).getEntity(), "UTF-8");
	}

	private String login(String phone) throws Exception {
		// Requesting a code first gives the server one that smsCode(phone) can return. The login
		// then sends that code with the same device id, and parseLogin extracts the token.
		post(HttpInterface.VERIFYSMS, ParamUtils.getSMSCode(phone, "device-" + phone));
		return ParseUtils.parseLogin(post(HttpInterface.LOGIN, ParamUtils.login(phone, "device-" + phone, server.smsCode(phone), 1)));
	}

	/**
	 * CHAT_SEND gets the group form of the parameters; any other interface gets the private form.
	 */
	private String send(HttpInterface httpInterface, String from, String token, String to, String content) throws Exception {
		Message message = new Message();
		message.setTerminalId(from);
		message.setGroupId(to);
		message.setContent(content);
		message.setMsgType("msg");
		return post(httpInterface, httpInterface == HttpInterface.CHAT_SEND ? ParamUtils.chatSend(message, token)
				: ParamUtils.chatSendPrivate(message, token));
	}

	/**
	 * Closes the cursor after reading its count, so callers can pass a fresh query inline.
	 */
	private int count(Cursor cursor) {
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	/** waits until the group holds a message with this content (the service stores from its own thread) */
	private Message waitForMessage(String groupId, String content) throws Exception {
		// At most 100 rounds of 100 ms, about ten seconds. Each round idles the main looper so
		// work posted to it runs, and only the first 20 messages of the group are searched. The
		// AssertionError is thrown only when the content never appears.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Cursor cursor = ChatMessageDao.getIntance(app).getMessageByGroupId(groupId, 0, 20);
			while (cursor.moveToNext()) {
				if (content.equals(cursor.getString(cursor.getColumnIndex("CONTENT")))) {
					// Re-read by _id to get a full Message; the cursor is closed before returning.
					Message message = ChatMessageDao.getIntance(app).getMessageById(cursor.getString(cursor.getColumnIndex("_id")));
					cursor.close();
					return message;
				}
			}
			cursor.close();
			Thread.sleep(100);
		}
		throw new AssertionError("not stored: " + content);
	}

	/**
	 * Returns null when no group has this id. Callers dereference the result directly, so a
	 * missing group fails the test with a NullPointerException.
	 */
	private ChatGroup group(String id) {
		for (ChatGroup g : ChatGroupDao.getIntance(app).getChatGroupList()) {
			if (g.getId().equals(id)) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Only the first PushMessage of each ott_online list is checked. Its mid is turned into text
	 * to compare with the stored message id: a stored id "5" and one broadcast whose first mid is
	 * 5 give 1.
	 */
	private int onlineBroadcasts(String mid) {
		int n = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("ott_online".equals(intent.getAction())) {
				List<PushMessage> list = intent.getParcelableArrayListExtra("ott_online");
				if (!list.isEmpty() && String.valueOf(list.get(0).getMid()).equals(mid)) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void pushedMessagesAreStoredThenBroadcast() throws Exception {
		// sent while the service is not running: fetched as an offline message
		send(HttpInterface.CHAT_SEND_PRIVATE, PEER, peerToken, ME, "你好[微笑]");
		controller = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
		Message privateMessage = waitForMessage(PEER, "你好[微笑]");
		assertEquals("private_chat", privateMessage.getEventType());
		assertEquals(PEER, privateMessage.getTerminalId());
		ChatGroup single = group(PEER);
		assertEquals("single", single.getGroupType());
		// One unread in the single conversation, since it holds only this message.
		assertEquals(1, single.getUnReadCount());
		// Exactly one broadcast for the stored message: it is broadcast once, not once per fetch.
		assertEquals(1, onlineBroadcasts(privateMessage.getId()));

		// while connected: a new group (its info fetched from the server), a message in it, a rename
		JSONObject created = new JSONObject(post(HttpInterface.GROUP_CREATE,
				ParamUtils.groupCreate(PEER, peerToken, "项目组", "", ME)));
		String groupId = created.getString("group_id");
		send(HttpInterface.CHAT_SEND, PEER, peerToken, groupId, "开会了");
		Message groupMessage = waitForMessage(groupId, "开会了");
		ChatGroup multi = group(groupId);
		assertEquals("multi", multi.getGroupType());
		assertEquals("项目组", multi.getName());
		assertEquals(created.getString("access_key"), multi.getAccessKey());
		// The member list is stored as one comma-joined string, with ME before PEER.
		assertEquals(ME + "," + PEER, multi.getUsers());
		assertEquals(1, onlineBroadcasts(groupMessage.getId()));

		post(HttpInterface.GROUP_EDIT, ParamUtils.groupEdit(PEER, peerToken, groupId, "", "新项目组"));
		// The rename arrives as a group_edit message in the group, and the local group row takes
		// the new name.
		Message edit = waitForMessage(groupId, "李娜修改了群资料");
		assertEquals("group_edit", edit.getMsgType());
		assertEquals("新项目组", group(groupId).getName());

		post(HttpInterface.GROUP_DISSOLVE, ParamUtils.groupDissolve(PEER, peerToken, groupId));
		waitForMessage(groupId, "群聊新项目组已解散");
		// After the dissolve notice is stored, getGroupEffect reports the group as no longer in
		// effect.
		assertFalse(ChatGroupDao.getIntance(app).getGroupEffect(groupId));

		// a restarted service goes on after the last mid: nothing is stored or broadcast twice
		controller.destroy();
		controller = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
		send(HttpInterface.CHAT_SEND_PRIVATE, PEER, peerToken, ME, "还在吗");
		waitForMessage(PEER, "还在吗");
		assertEquals(1, onlineBroadcasts(privateMessage.getId()));
		assertEquals(2, count(ChatMessageDao.getIntance(app).getMessageByGroupId(PEER, 0, 20)));
	}

	@Test
	public void pushedNewsIsListedAndOpensItsPage() throws Exception {
		controller = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
		// The service is started first, so the news arrives over the live connection. The loop
		// below waits about ten seconds for the newest system item of kind 1 with the expected
		// ALERT.
		assertTrue(server.pushNews("101"));
		String id = null;
		for (int i = 0; i < 100 && id == null; i++) {
			Thread.sleep(100);
			Cursor cursor = ChatMessageDao.getIntance(app).getLastestSystemData(1);
			if (cursor.moveToFirst() && "宏远科技年度总结大会召开".equals(cursor.getString(cursor.getColumnIndex("ALERT")))) {
				id = cursor.getString(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		assertNotNull(id);
		// stored in the shape SystemChatActivity reads: logo in EVENT_TYPE, page in TERMINAL_ID
		Message news = ChatMessageDao.getIntance(app).getMessageById(id);
		// The news summary goes to CONTENT, and TERMINAL_ID holds the page URL built from the
		// server address.
		assertEquals("", news.getEventType());
		assertEquals("全体员工参加年度总结大会, 表彰先进集体和个人.", news.getContent());
		assertEquals("http://" + server.address() + "/news/101.html", news.getTerminalId());
		// isSystemChatExists(1) yields the id of the news conversation, compared as text with the
		// message's group id.
		String newsGroup = String.valueOf(ChatGroupDao.getIntance(app).isSystemChatExists(1));
		assertEquals(newsGroup, news.getGroupId());
		assertEquals(1, group(newsGroup).getUnReadCount());

		// the notification's target shows the page and marks the news read
		SystemChatDetailActivity detail = Robolectric.buildActivity(SystemChatDetailActivity.class,
				new Intent(app, SystemChatDetailActivity.class).putExtra("id", id)).setup().get();
		WebView webView = (WebView) detail.findViewById(R.id.webview);
		assertEquals(news.getTerminalId(), shadowOf(webView).getLastLoadedUrl());
		assertEquals(0, group(newsGroup).getUnReadCount());
	}

	@Test
	public void aKeyTheServerDoesNotKnowReportsAnError() throws Exception {
		// Replaces the key saved by logIn with one the server never issued.
		Preferences.saveChannelKey(app, "no-such-key");
		controller = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
		String error = null;
		// Polls about ten seconds. If several ott_error broadcasts were recorded, the last one's
		// text is kept.
		for (int i = 0; i < 100 && error == null; i++) {
			Thread.sleep(100);
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				if ("ott_error".equals(intent.getAction())) {
					error = intent.getStringExtra("ott_error");
				}
			}
		}
		assertTrue(error, error.contains("channel_key 无效"));
		// No ott_open broadcast may appear anywhere in the recorded list when the key is refused.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			assertFalse("ott_open".equals(intent.getAction()));
		}
	}
}
