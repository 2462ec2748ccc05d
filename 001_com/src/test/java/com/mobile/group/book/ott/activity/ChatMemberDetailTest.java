/*
 * Drives the member detail screens against the session's server. An unknown number opened in
 * ChatMemberDetailActivity is fetched from the server, shown by name and written to the member
 * table. A later ChatMemberDetailFragmentActivity for that number finds it stored and builds a
 * single ChatMemberDetailFragment page. A number with a comma suffix and no stored member gets one
 * StrangeDetailFragment page that holds only the part before the comma. A last test loads the
 * directory and a two-SIM setting, then checks that the short number opens a card chooser that
 * dials it.
 */
package com.mobile.group.book.ott.activity;

import static com.mobile.group.book.ott.activity.ChatServerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.fragment.ChatMemberDetailFragment;
import com.mobile.group.book.fragment.StrangeDetailFragment;
import com.mobile.group.book.ott.database.ChatMemberDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A member's details — a number the phone does not know is looked up on the server and kept
 * (ChatMemberDetailActivity); the pages of ChatMemberDetailFragmentActivity follow what is known of
 * the number.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMemberDetailTest {

	/**
	 * A new session is built for every test and stopped after it, so the tests share nothing
	 * through this field.
	 */
	private ChatServerSession session;

	@Before
	public void setUp() throws Exception {
		session = new ChatServerSession();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void anUnknownMemberIsLookedUpAndKept() throws Exception {
		// No name is put in the intent, so the name awaited below has to arrive through the server
		// lookup.
		Intent intent = new Intent(session.app, ChatMemberDetailActivity.class).putExtra("phone", "13900000003");
		final ChatMemberDetailActivity detail = Robolectric.buildActivity(ChatMemberDetailActivity.class, intent).setup().get();
		final TextView name = (TextView) detail.findViewById(R.id.name);
		// waitFor keeps checking the condition while background work and the request proceed; the
		// name shows once the reply has been handled.
		waitFor(() -> "王强".equals(name.getText().toString()));
		// The lookup also stored the member: the row exists and holds EC_ID "1001" from the
		// server's reply.
		Cursor member = ChatMemberDao.getIntance(session.app).getPersonInfoByUsers("13900000003");
		assertTrue(member.moveToFirst());
		assertEquals("1001", member.getString(member.getColumnIndex("EC_ID")));
		member.close();

		// the next time the member's page is one of the pager's
		ChatMemberDetailFragmentActivity pages = Robolectric.buildActivity(ChatMemberDetailFragmentActivity.class,
				new Intent(session.app, ChatMemberDetailFragmentActivity.class).putExtra("phone", "13900000003")).setup().get();
		// Idles the main looper so work posted during setup finishes before the pager is read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) pages.findViewById(R.id.pager);
		// The number is now stored, so the pager holds just one page, the member's own detail
		// fragment.
		assertEquals(1, pager.getAdapter().getCount());
		assertTrue((pages.getSupportFragmentManager().getFragments().get(0) instanceof ChatMemberDetailFragment));
		assertEquals("王强", ((TextView) pager.findViewById(R.id.name)).getText().toString());
		assertEquals(0, ((LinearLayout) pages.findViewById(R.id.linearlayout)).getChildCount());
	}

	@Test
	public void aStrangerHasOnePageWithTheNumber() throws Exception {
		ChatMemberDetailFragmentActivity pages = Robolectric.buildActivity(ChatMemberDetailFragmentActivity.class,
				new Intent(session.app, ChatMemberDetailFragmentActivity.class).putExtra("phone", "13912345678,3")
						.putExtra("name", "5678")).setup().get();
		// The "phone" extra carries a suffix after a comma; the stranger page's argument keeps
		// only "13912345678", the part before it.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) pages.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		StrangeDetailFragment page = (StrangeDetailFragment) pages.getSupportFragmentManager().getFragments().get(0);
		assertEquals("13912345678", page.getArguments().getString("phone"));
	}

	@Test
	public void tappingTheShortNumberOffersTheSimCards() throws Exception {
		// Loads the directory so the member has a short number, "6003", to show.
		session.loadDirectory();
		// Stores 1 as the double-SIM status; with it, the tap below opens a popup with an entry
		// for each card.
		Preferences.saveDoubelSimStatus(session.app, 1);
		Intent intent = new Intent(session.app, ChatMemberDetailActivity.class).putExtra("phone", "13900000003");
		ChatMemberDetailActivity detail = Robolectric.buildActivity(ChatMemberDetailActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		TextView shortPhone = (TextView) pager.findViewById(R.id.shortPhone);
		assertEquals("6003", shortPhone.getText().toString());

		// the number itself and the row around it: a choice of SIM cards, which dial the short number
		shortPhone.performClick();
		// The chooser is the application's latest popup window.
		PopupWindow choices = shadowOf(session.app).getLatestPopupWindow();
		choices.getContentView().findViewById(R.id.dianhua1).performClick();
		assertEquals("tel:6003", shadowOf(detail).getNextStartedActivity().getDataString());
		// A tap on the popup's content view closes it, so the opening checked next must come from
		// the row.
		choices.getContentView().performClick();
		assertFalse(choices.isShowing());
		// The container row around the number opens the same popup object again.
		pager.findViewById(R.id.shortNumberContainer).performClick();
		assertTrue(choices.isShowing());
		choices.getContentView().findViewById(R.id.dianhua2).performClick();
		assertEquals("tel:6003", shadowOf(detail).getNextStartedActivity().getDataString());
	}
}
