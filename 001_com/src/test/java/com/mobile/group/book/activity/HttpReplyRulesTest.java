package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reply rules of BaseHttpActivity (the same as BaseHttpFragment's) (Statuscode header, flag, ret, empty reply)
 * against a small HTTP server on 127.0.0.1, with groupbook.server pointing there.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpReplyRulesTest {

	/**
	 * Saved as the logged-in phone and sent in every request's parameters.
	 */
	private static final String PHONE = "13800000000";

	private HttpServer server;
	/** per path the replies still to send: {status, Statuscode header or null, body} */
	private final Map<String, Queue<String[]>> replies = new ConcurrentHashMap<String, Queue<String[]>>();
	/** "path body" of every request the server got */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private ReplyActivity activity;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back when the property is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Each request is logged before its reply is chosen, so requests that get the 404
				// fallback are counted too.
				requests.add(path + " " + read(exchange.getRequestBody()));
				Queue<String[]> queue = replies.get(path);
				// poll removes the reply, so each queued reply is sent once, in order; a path with
				// no queue, or an emptied one, gets 404 with an empty body.
				String[] reply = queue == null ? null : queue.poll();
				if (reply == null) {
					reply = new String[] { "404", null, "" };
				}
				if (reply[1] != null) {
					exchange.getResponseHeaders().add("Statuscode", reply[1]);
				}
				byte[] body = reply[2].getBytes("UTF-8");
				// A length of -1 tells HttpServer to send no body, which is how empty replies go
				// out.
				exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		System.setProperty(ServerConfig.PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
		// the host is on Wi-Fi (no WAP proxy)
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the type name field directly so code that reads the network's type name sees WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		activity = Robolectric.buildActivity(ReplyActivity.class).setup().get();
		// T1 is the starting token; the tests later assert whether it was replaced.
		Preferences.saveLoginInfo(activity, PHONE, "1234", "T1");
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty(ServerConfig.PROPERTY);
	}

	@Test
	public void flagReplies() throws Exception {
		// The two queued replies are used in order by the two requests below.
		reply("/queryUserGroup", "200", null, "{\"flag\":\"0\",\"gList\":[]}");
		reply("/queryUserGroup", "200", null, "{\"flag\":\"6\"}");
		activity.paramaters = ParamUtils.queryUserGroup("T1", PHONE, "20240101120000");
		activity.sendRequest(HttpInterface.QUERYUSERGROUP);
		waitFor(activity.handled, 1);
		assertEquals("QUERYUSERGROUP {\"flag\":\"0\",\"gList\":[]}", activity.handled.get(0));
		// A flag 0 reply stores a token expiry time.
		assertTrue(Preferences.getTokenExpired(activity) > 0);

		activity.paramaters = ParamUtils.queryUserGroup("T1", PHONE, "20240101120001");
		activity.sendRequest(HttpInterface.QUERYUSERGROUP);
		waitFor(activity.errors, 1);
		// Flag 6 reaches onError on the main thread with code 7000 and the body, shows a toast,
		// and adds nothing to handled.
		assertEquals("QUERYUSERGROUP 7000 {\"flag\":\"6\"} main", activity.errors.get(0));
		assertEquals("用户无权限查看", ShadowToast.getTextOfLatestToast());
		assertEquals(1, activity.handled.size());
	}

	@Test
	public void retRepliesAndSilentReLogin() throws Exception {
		reply("/group/exit", "200", null, "{\"ret\":3002}");
		reply("/group/exit", "200", null, "{\"ret\":2000}");
		reply("/GABTerminalAccess/api/terminal/login", "200", "0", "{\"userToken\":\"T2\"}");
		reply("/user/hand_shake", "200", null, "{\"ret\":0,\"channel_key\":\"K\"}");
		activity.paramaters = ParamUtils.groupExit(PHONE, "T1", "G1");
		activity.sendRequest(HttpInterface.GROUP_EXIT);
		waitFor(requests, 1);
		// Ret 3002 produces no recorded callback to wait for, so the wait is for the request and
		// then a fixed settle.
		settle();
		assertEquals("群不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.handled.size());

		// ret 2000: LOGIN again without a word, keep the new token, then shake hands with it
		activity.paramaters = ParamUtils.groupExit(PHONE, "T1", "G1");
		activity.sendRequest(HttpInterface.GROUP_EXIT);
		// The ret 2000 reply is not handed to handle; instead the base's LOGIN and HAND_SHAKE
		// replies are, in that order.
		waitFor(activity.handled, 2);
		assertEquals("LOGIN {\"userToken\":\"T2\"}", activity.handled.get(0));
		assertEquals("HAND_SHAKE {\"ret\":0,\"channel_key\":\"K\"}", activity.handled.get(1));
		assertEquals("T2", Preferences.getUserToken(activity));
		// Request order: 0 is the first exit, 1 the second exit, 2 the login and 3 the handshake,
		// which must carry the new token T2.
		String handShake = requests.get(3);
		assertTrue(handShake, handShake.startsWith("/user/hand_shake ") && handShake.contains("access_token=T2"));
		settle();
		// Exactly four requests after settling means nothing was sent again.
		assertEquals(4, requests.size());
	}

	@Test
	public void statuscodeHeaderOnLogin() throws Exception {
		reply("/GABTerminalAccess/api/terminal/login", "200", "2001", "{\"serviceException\":{\"statuscode\":\"2001\"}}");
		reply("/GABTerminalAccess/api/terminal/login", "200", "0", "{\"userToken\":\"T3\"}");
		activity.paramaters = ParamUtils.login(PHONE, "DEV", "1234", 0);
		activity.sendRequest(HttpInterface.LOGIN);
		waitFor(activity.errors, 1);
		settle();
		// one onError, on the main thread, and nothing handled
		assertEquals("LOGIN 60000 {\"serviceException\":{\"statuscode\":\"2001\"}} main", activity.errors.get(0));
		assertEquals(1, activity.errors.size());
		assertEquals("号码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.handled.size());
		// The failed login keeps the old token.
		assertEquals("T1", Preferences.getUserToken(activity));

		activity.paramaters = ParamUtils.login(PHONE, "DEV", "1234", 0);
		activity.sendRequest(HttpInterface.LOGIN);
		waitFor(activity.handled, 1);
		assertEquals("T3", Preferences.getUserToken(activity));
		// a LOGIN the screen sent itself: no handshake from the base
		settle();
		// Two requests, both logins, and no handshake after the successful one.
		assertEquals(2, requests.size());

		// 2003 away from the login screen: the session is dropped and the login screen comes back
		reply("/GABTerminalAccess/api/terminal/login", "200", "2003", "{\"serviceException\":{\"statuscode\":\"2003\"}}");
		activity.paramaters = ParamUtils.login(PHONE, "DEV", "1234", 0);
		activity.sendRequest(HttpInterface.LOGIN);
		waitFor(activity.errors, 2);
		// Statuscode 2003 starts LoadingActivity, finishes this activity and clears the stored
		// login.
		assertEquals("com.mobile.group.book.activity.LoadingActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertFalse(Preferences.hasLogin(activity));
	}

	@Test
	public void emptyOrFailedReplyIsOneNetworkError() throws Exception {
		reply("/group/exit", "200", null, "");
		reply("/group/exit", "500", null, "");
		// Round 1 gets an empty 200 reply and round 2 an empty 500; each must give exactly one
		// onError with code -101 and a null result.
		for (int i = 1; i <= 2; i++) {
			activity.paramaters = ParamUtils.groupExit(PHONE, "T1", "G1");
			activity.sendRequest(HttpInterface.GROUP_EXIT);
			waitFor(activity.errors, i);
			settle();
			assertEquals(i, activity.errors.size());
			assertEquals("GROUP_EXIT -101 null main", activity.errors.get(i - 1));
			assertEquals("网络异常，请检查网络设置", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, activity.handled.size());
	}

	/**
	 * Creates the queue for a path on first use; replies are queued from the test thread before
	 * the requests that use them.
	 */
	private void reply(String path, String status, String statuscode, String body) {
		Queue<String[]> queue = replies.get(path);
		if (queue == null) {
			queue = new ConcurrentLinkedQueue<String[]>();
			replies.put(path, queue);
		}
		queue.add(new String[] { status, statuscode, body });
	}

	/** runs the main looper until the list holds count entries */
	private static void waitFor(List<?> list, int count) throws InterruptedException {
		// Up to 500 rounds of 10 ms, idling the main looper so callbacks posted from the request
		// thread run; the failure message shows the list.
		for (int i = 0; i < 500 && list.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("waited for " + count + ": " + list, list.size() >= count);
	}

	/** lets late callbacks arrive */
	private static void settle() throws InterruptedException {
		// A fixed 20 rounds of about 10 ms each, used before asserting that no further callback or
		// request arrived.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		// Reads until read returns -1 at the end of the stream.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Records every callback as "interface body" or "interface code result thread", then lets the
	 * base's own handling run.
	 */
	public static class ReplyActivity extends BaseHttpActivity {
		final List<String> handled = new ArrayList<String>();
		final List<String> errors = new ArrayList<String>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate so it is in place when views are created.
			setTheme(R.style.AppTheme);
			super.onCreate(savedInstanceState);
		}

		@Override
		public void handle(HttpInterface httpInterface, String json) throws JSONException {
			// Recorded before calling the base, so the entry exists even if the base's handling
			// throws.
			handled.add(httpInterface + " " + json);
			super.handle(httpInterface, json);
		}

		@Override
		public void onError(HttpInterface httpInterface, int dec, String result) {
			errors.add(httpInterface + " " + dec + " " + result
					+ (Looper.myLooper() == Looper.getMainLooper() ? " main" : " worker"));
			super.onError(httpInterface, dec, result);
		}
	}
}
