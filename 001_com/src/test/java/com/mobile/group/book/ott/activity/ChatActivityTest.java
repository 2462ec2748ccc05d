/*
 * Gives each test a fresh ChatServerSession and stops it afterwards. Incoming messages are
 * simulated by writing rows straight into ChatMessageDao, the way the push service stores them,
 * before ChatActivity is opened with a group's extras. Rows are read through text(), which scrolls
 * to a position and drains the main looper so the view holder exists. A sent message is checked on
 * both sides: history() asks the server for the group's messages, and last() reads the newest
 * stored row. Uploads and posts finish on other threads, so every check of their outcome goes
 * through ChatServerSession.waitFor. The push test starts ChatService through session.listen and
 * uses onTop to fake which screen is in front.
 */
package com.mobile.group.book.ott.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.MessageHttpAsyncTask;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.adapter.ChatAdapter;
import com.mobile.group.book.ott.gopush.ChatService;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.ott.widget.refresh.RefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A chat opens on its last 20 messages and pulling down loads older ones; what is
 * sent is stored, posted to the stand-in server and shown with its state; the rows copy, show,
 * play, open and lead to the sender; what the push service brings shows in the open chat or, with
 * no screen open, as a notification that opens the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * The other member: the sender of the simulated incoming rows, the peer of the groups created
	 * here, and the login used for uploads and pushes.
	 */
	static final String PEER = "13900000002";

	private ChatServerSession session;

	@Before
	public void logIn() throws Exception {
		session = new ChatServerSession();
	}

	@After
	public void stop() {
		session.stop();
	}

	/** a message of the group as the push service stores it */
	private void received(String groupId, String content, int n) {
		received(groupId, "msg", content, n);
	}

	private void received(String groupId, String msgType, String content, int n) {
		Message message = new Message();
		// Each n gets its own id (1000 + n) and its own creation minute, padded to two digits, so
		// a higher n is a newer message; n must stay below 60 to keep the minute valid.
		message.setId(String.valueOf(1000 + n));
		message.setEventType("chat");
		message.setMsgType(msgType);
		message.setContent(content);
		message.setAlert(content);
		message.setGroupId(groupId);
		message.setTerminalId(PEER);
		message.setCreated(String.format("2026-12-01 09:%02d:00", n));
		// Status 1 matches what the send tests wait for as sent; read status 0 leaves the row
		// unread, which opening the chat is expected to reset.
		message.setSendStatus(1);
		message.setReadStatus(0);
		ChatMessageDao.getIntance(session.app).insertMessage(message);
	}

	private ChatActivity open(ChatGroup group) {
		// These are the group extras; other tests open a one-to-one chat with "phone" and
		// "phoneName" instead.
		Intent intent = new Intent(session.app, ChatActivity.class).putExtra("groupId", group.getId())
				.putExtra("groupName", group.getName()).putExtra("groupType", group.getGroupType())
				.putExtra("accessKey", group.getAccessKey());
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	/** the text of a row of the list (position 0 is the newest, at the bottom) */
	private static String text(RecyclerView list, int position, int id) {
		// Scrolling and idling first makes sure the row is laid out, because
		// findViewHolderForAdapterPosition gives null for a row without a bound holder.
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
	}

	/** drags the list down by a screen and lets go */
	static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		// Starts at y 10 and moves in 10-pixel steps down to 1000, so the layout sees one
		// continuous drag rather than a jump, and then releases.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 1000; y += 10) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int unread(String groupId) {
		for (ChatGroup g : ChatGroupDao.getIntance(session.app).getChatGroupList()) {
			if (g.getId().equals(groupId)) {
				return g.getUnReadCount();
			}
		}
		// -1 tells "group not found" apart from a group with zero unread.
		return -1;
	}

	@Test
	public void opensOnTheLastTwentyAndPullsOlder() throws Exception {
		ChatGroup group = session.createGroup(PEER);
		for (int n = 1; n <= 25; n++) {
			received(group.getId(), "消息" + n, n);
		}
		ChatActivity activity = open(group);
		RecyclerView list = activity.getRecyclerView();
		// 25 rows are stored but only the latest 20 load. With newest at position 0, positions 0
		// to 19 hold 消息25 down to 消息6.
		assertEquals(20, list.getAdapter().getItemCount());
		assertEquals("消息25", text(list, 0, R.id.item_left));
		assertEquals("消息6", text(list, 19, R.id.item_left));
		// Opening the chat clears the group's unread count.
		assertEquals(0, unread(group.getId()));

		pullDown((RefreshLayout) activity.findViewById(R.id.data_list));
		// The pull loads the remaining five, so the oldest message, 消息1, sits at the last
		// position, 24.
		assertEquals(25, list.getAdapter().getItemCount());
		assertEquals("消息1", text(list, 24, R.id.item_left));
	}

	/** the group's messages the server keeps, newest first */
	private JSONArray history(String groupId) throws Exception {
		Bundle params = new Bundle();
		params.putString("terminal_id", ChatServerSession.ME);
		params.putString("access_token", Preferences.getUserToken(session.app));
		params.putString("group_id", groupId);
		params.putString("limit", "20");
		params.putString("gm_id", "");
		// No listener is passed because only webGet is used: it runs the request on this thread,
		// and its entity is read as UTF-8 JSON.
		MessageHttpAsyncTask task = new MessageHttpAsyncTask(null, HttpInterface.CHAT_HISTORY, false, session.app, null);
		return new JSONObject(EntityUtils.toString(task.webGet(params).getEntity(), "UTF-8")).getJSONArray("messages");
	}

	@Test
	public void sentTextFileAndCardAreStoredPostedAndShownSent() throws Exception {
		final ChatGroup group = session.createGroup(PEER);
		final ChatActivity activity = open(group);
		RecyclerView list = activity.getRecyclerView();

		// text with a face: shown at once as sending, then sent
		((TextView) activity.findViewById(R.id.edittext)).setText("你好[微笑]");
		// The row shows right away, before the server answers; the two waits below see the server
		// store it and then the local row turn to status 1.
		activity.findViewById(R.id.send_click).performClick();
		assertEquals("你好[微笑]", text(list, 0, R.id.item_right));
		assertEquals("", ((TextView) activity.findViewById(R.id.edittext)).getText().toString());
		ChatServerSession.waitFor(() -> history(group.getId()).length() == 1);
		ChatServerSession.waitFor(() -> last(group.getId()).getSendStatus() == 1);
		// Once sent, the local row's id is the server's gm_id.
		assertEquals(history(group.getId()).getJSONObject(0).getString("gm_id"), last(group.getId()).getId());
		assertEquals("你好[微笑]", history(group.getId()).getJSONObject(0).getString("content"));

		// a file from the picker: uploaded, its address sent, the row shows it sent
		File file = new File(GroupBook.CHAT_FILE_PATH, "报告.txt");
		// The file is written into the chat folder so that the picker result can point at a real
		// file.
		FileOutputStream out = new FileOutputStream(file);
		out.write("季度报告".getBytes("UTF-8"));
		out.close();
		activity.findViewById(R.id.other_select).performClick();
		// Idling lets the extra panel appear before its file button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.btn_select_file).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SelectMyFileActivity.class.getName(), picker.getComponent().getClassName());
		ArrayList<String> files = new ArrayList<String>();
		files.add(file.getAbsolutePath());
		// The picker's answer is a list of absolute paths under "files".
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("files", files));
		ChatServerSession.waitFor(() -> history(group.getId()).length() == 2);
		JSONObject sent = history(group.getId()).getJSONObject(0);
		assertEquals("txt", sent.getString("msg_type"));
		String url = sent.getString("content");
		// The sent content is the upload's address; its filename parameter keeps the original
		// name.
		assertEquals("报告.txt", Uri.parse(url).getQueryParameter("filename"));
		ChatServerSession.waitFor(() -> last(group.getId()).getSendStatus() == 1);
		// Locally the row keeps the file's absolute path, not the address.
		assertEquals(file.getAbsolutePath(), last(group.getId()).getContent());
		// 季度报告 is 4 characters of 3 UTF-8 bytes each, 12 bytes in total, so the status reads 12B.
		// ".00" is removed in case the size is formatted with decimals.
		assertEquals("已发送     12B", text(list, 0, R.id.item_right_status).replace(".00", ""));

		// a card picked from the contacts
		activity.findViewById(R.id.btn_card).performClick();
		picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The card picker is the contact picker in single-choice mode; its result carries mobile,
		// name and type.
		assertEquals("single", picker.getStringExtra("choice_mode"));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("mobile", "13800000009").putExtra("name", "老同学").putExtra("type", "local"));
		ChatServerSession.waitFor(() -> history(group.getId()).length() == 3);
		// A card is sent as JSON text holding the contact's name and mobile.
		JSONObject card = new JSONObject(history(group.getId()).getJSONObject(0).getString("content"));
		assertEquals("老同学", card.getString("name"));
		assertEquals("13800000009", card.getString("mobile"));
		assertEquals("老同学", text(list, 0, R.id.item_right_name));
	}

	@Test
	public void photoIsUploadedOnceAndVoiceIsSentWithItsLength() throws Exception {
		final ChatGroup group = session.createGroup(PEER);
		final ChatActivity activity = open(group);

		// the same photo picked twice: uploaded the first time, sent by its address the second
		File photo = new File(GroupBook.CHAT_FILE_PATH, "p.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		out.close();
		for (int n = 1; n <= 2; n++) {
			activity.findViewById(R.id.other_select).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			activity.findViewById(R.id.btn_select_photo).performClick();
			Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
			ArrayList<String> photos = new ArrayList<String>();
			photos.add(photo.getAbsolutePath());
			shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("photos", photos));
			// A final copy of n, because the lambda cannot capture the loop variable.
			final int sent = n;
			ChatServerSession.waitFor(() -> history(group.getId()).length() == sent);
		}
		JSONArray history = history(group.getId());
		assertEquals("jpg", history.getJSONObject(1).getString("msg_type"));
		// History is newest first, so index 1 is the first pick and index 0 the second; the same
		// address shows the second pick was not uploaded again.
		assertEquals(history.getJSONObject(1).getString("content"), history.getJSONObject(0).getString("content"));

		// voice: held down records, let go uploads and sends it with its seconds
		activity.findViewById(R.id.voice_select).performClick();
		View recorder = activity.findViewById(R.id.long_press_recorder);
		// The long press starts recording, which must create exactly one file in the recorder
		// folder.
		recorder.performLongClick();
		File[] recorded = new File(GroupBook.RECORDER_PATH).listFiles();
		assertEquals(1, recorded.length);
		out = new FileOutputStream(recorded[0]);
		// The test writes a short AMR header so the file is not empty. ShadowMediaPlayer is told
		// the file lasts 2500 ms, the duration the send reads.
		out.write("#!AMR\n".getBytes("ISO-8859-1"));
		out.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(session.app, Uri.fromFile(recorded[0])),
				new ShadowMediaPlayer.MediaInfo(2500, 0));
		long t = SystemClock.uptimeMillis();
		// Releasing the finger ends the recording and sends it.
		recorder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		ChatServerSession.waitFor(() -> history(group.getId()).length() == 3);
		JSONObject voice = history(group.getId()).getJSONObject(0);
		assertEquals("audio", voice.getString("msg_type"));
		// The 2500 ms reported for the recording comes out as 3 in the filesize parameter.
		assertEquals("3", Uri.parse(voice.getString("content")).getQueryParameter("filesize"));
	}

	@Test
	public void aRefusedSendShowsTheServersMessage() throws Exception {
		// a chat opened by number with someone the server does not know
		Intent intent = new Intent(session.app, ChatActivity.class).putExtra("phone", "13800000000").putExtra("phoneName", "陌生人");
		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		((TextView) activity.findViewById(R.id.edittext)).setText("在吗");
		activity.findViewById(R.id.send_click).performClick();
		// The server refuses a number it does not know. The row ends in status 2, and the server's
		// message is shown as a toast.
		ChatServerSession.waitFor(() -> last("13800000000").getSendStatus() == 2);
		assertEquals("对方不在通讯录中", ShadowToast.getTextOfLatestToast());
		RecyclerView list = activity.getRecyclerView();
		// Called only to bring row 0 into a bound holder before its time view is read.
		text(list, 0, R.id.item_right);
		TextView time = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_right_time);
		// The failed row marks its time view with a left-hand drawable.
		assertNotNull(time.getCompoundDrawables()[0]);
	}

	/** the newest stored message of the group */
	private Message last(String groupId) {
		Cursor cursor = ChatMessageDao.getIntance(session.app).getMessageByGroupId(groupId, 0, 1);
		// A group with no rows falls back to id "0".
		String id = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("_id")) : "0";
		cursor.close();
		return ChatMessageDao.getIntance(session.app).getMessageById(id);
	}

	@Test
	public void bothFirstMessagesOfANewGroupAreSentWithTheServersIds() throws Exception {
		// Two contacts let the picker open with two rows, which the shared helpers then tick.
		session.contact("1", "王强", "13900000003", "wang qiang");
		session.contact("2", "刘洋", "13900000004", "liu yang");
		final SelectContactsActivity picker = CreateGroupChatTest.open(new Intent(session.app, SelectContactsActivity.class)
				.putExtra("choice_mode", "multi"), 2);
		CreateGroupChatTest.tick(picker, 0);
		CreateGroupChatTest.tick(picker, 1);
		picker.findViewById(R.id.btn_select_contacts).performClick();
		// The picker finishes only after the server has created the group, and it then starts the
		// chat with the new groupId.
		ChatServerSession.waitFor(() -> picker.isFinishing());
		Intent intent = shadowOf(picker).getNextStartedActivity();
		final String groupId = intent.getStringExtra("groupId");
		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		for (String text : new String[] { "大家好", "开会了" }) {
			((TextView) activity.findViewById(R.id.edittext)).setText(text);
			activity.findViewById(R.id.send_click).performClick();
		}
		// (the group's first row is the notice "您创建了群…", whose id is the group's)
		ChatServerSession.waitFor(() -> "1,1,".equals(session.stored(groupId, "SEND_STATUS", 2)));
		JSONArray sent = history(groupId);
		// Each message's stored id equals the server's gm_id, in the same newest-first order.
		assertEquals(sent.getJSONObject(0).getString("gm_id") + "," + sent.getJSONObject(1).getString("gm_id") + ",", session.stored(groupId, "ID", 2));
	}

	/** a file the other member uploaded: its address on the stand-in server */
	private String uploaded(String name, byte[] content) throws Exception {
		// The upload is made as the peer with the peer's token, as a multipart "file" part; the
		// reply's url is the file's address.
		HttpPost post = new HttpPost("http://" + session.server.address() + "/upload");
		post.setHeader("access_token", session.login(PEER));
		post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", content,
				ContentType.DEFAULT_BINARY, name).build());
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())).getString("url");
	}

	@Test
	public void rowsCopyShowPlayOpenAndLeadToTheSender() throws Exception {
		ChatGroup group = session.createGroup(PEER);
		String image = uploaded("a.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// The parameters are added as the rows read them: filesize for voice, and filename and
		// filesize for a file.
		String voice = uploaded("v.amr", "#!AMR\n".getBytes("ISO-8859-1")) + "?filesize=3";
		String file = uploaded("f.txt", "hello".getBytes("UTF-8")) + "?filename=readme.txt&filesize=5";
		received(group.getId(), "msg", "收到[OK]", 1);
		received(group.getId(), "png", image, 2);
		received(group.getId(), "audio", voice, 3);
		received(group.getId(), "txt", file, 4);
		// The four rows were stored with n from 1 to 4, so position 0 is the file, 1 the voice, 2
		// the image and 3 the text.
		final ChatActivity activity = open(group);
		final RecyclerView list = activity.getRecyclerView();

		// file (newest, position 0): not yet here, a tap downloads it, the next tap opens it
		assertEquals("未下载     5B", text(list, 0, R.id.item_left_status).replace(".00", ""));
		// The first tap downloads the file under its filename parameter; the wait ends when the 5
		// bytes are there.
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.click_layout).performClick();
		ChatServerSession.waitFor(() -> new File(GroupBook.CHAT_FILE_PATH, "readme.txt").length() == 5);
		assertEquals("已下载     5B", text(list, 0, R.id.item_left_status).replace(".00", ""));
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.click_layout).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(new File(GroupBook.CHAT_FILE_PATH, "readme.txt").getAbsolutePath(), view.getData().getPath());

		// voice: fetched into the recorder folder, a tap plays it
		final File local = new File(GroupBook.RECORDER_PATH, new File(Uri.parse(voice).getPath()).getName());
		// The voice is fetched without a tap, into the recorder folder, under the last part of the
		// address's path.
		ChatServerSession.waitFor(() -> local.exists() && local.length() > 0);
		// The shown length is "3s ", taken from filesize=3.
		assertEquals("3s ", text(list, 1, R.id.item_left));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// the row learns the fetched file when it is shown again
		list.getAdapter().notifyDataSetChanged();
		// Called so that the rebound row is laid out before it is tapped.
		text(list, 1, R.id.item_left);
		list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_left).performClick();
		// (the adapter's player is public: ChatActivity stops it in onStop)
		assertTrue(((ChatAdapter) list.getAdapter()).mPlayer.isPlaying());

		// image: a tap shows the group's pictures full screen
		text(list, 2, R.id.item_left_time);
		// text on row 2 only scrolls the image row into a bound holder before the tap.
		list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_image_left).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The group holds one picture, so the full-screen pager has a single page.
		assertEquals(1, ((ViewPager) dialog.findViewById(R.id.pager)).getAdapter().getCount());
		dialog.dismiss();

		// text: a long press copies it
		assertEquals("收到[OK]", text(list, 3, R.id.item_left));
		list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.item_left).performLongClick();
		assertEquals("收到[OK]", ((ClipboardManager) session.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

		// the sender's avatar opens the member's detail
		list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.item_left_avatar).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatMemberDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(PEER, detail.getStringExtra("phone"));
	}

	/** the app's task with this screen on top, or none */
	private void onTop(Class<?> screen) {
		// A null screen gives an empty task list, standing for no app screen in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = screen == null ? null : new ComponentName(session.app, screen);
		shadowOf((ActivityManager) session.app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(screen == null ? Collections.<ActivityManager.RunningTaskInfo>emptyList() : Collections.singletonList(task));
	}

	@Test
	public void pushesShowInTheOpenChatOrAsANotification() throws Exception {
		// session.listen starts the push service; the finally block destroys it even if an
		// assertion fails.
		ServiceController<ChatService> push = session.listen();
		String peerToken = session.login(PEER);
		try {
			// a one-to-one chat opened by number: the other's message appears at once
			ChatActivity single = Robolectric.buildActivity(ChatActivity.class, new Intent(session.app, ChatActivity.class)
					.putExtra("phone", PEER).putExtra("phoneName", "李娜")).setup().get();
			onTop(ChatActivity.class);
			Message message = new Message();
			message.setTerminalId(PEER);
			// For a one-to-one message the group id is the receiver's own number; the message is
			// posted as the peer with the peer's token.
			message.setGroupId(ChatServerSession.ME);
			message.setContent("在吗");
			message.setMsgType("msg");
			session.post(HttpInterface.CHAT_SEND_PRIVATE, ParamUtils.chatSendPrivate(message, peerToken));
			final RecyclerView list = single.getRecyclerView();
			ChatServerSession.waitFor(() -> list.getAdapter().getItemCount() == 1);
			assertEquals("在吗", text(list, 0, R.id.item_left));

			// a group the other made: renamed and dissolved while it is open
			final String groupId = ParseUtils.parseChatGroup(session.post(HttpInterface.GROUP_CREATE,
					ParamUtils.groupCreate(PEER, peerToken, "项目组", "", ChatServerSession.ME))).getId();
			// The pushed group is stored locally before the loop picks it out by id.
			ChatServerSession.waitFor(() -> ChatGroupDao.getIntance(session.app).hasExistGroupByGroupId(groupId));
			ChatGroup group = null;
			for (ChatGroup g : ChatGroupDao.getIntance(session.app).getChatGroupList()) {
				group = groupId.equals(g.getId()) ? g : group;
			}
			final ChatActivity chat = open(group);
			session.post(HttpInterface.GROUP_EDIT, ParamUtils.groupEdit(PEER, peerToken, groupId, "", "新项目组"));
			final TextView title = (TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
			// The peer's rename reaches the open chat and changes the title in the action bar's
			// custom view.
			ChatServerSession.waitFor(() -> "新项目组".equals(title.getText().toString()));

			// no screen of the app open: a notification that opens the group's chat
			onTop(null);
			// The same message object is reused, now aimed at the group, while no app screen is in
			// front.
			message.setGroupId(groupId);
			message.setContent("明天开会");
			session.post(HttpInterface.CHAT_SEND, ParamUtils.chatSend(message, peerToken));
			final NotificationManager nm = (NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE);
			ChatServerSession.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
			Notification notification = shadowOf(nm).getAllNotifications().get(0);
			// The notification text is the sender's name, a colon, and then the message.
			assertEquals("李娜:明天开会", shadowOf(notification).getContentText().toString());
			Intent target = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(ChatActivity.class.getName(), target.getComponent().getClassName());
			assertEquals(groupId, target.getStringExtra("groupId"));
			// The notification's intent opens the group chat with the same extras as open(), so
			// groupId and groupType must match.
			assertEquals("multi", target.getStringExtra("groupType"));

			// The chat is put back in front, so the dissolve notice reaches the open chat instead
			// of a notification.
			onTop(ChatActivity.class);
			session.post(HttpInterface.GROUP_DISSOLVE, ParamUtils.groupDissolve(PEER, peerToken, groupId));
			// Dissolving disables the input and adds a system row at the newest position.
			ChatServerSession.waitFor(() -> !chat.findViewById(R.id.edittext).isEnabled());
			assertEquals("群聊新项目组已解散", text(chat.getRecyclerView(), 0, R.id.system_message));
		} finally {
			push.destroy();
		}
	}
}
