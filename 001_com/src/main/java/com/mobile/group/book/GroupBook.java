/*
 * Application subclass that fixes the app's storage paths in static fields when the process starts
 * and creates their folders. It also holds process-wide flags: the static isProgress read across
 * threads, plus instance flags that screens set through setters.
 */
package com.mobile.group.book;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * 应用对象: 存储目录与进程内的状态标志
 */
public class GroupBook extends Application {

	/** 头像目录 (不带结尾的 "/"), 文件为 PHOTOPATH/ecId/文件名 */
	public static String PHOTOPATH;
	/** 旧版本的头像目录, 数据库升级时迁到 PHOTOPATH */
	public static String OLD_PHOTOPATH;
	/** 聊天文件目录 (不带结尾的 "/") */
	public static String CHAT_FILE_PATH;
	/** 录音目录 (不带结尾的 "/") */
	public static String RECORDER_PATH;
	/** 群头像目录前缀 (带结尾的 "/"), 文件为 CHAT_GROUP_ICON + groupId */
	public static String CHAT_GROUP_ICON;

	/** 企业数据正在重写时为 true, 其间 DAO 返回空结果; 子线程读写 */
	public static volatile boolean isProgress = false;

	/** 正在构建企业通讯录 */
	private boolean buildingCompanyData = false;
	/** 通话记录有变化, 最近通话页需刷新 */
	private boolean refreshCallLog = false;
	/** 群组 (企业列表) 有变化 */
	private boolean groupChanged = false;

	@Override
	public void onCreate() {
		super.onCreate();
		File root = getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, and the internal
		// files directory is used then, so the paths are never built on null.
		if (root == null) {
			root = getFilesDir();
		}
		PHOTOPATH = root.getAbsolutePath() + "/photo";
		// Unlike the other paths, this one points at the shared external storage root rather than
		// the app folder, and it is not created here.
		OLD_PHOTOPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/groupbook/photo";
		CHAT_FILE_PATH = root.getAbsolutePath() + "/chat/file";
		RECORDER_PATH = root.getAbsolutePath() + "/chat/recorder";
		CHAT_GROUP_ICON = root.getAbsolutePath() + "/chat/groupicon/";
		// mkdirs leaves existing folders untouched, so repeating this on every start changes
		// nothing.
		new File(PHOTOPATH).mkdirs();
		new File(CHAT_FILE_PATH).mkdirs();
		new File(RECORDER_PATH).mkdirs();
		new File(CHAT_GROUP_ICON).mkdirs();
	}

	public void setBuildingCompanyData(boolean buildingCompanyData) {
		this.buildingCompanyData = buildingCompanyData;
	}

	public boolean isRefreshCallLog() {
		return refreshCallLog;
	}

	public void setRefreshCallLog(boolean refreshCallLog) {
		this.refreshCallLog = refreshCallLog;
	}

	public void setGroupChanged(boolean groupChanged) {
		this.groupChanged = groupChanged;
	}

	/**
	 * 是否正在通话 (来电响铃或通话中)
	 */
	public boolean isbCalling() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			return false;
		}
	}
}
