package com.mobile.group.book.bean;

import com.mobile.group.book.widget.SlideBean;

/**
 * One call-log entry of DialogDetailActivity: id is the call-log _id; date, time, type (呼入/呼出/未接/
 * 已取消) and duration are display texts. The SlideView of its row is kept in SlideBean.slideView.
 */
public class DialogDetailBean extends SlideBean {

    private String id;
    private String date;
    private String time;
    private String type;
    private String duration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }


}
