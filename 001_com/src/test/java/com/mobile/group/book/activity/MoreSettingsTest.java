/*
 * Builds MoreCommonUseActivity and NameCardStyleActivity under Robolectric and taps their
 * controls, checking after each tap both the view state and the value stored in Preferences.
 * Dialogs are reached through ShadowAlertDialog.getLatestAlertDialog, so each click that opens a
 * dialog has to come before its item is chosen. The outgoing-toggle test also sends an
 * outgoing-call broadcast and checks that no service starts once the switch is off.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mobile.group.book.PhoneStateReceiver;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.fragment.NameCardStyleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The screens of the settings: the incoming-card style (NameCardStyleActivity) and the
 * common settings (MoreCommonUseActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {

	@Test
	public void commonSettingsToggleFontAndPeriod() {
		MoreCommonUseActivity activity = Robolectric.buildActivity(MoreCommonUseActivity.class).setup().get();
		// the incoming card is on until switched off
		activity.findViewById(R.id.incoming_toggle).performClick();
		assertFalse(Preferences.isIncomingSwitch(activity));
		assertFalse(activity.findViewById(R.id.incoming_toggle).isSelected());

		activity.findViewById(R.id.setting_font_size).performClick();
		// Item index 2 is the third entry; it is stored as font size 3 and labelled "大".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("大", ((TextView) activity.findViewById(R.id.font_size_text)).getText().toString());
		assertEquals(3, Preferences.getFontSize(activity));

		// update period: custom, third entry = 3 days
		activity.findViewById(R.id.set_async_period).performClick();
		// The first click picks the custom entry of the period list, which opens a second list;
		// the next click picks that list's third entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The period is stored in milliseconds: 3 × 24 × 3600 × 1000 = 259,200,000.
		assertEquals(3 * 24 * 3600 * 1000L, Preferences.getAsyncPeriod(activity));
		assertEquals("3天检查更新", ((TextView) activity.findViewById(R.id.set_async_period_text)).getText().toString());
	}

	@Test
	public void outgoingToggleTurnsTheOutgoingCardOff() {
		MoreCommonUseActivity activity = Robolectric.buildActivity(MoreCommonUseActivity.class).setup().get();
		// The outgoing card starts out switched on.
		assertTrue(activity.findViewById(R.id.outgoing_toggle).isSelected());
		// The click goes to the surrounding layout, and the toggle's selected state follows it.
		activity.findViewById(R.id.outgoing_toggle_layout).performClick();
		assertFalse(Preferences.isOutgoingSwitch(activity));
		assertFalse(activity.findViewById(R.id.outgoing_toggle).isSelected());

		// This static flag is cleared so that a value left by an earlier test cannot decide what
		// the receiver does.
		PhoneStateReceiver.isCardShowing = false;
		activity.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "13800000001"));
		// Idling delivers the broadcast to its receivers before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// null means the outgoing call started no service.
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
	}

	@Test
	public void incomingCardStyleIsSaved() {
		Intent intent = new Intent().putExtra("phone", "13900000001");
		NameCardStyleActivity activity = Robolectric.buildActivity(NameCardStyleActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Each fragment's "position" argument marks its style; only the one at position 1 gets the
		// click on its view v.
		for (NameCardStyleFragment f : activity.fragmentList) {
			if (f.getArguments().getInt("position") == 1) {
				f.v.performClick();
			}
		}
		// Style position 1 is stored as 1, and Preferences turns it into the second style's label.
		assertEquals(1, Preferences.getNameCardStyle(activity));
		// the label the settings screen shows
		assertEquals("样式二", Preferences.getDefaultNameCarde(activity));
	}
}
