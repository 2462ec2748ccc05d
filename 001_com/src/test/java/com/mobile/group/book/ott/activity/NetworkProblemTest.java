/*
 * Opens NetworkExceptionActivity and taps the right title button, which must start an intent with
 * Settings.ACTION_SETTINGS; it then taps the left button, which must finish the screen.
 */
package com.mobile.group.book.ott.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.mobile.group.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The network-problem screen (NetworkExceptionActivity) leads to the system settings or back.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkProblemTest {

	@Test
	public void networkProblemLeadsToTheSettings() {
		NetworkExceptionActivity screen = Robolectric.buildActivity(NetworkExceptionActivity.class).setup().get();
		screen.findViewById(R.id.btn_title_right_text).performClick();
		// Only the action is checked; no component is named in the intent.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		screen.findViewById(R.id.btn_title_left).performClick();
		assertTrue(screen.isFinishing());
	}
}
