/*
 * Test screen that records microphone audio into a temporary ".amr" file under "/.groupbook/temp"
 * on external storage. One MediaRecorder is created in onCreate and reused for every recording.
 * The start button configures and starts it, the stop button stops and resets it, and onDestroy
 * frees it.
 */
package com.mobile.group.book.ott.activity;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.mobile.group.book.R;
import com.mobile.group.book.utils.ToastUtil;

import java.io.File;
import java.io.IOException;

public class RecorderTestActivity extends Activity {
	private String sdPath = null;
	private File sdFileDirectory = null;
	private File sdFile = null;
	private MediaRecorder mediaRecorder = null;
	private Button startButton = null;
	private Button stopButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder_test_activity);
		startButton = (Button) findViewById(R.id.startToRecorder);
		stopButton = (Button) findViewById(R.id.stopToRecorder);
		// 获取sd卡路径,/sdcard即sd路径
		sdPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/.groupbook/temp";
		sdFileDirectory = new File(sdPath);
		if (!sdFileDirectory.exists()) {
			sdFileDirectory.mkdirs();
		}

		mediaRecorder = new MediaRecorder();

		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Each take gets a new file: a prefix of "test" plus a random 0 to 99,
					// followed by a unique part chosen by createTempFile.
					sdFile = File.createTempFile("test"
							+ (int) (Math.random() * 100), ".amr",
							sdFileDirectory);

					// MediaRecorder requires this order: source, output format, encoder, output
					// file, then prepare and start.
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					mediaRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
					mediaRecorder.setOutputFile(sdFile.getAbsolutePath());
					mediaRecorder.prepare();
					mediaRecorder.start();
				} catch (IllegalStateException e) {
					// Reset returns the recorder to its initial state so the next start click can
					// configure it again.
					mediaRecorder.reset();
					ToastUtil.showShortToast(RecorderTestActivity.this, "出现问题");
					e.printStackTrace();
				} catch (IOException e) {
					mediaRecorder.reset();
					ToastUtil.showShortToast(RecorderTestActivity.this, "出现问题");
					e.printStackTrace();
				}

			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Stop throws IllegalStateException when nothing is recording, for example
					// when stop is pressed before start. Reset still runs afterwards so the
					// recorder can be reused.
					mediaRecorder.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mediaRecorder.reset();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// reset stops a running recording before the native recorder is released.
		mediaRecorder.reset();
		mediaRecorder.release();
		super.onDestroy();
	}
}
