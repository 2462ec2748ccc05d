/*
 * Stand-in for the vendor RCS/IMS SDK's bridge from EAB objects to SCI buffers
 * (com.huawei.rcs.eab.SciAdapter), which is not served. getContactBufId copies a contact into a new
 * SciXBuffer, at the field indices below, for the SCI member calls.
 */
package com.huawei.rcs.eab;

import com.huawei.sci.SciXBuffer;

public class SciAdapter {

    public static final int FIELD_DISPLAY_NAME = 0;

    public static final int FIELD_URI = 4;

    /** the group name, written by EabGroup.updateCustomContact */
    public static final int FIELD_GROUP_NAME = 27;

    private static SciAdapter instance;

    public static synchronized SciAdapter getInstance() {
        if (instance == null) {
            instance = new SciAdapter();
        }
        return instance;
    }

    public int getContactBufId(EabContact contact) {
        int buf = SciXBuffer.XBufCreate();
        SciXBuffer.XBufAddStr(buf, FIELD_DISPLAY_NAME, contact.getDisplayName());
        SciXBuffer.XBufAddStr(buf, FIELD_URI, contact.getUri());
        return buf;
    }
}
