/*
 * Stand-in for the vendor RCS/IMS SDK's single-chat message entry
 * (com.huawei.rcs.message.MessageEntry), which is not
 * served. A row of the provider's Message table: thread, peer address, date and body.
 */
package com.huawei.rcs.message;

public class MessageEntry {

    private long threadId;

    private String address;

    private long date;

    private String body;

    MessageEntry(long threadId, String address, long date, String body) {
        this.threadId = threadId;
        this.address = address;
        this.date = date;
        this.body = body;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getAddress() {
        return address;
    }

    public long getDate() {
        return date;
    }

    public String getBody() {
        return body;
    }
}
