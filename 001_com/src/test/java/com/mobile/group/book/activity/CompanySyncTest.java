/*
 * Runs MoreAsynCompanyUserActivity against a MoreServerSession and a DeviceContactsProvider
 * registered under the contacts authority. After the directory loads, the test waits for the
 * tree's two company rows, checks the first one, taps sync and waits for the success toast. The
 * phone then holds six raw contacts in one group, and DownLoadService.isAsyncData is false again.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.R;
import com.mobile.group.book.utils.DeviceContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Copy companies into the device contacts (MoreAsynCompanyUserActivity). The tree lists
 * the user's companies; a checked company is synced, after the data check, into one contacts
 * group of the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanySyncTest {

	private MoreServerSession session;

	@Before
	public void setUp() throws Exception {
		session = new MoreServerSession();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void checkedCompanyGoesIntoThePhone() throws Exception {
		session.loadDirectory();
		// Registered before the activity starts, so the sync writes reach this provider and its
		// row counts can be checked.
		final DeviceContactsProvider phone = Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		MoreAsynCompanyUserActivity activity = Robolectric.buildActivity(MoreAsynCompanyUserActivity.class).setup().get();
		final LinearLayout tree = (LinearLayout) activity.findViewById(R.id.treeContainer);
		// The tree fills asynchronously; two children mean both companies are listed.
		MoreServerSession.waitFor(() -> tree.getChildCount() == 2);

		// company 1001 (six people) checked, then "立即同步到手机"
		((ViewGroup) tree.getChildAt(0)).findViewById(R.id.check_icon).performClick();
		activity.findViewById(R.id.async_to_local).performClick();
		MoreServerSession.waitFor(() -> "联系人同步成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(6, phone.count("raw_contacts"));
		assertEquals(1, phone.count("groups"));
		// isAsyncData back to false shows the sync flag was cleared once the sync finished.
		assertEquals(false, DownLoadService.isAsyncData);
	}
}
