/*
 * Stand-in for the vendor RCS/IMS SDK's favourite message (com.huawei.rcs.message.FavoriteMessage),
 * which is not served. The values of one Favorite_message row, filled by FavoriteMessageTable.
 */
package com.huawei.rcs.message;

import com.huawei.rcs.common.PeerInfo;

public class FavoriteMessage {

    private long id;
    private long keyId;
    private long threadId;
    private boolean sender;
    private PeerInfo peer;
    private String body;
    private String subject;
    private String favoriteConversationId;
    private String contributionId;
    private long dateTime;
    private long collectDateTime;
    private int type;
    private int chatType;
    private int serviceKind;
    private String groupName;
    private String groupChatUri;
    private String fileName;
    private String fileType;
    private String previewImage;
    private long fileSize;
    private String fileTransId;

    public FavoriteMessage(long id, boolean sender, PeerInfo peer, String body, String subject,
            int type, int chatType) {
        this.id = id;
        this.sender = sender;
        this.peer = peer;
        this.body = body;
        this.subject = subject;
        this.type = type;
        this.chatType = chatType;
    }

    public long getKeyId() {
        return keyId;
    }

    public void setKeyId(long keyId) {
        this.keyId = keyId;
    }

    public void setthreadId(long threadId) {
        this.threadId = threadId;
    }

    public boolean isSender() {
        return sender;
    }

    public void setSender(boolean sender) {
        this.sender = sender;
    }

    public void setPeer(PeerInfo peer) {
        this.peer = peer;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFavoriteConversationId(String favoriteConversationId) {
        this.favoriteConversationId = favoriteConversationId;
    }

    public void setContributionId(String contributionId) {
        this.contributionId = contributionId;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public void setCollectDateTime(long collectDateTime) {
        this.collectDateTime = collectDateTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setServiceKind(int serviceKind) {
        this.serviceKind = serviceKind;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupChatUri(String groupChatUri) {
        this.groupChatUri = groupChatUri;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setpreviewImage(String previewImage) {
        this.previewImage = previewImage;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileTransId(String fileTransId) {
        this.fileTransId = fileTransId;
    }
}
