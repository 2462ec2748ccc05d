/*
 * Follows a stranger's missed call from its recent-calls row to DialogStrangeNumberActivity, then
 * checks that screen's two actions. The call button must start a tel: intent for the number. The
 * save button's second menu entry must open AddLoacalPersonActivity with the number as its mobile
 * extra. Started activities are only recorded by Robolectric's shadows, not launched, so the
 * stranger screen is built by hand from the recorded intent.
 */
package com.mobile.group.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.activity.AddLoacalPersonActivity;
import com.mobile.group.book.activity.DialogStrangeNumberActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A stranger's row of the recent calls opens the stranger screen, which calls the number or
 * saves it as a new contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class StrangerNumberTest {

	@Test
	public void strangerRowOpensCallAndSave() throws Exception {
		DialerTab.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			DialerTab.call("02566668888", 20, CallLog.Calls.MISSED_TYPE);
			DialerTabFragment dialer = DialerTab.open();
			final DialerRecentFragment all = (DialerRecentFragment) dialer.getChildFragmentManager().getFragments().get(0);
			DialerTab.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return all.mT9Adapter.getCount() > 0;
				}
			});
			// list positions count the pull header first
			all.onItemClick(null, null, 1, 1);
			// getNextStartedActivity removes the recorded intent from the shadow's queue; the same
			// intent is then used to build the stranger screen with its extras.
			Intent stranger = shadowOf(app).getNextStartedActivity();
			assertEquals(DialogStrangeNumberActivity.class.getName(), stranger.getComponent().getClassName());

			DialogStrangeNumberActivity screen = Robolectric.buildActivity(DialogStrangeNumberActivity.class, stranger).setup().get();
			// The phone field shows exactly the number carried in the intent.
			assertEquals("02566668888", ((TextView) screen.findViewById(R.id.phone)).getText().toString());
			screen.findViewById(R.id.callClick).performClick();
			// The call intent is read from the screen's own shadow, because the screen starts that
			// activity itself.
			assertEquals("tel:02566668888", shadowOf(screen).getNextStartedActivity().getDataString());
			screen.findViewById(R.id.saveToLocalClick).performClick();
			// the menu: save to an existing contact, new contact
			ListView menu = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
			// Index 1 is the new-contact entry, after the existing-contact entry at 0.
			menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
			Intent add = shadowOf(screen).getNextStartedActivity();
			assertEquals(AddLoacalPersonActivity.class.getName(), add.getComponent().getClassName());
			// The number is passed on as the mobile extra, so the add screen receives it.
			assertEquals("02566668888", add.getStringExtra("mobile"));
		} finally {
			DialerTab.stop();
		}
	}
}
