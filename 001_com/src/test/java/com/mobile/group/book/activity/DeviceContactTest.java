/*
 * Checks AddLoacalPersonActivity and LocalContactsDetailActivity against the phone contacts that
 * DialerTab.start sets up as DialerTab.phone. Each test stops it in a finally block, so a failing
 * assertion does not leave it running. The first test saves a new contact from extras, reads its
 * contact_id from raw_contacts and opens the detail screen with that id. It then reopens the form
 * with the id and an extraMobile and checks that one raw contact now holds three numbers. The
 * second test adds a contact with a note directly, edits only its email and checks that the note
 * survives.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.fragment.DialerTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A new device contact saved from the add screen, with its numbers, shows on the device
 * contact's detail screen; editing it adds a number to the same contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class DeviceContactTest {

	@Test
	public void addedContactShowsInDetail() throws Exception {
		// DialerTab.start runs before any activity, so the forms below write into DialerTab.phone;
		// the finally block undoes it.
		DialerTab.start();
		try {
			Intent add = new Intent(RuntimeEnvironment.getApplication(), AddLoacalPersonActivity.class);
			add.putExtra("name", "李四");
			add.putExtra("mobile", "13900000008");
			add.putExtra("shortNumber", "6008");
			add.putExtra("company", "测试公司");
			add.putExtra("duty", "工程师");
			AddLoacalPersonActivity form = Robolectric.buildActivity(AddLoacalPersonActivity.class, add).setup().get();
			// Saving with the ok button sets RESULT_OK and an isSaveSuccess extra on the result
			// intent.
			form.findViewById(R.id.add_local_person_ok).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
			assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("isSaveSuccess", false));
			// A fresh save leaves exactly one raw contact; its contact_id is the id that both
			// screens take.
			Cursor raw = DialerTab.phone.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
			assertEquals(1, raw.getCount());
			raw.moveToFirst();
			String contactId = raw.getString(raw.getColumnIndex("contact_id"));
			raw.close();

			Intent detail = new Intent(RuntimeEnvironment.getApplication(), LocalContactsDetailActivity.class);
			detail.putExtra("id", contactId);
			LocalContactsDetailActivity screen = Robolectric.buildActivity(LocalContactsDetailActivity.class, detail).setup().get();
			assertEquals("李四", ((TextView) screen.findViewById(R.id.name)).getText().toString());
			assertEquals("13900000008", ((TextView) screen.findViewById(R.id.phone)).getText().toString());
			// The short number from the shortNumber extra shows in its own field on the detail
			// screen.
			assertEquals("6008", ((TextView) screen.findViewById(R.id.shortPhone)).getText().toString());
			assertEquals("工程师", ((TextView) screen.findViewById(R.id.duty)).getText().toString());

			// editing it with a second mobile (as "save to an existing contact" does) keeps one contact
			Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddLoacalPersonActivity.class);
			// With an id extra the form loads the existing contact, as its name field shows, and
			// extraMobile adds a number to it.
			edit.putExtra("id", contactId);
			edit.putExtra("extraMobile", "13900000009");
			form = Robolectric.buildActivity(AddLoacalPersonActivity.class, edit).setup().get();
			assertEquals("李四", ((TextView) form.findViewById(R.id.name)).getText().toString());
			form.findViewById(R.id.add_local_person_ok).performClick();
			assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("isSaveSuccess", false));
			Cursor phones = DialerTab.phone.query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"},
					"contact_id = ? and mimetype = ?", new String[]{contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, "data1");
			StringBuilder numbers = new StringBuilder();
			while (phones.moveToNext()) {
				numbers.append(phones.getString(0)).append(' ');
			}
			phones.close();
			// Three phone rows (both mobiles and the short number) and still one raw contact: the
			// edit added to the contact instead of creating another.
			assertEquals("13900000008 13900000009 6008 ", numbers.toString());
			assertEquals(1, DialerTab.phone.count("raw_contacts"));
		} finally {
			DialerTab.stop();
		}
	}

	@Test
	public void editingContactKeepsItsNote() throws Exception {
		DialerTab.start();
		try {
			// The returned id serves below both as the note's raw_contact_id and as contact_id in
			// the query, so the query finds the note only if the two ids match in this provider.
			String contactId = String.valueOf(DialerTab.phone.addContact("李四", "13900000008"));
			ContentValues note = new ContentValues();
			note.put("raw_contact_id", contactId);
			note.put("mimetype", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			note.put("data1", "周末请发短信");
			DialerTab.phone.insert(ContactsContract.Data.CONTENT_URI, note);

			Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddLoacalPersonActivity.class);
			edit.putExtra("id", contactId);
			AddLoacalPersonActivity form = Robolectric.buildActivity(AddLoacalPersonActivity.class, edit).setup().get();
			((EditText) form.findViewById(R.id.email)).setText("lisi@example.com");
			form.findViewById(R.id.add_local_person_ok).performClick();
			assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("isSaveSuccess", false));
			Cursor notes = DialerTab.phone.query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"},
					"contact_id = ? and mimetype = ?", new String[]{contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, null);
			// One note row with its text unchanged shows that the save kept the note and did not
			// duplicate it.
			assertEquals(1, notes.getCount());
			notes.moveToFirst();
			assertEquals("周末请发短信", notes.getString(0));
			notes.close();
		} finally {
			DialerTab.stop();
		}
	}
}
