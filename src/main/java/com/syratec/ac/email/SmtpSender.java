/*
 * Sends one email through JavaMail SMTP, trying STARTTLS or implicit SSL depending on the port.
 * sendImplInternal stores the chosen mode in EmailInfo, and getSessProperties reads it back when
 * each new Session is built. sendMessage builds the message and its content, and send opens a
 * transport, connects and delivers. Internal results are 1 for sent, 0 for failure and -2 for a
 * connection failure. Only -2 triggers a second attempt with the other mode.
 */
package com.syratec.ac.email;

import com.syratec.ac.util.LogUtil;

import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SmtpSender extends EmailSender {

    /**
     * Port and host are copied from the account once, at construction.
     */
    private final int smtpPort;
    private final String hostname;

    SmtpSender(EmailInfo emailInfo, SmtpMailAccountSendData account) {
        super(emailInfo, account);
        this.smtpPort = account.getSmtpPort();
        this.hostname = account.getSmtpHost();
    }

    /**
     * Unlike ExchangeSender, no failure here calls retryLater. Any exception, such as a
     * missing-recipient SendFailedException, just yields false.
     */
    @Override
    boolean sendImpl() {
        try {
            return sendImplInternal();
        } catch (Exception e) {
            LogUtil.logException(e, "SmtpSender::sendImpl() - Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns TRUE if sent
     */
    boolean sendImplInternal() throws Exception {

        // set it to TLS (1) or SSL (2)
        if (smtpPort == 587) {
            // Port 587 starts with mode 1 (STARTTLS), and any other port, such as 465, starts with
            // mode 2 (SSL socket). The value is written into the shared EmailInfo.
            emailInfo.setUseSSL(1);
        } else {
            emailInfo.setUseSSL(2);
        }
        int sentOK = sendMessage();

        // Only a connect failure (-2) is retried, with the mode flipped. For example, port 587
        // goes from 1 to 2. sendMessage rebuilds the session, so the new mode's properties take
        // effect.
        if (sentOK == -2) {
            LogUtil.logDebug(String.format("SmtpSender::sendImplInternal() - Connection failed, retrying Email: %s", emailInfo.getLogString()));
            // now try other SSL protocol
            if (emailInfo.getUseSSL() == 1)
                emailInfo.setUseSSL(2);
            else
                emailInfo.setUseSSL(1);
            sentOK = sendMessage();
        }

        // The result of the second attempt, when one is made, is final.
        if (sentOK != 1) {
            LogUtil.logDebug(String.format("SmtpSender::sendImplInternal() - Connection failed, giving up on Email: %s", emailInfo.getLogString()));
        }
        return sentOK == 1;
    }

    /**
     * Return 1 for success, 0 for failure and -2 for connection error
     */
    private int sendMessage() throws Exception {
        // Each call builds a fresh Session and message from the current SSL mode.
        Message msg = createSmtpMessage();

        if (setContentAndAttachment(msg) == -1) {
            msg = null;
            return 1;
        }
        return send(msg);
    }

    /**
     * With attachments, the content is multipart/mixed with the HTML body first and one part per
     * file after it. Without them, the body is set directly as UTF-8 HTML. A MessagingException
     * yields 0.
     */
    private int setContentAndAttachment(Message message) {
        try {
            if (emailInfo.hasAttachment()) {
                Multipart multipart = new MimeMultipart("mixed");
                BodyPart messageBodyPart = new MimeBodyPart();

                messageBodyPart.setContent(emailInfo.getBody(), "text/html; charset=UTF-8");
                multipart.addBodyPart(messageBodyPart);

                addAttachments(multipart);

                LogUtil.logDebug(String.format("SmtpSender::setContentAndAttachment() - All attachments added for tenantId[%s] username[%s]", emailInfo.getTenantId(), username));
                message.setContent(multipart);
            } else {
                message.setContent(emailInfo.getBody(), "text/html; charset=UTF-8");
            }
        } catch (MessagingException e) {
            return 0;
        }
        return 1;
    }

    /**
     * The transport is chosen from the type of the first recipient address. createSmtpMessage
     * guarantees at least one recipient, so index 0 exists.
     */
    private int send(Message emailMessage) {
        Session emailSession = emailMessage.getSession();
        if (emailSession == null) {
            emailSession = javax.mail.Session.getDefaultInstance(System.getProperties(), null);
        }
        Transport smtpTransport = null;

        try {
            Address[] destinations = emailMessage.getAllRecipients();
            smtpTransport = emailSession.getTransport(destinations[0]);
            try {
                LogUtil.logDebug("SmtpSender.send() - Connecting to: " + emailInfo.getLogString());
                // The transport takes host and port from the session properties. A
                // MessagingException at this step is reported as -2, which is what allows the mode
                // switch in sendImplInternal.
                smtpTransport.connect(username, password);
            } catch (MessagingException e) {
                LogUtil.logError("SmtpSender.send() - Exception in connecting to send email for " + emailInfo.getLogString());
                LogUtil.logException(e, "SmtpSender::send() - Exception: " + e.getMessage());
                return -2;
            }
            LogUtil.logDebug("SmtpSender.send() - Sending to: " + emailInfo.getLogString());
            // With mail.smtp.sendpartial set, valid recipients still receive the message when
            // others are rejected. The resulting exception is caught below and reported as 0.
            smtpTransport.sendMessage(emailMessage, destinations);

            LogUtil.logDebug("SmtpSender.send() - success: " + emailInfo.getLogString());
        } catch (Exception e) {
            LogUtil.logError("SmtpSender.send() - Exception in sending email for " + emailInfo.getLogString());
            LogUtil.logException(e, "SmtpSender::send() - Exception: " + e.getMessage());
            return 0;
        } finally {
            // Closing in finally covers the success path and both failure paths, and close errors
            // are ignored.
            if (smtpTransport != null) {
                try {
                    smtpTransport.close();
                } catch (MessagingException e) {
                    // ignore
                }
                smtpTransport = null;
            }
        }
        return 1;
    }

    /**
     * The path is plain string concatenation with no separator inserted, so the FTP path must end
     * with one. For example, "/data/out/" + "abc.bin". Errors are logged and swallowed, so the
     * message keeps whatever parts were added before the failure.
     */
    private void addAttachments(Multipart multipart) {
        if (!emailInfo.hasAttachment()) {
            return;
        }
        String outboundBaseDir = emailInfo.getFtpFullPath();
        try {
            String msgText = "";
            BodyPart messageBodyPart = null;
            FileDataSource attachFileData = null;
            for (Map.Entry<String, FileUploadInfo> entry : emailInfo.getListOfFileUploads().entrySet()) {
                String origFileName = entry.getValue().getOrigFileName();

                messageBodyPart = new MimeBodyPart();
                // The disk name comes from the FileUploadInfo value, whereas ExchangeSender uses
                // the map key.
                String filename = outboundBaseDir + entry.getValue().getDiskFileName();
                attachFileData = new FileDataSource(filename);
                messageBodyPart.setDataHandler(new DataHandler(attachFileData));
                messageBodyPart.setFileName(origFileName);
                LogUtil.logDebug(String.format("SmtpSender.addAttachments() - adding attachment: file[%s] size[%d]", filename, entry.getValue().getFileSize()));
                multipart.addBodyPart(messageBodyPart);
            }
        } catch (Exception e) {
            LogUtil.logError("SmtpSender.addAttachments() - Exception in processing attachments for " + emailInfo.getLogString());
            LogUtil.logException(e, "SmtpSender::addAttachments() - Exception: " + e.getMessage());
        }
    }

    /**
     * A new Session is created on every call, rather than the shared default instance, so the
     * properties of a retried attempt apply. The authenticator supplies the inherited username and
     * password.
     */
    private Session getEmailSession() {
        return javax.mail.Session.getInstance(getSessProperties(), new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });
    }

    private Properties getSessProperties() {
        Properties props = new Properties();
        // mail.smtp.user is set to the From address, while authentication uses the account
        // username.
        props.put("mail.smtp.user", emailInfo.getFromAddress());
        props.put("mail.smtp.host", hostname);
        props.put("mail.smtp.port", String.valueOf(smtpPort));
        props.put("mail.smtp.debug", "true");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.sendpartial", "true");

        // The read and write timeouts both use the account timeout, and the connect timeout uses
        // its own value.
        String timeout = String.valueOf(getMailAccount().getTimeout());
        props.put("mail.smtp.connectiontimeout", String.valueOf(getMailAccount().getConnectionTimeout()));
        props.put("mail.smtp.timeout", timeout);
        props.put("mail.smtp.writetimeout", timeout);

        // Mode 1 enables STARTTLS on a plain connection, and mode 2 wraps the socket in SSL on the
        // same port. Any other value adds neither.
        switch (emailInfo.getUseSSL()) {
            case 1:
                props.put("mail.smtp.starttls.enable", "true");
                break;
            case 2:
                props.put("mail.smtp.socketFactory.port", String.valueOf(smtpPort));
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                break;
        }
        return props;
    }

    /**
     * The From address comes from EmailInfo, unlike ExchangeSender. Each recipient list is parsed
     * only when it is longer than three characters. If no recipient results, a SendFailedException
     * is thrown, which reaches sendImpl and returns false.
     */
    private Message createSmtpMessage() throws Exception {
        Session emailSession = getEmailSession();
        Message emailMessage = new MimeMessage(emailSession);
        emailMessage.setFrom(new InternetAddress(emailInfo.getFromAddress()));
        emailMessage.setSubject(emailInfo.getSubject());
        // does it have reply
        if (emailInfo.getMailAccountSendData().getEmailAddressOutbound() != null && emailInfo.getMailAccountSendData().getEmailAddressOutbound().length() > 3) {
            emailMessage.setReplyTo(new Address[]{new InternetAddress(emailInfo.getMailAccountSendData().getEmailAddressOutbound())});
        }

        // to recipient
        if (emailInfo.getToAddresses() != null && emailInfo.getToAddresses().length() > 3) {
            String[] toAddresses = parseAddress(emailInfo.getToAddresses());
            if (toAddresses.length > 0) {
                addRecipient(emailMessage, Message.RecipientType.TO, toAddresses);
            }
        }

        // cc recipient
        if (emailInfo.getCcAddresses() != null && emailInfo.getCcAddresses().length() > 3) {
            String[] ccAddresses = parseAddress(emailInfo.getCcAddresses());
            if (ccAddresses.length > 0) {
                addRecipient(emailMessage, Message.RecipientType.CC, ccAddresses);
            }
        }

        // bcc
        if (emailInfo.getBccAddresses() != null && emailInfo.getBccAddresses().length() > 3) {
            String[] bccAddresses = parseAddress(emailInfo.getBccAddresses());
            if (bccAddresses.length > 0) {
                addRecipient(emailMessage, Message.RecipientType.BCC, bccAddresses);
            }
        }

        Address[] addressTo = emailMessage.getAllRecipients();
        if (addressTo == null || addressTo.length == 0) {
            throw new SendFailedException(String.format("Exception - no recipient addresses for tenantId[%s] userName[%s] to[%s]",
                    emailInfo.getTenantId(), username, emailInfo.getToAddresses()));
        }

        return emailMessage;
    }

    /**
     * Null or blank entries are skipped. A malformed address makes the InternetAddress constructor
     * throw, which aborts building the message.
     */
    private void addRecipient(Message emailMessage, Message.RecipientType recipientType, String[] addresses) throws MessagingException {
        Address toAddress = null;
        for (int i = 0; i < addresses.length; i++) {
            String mailAddress = addresses[i];
            if (mailAddress == null || mailAddress.trim().length() == 0) {
                continue;
            }
            emailMessage.addRecipient(recipientType, new InternetAddress(mailAddress));
        }
    }

}
