package com.mobile.group.book.bean;

/**
 * One news channel of NEWGROUPLIST: id, name and its position among the pages.
 */
public class Channel {

    private String channelId;
    private String channelName;
    private int position;

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


}
