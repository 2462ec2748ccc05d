/*
 * Serializable holder for one news item, filled and read through plain string getters and setters.
 * Only the description getter adds logic, turning a missing value into an empty string.
 */
package com.mobile.group.book.bean;

import java.io.Serializable;

public class NewsEntity implements Serializable {
    /**
     * A fixed serialVersionUID lets previously serialized instances still be read back as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = -5618190257079991577L;
    private String newId;
    private String newTitle;
    private String newLogo;
    private String newDesc;
    private String newTime;
    private String newUrl;


    public String getNewId() {
        return newId;
    }

    public void setNewId(String newId) {
        this.newId = newId;
    }

    public String getNewTitle() {
        return newTitle;
    }

    public void setNewTitle(String newTitle) {
        this.newTitle = newTitle;
    }

    public String getNewLogo() {
        return newLogo;
    }

    public void setNewLogo(String newLogo) {
        this.newLogo = newLogo;
    }

    /**
     * A null description returns "" without changing the field. The literal text "null" is
     * overwritten with "" in the field itself, so later calls also return "".
     */
    public String getNewDesc() {
        if (newDesc == null)
            return "";
        else if (newDesc.equals("null")) {
            newDesc = "";
        }
        return newDesc;
    }

    public void setNewDesc(String newDesc) {
        this.newDesc = newDesc;
    }

    public String getNewUrl() {
        return newUrl;
    }

    public void setNewUrl(String newUrl) {
        this.newUrl = newUrl;
    }

    public String getNewTime() {
        return newTime;
    }

    public void setNewTime(String newTime) {
        this.newTime = newTime;
    }
}
