package com.mobile.group.book.bean;

/**
 * One avatar package of a company (LOGOTRANSFER), or a downloaded file: ecLogo is the download
 * url before the download and the saved path after it.
 */
public class Avatar {

    private String ecId;
    private String ecName;
    private String ecLogo;
    private int ecImageVersion;
    private long fileSize;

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

    public int getEcImageVersion() {
        return ecImageVersion;
    }

    public void setEcImageVersion(int ecImageVersion) {
        this.ecImageVersion = ecImageVersion;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
