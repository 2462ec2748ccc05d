/*
 * Runs the group QR-code screen under Robolectric against a ChatServerSession that setUp creates
 * and tearDown stops. open starts GroupTwoDActivity with a group's access key and id, and codeOf
 * takes the bitmap out of its two_d_code view. One test decodes that bitmap with ZXing and expects
 * CODE_PREFIX followed by the access key. The other test copies the bitmap into a BitMatrix,
 * switches the stored login to a second number, and scans the matrix twice through scan. After
 * each scan it reads the member list back from the server.
 */
package com.mobile.group.book.ott.activity;

import static com.mobile.group.book.ott.activity.ChatServerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.types.ChatGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * 群二维码 (GroupTwoDActivity) — the code shown holds the group's access key, which GROUP_JOIN
 * takes, and the details screen is told to look at the members again. Another user joins
 * the group by scanning that code.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCodeTest {

	private ChatServerSession session;

	@Before
	public void setUp() throws Exception {
		session = new ChatServerSession();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/** the code screen as GroupChatInfo starts it */
	private GroupTwoDActivity open(ChatGroup group) {
		Intent intent = new Intent(session.app, GroupTwoDActivity.class)
				.putExtra("access_key", group.getAccessKey()).putExtra("grouplId", group.getId());
		// setup() runs the activity through create, start and resume, so the code image is already
		// in the view when get() returns.
		return Robolectric.buildActivity(GroupTwoDActivity.class, intent).setup().get();
	}

	private static Bitmap codeOf(GroupTwoDActivity code) {
		// Assumes the ImageView holds a BitmapDrawable; any other drawable makes the cast throw
		// and the test fails here.
		return ((BitmapDrawable) ((ImageView) code.findViewById(R.id.two_d_code)).getDrawable()).getBitmap();
	}

	@Test
	public void theCodeHoldsTheAccessKey() throws Exception {
		ChatGroup group = session.createGroup("13900000003,13900000004");
		// The name is written only to the local ChatGroupDao, so the title check below shows the
		// screen takes the name from the local database.
		ChatGroupDao.getIntance(session.app).updateGroupName(group.getId(), "项目组");
		GroupTwoDActivity code = open(group);
		assertEquals("项目组", ((TextView) code.findViewById(R.id.group_name)).getText().toString());
		Bitmap bitmap = codeOf(code);
		// getPixels fills ARGB ints row by row with stride equal to the width, which is the layout
		// RGBLuminanceSource reads; for example, a 300 by 300 bitmap gives 90000 ints.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// PURE_BARCODE tells the reader the image holds only the code on a plain border, and
		// HybridBinarizer turns the luminance into black and white modules.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		assertEquals(GroupTwoDActivity.CODE_PREFIX + group.getAccessKey(), text);
		code.findViewById(R.id.btn_title_left).performClick();
		// The left title button must close the screen with RESULT_OK for the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
	}

	@Test
	public void anotherUserJoinsByScanningTheCode() throws Exception {
		ChatGroup group = session.createGroup("13900000004");
		Bitmap bitmap = codeOf(open(group));
		// Only pixels exactly equal to Color.BLACK become set modules; grey pixels stay white in
		// the matrix.
		BitMatrix matrix = new BitMatrix(bitmap.getWidth(), bitmap.getHeight());
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) == Color.BLACK) {
					matrix.set(x, y);
				}
			}
		}
		// 王强 logs in on the same app and scans the code
		String phone = "13900000003";
		// Storing a login for the second number makes the scanner act as that user; its SMS code
		// and token both come from the session's server.
		Preferences.saveLoginInfo(session.app, phone, session.server.smsCode(phone), session.login(phone));
		// The first scan joins the group, and the scanner goes straight on to ChatActivity for
		// that group.
		Intent chat = shadowOf(scan(matrix)).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(group.getId(), chat.getStringExtra("groupId"));
		String users = "13900000001,13900000003,13900000004";
		// The server's list now holds the session's own user, the joiner and the existing member,
		// in this order.
		assertEquals(users, serverUsers(phone, group));

		// A second scan of the same code must not join again: the scan shows a toast, starts
		// nothing, and leaves the server list unchanged.
		ScanOneScanActivity again = scan(matrix);
		assertEquals("已在群组中", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals(users, serverUsers(phone, group));
	}

	/** a scan of the code: the reader misses a few codes, in which case the next frame shows it upside down */
	private static ScanOneScanActivity scan(BitMatrix code) throws Exception {
		// Two frames go in: the first directly through onPreviewFrame, the second turned 180
		// degrees through the shadow camera's preview callback, so a decode of either frame
		// finishes the scan.
		final ScanOneScanActivity scan = Robolectric.buildActivity(ScanOneScanActivity.class).setup().get();
		Camera camera = ScanOneScanTest.camera();
		scan.onPreviewFrame(ScanOneScanTest.frame(code), camera);
		BitMatrix turned = code.clone();
		turned.rotate180();
		shadowOf(camera).invokePreviewCallback(ScanOneScanTest.frame(turned));
		// Waiting for isFinishing means the decode and the join request are over before the caller
		// reads the started activity.
		waitFor(() -> scan.isFinishing());
		return scan;
	}

	private String serverUsers(String phone, ChatGroup group) throws Exception {
		// Asks GROUP_INFO as the given phone with the session's current token and returns the
		// users field the server reports.
		return ParseUtils.parseChatGroup(session.post(HttpInterface.GROUP_INFO,
				ParamUtils.groupInfo(phone, session.token(), group.getId()))).getUsers();
	}
}
