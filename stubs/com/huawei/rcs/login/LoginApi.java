/*
 * Stand-in for the vendor RCS/IMS SDK's login entry (com.huawei.rcs.login.LoginApi), which is not
 * served and registers on the operator's IMS core through a native stack. Here no network is used:
 * login accepts an account that has a user name and a password, keeps it as the current user, and
 * reports the change like the SDK does, by the local broadcast "com.huawei.rcs.login.STATUS_CHANGED"
 * with int extras old_status, new_status (1 logged in, 2 failed) and reason, sent after login has
 * returned. No init call is needed.
 */
package com.huawei.rcs.login;

import android.app.ActivityThread;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

public class LoginApi {

    public static final String EVENT_LOGIN_STATUS_CHANGED = "com.huawei.rcs.login.STATUS_CHANGED";

    public static final int STATUS_IDLE = 0;

    public static final int STATUS_CONNECTED = 1;

    public static final int STATUS_FAILED = 2;

    public static final int REASON_NONE = 0;

    public static final int REASON_BAD_ACCOUNT = 1;

    private static int status = STATUS_IDLE;

    private static String curUserName;

    /**
     * Logs in with the account; the result arrives by the STATUS_CHANGED broadcast.
     */
    public static synchronized void login(UserInfo userInfo, LoginCfg loginCfg) {
        int oldStatus = status;
        int reason;
        if (userInfo == null || TextUtils.isEmpty(userInfo.username)
                || userInfo.username.equals(userInfo.countryCode)
                || TextUtils.isEmpty(userInfo.password)) {
            status = STATUS_FAILED;
            curUserName = null;
            reason = REASON_BAD_ACCOUNT;
        } else {
            status = STATUS_CONNECTED;
            curUserName = userInfo.username;
            reason = REASON_NONE;
        }
        final Intent intent = new Intent(EVENT_LOGIN_STATUS_CHANGED);
        intent.putExtra("old_status", oldStatus);
        intent.putExtra("new_status", status);
        intent.putExtra("reason", reason);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(ActivityThread.currentApplication())
                        .sendBroadcast(intent);
            }
        });
    }

    public static synchronized boolean isImsConnected() {
        return status == STATUS_CONNECTED;
    }

    /**
     * The account of the logged-in user, null when nobody is logged in.
     */
    public static synchronized String getCurUserName() {
        return status == STATUS_CONNECTED ? curUserName : null;
    }
}
