/*
 * Uploads a 100000-byte file with HttpMultipartPost and collects progress values and the
 * completion URL through the listener. After onComplete or onError adds to urls, the test checks
 * that the URL ends in the file's extension and that progress was reported more than once and
 * ended at 100. It then downloads the file from that URL to confirm every byte arrived.
 */
package com.mobile.group.book.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mobile.group.book.activity.MoreServerSession;
import com.mobile.group.book.ott.types.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The file upload of HttpMultipartPost (CustomMultipartEntity): the file's part reaches the
 * stand-in server, the progress climbs to 100 and onComplete gets the file's address.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadProgressTest {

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
	public void fileGoesUpWithProgress() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File file = new File(activity.getCacheDir(), "report.txt");
		// 100000 bytes cycling through a to z, large enough that progress is reported in several
		// steps.
		byte[] content = new byte[100000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) ('a' + i % 26);
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();

		final List<Integer> progress = new ArrayList<Integer>();
		final List<String> urls = new ArrayList<String>();
		new HttpMultipartPost(activity, file.getAbsolutePath(), new IUploadListener() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onProgress(int percent, Message message) {
				progress.add(percent);
			}

			@Override
			public void onComplete(String url, String currentFilePath, Message message) {
				urls.add(url);
			}

			@Override
			public void onError(Message message) {
				urls.add("error");
			}
		}, new Message()).execute();
		// Blocks until either callback adds an entry; an error puts "error" first, which fails the
		// check below.
		MoreServerSession.waitFor(() -> !urls.isEmpty());

		assertTrue(urls.get(0), urls.get(0).endsWith(".txt"));
		assertTrue(progress.toString(), progress.size() > 1);
		assertEquals(100, (int) progress.get(progress.size() - 1));
		// Reads the uploaded file back from the returned address and counts its bytes, which must
		// equal the 100000 written.
		InputStream in = new URL(urls.get(0)).openStream();
		int n = 0;
		while (in.read() >= 0) {
			n++;
		}
		in.close();
		assertEquals(content.length, n);
	}
}
