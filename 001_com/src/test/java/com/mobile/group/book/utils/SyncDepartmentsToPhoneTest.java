/*
 * Robolectric tests that import a test company, select its department 10 and run
 * LocalContactsUtil's background copy into a DeviceContactsProvider registered under the contacts
 * authority. copyDepartment10 is the setup both tests share; because the copy does not finish
 * before asynInBackground returns, it polls the provider's row count and
 * DownLoadService.isAsyncData. The first test then runs DelAsynedPersonThread and checks the
 * messages it posts and that the contacts, data and groups tables end empty. The second edits a
 * copied contact on the phone, applies an update package and reruns the copy, expecting the new
 * duty to reach the phone.
 */
package com.mobile.group.book.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.AddLoacalPersonActivity;
import com.mobile.group.book.database.ApplyDirectoryPackageTest;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.database.SelectedNodeColumn;
import com.mobile.group.book.database.SelectedNodeDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A selected company department is copied into the device contacts under a group named
 * after the company; deleting the copied contacts removes them and the emptied group.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDepartmentsToPhoneTest {

	/** the test company imported, its department 10 selected and copied to the phone */
	private static void copyDepartment10(Context context, DeviceContactsProvider phone) throws Exception {
		// The company must be imported before the selection row is added, because the copy reads
		// department 10's people from it.
		ApplyDirectoryPackageTest.importCompany(context);
		ContentValues node = new ContentValues();
		// The selection row names department 10 of enterprise 100, the company imported above,
		// with STATUS "0".
		node.put(SelectedNodeColumn.DEPT_ID, "10");
		node.put(SelectedNodeColumn.EC_ID, "100");
		node.put(SelectedNodeColumn.STATUS, "0");
		SelectedNodeDao.getInstance(context).insert(node);

		new LocalContactsUtil().asynInBackground(SelectedNodeDao.getInstance(context), GroupDao.getIntance(context),
				ContactsDao.getIntance(context), context.getContentResolver());
		// The loop polls at most 200 times, 50 ms apart (10 s). It stops once two raw contacts
		// exist and isAsyncData is false, and it does not fail on a timeout, which leaves that to
		// the caller's assertions.
		for (int i = 0; i < 200 && (phone.count("raw_contacts") < 2 || DownLoadService.isAsyncData); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void selectedDepartmentCopiedThenDeleted() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Context context = activity.getApplicationContext();
		// Registering the provider under ContactsContract.AUTHORITY sends the app's
		// ContentResolver calls for contacts to this in-memory provider.
		DeviceContactsProvider phone = Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		copyDepartment10(context, phone);
		// the two people of department 10, with their numbers, in the company's group
		assertEquals(2, phone.count("raw_contacts"));
		assertEquals(1, phone.count("groups"));
		assertTrue(ContactsDao.getContactIDFromNumber("13800000001", context) > 0);
		assertTrue(ContactsDao.getContactIDFromNumber("13800000002", context) > 0);
		// 13800000003 is not in department 10, so the lookup gives 0.
		assertEquals(0, ContactsDao.getContactIDFromNumber("13800000003", context));

		final List<String> status = new ArrayList<String>();
		// Messages are queued on the main looper and only reach this handler when the looper is
		// idled below.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				status.add(msg.what + " " + msg.getData().getString("status"));
			}
		};
		// run() is called directly, so the deletion runs on the test thread and is finished on
		// return; only the message delivery waits.
		new DelAsynedPersonThread(activity, handler).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[605 start, 605 complete]", status.toString());
		assertEquals(0, phone.count("raw_contacts"));
		assertEquals(0, phone.count("data"));
		assertEquals(0, phone.count("groups"));
	}

	@Test
	public void contactEditedOnPhoneStillUpdatedBySync() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Context context = activity.getApplicationContext();
		DeviceContactsProvider phone = Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		copyDepartment10(context, phone);
		long contactId = ContactsDao.getContactIDFromNumber("13800000001", context);
		// The duty is read from the Organization row through duty().
		assertEquals("经理", duty(phone, contactId));

		// the user adds an email to 张三 on the phone, then the company makes him 总监
		Intent edit = new Intent(context, AddLoacalPersonActivity.class);
		edit.putExtra("id", String.valueOf(contactId));
		AddLoacalPersonActivity form = Robolectric.buildActivity(AddLoacalPersonActivity.class, edit).setup().get();
		((EditText) form.findViewById(R.id.email)).setText("zhangsan@example.com");
		form.findViewById(R.id.add_local_person_ok).performClick();
		// The form reports a failed save through isSaveSuccess, so a false here means the edit
		// never reached the phone.
		assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("isSaveSuccess", false));
		// The package holds one update line that sets DUTY of record 1001 to 总监. readFileExeSQL
		// applies it as version "2" of enterprise "100".
		File update = ApplyDirectoryPackageTest.writePackage(context, "100-2.txt", "U|T_EC_ADDR|ID=1001|DUTY=总监");
		ContactsDao.getIntance(context).readFileExeSQL(update, "2", "100", "测试公司", update.length());

		new LocalContactsUtil().asynInBackground(SelectedNodeDao.getInstance(context), GroupDao.getIntance(context),
				ContactsDao.getIntance(context), context.getContentResolver());
		// The copy is polled up to 600 times, 50 ms apart (30 s), until the new duty appears.
		for (int i = 0; i < 600 && !"总监".equals(duty(phone, contactId)); i++) {
			Thread.sleep(50);
		}
		assertEquals("总监", duty(phone, contactId));
		// Still two raw contacts, so the sync changed the edited contact instead of adding a
		// second one.
		assertEquals(2, phone.count("raw_contacts"));
	}

	private static String duty(DeviceContactsProvider phone, long contactId) {
		// The query reads column data13 of the contact's Organization data row.
		Cursor cursor = phone.query(ContactsContract.Data.CONTENT_URI, new String[]{"data13"}, "contact_id = ? and mimetype = ?",
				new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
		// The result is null when the contact has no Organization row.
		String duty = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return duty;
	}
}
