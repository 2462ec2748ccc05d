/*
 * Tests the conversations tab of MainTabActivity against a server on a free port, whose address is
 * passed through a system property. logIn marks Wi-Fi as connected, empties the two chat tables,
 * stores a login and registers the contacts provider. conversation writes a group and its unread
 * messages straight into the local database. The test then reads the rows and the tab badge, taps
 * and swipes rows with raw touch events, and opens entries of the "+" popup through menu.
 */
package com.mobile.group.book.ott.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.PhoneBookProvider;
import com.mobile.group.book.ott.activity.ChatActivity;
import com.mobile.group.book.ott.activity.ScanOneScanActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Message;

import java.time.Duration;

import cmcc.js.rdc.oapim.NDKInterface;
import net.sqlcipher.database.SQLiteDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The messages tab lists the conversations newest first with their last message and unread
 * count, puts the total on the tab, opens a conversation on a tap, hides one swiped away and opens
 * the scanner from the "+" menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class ChatRecentTest {

	// The logged-in number, a member of every conversation written below.
	private static final String ME = "13900000001";
	// Sender of every stored message, and also the group id of the single chat.
	private static final String PEER = "13900000002";

	private StandInServer server;
	private Application app;

	@Before
	public void logIn() throws Exception {
		// Port 0 lets the system pick a free port, so the address is read back afterwards.
		server = StandInServer.start(0);
		// The app finds the server through this property, and stop clears it again.
		System.setProperty(ServerConfig.PROPERTY, server.address());
		app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected, active Wi-Fi network for the app to find.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no argument for the type name, so the name is set by reflection.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// The database is opened with the key from NDKInterface.gettk1(), and both tables are
		// emptied so rows left by another test do not show up.
		SQLiteDatabase db = ContactsDbHelper.getInstance(app).getWritableDatabase(NDKInterface.gettk1());
		db.delete("CHAT_GROUP", null, null);
		db.delete("CHAT_MESSAGE", null, null);
		Preferences.saveLoginInfo(app, ME, "000000", "token");
		// the phone's contacts (the rows look their names and pictures up there too)
		Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
	}

	@After
	public void stop() {
		System.clearProperty(ServerConfig.PROPERTY);
		server.stop();
	}

	/** a conversation with unread messages from the other member, as the push service stores them */
	private void conversation(String id, String name, String type, String msgType, String content, String created, int unread) {
		ChatGroup group = new ChatGroup();
		group.setId(id);
		group.setName(name);
		group.setGroupType(type);
		// Both numbers are members, so the messages below come from a member.
		group.setUsers(ME + "," + PEER);
		ChatGroupDao.getIntance(app).createChatGroup(group);
		for (int i = 0; i < unread; i++) {
			Message message = new Message();
			message.setId(id + "-" + i);
			// Group chats store "chat" events, and single chats store "private_chat" events.
			message.setEventType("multi".equals(type) ? "chat" : "private_chat");
			message.setMsgType(msgType);
			message.setContent(content);
			message.setAlert(content);
			message.setGroupId(id);
			// Every message comes from PEER, so all of them count as unread for ME.
			message.setTerminalId(PEER);
			message.setCreated(created);
			message.setSendStatus(1);
			ChatMessageDao.getIntance(app).insertMessage(message);
		}
	}

	private static String text(RecyclerView list, int position, int id) {
		// Uses the view holder at that adapter position; if that row is not laid out, the lookup
		// returns null and this throws.
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
	}

	private static void touch(View view, int action, float x, float y) {
		// The down time and the event time are both the current uptime, since the gestures need no
		// real gaps between events.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void conversationsNewestFirstWithUnreadTapSwipeAndMenu() throws Exception {
		// The group has 2 unread picture messages, and the single chat has 1 text message with a
		// later creation time, so the single chat is listed first.
		conversation("7", "项目组", "multi", "png", "http://files/a.png", "2026-12-01 09:00:00", 2);
		conversation(PEER, "李娜", "single", "msg", "在吗", "2026-12-01 10:00:00", 1);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(0);
		// Idling for one second lets delayed work on the main looper load the list before it is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		RecyclerView list = (RecyclerView) main.findViewById(R.id.chat_recent_data);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("李娜", text(list, 0, R.id.title));
		assertEquals("在吗", text(list, 0, R.id.desc));
		assertEquals("1", text(list, 0, R.id.pop));
		assertEquals("项目组", text(list, 1, R.id.title));
		// A png message shows as "[图片]" instead of its file url.
		assertEquals("[图片]", text(list, 1, R.id.desc));
		assertEquals("2", text(list, 1, R.id.pop));
		TextView badge = (TextView) ((ViewGroup) tabs.getTabWidget().getChildTabViewAt(0)).getChildAt(1);
		// The badge is the second child of the first tab's view and shows the total unread count,
		// 1 + 2 = 3.
		assertEquals("3", badge.getText().toString());

		// a tap opens the conversation
		View first = list.findViewHolderForAdapterPosition(0).itemView;
		// Down and up at the vertical middle of the first row make a tap on it.
		float y = first.getTop() + first.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 100, y);
		touch(list, MotionEvent.ACTION_UP, 100, y);
		shadowOf(Looper.getMainLooper()).idle();
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(PEER, chat.getStringExtra("groupId"));
		assertEquals("single", chat.getStringExtra("groupType"));

		// swiped to the left, its delete button hides the group
		View second = list.findViewHolderForAdapterPosition(1).itemView;
		y = second.getTop() + second.getHeight() / 2f;
		// The swipe starts 10 pixels from the right edge and moves left in 20-pixel steps while x
		// stays above 0; for example, a 480-pixel row gives a down at 470 and moves at 450, 430,
		// and so on down to 10.
		float right = second.getWidth() - 10;
		touch(list, MotionEvent.ACTION_DOWN, right, y);
		for (float x = right - 20; x > 0; x -= 20) {
			touch(list, MotionEvent.ACTION_MOVE, x, y);
		}
		touch(list, MotionEvent.ACTION_UP, 0, y);
		// Lets the swipe settle so the revealed button is in place before the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A tap at the swipe's start point lands on the revealed delete button.
		touch(list, MotionEvent.ACTION_DOWN, right, y);
		touch(list, MotionEvent.ACTION_UP, right, y);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getItemCount());
		// After the hide, getChatGroupList returns one group, while the hidden group's two
		// messages stay in the message table.
		assertEquals(1, ChatGroupDao.getIntance(app).getChatGroupList().size());
		Cursor kept = ChatMessageDao.getIntance(app).getMessageByGroupId("7", 0, 20);
		assertEquals(2, kept.getCount());
		kept.close();

		// the "+" menu: scan, a new group, a meeting (only for area flag 1, as the server answers for an IMS number)
		menu(main, R.id.scan_scan);
		assertEquals(ScanOneScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		menu(main, R.id.add_chat_group);
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(SelectContactsActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("multi", pick.getStringExtra("choice_mode"));
		Preferences.saveAreaFlag(app, 1);
		menu(main, R.id.meeting);
		// The meeting entry starts an activity with is_from_meeting set to true.
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("is_from_meeting", false));
	}

	private void menu(MainTabActivity main, int item) {
		// The popup is opened again for each item; the looper is idled once so the popup is shown
		// before getLatestPopupWindow is read, and once more so the item's click has run.
		main.findViewById(R.id.btn_title_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
