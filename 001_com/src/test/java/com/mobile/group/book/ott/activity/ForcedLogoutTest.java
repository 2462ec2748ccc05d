package com.mobile.group.book.ott.activity;

import static com.mobile.group.book.ott.activity.ChatServerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 7: 强制下线 (DialogActivity) drops the login and restarts at the loading screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest {

	@Test
	public void forcedLogoutDropsTheLoginAndRestarts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Preferences.saveLoginInfo(app, "13900000001", "123456", "token");
		Preferences.saveChannelKey(app, "channel");
		final DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class,
				new Intent(app, DialogActivity.class).putExtra("alert", "您的账号已在其他设备登录")).setup().get();
		assertEquals("您的账号已在其他设备登录", ((TextView) dialog.findViewById(R.id.alert)).getText().toString());
		assertEquals("", Preferences.getChannelKey(app));
		waitFor(() -> !Preferences.hasLogin(app) && Preferences.getUserToken(app).length() == 0);

		dialog.findViewById(R.id.jump).performClick();
		Intent restart = shadowOf(dialog).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
		assertTrue(dialog.isFinishing());
	}
}
