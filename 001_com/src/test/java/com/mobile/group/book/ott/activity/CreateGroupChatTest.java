/*
 * Exercises the contact picker, SelectContactsActivity, against the session's server with two
 * phone contacts added in setUp. The open and tick helpers load the phone-contacts tab and tick a
 * row through its checkbox, and GroupChatInfoTest reuses both. Ticking two people and confirming
 * creates a group on the server, stores it and starts ChatActivity with the group's id. Ticking
 * one person starts a one-to-one chat. In card mode an empty choice is refused and the ticked
 * contact is returned. Taking a person off the row of picked avatars unticks them, and people can
 * be picked through a company's departments in SelectCompanyActivity.
 */
package com.mobile.group.book.ott.activity;

import static com.mobile.group.book.ott.activity.ChatServerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.support.v4.app.ListFragment;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.database.ApplyDirectoryPackageTest;
import com.mobile.group.book.ott.database.ChatGroupDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 发起群聊 — people ticked on the phone-contacts tab of SelectContactsActivity become a group
 * created on the stand-in server, and its chat opens; one person opens the one-to-one chat; a card
 * pick with no one ticked is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupChatTest {

	private ChatServerSession session;

	@Before
	public void setUp() throws Exception {
		session = new ChatServerSession();
		// This stored number contains spaces, which the picker drops: the group's USERS list below
		// holds it as "13900000003".
		session.contact("1", "王强", "139 0000 0003", "wang qiang");
		session.contact("2", "刘洋", "13900000004", "liu yang");
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/** the picker on its phone-contacts tab, loaded */
	static SelectContactsActivity open(Intent intent, final int contacts) throws Exception {
		// setup runs create, start and resume; the tap then switches to the phone-contacts tab,
		// whose list loads in the background.
		SelectContactsActivity activity = Robolectric.buildActivity(SelectContactsActivity.class, intent).setup().get();
		activity.findViewById(R.id.localTextView).performClick();
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandablelistview);
		// contacts is the expected row count; the wait ends only when the loaded list has exactly
		// that many groups.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == contacts);
		return activity;
	}

	/** ticks the contact of this row as its checkbox does */
	static void tick(SelectContactsActivity activity, int row) {
		// Builds the row's group view from the adapter and checks its checkbox; setChecked fires
		// the checkbox's change listener, and the avatar count in the first test shows the choice
		// is recorded that way.
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandablelistview);
		((CheckBox) list.getExpandableListAdapter().getGroupView(row, false, null, list)
				.findViewById(R.id.checkbox)).setChecked(true);
	}

	@Test
	public void tickedPeopleBecomeAGroupAndItsChatOpens() throws Exception {
		final SelectContactsActivity activity = open(new Intent(session.app, SelectContactsActivity.class)
				.putExtra("choice_mode", "multi"), 2);
		// 刘洋 sorts first; the spaces of a stored number are dropped
		tick(activity, 0);
		tick(activity, 1);
		// Three avatars: the two ticked contacts and the user's own.
		assertEquals(3, ((LinearLayout) activity.findViewById(R.id.contacts_layout)).getChildCount());

		activity.findViewById(R.id.btn_select_contacts).performClick();
		// The group is created through the server, so the picker finishes only after the reply;
		// waitFor lets that reply arrive.
		waitFor(() -> activity.isFinishing());
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		String groupId = chat.getStringExtra("groupId");
		assertNotNull(groupId);
		assertEquals("multi", chat.getStringExtra("groupType"));
		Cursor group = ChatGroupDao.getIntance(session.app).getChatGroupByGroupId(groupId);
		assertTrue(group.moveToFirst());
		// The creator's number comes first, then the contacts in ascending order rather than the
		// order they were ticked (row 0 was "13900000004"), with the spaced number normalised.
		assertEquals("13900000001,13900000003,13900000004", group.getString(group.getColumnIndex("USERS")));
		group.close();
	}

	@Test
	public void onePersonOpensTheOneToOneChat() throws Exception {
		SelectContactsActivity activity = open(new Intent(session.app, SelectContactsActivity.class)
				.putExtra("choice_mode", "multi"), 2);
		// Row 1 is the contact sorted second. A single pick needs no server call, so the started
		// chat is there at once, with no wait as in the group case.
		tick(activity, 1);
		activity.findViewById(R.id.btn_select_contacts).performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13900000003", chat.getStringExtra("phone"));
		assertEquals("王强", chat.getStringExtra("phoneName"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sendingACardWithNoOneTickedIsRefused() throws Exception {
		// Single choice with is_select_card labels the button as send, and the pick comes back as
		// a result instead of opening a chat.
		SelectContactsActivity activity = open(new Intent(session.app, SelectContactsActivity.class)
				.putExtra("choice_mode", "single").putExtra("is_select_card", true), 2);
		assertEquals("发送", ((TextView) activity.findViewById(R.id.btn_select_contacts)).getText().toString());
		// With nothing ticked, the tap shows a toast and leaves the picker open.
		activity.findViewById(R.id.btn_select_contacts).performClick();
		assertEquals("请选择一个联系人", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		tick(activity, 0);
		activity.findViewById(R.id.btn_select_contacts).performClick();
		assertTrue(activity.isFinishing());
		// The card is the activity's result: the contact's number, its name, and the type "local"
		// for a phone contact.
		Intent card = shadowOf(activity).getResultIntent();
		assertEquals("13900000004", card.getStringExtra("mobile"));
		assertEquals("刘洋", card.getStringExtra("name"));
		assertEquals("local", card.getStringExtra("type"));
	}

	@Test
	public void aPersonTakenOffTheRowIsUnticked() throws Exception {
		SelectContactsActivity activity = open(new Intent(session.app, SelectContactsActivity.class)
				.putExtra("choice_mode", "multi"), 2);
		tick(activity, 0);
		tick(activity, 1);
		LinearLayout picked = (LinearLayout) activity.findViewById(R.id.contacts_layout);
		// The button's count includes the user, so two ticks show 3.
		assertEquals("确定(3)", ((TextView) activity.findViewById(R.id.btn_select_contacts)).getText().toString());
		// the user's own avatar stays
		picked.findViewWithTag(ChatServerSession.ME).performClick();
		assertEquals("不允许删除自己", ShadowToast.getTextOfLatestToast());
		picked.findViewWithTag("13900000004").performClick();
		// The removal asks first, and its negative button carries it out, as the counts after it
		// show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, picked.getChildCount());
		assertEquals("确定(2)", ((TextView) activity.findViewById(R.id.btn_select_contacts)).getText().toString());
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandablelistview);
		// Removing someone from the row also clears that contact's checkbox in the list.
		assertFalse(((CheckBox) list.getExpandableListAdapter().getGroupView(0, false, null, list)
				.findViewById(R.id.checkbox)).isChecked());
	}

	/** taps row of the list the way the list does */
	private static void tap(ListView list, int row) {
		// Gets a fresh view for the row from the adapter and calls the list's item click listener
		// with the row as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	@Test
	public void peopleArePickedThroughACompanysDepartments() throws Exception {
		// Loads a company directory into the tables; the first tab of the picker then lists that
		// company.
		ApplyDirectoryPackageTest.importCompany(session.app);
		final SelectContactsActivity activity = Robolectric.buildActivity(SelectContactsActivity.class,
				new Intent(session.app, SelectContactsActivity.class).putExtra("choice_mode", "multi")).setup().get();
		final ListView companies = (ListView) activity.findViewById(R.id.realtabcontent).findViewById(android.R.id.list);
		// The company list fills in the background, and its adapter is null until then.
		waitFor(() -> companies.getAdapter() != null && companies.getAdapter().getCount() == 1);
		tap(companies, 0);
		// Tapping the company starts SelectCompanyActivity for a result, with the company's
		// display name as an extra.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("测试公司", intent.getStringExtra("display"));

		final SelectCompanyActivity company = Robolectric.buildActivity(SelectCompanyActivity.class, intent).setup().get();
		waitFor(() -> list(company).getAdapter().getCount() == 2);
		// 赵六, then the department 市场部 with 张三 and 王五
		tap(list(company), 1);
		// The first row's name is checked as well, because the top level also has two rows and the
		// count alone would match before the department opens.
		waitFor(() -> list(company).getAdapter().getCount() == 2 && ((java.util.Map<?, ?>) list(company).getAdapter().getItem(0)).get("name").equals("张三"));
		// After going one level down, the container holds one child.
		assertEquals(1, ((LinearLayout) company.findViewById(R.id.container)).getChildCount());
		tap(list(company), 0);
		tap(list(company), 1);
		// selectList is static on SelectContactsActivity, so ticks made in the company screen land
		// there: the two department people plus the user make 3.
		assertEquals(3, SelectContactsActivity.selectList.size());
		company.findViewById(R.id.btn_select_contacts).performClick();
		waitFor(() -> company.isFinishing());
		Intent chat = shadowOf(company).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		Cursor group = ChatGroupDao.getIntance(session.app).getChatGroupByGroupId(chat.getStringExtra("groupId"));
		assertTrue(group.moveToFirst());
		// Again in ascending order: the two company numbers, then the creator's.
		assertEquals("13800000001,13800000002,13900000001", group.getString(group.getColumnIndex("USERS")));
		group.close();

		// the picker under it closes as well
		shadowOf(activity).receiveResult(intent, shadowOf(company).getResultCode(), shadowOf(company).getResultIntent());
		assertTrue(activity.isFinishing());
	}

	private static ListView list(SelectCompanyActivity company) {
		// The list is fetched through the fragment on every call instead of being kept in a field.
		return ((ListFragment) company.getSupportFragmentManager().findFragmentById(R.id.fragment_content)).getListView();
	}
}
