/*
 * Stand-in for the vendor RCS/IMS SDK's EAB (enhanced address book) manager
 * (com.huawei.rcs.eab.EabManager), which is not served. getCookie numbers the requests sent to the
 * SCI layer; the EAB tables of this stand-in keep their rows in the first commit's
 * EabDatabaseHelper database, opened here on the application's context (no init call is needed).
 */
package com.huawei.rcs.eab;

import android.app.ActivityThread;
import android.database.sqlite.SQLiteDatabase;

public class EabManager {

    static final String DATABASE_NAME = "eab.db";

    private static long cookie = 0;

    /**
     * A new cookie for each request.
     */
    public static synchronized long getCookie() {
        return ++cookie;
    }

    static SQLiteDatabase getDatabase() {
        return EabDatabaseHelper.getInstance(ActivityThread.currentApplication(), DATABASE_NAME)
                .getWritableDatabase();
    }
}
