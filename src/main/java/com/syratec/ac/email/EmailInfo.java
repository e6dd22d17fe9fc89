/*
 * Holds one outgoing email: its recipients, subject, body, sending account and a JSON list of
 * attachment uploads. The constructor takes the from address from the account, then builds a
 * FileUploadInfo and a not-ready flag for each upload, keyed by disk file name. EmailSender checks
 * the files under getFtpFullPath and marks each finished file with setFileState. It also sets the
 * whole-email ready flag or the access-exception flag. When it finds an incomplete file it calls
 * setLastTS, whose first call starts the clock that hasEmailExpired measures against
 * EMAIL_EXPIRED_TIME.
 */
package com.syratec.ac.email;

import com.syratec.ac.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.renbelio.im.StartupProperties;
import org.json.JSONArray;
import org.json.JSONException;

public class EmailInfo {
    private final MailAccountSendData mailAcct;
    
    private Long tenantId;
    private String itemId;

    private String toAddresses;
    private String ccAddresses;
    private String fromAddress;
    private String subject;
    private String body;
    private String bccAddresses;
    private String fromName;
    private String errMsg = null; // error msg for access exception

    private JSONArray fileUploads;
    /**
     * Both maps are created only when hasAttachment is true at construction and stay null
     * otherwise; getFileState and setFileState guard for that.
     */
    private Map<String, Boolean> fileReadyMap = null;
    private Map<String, FileUploadInfo> listOfFileUploads = null;

    /**
     * Cached once every attachment has been found complete, so later checks can skip the disk.
     */
    private boolean bAttachmenReady = false;
    private boolean bFileAccessException = false;

    private int useSSL = 0;
    private int retryCount = 0;
    
    private boolean newEmail = false;
    private String fullPath = null;

    /**
     * Time of the latest check that found an incomplete attachment; EmailService compares it with
     * its retry delay before resending.
     */
    private long lastTS;
    private long startedFileCheckTS = -1; // timestamp to record when we started to check for file upload
    /**
     * Filled with the configured FTP path and the tenant id, e.g. base /data and tenant 7 give
     * /data/tenants/7/emailAttachments/.
     */
    private static final String ATTACHMENT_UL_PATH = "%s/tenants/%s/emailAttachments/";
    public static final long EMAIL_EXPIRED_TIME =  30*60*1000L; // 30mins

    public EmailInfo(Long tenantId, String toAddresses, String ccAddresses, String bccAddresses,
            String subject, String body, JSONArray fileUploads, MailAccountSendData mailAcct){
        this.tenantId = tenantId;
        this.fromAddress = mailAcct.getReplyEmailAddress();
        this.toAddresses = toAddresses;
        this.ccAddresses = ccAddresses;
        this.subject = subject;
        this.body = body;
        this.bccAddresses = bccAddresses;
        this.mailAcct = mailAcct;
        this.fileUploads = fileUploads;
        // Must run after tenantId and fileUploads are assigned, because it reads both.
        initAttachments();
    }

    private void initAttachments(){
        fullPath = String.format(ATTACHMENT_UL_PATH, StartupProperties.getInstance().getFtp_path(), getTenantId());
        if(hasAttachment()){
            fileReadyMap = new HashMap<String, Boolean>();
            listOfFileUploads = new HashMap<String, FileUploadInfo>();
            FileUploadInfo fi = null;
            // A malformed entry is logged and skipped, so the maps can hold fewer files than the
            // array. Entries with the same disk file name overwrite each other, the last one
            // winning. Every file starts as not ready.
            int len = fileUploads.length();
            for (int i=0; i<len; i++) {
                try {
                 fi = new FileUploadInfo(fileUploads.getJSONObject(i));
                 listOfFileUploads.put(fi.getDiskFileName(), fi);
                 fileReadyMap.put(fi.getDiskFileName(), false);
                } catch (JSONException e) {
                     LogUtil.logException(e, String.format("EmailInfo::initAttachments() - Exception: %s", e.getMessage()));
                }
           }
        }
     }
     public Long getTenantId() {
        return tenantId;
     }

     public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
     }

     public String getToAddresses() {
        return toAddresses;
     }

     public void setToAddresses(String toAddresses) {
        this.toAddresses = toAddresses;
     }

     public String getCcAddresses() {
        return ccAddresses;
     }

     public void setCcAddresses(String ccAddresses) {
        this.ccAddresses = ccAddresses;
     }

     public void setFromName(String fromName) {
      this.fromName = fromName;
     }

     public String getFromName() {
       return fromName;
     }
     
     public String getFromAddress() {
      return fromAddress;
     }

     public void setFromAddress(String fromAddress) {
      this.fromAddress = fromAddress;
     }
     
     public String getSubject() {
      return subject;
     }

     public void setSubject(String subject) {
      this.subject = subject;
     }

     public String getBody() {
      return body;
     }

     public void setBody(String body) {
      this.body = body;
     }

     public Map<String, FileUploadInfo> getListOfFileUploads() {
        return listOfFileUploads;
     }

     public int getUseSSL() {
        return useSSL;
     }

     public void setUseSSL(int useSSL) {
        this.useSSL = useSSL;
     }

     public String getBccAddresses() {
       return bccAddresses;
     }

     public void setBccAddresses(String bccAddresses) {
       this.bccAddresses = bccAddresses;
     }

     public int getRetryCount() {
        return retryCount;
     }

     public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
     }

     /**
      * Based on the raw JSON array, so this stays true even if every entry failed to parse and the
      * maps are empty.
      */
     public boolean hasAttachment() {
      return fileUploads != null && fileUploads.length() > 0;
     }

     public String getFtpFullPath() {
        return fullPath;
     }

     public boolean isAttachmentReady() {
        return bAttachmenReady;
     }

     public void setAttachmentReady(boolean bAttachmenReady) {
      this.bAttachmenReady = bAttachmenReady;
     }

     /**
      * Only files registered at construction can change state; unknown names and emails without
      * attachments are ignored.
      */
     public void setFileState(String diskFileName, boolean b) {
        if (fileReadyMap == null) {
            return;
        }
        if ( fileReadyMap.containsKey(diskFileName) ) {
             fileReadyMap.put(diskFileName, b);
         } 
     } 

     /**
      * Unknown names and emails without attachments read as not ready.
      */
     public boolean getFileState(String diskFileName) {
        if (fileReadyMap ==null ) {
            return false;
         }
        if ( fileReadyMap.containsKey(diskFileName) ) {
             return fileReadyMap.get(diskFileName);
         } 
        return false;
     }

     public boolean hasFileAccesException() {
        return bFileAccessException;
     }

     public void setFileAccesException(boolean b) {
        bFileAccessException = b;
     }

     public void setExceptionMsg(String errMsg) {
        this.errMsg = errMsg;
     }

     public String getExceptionMsg() {
      return errMsg;
     }

     public long getLastTS() {
        return lastTS;
     }

     public MailAccountSendData getMailAccountSendData() {
      return mailAcct;
     }
     
     /**
      * The first positive timestamp also fixes startedFileCheckTS, and later calls never move it;
      * e.g. calls at 1000 and then 5000 leave the start at 1000 and lastTS at 5000.
      */
     public void setLastTS(long lastTS) {
        if (startedFileCheckTS <= 0 ) {
            startedFileCheckTS = lastTS;
         }
        this.lastTS = lastTS;
     }

     public String getLogString() {
         // Null recipient fields print as empty brackets rather than "null".
         return String.format("tenantId[%s] interactionId[%s] to[%s] cc[%s] bcc[%s] subject[%s] useSSL[%s] newEmail[%s] attachments[%s] mailAcct %s",
                 tenantId, getItemId(), getString(toAddresses), getString(ccAddresses), getString(bccAddresses), subject,
                 useSSL, isNewEmail(), hasAttachment(), mailAcct);
     }
     
     public String getShortLogString() {
         return String.format("tenantId[%s] interactionId[%s] newEmail[%s] mailAcct %s",
                 tenantId, getItemId(), isNewEmail(), mailAcct);
     }
     
     /**
      * Needs a valid account and at least one non-empty field among to, cc and bcc; address syntax
      * is not checked here.
      */
     public boolean validate() {
         return mailAcct.validate() && ( !isEmpty(toAddresses) || !isEmpty(ccAddresses) || !isEmpty(bccAddresses) );
     }
     
     /**
      * Cannot expire before setLastTS has been called; after that it expires 30 minutes after the
      * first recorded check, not the latest.
      */
     public boolean hasEmailExpired() {
        if ( startedFileCheckTS <= 0 ) {
            return false;
        }
        return System.currentTimeMillis() > startedFileCheckTS + EMAIL_EXPIRED_TIME;
     }
     
     private String getString(String s) { return s == null ? "" : s; }
     private boolean isEmpty(String s) { return s == null || s.isEmpty(); }
     
     public boolean isNewEmail() { return newEmail; }
     public void setNewEmail(boolean b) { this.newEmail = b; }
     
     public String getItemId() { return itemId; }
     public void setItemId(String itemId) { this.itemId = itemId; }
}
