/*
 * Stand-in for the vendor RCS/IMS SDK's file transfer entry
 * (com.huawei.rcs.message.FileTransferEntry), which is not
 * served. A row of the provider's FileTransfer table: the file attached to a message.
 */
package com.huawei.rcs.message;

public class FileTransferEntry {

    private String fileName;

    private String filetype;

    private String compressPath;

    private long filesize;

    private String globalTransId;

    FileTransferEntry(String fileName, String filetype, String compressPath, long filesize,
            String globalTransId) {
        this.fileName = fileName;
        this.filetype = filetype;
        this.compressPath = compressPath;
        this.filesize = filesize;
        this.globalTransId = globalTransId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFiletype() {
        return filetype;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public long getFilesize() {
        return filesize;
    }

    public String getGlobalTransId() {
        return globalTransId;
    }
}
