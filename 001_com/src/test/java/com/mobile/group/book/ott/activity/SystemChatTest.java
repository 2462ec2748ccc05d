/*
 * Tests the news list of SystemChatActivity, fed by the push service that setUp starts after
 * logging in and that stop destroys before ending the session. storedNews counts the rows the news
 * query returns. unreadNews reads the unread count of the local group of type "news" and returns
 * -1 when there is no such group. The test pushes two items and opens the list with type 1. It
 * then pushes a third while the list is open, opens that item's detail, and clears the list.
 */
package com.mobile.group.book.ott.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.gopush.ChatService;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.widget.refresh.PullRefreshRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The news the push service stored are listed, newest at the bottom, and marked read; a news
 * pushed while the list is open is added at once; a row opens its detail; "清空" deletes them all.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemChatTest {

	private ChatServerSession session;
	private ServiceController<ChatService> push;

	@Before
	public void logInAndListen() throws Exception {
		session = new ChatServerSession();
		push = session.listen();
	}

	@After
	public void stop() {
		push.destroy();
		session.stop();
	}

	private int storedNews() {
		// Counts the rows and closes the cursor at once, so repeated polling leaves no cursor
		// open.
		Cursor cursor = ChatMessageDao.getIntance(session.app).getSystemChatInfo(0, 100, 1);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	private int unreadNews() {
		for (ChatGroup group : ChatGroupDao.getIntance(session.app).getChatGroupList()) {
			if ("news".equals(group.getGroupType())) {
				return group.getUnReadCount();
			}
		}
		// -1 means no group of type "news" is stored, so it cannot be mistaken for a real count.
		return -1;
	}

	@Test
	public void newsAreListedReadOpenedAndCleared() throws Exception {
		session.server.pushNews("101");
		session.server.pushNews("102");
		// Pushed news is stored apart from the test thread, so the test polls until both rows are
		// there.
		ChatServerSession.waitFor(() -> storedNews() == 2);
		assertEquals(2, unreadNews());

		SystemChatActivity activity = Robolectric.buildActivity(SystemChatActivity.class,
				new Intent(session.app, SystemChatActivity.class).putExtra("type", 1)).setup().get();
		final RecyclerView list = (RecyclerView) ((PullRefreshRecyclerView) activity.findViewById(R.id.data_list)).getRefreshView();
		assertEquals(2, list.getAdapter().getItemCount());
		// Opening the list marks the news read.
		assertEquals(0, unreadNews());
		View newest = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("研发部发布新版通讯助手", ((TextView) newest.findViewById(R.id.title_txt)).getText().toString());

		// pushed while the list is open: added at the bottom and read at once
		session.server.pushNews("103");
		ChatServerSession.waitFor(() -> list.getAdapter().getItemCount() == 3);
		// A new measure and layout pass creates view holders for the row that was just added.
		list.measure(0, 0);
		// A 480 by 1600 area gives room for all three rows.
		list.layout(0, 0, 480, 1600);
		newest = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("市场部签约三家新客户", ((TextView) newest.findViewById(R.id.title_txt)).getText().toString());
		assertEquals(0, unreadNews());

		newest.findViewById(R.id.jump_to_detail).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(SystemChatDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The stored url for the detail id is built from the server address and the news id 103.
		assertEquals("http://" + session.server.address() + "/news/103.html",
				ChatMessageDao.getIntance(session.app).getUrlById(detail.getStringExtra("id")));

		// The clear button sits in the action bar's custom view, and it empties both the adapter
		// and the stored rows.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.btn_title_right_text).performClick();
		assertEquals(0, list.getAdapter().getItemCount());
		assertEquals(0, storedNews());
	}
}
