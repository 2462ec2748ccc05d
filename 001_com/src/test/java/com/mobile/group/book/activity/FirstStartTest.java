/*
 * Runs the first-launch path, with a server from StartSupport per test and RealTabHost shadows. A
 * fresh LoadingActivity finishes and starts GuideActivity; finishing the guide stores the guide
 * flag and starts LoadingActivity again, which then stays open and reaches the login form. A guide
 * opened with isFromAbout only finishes: the flag stays false and no activity is started.
 */
package com.mobile.group.book.activity;

import static com.mobile.group.book.activity.StartSupport.nextActivity;
import static com.mobile.group.book.activity.StartSupport.startServer;
import static com.mobile.group.book.activity.StartSupport.waitForLoginForm;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * The first start shows the guide; its last page stores the flag and returns to the login
 * screen. From About the guide only closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class FirstStartTest {

	// Started before each test and stopped after it.
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** turns to the last page and taps its button */
	private static void finishGuide(GuideActivity guide) {
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		// Jumps straight to the last page with smooth scrolling off, then idles so the pager lays
		// that page out before its button is searched.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Walks the page views the pager currently holds and clicks each one whose guide_start is
		// visible; the test relies on only the last page showing it.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View start = pager.getChildAt(i).findViewById(R.id.guide_start);
			if (start.getVisibility() == View.VISIBLE) {
				start.performClick();
			}
		}
	}

	@Test
	public void guideThenLoginScreen() throws Exception {
		LoadingActivity first = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// With no guide flag stored, the first LoadingActivity finishes at once and hands over to
		// the guide.
		assertTrue(first.isFinishing());
		Intent guideIntent = nextActivity(first, GuideActivity.class);

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
		finishGuide(guide);
		assertTrue(Preferences.getGuide(guide));
		assertTrue(guide.isFinishing());

		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
				nextActivity(guide, LoadingActivity.class)).setup().get();
		// The flag is now set, so this LoadingActivity stays open instead of going back to the
		// guide.
		assertFalse(loading.isFinishing());
		waitForLoginForm(loading);
	}

	@Test
	public void guideFromAboutOnlyCloses() {
		Intent intent = new Intent().putExtra("isFromAbout", true);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		finishGuide(guide);
		assertTrue(guide.isFinishing());
		// Opened from About, the guide must not store the flag.
		assertFalse(Preferences.getGuide(guide));
		assertNull(shadowOf(guide).getNextStartedActivity());
	}
}
