/*
 * Fills the data table of PhoneBookProvider with name and phone rows, then checks what
 * PersonalInfoLoader returns and how LocalContactsAdapter shows it. The loader's result is a list
 * whose first element is the people list. A second element, mapping contact_id to Bitmap, appears
 * once a photo row exists. The adapter puts an extra row at position 0 that opens the public
 * numbers screen, so contact i sits at position i + 1. Rows are inserted straight into
 * PhoneBookProvider.db, which setupContentProvider must create first.
 */
package com.mobile.group.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.mobile.group.book.activity.ContactsPublicActivity;
import com.mobile.group.book.adapter.LocalContactsAdapter;
import com.mobile.group.book.PhoneBookProvider;
import com.mobile.group.book.bean.PersonalInformation;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device contacts of the contacts tab, one entry per contact in sort_key_alt order, with
 * the photos by contact_id, listed after the public-numbers row.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceContactsListTest {

	/**
	 * Every row of one contact carries the same sort_key_alt, which sets the order people come
	 * back in; data13 holds the phone label and is null on name rows.
	 */
	private static void row(String contactId, String mimetype, String data1, String data13, String sortKey) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contactId);
		v.put("mimetype", mimetype);
		v.put("data1", data1);
		v.put("data13", data13);
		v.put("sort_key_alt", sortKey);
		PhoneBookProvider.db.insert("data", null, v);
	}

	@Test
	public void contactsComeSortedWithIndexAndPhotos() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Must run before row(), since rows go through the provider's static db.
		Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
		String name = "vnd.android.cursor.item/name", phone = "vnd.android.cursor.item/phone_v2";
		// The sort keys li si, wang wu and zhang san give contact order 1, 3, 2, whatever order
		// the rows are inserted in.
		row("2", name, "张三", null, "zhang san");
		row("2", phone, "13800000002", "手机", "zhang san");
		row("1", name, "李四", null, "li si");
		// A phone row with a null label is still kept: this number is returned for contact 1.
		row("1", phone, "13800000001", null, "li si");
		// a phone saved under another label is left out
		row("3", name, "王五", null, "wang wu");
		row("3", phone, "02566668888", "单位", "wang wu");

		PersonalInfoLoader loader = new PersonalInfoLoader(context, context.getContentResolver());
		List<Object> result = loader.loadInBackground();
		// Without a photo row the result holds only the people list.
		assertEquals(1, result.size());
		@SuppressWarnings("unchecked")
		List<PersonalInformation> people = (List<PersonalInformation>) result.get(0);
		assertEquals(3, people.size());
		assertEquals("李四", people.get(0).getName());
		assertEquals("13800000001", people.get(0).getPhone());
		assertEquals("1", people.get(0).getContactId());
		assertEquals("王五", people.get(1).getName());
		// The contact whose only phone has the other label is listed, but with no phone.
		assertEquals(null, people.get(1).getPhone());
		assertEquals("张三", people.get(2).getName());

		// the tab's list: the public numbers first, which opens their screen, then the contacts
		Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
		LocalContactsAdapter adapter = new LocalContactsAdapter(tab, result);
		ListView list = new ListView(tab);
		// Three people plus the public-numbers row.
		assertEquals(4, adapter.getCount());
		// Position 0 is the public-numbers row; clicking its view starts their screen.
		adapter.getView(0, null, list).performClick();
		assertEquals(ContactsPublicActivity.class.getName(),
				shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		// Position 1 is the first person, read through the holder stored as the row view's tag.
		LocalContactsAdapter.ViewHolder first = (LocalContactsAdapter.ViewHolder) adapter.getView(1, null, list).getTag();
		assertEquals("李四", first.name.getText().toString());
		assertEquals("13800000001", first.phone.getText().toString());

		// with a photo row, element 1 maps contact_id to its picture
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 PNG is enough, since only the presence of a decoded bitmap for contact 2 is
		// checked.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues v = new ContentValues();
		v.put("contact_id", "2");
		v.put("mimetype", "vnd.android.cursor.item/photo");
		v.put("data15", png.toByteArray());
		PhoneBookProvider.db.insert("data", null, v);
		// A fresh loader reads the table again, now including the photo row.
		result = new PersonalInfoLoader(context, context.getContentResolver()).loadInBackground();
		assertEquals(2, result.size());
		@SuppressWarnings("unchecked")
		Map<String, Bitmap> photos = (Map<String, Bitmap>) result.get(1);
		assertTrue(photos.get("2") != null);
		// Only contact 2 has a photo row, so the map holds one entry.
		assertEquals(1, photos.size());
	}
}
