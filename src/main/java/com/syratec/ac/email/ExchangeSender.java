/*
 * Sends one email through an Exchange Web Services endpoint, using the account data built by
 * MailAccountSendData.create. The constructor configures an ExchangeService with the account URL,
 * the inherited credentials and a timeout. sendImpl delegates to sendImplInternal, which builds
 * the message with recipients, sender, subject, body, optional reply-to and attachments. It then
 * binds the Inbox as a connectivity check and calls sendAndSaveCopy, closing the service in a
 * finally block after that send. Server response errors are logged and handed to retryLater, other
 * errors are only logged, and both cases return false.
 */
package com.syratec.ac.email;

import com.syratec.ac.util.LogUtil;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.mail.SendFailedException;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

public class ExchangeSender extends EmailSender {

    private final ExchangeService service;
    private final ExchangeMailAccountSendData account;

    /**
     * username and password are inherited fields read after super(...) has run. The long timeout
     * is narrowed to int, so values above Integer.MAX_VALUE wrap.
     */
    ExchangeSender(EmailInfo emailInfo, ExchangeMailAccountSendData account) throws Exception {
        super(emailInfo, account);
        this.account = account;
        service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        service.setUrl(new URI(account.getMsExchangeUrl()));
        service.setCredentials(new WebCredentials(username, password));
        service.setTimeout((int) account.getTimeout());
    }

    /**
     * Returns TRUE if sent
     */
    @Override
    boolean sendImpl() {
        try {
            sendImplInternal();
            return true;
        } catch (ServiceResponseException e) {
            // Only ServiceResponseException, meaning the server answered with an error code, leads
            // to retryLater. Every other failure, including a missing-recipient
            // SendFailedException or a failed Inbox bind that is not a response error, is logged
            // and returns false with no retry.
            LogUtil.logException(e, String.format("Something wrong with Exchange server --[%s]--, error code is '%s'. Current attempt: [%d]",
                    account.toString(), e.getErrorCode(), emailInfo.getRetryCount()));
            retryLater();
        } catch (Exception e) {
            LogUtil.logException(e, "Failed to send Exchange email");
        }
        return false;

    }

    private void sendImplInternal() throws Exception {
        EmailMessage msg = new EmailMessage(service);
        addRecepients(msg);
        // The From address is the account's reply address, not a value from EmailInfo.
        msg.setFrom(new EmailAddress(account.getReplyEmailAddress()));
        msg.setSubject(emailInfo.getSubject());
        msg.setBody(MessageBody.getMessageBodyFromText(emailInfo.getBody()));
        // Reply-To is set only when the outbound address is longer than three characters. For
        // example, "a@b" (3) is skipped and "a@bc" (4) is added.
        if (emailInfo.getMailAccountSendData().getEmailAddressOutbound() != null && emailInfo.getMailAccountSendData().getEmailAddressOutbound().length() > 3) {
            msg.getReplyTo().add(new EmailAddress(emailInfo.getMailAccountSendData().getEmailAddressOutbound()));
        }
        addAttachments(msg);
        LogUtil.logDebug(String.format("SENDING EMAIL: Connecting to %s...", emailInfo.getLogString()));
        // Binding the Inbox with only the id property is a cheap round trip that brings URL or
        // credential failures to light before sending. The exception is logged and rethrown so
        // sendImpl can classify it.
        try {
            // binding the inbox checks that the connection works
            Folder.bind(service, WellKnownFolderName.Inbox, PropertySet.IdOnly);
        } catch (Exception e) {
            LogUtil.logDebug(String.format("SENDING EMAIL EXCEPTION: Connection FAILED for %s: %s", emailInfo.getLogString(), e.getMessage()));
            throw e;
        }
        LogUtil.logDebug(String.format("SENDING EMAIL: Sending to %s...", emailInfo.getLogString()));
        try {
            msg.sendAndSaveCopy();
            LogUtil.logDebug(String.format("SENDING EMAIL SUCCESSFUL: %s", emailInfo.getLogString()));
        } catch (Exception e) {
            LogUtil.logException(e, String.format("SENDING EMAIL FAILED: Exception in sending email - %s: %s", emailInfo.getLogString(), e.getMessage()));
            throw e;
        } finally {
            // Close failures are swallowed so they cannot replace the outcome of sendAndSaveCopy.
            if (service != null) {
                try {
                    service.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Map keys are disk file names, resolved under the FTP path with Paths.get, which inserts a
     * separator. Each attachment is shown to recipients under its original file name.
     */
    private void addAttachments(EmailMessage msg) throws ServiceLocalException {
        if (!emailInfo.hasAttachment()) {
            return;
        }
        for (Map.Entry<String, FileUploadInfo> entry : emailInfo.getListOfFileUploads().entrySet()) {
            String diskFileName = entry.getKey();
            Path uploadedFilePath = Paths.get(emailInfo.getFtpFullPath(), diskFileName);
            String origFileName = entry.getValue().getOrigFileName();

            LogUtil.logInfo(String.format("SENDING EMAIL - adding attachment: file[%s] size[%d]",
                    uploadedFilePath.toString(), entry.getValue().getFileSize()));
            msg.getAttachments().addFileAttachment(origFileName, uploadedFilePath.toString());
        }
    }

    /**
     * Each address string is split by the inherited parseAddress. If all three lists are empty, a
     * SendFailedException is thrown, and sendImpl treats it as a non-retryable failure.
     */
    void addRecepients(EmailMessage msg) throws Exception {
        // recipients
        for (String address : parseAddress(emailInfo.getToAddresses())) {
            msg.getToRecipients().add(address);
        }
        for (String address : parseAddress(emailInfo.getCcAddresses())) {
            msg.getCcRecipients().add(address);
        }
        for (String address : parseAddress(emailInfo.getBccAddresses())) {
            msg.getBccRecipients().add(address);
        }

        if (msg.getToRecipients().getCount() == 0
                && msg.getCcRecipients().getCount() == 0
                && msg.getBccRecipients().getCount() == 0) {
            throw new SendFailedException(String.format("Exception - no recipient addresses for tenantId[%s] userName[%s] to[%s]",
                    emailInfo.getTenantId(), username, emailInfo.getToAddresses()));
        }

    }
}
