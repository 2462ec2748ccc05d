/*
 * Stand-in for the vendor RCS/IMS SDK's contact summary (com.huawei.rcs.eab.EabContactSummary),
 * which is not served. The part of an EabContactTable row the project reads: the contact type
 * (0 normal, 1 custom).
 */
package com.huawei.rcs.eab;

public class EabContactSummary {

    private int contactType;

    EabContactSummary(int contactType) {
        this.contactType = contactType;
    }

    public int getContactType() {
        return contactType;
    }
}
