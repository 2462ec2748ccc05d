/*
 * Imports one enterprise contacts package per start. A background thread takes the entry at
 * position in the shared static list, downloads it to a zip in the cache directory, and unpacks it
 * into a per-enterprise folder. It hands the first extracted file to ContactsDao and then
 * refreshes department and person counts. The static fields keep the queue and progress across
 * service starts. A failure clears GroupBook.isProgress and broadcasts type 101.
 */
package com.mobile.group.book;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mobile.group.book.bean.Group;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.DepartmentDao;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 通讯录数据包的下载与导入: 每次启动处理 mDataList 中第 position 个企业的数据包 (ecLogo 为包的地址),
 * 下载、解压后交给 ContactsDao.readFileExeSQL; 后者导入后 position 加一, 还有数据包时再启动本服务。
 * 进度经广播 init_receiver_action 发出: 98 开始, 99 下载进度, 101 出错 (102-104 由 ContactsDao 发出)。
 */
public class DownLoadService extends Service {
	/** 待更新的企业数据包 */
	public static List<Group> mDataList = new ArrayList<Group>();
	/** 当前处理的数据包 */
	public static int position = 0;
	/** 所有数据包的大小之和, 进度条的分母 (排队新一批数据包时清零) */
	public static long totalSize = 0;
	/** 已完成的进度 (万分之一) */
	public static double lastPercent = 0;
	/** 正在同步企业通讯录到手机通讯录 */
	public static boolean isAsyncData = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// This is set before the thread starts, so DAO readers see the rewrite flag as soon as the
		// start command arrives.
		GroupBook.isProgress = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An out-of-range position imports nothing, but the thread still reaches stopSelf.
				if (position < mDataList.size()) {
					importPackage(mDataList.get(position));
				}
				// stopSelf(startId) stops the service only if no newer start has arrived since, so
				// a start queued during this import keeps it running.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void importPackage(Group group) {
		sendBroadcast(new Intent("init_receiver_action").putExtra("type", 98));
		File dir = new File(getCacheDir(), "package/" + group.getEcId());
		File zip = new File(getCacheDir(), "package/" + group.getEcId() + ".zip");
		File file = null;
		try {
			// Clearing the folder first stops files from an earlier unpack from being picked up as
			// files[0].
			FileUtils.recusionDelFile(dir);
			dir.mkdirs();
			download(group, zip);
			FileUtils.unpackAvatarZip(dir.getAbsolutePath(), zip.getAbsolutePath());
			File[] files = dir.listFiles();
			if (files == null || files.length == 0) {
				throw new IOException("empty package: " + group.getEcLogo());
			}
			file = files[0];
		} catch (IOException e) {
			Log.e("DownLoadService", "download failed: " + e.getMessage());
			GroupBook.isProgress = false;
			sendBroadcast(new Intent("init_receiver_action").putExtra("type", 101));
			return;
		} finally {
			// Runs whether the download and unpack succeeded or threw, so the zip is removed
			// either way; the unpacked folder goes only after a successful import.
			zip.delete();
		}
		ContactsDao.getIntance(this).readFileExeSQL(file, String.valueOf(group.getEcVersion()), group.getEcId(),
				group.getEcName(), group.getZipSize());
		FileUtils.recusionDelFile(dir);
		DepartmentDao.getIntance(this).updateDepAndPersonCountInLocked();
	}

	/**
	 * 下载数据包到 zip, 其间发出 99 广播: percent 为 0-100 的下载进度, zipsize 为包的大小 (int)
	 */
	private void download(Group group, File zip) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = httpClient.execute(new HttpGet(group.getEcLogo()));
		if (response.getStatusLine().getStatusCode() != 200) {
			httpClient.getConnectionManager().shutdown();
			throw new IOException("status " + response.getStatusLine().getStatusCode());
		}
		long length = response.getEntity().getContentLength();
		// Content length is -1 when the server does not send it, and the group's recorded size is
		// used instead; if that is not positive either, every progress value is 0.
		if (length <= 0) {
			length = group.getZipSize();
		}
		InputStream in = response.getEntity().getContent();
		OutputStream out = new FileOutputStream(zip);
		try {
			byte[] buffer = new byte[8096];
			long total = 0;
			// This local is separate from the static lastPercent field, which this method leaves
			// unchanged; starting at -1 makes the first chunk always broadcast.
			int lastPercent = -1;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
				// Example: length 2,000,000 and total 500,000 give 25, and the cap keeps the value
				// at 100 when more bytes arrive than length says. Because total only grows,
				// broadcasting on change sends at most 101 progress intents per package.
				int percent = length > 0 ? (int) Math.min(100, total * 100 / length) : 0;
				if (percent != lastPercent) {
					lastPercent = percent;
					Intent progressIntent = new Intent("init_receiver_action");
					progressIntent.putExtra("type", 99);
					progressIntent.putExtra("percent", percent);
					progressIntent.putExtra("zipsize", group.getZipSize());
					sendBroadcast(progressIntent);
				}
			}
		} finally {
			in.close();
			out.close();
			httpClient.getConnectionManager().shutdown();
		}
	}
}
