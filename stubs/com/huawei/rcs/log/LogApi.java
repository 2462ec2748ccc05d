/*
 * Stand-in for the vendor RCS/IMS SDK's log facade (com.huawei.rcs.log.LogApi), which is not served.
 * Only the members the project calls: d, i and e, written to android.util.Log.
 */
package com.huawei.rcs.log;

import android.util.Log;

public class LogApi {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
