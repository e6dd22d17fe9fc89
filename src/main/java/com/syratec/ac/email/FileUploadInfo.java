/*
 * Holds the metadata of one uploaded file that the senders attach. The JSON constructor fills
 * tenant, user, both file names and size, and leaves uploadId unset. The single-argument
 * constructor sets only the disk name, leaving the other fields at 0 or null.
 */
package com.syratec.ac.email;

import com.syratec.ac.util.JSONUtil;

import org.json.JSONObject;

public class FileUploadInfo {
    private String uploadId;
    private long tenantId;
    private long userId;

    private String origFileName;
    private String diskFileName;

    /**
     * Senders use the size only in log lines. It is not checked against the file on disk.
     */
    private long fileSize;

    public FileUploadInfo(JSONObject jsObj) {
        tenantId = JSONUtil.getLong(jsObj, "tenantId");
        userId = JSONUtil.getLong(jsObj, "userId");
        origFileName = JSONUtil.getString(jsObj, "origFileName");
        diskFileName = JSONUtil.getString(jsObj, "diskFileName");
        fileSize = JSONUtil.getLong(jsObj, "fileSize");
    }
    /**
     * origFileName stays null here, so a sender attaching this entry passes a null display name
     * unless setOrigFileName is called first.
     */
    public FileUploadInfo(String diskFileName) {
        this.diskFileName = diskFileName;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getOrigFileName() {
        return origFileName;
    }

    public void setOrigFileName(String origFileName) {
        this.origFileName = origFileName;
    }

    public String getDiskFileName() {
        return diskFileName;
    }

    public void setDiskFileName(String diskFileName) {
        this.diskFileName = diskFileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
