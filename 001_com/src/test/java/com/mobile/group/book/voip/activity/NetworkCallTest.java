/*
 * Robolectric tests of CallActivity against a StandInServer that is started and logged into as ME
 * before each test and stopped after it. Each test builds CallActivity with tel and name extras,
 * then pumps the main looper in bounded loops with short sleeps, because server replies and call
 * state changes arrive asynchronously or as delayed posts. post() sends one request through
 * HttpAsyncTask on the test thread; it reads the minutes left and uses them up beforehand.
 * netCallFromDialer drives the real MainTabActivity dialer until it starts CallActivity, so the
 * short-number lookup is exercised end to end.
 */
package com.mobile.group.book.voip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.rcs.login.LoginApi;
import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.activity.StartSupport;
import com.mobile.group.book.fragment.DialerTabFragment;
import com.mobile.group.book.http.HttpAsyncTask;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.utils.DeviceContactsProvider;
import com.mobile.group.book.utils.TimeUtils;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * A network call from CallActivity: the minutes left (GETVOIPTIME), the IMS login with the
 * account IMSCHECK gives, the call placed and talking, mute, speaker and keypad, and the hang-up that
 * reports the minute used (SAVEVOIPTIME); a colleague's short number dialled goes to his mobile.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCallTest {

	/**
	 * ME is the logged-in user and also the account in the minute requests.
	 */
	private static final String ME = "13900000001";

	private StandInServer server;
	private Application app;
	private String token;
	private Intent main;

	@Before
	public void logIn() throws Exception {
		server = StartSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// The login returns the main-screen intent, which is kept for the dialer test. The token
		// read after it signs the post() requests.
		main = StartSupport.login(server, ME, false);
		token = Preferences.getUserToken(app);
	}

	@After
	public void stopServer() {
		StartSupport.stopServer(server);
	}

	@Test
	public void callTalkAndHangUp() throws Exception {
		Intent intent = new Intent(app, CallActivity.class);
		intent.putExtra("tel", "13900000003");
		intent.putExtra("name", "王强");
		// setup() runs create, start and resume, which starts GETVOIPTIME, the IMS login and the
		// call.
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		TextView status = (TextView) activity.findViewById(R.id.calling_status);
		assertEquals("正在网络呼叫", status.getText().toString());

		// GETVOIPTIME, IMSCHECK, the login and the call; the far end answers after a while
		for (int i = 0; i < 500 && !"正在网络通话".equals(status.getText().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals("正在网络通话", status.getText().toString());
		assertEquals("+86" + ME, LoginApi.getCurUserName());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		activity.findViewById(R.id.voice_btn).performClick();
		assertTrue(audio.isMicrophoneMute());
		activity.findViewById(R.id.mianti_btn).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		// The keypad is opened first; the 5 and # presses then appear in input_number as "5#".
		activity.findViewById(R.id.bohaopan_btn).performClick();
		activity.findViewById(R.id.btn_number_five).performClick();
		activity.findViewById(R.id.btn_number_hash_tag).performClick();
		assertEquals("5#", ((TextView) activity.findViewById(R.id.input_number)).getText().toString());

		activity.findViewById(R.id.hang_up_btn).performClick();
		assertTrue(activity.isFinishing());
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(audio.isMicrophoneMute());
		// the minute begun was reported
		JSONObject left = new JSONObject(post(HttpInterface.GETVOIPTIME,
				ParamUtils.getVoipTime(token, ME, TimeUtils.getTimeStamp())));
		// 299 is the 300 minutes that noMinutesLeftPlacesNoCall uses up, less the one minute begun
		// here.
		assertEquals("299", left.getString("lastMinute"));
	}

	@Test
	public void muteBeforeTheCallIsPlacedIsIgnored() throws Exception {
		Intent intent = new Intent(app, CallActivity.class);
		intent.putExtra("tel", "13900000003");
		intent.putExtra("name", "王强");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		CallActivity activity;
		TextView status;
		// a busy server: the minutes left have not come back yet, so no call is placed
		synchronized (server) {
			activity = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
			status = (TextView) activity.findViewById(R.id.calling_status);
			assertEquals("正在网络呼叫", status.getText().toString());
			activity.findViewById(R.id.voice_btn).performClick();
			assertFalse(activity.isFinishing());
			assertFalse(audio.isMicrophoneMute());
		}

		// the call goes on; once it is talking, mute mutes
		for (int i = 0; i < 500 && !"正在网络通话".equals(status.getText().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals("正在网络通话", status.getText().toString());
		activity.findViewById(R.id.voice_btn).performClick();
		assertTrue(audio.isMicrophoneMute());
	}

	@Test
	public void noMinutesLeftPlacesNoCall() throws Exception {
		// Reporting 300 minutes used leaves none for this month, so GETVOIPTIME finds nothing
		// left.
		post(HttpInterface.SAVEVOIPTIME, ParamUtils.saveVoipTime(token, ME, TimeUtils.getTimeStamp(), "300",
				TimeUtils.getTimeStamp(), "WIFI"));
		Intent intent = new Intent(app, CallActivity.class);
		intent.putExtra("tel", "13900000003");
		intent.putExtra("name", "王强");
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		assertEquals("您本月VOIP免费通话时间已用完", ShadowToast.getTextOfLatestToast());
		// No IMS login took place, because the activity finished before reaching it.
		assertFalse(LoginApi.isImsConnected());
	}

	@Test
	@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
	public void shortNumberCallsTheColleaguesMobile() throws Exception {
		// the phone's contacts, which the dialer also looks the number up in
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		// 张伟 and 王强 share a virtual network: 王强's short number calls his mobile
		CallActivity activity = netCallFromDialer(main, "6003");
		// mNumber, read by reflection, is the number actually called, while the dialled "6003" was
		// a short number.
		assertEquals("13900000003", ReflectionHelpers.getField(activity, "mNumber"));
		assertEquals("王强", ((TextView) activity.findViewById(R.id.calling_name)).getText().toString());
		// 杨帆 has none: the number stays as dialled
		activity = netCallFromDialer(StartSupport.login(server, "13900000006", false), "6003");
		assertEquals("6003", ((TextView) activity.findViewById(R.id.calling_name)).getText().toString());
	}

	/** the main screen the login starts, its directory imported; the dialer's net call to the number */
	private static CallActivity netCallFromDialer(Intent main, String number) throws Exception {
		// Building MainTabActivity starts the directory import.
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		// Waiting first for isProgress to turn true keeps the next wait from passing before the
		// import has begun.
		StartSupport.waitFor("packages queued", () -> GroupBook.isProgress);
		StartSupport.waitFor("import done", () -> {
			// Each poll runs the services the activity started, so the import advances.
			StartSupport.runStartedServices();
			return !GroupBook.isProgress;
		});
		DialerTabFragment dialer = (DialerTabFragment) tabs.getSupportFragmentManager().findFragmentByTag(MainTabActivity.TAB_DIAL);
		((EditText) dialer.getView().findViewById(R.id.dial_input_numer_TXT)).setText(number);
		dialer.getView().findViewById(R.id.call_btn_2).performClick();
		Intent call = shadowOf(tabs).getNextStartedActivity();
		// Other started activities are skipped until the intent for CallActivity.
		while (call.getComponent() == null || !call.getComponent().getClassName().equals(CallActivity.class.getName())) {
			call = shadowOf(tabs).getNextStartedActivity();
		}
		return Robolectric.buildActivity(CallActivity.class, call).setup().get();
	}

	/** one request through the app's own HttpAsyncTask, in this thread */
	private static String post(HttpInterface httpInterface, Bundle params) {
		HttpAsyncTask task = new HttpAsyncTask(null, httpInterface, false, null);
		// doInBackground is called by reflection, so the request runs at once on this thread
		// without AsyncTask scheduling, and its raw response is returned.
		return ReflectionHelpers.callInstanceMethod(task, "doInBackground",
				ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[] { params }));
	}
}
