/*
 * Stand-in for the vendor RCS/IMS SDK's group message entry
 * (com.huawei.rcs.message.GroupMessageEntry), which is not
 * served. A group row (chat_type 2) of the provider's Message table; type is the group message type
 * that MessageTable.mapGroupMsgTypeToMessageType maps.
 */
package com.huawei.rcs.message;

public class GroupMessageEntry {

    public long thread_id;

    private String address;

    private long date;

    private String body;

    private int type;

    GroupMessageEntry(long threadId, String address, long date, String body, int type) {
        this.thread_id = threadId;
        this.address = address;
        this.date = date;
        this.body = body;
        this.type = type;
    }

    public long getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public int getType() {
        return type;
    }
}
