/*
 * Drives one end-to-end pass of the phone-group feature under Robolectric, against a server that
 * StartSupport starts before each test and stops after it. The test logs in and creates a
 * two-member group on the server through the app's own request code. It lets MainTabActivity
 * import that group into PhoneGroupDao and checks the row the contacts tab shows. It then records
 * an offline member removal in the operate history, triggers a refresh, and checks that the
 * history empties and that the server's copy lost the member. The helpers count and close cursors,
 * pump the main looper, and find the group fragment at any nesting depth.
 */
package com.mobile.group.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.activity.StartSupport;
import com.mobile.group.book.http.HttpAsyncTask;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.database.PhoneGroupOperateHistoryDao;
import com.mobile.group.book.utils.DeviceContactsProvider;
import com.mobile.group.book.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * After the login (through the login form) the main screen imports the user's phone groups (QUERYUSERGROUP) and the
 * phone-group page of the contacts tab lists them; pulling it down sends the changes made offline
 * (the unsynced operate history) to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class PhoneGroupTabTest {

	// The logged-in user's number, sent at login and again as the owner in every group request.
	private static final String ME = "13900000001";

	private StandInServer server;
	private Application app;
	// Filled inside the test from the saved login token and the SAVEUSERGROUP reply; the history
	// insert and the QUERYUSERGROUP check below depend on both.
	private String token;
	private String groupId;

	@Before
	public void logIn() throws Exception {
		// Each test gets its own server, and stopServer releases it after the test, even when the
		// test fails.
		server = StartSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// the phone's contacts
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@After
	public void stopServer() {
		StartSupport.stopServer(server);
	}

	@Test
	public void importedListedAndSynced() throws Exception {
		Intent intent = StartSupport.login(server, ME, false);
		// Checked first, so a failed login fails here rather than as a timeout in one of the later
		// waits.
		assertTrue(intent.getBooleanExtra("isLogin", false));
		// a group the user made before (on another phone)
		token = Preferences.getUserToken(app);
		JSONArray list = new JSONArray();
		list.put(new JSONObject().put("phone", "13900000003").put("name", "王强").put("oId", "1"));
		list.put(new JSONObject().put("phone", "13900000008").put("name", "孙磊").put("oId", "2"));
		// The group is created on the server before MainTabActivity is built, so only the import
		// on launch can bring it into the local database. Its two members are why the row later
		// reads 2人, and the groupId from the reply keys the history row inserted below.
		groupId = new JSONObject(post(HttpInterface.SAVEUSERGROUP, ParamUtils.saveUserGroup(token, ME, "", "项目组", "1",
				list, TimeUtils.getTimeStamp()))).getString("groupId");

		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
		// Polls until exactly one group exists locally; count closes each cursor it checks, so
		// repeated polling does not leave cursors open.
		StartSupport.waitFor("groups imported", () -> count(PhoneGroupDao.getInstance(app).getAllPersonGroup()) == 1);

		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainTabActivity.TAB_CONTACTS);
		// Twenty rounds of a 10 ms sleep followed by a main-looper idle give the tab switch time
		// to mount its fragments before the click.
		settle(20);
		main.findViewById(R.id.groupTextView).performClick();
		// The page may sit inside a child fragment manager of the tab, so find searches the
		// managers recursively.
		final ContactPhoneGroupFragment page = find(main.getSupportFragmentManager());
		StartSupport.waitFor("group row", () -> page.getView().findViewById(R.id.desc) != null);
		View row = page.getView().findViewById(R.id.desc);
		// The desc view holds the member count and its sibling title holds the group name, both
		// taken from the imported group.
		assertEquals("2人", ((TextView) row).getText().toString());
		assertEquals("项目组", ((TextView) ((View) row.getParent()).findViewById(R.id.title)).getText().toString());

		// a member removed while the server could not be reached
		PhoneGroupOperateHistoryDao.getInstance(app).insert(groupId, "13900000008", 5);
		// setRefreshing is reached through reflection with the primitive boolean parameter type;
		// passing true starts the refresh that a pull would start.
		ReflectionHelpers.callInstanceMethod(page.getView().findViewById(R.id.listView1), "setRefreshing",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		// getSyncFailData lists the history rows not yet synced, so a count of zero means the row
		// inserted above was sent and accepted.
		StartSupport.waitFor("history synced",
				() -> count(PhoneGroupOperateHistoryDao.getInstance(app).getSyncFailData()) == 0);
		JSONArray groups = new JSONObject(post(HttpInterface.QUERYUSERGROUP,
				ParamUtils.queryUserGroup(token, ME, TimeUtils.getTimeStamp()))).getJSONArray("gList");
		// The server's copy of the group now has one member, which shows the removal reached the
		// server and was not only applied locally.
		assertEquals(1, groups.getJSONObject(0).getJSONArray("uList").length());
	}

	/** the phone-group page wherever the contacts tab mounts it */
	private static ContactPhoneGroupFragment find(FragmentManager fm) {
		// Depth-first over the manager's fragments: a direct match is returned at once, otherwise
		// each added fragment's child manager is searched. Null slots in the list are skipped, and
		// null comes back when nothing matches at any depth.
		for (Fragment f : fm.getFragments()) {
			if (f instanceof ContactPhoneGroupFragment) {
				return (ContactPhoneGroupFragment) f;
			}
			if (f != null && f.isAdded()) {
				ContactPhoneGroupFragment child = find(f.getChildFragmentManager());
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	// Returns the row count and closes the cursor, so a caller must not use the cursor afterwards.
	private static int count(Cursor cursor) {
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	private static void settle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			// The sleep lets background threads post their results, and the idle then runs
			// everything queued on the main looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** one request through the app's own HttpAsyncTask, in this thread */
	public static String post(HttpInterface httpInterface, Bundle params) {
		// The task is built with null arguments and its doInBackground is called directly, so the
		// request runs synchronously on the test thread and no post-execute step runs. The raw
		// reply string is returned for the caller to parse as JSON.
		HttpAsyncTask task = new HttpAsyncTask(null, httpInterface, false, null);
		return ReflectionHelpers.callInstanceMethod(task, "doInBackground",
				ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[] { params }));
	}
}
