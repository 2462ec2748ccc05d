/*
 * Drives the dialer tab through DialerTab, which starts the server, registers the providers,
 * imports the company, logs in and builds the main screen. Each test calls start() and open(),
 * with stop() in finally so the server stops even when an assertion fails. Clicks go through the
 * fragment's views, and results are read from the activities it starts. The loops over
 * getNextStartedActivity skip earlier started intents until the wanted one appears. Lists load
 * asynchronously, so DialerTab.idleUntil pumps the main looper until the expected row shows.
 */
package com.mobile.group.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ListView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.activity.AddLoacalPersonActivity;
import com.mobile.group.book.voip.activity.CallActivity;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Digits typed on the dialer pad list T9 matches, and the call button calls the number (an
 * empty field the top number of the page, the net-call button the call screen); a number with no
 * match is offered as a new contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class DialerPadTest {

	@Test
	public void typedDigitsMatchAndCall() throws Exception {
		DialerTab.start();
		try {
			DialerTabFragment dialer = DialerTab.open();
			// These eleven keys spell 13800000001, the TERMINAL_ID of person 1001 in the imported
			// company.
			for (int id : new int[]{R.id.one, R.id.three, R.id.eight, R.id.zero, R.id.zero, R.id.zero, R.id.zero, R.id.zero, R.id.zero, R.id.zero, R.id.one}) {
				dialer.getView().findViewById(id).performClick();
			}
			// the pad's match list (the pages hold lists of the same id)
			final ListView list = ReflectionHelpers.getField(dialer, "mListView");
			// idleUntil returns the condition's last value, so assertTrue fails if 30 seconds pass
			// without the whole number's match.
			assertTrue(DialerTab.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					// each digit queues its own query: wait for the whole number's result
					return list.getAdapter().getCount() > 0
							&& "张三".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
				}
			}));
			@SuppressWarnings("unchecked")
			Map<String, Object> first = (Map<String, Object>) list.getAdapter().getItem(0);
			assertEquals("张三", first.get("name"));

			EditText input = (EditText) dialer.getView().findViewById(R.id.dial_input_numer_TXT);
			// The field holds the typed digits until the call button is pressed.
			assertEquals("13800000001", input.getText().toString());
			dialer.getView().findViewById(R.id.call_btn).performClick();
			Intent call = shadowOf(dialer.getActivity()).getNextStartedActivity();
			// Skips any earlier started intents until the one with ACTION_CALL.
			while (!Intent.ACTION_CALL.equals(call.getAction())) {
				call = shadowOf(dialer.getActivity()).getNextStartedActivity();
			}
			assertEquals("tel:13800000001", call.getDataString());
			// Placing the call clears the input field.
			assertEquals("", input.getText().toString());
		} finally {
			DialerTab.stop();
		}
	}
	@Test
	public void unknownNumberOffersAddContact() throws Exception {
		DialerTab.start();
		try {
			DialerTabFragment dialer = DialerTab.open();
			// 99776 is not the number of any person in the imported company, so the pad has no
			// match for it.
			for (int id : new int[]{R.id.nine, R.id.nine, R.id.seven, R.id.seven, R.id.six}) {
				dialer.getView().findViewById(id).performClick();
			}
			// an activity the manifest does not declare fails to start, as on a phone
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			// The add button passes the typed digits as the mobile extra.
			dialer.getView().findViewById(R.id.addButton).performClick();
			Intent add = shadowOf(dialer.getActivity()).getNextStartedActivity();
			while (add.getComponent() == null || !add.getComponent().getClassName().equals(AddLoacalPersonActivity.class.getName())) {
				add = shadowOf(dialer.getActivity()).getNextStartedActivity();
			}
			assertEquals("99776", add.getStringExtra("mobile"));
		} finally {
			DialerTab.stop();
		}
	}

	@Test
	public void emptyFieldCallsTopRecentNumber() throws Exception {
		DialerTab.start();
		try {
			// One missed call five minutes ago, the only call-log row this test adds, to a number
			// no imported person has.
			DialerTab.call("02566668888", 5, CallLog.Calls.MISSED_TYPE);
			final DialerTabFragment dialer = DialerTab.open();
			// Waits until the recent page, the first child fragment, has T9 rows; its result is
			// not asserted.
			DialerTab.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ((DialerRecentFragment) dialer.getChildFragmentManager().getFragments().get(0)).mT9Adapter.getCount() > 0;
				}
			});
			// The input field is empty, so the call goes to the number at the top of the recent
			// page.
			dialer.getView().findViewById(R.id.call_btn).performClick();
			Intent call = shadowOf(dialer.getActivity()).getNextStartedActivity();
			while (!Intent.ACTION_CALL.equals(call.getAction())) {
				call = shadowOf(dialer.getActivity()).getNextStartedActivity();
			}
			assertEquals("tel:02566668888", call.getDataString());
		} finally {
			DialerTab.stop();
		}
	}
	@Test
	public void netCallOpensCallScreenWithThePerson() throws Exception {
		DialerTab.start();
		try {
			// the user's area offers net calls
			Preferences.saveAreaFlag(RuntimeEnvironment.getApplication(), 1);
			DialerTabFragment dialer = DialerTab.open();
			((EditText) dialer.getView().findViewById(R.id.dial_input_numer_TXT)).setText("13800000001");
			dialer.getView().findViewById(R.id.call_btn_2).performClick();
			Intent call = shadowOf(dialer.getActivity()).getNextStartedActivity();
			while (call.getComponent() == null || !call.getComponent().getClassName().equals(CallActivity.class.getName())) {
				call = shadowOf(dialer.getActivity()).getNextStartedActivity();
			}
			// The call screen gets the number together with the name and id of person 1001, whose
			// TERMINAL_ID it is.
			assertEquals("13800000001", call.getStringExtra("tel"));
			assertEquals("张三", call.getStringExtra("name"));
			assertEquals("1001", call.getStringExtra("person_id"));
		} finally {
			DialerTab.stop();
		}
	}
}
