package com.mobile.group.book.bean;

import org.json.JSONObject;

/**
 * One company (EC) of the directory. From GROUPTRANSFER it carries id, name, logo url and order
 * (oid); for DATATRANSFER the callers put the package url in ecLogo, with its version and zip size.
 */
public class Group {

    private String ecId;
    private String ecName;
    private String ecLogo = "";
    private int oid;
    private int ecVersion;
    private int zipSize;

    public Group() {
    }

    /**
     * Reads one item of GROUPTRANSFER's data array: ecId, ecName, ecLogo, oid. A missing logo
     * stays "", since callers compare it with equals.
     */
    public Group(JSONObject obj) {
        ecId = obj.optString("ecId");
        ecName = obj.optString("ecName");
        ecLogo = obj.optString("ecLogo");
        oid = obj.optInt("oid");
    }

    public String getEcId() {
        return ecId;
    }

    public void setEcId(String ecId) {
        this.ecId = ecId;
    }

    public String getEcName() {
        return ecName;
    }

    public void setEcName(String ecName) {
        this.ecName = ecName;
    }

    public String getEcLogo() {
        return ecLogo;
    }

    public void setEcLogo(String ecLogo) {
        this.ecLogo = ecLogo;
    }

    public int getOid() {
        return oid;
    }

    public int getEcVersion() {
        return ecVersion;
    }

    public void setEcVersion(int ecVersion) {
        this.ecVersion = ecVersion;
    }

    public int getZipSize() {
        return zipSize;
    }

    public void setZipSize(int zipSize) {
        this.zipSize = zipSize;
    }
}
