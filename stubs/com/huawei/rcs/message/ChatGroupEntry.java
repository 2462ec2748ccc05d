/*
 * Stand-in for the vendor RCS/IMS SDK's group chat entry (com.huawei.rcs.message.ChatGroupEntry),
 * which is not
 * served. A row of the provider's ChatGroup table.
 */
package com.huawei.rcs.message;

public class ChatGroupEntry {

    private String subject;

    private String name;

    private String chatUri;

    private String conversationId;

    private String contributionId;

    ChatGroupEntry(String subject, String name, String chatUri, String conversationId,
            String contributionId) {
        this.subject = subject;
        this.name = name;
        this.chatUri = chatUri;
        this.conversationId = conversationId;
        this.contributionId = contributionId;
    }

    public String getSubject() {
        return subject;
    }

    public String getName() {
        return name;
    }

    public String getChatUri() {
        return chatUri;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getContributionId() {
        return contributionId;
    }
}
