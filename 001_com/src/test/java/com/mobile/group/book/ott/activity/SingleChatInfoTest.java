/*
 * Tests the single-chat details screen, which setUp opens for one peer number and display name
 * after creating the session. One test stores a message in the peer's conversation and clears the
 * history through the confirm dialog. It then checks the local table and the result that the back
 * key leaves. The other test adds one contact through the picker started from add_person. It
 * expects a new group chat with the user, the peer and that contact.
 */
package com.mobile.group.book.ott.activity;

import static com.mobile.group.book.ott.activity.ChatServerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.types.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 单聊详情 (SingleChatInfo) — the history is cleared and the chat learns of it on the back key;
 * adding a person makes a group of the three.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatInfoTest {

	private static final String PEER = "13900000003";

	private ChatServerSession session;
	private SingleChatInfo info;

	@Before
	public void setUp() throws Exception {
		session = new ChatServerSession();
		info = Robolectric.buildActivity(SingleChatInfo.class, new Intent(session.app, SingleChatInfo.class)
				.putExtra("phone", PEER).putExtra("phoneName", "王强")).setup().get();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void clearedHistoryIsReportedOnTheBackKey() throws Exception {
		Message message = new Message();
		message.setId("p1");
		// A single chat's messages are stored under the peer's number as their group id.
		message.setGroupId(PEER);
		message.setContent("你好");
		message.setMsgType("chat");
		ChatMessageDao.getIntance(session.app).insertMessage(message);

		info.findViewById(R.id.clear_chat_recorderd).performClick();
		// The confirm action is on BUTTON_NEGATIVE in this dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the delete queued on the main looper before the table is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Reads up to 10 messages from offset 0; an empty cursor shows the history is gone.
		Cursor messages = ChatMessageDao.getIntance(session.app).getMessageByGroupId(PEER, 0, 10);
		assertEquals(0, messages.getCount());
		messages.close();

		info.onBackPressed();
		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertTrue(shadowOf(info).getResultIntent().getBooleanExtra("isClearData", false));
		// The result carries the clear flag and the peer's display name as the group name.
		assertEquals("王强", shadowOf(info).getResultIntent().getStringExtra("groupName"));
	}

	@Test
	public void addingAPersonMakesAGroupOfThree() throws Exception {
		session.contact("2", "刘洋", "13900000004", "liu yang");
		info.findViewById(R.id.add_person).performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		final SelectContactsActivity picker = CreateGroupChatTest.open(pick, 1);
		// the peer and the user are picked already
		assertEquals(2, SelectContactsActivity.selectList.size());
		CreateGroupChatTest.tick(picker, 0);
		picker.findViewById(R.id.btn_select_contacts).performClick();
		// The test waits for the picker to finish before it reads the intent the picker started.
		waitFor(() -> picker.isFinishing());
		Intent chat = shadowOf(picker).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		Cursor group = ChatGroupDao.getIntance(session.app).getChatGroupByGroupId(chat.getStringExtra("groupId"));
		assertTrue(group.moveToFirst());
		// USERS lists the members comma-separated: the user, then the peer, then the added
		// contact.
		assertEquals("13900000001,13900000003,13900000004", group.getString(group.getColumnIndex("USERS")));
		group.close();
	}
}
