/*
 * Holds a member's ecId, name, logo and terminalId as plain strings, with getters and setters that
 * do no validation.
 */
package com.mobile.group.book.ott.types;

public class Member {

    private String ecId;
    private String name;
    private String logo ;
    private String terminalId;

    public String getEcId() {
        return ecId;
    }

    public void setEcId(String ecId) {
        this.ecId = ecId;
    }

    public String getName() {
        return name;
    }

    /**
     * Despite its name, this setter writes the name field that getName returns.
     */
    public void setEcName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
}
