/*
 * Stand-in for the vendor RCS/IMS SDK's message table (com.huawei.rcs.message.MessageTable), which
 * is not served. Reads the message store of the provider's database (tables Message, ChatGroup,
 * FileTransfer) on the application's context; no init call is needed. Group message types carry
 * the direction in the hundreds: 1xx is a sent message of type xx.
 */
package com.huawei.rcs.message;

import android.app.ActivityThread;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.rcs.message.provider.MessageProvider;

public class MessageTable {

    private static MessageTable instance;

    public static synchronized MessageTable getInstance() {
        if (instance == null) {
            instance = new MessageTable();
        }
        return instance;
    }

    private static SQLiteDatabase getDatabase() {
        return MessageProvider.getDatabase(ActivityThread.currentApplication());
    }

    /**
     * The message with this id in a chat of chatType (1 single, 2 group), null when there is none.
     */
    public Message getMessageByMessageId(long id, int chatType) {
        Cursor cursor = getDatabase().query("Message",
                new String[] {"service_kind", "issender", "type", "contribution_id"},
                "_id = ? AND chat_type = ?",
                new String[] {String.valueOf(id), String.valueOf(chatType)}, null, null, null);
        try {
            return cursor.moveToFirst() ? new Message(cursor.getInt(0), cursor.getInt(1) == 1,
                    cursor.getInt(2), cursor.getString(3)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The group chat of the thread, null when there is none.
     */
    public ChatGroupEntry getGroupChatEntryByThreadId(long threadId) {
        Cursor cursor = getDatabase().query("ChatGroup",
                new String[] {"subject", "name", "chat_uri", "conversation_id", "contribution_id"},
                "thread_id = ?", new String[] {String.valueOf(threadId)}, null, null, null);
        try {
            return cursor.moveToFirst() ? new ChatGroupEntry(cursor.getString(0),
                    cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * {message type, 1 if sent else 0} of a group message type.
     */
    public static int[] mapGroupMsgTypeToMessageType(int groupMsgType) {
        return new int[] {groupMsgType % 100, groupMsgType / 100};
    }

    /**
     * The file attached to the message, null when there is none.
     */
    public FileTransferEntry getFileTransferEntryByAttachedMessageId(long messageId, int chatType) {
        Cursor cursor = getDatabase().query("FileTransfer",
                new String[] {"file_name", "file_type", "compress_path", "file_size",
                    "global_trans_id"},
                "message_id = ? AND chat_type = ?",
                new String[] {String.valueOf(messageId), String.valueOf(chatType)}, null, null,
                null);
        try {
            return cursor.moveToFirst() ? new FileTransferEntry(cursor.getString(0),
                    cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                    cursor.getString(4)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The single-chat message with this id, null when there is none.
     */
    public static MessageEntry getMessageEntryByMessageId(Context context, long id) {
        Cursor cursor = MessageProvider.getDatabase(context).query("Message",
                new String[] {"thread_id", "address", "date", "body"}, "_id = ? AND chat_type = ?",
                new String[] {String.valueOf(id), "1"}, null, null, null);
        try {
            return cursor.moveToFirst() ? new MessageEntry(cursor.getLong(0), cursor.getString(1),
                    cursor.getLong(2), cursor.getString(3)) : null;
        } finally {
            cursor.close();
        }
    }
}
