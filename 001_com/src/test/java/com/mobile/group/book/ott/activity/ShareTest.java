/*
 * Tests ShareActivity receiving a plain-text ACTION_SEND against a ChatServerSession made for each
 * test. Each test reaches its target a different way: the recent list, the contact picker, or the
 * phone-group screen, whose result the test hands back itself. confirm then presses the dialog
 * button and checks that ChatActivity starts with the shared text. The phone-group test shares
 * twice and expects the same chat group id both times and one local group.
 */
package com.mobile.group.book.ott.activity;

import static com.mobile.group.book.ott.activity.ChatServerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.types.ChatGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 分享 — what another screen or app sends (ACTION_SEND) goes on to the chat chosen: a recent
 * chat, a contact, or a phone group (whose chat group is created once and then found again).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private ChatServerSession session;

	@Before
	public void setUp() throws Exception {
		session = new ChatServerSession();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	private ShareActivity share(Intent send) {
		// The send intent becomes the activity's launch intent, and setup() runs the activity
		// through resume.
		return Robolectric.buildActivity(ShareActivity.class, send).setup().get();
	}

	private static Intent text() {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "会议改到三点");
	}

	/** the "确定" of the confirm dialog, then the chat the share went on to */
	private static Intent confirm(ShareActivity activity) throws Exception {
		// The confirm action sits on BUTTON_NEGATIVE in this dialog, so that button is the one
		// pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The test waits for the activity to finish before it reads the intent it started.
		waitFor(() -> activity.isFinishing());
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("会议改到三点", chat.getStringExtra(Intent.EXTRA_TEXT));
		return chat;
	}

	@Test
	public void textGoesToARecentChat() throws Exception {
		ChatGroup group = session.createGroup("13900000003,13900000004");
		ShareActivity activity = share(text());
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// The group created above is the only recent chat.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent chat = confirm(activity);
		assertEquals(group.getId(), chat.getStringExtra("groupId"));
		assertEquals(group.getAccessKey(), chat.getStringExtra("accessKey"));
	}

	@Test
	public void textGoesToAContact() throws Exception {
		session.contact("1", "王强", "13900000003", "wang qiang");
		ShareActivity activity = share(text());
		activity.findViewById(R.id.jump_to_contact).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		// Robolectric does not deliver activity results by itself, so the picker's result intent
		// is passed back through receiveResult.
		final SelectContactsActivity picker = CreateGroupChatTest.open(pick, 1);
		CreateGroupChatTest.tick(picker, 0);
		picker.findViewById(R.id.btn_select_contacts).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		Intent chat = confirm(activity);
		// A single chat uses the contact's phone number as its group id.
		assertEquals("13900000003", chat.getStringExtra("groupId"));
		assertEquals("single", chat.getStringExtra("groupType"));
		// Confirming also stores a local group named after the contact.
		assertEquals("王强", ChatGroupDao.getIntance(session.app).queryAllGroup().get(0).getName());
	}

	@Test
	public void aPhoneGroupsChatIsCreatedOnceAndFoundAgain() throws Exception {
		ContentValues values = new ContentValues();
		values.put("phone_group_id", "pg1");
		values.put("phone_group_name", "项目组");
		values.put("phone_group_users", "13900000003,13900000004");
		// A local phone group "pg1" with two members, which the share turns into a chat group.
		PhoneGroupDao.getInstance(session.app).insert(values);
		String groupId = null;
		// Two rounds: the first creates the chat group, and the second must find the same id
		// again.
		for (int time = 0; time < 2; time++) {
			ShareActivity activity = share(text());
			activity.findViewById(R.id.jump_to_phone_group).performClick();
			Intent pick = shadowOf(activity).getNextStartedActivity();
			assertEquals(PhoneGroupActivity.class.getName(), pick.getComponent().getClassName());
			shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("groupId", "pg1"));
			Intent chat = confirm(activity);
			assertEquals("项目组", chat.getStringExtra("groupName"));
			// groupId is still null in the first round, so only the second round compares ids.
			assertTrue(groupId == null || groupId.equals(chat.getStringExtra("groupId")));
			groupId = chat.getStringExtra("groupId");
		}
		assertEquals(1, ChatGroupDao.getIntance(session.app).queryAllGroup().size());
		// Runs whatever is still queued on the main looper before tearDown stops the session.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
