/*
 * Callbacks through which MessageHttpAsyncTask reports a result, a cancellation, an error code
 * with its text, or progress.
 */
package com.mobile.group.book.http;

import android.content.Context;

import com.mobile.group.book.ott.types.Message;

public interface MessageHttpListener {
	void onResponse(HttpInterface httpInterface, String result, Context context, Message message);
	void onCanel(HttpInterface httpInterface);
	void onError(HttpInterface httpInterface, int code, String jsonString, Message message);
	void onProgress(int progress);
}
