package com.mobile.group.book.ott.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A camera frame holding a QR code is decoded and handed to ScanResultActivity with the
 * code's image and text; a frame without a code waits for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanOneScanTest {

	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;

	/** an NV21 preview frame: the luminance plane shows the matrix centred on white, then the chroma plane */
	static byte[] frame(BitMatrix matrix) {
		byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(data, (byte) 0xFF);
		Arrays.fill(data, WIDTH * HEIGHT, data.length, (byte) 0x80);
		if (matrix != null) {
			int left = (WIDTH - matrix.getWidth()) / 2;
			int top = (HEIGHT - matrix.getHeight()) / 2;
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					if (matrix.get(x, y)) {
						data[(top + y) * WIDTH + left + x] = 0;
					}
				}
			}
		}
		return data;
	}

	/** the camera with the preview size of the frames */
	static Camera camera() {
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(WIDTH, HEIGHT);
		camera.setParameters(parameters);
		return camera;
	}

	@Test
	public void aFrameWithACodeOpensTheResult() throws Exception {
		ScanOneScanActivity activity = Robolectric.buildActivity(ScanOneScanActivity.class).setup().get();
		Camera camera = camera();

		activity.onPreviewFrame(frame(null), camera);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		String text = "http://127.0.0.1/group/join?k=abc";
		activity.onPreviewFrame(frame(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)), camera);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.mobile.group.book.ott.activity.ScanResultActivity", intent.getComponent().getClassName());
		assertEquals(text, intent.getStringExtra("result"));
		byte[] image = intent.getByteArrayExtra("bitmap");
		assertNotNull(BitmapFactory.decodeByteArray(image, 0, image.length));
		assertTrue(activity.isFinishing());
	}
}
