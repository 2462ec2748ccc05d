package com.mobile.group.book.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.bean.Group;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.MessageHttpAsyncTask;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import cmcc.js.rdc.oapim.NDKInterface;
import net.sqlcipher.database.SQLiteDatabase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * What the More-tab and chat tests share: the stand-in server the app is pointed at, a wifi network,
 * empty tables, a logged-in user, and a loop that lets background work and requests finish.
 */
public class MoreServerSession {

	public static final String ME = "13900000001";

	public final StandInServer server;
	public final Application app;

	public MoreServerSession() throws Exception {
		server = StandInServer.start(0);
		System.setProperty(ServerConfig.PROPERTY, server.address());
		app = RuntimeEnvironment.getApplication();
		StartSupport.setWifi(app);
		// the DAOs are kept for the whole run: each test starts from empty tables
		SQLiteDatabase db = ContactsDbHelper.getInstance(app).getWritableDatabase(NDKInterface.gettk1());
		Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite%' and name <> 'android_metadata'", null);
		while (tables.moveToNext()) {
			db.delete(tables.getString(0), null, null);
		}
		tables.close();
		String token = login(ME);
		Preferences.saveLoginInfo(app, ME, server.smsCode(ME), token);
	}

	public void stop() {
		System.clearProperty(ServerConfig.PROPERTY);
		server.stop();
	}

	public String token() {
		return Preferences.getUserToken(app);
	}

	/** one request through the app's own task, answered synchronously */
	public String post(HttpInterface httpInterface, Bundle params) throws Exception {
		MessageHttpAsyncTask task = new MessageHttpAsyncTask(null, httpInterface, false, app, null);
		return EntityUtils.toString(task.webPost(params).getEntity(), "UTF-8");
	}

	/** the code and the login of the phone on the server; returns the token */
	public String login(String phone) throws Exception {
		post(HttpInterface.VERIFYSMS, ParamUtils.getSMSCode(phone, "device-" + phone));
		return ParseUtils.parseLogin(post(HttpInterface.LOGIN, ParamUtils.login(phone, "device-" + phone, server.smsCode(phone), 1)));
	}

	/** the user's companies and their directory packages, stored as DownLoadService stores them */
	public void loadDirectory() throws Exception {
		String timestamp = TimeUtils.getTimeStamp();
		JSONObject groups = new JSONObject(post(HttpInterface.GROUPTRANSFER, ParamUtils.groupTransfer(token(), timestamp, timestamp)));
		JSONArray ecs = groups.getJSONArray("data");
		for (int i = 0; i < ecs.length(); i++) {
			GroupDao.getIntance(app).insertGroup(new Group(ecs.getJSONObject(i)));
		}
		Preferences.saveGroupId(app, groups.getString("groupId"));
		JSONArray packages = new JSONObject(post(HttpInterface.DATATRANSFER, ParamUtils.dataTransfer(token(),
				TimeUtils.getTimeStamp(), groups.getString("groupId"), "[]"))).getJSONArray("data");
		for (int i = 0; i < packages.length(); i++) {
			JSONObject p = packages.getJSONObject(i);
			File dir = new File(app.getCacheDir(), "test-package/" + p.getString("ecId"));
			dir.mkdirs();
			File zip = new File(dir.getParentFile(), p.getString("ecId") + ".zip");
			InputStream in = new URL(p.getString("dataUrl")).openStream();
			FileOutputStream out = new FileOutputStream(zip);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			FileUtils.unpackAvatarZip(dir.getAbsolutePath(), zip.getAbsolutePath());
			ContactsDao.getIntance(app).readFileExeSQL(dir.listFiles()[0], p.getString("ecVersionId"), p.getString("ecId"),
					GroupDao.getIntance(app).getEcNameByEcId(p.getString("ecId")), zip.length());
		}
	}

	/** runs the main looper until background threads and requests have come back */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
