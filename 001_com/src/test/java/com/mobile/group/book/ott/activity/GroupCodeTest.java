package com.mobile.group.book.ott.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mobile.group.book.R;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.types.ChatGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2: 群二维码 (GroupTwoDActivity) — the code shown holds the group's access key, which GROUP_JOIN
 * takes, and the details screen is told to look at the members again.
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

	@Test
	public void theCodeHoldsTheAccessKey() throws Exception {
		ChatGroup group = session.createGroup("13900000003,13900000004");
		ChatGroupDao.getIntance(session.app).updateGroupName(group.getId(), "项目组");
		// as GroupChatInfo starts it
		Intent intent = new Intent(session.app, GroupTwoDActivity.class)
				.putExtra("access_key", group.getAccessKey()).putExtra("grouplId", group.getId());
		GroupTwoDActivity code = Robolectric.buildActivity(GroupTwoDActivity.class, intent).setup().get();
		assertEquals("项目组", ((TextView) code.findViewById(R.id.group_name)).getText().toString());
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.two_d_code)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		assertEquals(group.getAccessKey(), text);
		code.findViewById(R.id.btn_title_left).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
	}
}
