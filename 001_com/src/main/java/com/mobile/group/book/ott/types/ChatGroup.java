/*
 * Mutable holder for one conversation: each setter stores its value as given, with no checks.
 * Every field except avatarUrl starts at the Java default, so strings are null, admin is false and
 * unReadCount is 0 until set.
 */
package com.mobile.group.book.ott.types;

/**
 * One conversation (CHAT_GROUP row): groupType is single, multi, news or sysmsg; users is a comma
 * list of terminal ids; lastMessage/msgType/alert/lastMessageCreated describe its newest message.
 * avatarUrl starts as "" because the recent list trims it unguarded.
 */
public class ChatGroup {

    /**
     * id has no default, so code keyed on it must handle a ChatGroup whose id was never set.
     */
    private String id;
    private String name;
    /**
     * The empty default holds only until setAvatarUrl is called; passing null there puts null
     * back.
     */
    private String avatarUrl = "";
    private String groupType;
    private boolean admin;
    private String accessKey;
    /**
     * users is kept as one string; splitting the comma list into ids is left to callers.
     */
    private String users;
    private String lastMessageId;
    private String lastMessage;
    /**
     * Kept as a String, so any ordering of conversations by this value depends on how callers
     * parse or compare it.
     */
    private String lastMessageCreated;
    private String alert;
    private String msgType;
    /**
     * Only the number last set; nothing here ties it to stored messages or keeps it from going
     * negative.
     */
    private int unReadCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getUsers() {
        return users;
    }

    public void setUsers(String users) {
        this.users = users;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageCreated() {
        return lastMessageCreated;
    }

    public void setLastMessageCreated(String lastMessageCreated) {
        this.lastMessageCreated = lastMessageCreated;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }


}
