/*
 * Checks that a login for the same number from another device ends this device's session. The push
 * service is connected first through listen. A second login is then posted with a fresh SMS code
 * from the server. The test waits for the service to start DialogActivity, checks its message and
 * waits until the stored login and token are cleared. It then taps the button that restarts at
 * LoadingActivity in a new, cleared task. The finally block destroys the service and stops the
 * session even when an assertion fails.
 */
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
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.ott.gopush.ChatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * 强制下线. The same number logs in on another phone; the stand-in pushes a login event, the
 * running ChatService shows DialogActivity, which drops the login and restarts at the loading screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest {

	@Test
	public void loginOnAnotherPhoneLogsThisOneOut() throws Exception {
		ChatServerSession session = new ChatServerSession();
		Application app = session.app;
		ServiceController<ChatService> push = session.listen();
		try {
			// the second phone's login request
			session.post(HttpInterface.LOGIN, ParamUtils.login(ChatServerSession.ME, "second-phone", session.server.smsCode(ChatServerSession.ME), 1));
			Intent[] shown = new Intent[1];
			// A one-element array lets the lambda keep the intent it found, since a lambda may
			// only capture effectively final locals.
			waitFor(() -> (shown[0] = shadowOf(app).getNextStartedActivity()) != null);
			assertEquals(DialogActivity.class.getName(), shown[0].getComponent().getClassName());
			DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, shown[0]).setup().get();
			assertEquals("您的账号已在另一台设备上登录", ((TextView) dialog.findViewById(R.id.alert)).getText().toString());
			// The login flag and the token are cleared without the test doing anything, so this
			// waits until both are gone.
			waitFor(() -> !Preferences.hasLogin(app) && Preferences.getUserToken(app).length() == 0);

			dialog.findViewById(R.id.jump).performClick();
			Intent restart = shadowOf(dialog).getNextStartedActivity();
			assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
			// Exactly these two flags, so the loading screen starts in a new task that replaces
			// the old one.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
			assertTrue(dialog.isFinishing());
		} finally {
			push.destroy();
			session.stop();
		}
	}
}
