/*
 * Logs ME in against a fresh StartSupport server, then takes a phone group through its whole life
 * under Robolectric. SelectContactsActivity creates the group from two people put straight into
 * its static selectList, PhoneGroupInfo shows and edits it, and PhoneGroupInfo's menu deletes it.
 * After each step, the test compares the local PhoneGroupDao rows with what QUERYUSERGROUP
 * returns. The server is queried by calling HttpAsyncTask.doInBackground directly, so the check
 * runs on the test thread. Background requests get time to finish through settle, which sleeps and
 * idles the main looper in short steps.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.http.HttpAsyncTask;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.ott.activity.SelectCompanyActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.database.PhoneGroupOperateHistoryDao;
import com.mobile.group.book.utils.TimeUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * A phone group made by choosing people (name asked, SAVEUSERGROUP op 1, kept locally), then in
 * its details (PhoneGroupInfo) a member removed (op 5), the group renamed (op 6), SMS to all, the net
 * call picker, and the group deleted (op 2); the stand-in server keeps each change.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneGroupTest {

	/**
	 * The number that logs in and whose groups QUERYUSERGROUP lists.
	 */
	private static final String ME = "13900000001";

	private StandInServer server;
	private Application app;
	/**
	 * Read right after login and used for every QUERYUSERGROUP call in serverGroup.
	 */
	private String token;

	@Before
	public void logIn() throws Exception {
		server = StartSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		StartSupport.login(server, ME, false);
		token = Preferences.getUserToken(app);
	}

	@After
	public void stopServer() {
		StartSupport.stopServer(server);
	}

	@Test
	public void createEditAndDelete() throws Exception {
		// choose two people, name the group
		Intent pick = new Intent(app, SelectContactsActivity.class);
		pick.putExtra("choice_mode", "multi");
		pick.putExtra("type", 1);
		Activity picker = Robolectric.buildActivity(SelectContactsActivity.class, pick).setup().get();
		// selectList is static and keyed by phone number, so people are chosen without tapping
		// rows.
		SelectContactsActivity.selectList.put("13900000003", person("王强"));
		SelectContactsActivity.selectList.put("13900000008", person("孙磊"));
		picker.findViewById(R.id.btn_select_contacts).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.groupName)).setText("项目组");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// At most 500 rounds of about 10 ms, roughly five seconds. If the picker has not finished
		// by then, the result assertions below fail.
		for (int i = 0; i < 500 && !picker.isFinishing(); i++) {
			settle(1);
		}
		// Result 101 reports success, and the result intent carries the group id the server
		// assigned.
		assertEquals(101, shadowOf(picker).getResultCode());
		String serverId = shadowOf(picker).getResultIntent().getStringExtra("groupId");
		JSONObject group = serverGroup(serverId);
		assertEquals("项目组", group.getString("groupName"));
		assertEquals(2, group.getJSONArray("uList").length());

		Cursor rows = PhoneGroupDao.getInstance(app).getPersonGroupByGroupId(serverId);
		assertTrue(rows.moveToFirst());
		// The local _id is not the server's id, and PhoneGroupInfo is opened by this _id.
		String id = rows.getString(rows.getColumnIndex("_id"));
		// The members are kept locally as one comma-joined string of phone numbers.
		assertEquals("13900000003,13900000008", rows.getString(rows.getColumnIndex("phone_group_users")));
		rows.close();

		// the details: members typed from the server (INFO), then one removed
		Intent open = new Intent(app, PhoneGroupInfo.class);
		open.putExtra("_id", id);
		PhoneGroupInfo info = Robolectric.buildActivity(PhoneGroupInfo.class, open).setup().get();
		TextView count = (TextView) info.findViewById(R.id.person_count);
		// The member count stays empty until the member details have loaded.
		for (int i = 0; i < 500 && count.getText().length() == 0; i++) {
			settle(1);
		}
		assertEquals("成员(2/2)", count.getText().toString());
		assertEquals("项目组", ((TextView) info.findViewById(R.id.group_name)).getText().toString());

		// Member views are tagged with their phone number, which is how the one to remove is
		// found.
		info.findViewById(R.id.chat_person_info_container).findViewWithTag("13900000008").performClick();
		settle(50);
		assertEquals("成员(1/1)", count.getText().toString());
		assertEquals(1, serverGroup(serverId).getJSONArray("uList").length());
		// No rows among failed sync operations means the removal reached the server rather than
		// being left for a later sync.
		assertEquals(0, PhoneGroupOperateHistoryDao.getInstance(app).getSyncFailData().getCount());

		// renamed in GroupChatName
		info.findViewById(R.id.group_name_container).performClick();
		// The rename screen is not built; its result is answered here with a new groupName extra.
		Intent rename = shadowOf(info).getNextStartedActivityForResult().intent;
		Intent renamed = new Intent();
		renamed.putExtra("groupName", "新项目组");
		shadowOf(info).receiveResult(rename, Activity.RESULT_OK, renamed);
		settle(50);
		assertEquals("新项目组", serverGroup(serverId).getString("groupName"));

		info.findViewById(R.id.message).performClick();
		// Only 13900000003 is left after the removal, so the SMS goes to that one number.
		assertEquals("smsto:13900000003", shadowOf(info).getNextStartedActivity().getData().toString());
		info.findViewById(R.id.wangluodianhua).performClick();
		Intent netCall = shadowOf(info).getNextStartedActivity();
		assertEquals(SelectCompanyActivity.class.getName(), netCall.getComponent().getClassName());
		// The net-call picker receives the remaining member in its "users" extra.
		assertEquals("13900000003", netCall.getStringExtra("users"));

		// deleted from the menu
		PopupWindow menu = ReflectionHelpers.getField(info, "popupWindow");
		menu.getContentView().findViewById(R.id.exit_group).performClick();
		assertTrue(info.isFinishing());
		settle(50);
		assertEquals(0, PhoneGroupDao.getInstance(app).getAllPersonGroup().getCount());
		// serverGroup returns null once the server no longer lists the id.
		assertEquals(null, serverGroup(serverId));
	}

	/**
	 * The selection entry needs only a name, since the map key is the phone number.
	 */
	private static HashMap<String, String> person(String name) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		return map;
	}

	/** the group as QUERYUSERGROUP gives it, null when the server has none of this id */
	private JSONObject serverGroup(String groupId) throws Exception {
		// Every call fetches the full list of ME's groups and scans it for the first entry whose
		// groupId matches exactly.
		JSONArray groups = new JSONObject(post(HttpInterface.QUERYUSERGROUP,
				ParamUtils.queryUserGroup(token, ME, TimeUtils.getTimeStamp()))).getJSONArray("gList");
		for (int i = 0; i < groups.length(); i++) {
			if (groups.getJSONObject(i).getString("groupId").equals(groupId)) {
				return groups.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Each round sleeps about 10 ms and then runs pending main-thread work, so settle(50) gives
	 * background requests about half a second.
	 */
	private static void settle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** one request through the app's own HttpAsyncTask, in this thread */
	private static String post(HttpInterface httpInterface, Bundle params) {
		// The null constructor arguments leave out the callbacks, and calling doInBackground
		// directly with a one-element Bundle array sends the request on this thread and returns
		// the response text.
		HttpAsyncTask task = new HttpAsyncTask(null, httpInterface, false, null);
		return ReflectionHelpers.callInstanceMethod(task, "doInBackground",
				ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[] { params }));
	}
}
