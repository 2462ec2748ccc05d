/*
 * Drives the public-number screens under Robolectric against the app's real DAOs and views. Each
 * test first fills the public table through buildPublic, which loads only when the DAO reports no
 * data, so SearchScreenTest can reuse it too. Rows are found by their shown name through rowOf and
 * clicked through click. The intent each click starts is read off the shadow queue and, where the
 * test goes further, used to build that activity. The tests that save to the phone book register
 * PhoneBookProvider first and then query its static database directly.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.PhoneBookProvider;
import com.mobile.group.book.R;
import com.mobile.group.book.adapter.ContactPublicAdapter;
import com.mobile.group.book.adapter.ContactPublicItemAdapter;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.search.SearchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The public numbers by type with their counts, the numbers of one type, and a number's
 * detail with call, share, save to and remove from the phone book, and favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicNumbersTest {

	/**
	 * The field set-up on the search service comes before readPublic, which is handed that same
	 * service instance; when the table already holds rows, both steps are skipped.
	 */
	static void buildPublic(Context context) {
		PublicContactsDao dao = PublicContactsDao.getIntance(context);
		if (!dao.publicHasData()) {
			SearchService.getInstance(context).initFiled("PUBLIC");
			dao.readPublic(SearchService.getInstance(context));
		}
	}

	/**
	 * Idles the main looper before the lookup, so queued main-thread work, such as the fragment
	 * swap after a click, has run and the list returned is the one now shown.
	 */
	static ListView topList(ContactsPublicActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content))
				.getListView();
	}

	/**
	 * Builds each row fresh with a null convertView and reads the name from its ViewHolder tag;
	 * the first match wins, and an absent name fails the test with an AssertionError carrying that
	 * name.
	 */
	static int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ContactPublicAdapter.ViewHolder row = (ContactPublicAdapter.ViewHolder) list.getAdapter()
					.getView(i, null, list).getTag();
			if (row.name.getText().toString().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void typesNumbersAndDetail() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Registers PhoneBookProvider under the contacts authority so the detail screen's save and
		// remove reach it; numbersOfOneTypeOnTheirOwnScreen leaves this out because it never
		// saves.
		Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
		buildPublic(context);

		// the types with their counts
		ContactsPublicActivity types = Robolectric.buildActivity(ContactsPublicActivity.class).setup().get();
		ListView root = topList(types);
		assertEquals(4, root.getAdapter().getCount());
		// Found by name, not by position; its count text "3家" agrees with the three rows the
		// type's own list holds after the click.
		int banks = rowOf(root, "银行");
		assertEquals("3家", ((ContactPublicAdapter.ViewHolder) root.getAdapter().getView(banks, null, root).getTag())
				.count.getText().toString());

		// one type: its numbers, with a breadcrumb
		click(root, banks);
		ListView bankList = topList(types);
		assertEquals(3, bankList.getAdapter().getCount());
		// The breadcrumb is the first child of R.id.container and carries the chosen type's name.
		assertEquals("银行", ((TextView) ((LinearLayout) types.findViewById(R.id.container)).getChildAt(0)).getText()
				.toString());
		int icbc = rowOf(bankList, "工商银行客服");
		click(bankList, icbc);
		// getNextStartedActivity takes the intent off the queue; it is kept to build both detail
		// screens later.
		Intent detailIntent = shadowOf(types).getNextStartedActivity();
		assertEquals(PublicContactsDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

		// Back: to the types, then the screen closes
		types.onBackPressed();
		// The first back press only goes up one level: the four types return, the breadcrumb is
		// emptied and the activity keeps running; the second press finishes it.
		assertEquals(4, topList(types).getAdapter().getCount());
		assertEquals(0, ((LinearLayout) types.findViewById(R.id.container)).getChildCount());
		assertTrue(!types.isFinishing());
		types.onBackPressed();
		assertTrue(types.isFinishing());

		// the number's detail
		PublicContactsDetailActivity detail = Robolectric.buildActivity(PublicContactsDetailActivity.class,
				detailIntent).setup().get();
		assertEquals("工商银行客服", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		assertEquals("95588", ((TextView) detail.findViewById(R.id.phone)).getText().toString());
		detail.findViewById(R.id.callClick).performClick();
		assertEquals("tel:95588", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.shareToClick).performClick();
		// The share starts a chooser, so the real send intent is read from its EXTRA_INTENT; its
		// text is the name line and the number line joined by the platform line separator.
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("名字:工商银行客服" + System.getProperty("line.separator") + "手机:95588",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// favourite, by number
		TextView common = (TextView) detail.findViewById(R.id.addToCommonContacts);
		detail.findViewById(R.id.addToCommonContactsClick).performClick();
		assertEquals("取消常用联系人", common.getText().toString());
		// The label flips to the cancel text and the DAO then reports the pair "3" and the number
		// as a common contact.
		assertTrue(CommonContactsDao.getIntance(context).isCommonUser("3", "95588"));

		// save to the phone book; a second visit offers removal, which takes it out again
		TextView save = (TextView) detail.findViewById(R.id.saveToLocal);
		assertEquals("保存名片", save.getText().toString());
		detail.findViewById(R.id.saveToLocalClick).performClick();
		assertEquals("从手机移除", save.getText().toString());
		// A second screen built from the same intent reads the state afresh, so the saved and
		// favourite labels prove the state was stored and not just kept in the first screen's
		// views.
		PublicContactsDetailActivity again = Robolectric.buildActivity(PublicContactsDetailActivity.class,
				detailIntent).setup().get();
		TextView saveAgain = (TextView) again.findViewById(R.id.saveToLocal);
		assertEquals("从手机移除", saveAgain.getText().toString());
		assertEquals("取消常用联系人", ((TextView) again.findViewById(R.id.addToCommonContacts)).getText().toString());
		again.findViewById(R.id.saveToLocalClick).performClick();
		assertEquals("保存名片", saveAgain.getText().toString());
		// Zero rows in the provider's data table with data1 equal to the number shows that the
		// removal deleted the stored number and did not only flip the label.
		Cursor left = PhoneBookProvider.db.rawQuery("select * from data where data1 = '95588'", null);
		assertEquals(0, left.getCount());
		left.close();
	}

	@Test
	public void numbersOfOneTypeOnTheirOwnScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		buildPublic(context);
		Intent intent = new Intent(context, ContactPublicChildActivity.class);
		intent.putExtra("TYPE", "紧急求助");
		ContactPublicChildActivity activity = Robolectric.buildActivity(ContactPublicChildActivity.class, intent)
				.setup().get();
		assertEquals("紧急求助", ((TextView) activity.findViewById(R.id.displayName)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.person_list);
		// The adapter arrives after background loading. This polls up to 500 times at 10 ms each,
		// about five seconds, and idles the main looper each round; a list still without an
		// adapter fails at the count check.
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(4, list.getAdapter().getCount());
		ContactPublicItemAdapter.ViewHolder first = (ContactPublicItemAdapter.ViewHolder) list.getAdapter()
				.getView(0, null, list).getTag();
		assertEquals("匪警", first.name.getText().toString());
		assertEquals("110", first.phone.getText().toString());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(PublicContactsDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent's "_id" extra resolves through queryPublicDetail to the stored row
		// with NUMBER 110, tying the clicked row to the table.
		Cursor row = PublicContactsDao.getIntance(context).queryPublicDetail(detail.getStringExtra("_id"));
		assertTrue(row.moveToFirst());
		assertEquals("110", row.getString(row.getColumnIndex("NUMBER")));
		row.close();
	}

	@Test
	public void groupedNumberIsFoundAgainAfterSaving() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
		buildPublic(context);
		// Adds a ten-digit number straight into T_EC_PUBLIC through the helper's writable
		// database, bypassing readPublic.
		ContactsDbHelper.getInstance(context).getWritableDatabase(NDKInterface.gettk1()).execSQL(
				"insert into T_EC_PUBLIC (NAME, NUMBER, TYPE) values (?, ?, ?)",
				new Object[] { "航空服务热线", "4006695539", "便民服务" });
		Intent intent = new Intent(context, PublicContactsDetailActivity.class);
		intent.putExtra("_id", "");
		intent.putExtra("number", "4006695539");
		PublicContactsDetailActivity detail = Robolectric.buildActivity(PublicContactsDetailActivity.class, intent)
				.setup().get();
		// shown in groups, saved as plain digits, so the next visit knows it is saved
		assertEquals("400 669 5539", ((TextView) detail.findViewById(R.id.phone)).getText().toString());
		// Worked case: 4006695539 is shown as 400 669 5539, in groups of three, three and four.
		// Saving has to keep the ten plain digits so that the next screen built from this intent
		// matches it and offers removal.
		detail.findViewById(R.id.saveToLocalClick).performClick();
		PublicContactsDetailActivity again = Robolectric.buildActivity(PublicContactsDetailActivity.class, intent)
				.setup().get();
		assertEquals("从手机移除", ((TextView) again.findViewById(R.id.saveToLocal)).getText().toString());
	}
}
