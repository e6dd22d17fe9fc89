package com.syratec.ac.email;

/**
 * Plain holder for one attachment's original name, on-disk name and size; no field is validated.
 */
public class AttachInfo {
    private String origFileName;
    private String diskFileName;
    private long fileSize;

    /**
     * @return the origFileName
     */
    public String getOrigFileName() {
        return origFileName;
    }

    /**
     * @param origFileName the origFileName to set
     */
    public void setOrigFileName(String origFileName) {
        this.origFileName = origFileName;
    }

    /**
     * @return the diskFileName
     */
    public String getDiskFileName() {
        return diskFileName;
    }

    /**
     * @param diskFileName the diskFileName to set
     */
    public void setDiskFileName(String diskFileName) {
        this.diskFileName = diskFileName;
    }

    /**
     * @return the fileSize
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * @param fileSize the fileSize to set
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
