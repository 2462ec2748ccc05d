/*
 * Stand-in for the vendor RCS/IMS SDK's single chat table
 * (com.huawei.rcs.message.SingleChatTable), which is not
 * served. Reads the provider's SingleChat table.
 */
package com.huawei.rcs.message;

import android.content.Context;
import android.database.Cursor;

import com.huawei.rcs.message.provider.MessageProvider;

public class SingleChatTable {

    /**
     * The single chat of the thread, null when there is none.
     */
    public static SingleChatEntry getSingleChatEntryByThreadId(Context context, long threadId) {
        Cursor cursor = MessageProvider.getDatabase(context).query("SingleChat",
                new String[] {"conversation_id"}, "thread_id = ?",
                new String[] {String.valueOf(threadId)}, null, null, null);
        try {
            return cursor.moveToFirst() ? new SingleChatEntry(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
