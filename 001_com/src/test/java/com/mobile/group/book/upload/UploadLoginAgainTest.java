/*
 * Checks that HttpMultipartPost recovers from a refused token. The stored token is replaced with
 * "expired" while the number and code stay as stored, and a small file is uploaded. The listener
 * appends each callback to events, so order is kept. The test waits for two entries: the error
 * first, then the uploaded file's address. The toast text and a changed stored token show that the
 * upload logged in again before sending the file a second time.
 */
package com.mobile.group.book.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.activity.MoreServerSession;
import com.mobile.group.book.ott.types.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A chat file refused for an expired access_token (ret 104): the upload reports the error, logs in
 * again with the stored number and code on this device and sends the file once more.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadLoginAgainTest {

	private MoreServerSession session;

	@Before
	public void setUp() throws Exception {
		session = new MoreServerSession();
		// Fixes the device id the TelephonyManager reports for this test.
		shadowOf((TelephonyManager) session.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("867530012345678");
	}

	@After
	public void tearDown() {
		// Stops the session's server after each test, so a later test cannot reach it.
		session.stop();
	}

	@Test
	public void expiredTokenLogsInAgainAndUploads() throws Exception {
		// Keeps the number and SMS code already stored; only the token becomes "expired".
		Preferences.saveLoginInfo(session.app, MoreServerSession.ME, Preferences.getSmsCode(session.app), "expired");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File file = new File(activity.getCacheDir(), "note.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("note".getBytes("UTF-8"));
		out.close();

		final List<String> events = new ArrayList<String>();
		new HttpMultipartPost(activity, file.getAbsolutePath(), new IUploadListener() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onProgress(int percent, Message message) {
			}

			@Override
			public void onComplete(String url, String currentFilePath, Message message) {
				events.add(url);
			}

			@Override
			public void onError(Message message) {
				events.add("error");
			}
		}, new Message()).execute();
		// Blocks until both callbacks arrived: onError adds "error" and onComplete adds the URL.
		MoreServerSession.waitFor(() -> events.size() == 2);

		assertEquals("error", events.get(0));
		assertTrue(events.get(1), events.get(1).endsWith(".txt"));
		assertTrue(ShadowToast.showedToast("access_token验证失败"));
		// Any token other than "expired" shows that the re-login saved a new one.
		assertNotEquals("expired", Preferences.getUserToken(session.app));
	}
}
