/*
 * Stand-in for the vendor RCS/IMS SDK's EAB contact (com.huawei.rcs.eab.EabContact), which is not
 * served. A contact of the address book: uri, display name and type (0 normal, 1 custom).
 */
package com.huawei.rcs.eab;

import java.io.Serializable;

public class EabContact implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uri;

    private String displayName;

    private int contactType;

    public EabContact(String uri, String displayName, int contactType) {
        this.uri = uri;
        this.displayName = displayName;
        this.contactType = contactType;
    }

    public String getUri() {
        return uri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getContactType() {
        return contactType;
    }
}
