/*
 * Stand-in for the vendor RCS/IMS SDK's stored message (com.huawei.rcs.message.Message), which is
 * not
 * served. The parts of a row of the provider's Message table that the project reads.
 */
package com.huawei.rcs.message;

public class Message {

    private int serviceKind;

    private boolean sender;

    private int type;

    private String contributionId;

    Message(int serviceKind, boolean sender, int type, String contributionId) {
        this.serviceKind = serviceKind;
        this.sender = sender;
        this.type = type;
        this.contributionId = contributionId;
    }

    public int getServiceKind() {
        return serviceKind;
    }

    public boolean isSender() {
        return sender;
    }

    public int getType() {
        return type;
    }

    public String getContributionId() {
        return contributionId;
    }
}
