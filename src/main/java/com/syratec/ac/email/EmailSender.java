/*
 * Base for account-specific senders: send validates the EmailInfo, checks that every attachment
 * has fully arrived on disk, and only then calls the subclass's sendImpl. Readiness compares each
 * file's size under the email's FTP path with its declared upload size. Per-file and whole-email
 * results are cached in the EmailInfo, so later retries recheck only unfinished files. An
 * incomplete file raises the retry count and hands the email to ACServiceHelper.addEmailForRetry,
 * while an unreadable or out-of-folder file ends the attempt.
 */
package com.syratec.ac.email;

import com.syratec.ac.service.ACServiceHelper;
import com.syratec.ac.util.LogUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.ArrayUtils;

public abstract class EmailSender {
    final EmailInfo emailInfo;
    final String username;
    final String password;
    final MailAccountSendData mailAccount;
    
    /**
     * READY lets sending proceed, EXCEPTION aborts it, and RETRY means the email was queued for
     * another attempt.
     */
    enum AttachmentStatus { READY, EXCEPTION, RETRY };
        
    
    EmailSender(EmailInfo emailInfo, MailAccountSendData mailAccount) {
        this.emailInfo = emailInfo;
        this.mailAccount = mailAccount;
        username = mailAccount.getUsername();
        password = mailAccount.getPassword();
    }
    
    /**
     * Returns false for an invalid email or an attachment access failure, but true when the email
     * was queued for retry, so true alone does not mean it went out; otherwise the result is
     * sendImpl's.
     */
    public boolean send() {
        if ( !isValid() ) {
            return false;
        }
        AttachmentStatus status = getAttachmentsStatus();
        if ( status == AttachmentStatus.EXCEPTION ) {
            LogUtil.logDebug("EmailSender::send() - attachment access exception: " + emailInfo.getExceptionMsg());
            return false;
        }
        if ( status == AttachmentStatus.RETRY ) {
            LogUtil.logDebug("EmailSender::send() - Waiting for attachments to be fully uploaded for email sent to: " + emailInfo.getToAddresses());
            return true;
        }
        LogUtil.logDebug("EmailSender::send() - SENDING EMAIL: " + emailInfo.getShortLogString());
        return sendImpl();
    }

    private AttachmentStatus getAttachmentsStatus() {
        if ( !emailInfo.hasAttachment() ) {
            return AttachmentStatus.READY;
        }
        //if the email validated before, skip re-validating
        if ( emailInfo.isAttachmentReady() || isFileReady(emailInfo) ) {
            emailInfo.setAttachmentReady(true);
            return AttachmentStatus.READY;
        }

        LogUtil.logDebug(String.format("EmailSender::getAttachmentsStatus() - Attachment not ready for %s retry count[%d]", emailInfo.getLogString(), emailInfo.getRetryCount()));
        // Checked only after isFileReady returned false, since that call is what sets the
        // exception flag.
        if (emailInfo.hasFileAccesException()) {
            return AttachmentStatus.EXCEPTION;
        }
        retryLater();
        return AttachmentStatus.RETRY;
    }
    
    /**
     * Each call raises the retry count by one before queuing, so the count tracks how often
     * attachments were found incomplete.
     */
    protected void retryLater() {
        emailInfo.setRetryCount(emailInfo.getRetryCount()+1);
        ACServiceHelper.addEmailForRetry(emailInfo);
    }

    private boolean isValid() {
        if ( emailInfo == null ) {
            return false;
        }
        if(!emailInfo.validate()) {
            LogUtil.logDebug(
                    "EmailSender::isValid() - SENDING EMAIL: Invalid configuration, unable to send email for %s "
                            + emailInfo.getLogString());
            return false;
        }
        return true;
    }
    
    abstract boolean sendImpl();

    public static boolean sendEmail(EmailInfo emailInfo) {
        // Dispatches through the account so that the account's subclass picks the concrete sender.
        return emailInfo.getMailAccountSendData().send(emailInfo);
    }

    /**
     * Splits on commas, and if that gives one piece or fewer, splits again on semicolons; e.g. two
     * addresses joined only by a semicolon give one comma piece, so the semicolon split yields
     * both. Pieces are trimmed and rejected ones are dropped, so the result can be shorter than
     * the input.
     */
    static String[] parseAddress(String email) {
        if ( email == null || email.trim().isEmpty() ){
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        //apparently we have recipients with ";" as a separator in the field, not ","
        //lets check if separator is "," first
        String[] emails = email.split(",");
        //then if not fallback to ";".
        if ( emails == null || emails.length <= 1 ) {
            emails = email.split(";");
        }
        List<String> addRecs = new LinkedList();
        for (String e : emails) {
            e = e.trim();
            if ( !isValidEmailAddress(e) ) {
                LogUtil.logDebug("EmailSender::parseAddress() - Invalid email address, filtering out: " + e);
            } else {
                addRecs.add(e);
            }
        }
        return addRecs.toArray(new String[addRecs.size()]);
    }
    
    /**
     * Any AddressException from parsing or from validate() counts as invalid.
     */
    public static boolean isValidEmailAddress(String email) {
        try {
           InternetAddress emailAddr = new InternetAddress(email);
           emailAddr.validate();
        } catch (AddressException ex) {
           return false;
        }
        return true;
    }

    public static boolean isFileReady(EmailInfo emailInfo) {
        if ( !emailInfo.hasAttachment() ) {
            return true;
        }

        // Make sure file has been completely uploaded
        return isFileReadyInternal(emailInfo);
    }   

    /**
     * Walks the uploads and skips files already marked ready. A bad path or a failed size lookup
     * sets the access-exception flag and message and returns false at once. The first file smaller
     * than its declared size stops the walk.
     */
    private static boolean isFileReadyInternal(EmailInfo emailInfo) {
        boolean bReadyToSend = true;
        long fSize = -1;
        String ftpFullPath = emailInfo.getFtpFullPath(); 
        Map<String, FileUploadInfo> fileUploadMap = emailInfo.getListOfFileUploads();
        FileUploadInfo fi = null;

        for ( String fileKey: fileUploadMap.keySet() ) {
             fi = fileUploadMap.get(fileKey);
             String diskFileName = fi.getDiskFileName();

             if ( emailInfo.getFileState(diskFileName) ) {
                  continue;
              }

             Path filePath = resolveAttachmentPath(ftpFullPath, diskFileName);
             if ( filePath == null ) {
                 String errMsg = String.format("Invalid attachment file name for %s file[%s]", emailInfo.getLogString(), diskFileName);
                 LogUtil.logError("EmailSender::isFileReadyInternal() - " + errMsg);
                 emailInfo.setFileAccesException(true);
                 emailInfo.setExceptionMsg(errMsg);
                 return false;
             }

             // get the current size of the file
              try {
                 fSize = Files.size(filePath);
             } catch (IOException e) {
                 String errMsg = String.format("Exception in retrieving filesize info for %s file[%s]", emailInfo.getLogString(), diskFileName);
                 LogUtil.logError("EmailSender::isFileReadyInternal() - " + errMsg);
                 LogUtil.logException(e, "EmailSender::isFileReadyInternal() - Exception: " + e.getMessage());
                 emailInfo.setFileAccesException(true);
                 emailInfo.setExceptionMsg(errMsg);
                 return false;
            } 
            
             // E.g. declared 1000 bytes with 600 on disk is not ready and stamps lastTS for the
             // retry delay; a declared size of 0 accepts any size on disk.
             if ( (fi.getFileSize() > 0) && (fSize < fi.getFileSize()) ) {
                 bReadyToSend = false;
                // update the lastes info in emailInfo
                 emailInfo.setLastTS(System.currentTimeMillis());
                 break;
             } 
             // Reached only when the file passes the size test, so the flag carries over to the
             // next retry.
             emailInfo.setFileState(diskFileName, true);
       }
      return bReadyToSend;
    }

    private static Path resolveAttachmentPath(String baseDir, String fileName) {
        if ( fileName == null ) {
            return null;
        }
        try {
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path file = base.resolve(fileName).normalize();
            // Returns null if the normalized result leaves the base folder or is the folder
            // itself, e.g. "../x" or "."; a malformed name also gives null through the catch
            // below.
            return file.startsWith(base) && !file.equals(base) ? file : null;
        } catch (java.nio.file.InvalidPathException e) {
            return null;
        }
    }

    public MailAccountSendData getMailAccount() {
        return mailAccount;
    }

    public EmailInfo getEmailInfo() {
        return emailInfo;
    }
}
