package com.mobile.group.book.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;

import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.database.ApplyDirectoryPackageTest;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.database.SelectedNodeColumn;
import com.mobile.group.book.database.SelectedNodeDao;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: a selected company department is copied into the device contacts under a group named
 * after the company; deleting the copied contacts removes them and the emptied group.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDepartmentsToPhoneTest {

	@Test
	public void selectedDepartmentCopiedThenDeleted() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Context context = activity.getApplicationContext();
		DeviceContactsProvider phone = Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		ApplyDirectoryPackageTest.importCompany(context);
		ContentValues node = new ContentValues();
		node.put(SelectedNodeColumn.DEPT_ID, "10");
		node.put(SelectedNodeColumn.EC_ID, "100");
		node.put(SelectedNodeColumn.STATUS, "0");
		SelectedNodeDao.getInstance(context).insert(node);

		new LocalContactsUtil().asynInBackground(SelectedNodeDao.getInstance(context), GroupDao.getIntance(context),
				ContactsDao.getIntance(context), context.getContentResolver());
		for (int i = 0; i < 200 && (phone.count("raw_contacts") < 2 || DownLoadService.isAsyncData); i++) {
			Thread.sleep(50);
		}
		// the two people of department 10, with their numbers, in the company's group
		assertEquals(2, phone.count("raw_contacts"));
		assertEquals(1, phone.count("groups"));
		assertTrue(ContactsDao.getContactIDFromNumber("13800000001", context) > 0);
		assertTrue(ContactsDao.getContactIDFromNumber("13800000002", context) > 0);
		assertEquals(0, ContactsDao.getContactIDFromNumber("13800000003", context));

		final List<String> status = new ArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				status.add(msg.what + " " + msg.getData().getString("status"));
			}
		};
		new DelAsynedPersonThread(activity, handler).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[605 start, 605 complete]", status.toString());
		assertEquals(0, phone.count("raw_contacts"));
		assertEquals(0, phone.count("data"));
		assertEquals(0, phone.count("groups"));
	}
}
