/*
 * Callbacks HttpAsyncTaskWithParam invokes on the UI thread, each passing back the bundle given to
 * its constructor, or null when none was given.
 */
package com.mobile.group.book.http;

import android.content.Context;
import android.os.Bundle;

public interface HttpListenerWithParam {
	abstract void onResponse(HttpInterface httpInterface, String respone, Context context, Bundle bundle);
	abstract void onError(HttpInterface httpInterface, int errorCode, String errorInfo, Bundle bundle);
	abstract void onProgress(int progress, Bundle bundle);
	abstract void onCanel(HttpInterface httpInterface, Bundle bundle);
}
