/*
 * Opens ChatMemberDetailFragmentActivity for one directory person under Robolectric. Before that,
 * it registers PhoneBookProvider for the contacts authority, imports the directory through
 * CompanyDrillDownTest.importDirectory, and saves a different number as the logged-in user. It
 * checks that the first fragment is a ContactsDetailFragment showing the person's name, duty and
 * short number. It then checks that the phone row dials the mobile number and that, with launch
 * mode 1, the chat button finishes the activity with result code 1889.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.mobile.group.book.PhoneBookProvider;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.fragment.ContactsDetailFragment;
import com.mobile.group.book.ott.activity.ChatMemberDetailFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * In the member pager: a company person's page shows the same detail; opened from a chat
 * (launch mode 1), "chat" hands result 1889 back instead of starting a new chat.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberPagerDetailTest {

	@Test
	public void companyPageInTheMemberPager() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Registered first, so that both the import and the activity reach PhoneBookProvider
		// through the com.android.contacts authority.
		Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
		CompanyDrillDownTest.importDirectory(context);
		// The logged-in user, 13900000002, is not the person shown, 13900000001.
		Preferences.saveLoginInfo(context, "13900000002", "1234", "token");
		Intent intent = new Intent(context, ChatMemberDetailFragmentActivity.class);
		// The extra carries the number and, after a comma, a second field, here 1.
		intent.putExtra("phone", "13900000001,1");
		intent.putExtra("launchmode", 1);
		ChatMemberDetailFragmentActivity activity = Robolectric.buildActivity(ChatMemberDetailFragmentActivity.class,
				intent).setup().get();
		// Lets the fragment finish filling its views before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
		assertTrue(page instanceof ContactsDetailFragment);
		assertEquals("周一", ((TextView) page.getView().findViewById(R.id.name)).getText().toString());
		assertEquals("总经理", ((TextView) page.getView().findViewById(R.id.duty)).getText().toString());
		assertEquals("6001", ((TextView) page.getView().findViewById(R.id.shortPhone)).getText().toString());

		page.getView().findViewById(R.id.phoneContainer).performClick();
		// The dial intent's data is a tel: URI made from the mobile number, not from the short
		// number 6001.
		assertEquals("tel:13900000001", shadowOf(activity).getNextStartedActivity().getDataString());
		page.getView().findViewById(R.id.add_chat).performClick();
		assertTrue(activity.isFinishing());
		// Finishing with this result code is how the page answers the chat screen that opened it
		// in launch mode 1.
		assertEquals(1889, shadowOf(activity).getResultCode());
	}
}
