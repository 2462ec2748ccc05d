package com.mobile.group.book.bean;

import java.util.List;

/**
 * The avatar packages of one company, shown as one row of the avatar download screen: progress
 * is the percent done (-1 = not running) and totalSize the bytes still to fetch.
 */
public class AvatarList {

    private List<Avatar> list;
    private String ecId;
    private int progress;
    private long totalSize;

    public List<Avatar> getList() {
        return list;
    }

    public void setList(List<Avatar> list) {
        this.list = list;
    }

    public String getEcId() {
        return ecId;
    }

    public void setEcId(String ecId) {
        this.ecId = ecId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
