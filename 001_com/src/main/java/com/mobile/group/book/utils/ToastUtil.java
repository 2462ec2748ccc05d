/*
 * Shows toasts in two ways. The direct methods need the caller on a thread with a Looper, such as
 * the main thread. The InThread methods post the toast to the main looper, so background threads
 * can use them.
 */
package com.mobile.group.book.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 提示; ...InThread 可在子线程调用, 提示交给主线程显示
 */
public class ToastUtil {

	public static void showShortToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void showShortToastInThread(Context context, String msg) {
		showInMainThread(context, msg, Toast.LENGTH_SHORT);
	}

	public static void showLongToastInThread(Context context, String msg) {
		showInMainThread(context, msg, Toast.LENGTH_LONG);
	}

	private static void showInMainThread(final Context context, final String msg, final int duration) {
		// A new Handler on the main looper is made for each call, and the toast appears only after
		// the caller has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, duration).show();
			}
		});
	}
}
