/*
 * Stand-in for the vendor RCS/IMS SDK's peer description (com.huawei.rcs.common.PeerInfo), which is
 * not served. Holds the peer's address, the only thing the project gives it.
 */
package com.huawei.rcs.common;

import java.io.Serializable;

public class PeerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    public PeerInfo(String number) {
        this.number = number;
    }
}
