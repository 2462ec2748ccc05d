/*
 * Downloads a URL to a local file on a new background thread for each call, and reports progress
 * through an Android Handler, so listener callbacks run on the Looper of the thread that built the
 * manager. Every download method posts the same sequence: CONNECT, then one UPDATE per chunk
 * written with a percentage, then either COMPLETE with an Avatar holding the saved path or ERROR
 * with the exception. EventHandler turns these messages into DownloadListener calls and adds the
 * stored position. The six-argument download uses the Apache client kept in httpClient, which
 * shutdown() releases, while the other methods use URLConnection.
 */
package com.mobile.group.book.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import com.mobile.group.book.bean.Avatar;
import com.mobile.group.book.utils.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadManagerAsync {
	/**
	 * Codes carried in Message.what and matched in EventHandler.handleMessage.
	 */
	private static final int FILE_DOWNLOAD_UPDATE = 1;
	private static final int FILE_DOWNLOAD_ERROR = -1;
	private static final int FILE_DOWNLOAD_CONNECT = 0;
	private static final int FILE_DOWNLOAD_COMPLETE = 2;

	/**
	 * Only the six-argument download assigns this, and each call replaces it with a fresh client.
	 */
	DefaultHttpClient httpClient;
	private DownloadListener downloadListener;
	/**
	 * Built during construction, so the Handler binds to the constructing thread's Looper, and
	 * constructing on a thread without a Looper makes the Handler constructor throw.
	 */
	EventHandler mHandler = new EventHandler(this);
	/**
	 * Passed back unchanged in update and complete callbacks so one listener serving several
	 * managers can tell them apart; it stays 0 with the no-argument constructor.
	 */
	private int position;
	private String currentUrl;

	public DownloadManagerAsync() {
	}

	public DownloadManagerAsync(int position) {
		this.position = position;
	}

	/**
	 * Does nothing unless a six-argument download has created the client.
	 */
	public void shutdown() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * ecId, versionId, ecName and zipSize are only copied into the Avatar at completion; a
	 * versionId that is not an int makes parseInt throw after the file is written, and that is
	 * reported as ERROR.
	 */
	public void download(final String url, final String savePath,
			final String ecId, final String versionId, final String ecName,
			final long zipSize) {

		new Thread() {
			public void run() {
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					currentUrl = url;
					sendMessage(FILE_DOWNLOAD_CONNECT);
					httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);
					httpGet.setHeader("Connection", "Keep-Alive");
					HttpResponse response = httpClient.execute(httpGet);

					inputStream = response.getEntity().getContent();
					// getContentLength gives -1 when the length is unknown, which keeps every
					// reported rate at 0.
					int fileSize = (int) response.getEntity().getContentLength();

					// The parent directory is the text before the last '/'; without a '/',
					// lastIndexOf returns -1, substring throws and the catch reports ERROR.
					File fileTempPathFile = new File(savePath.substring(0,savePath.lastIndexOf("/")));
					if (!fileTempPathFile.exists()) {
						fileTempPathFile.mkdirs();
					}
					
					File savefile = new File(savePath);
					// Deleting and recreating the file means the append-mode stream below starts
					// writing at offset 0 rather than after old content.
					if (savefile.exists()) {
						savefile.delete();
					}
					savefile.createNewFile();

					outputStream = new FileOutputStream(savePath, true);

					byte[] buffer = new byte[4096];
					int curFileSize = 0;
					while (true) {
						int readNum = inputStream.read(buffer);
						// A negative count marks end of stream, so this branch closes the file and
						// reports completion exactly once.
						if (readNum <= 0) {
							outputStream.flush();
							outputStream.close();

							com.mobile.group.book.bean.Avatar avatar = new com.mobile.group.book.bean.Avatar();
							avatar.setEcId(ecId);
							avatar.setEcImageVersion(Integer
									.parseInt(versionId));
							avatar.setEcLogo(savePath);
							avatar.setEcName(ecName);
							avatar.setFileSize(zipSize);

							// The Avatar travels in msg.obj, and EventHandler casts it back before
							// calling onDownloadComplete.
							sendMessage(FILE_DOWNLOAD_COMPLETE, avatar);
							break;
						}

						outputStream.write(buffer, 0, readNum);
						curFileSize += readNum;

						// With 200000 total bytes and 50000 written, 50000 * 100L / 200000 gives
						// 25; the long multiply keeps the product from overflowing an int once
						// more than about 21 MB is written.
						int rate = fileSize > 0 ? (int) (curFileSize * 100L / fileSize) : 0;
						// arg2 carries the byte count so far, but EventHandler forwards only arg1.
						sendMessage(FILE_DOWNLOAD_UPDATE, rate, curFileSize);
					}
				} catch (Exception e) {
					// Any failure, whether network, file or parse, ends the download with a single
					// ERROR message; the finally still closes both streams, and closing the
					// already closed output again has no effect.
					sendMessage(FILE_DOWNLOAD_ERROR, e);
					com.mobile.group.book.utils.Log.e("MyError", e.toString());
				} finally {
					closeQuietly(inputStream);
					closeQuietly(outputStream);
				}

			}
		}.start();
	}

	/**
	 * Avatar on completion carries only savePath here.
	 */
	public void download(final String url, final String savePath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					sendMessage(FILE_DOWNLOAD_CONNECT);
					URL sourceUrl = new URL(url);
					URLConnection conn = sourceUrl.openConnection();
					// 300000 ms, which is five minutes, applies to connecting only; no read
					// timeout is set.
					conn.setConnectTimeout(1000 * 300);
					conn.setRequestProperty("Connection", "Keep-Alive");
					inputStream = conn.getInputStream();
					int fileSize = conn.getContentLength();

					File fileTempPathFile = new File(savePath.substring(0,savePath.lastIndexOf("/")));
					if (!fileTempPathFile.exists()) {
						fileTempPathFile.mkdirs();
					}
					
					File savefile = new File(savePath);
					if (savefile.exists()) {
						savefile.delete();
					}
					savefile.createNewFile();

					outputStream = new FileOutputStream(
							savePath, true);

					byte[] buffer = new byte[4096];
					int curFileSize = 0;
					while (true) {
						int readNum = inputStream.read(buffer);
						if (readNum <= 0) {
							outputStream.flush();
							outputStream.close();

							com.mobile.group.book.bean.Avatar avatar = new com.mobile.group.book.bean.Avatar();
							avatar.setEcLogo(savePath);
							sendMessage(FILE_DOWNLOAD_COMPLETE, avatar);
							break;
						}

						outputStream.write(buffer, 0, readNum);
						curFileSize += readNum;

						int rate = fileSize > 0 ? (int) (curFileSize * 100L / fileSize) : 0;
						sendMessage(FILE_DOWNLOAD_UPDATE, rate, curFileSize);
					}
				} catch (Exception e) {
					sendMessage(FILE_DOWNLOAD_ERROR, e);
					com.mobile.group.book.utils.Log.e("MyError", e.toString());
				} finally {
					closeQuietly(inputStream);
					closeQuietly(outputStream);
				}

			}
		}).start();
	}

	/**
	 * Unlike the two-argument version, parent directories are not created, so the directory must
	 * exist or createNewFile throws and ERROR is sent.
	 */
	public void download(final String url, final String savePath,
			final ProgressBar progress) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					sendMessage(FILE_DOWNLOAD_CONNECT);
					URL sourceUrl = new URL(url);
					URLConnection conn = sourceUrl.openConnection();
					conn.setConnectTimeout(1000 * 300);
					conn.setRequestProperty("Connection", "Keep-Alive");
					inputStream = conn.getInputStream();
					int fileSize = conn.getContentLength();

					File savefile = new File(savePath);
					if (savefile.exists()) {
						savefile.delete();
					}
					savefile.createNewFile();

					outputStream = new FileOutputStream(
							savePath, true);

					byte[] buffer = new byte[4096];
					int curFileSize = 0;
					while (true) {
						int readNum = inputStream.read(buffer);
						if (readNum <= 0) {
							outputStream.close();

							com.mobile.group.book.bean.Avatar avatar = new com.mobile.group.book.bean.Avatar();
							avatar.setEcLogo(savePath);
							sendMessage(FILE_DOWNLOAD_COMPLETE, avatar);
							break;
						}

						outputStream.write(buffer, 0, readNum);
						curFileSize += readNum;

						int rate = fileSize > 0 ? (int) (curFileSize * 100L / fileSize) : 0;
						sendMessage(FILE_DOWNLOAD_UPDATE, rate, curFileSize);
					}
				} catch (Exception e) {
					sendMessage(FILE_DOWNLOAD_ERROR, e);
					com.mobile.group.book.utils.Log.e("MyError", e.toString());
				} finally {
					closeQuietly(inputStream);
					closeQuietly(outputStream);
				}

			}
		}).start();
	}

	/**
	 * The caller's size replaces the server's content length as the percentage base; a size of 0
	 * or less reports rate 0 throughout.
	 */
	public void mainDownload(final String url, final int size,
			final String savePath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					sendMessage(FILE_DOWNLOAD_CONNECT);
					URL sourceUrl = new URL(url);
					URLConnection conn = sourceUrl.openConnection();
					conn.setConnectTimeout(1000 * 300);
					conn.setRequestProperty("Connection", "Keep-Alive");
					inputStream = conn.getInputStream();
					int fileSize = size;

					File savefile = new File(savePath);
					if (savefile.exists()) {
						savefile.delete();
					}
					savefile.createNewFile();

					outputStream = new FileOutputStream(
							savePath, true);

					byte[] buffer = new byte[4096];
					int curFileSize = 0;
					while (true) {
						int readNum = inputStream.read(buffer);
						if (readNum <= 0) {
							outputStream.close();
							// the handler hands the completed file on as an Avatar
							Avatar avatar = new Avatar();
							avatar.setEcLogo(savePath);
							sendMessage(FILE_DOWNLOAD_COMPLETE, avatar);
							break;
						}
						outputStream.write(buffer, 0, readNum);
						curFileSize += readNum;

						int rate = fileSize > 0 ? (int) (curFileSize * 100L / fileSize) : 0;
						sendMessage(FILE_DOWNLOAD_UPDATE, rate, curFileSize);
					}
				} catch (Exception e) {
					sendMessage(FILE_DOWNLOAD_ERROR, e);
					com.mobile.group.book.utils.Log.e("MyError", e.toString());
				} finally {
					closeQuietly(inputStream);
					closeQuietly(outputStream);
				}

			}
		}).start();
	}

	/**
	 * Errors while closing are dropped so cleanup in finally cannot replace the COMPLETE or ERROR
	 * already sent.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	/**
	 * Takes a Message from the handler's pool with the object in obj and queues it for the
	 * handler's thread.
	 */
	private void sendMessage(int what, Object obj) {
		Message msg = mHandler.obtainMessage(what, obj);
		mHandler.sendMessage(msg);
	}

	private void sendMessage(int what) {
		Message msg = mHandler.obtainMessage(what);
		mHandler.sendMessage(msg);
	}

	/**
	 * arg1 and arg2 carry the percentage and byte count without boxing.
	 */
	private void sendMessage(int what, int arg1, int arg2) {
		Message msg = mHandler.obtainMessage(what, arg1, arg2);
		mHandler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private class EventHandler extends Handler {
		private DownloadManagerAsync mManager;

		public EventHandler(DownloadManagerAsync manager) {
			mManager = manager;
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages whose code matches no case are ignored, and each case skips the callback
			// while no listener is set.
			switch (msg.what) {
			case FILE_DOWNLOAD_ERROR:
				if (downloadListener != null) {
					Exception exception = (Exception) msg.obj;
					downloadListener.onDownloadError(mManager, exception);
				}
				break;

			case FILE_DOWNLOAD_CONNECT:
				if (downloadListener != null) {
					downloadListener.onDownloadConnect(mManager);
				}
				break;

			case FILE_DOWNLOAD_UPDATE:
				if (downloadListener != null) {
					// The third argument is the manager's position, not the byte count from arg2.
					downloadListener.onDownloadUpdate(mManager, msg.arg1,
							position);
				}
				break;

			case FILE_DOWNLOAD_COMPLETE:
				if (downloadListener != null) {
					downloadListener.onDownloadComplete(mManager,
							(Avatar) msg.obj, position);
				}
				break;
			}
		}
	}

	/**
	 * Set this before starting a download; messages delivered while the listener is null are
	 * discarded.
	 */
	public void setDownloadListener(DownloadListener listener) {
		this.downloadListener = listener;
	}

	/**
	 * All four callbacks run on the handler's Looper thread, so update and complete can touch UI
	 * there when that thread is the main thread.
	 */
	public interface DownloadListener {
		public void onDownloadConnect(DownloadManagerAsync manager);

		public void onDownloadUpdate(DownloadManagerAsync manager, int progress,
				int position);

		public void onDownloadComplete(DownloadManagerAsync manager,
				Avatar avatar, int position);

		public void onDownloadError(DownloadManagerAsync manager, Exception e);
	}

	/**
	 * Stays null until a six-argument download's worker thread has started; the other download
	 * methods never change it.
	 */
	public String getCurrentUrl() {
		return currentUrl;
	}
}
