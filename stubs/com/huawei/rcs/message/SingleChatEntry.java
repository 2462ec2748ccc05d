/*
 * Stand-in for the vendor RCS/IMS SDK's single chat entry
 * (com.huawei.rcs.message.SingleChatEntry), which is not
 * served. A row of the provider's SingleChat table.
 */
package com.huawei.rcs.message;

public class SingleChatEntry {

    private String conversationId;

    SingleChatEntry(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }
}
