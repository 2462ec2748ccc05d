/*
 * Runs TimeCount for 3 seconds in 1-second ticks on the paused main looper, checking the view is
 * disabled mid-way and restored afterwards.
 */
package com.mobile.group.book.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "get code" countdown of the login form: disabled with the seconds left, then back.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCodeCountdownTest {

	@Test
	public void countsDownOnTheTextViewAndGivesItBack() {
		TextView getCode = new TextView(RuntimeEnvironment.getApplication());
		getCode.setText("获取验证码");
		// Total of 3000 ms with a tick every 1000 ms.
		new TimeCount(getCode, 3000, 1000).start();

		// After 1.1 s the view is disabled, and its text starts with the seconds left, 1 or 2
		// depending on how the remaining time is rounded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFalse(getCode.isEnabled());
		assertTrue(getCode.getText().toString().startsWith("1秒") || getCode.getText().toString().startsWith("2秒"));

		// Three more seconds passes the 3000 ms end, so the view is enabled again with its
		// original text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(getCode.isEnabled());
		assertEquals("获取验证码", getCode.getText().toString());
	}
}
