package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.bean.Group;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.http.HttpAsyncTask;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.HttpListener;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;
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

import standin.StandInServer;

/**
 * Job 6: company avatars (AvatarDownLoadActivity). After a colleague changed his avatar the
 * company's pack shows with its size; "download all" fetches the zip, unpacks it under
 * PHOTOPATH/ecId and stores the pack's version.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarDownloadTest {

	private static final String PHONE = "13900000001";

	private StandInServer server;
	private String reply;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		System.setProperty(ServerConfig.PROPERTY, server.address());
		// the host is on Wi-Fi (no WAP proxy)
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	@After
	public void stopServer() {
		System.clearProperty(ServerConfig.PROPERTY);
		server.stop();
	}

	/** a request the way the app's HttpAsyncTask sends it; waits for the reply */
	private String send(HttpInterface httpInterface, Bundle params) throws InterruptedException {
		reply = null;
		HttpAsyncTask task = new HttpAsyncTask(new HttpListener() {
			@Override
			public void onResponse(HttpInterface httpInterface, String result, Context context) {
				reply = result;
			}

			@Override
			public void onError(HttpInterface httpInterface, int statusCode, String content) {
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onCanel(HttpInterface httpInterface) {
			}
		}, httpInterface, false, null);
		task.execute(params);
		for (int i = 0; i < 500 && reply == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return reply;
	}

	@Test
	public void packShowsWithItsSizeAndDownloadsIntoPhotoPath() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		send(HttpInterface.VERIFYSMS, ParamUtils.getSMSCode(PHONE, "test-device"));
		String code = server.smsCode(PHONE);
		String token = ParseUtils.parseLogin(send(HttpInterface.LOGIN, ParamUtils.login(PHONE, "test-device", code, 1)));
		Preferences.saveLoginInfo(context, PHONE, code, token);

		// the colleague (person 2 of company 1001 is the user himself here) uploads a new avatar
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String logoPath = new JSONObject(send(HttpInterface.UPDATEUSERLOGO, ParamUtils.updateUserLogo(token, "1", "1001",
				Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), "png", TimeUtils.getTimeStamp()))).getString("logoPath");

		// the user's companies as GROUPTRANSFER gave them
		Preferences.saveGroupId(context, "G_1001_1002");
		GroupDao.getIntance(context).insertGroup(new Group(new JSONObject("{ecId:'1001',ecName:'江苏宏远科技有限公司',ecLogo:'',oid:1}")));
		GroupDao.getIntance(context).insertGroup(new Group(new JSONObject("{ecId:'1002',ecName:'南京新华物流有限公司',ecLogo:'',oid:2}")));

		AvatarDownLoadActivity activity = Robolectric.buildActivity(AvatarDownLoadActivity.class).setup().get();
		TextView size = (TextView) activity.findViewById(R.id.image_size);
		for (int i = 0; i < 500 && size.getText().length() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(size.getText().toString(), size.getText().toString().matches("有\\d+B数据更新"));
		assertEquals(2, activity.findViewById(R.id.listview) == null ? 0 : AvatarDownLoadActivity.dataList.size());
		assertTrue(AvatarDownLoadActivity.dataList.get(0).getTotalSize() > 0);
		assertEquals(0, AvatarDownLoadActivity.dataList.get(1).getTotalSize());

		// download all
		activity.findViewById(R.id.item_layout).performClick();
		for (int i = 0; i < 500 && !"下载完成".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(GroupBook.PHOTOPATH + "/1001/" + Utils.getFileName(logoPath)).isFile());
		Cursor group = GroupDao.getIntance(context).queryGroupAll();
		assertTrue(group.moveToFirst());
		assertEquals("1001", group.getString(group.getColumnIndex("EC_ID")));
		assertEquals(1, group.getInt(group.getColumnIndex("EC_IMAGE_VERSION")));
		group.close();
		assertEquals("当前已是最新版本", size.getText().toString());
	}
}
