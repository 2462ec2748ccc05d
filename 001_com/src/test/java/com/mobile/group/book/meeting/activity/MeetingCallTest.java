/*
 * Logs in through StartSupport before each test and stops the server afterwards. The test picks
 * two people in the picker's meeting mode and follows the intent the picker starts into
 * MeetingCallActivity. It checks what the server created by reading the server's private meetings
 * list through reflection. It then adds a third person through the picker's result and checks the
 * second meeting request. waitForMeetings polls that list and drains the main looper between
 * polls, because the requests finish off the test thread and their results come back to the screen
 * through the looper. MeetingCallActivity.onLineUserSize is static state, checked after each
 * request and again after the screen is destroyed.
 */
package com.mobile.group.book.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.StartSupport;
import com.mobile.group.book.ott.activity.SelectContactsActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * People chosen in the picker's meeting mode go to MeetingCallActivity, which creates the meeting
 * (CREATEMEETING) on the stand-in server; people added through the picker join it, and the picker's
 * limit counts those already in the meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingCallTest {

	private static final String ME = "13900000001";

	private StandInServer server;
	private Application app;

	@Before
	public void logIn() throws Exception {
		server = StartSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		StartSupport.login(server, ME, false);
	}

	@After
	public void stopServer() {
		StartSupport.stopServer(server);
	}

	@Test
	public void chooseCreateAndAdd() throws Exception {
		Intent pick = new Intent(app, SelectContactsActivity.class);
		pick.putExtra("choice_mode", "multi");
		pick.putExtra("is_from_meeting", true);
		Activity picker = Robolectric.buildActivity(SelectContactsActivity.class, pick).setup().get();
		// selectList is a static map on the picker, keyed by phone number. It is filled directly
		// instead of ticking rows, and each entry needs only a "name". The "users" extra below
		// expects name#number pairs joined by commas.
		SelectContactsActivity.selectList.put("13900000003", person("王强"));
		SelectContactsActivity.selectList.put("13900000008", person("孙磊"));
		picker.findViewById(R.id.btn_select_contacts).performClick();
		Intent meeting = shadowOf(picker).getNextStartedActivity();
		assertEquals("王强#13900000003,孙磊#13900000008", meeting.getStringExtra("users"));

		ActivityController<MeetingCallActivity> controller = Robolectric.buildActivity(MeetingCallActivity.class, meeting).setup();
		MeetingCallActivity activity = controller.get();
		waitForMeetings(1);
		assertEquals(Arrays.asList("13900000003", "13900000008"), lastMeeting().get("persons"));
		assertEquals(ME, lastMeeting().get("creator"));
		// The count is static, so it is read from the class rather than the instance and reflects
		// the two invited people.
		assertEquals(2, MeetingCallActivity.onLineUserSize);
		assertEquals("会议已创建，请留意来电", ((TextView) activity.findViewById(R.id.meeting_status)).getText().toString());

		// the picker for more people leaves room for 9 with those already in the meeting (me counted)
		activity.findViewById(R.id.meeting_add_person).performClick();
		// The add-person button starts the picker for a result, so the intent is taken from the
		// pending for-result start.
		Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertTrue(add.getBooleanExtra("is_from_manycall", false));
		Activity adder = Robolectric.buildActivity(SelectContactsActivity.class, add).setup().get();
		SelectContactsActivity.selectList.put("13900000005", person("陈静"));
		((SelectContactsActivity) adder).setButtonText();
		// The map was filled without touching a row, so the label is refreshed by hand before it
		// is read.
		assertEquals("确定2/7", ((Button) adder.findViewById(R.id.btn_select_contacts)).getText().toString());
		adder.findViewById(R.id.btn_select_contacts).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(adder).getResultCode());
		// receiveResult delivers the adder's result intent to the meeting screen the way
		// onActivityResult would, without a real activity stack.
		shadowOf(activity).receiveResult(add, Activity.RESULT_OK, shadowOf(adder).getResultIntent());

		waitForMeetings(2);
		assertEquals(Arrays.asList("13900000003", "13900000008", "13900000005"), lastMeeting().get("persons"));
		assertEquals(3, MeetingCallActivity.onLineUserSize);
		controller.pause().stop().destroy();
		// Destroying the meeting screen brings the static count back to 0, so later screens do not
		// start with a stale value.
		assertEquals(0, MeetingCallActivity.onLineUserSize);
	}

	private static HashMap<String, String> person(String name) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		return map;
	}

	private List<Map<String, Object>> meetings() {
		return ReflectionHelpers.getField(server, "meetings");
	}

	private Map<String, Object> lastMeeting() {
		return meetings().get(meetings().size() - 1);
	}

	private void waitForMeetings(int count) throws InterruptedException {
		// Polls for up to 500 rounds of 10 ms (about 5 seconds), idling the main looper each round
		// so that callbacks posted by a finished request run.
		for (int i = 0; i < 500 && meetings().size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, meetings().size());
		// Once the count is reached, 20 more rounds (about 200 ms) let the activity handle the
		// response, so the status text and online count are settled before the test reads them.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
