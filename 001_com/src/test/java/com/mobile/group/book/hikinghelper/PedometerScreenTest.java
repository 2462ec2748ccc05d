/*
 * Builds HikingHelperFragmentActivity and checks that the two title buttons show one of
 * StepsFragment and GameFragment and hide the other. The send-message flag flips along with them.
 * The right button opens HikingSettingActivity for a result, and a returned result refreshes the
 * goal shown on the steps page. The left button finishes the activity. setUp nulls the database
 * singletons so that they are created with this test's application.
 */
package com.mobile.group.book.hikinghelper;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.hikinghelper.database.DailyStepsDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pedometer screen opens, its two segments switch, close and settings work. */
@RunWith(RobolectricTestRunner.class)
public class PedometerScreenTest {

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(ContactsDbHelper.class, "uniqueInstance", null);
		ReflectionHelpers.setStaticField(DailyStepsDao.class, "dao", null);
	}

	@Test
	public void segmentsSwitchAndTitleButtonsWork() {
		HikingHelperFragmentActivity activity = Robolectric.buildActivity(HikingHelperFragmentActivity.class).setup().get();
		Fragment steps = null;
		Fragment game = null;
		// Both fragments stay in the manager and are only shown or hidden, so each can be found
		// even while hidden.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof StepsFragment) steps = f;
			if (f instanceof GameFragment) game = f;
		}
		assertFalse(steps.isHidden());
		assertTrue(game.isHidden());
		// The send-message flag is true while the steps page is shown and false while the game
		// page is shown.
		assertTrue(Preferences.getSendMessageStatus(activity));

		activity.findViewById(R.id.btn_title_game).performClick();
		// Fragment transactions are committed asynchronously, so the main looper must be idled
		// before the hidden states change.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(steps.isHidden());
		assertFalse(game.isHidden());
		assertFalse(Preferences.getSendMessageStatus(activity));

		activity.findViewById(R.id.btn_title_steps).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(steps.isHidden());
		assertTrue(game.isHidden());
		assertTrue(Preferences.getSendMessageStatus(activity));

		activity.findViewById(R.id.btn_title_right).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(HikingSettingActivity.class.getName(), started.intent.getComponent().getClassName());
		// the settings screen stored a new goal: the steps page shows it on return
		Preferences.saveHikingHelperInitInfo(activity, 30, 170, 60, 12000);
		// An empty result intent is delivered under the activity's own request code; the refreshed
		// goal is read right after it.
		shadowOf(activity).receiveResult(started.intent, HikingHelperFragmentActivity.REQUEST_CODE, new Intent());
		assertEquals("12000", ((TextView) activity.findViewById(R.id.steps_goal)).getText().toString());

		activity.findViewById(R.id.btn_title_left).performClick();
		assertTrue(activity.isFinishing());
	}
}
