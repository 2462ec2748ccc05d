package com.mobile.group.book.ott.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A file offered by the file pickers, or a group of them: fileName is the full path of a file or
 * the label of a group, fileTime is in seconds, fileType the MIME type; child holds the files of a
 * group and extensions the suffixes the group collects.
 */
public class ChatFile {

    private String fileName;
    private long fileSize;
    private long fileTime;
    private String fileType;
    private List<String> extensions;
    private List<ChatFile> child = new ArrayList<ChatFile>();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileTime() {
        return fileTime;
    }

    public void setFileTime(long fileTime) {
        this.fileTime = fileTime;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<String> extensions) {
        this.extensions = extensions;
    }

    public List<ChatFile> getChild() {
        return child;
    }

    public void setChild(List<ChatFile> child) {
        this.child = child;
    }


}
