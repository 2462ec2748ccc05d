package com.mobile.group.book.ott.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.PhoneBookProvider;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.MessageHttpAsyncTask;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.types.ChatGroup;

import java.util.concurrent.Callable;

import cmcc.js.rdc.oapim.NDKInterface;
import net.sqlcipher.database.SQLiteDatabase;
import org.apache.http.util.EntityUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * What the group-chat tests share: the stand-in server the app is pointed at, a wifi network, a
 * logged-in user, the phone's contacts and a loop that lets background work and requests finish.
 */
class ChatServerSession {

	static final String ME = "13900000001";

	final StandInServer server;
	final Application app;

	ChatServerSession() throws Exception {
		server = StandInServer.start(0);
		System.setProperty(ServerConfig.PROPERTY, server.address());
		app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// the DAOs are kept for the whole run: each test starts from empty tables
		SQLiteDatabase db = ContactsDbHelper.getInstance(app).getWritableDatabase(NDKInterface.gettk1());
		Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite%' and name <> 'android_metadata'", null);
		while (tables.moveToNext()) {
			db.delete(tables.getString(0), null, null);
		}
		tables.close();
		String token = login(ME);
		Preferences.saveLoginInfo(app, ME, server.smsCode(ME), token);
		Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
	}

	void stop() {
		System.clearProperty(ServerConfig.PROPERTY);
		server.stop();
	}

	/** one request through the app's own task, answered synchronously */
	String post(HttpInterface httpInterface, Bundle params) throws Exception {
		MessageHttpAsyncTask task = new MessageHttpAsyncTask(null, httpInterface, false, app, null);
		return EntityUtils.toString(task.webPost(params).getEntity(), "UTF-8");
	}

	String login(String phone) throws Exception {
		post(HttpInterface.VERIFYSMS, ParamUtils.getSMSCode(phone, "device-" + phone));
		return ParseUtils.parseLogin(post(HttpInterface.LOGIN, ParamUtils.login(phone, "device-" + phone, server.smsCode(phone), 1)));
	}

	/** a group created on the server by the logged-in user and stored as the picker stores it */
	ChatGroup createGroup(String members) throws Exception {
		ChatGroup group = ParseUtils.parseChatGroup(post(HttpInterface.GROUP_CREATE,
				ParamUtils.groupCreate(ME, Preferences.getUserToken(app), "测试群", null, members)));
		ChatGroupDao.getIntance(app).createChatGroup(group);
		return group;
	}

	/** a contact of the phone with one number */
	void contact(String id, String name, String mobile, String sortKey) {
		String[][] rows = { { "vnd.android.cursor.item/name", name }, { "vnd.android.cursor.item/phone_v2", mobile } };
		for (String[] row : rows) {
			ContentValues v = new ContentValues();
			v.put("contact_id", id);
			v.put("mimetype", row[0]);
			v.put("data1", row[1]);
			v.put("sort_key_alt", sortKey);
			app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		}
	}

	/** runs the main looper until background threads and requests have come back */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
