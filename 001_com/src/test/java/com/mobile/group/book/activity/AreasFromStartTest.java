/*
 * Before each test the server is started, DeviceContactsProvider is registered under the contacts
 * authority, and ME logs in through StartSupport, which gives the intent for MainTabActivity. Most
 * tests build MainTabActivity from that intent and wait until the directory import has run. They
 * then select a tab by its tag, click the app's own views, and check the next started activity and
 * its extras through nextActivity. tearDown destroys the chat service if a test created one, then
 * stops the server.
 */
package com.mobile.group.book.activity;

import static com.mobile.group.book.activity.StartSupport.nextActivity;
import static com.mobile.group.book.activity.StartSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.fragment.DialerTabFragment;
import com.mobile.group.book.fragment.PhoneGroupTabTest;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.activity.ChatActivity;
import com.mobile.group.book.ott.activity.ScanOneScanActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.ott.gopush.ChatService;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.utils.DeviceContactsProvider;
import com.mobile.group.book.utils.TimeUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Each area's entry screens reached from the start: LoadingActivity, the login form, the directory
 * import, then the app's own clicks in MainTabActivity's tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class AreasFromStartTest {

	// ME logs in during setup; PEER is another member, the one who writes in conversationOpensChat
	// and whose number the dialer test types.
	private static final String ME = "13900000001";
	private static final String PEER = "13900000002";

	private StandInServer server;
	private Application app;
	private Intent login;
	private MainTabActivity main;
	// Set only by conversationOpensChat; tearDown checks it for null.
	private ServiceController<ChatService> chat;
	private DeviceContactsProvider phone;

	@Before
	public void logIn() throws Exception {
		server = StartSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// Registered under ContactsContract.AUTHORITY, so the app's contacts queries reach this
		// provider, and tests add phone contacts to it directly.
		phone = Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		// The third argument true is the same one AutoLoginTest passes for an auto login.
		login = StartSupport.login(server, ME, true);
	}

	@After
	public void tearDown() {
		if (chat != null) {
			chat.destroy();
		}
		server.stop();
	}

	/** the main screen the login started, once it has imported the directory */
	private void openMain() throws InterruptedException {
		// setup() takes the activity through create, start and resume, with the login intent as
		// its intent.
		main = Robolectric.buildActivity(MainTabActivity.class, login).setup().get();
		// Waiting first for isProgress to turn true keeps the second wait from passing before the
		// import has begun.
		waitFor("packages queued", () -> GroupBook.isProgress);
		waitFor("import done", () -> {
			// Each check runs StartSupport.runStartedServices before it reads the flag.
			StartSupport.runStartedServices();
			return !GroupBook.isProgress;
		});
	}

	private Fragment tab(String tag) {
		// Pending fragment transactions are executed and the looper is idled, so the tab's
		// fragment exists and is laid out before findFragmentByTag.
		main.mTabHost.setCurrentTabByTag(tag);
		main.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void contactsCompanyAndPublicRows() throws Exception {
		openMain();
		View contacts = tab(MainTabActivity.TAB_CONTACTS).getView();
		final ListView companies = (ListView) contacts.findViewById(R.id.company_list);
		// Row 0 is expected to be the company, whose id, parent id and display name go into
		// CompanyActivity as extras.
		waitFor("company list", () -> companies.getAdapter().getCount() == 2);
		companies.performItemClick(companies.getAdapter().getView(0, null, companies), 0, 0);
		Intent company = nextActivity(main, CompanyActivity.class);
		assertEquals("1001", company.getStringExtra("id"));
		assertEquals("-1", company.getStringExtra("parentId"));
		assertEquals("江苏宏远科技有限公司", company.getStringExtra("display"));

		contacts.findViewById(R.id.localTextView).performClick();
		ListView local = (ListView) contacts.findViewById(R.id.local_list);
		local.getAdapter().getView(0, null, local).performClick();
		nextActivity(main, ContactsPublicActivity.class);
	}

	@Test
	public void phoneContactOpensItsDetail() throws Exception {
		// The contact is added before openMain; in the local list it is expected in row 1, after
		// the entry that opens ContactsPublicActivity. The detail screen gets its id as a string.
		long id = phone.addContact("陈七", "13900000007");
		openMain();
		View contacts = tab(MainTabActivity.TAB_CONTACTS).getView();
		contacts.findViewById(R.id.localTextView).performClick();
		final ListView local = (ListView) contacts.findViewById(R.id.local_list);
		waitFor("phone contact row", () -> local.getAdapter().getCount() == 2);
		local.performItemClick(local.getAdapter().getView(1, null, local), 1, 0);
		assertEquals(String.valueOf(id), nextActivity(main, LocalContactsDetailActivity.class).getStringExtra("id"));
	}

	@Test
	public void searchIconOpensSearch() throws Exception {
		openMain();
		tab(MainTabActivity.TAB_CHAT).getView().findViewById(R.id.btn_title_search).performClick();
		nextActivity(main, SearchActivity.class);
	}

	@Test
	public void dialerTypedNumberShowsItsMatch() throws Exception {
		openMain();
		DialerTabFragment dialer = (DialerTabFragment) tab(MainTabActivity.TAB_DIAL);
		// The keys type 1, 3, 9, seven zeros and 2, which is PEER's number, 13900000002.
		for (int id : new int[] { R.id.one, R.id.three, R.id.nine, R.id.zero, R.id.zero, R.id.zero, R.id.zero,
				R.id.zero, R.id.zero, R.id.zero, R.id.two }) {
			dialer.getView().findViewById(id).performClick();
		}
		// The dialer's match list is a private field, so it is read by reflection.
		final ListView matches = ReflectionHelpers.getField(dialer, "mListView");
		// each digit queues its own query: wait for the whole number's result
		waitFor("T9 match", () -> matches.getAdapter().getCount() > 0
				&& "李娜".equals(((Map<?, ?>) matches.getAdapter().getItem(0)).get("name")));
		@SuppressWarnings("unchecked")
		Map<String, Object> first = (Map<String, Object>) matches.getAdapter().getItem(0);
		assertEquals("李娜", first.get("name"));
	}

	@Test
	public void chatMenuOpensItsScreens() throws Exception {
		openMain();
		View chatTab = tab(MainTabActivity.TAB_CHAT).getView();
		// Items and screens are matched by index; the two SelectContactsActivity entries differ
		// only in the is_from_meeting extra.
		int[] items = { R.id.scan_scan, R.id.add_chat_group, R.id.meeting };
		Class<?>[] screens = { ScanOneScanActivity.class, SelectContactsActivity.class, SelectContactsActivity.class };
		// the meeting entry is for area flag 1, which the server gives 13900000001
		Preferences.saveAreaFlag(main, 1);
		for (int i = 0; i < items.length; i++) {
			// The popup is opened again each round, and the item is clicked in the latest popup
			// window.
			chatTab.findViewById(R.id.btn_title_add).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(app).getLatestPopupWindow().getContentView().findViewById(items[i]).performClick();
			Intent next = nextActivity(main, screens[i]);
			// Index 0 is the scan screen, which has no choice mode; only index 2, the meeting
			// entry, sets is_from_meeting.
			if (i > 0) {
				assertEquals("multi", next.getStringExtra("choice_mode"));
				assertEquals(i == 2, next.getBooleanExtra("is_from_meeting", false));
			}
		}
	}

	@Test
	public void conversationOpensChat() throws Exception {
		openMain();
		// the push service the dialer tab started once the login saved the channel key
		chat = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
		// another member writes to the user
		PhoneGroupTabTest.post(HttpInterface.VERIFYSMS, ParamUtils.getSMSCode(PEER, "device-" + PEER));
		// PEER first asks for an SMS code and then logs in with the code the server holds for that
		// number; the token parsed from the reply is used for the send.
		String peerToken = ParseUtils.parseLogin(PhoneGroupTabTest.post(HttpInterface.LOGIN,
				ParamUtils.login(PEER, "device-" + PEER, server.smsCode(PEER), 1)));
		Message message = new Message();
		message.setTerminalId(PEER);
		// The group id is ME, so this is a private message to the user.
		message.setGroupId(ME);
		message.setContent("在吗");
		message.setMsgType("msg");
		PhoneGroupTabTest.post(HttpInterface.CHAT_SEND_PRIVATE, ParamUtils.chatSendPrivate(message, peerToken));

		final RecyclerView list = (RecyclerView) tab(MainTabActivity.TAB_CHAT).getView().findViewById(R.id.chat_recent_data);
		// Waits until the adapter has the single row and its view holder is bound, since
		// findViewHolderForAdapterPosition is null before layout.
		waitFor("conversation", () -> list.getAdapter().getItemCount() == 1
				&& list.findViewHolderForAdapterPosition(0) != null);
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("在吗", ((TextView) row.findViewById(R.id.desc)).getText().toString());
		// A down and up at the row's vertical middle, with the same time, make a tap that the list
		// sees as a click on row 0.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
		Intent conversation = nextActivity(main, ChatActivity.class);
		assertEquals(PEER, conversation.getStringExtra("groupId"));
		assertEquals("single", conversation.getStringExtra("groupType"));
	}

	@Test
	public void phoneGroupPageShowsGroups() throws Exception {
		// a group the user made before (on another phone), which QUERYUSERGROUP brings after the login
		JSONArray members = new JSONArray();
		// The group has one member, so the page shows 1人 below.
		members.put(new JSONObject().put("phone", "13900000003").put("name", "王强").put("oId", "1"));
		// The group is saved with the token of the login from setup, before the main screen opens.
		PhoneGroupTabTest.post(HttpInterface.SAVEUSERGROUP, ParamUtils.saveUserGroup(Preferences.getUserToken(app), ME, "", "项目组", "1",
				members, TimeUtils.getTimeStamp()));
		openMain();
		View contacts = tab(MainTabActivity.TAB_CONTACTS).getView();
		// groupTextView switches the contacts tab to the phone group page; the wait ends once a
		// title view has been inflated in it.
		contacts.findViewById(R.id.groupTextView).performClick();
		final View page = contacts.findViewById(R.id.phone_group_container);
		waitFor("group row", () -> page.findViewById(R.id.title) != null);
		assertTrue(page.isShown());
		assertEquals("项目组", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals("1人", ((TextView) page.findViewById(R.id.desc)).getText().toString());
	}
}
