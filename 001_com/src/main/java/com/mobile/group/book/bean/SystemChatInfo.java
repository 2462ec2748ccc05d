package com.mobile.group.book.bean;

/**
 * One news or system message row of SystemChatActivity: id is the CHAT_MESSAGE _id, logo the image
 * url (the text "null" when there is none).
 */
public class SystemChatInfo {

    private String id;
    private String time;
    private String logo;
    private String title;
    private String desc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }


}
