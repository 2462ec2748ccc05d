package com.mobile.group.book.ott.activity;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;

/**
 * 群二维码: shows CODE_PREFIX + the group's access key as a QR code. Whoever scans it joins with GROUP_JOIN and
 * that access key. Members may join while the code is shown, so the screen always returns
 * RESULT_OK; GroupChatInfo re-reads USERS and rebuilds its grid only when they changed.
 */
public class GroupTwoDActivity extends BaseHttpActivity {

	/** 群二维码的开头, 扫一扫由此认出群码 */
	public static final String CODE_PREFIX = "group_join:";

	private static final int CODE_SIZE_DP = 240;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_two_d_activity);
		initActionBar("群二维码", View.VISIBLE);
		setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String accessKey = getIntent().getStringExtra("access_key");
		// GroupChatInfo passes the id as "grouplId"
		String groupId = getIntent().getStringExtra("grouplId");

		Cursor cursor = ChatGroupDao.getIntance(this).getChatGroupByGroupId(groupId);
		if (cursor.moveToFirst()) {
			((TextView) findViewById(R.id.group_name)).setText(cursor.getString(cursor.getColumnIndex("NAME")));
		}
		cursor.close();

		if (!StringUtils.isEmpty(accessKey)) {
			int size = CommonMethod.dp2px(this, CODE_SIZE_DP);
			Bitmap bitmap = createTwoDCode(CODE_PREFIX + accessKey, size);
			if (bitmap != null) {
				((ImageView) findViewById(R.id.two_d_code)).setImageBitmap(bitmap);
			}
		}
		setResult(RESULT_OK);
	}

	/**
	 * 生成二维码, black modules on white; null when the text cannot be encoded.
	 */
	private Bitmap createTwoDCode(String text, int size) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}
}
