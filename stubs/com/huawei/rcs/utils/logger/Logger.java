/*
 * Stand-in for the vendor RCS/IMS SDK's named logger (com.huawei.rcs.utils.logger.Logger), which is
 * not served. Only the members the project calls: getLogger, debug and error, written to
 * android.util.Log under the logger's name.
 */
package com.huawei.rcs.utils.logger;

import android.util.Log;

public class Logger {

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void debug(String msg) {
        Log.d(name, String.valueOf(msg));
    }

    public void error(String msg, Throwable e) {
        Log.e(name, String.valueOf(msg), e);
    }
}
