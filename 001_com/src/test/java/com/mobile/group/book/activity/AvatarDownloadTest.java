/*
 * Drives AvatarDownLoadActivity against a MoreServerSession. The test loads the directory and
 * uploads a small PNG as the logo of user 1 in company 1001, so the server has a changed avatar.
 * It then opens the screen, waits for the size text, checks the pack list and taps download all.
 * The result is checked four ways: the toast, the unpacked file under PHOTOPATH/1001, the
 * EC_IMAGE_VERSION stored by GroupDao, and the size text switching to the up-to-date message. Each
 * test gets a fresh session in setUp, which tearDown stops.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.R;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Company avatars (AvatarDownLoadActivity). After an avatar of company 1001 changed, its
 * pack shows with its size; "download all" fetches the zip, unpacks it under PHOTOPATH/ecId and
 * stores the pack's version.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarDownloadTest {

	/**
	 * One server session per test, created in setUp and stopped in tearDown so that no server
	 * outlives its test.
	 */
	private MoreServerSession session;

	@Before
	public void setUp() throws Exception {
		session = new MoreServerSession();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void packShowsWithItsSizeAndDownloadsIntoPhotoPath() throws Exception {
		// Loads the directory into the session before the avatar upload and before the screen that
		// lists the packs.
		session.loadDirectory();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4×4 ARGB bitmap compressed to PNG gives a real image to upload; its bytes go
		// Base64-encoded into the request below.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The response's logoPath names the stored image; its file name is what the download must
		// later produce under PHOTOPATH/1001.
		String logoPath = new JSONObject(session.post(HttpInterface.UPDATEUSERLOGO, ParamUtils.updateUserLogo(session.token(), "1", "1001",
				Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), "png", TimeUtils.getTimeStamp()))).getString("logoPath");

		AvatarDownLoadActivity activity = Robolectric.buildActivity(AvatarDownLoadActivity.class).setup().get();
		final TextView size = (TextView) activity.findViewById(R.id.image_size);
		// The size text is filled asynchronously, so the test polls until it is non-empty before
		// checking its form.
		MoreServerSession.waitFor(() -> size.getText().length() > 0);
		assertTrue(size.getText().toString(), size.getText().toString().matches("有\\d+B数据更新"));
		// Two packs are listed: company 1001 first with a size above zero, and a second with size
		// 0, so only 1001 has data to fetch.
		assertEquals(2, AvatarDownLoadActivity.dataList.size());
		assertEquals("1001", AvatarDownLoadActivity.dataList.get(0).getEcId());
		assertTrue(AvatarDownLoadActivity.dataList.get(0).getTotalSize() > 0);
		assertEquals(0, AvatarDownLoadActivity.dataList.get(1).getTotalSize());

		// download all
		activity.findViewById(R.id.item_layout).performClick();
		// Download ends with this toast, so waiting on it means the zip has been fetched, unpacked
		// and its version written before the checks below.
		MoreServerSession.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(GroupBook.PHOTOPATH + "/1001/" + Utils.getFileName(logoPath)).isFile());
		Cursor group = GroupDao.getIntance(activity).queryGroupAll();
		assertTrue(group.moveToFirst());
		assertEquals("1001", group.getString(group.getColumnIndex("EC_ID")));
		// Version 1 is the pack version stored after the download, read back from the group row of
		// 1001.
		assertEquals(1, group.getInt(group.getColumnIndex("EC_IMAGE_VERSION")));
		group.close();
		// The same size view now shows the up-to-date message, so the activity refreshed its state
		// after the download.
		assertEquals("当前已是最新版本", size.getText().toString());
	}
}
