/*
 * Stand-in for the vendor RCS/IMS SDK's group message table
 * (com.huawei.rcs.message.GroupMessageTable), which is not
 * served. Reads the group rows (chat_type 2) of the provider's Message table.
 */
package com.huawei.rcs.message;

import android.content.Context;
import android.database.Cursor;

import com.huawei.rcs.message.provider.MessageProvider;

public class GroupMessageTable {

    /**
     * The group message with this id, null when there is none.
     */
    public static GroupMessageEntry getGroupMessageByMsgId(Context context, long msgId) {
        Cursor cursor = MessageProvider.getDatabase(context).query("Message",
                new String[] {"thread_id", "address", "date", "body", "type"},
                "_id = ? AND chat_type = ?", new String[] {String.valueOf(msgId), "2"}, null, null,
                null);
        try {
            return cursor.moveToFirst() ? new GroupMessageEntry(cursor.getLong(0),
                    cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getInt(4))
                    : null;
        } finally {
            cursor.close();
        }
    }
}
