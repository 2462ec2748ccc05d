/*
 * Callbacks for an HTTP result, error, progress or cancellation that carry no caller bundle.
 */
package com.mobile.group.book.http;

import android.content.Context;

public interface HttpListener {
	abstract void onResponse(HttpInterface httpInterface, String respone, Context context);
	abstract void onError(HttpInterface httpInterface, int errorCode, String errorInfo);
	abstract void onProgress(int progress);
	abstract void onCanel(HttpInterface httpInterface);
}
