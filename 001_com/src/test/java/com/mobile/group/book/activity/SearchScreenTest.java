/*
 * Types into SearchActivity's input and checks its three result sections: device contacts, company
 * people and public numbers. The test puts the data in place first: thirteen device contacts
 * through PhoneBookProvider, the company directory through CompanyDrillDownTest and the public
 * numbers through PublicNumbersTest. Each section is a ListView that is hidden when it has no
 * matches. A clicked row starts the detail screen for its kind, and the device section's footer
 * starts SearchMoreActivity.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mobile.group.book.PhoneBookProvider;
import com.mobile.group.book.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Typed text finds device contacts, company people and public numbers, ten of each; the
 * footer opens all of one kind; no text shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

	/**
	 * Sets the text, then advances the main looper's clock by 500 ms, so search work posted with a
	 * delay up to that long runs before the lists are read.
	 */
	static void type(SearchActivity activity, String text) {
		((EditText) activity.findViewById(R.id.search_input)).setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static ListView list(android.app.Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** Rows of a section, its footer left out. */
	static int rows(ListView list) {
		// A section showing ten matches plus a footer has an adapter count of eleven, so this
		// gives ten.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void textFindsEachKindAndMoreOpensAll() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
		// The names run from 客户1 to 客户12, and the numbers are built by concatenation: for i = 1,
		// "1370000" + "1001" gives 13700001001.
		for (int i = 1; i <= 12; i++) {
			PhoneBookProvider.addContact("客户" + i, "1370000" + (1000 + i));
		}
		// The returned id is what the device-contact detail intent must carry.
		long zhou = PhoneBookProvider.addContact("周小明", "13712345678");
		CompanyDrillDownTest.importDirectory(context);
		PublicNumbersTest.buildPublic(context);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();

		// a name: the device contact and the company person, no public number
		type(activity, "周");
		ListView person = list(activity, R.id.person_list), company = list(activity, R.id.company_list),
				pub = list(activity, R.id.public_list);
		assertEquals(View.VISIBLE, person.getVisibility());
		assertEquals(1, rows(person));
		assertEquals(View.VISIBLE, company.getVisibility());
		assertEquals(1, rows(company));
		assertEquals(View.GONE, pub.getVisibility());
		click(company, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2001", detail.getStringExtra("id"));
		click(person, 0);
		detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocalContactsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(String.valueOf(zhou), detail.getStringExtra("id"));

		// pinyin initials find the company person; digits find the public numbers
		type(activity, "zy");
		assertEquals(1, rows(company));
		type(activity, "100");
		assertEquals(View.VISIBLE, pub.getVisibility());
		assertEquals(3, rows(pub));
		click(pub, 0);
		assertEquals(PublicContactsDetailActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// twelve device contacts: ten shown, the footer opens all of them
		type(activity, "客户");
		assertEquals(10, rows(person));
		// With ten rows at positions 0 to 9, position 10 is the footer; its intent carries "type"
		// 0 for the device section.
		click(person, 10);
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchMoreActivity.class.getName(), more.getComponent().getClassName());
		assertEquals(0, more.getIntExtra("type", -1));
		SearchMoreActivity all = Robolectric.buildActivity(SearchMoreActivity.class, more).setup().get();
		ListView allList = list(all, R.id.search_list);
		// SearchMoreActivity fills its list in the background, so this polls for about five
		// seconds, idling the main looper, until rows appear.
		for (int i = 0; i < 500 && allList.getAdapter().getCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(12, allList.getAdapter().getCount());

		// no text: nothing shown
		type(activity, "");
		assertEquals(View.GONE, person.getVisibility());
		assertEquals(View.GONE, company.getVisibility());
		assertEquals(View.GONE, pub.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.seacch_icon).getVisibility());
	}
}
