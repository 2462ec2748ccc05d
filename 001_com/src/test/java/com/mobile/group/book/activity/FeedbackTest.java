/*
 * Drives MoreResponseActivity's send button three times against one StandInServer: with empty
 * text, with a real message, and again after the server is stopped. It checks the feedback maps
 * the server recorded, the success dialog whose positive button finishes the activity, and the
 * failure toast. The server address goes in through the ServerConfig.PROPERTY system property
 * before any activity is built, and it is cleared in finally. The stopped flag lets finally skip a
 * second stop once the test has already stopped the server.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.ServerConfig;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Feedback (MoreResponseActivity through CMCCFeedBack/CommFeedBack). The text reaches the
 * stand-in server and the success dialog shows; empty text is refused (nothing is sent); a failure
 * shows its toast.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Test
	public void feedbackReachesServerEmptyIsRefusedFailureToasts() throws Exception {
		// CommPackage reads the server address once, so one server serves the whole test
		StandInServer server = StandInServer.start(0);
		boolean stopped = false;
		System.setProperty(ServerConfig.PROPERTY, server.address());
		try {
			MoreResponseActivity activity = Robolectric.buildActivity(MoreResponseActivity.class).setup().get();
			// The phone saved here is the one the server must receive under userinfo.phone in the
			// check further down.
			Preferences.saveLoginInfo(activity, "13900000001", "123456", "T1");
			ActionBar bar = activity.getSupportActionBar();
			TextView content = (TextView) activity.findViewById(R.id.content);

			// empty: CMCCFeedBack refuses it, nothing is sent
			content.setText("");
			// The send button sits in the action bar's custom view, not the activity layout, so it
			// is found through the bar.
			bar.getCustomView().findViewById(R.id.add_local_person_ok).performClick();
			// No condition can end this wait, so the fixed settle period is used; after it, zero
			// recorded feedbacks and no dialog show the empty text was refused.
			settle();
			assertEquals(0, server.feedbacks().size());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			content.setText("希望增加夜间模式");
			bar.getCustomView().findViewById(R.id.add_local_person_ok).performClick();
			// Polls up to 500 rounds of 10 ms, about 5 s, idling the main looper so a result
			// posted back from the request can open the dialog; it stops as soon as any dialog
			// exists.
			for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(1, server.feedbacks().size());
			Map<String, Object> sent = server.feedbacks().get(0);
			// The server keeps each request body as nested maps: the text sits under
			// fbinfo.content and the sender under userinfo.phone.
			assertEquals("希望增加夜间模式", ((Map<?, ?>) sent.get("fbinfo")).get("content"));
			assertEquals("13900000001", ((Map<?, ?>) sent.get("userinfo")).get("phone"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("意见提交成功", shadowOf(dialog).getTitle().toString());
			// Idling after the click lets the button's handler run before the finishing check.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());

			// the server is gone: the failure toast
			server.stop();
			stopped = true;
			// A new activity is built because the first one is already finishing.
			MoreResponseActivity second = Robolectric.buildActivity(MoreResponseActivity.class).setup().get();
			((TextView) second.findViewById(R.id.content)).setText("再试一次");
			second.getSupportActionBar().getCustomView().findViewById(R.id.add_local_person_ok).performClick();
			for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("反馈信息提交失败：Network error", ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty(ServerConfig.PROPERTY);
			// Stops the server only if the test did not reach its own stop.
			if (!stopped) {
				server.stop();
			}
		}
	}

	/**
	 * Runs a fixed 20 rounds, about 200 ms, with no exit condition, for checks that nothing
	 * arrived.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
