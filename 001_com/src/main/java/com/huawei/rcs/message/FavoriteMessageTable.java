/*
 * Saves chat messages as favourites in a content provider table and reads or deletes them again.
 * One insert path builds the row by looking up the message, its group or single chat and, for file
 * messages, its file transfer record; the other takes every value from the caller. In both, chat
 * type 2 fills the group columns, chat type 1 the single-chat columns, and the file columns are
 * filled only for types 4 to 7. Reads go through getMessageList (all rows) or
 * getFavoriteMessageEntryByMessageId (one row by _id), and both rebuild FavoriteMessage objects
 * from the same columns. There is no shared mutable state; calls need no particular order.
 */
package com.huawei.rcs.message;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.rcs.common.PeerInfo;
import com.huawei.rcs.log.LogApi;
import com.huawei.rcs.message.provider.MessageProvider;
import com.huawei.rcs.utils.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members: column names, the table URI and helpers that map between
 * ContentValues or Cursor rows and FavoriteMessage objects.
 */
public class FavoriteMessageTable {

    /**
     * Column names below are used as ContentValues keys on insert and as Cursor column names on
     * read, so renaming one changes both sides at once.
     */
    public static final String CHATTYPE = "chat_type";
    public static final String GROUP_NAME = "group_name";
    public static final String GROUP_CHAT_URI = "group_chat_uri";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String CONTRIBUTION_ID = "contribution_id";
    public static final String COLLECTDATE = "collectdate";
    public static final String TABLE = "Favorite_message";
    public static final String ID = "_id";
    public static final String THREAD_ID = "thread_id";
    public static final String SUBJECT = "subject";
    public static final String DATE = "date";
    public static final String TYPE = "type";
    public static final String SERVICEKIND = "service_kind";
    public static final String ISSENDER = "issender";
    public static final String ADDRESS = "address";
    public static final String BODY = "body";
    public static final String FILE_NAME = "file_name";
    public static final String FILE_TYPE = "file_type";
    public static final String FILE_PREVIEWIMAGE = "file_previewImage";
    public static final String FILE_SIZE = "file_size";
    public static final String FILE_TRANS_ID = "file_trans_id";

    /**
     * Rows of this table live under the provider's base URI with the table name appended as a path
     * segment, and every insert, delete and query in this class goes through it.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(MessageProvider.CONTENT_URI,
            TABLE);
    /**
     * Used only by getFavoriteMessageEntryByMessageId; the other methods log through LogApi with
     * TAG.
     */
    private static Logger logger = Logger
            .getLogger(FavoriteMessageTable.class.getName());
    private static String TAG = "FavoriteMessageTable";

    /**
     * Lists every column constant except TABLE. The queries in this class ask for "*" instead, so
     * changing this array does not change what they read.
     */
    static final String[] DEFAULT_PROJECTION = {
        ID,
        THREAD_ID,
        CONVERSATION_ID,
        DATE,
        COLLECTDATE,
        SUBJECT,
        TYPE,
        SERVICEKIND,
        CHATTYPE,
        GROUP_NAME,
        GROUP_CHAT_URI,
        ISSENDER,
        ADDRESS,
        BODY,
        CONTRIBUTION_ID,
        FILE_NAME,
        FILE_TYPE,
        FILE_PREVIEWIMAGE,
        FILE_SIZE,
        FILE_TRANS_ID
    };

    /**
     * Builds a favourite row from stored records and returns the insert result, or null as soon as
     * any needed record is missing, in which case nothing is inserted. For a chat type other than
     * 1 or 2, once the message is found, only the collect date and chat type are put before the
     * insert.
     */
    public static Uri addFavoriteMessage(ContentResolver Cr, Context context, long Id,
            int chattype, long CollectDate) {
        // The 1 is only an initial size; ContentValues grows as more columns are put.
        ContentValues values = new ContentValues(1);
        values.put(COLLECTDATE, CollectDate);
        values.put(CHATTYPE, (long) chattype);

        // This lookup runs for every chat type and supplies the service kind and sender flag in
        // both branches, so a missing message stops the insert even before the chat type is
        // checked.
        Message Msg = MessageTable.getInstance().getMessageByMessageId(Id, chattype);
        if (Msg == null) {
            LogApi.d(TAG, "addFavoriteMessage: failed to find msg");
            return null;
        }

        // chat type 2: group chat
        if (chattype == 2) {
            // The group message record supplies the date, address, body and raw type; its thread
            // id is what links it to the group chat entry below.
            GroupMessageEntry GroupMessage = GroupMessageTable
                    .getGroupMessageByMsgId(context, Id);
            if (GroupMessage == null) {
                LogApi.d(TAG, "addFavoriteMessage: failed to find GroupMessage");
                return null;
            }
            long threadId = GroupMessage.thread_id;
            LogApi.d(TAG, "getMessageList threadId =" + threadId);
            ChatGroupEntry groupchat = MessageTable.getInstance().getGroupChatEntryByThreadId(
                    threadId);
            if (groupchat == null) {
                LogApi.d(TAG, "addFavoriteMessage: failed to find groupchat");
                return null;
            }
            // Date, address and body come from the group message record, while service kind and
            // sender flag come from Msg.
            values.put(DATE, GroupMessage.getDate());
            values.put(THREAD_ID, threadId);
            values.put(SERVICEKIND, Msg.getServiceKind());

            values.put(SUBJECT, groupchat.getSubject());
            values.put(GROUP_NAME, groupchat.getName());
            values.put(GROUP_CHAT_URI, groupchat.getChatUri());
            values.put(ADDRESS, GroupMessage.getAddress());
            values.put(BODY, GroupMessage.getBody());
            if (true == Msg.isSender()) {
                values.put(ISSENDER, 1);
            } else {
                values.put(ISSENDER, 0);
            }

            // In group chats both the conversation and contribution ids are those of the group
            // chat, not of the single message.
            values.put(CONVERSATION_ID, groupchat.getConversationId());
            values.put(CONTRIBUTION_ID, groupchat.getContributionId());

            // The group message type is mapped first and only the first element of the returned
            // array is stored and tested, so the file check below uses the mapped type, not the
            // raw group type.
            int typeAndisSend[] = MessageTable.mapGroupMsgTypeToMessageType(GroupMessage.getType());
            values.put(TYPE, typeAndisSend[0]);
            // types 4 to 7 carry a file attachment
            if (typeAndisSend[0] == 4
                    || typeAndisSend[0] == 6
                    || typeAndisSend[0] == 7
                    || typeAndisSend[0] == 5) {
                // If a message of a file type has no file transfer record, the whole favourite is
                // dropped, not stored without file data.
                FileTransferEntry fileTransferEntry = MessageTable.getInstance()
                        .getFileTransferEntryByAttachedMessageId(Id, chattype);
                if (fileTransferEntry == null) {
                    LogApi.d(TAG, "transferFile fileTransferEntry is null");
                    return null;
                }
                values.put(FILE_NAME, fileTransferEntry.getFileName());
                values.put(FILE_TYPE, fileTransferEntry.getFiletype());
                values.put(FILE_PREVIEWIMAGE, fileTransferEntry.getCompressPath());
                values.put(FILE_SIZE, fileTransferEntry.getFilesize());
                values.put(FILE_TRANS_ID, fileTransferEntry.getGlobalTransId());
            }
        } else if (chattype == 1) {
            // The single-chat path reads a second record for the same id; its thread id finds the
            // chat entry and it supplies address, date and body.
            MessageEntry message = MessageTable.getMessageEntryByMessageId(context, Id);
            if (message == null) {
                LogApi.d(TAG, "addFavoriteMessage: failed to find msg");
                return null;
            }
            SingleChatEntry signlechat = SingleChatTable.getSingleChatEntryByThreadId(context,
                    message.getThreadId());
            if (signlechat == null) {
                LogApi.d(TAG, "addFavoriteMessage: failed to find signlechat");
                return null;
            }
            // Unlike the group path, the type is taken straight from Msg without mapping, and no
            // subject, group name or group chat URI is put.
            values.put(TYPE, Msg.getType());
            values.put(SERVICEKIND, Msg.getServiceKind());
            values.put(THREAD_ID, message.getThreadId());
            if (true == Msg.isSender()) {
                values.put(ISSENDER, 1);
            } else {
                values.put(ISSENDER, 0);
            }
            values.put(ADDRESS, message.getAddress());
            values.put(DATE, message.getDate());
            values.put(BODY, message.getBody());
            // The conversation id comes from the single chat entry while the contribution id comes
            // from the message itself.
            values.put(CONVERSATION_ID, signlechat.getConversationId());
            values.put(CONTRIBUTION_ID, Msg.getContributionId());

            if (Msg.getType() == 4
                    || Msg.getType() == 6
                    || Msg.getType() == 7
                    || Msg.getType() == 5) {
                // Same rule as the group path: without a file transfer record nothing is inserted
                // and null is returned.
                FileTransferEntry fileTransferEntry = MessageTable.getInstance()
                        .getFileTransferEntryByAttachedMessageId(Id, chattype);
                if (fileTransferEntry == null) {
                    LogApi.d(TAG, "transferFile fileTransferEntry is null");
                    return null;
                }
                values.put(FILE_NAME, fileTransferEntry.getFileName());
                values.put(FILE_TYPE, fileTransferEntry.getFiletype());
                values.put(FILE_PREVIEWIMAGE, fileTransferEntry.getCompressPath());
                values.put(FILE_SIZE, fileTransferEntry.getFilesize());
                values.put(FILE_TRANS_ID, fileTransferEntry.getGlobalTransId());
            }
        }
        // Returns whatever the provider's insert returns for the new row.
        return Cr.insert(CONTENT_URI, values);
    }

    /**
     * Writes a favourite from caller-supplied values with no lookups, so it never returns early;
     * the file arguments are ignored unless type is 4 to 7. Unlike the other overload it takes no
     * service kind, so that column is never put. For chat types other than 1 or 2, only the
     * collect date and chat type are inserted.
     */
    public static Uri addFavoriteMessage(ContentResolver Cr, Context context, int chattype,
            long collectdate, long date, long threadId, String Subject, String groupname,
            String groupchaturi, String address, String msgbody, boolean isSender,
            String ConversationId, String ContributionId, int type, String FileName,
            String FileType, String previewImage, long FileSize, String GlobalTransId) {
        ContentValues values = new ContentValues(1);
        values.put(COLLECTDATE, collectdate);
        values.put(CHATTYPE, (long) chattype);
        // Group rows get subject, group name and group chat URI in addition to the fields shared
        // with single-chat rows.
        if (chattype == 2) {
            values.put(DATE, date);
            values.put(THREAD_ID, threadId);

            values.put(SUBJECT, Subject);
            values.put(GROUP_NAME, groupname);
            values.put(GROUP_CHAT_URI, groupchaturi);
            values.put(ADDRESS, address);
            values.put(BODY, msgbody);
            // The flag is stored as 1 or 0; both read methods treat only a stored 1 as true.
            if (true == isSender) {
                values.put(ISSENDER, 1);
            } else {
                values.put(ISSENDER, 0);
            }

            values.put(CONVERSATION_ID, ConversationId);
            values.put(CONTRIBUTION_ID, ContributionId);

            values.put(TYPE, type);
            if (type == 4
                    || type == 6
                    || type == 7
                    || type == 5) {
                values.put(FILE_NAME, FileName);
                values.put(FILE_TYPE, FileType);
                values.put(FILE_PREVIEWIMAGE, previewImage);
                values.put(FILE_SIZE, FileSize);
                values.put(FILE_TRANS_ID, GlobalTransId);
            }
        } else if (chattype == 1) {
            values.put(TYPE, type);
            values.put(THREAD_ID, threadId);
            if (true == isSender) {
                values.put(ISSENDER, 1);
            } else {
                values.put(ISSENDER, 0);
            }
            values.put(ADDRESS, address);
            values.put(DATE, date);
            values.put(BODY, msgbody);
            values.put(CONVERSATION_ID, ConversationId);
            values.put(CONTRIBUTION_ID, ContributionId);

            if (type == 4
                    || type == 6
                    || type == 7
                    || type == 5) {
                values.put(FILE_NAME, FileName);
                values.put(FILE_TYPE, FileType);
                values.put(FILE_PREVIEWIMAGE, previewImage);
                values.put(FILE_SIZE, FileSize);
                values.put(FILE_TRANS_ID, GlobalTransId);
            }
        }
        return Cr.insert(CONTENT_URI, values);
    }

    /**
     * Removes the favourite whose own _id equals messageId and returns the provider's count of
     * deleted rows. For example, 42 gives the clause _id='42'.
     */
    public static int deleteByMessageId(ContentResolver cr, long messageId) {
        String where = ID + "=" + "'" + messageId + "'";
        return cr.delete(CONTENT_URI, where, null);
    }

    /**
     * Returns every favourite row, not at most numItems: numItems only sizes the list, with 100
     * used when it is 0 or negative. For example, numItems 5 with 12 stored rows still returns 12
     * entries.
     */
    protected static List<FavoriteMessage> getMessageList(Context context, int numItems) {

        List<FavoriteMessage> result = new ArrayList<FavoriteMessage>((numItems > 0) ? numItems
                : 100);

        String projection[] = {
            "*"
        };

        ContentResolver cr = context.getContentResolver();

        if (CONTENT_URI == null) {
            return null;
        }

        // No sort order is passed, so the order comes from the provider; the loop below walks it
        // from the last row backwards with moveToPrevious.
        Cursor cur = cr.query(CONTENT_URI, projection, null, null, null);

        // newest entries first
        if (cur != null && cur.moveToLast()) {
            // Column indexes are resolved once before the loop rather than on every row.
            int iId = cur.getColumnIndex(ID);
            int iThreadId = cur.getColumnIndex(THREAD_ID);
            int iConvId = cur.getColumnIndex(CONVERSATION_ID);
            int iDate = cur.getColumnIndex(DATE);
            int iSubject = cur.getColumnIndex(SUBJECT);
            int iType = cur.getColumnIndex(TYPE);
            int iServiceKind = cur.getColumnIndex(SERVICEKIND);
            int iChatType = cur.getColumnIndex(CHATTYPE);
            int iisSender = cur.getColumnIndex(ISSENDER);
            int iAddress = cur.getColumnIndex(ADDRESS);
            int iBody = cur.getColumnIndex(BODY);
            int iContributionId = cur.getColumnIndex(CONTRIBUTION_ID);
            int iCollectdate = cur.getColumnIndex(COLLECTDATE);
            int igroupName = cur.getColumnIndex(GROUP_NAME);
            int igroupChatUri = cur.getColumnIndex(GROUP_CHAT_URI);
            int iFileName = cur.getColumnIndex(FILE_NAME);
            int iFileType = cur.getColumnIndex(FILE_TYPE);
            int ipreviewImage = cur.getColumnIndex(FILE_PREVIEWIMAGE);
            int iFileSize = cur.getColumnIndex(FILE_SIZE);
            int iTransId = cur.getColumnIndex(FILE_TRANS_ID);
            do {
                Long id = cur.getLong(iId);
                Long threadId = cur.getLong(iThreadId);
                String addr = cur.getString(iAddress);
                String body = cur.getString(iBody);
                String ConvId = cur.getString(iConvId);
                Long Date = cur.getLong(iDate);
                Long CollectDate = cur.getLong(iCollectdate);
                String Subject = cur.getString(iSubject);
                int Type = cur.getInt(iType);
                int ServiceKind = cur.getInt(iServiceKind);
                int chatType = cur.getInt(iChatType);
                // Any stored value other than 1, including 0, leaves isSender false.
                Boolean isSender = false;
                if (1 == cur.getLong(iisSender)) {
                    isSender = true;
                }
                String groupName = cur.getString(igroupName);
                String groupChatUri = cur.getString(igroupChatUri);
                String ContributionId = cur.getString(iContributionId);
                String FileName = cur.getString(iFileName);
                String FileType = cur.getString(iFileType);
                String previewImage = cur.getString(ipreviewImage);
                String transid = cur.getString(iTransId);
                long FileSize = cur.getLong(iFileSize);
                LogApi.d(TAG, "getMessageList id =" + id + " threadId = " + threadId + " addr = "
                        + addr + " body = " + body + " ConvId = " + ConvId + " Date = " + Date
                        + " Subject = " + Subject + "ServiceKind = " + ServiceKind
                        + " Type = " + Type + " chatType = " + chatType + " ContributionId = "
                        + ContributionId + " groupName = " + groupName
                        + "groupChatUri" + groupChatUri + " CollectDate = "
                        + CollectDate + "isSender =" + isSender + "FileName =" + FileName
                        + "FileType =" + FileType + "previewImage ="
                        + previewImage + "FileSize =" + FileSize + "transid=" + transid);
                // createMessage copies every value read above onto the object; list order matches
                // the backward walk, so the provider's last row is at index 0.
                FavoriteMessage message = createMessage(id, threadId, isSender, addr, body, ConvId,
                        Date, Subject, Type, ServiceKind, chatType, ContributionId, CollectDate,
                        groupName, groupChatUri, FileName, FileType, previewImage, FileSize,
                        transid);
                if (message != null) {
                    result.add(message);
                }
            } while (cur.moveToPrevious());
        }

        // The cursor is closed once the walk ends or when the query returned no rows; a null
        // cursor yields an empty list.
        if (cur != null) {
            cur.close();
        }

        return result;
    }

    /**
     * Builds a FavoriteMessage from already-read column values, first through the constructor and
     * then through setters for each column. msgId is passed both to the constructor and to
     * setKeyId, and the same PeerInfo built from addr goes to the constructor and setPeer. The
     * shown code always returns a new object, never null.
     */
    protected static FavoriteMessage createMessage(long msgId, Long threadId, Boolean isSender,
            String addr, String body, String ConvId, Long Date, String Subject, int Type,
            int ServiceKind, int chattype, String ContributionId, Long CollectDate,
            String GroupName, String GroupChatUri, String FileName, String FileType,
            String previewImage, long FileSize, String transid) {
        PeerInfo peerInfo = new PeerInfo(addr);
        FavoriteMessage message = new FavoriteMessage(msgId, true, peerInfo,
                "", "", Type, chattype);
        message.setKeyId(msgId);
        message.setthreadId(threadId);
        message.setPeer(peerInfo);
        message.setBody(body);
        message.setFavoriteConversationId(ConvId);
        message.setContributionId(ContributionId);
        message.setDateTime(Date);
        message.setChatType(chattype);
        message.setType(Type);
        message.setServiceKind(ServiceKind);
        message.setCollectDateTime(CollectDate);
        message.setGroupName(GroupName);
        message.setGroupChatUri(GroupChatUri);
        message.setSubject(Subject);
        // The sender flag set here is the one read from the row; it comes after the constructor
        // call, which was given a fixed true.
        message.setSender(isSender);
        message.setFileName(FileName);
        message.setFileType(FileType);
        message.setpreviewImage(previewImage);
        message.setFileSize(FileSize);
        message.setFileTransId(transid);
        return message;
    }

    /**
     * Looks up one favourite by its own _id and returns null when no row matches or when the query
     * or reading fails. For example, Id 7 gives the clause _id='7'.
     */
    public static FavoriteMessage getFavoriteMessageEntryByMessageId(Context context, long Id) {
        ContentResolver cr = context.getContentResolver();
        FavoriteMessage result = null;

        logger.debug("getFavoriteMessageEntryByMessageId message ID: " + Id);
        String where = ID + "=" + "'" + Id + "'";

        String projection[] = {
            "*"
        };

        if (CONTENT_URI == null) {
            return null;
        }

        Cursor cur = null;

        try {
            // Only the first matching row is read even if the clause matches more than one.
            cur = cr.query(CONTENT_URI, projection, where, null, null);
            if (cur != null && cur.moveToFirst()) {
                int iId = cur.getColumnIndex(ID);
                int iThreadId = cur.getColumnIndex(THREAD_ID);
                int iConvId = cur.getColumnIndex(CONVERSATION_ID);
                int iDate = cur.getColumnIndex(DATE);
                int iSubject = cur.getColumnIndex(SUBJECT);
                int iType = cur.getColumnIndex(TYPE);
                int iServiceKind = cur.getColumnIndex(SERVICEKIND);
                int iChatType = cur.getColumnIndex(CHATTYPE);
                int iAddress = cur.getColumnIndex(ADDRESS);
                int iBody = cur.getColumnIndex(BODY);
                int iContributionId = cur.getColumnIndex(CONTRIBUTION_ID);
                int iCollectdate = cur.getColumnIndex(COLLECTDATE);
                int igroupName = cur.getColumnIndex(GROUP_NAME);
                int igroupChatUri = cur.getColumnIndex(GROUP_CHAT_URI);
                int isSender = cur.getColumnIndex(ISSENDER);
                int ifilename = cur.getColumnIndex(FILE_NAME);
                int ifiletype = cur.getColumnIndex(FILE_TYPE);
                int ipreviewImage = cur.getColumnIndex(FILE_PREVIEWIMAGE);
                int ifilesize = cur.getColumnIndex(FILE_SIZE);
                int iTransId = cur.getColumnIndex(FILE_TRANS_ID);
                boolean Sender = false;
                // As in getMessageList, only a stored 1 counts as sent by this user.
                if (1 == cur.getInt(isSender)) {
                    Sender = true;
                }
                PeerInfo peerInfo = new PeerInfo(cur.getString(iAddress));
                // Unlike createMessage, the constructor gets the stored sender flag here, and
                // setSender below sets it again to the same value.
                result = new FavoriteMessage(cur.getLong(iId), Sender,
                        peerInfo, "", "", cur.getInt(iType), cur.getInt(iChatType));
                result.setFavoriteConversationId(cur.getString(iConvId));
                result.setContributionId(cur.getString(iContributionId));
                result.setDateTime(cur.getLong(iDate));
                result.setBody(cur.getString(iBody));
                result.setKeyId(cur.getLong(iId));
                result.setthreadId(cur.getLong(iThreadId));
                result.setPeer(peerInfo);
                result.setChatType(cur.getInt(iChatType));
                result.setType(cur.getInt(iType));
                result.setServiceKind(cur.getInt(iServiceKind));
                result.setCollectDateTime(cur.getLong(iCollectdate));
                result.setGroupName(cur.getString(igroupName));
                result.setGroupChatUri(cur.getString(igroupChatUri));
                result.setSubject(cur.getString(iSubject));
                result.setSender(Sender);
                result.setFileType(cur.getString(ifiletype));
                result.setFileName(cur.getString(ifilename));
                result.setpreviewImage(cur.getString(ipreviewImage));
                result.setFileSize(cur.getLong(ifilesize));
                result.setFileTransId(cur.getString(iTransId));
            }
        } catch (Exception e) {
            logger.error("getFavoriteMessageEntryByMessageId", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }
}
