/*
 * Tests GroupChatInfo, the details screen of a group the logged-in user creates with two members
 * in setUp. Setup returns only once the screen shows three members. Screens it starts are built as
 * separate activities, and their results go back through answer, which pauses and resumes the
 * details screen around the result. Popup menu items are reached by calling onClick with a bare
 * view that carries the item's id. The tests cover adding and removing members, renaming, the
 * group code, muting, clearing history, dissolving and leaving, blocked pushes, the avatar upload,
 * saving as a phone group and picks made through a company.
 */
package com.mobile.group.book.ott.activity;

import static com.mobile.group.book.ott.activity.ChatServerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.database.ApplyDirectoryPackageTest;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.gopush.ChatService;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 群聊详情 (GroupChatInfo) of a group the user created on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatInfoTest {

	private ChatServerSession session;
	private ChatGroup group;
	/**
	 * Kept so answer can pause and resume the screen around a delivered result.
	 */
	private ActivityController<GroupChatInfo> controller;
	private GroupChatInfo info;

	@Before
	public void setUp() throws Exception {
		session = new ChatServerSession();
		group = session.createGroup("13900000003,13900000004");
		controller = Robolectric.buildActivity(GroupChatInfo.class,
				new Intent(session.app, GroupChatInfo.class).putExtra("groupId", group.getId())).setup();
		info = controller.get();
		// The member count loads in the background; tests start once it shows three, the creator
		// and two members.
		waitForCount("成员(3/3)");
	}

	@After
	public void tearDown() {
		session.stop();
	}

	private void waitForCount(final String count) throws Exception {
		final TextView personCount = (TextView) info.findViewById(R.id.person_count);
		waitFor(() -> count.equals(personCount.getText().toString()));
	}

	private String stored(String column) {
		Cursor cursor = ChatGroupDao.getIntance(session.app).getChatGroupByGroupId(group.getId());
		// Returns null once the group's row is gone, which the dissolve test checks.
		String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
		cursor.close();
		return value;
	}

	/** a started screen's answer handed back to the details screen, which then resumes */
	private void answer(Intent started, int resultCode, Intent data) {
		// Pausing first follows the platform's order: onActivityResult runs before the activity
		// resumes.
		controller.pause();
		shadowOf(info).receiveResult(started, resultCode, data);
		controller.resume();
	}

	/** a tap on an item of one of the screen's popup menus */
	private void menu(int id) {
		menu(info, id);
	}

	private static void menu(GroupChatInfo screen, int id) {
		// No menu is shown; onClick receives a plain view that carries the item's id.
		View item = new View(screen);
		item.setId(id);
		screen.onClick(item);
	}

	@Test
	public void membersAreAddedAndRemoved() throws Exception {
		// A fifth person, the only phone contact in this test, so the picker opens with one row.
		session.contact("5", "陈静", "13900000005", "chen jing");
		info.findViewById(R.id.group_chat_info_add_person).performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		// The picker is handed the current members: the creator's number and the two added in
		// setUp.
		assertEquals("13900000001,13900000003,13900000004", pick.getStringExtra("users"));
		final SelectContactsActivity picker = CreateGroupChatTest.open(pick, 1);
		CreateGroupChatTest.tick(picker, 0);
		picker.findViewById(R.id.btn_select_contacts).performClick();
		waitFor(() -> picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker's result goes back to the details screen, which adds the person on the server
		// and refreshes the count to four.
		answer(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		waitForCount("成员(4/4)");
		assertEquals("13900000001,13900000003,13900000004,13900000005", stored("USERS"));

		// the admin's minus cell shows the red crosses; one removes 王强 on the server
		info.findViewById(R.id.group_chat_info_minus_person).performClick();
		// Each member cell is tagged with its number, and with the crosses showing, a tap removes
		// that member.
		info.findViewById(R.id.chat_person_info_container).findViewWithTag("13900000003").performClick();
		waitForCount("成员(3/3)");
		assertEquals("13900000001,13900000004,13900000005", stored("USERS"));
	}

	@Test
	public void renameAndShowTheGroupsCode() throws Exception {
		info.findViewById(R.id.group_name_container).performClick();
		Intent rename = shadowOf(info).getNextStartedActivity();
		final GroupChatName name = Robolectric.buildActivity(GroupChatName.class, rename).setup().get();
		((EditText) name.findViewById(R.id.group_name)).setText("项目组");
		// The counter shows the typed length against 15: three characters typed give "3/15".
		assertEquals("3/15", ((TextView) name.findViewById(R.id.input_count)).getText().toString());
		// The confirm button sits in the action bar's custom view, not in the layout.
		name.getSupportActionBar().getCustomView().findViewById(R.id.add_local_person_ok).performClick();
		waitFor(() -> name.isFinishing());
		// The new name is already stored when the rename screen finishes; the result handed back
		// then updates the title.
		assertEquals("项目组", stored("NAME"));
		answer(rename, Activity.RESULT_OK, shadowOf(name).getResultIntent());
		assertEquals("项目组", ((TextView) info.findViewById(R.id.group_name)).getText().toString());

		// the group's code is shown from its access key
		info.findViewById(R.id.group_two_d_container).performClick();
		Intent code = shadowOf(info).getNextStartedActivity();
		assertEquals(GroupTwoDActivity.class.getName(), code.getComponent().getClassName());
		assertEquals(group.getAccessKey(), code.getStringExtra("access_key"));
		assertEquals(group.getId(), code.getStringExtra("grouplId"));
	}

	@Test
	public void muteClearHistoryAndDissolve() throws Exception {
		info.findViewById(R.id.group_info_block_toggle).performClick();
		// Muting goes through the server, and the toast marks its reply.
		waitFor(() -> "设置成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(info.findViewById(R.id.group_info_block_toggle).isSelected());
		assertTrue(ChatGroupDao.getIntance(session.app).getShieldingGrouNewsStateByGroupId(group.getId()));

		Message message = new Message();
		message.setId("m1");
		message.setGroupId(group.getId());
		message.setContent("你好");
		message.setMsgType("chat");
		// A message inserted straight into the table gives the clearing something to remove.
		ChatMessageDao.getIntance(session.app).insertMessage(message);
		menu(R.id.clear_chat_recorderd);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("清空完成！", ShadowToast.getTextOfLatestToast());
		// Asks for up to ten rows from offset 0 and gets none.
		Cursor messages = ChatMessageDao.getIntance(session.app).getMessageByGroupId(group.getId(), 0, 10);
		assertEquals(0, messages.getCount());
		messages.close();

		// the admin's exit item dissolves the group
		menu(R.id.exit_group);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> info.isFinishing());
		// Dissolving finishes the screen with RESULTCODE and deletes the group's row, so stored
		// returns null.
		assertEquals(GroupChatInfo.RESULTCODE, shadowOf(info).getResultCode());
		assertEquals(null, stored("ID"));
		assertEquals("群解散成功！", ShadowToast.getTextOfLatestToast());
	}

	/** a tap on the block toggle, once the server has taken it */
	private void toggleBlock() throws Exception {
		// The toast count is taken first so the wait cannot pass on the identical text left by an
		// earlier tap.
		final int toasts = ShadowToast.shownToastCount();
		info.findViewById(R.id.group_info_block_toggle).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts && "设置成功!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aBlockedGroupsMessagesDoNotArrive() throws Exception {
		// Connecting the push service gives messages sent on the server a path into the message
		// table.
		ServiceController<ChatService> push = session.listen();
		try {
			// Logs in a member so the messages below are sent as that member.
			String token = session.login("13900000003");
			Message message = new Message();
			message.setTerminalId("13900000003");
			message.setGroupId(group.getId());
			message.setMsgType("msg");
			toggleBlock();
			message.setContent("屏蔽时发的");
			session.post(HttpInterface.CHAT_SEND, ParamUtils.chatSend(message, token));
			toggleBlock();
			// The second tap returns the toggle to unselected.
			assertTrue(!info.findViewById(R.id.group_info_block_toggle).isSelected());
			message.setContent("解除后发的");
			session.post(HttpInterface.CHAT_SEND, ParamUtils.chatSend(message, token));
			// the pushes come in order: the blocked message would have come first
			waitFor(() -> session.stored(group.getId(), "CONTENT", 10).contains("解除后发的"));
			// Only the message sent after unblocking is stored, and the group counts it as its one
			// unread message.
			assertEquals("解除后发的,", session.stored(group.getId(), "CONTENT", 10));
			assertEquals(1, ChatGroupDao.getIntance(session.app).getChatGroupList().get(0).getUnReadCount());
		} finally {
			push.destroy();
		}
	}

	@Test
	public void avatarFromTheGalleryIsUploadedToTheGroup() throws Exception {
		menu(R.id.choose_from_phone);
		Intent gallery = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The gallery's answer carries an image uri; the screen then asks for a crop with outputX
		// 150.
		answer(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(150, crop.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		// A filled bitmap in the "data" extra is the cropped image the screen uploads.
		cropped.eraseColor(0xFF3366CC);
		answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The avatar url is stored once the upload reply arrives, and it is expected to be a web
		// address.
		waitFor(() -> stored("AVATAR_URL").startsWith("http"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.group_avator).getVisibility());
		assertEquals(1, ((android.view.ViewGroup) info.findViewById(R.id.groupt_avator_container)).getChildCount());
	}

	@Test
	public void savedAsAPhoneGroupWithoutTheUser() throws Exception {
		menu(R.id.save_to_phone_group);
		// The phone group holds the two members but not the user, as the users string shows.
		waitFor(() -> PhoneGroupDao.getInstance(session.app).isUsersExists("13900000003,13900000004"));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMemberLeavesTheGroup() throws Exception {
		// a group 王强 made with the user in it
		String token = session.login("13900000003");
		ChatGroup theirs = ParseUtils.parseChatGroup(session.post(HttpInterface.GROUP_CREATE,
				ParamUtils.groupCreate("13900000003", token, "王强发起的群聊", null, "13900000001,13900000004")));
		// Stored with admin false, so the exit item takes the leave path instead of dissolving.
		theirs.setAdmin(false);
		ChatGroupDao.getIntance(session.app).createChatGroup(theirs);
		final GroupChatInfo member = Robolectric.buildActivity(GroupChatInfo.class,
				new Intent(session.app, GroupChatInfo.class).putExtra("groupId", theirs.getId())).setup().get();
		menu(member, R.id.exit_group);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> member.isFinishing());
		assertEquals("退出成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(GroupChatInfo.RESULTCODE, shadowOf(member).getResultCode());
		// the server answers the user no more for that group
		String reply = session.post(HttpInterface.GROUP_EXIT, ParamUtils.groupExit(ChatServerSession.ME,
				com.mobile.group.book.Preferences.getUserToken(session.app), theirs.getId()));
		// A second request to leave gets a ret of 3007 from the server.
		assertEquals(3007, new org.json.JSONObject(reply).getInt("ret"));
	}

	@Test
	public void membersAddedInACompanyAreShown() throws Exception {
		ApplyDirectoryPackageTest.importCompany(session.app);
		info.findViewById(R.id.group_chat_info_add_person).performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		SelectContactsActivity picker = Robolectric.buildActivity(SelectContactsActivity.class, pick).setup().get();
		final ListView companies = (ListView) picker.findViewById(R.id.realtabcontent).findViewById(android.R.id.list);
		waitFor(() -> companies.getAdapter() != null && companies.getAdapter().getCount() == 1);
		companies.performItemClick(companies.getAdapter().getView(0, null, companies), 0, 0);
		// Tapping the company starts the company screen for a result.
		Intent into = shadowOf(picker).getNextStartedActivityForResult().intent;
		final SelectCompanyActivity company = Robolectric.buildActivity(SelectCompanyActivity.class, into).setup().get();
		final ListView people = ((ListFragment) company.getSupportFragmentManager().findFragmentById(R.id.fragment_content)).getListView();
		waitFor(() -> people.getAdapter().getCount() == 2);
		// 赵六
		people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
		company.findViewById(R.id.btn_select_contacts).performClick();
		waitFor(() -> company.isFinishing());
		// Results go down the chain: the company screen's result goes to the picker, which
		// finishes, and the picker's result then goes to the details screen.
		shadowOf(picker).receiveResult(into, shadowOf(company).getResultCode(), shadowOf(company).getResultIntent());
		assertTrue(picker.isFinishing());
		answer(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The person picked in the company becomes the fourth member.
		waitForCount("成员(4/4)");
	}
}
