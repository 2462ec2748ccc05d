/*
 * Mutable holder for one message whose setters store values as given. The int and long fields
 * start at 0, so a newly built Message reads as not yet stored, sending, unread and at 0 percent
 * until its setters change them.
 */
package com.mobile.group.book.ott.types;

/**
 * One chat message, as stored in CHAT_MESSAGE and sent or received by the OTT calls. _id is the
 * local row id (0 before the row is stored); id is the push mid or the server gm_id/pm_id.
 * sendStatus: 0 sending, 1 sent, 2 failed; readStatus: 0 unread, 1 read; progress is the upload
 * percentage.
 */
public class Message {

    /**
     * A long row id, separate from the String id; callers telling stored from unstored messages
     * rely on it still being 0.
     */
    private long _id;
    private String id;
    private String eventType;
    private String alert;
    private String msgType;
    private String content;
    /**
     * gmId is held apart from id, so setting one never changes the other.
     */
    private String gmId;
    private String terminalId;
    private String groupId;
    /**
     * created is a String, so its format and any sorting are up to the code that sets and reads
     * it.
     */
    private String created;
    /**
     * A plain int with no range check, so a value outside 0 to 2 is stored unchanged.
     */
    private int sendStatus;
    private int readStatus;
    /**
     * Not clamped: a caller setting 150 keeps 150, so any display must bound it itself.
     */
    private int progress;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getGmId() {
        return gmId;
    }

    public void setGmId(String gmId) {
        this.gmId = gmId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }


}
