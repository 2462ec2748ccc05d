/*
 * Stand-in for the vendor SCI layer's field buffers (com.huawei.sci.SciXBuffer), which are native
 * memory in the SDK and not served. Here a buffer is a numbered map of string fields, kept until
 * the SCI call that takes it has used it.
 */
package com.huawei.sci;

import android.util.SparseArray;

public class SciXBuffer {

    private static final SparseArray<SparseArray<String>> buffers =
            new SparseArray<SparseArray<String>>();

    private static int lastBuf = 0;

    public static synchronized int XBufCreate() {
        buffers.put(++lastBuf, new SparseArray<String>());
        return lastBuf;
    }

    /**
     * Writes the field; 0 when done, 1 when there is no such buffer.
     */
    public static synchronized int XBufAddStr(int buf, int fieldIdx, String value) {
        SparseArray<String> fields = buffers.get(buf);
        if (fields == null) {
            return 1;
        }
        fields.put(fieldIdx, value);
        return 0;
    }

    public static synchronized String XBufGetStr(int buf, int fieldIdx) {
        SparseArray<String> fields = buffers.get(buf);
        return fields == null ? null : fields.get(fieldIdx);
    }

    public static synchronized boolean XBufExists(int buf) {
        return buffers.get(buf) != null;
    }

    public static synchronized void XBufDelete(int buf) {
        buffers.remove(buf);
    }
}
