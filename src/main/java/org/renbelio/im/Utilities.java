/*
 * Provides static helpers for an agent messaging back end: sending SMTP mail with an encryption
 * fallback and file attachments, cleaning up strings and JSON arrays, reading and updating
 * per-tenant rows in socialitems, users, activelogins and related tables, and scheduling email
 * auto-pushback requeue timers. Each database helper gets an ODBCAccess connection from
 * TenantAccessManager, prepares one statement and disconnects in a finally block. When no
 * connection is available or a query fails, it returns a default, which is null, -1, false or true
 * depending on the method. checkAndLoginAgents rebuilds and notifies agents from active logins and
 * then calls checkAssignedEmailInteractions4Requeue. Requeue timers are keyed as itemId_userId by
 * the start, cancel and recovery paths alike, so a cancel reaches a timer set by any of them.
 */
package org.renbelio.im;

import com.syratec.ac.util.JSONUtil;
import com.syratec.ac.util.LogUtil;
import com.syratec.discovery.EndpointKey;
import com.syratec.discovery.SccServiceDiscoveryManager;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.renbelio.converters.ToClientConverter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the one piece of shared state is the format width read when the class
 * loads.
 */
public class Utilities {

    /**
     * Chooses which log line layout logFlowProfile writes: WEB and ASYNC include tenant and
     * interaction id, ACD only the message type.
     */
    public static enum PROFILE_TYPE {
        WEB, ACD, ASYNC
    }

    /**
     * Read once from StartupProperties when the class is initialised, so a later change to the
     * property does not affect formatETTime in a running process.
     */
    private static int ET_FORMAT_SPACE_COUNT = StartupProperties.getInstance().getETFormatSpaceCount();

    /**
     * Whitespace-only strings count as empty, so a string of spaces returns true, and null returns
     * true rather than throwing.
     */
    public static final boolean isEmpty(String s) {
        return (s == null || s.trim().length() == 0);
    }

    /**
     * Returns the text after the last underscore, so "abc_12_345" gives "345". An id with no
     * underscore comes back whole, null gives null, and an id ending in an underscore gives an
     * empty string.
     */
    public static String getTelligentThreadId(String itemId) {
        try {
            if (itemId == null) {
                return null;
            }

            int lastIndexOf = itemId.lastIndexOf('_');

            if (lastIndexOf < 0) {
                return itemId;
            }

            return itemId.substring(lastIndexOf + 1);

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Resolves the local machine's host name and returns null instead of throwing when the local
     * host cannot be resolved.
     */
    public static String getHostName() {
        String sOut = null;
        try {
            InetAddress myHost;
            myHost = InetAddress.getLocalHost();
            sOut = myHost.getHostName();
        } catch (UnknownHostException etu) {
            return null;
        }
        return sOut;
    }

    /**
     * Resolves the local host name and then looks up every address registered for it, so a machine
     * with several interfaces can yield several entries. Null is returned if either lookup fails.
     */
    public static java.net.InetAddress[] getIpAddress() {
        String sOut = null;
        try {
            InetAddress myHost;
            myHost = InetAddress.getLocalHost();
            sOut = myHost.getHostName();
        } catch (UnknownHostException etu) {
            return null;
        }

        java.net.InetAddress[] lsaOut = null;
        try {
            lsaOut = java.net.InetAddress.getAllByName(sOut);
        } catch (java.net.UnknownHostException exu) {
            return null;
        }
        return lsaOut;
    }

    /**
     * Uses at most the first 80 characters of a message as its title. A 200-character message
     * gives characters 0 to 79, a shorter one comes back unchanged, and null gives an empty
     * string.
     */
    public static String getTitleFromcontent(String msg) {
        try {
            if (msg == null) {
                return "";
            }
            if (msg.length() <= 80) {
                return msg;
            }
            return msg.substring(0, 80);

        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Tries the encryption modes in order and returns at the first success: on port 587 STARTTLS
     * then SSL, on any other port SSL then STARTTLS. A failing send can therefore reach the server
     * twice.
     */
    public static boolean sendEmail(Long lvTenantId,
            String smtpHost,
            String to,
            String cc,
            String fromAddress,
            String subject,
            String messageBody,
            org.json.JSONArray attachments,
            int smtpServerPort,
            String lvUsername,
            String lvPassword,
            String lvBcc) {
		//
        // First try to send the email with TLS
        // For port 587
        //
        if (smtpServerPort == 587) {
            // Mode code 1 asks the worker overload for STARTTLS and code 2 for an SSL socket
            // factory, matching the checks inside that overload.
            boolean lvResult = sendEmail(lvTenantId, smtpHost, to, cc, fromAddress, subject, messageBody, attachments, smtpServerPort, lvUsername, lvPassword, 1, lvBcc);
            if (lvResult == true) {
                return true;
            }

            lvResult = sendEmail(lvTenantId, smtpHost, to, cc, fromAddress, subject, messageBody, attachments, smtpServerPort, lvUsername, lvPassword, 2, lvBcc);
            if (lvResult == true) {
                return true;
            }
        } //
        // Otherwise first try to send the email with SSL
        //
        else {
            boolean lvResult = sendEmail(lvTenantId, smtpHost, to, cc, fromAddress, subject, messageBody, attachments, smtpServerPort, lvUsername, lvPassword, 2, lvBcc);
            if (lvResult == true) {
                return true;
            }

            lvResult = sendEmail(lvTenantId, smtpHost, to, cc, fromAddress, subject, messageBody, attachments, smtpServerPort, lvUsername, lvPassword, 1, lvBcc);
            if (lvResult == true) {
                return true;
            }
        }
        // Reached only after both modes returned false, so a message is sent at most once by a
        // successful mode.
        return false;
    }

    /**
     * Builds and sends one message with a single encryption mode: 1 enables STARTTLS, 2 wraps the
     * connection in an SSL socket factory on the same port, and any other value uses neither.
     * Returns true once Transport.send completes or some recipients were accepted. Returns false
     * on a validation failure or on any exception, including an address that InternetAddress
     * cannot parse.
     */
    public static boolean sendEmail(Long lvTenantId,
            String smtpHost,
            String to,
            String cc,
            String fromAddress,
            String subject,
            String messageBody,
            org.json.JSONArray attachments,
            int smtpServerPort,
            String lvUsername,
            String lvPassword,
            int smptEncryptType,
            String lvBcc) {

        try {
            String emailFromSMTPServer = fromAddress;
            // The credentials are copied into final locals because the anonymous Authenticator
            // below captures them.
            final String userLVUserName = lvUsername;
            final String userLVPassword = lvPassword;
            String emailToAddress = to;
            String host = smtpHost;

            LogUtil.logDebug(String.format("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] ", emailToAddress, host, smtpServerPort, userLVUserName));

            // These checks return false before any connection, so the caller's fallback chain
            // tries the next mode and fails the same way; both calls return false for a
            // missing recipient, host or user name.
            if (emailToAddress == null || emailToAddress.isEmpty()) {
                LogUtil.logDebug("Invalid configuration, unable to send email");
                return false;
            }

            if (host == null || host.isEmpty()) {
                LogUtil.logDebug("Invalid configuration, unable to send email");
                return false;
            }

            if (userLVUserName == null || userLVUserName.isEmpty()) {
                LogUtil.logDebug("Invalid configuration, unable to send email");
                return false;
            }

            Properties props = new Properties();

            // The envelope user is set to the from address, while the login itself uses lvUsername
            // through the Authenticator.
            props.put("mail.smtp.user", fromAddress);
            props.put("mail.smtp.host", host);
            props.put("mail.smtp.port", smtpServerPort);

            //
            // check for TLS
            //
            if (smptEncryptType == 1) {
                LogUtil.logDebug(String.format("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s]  TLS Enabled", emailToAddress, host, smtpServerPort, userLVUserName));
                props.put("mail.smtp.starttls.enable", "true");
            }
            
            
            //
            // check for SSL
            //
            if (smptEncryptType == 2) 
            {
                // The socket factory uses the same port as the SMTP connection, so in mode 2 TLS
                // starts as soon as the socket opens instead of after a STARTTLS command.
                props.put("mail.smtp.socketFactory.port", smtpServerPort);
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                
                LogUtil.logDebug(String.format("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s]  SSL Enabled", emailToAddress, host, smtpServerPort, userLVUserName));
            }
            
            props.put("mail.smtp.debug", "true");
            // Authentication is requested in every mode, and the Authenticator below supplies the
            // stored user name and password when the server asks.
            props.put("mail.smtp.auth", "true");
            
            // Ignore email addresses that fail
            props.put("mail.smtp.sendpartial", "true");

            // The session is built from these properties on each call, so settings from an earlier
            // attempt in the other mode do not carry over.
            Session session = Session.getInstance(props,
                    new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(userLVUserName, userLVPassword);
                        }
                    });

            Message message = new MimeMessage(session);

            message.setFrom(new InternetAddress(emailFromSMTPServer));

            message.setSubject(subject);

            String[] lvAddresses = emailToAddress.split(",");

            if (lvAddresses == null || lvAddresses.length <= 1) {
                lvAddresses = to.split(";");
            }

            // With a single element after both splits, the original to string is parsed as one
            // address.
            if (lvAddresses != null && lvAddresses.length > 1) {
                for (int i = 0; i < lvAddresses.length; i++) {
                    LogUtil.logDebug(String.format("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] Adding to Address[%s] ", emailToAddress, host, smtpServerPort, userLVUserName, lvAddresses[i]));
                    InternetAddress toAddress = new InternetAddress(lvAddresses[i]);

                    message.addRecipient(Message.RecipientType.TO, toAddress);
                }
            } else {
                LogUtil.logDebug(String.format("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] Adding to Address[%s] ", emailToAddress, host, smtpServerPort, userLVUserName, to));
                InternetAddress toAddress = new InternetAddress(to);

                message.addRecipient(Message.RecipientType.TO, toAddress);
            }

            // CC is processed only when it is longer than three characters, so null, empty or very
            // short values are ignored. The same comma-then-semicolon splitting applies as for TO.
            if (cc != null && cc.length() > 3) {
                LogUtil.logDebug(String.format("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] ccAddresses[%s] ", emailToAddress, host, smtpServerPort, userLVUserName, cc));
                String[] ccaddresses = cc.split(",");

                if (ccaddresses == null || ccaddresses.length <= 1) {
                    ccaddresses = cc.split(";");
                }

                if (ccaddresses != null && ccaddresses.length > 1) {
                    for (int i = 0; i < ccaddresses.length; i++) {
                        LogUtil.logDebug(String.format("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] adding ccAddresses[%s] ", emailToAddress, host, smtpServerPort, userLVUserName, ccaddresses[i]));
                        InternetAddress toCC = new InternetAddress(ccaddresses[i]);

                        message.addRecipient(Message.RecipientType.CC, toCC);
                    }
                } else {
                    LogUtil.logDebug(String.format("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] adding ccAddresses[%s] ", emailToAddress, host, smtpServerPort, userLVUserName, cc));
                    InternetAddress toCC = new InternetAddress(cc);

                    message.addRecipient(Message.RecipientType.CC, toCC);
                }
            }

            // BCC follows the same length check and splitting rules as CC, and each address is
            // added as a BCC recipient.
            if (lvBcc != null && lvBcc.length() > 3) {
                LogUtil.logDebug(String.format("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] bccAddresses[%s] ", emailToAddress, host, smtpServerPort, userLVUserName, lvBcc));
                String[] bccaddresses = lvBcc.split(",");

                if (bccaddresses == null || bccaddresses.length <= 1) {
                    bccaddresses = lvBcc.split(";");
                }

                if (bccaddresses != null && bccaddresses.length > 1) {
                    for (int i = 0; i < bccaddresses.length; i++) {
                        LogUtil.logDebug(String.format("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] adding bccAddresses[%s] ", emailToAddress, host, smtpServerPort, userLVUserName, bccaddresses[i]));
                        InternetAddress toCC = new InternetAddress(bccaddresses[i]);

                        message.addRecipient(Message.RecipientType.BCC, toCC);
                    }
                } else {
                    LogUtil.logDebug(String.format("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] adding bccAddresses[%s] ", emailToAddress, host, smtpServerPort, userLVUserName, lvBcc));
                    InternetAddress toCC = new InternetAddress(lvBcc);

                    message.addRecipient(Message.RecipientType.BCC, toCC);
                }
            }

            // A non-null attachment array, even an empty one, switches to a multipart/mixed
            // message whose first part is the HTML body. With null, the HTML body is set directly
            // as the message content.
            if (attachments != null) {
                BodyPart messageBodyPart = new MimeBodyPart();

                messageBodyPart.setContent(messageBody, "text/html; charset=UTF-8");

                Multipart multipart = new MimeMultipart("mixed");

                multipart.addBodyPart(messageBodyPart);

                // Attachment names are resolved under the tenant's folder below the configured FTP
                // path, so tenant 7 gives the FTP path followed by /tenants/7/emailAttachments/.
                String path = StartupProperties.getInstance().getFtp_path() + "/tenants/" + lvTenantId + "/emailAttachments/";
                LogUtil.logDebug(String.format("  attachments path %s", path));

                // Both paths are made absolute and normalized before comparing. A name such as
                // "../other/file.pdf" therefore resolves outside the base folder and is skipped,
                // while the remaining attachments are still added.
                Path lvBasePath = Paths.get(path).toAbsolutePath().normalize();

                String lvFilename = "";

                for (int i = 0; i < attachments.length(); i++) {
                    lvFilename = attachments.getString(i);
                    String lvFullPath = path + lvFilename;

                    Path lvAttachmentPath = Paths.get(lvFullPath).toAbsolutePath().normalize();
                    if (!lvAttachmentPath.startsWith(lvBasePath)) {
                        LogUtil.logError(String.format("SENDING EMAIL: attachment [%s] is outside the attachments folder, skipped", lvFilename));
                        continue;
                    }

                    messageBodyPart = new MimeBodyPart();

                    // The data source points at the joined path string that passed the folder
                    // check, not at the normalized path.
                    FileDataSource source = new FileDataSource(lvFullPath);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    
                    // The part's file name drops the stored prefix through getEmailFileName, so
                    // the recipient sees the name after the first underscore at or beyond index 5.
                    String lvShortName = getEmailFileName(lvFilename);

                    LogUtil.logDebug("SENDING EMAIL: Add attachment:");
                    LogUtil.logDebug(String.format(" to[%s]  host[%s] port[%d] username[%s]", emailToAddress, host, smtpServerPort, userLVUserName));
                    LogUtil.logDebug(String.format("   lvFilename[%s]", lvFilename));
                    LogUtil.logDebug(String.format("   lvFullPath[%s]", lvFullPath));
                    LogUtil.logDebug(String.format("   lvShortName[%s]", lvShortName));
                    
                    // The size is read only for the debug log; a failure here is logged and the
                    // attachment is still added.
                    try 
                    {
                        Path lvPath = Paths.get(lvFullPath);
                        long lvSize = Files.size(lvPath);
                        
                        LogUtil.logDebug(String.format("   size[%s]", lvSize));
                    }
                    catch (Exception ex)
                    {
                        LogUtil.logException(ex, "File size checking exception:");
                    }

                    messageBodyPart.setFileName(lvShortName);
                    multipart.addBodyPart(messageBodyPart);

                    LogUtil.logDebug(" added!");
                }
                LogUtil.logDebug("All attachments added");
                message.setContent(multipart);
            } else {
                message.setContent(messageBody, "text/html; charset=UTF-8");
            }

            // With mail.smtp.sendpartial set, invalid recipients do not stop delivery to the
            // others; the rejected ones are reported through the SendFailedException handled
            // below.
            Transport.send(message);
        } catch (SendFailedException ex) {
            // With sendpartial the message may already have gone to the valid addresses; report
            // success then so the caller does not send it again in another mode.
            if (ex.getValidSentAddresses() != null && ex.getValidSentAddresses().length > 0) {
                LogUtil.logException(ex, "EXCEPTION:  sending email, partially sent");
                return true;
            }
            LogUtil.logException(ex, "EXCEPTION:  sending email");
            return false;
        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION:  sending email");
            return false;
        }

        return true;
    }

    /**
     * Reads socialItemId for the given row id through a write connection. Returns null when there
     * is no connection, no matching row or a query error; the finally block disconnects even when
     * the return happens inside the try.
     */
    public static String getSocialItemId(Long tenantId, String interactionId) {

        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);

        if (odbcConn == null) {
            return null;
        }
        try {
            String sqlStmt = "SELECT socialItemId FROM socialitems "
                    + " WHERE id = ?";

            odbcConn.CreatePrepareStatement(sqlStmt);
            odbcConn.SetField(1, interactionId);

            ResultSet rs = odbcConn.Select();

            if (rs.next()) {
                return rs.getString("socialItemId");
            }
        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION: getSocialItemId");
        } finally {
            odbcConn.Disconnect();
        }

        return null;
    }

    /**
     * Returns the row's profileId, or null when there is no connection, no row or an error. A SQL
     * NULL profileId comes back as 0, because ResultSet.getLong maps NULL to 0.
     */
    public static Long getProfileIdFromInteractionId(Long tenantId, String interactionId) {

        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

        if (odbcConn == null) {
            return null;
        }
        try {
            String sqlStmt = "SELECT profileId FROM socialitems "
                    + " WHERE id = ?";

            odbcConn.CreatePrepareStatement(sqlStmt);
            odbcConn.SetField(1, interactionId);

            ResultSet rs = odbcConn.Select();

            if (rs.next()) {
                return rs.getLong("profileId");
            }
        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION: getProfileIdFromInteractionId");
        } finally {
            odbcConn.Disconnect();
        }

        return null;
    }

    /**
     * Strips a stored prefix by cutting at the first underscore found from index 5 onward:
     * "12345_abc_report.pdf" finds the underscore at 5 and returns "abc_report.pdf". Underscores
     * in the first five characters are ignored, and a name with none from index 5 on is returned
     * unchanged.
     */
    public static String getEmailFileName(String attachmentName) {
        if (attachmentName == null) {
            return null;
        }

        int index = attachmentName.indexOf("_", 5);

        if (index <= 0) {
            return attachmentName;
        }

        return attachmentName.substring(index + 1);
    }

    /**
     * Inserts one requeue record stamped in epoch seconds. The outcome is only logged, so callers
     * cannot tell whether the row was written.
     */
    public static void saveItemRequeue(Long tenantId, String interactionId, Long agentId, Long groupId, int mediaType, Long profileId) {
        LogUtil.logDebug(String.format("saveItemRequeue() tenantId[%d] itemId[%s] userId[%d] groupId[%d] mediaType[%d] profileId[%d]",
                tenantId, interactionId, agentId, groupId, mediaType, profileId));

        try {
            // The MySQL driver class is loaded first; if it is absent, the method logs and returns
            // without touching the database.
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, "saveItemRequeue() - EXCEPTION drive");
            return;
        }

        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);

        if (odbcConn == null) {
            return;
        }
        String query = "INSERT INTO itemrequeue (tenantId,itemId, userId,groupId,mediaType,profileId,creationTime) "
                + "VALUES(?,?,?,?,?,?,?)";

        try {
            odbcConn.CreatePrepareStatement(query);

            odbcConn.SetField(1, tenantId);
            odbcConn.SetField(2, interactionId);
            odbcConn.SetField(3, agentId);
            odbcConn.SetField(4, groupId);
            odbcConn.SetField(5, mediaType);
            odbcConn.SetField(6, profileId);
            // Milliseconds are divided by 1000 with integer division, so 5999 ms becomes 5
            // seconds.
            odbcConn.SetField(7, Long.valueOf(System.currentTimeMillis() / 1000L));

            int lvAffectedRaws = odbcConn.InsertUpdate();

            if (lvAffectedRaws > 0) {
                LogUtil.logDebug("saveItemRequeue() successfully");
            } else {
                LogUtil.logDebug("saveItemRequeue() failed");
            }

        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION:: saveItemRequeue()");
        } finally {
            odbcConn.Disconnect();
        }
    }

    /**
     * Null stays null rather than becoming the string "null".
     */
    public static String convertToJSONString(Long val) {
        return val == null ? null : val.toString();
    }

    /**
     * Converts each element that getLong can read into its decimal string. Elements it cannot read
     * are logged and left out, so the result can be shorter than the input: [1, "2", "x"] gives
     * "1" and "2".
     */
    public static String[] convertToJSONString(org.json.JSONArray array) {
        ArrayList<String> converted = new ArrayList<String>();

        Long id = null;

        int length = array.length();

        for (int i = 0; i < length; i++) {
            try {
                id = array.getLong(i);

                converted.add(convertToJSONString(id));

            } catch (JSONException ex) {
                LogUtil.logException(ex, "EXCEPTION: convertToJSONString");
            }
        }

        return converted.toArray(new String[converted.size()]);
    }

    /**
     * Accepts a number or a numeric string by going through String.valueOf, so 42 and "42" both
     * give 42. A missing field, a null object or a value such as 4.5 that Long.parseLong rejects
     * is logged and gives -1.
     */
    public static Long getLongFromJSON(org.json.JSONObject jObj, String fieldName) {
        try {
            String val = String.valueOf(jObj.get(fieldName));

            return Long.parseLong(val);
        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION:: getLongFromJSON");
        }

        return -1l;
    }

    /**
     * Applies the same conversion to an array element; an index out of range also gives -1.
     */
    public static Long getLongFromJSON(org.json.JSONArray array, int i) {
        try {
            String val = String.valueOf(array.get(i));

            return Long.parseLong(val);
        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION:: getLongFromJSON");
        }

        return -1l;
    }

    /**
     * Reads the activelogins groups column, a JSON array of objects that each carry an id, and
     * collects those ids. Returns null without a connection and an empty list when the user has no
     * active login row. On a parse error it returns the ids collected before the failure.
     */
    public static List<Long> loadAgentActiveGroups(Long tenantId, Long agentId) {

        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

        if (odbcConn == null) {
            return null;
        }

        List<Long> groupsIds = new LinkedList<Long>();

        try {
            String sqlStmt = "SELECT groups FROM activelogins "
                    + " WHERE tenantId = ? AND userId = ?";

            odbcConn.CreatePrepareStatement(sqlStmt);
            odbcConn.SetField(1, tenantId);
            odbcConn.SetField(2, agentId);

            ResultSet rs = odbcConn.Select();

            if (rs.next()) {
                org.json.JSONArray array = new org.json.JSONArray(rs.getString("groups"));

                for (int i = 0; i < array.length(); i++) {
                    JSONObject group = array.getJSONObject(i);

                    Long id = group.getLong("id");

                    LogUtil.logDebug(String.format("loadAgentActiveGroups: Adding GroupId[%d]", id));

                    groupsIds.add(id);
                }

            }
        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION: loadAgentActiveGroups");

        } finally {
            odbcConn.Disconnect();
        }

        return groupsIds;

    }

    /**
     * Removes brackets and all whitespace, splits on commas and drops duplicates, so "[3, 5, 3]"
     * gives "3" and "5" in no fixed order. Null or blank input gives an empty array, while "[]"
     * reduces to an empty string and yields one empty element.
     */
    public static String[] cleanStringsFromString(String stringsToHandle) {
        if (stringsToHandle == null || stringsToHandle.trim().length() == 0) {
            return new String[]{};
        }
        stringsToHandle = stringsToHandle.replaceAll("(\\[|\\]|\\s)", "");
        String[] split = stringsToHandle.split(",");
        return cleanStringsFromArray(split);
    }

    /**
     * Deduplicates through a HashSet, so the result order does not follow the input order; the
     * input array itself is left unchanged.
     */
    public static String[] cleanStringsFromArray(String[] split) {

        HashSet<String> handled = new HashSet<String>(Arrays.asList(split));
        String[] ret = new String[handled.size()];
        handled.toArray(ret);
        return ret;
    }

    /**
     * Keeps String, Long and Integer elements as trimmed strings and drops blank ones. Elements of
     * other types, such as doubles or booleans, are dropped too, and duplicates are removed, so 5
     * and " 5 " collapse into one "5". A JSONException stops the loop, and the values gathered so
     * far are returned.
     */
    public static org.json.JSONArray cleanStringsFromJSON(org.json.JSONArray stringsToHandle) {
        HashSet<String> ret = new HashSet<String>();
        try {
            for (int i = 0; i < stringsToHandle.length(); i++) {
                Object object = stringsToHandle.get(i);
                String string = null;
                if (object instanceof String) {
                    string = (String) object;
                } else if (object instanceof Long) {
                    string = Long.toString((Long) object);
                } else if (object instanceof Integer) {
                    string = Integer.toString((Integer) object);
                }
                if (string != null && string.trim().length() > 0) {
                    ret.add(string.trim());
                }
            }
        } catch (JSONException e) {
        }

        JSONArray jSONArray = new JSONArray();
        for (String string : ret) {
            jSONArray.put(string);
        }
        return jSONArray;
    }

    /**
     * Keeps only positive values, parsing strings and widening integers. 7, "7" and 7L collapse to
     * a single 7, while 0, -3 and "abc" are dropped; output order follows the HashSet, not the
     * input.
     */
    public static org.json.JSONArray cleanLongsFromJSON(org.json.JSONArray longsToHandle) {
        HashSet<Long> ret = new HashSet<Long>();
        try {
            for (int i = 0; i < longsToHandle.length(); i++) {
                Object object = longsToHandle.get(i);
                Long longValue = null;
                if (object instanceof Long) {
                    longValue = (Long) object;
                } else if (object instanceof String) {
                    try {
                        longValue = Long.parseLong((String) object);
                    } catch (NumberFormatException e) {
                    }
                } else if (object instanceof Integer) {
                    longValue = Long.valueOf((Integer) object);
                }
                if (longValue != null && longValue > 0) {
                    ret.add(longValue);
                }
            }
        } catch (JSONException e) {
        }

        JSONArray jSONArray = new JSONArray();
        for (Long id : ret) {
            jSONArray.put(id);
        }
        return jSONArray;
    }

    public static String getFirstEmailFromToList(String eMailToList) {
        String ret = "";
        if (eMailToList == null || eMailToList.isEmpty()) {
            return ret;
        }
        if (eMailToList.indexOf(";") > -1) {
            String[] split = eMailToList.split(";");
            if (split.length > 0) {
                ret = split[0];
            }
        } else if (eMailToList.indexOf(",") > -1) {
            String[] split = eMailToList.split(",");
            if (split.length > 0) {
                ret = split[0];
            }
        } else {
            ret = eMailToList;
        }
        return ret;
    }

    /**
     * Sets previewOffer on the socialitems row; like saveItemRequeue, it only logs whether a row
     * changed.
     */
    public static void updateItemPreviewOffer(Long tenantId, String interactionId, int preViewOfferValue) {
        LogUtil.logDebug(String.format("updateItemPreviewOffer() tenantId[%d] itemId[%s] previewOffer[%d]",
                tenantId, interactionId, preViewOfferValue));

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, "updateItemPreviewOffer() - EXCEPTION drive");
            return;
        }

        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);

        if (odbcConn == null) {
            return;
        }

        String query = "UPDATE socialitems SET previewOffer = ? "
                + " WHERE id = ?";

        try {
            odbcConn.CreatePrepareStatement(query);

            odbcConn.SetField(1, preViewOfferValue);
            odbcConn.SetField(2, interactionId);

            int lvAffectedRaws = odbcConn.InsertUpdate();

            if (lvAffectedRaws > 0) {
                LogUtil.logDebug("updateItemPreviewOffer() successfully");
            } else {
                LogUtil.logDebug("updateItemPreviewOffer() failed");
            }

        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION:: updateItemPreviewOffer()");
        } finally {
            odbcConn.Disconnect();
        }
    }

    /**
     * Returns the stored assignedTime for the tenant's row, or -1 when there is no connection, no
     * row or an error; a SQL NULL comes back as 0.
     */
    public static long getIntrxAssignedTime(Long tenantId, String interactionId) {
        long defaultAssignedTime = -1l;
        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

        if (odbcConn == null) {
            return defaultAssignedTime;
        }
        try {
            String sqlStmt = "SELECT assignedTime FROM socialitems "
                    + " WHERE tenantId = ? AND id = ?";

            odbcConn.CreatePrepareStatement(sqlStmt);
            odbcConn.SetField(1, tenantId);
            odbcConn.SetField(2, interactionId);

            ResultSet rs = odbcConn.Select();

            if (rs.next()) {
                return rs.getLong("assignedTime");
            }
        } catch (Exception ex) {
            LogUtil.logException(ex, String.format("EXCEPTION in retrieving interaction assignedTime for tenantId[%s] itemId[%s]", tenantId, interactionId));
        } finally {
            odbcConn.Disconnect();
        }

        return defaultAssignedTime;
    }

    /**
     * Rebuilds an Agent for every row joining users, tenants and activelogins, registers it with
     * Agents and sends it a login event. It then loads settings for logged-in users and schedules
     * email requeue timers. The connection is the one obtained for tenant id -1, and the query is
     * not filtered by tenant.
     */
    public static void checkAndLoginAgents() {
        LogUtil.logDebug("HandleAgentsMessages::checkAndLoginAgents()");

        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(-1l, TenantAccessManager.READ_CONNECTION);

        if (odbcConn == null) {
            LogUtil.logDebug("HandleAgentsMessages::checkAndLoginAgents(): ERROR No Connection Available");
            return;
        }

        try {
            String query = "SELECT users.id,users.email,users.password,users.fname,users.lname,users.role,users.tenantId, "
                    + "users.URLimage,users.loginStatus,users.showProfiles,users.accessToken, users.chatName, users.accessTokenTTL,"
                    + "users.chatWelcomeMessage,users.chatTerminateMessage,users.five9userId, users.maxChat,users.maxEmail, "
                    + "users.maxSocial, users.maxOnlineWorkitem, users.maxOfflineWorkitem, users.maxCase, users.maxSMS, users.externalUserId, "
                    + "users.rightNowChatId, activelogins.groups, telligentusers.username, tenants.telligentVersion,tenants.withReplyAuthorCheck,"
                    + "tenants.showContentSearch, tenants.rnEndPoint, tenants.rnUsername, tenants.rnPassword,tenants.name "
                    + "FROM users join tenants ON tenants.id = users.tenantId "
                    + "join activelogins on activelogins.userid = users.id "
                    + "left join telligentusers ON telligentusers.userid = users.id";

            // Counts every row read, including those whose group list or login message failed, for
            // the summary log.
            int i = 0;

            odbcConn.CreatePrepareStatement(query);

            ResultSet rs = odbcConn.Select();

            while (rs.next()) {
                Agent agent = new Agent();
                if (agent != null) {

                    agent.setId(rs.getLong("id"));
                    agent.setEmail(rs.getString("email"));
                    agent.setPassword(rs.getString("password"));
                    agent.setFname(rs.getString("fname"));
                    agent.setLname(rs.getString("lname"));
                    agent.setRole(rs.getInt("role"));
                    agent.setURLimage(rs.getString("URLimage"));
                    agent.setTenantId(rs.getLong("tenantId"));
                    agent.setLoginStatus(rs.getLong("loginStatus"));

                    // showProfiles is stored as a number, and any positive value enables it.
                    if (rs.getInt("showProfiles") > 0) {
                        agent.setShowProfiles(true);
                    } else {
                        agent.setShowProfiles(false);
                    }

                    agent.setAccessToken(rs.getString("accessToken"));
                    agent.setAccessTokenTTL(rs.getInt("accessTokenTTL"));
                    agent.setTelligentUsername(rs.getString("username"));
                    agent.setTelligentVersion(rs.getInt("telligentVersion"));
                    agent.setWithReplyAuthorCheck(rs.getInt("withReplyAuthorCheck"));
                    agent.setShowContentSearch(rs.getInt("showContentSearch"));
                    agent.setWelcomeChatMessage(rs.getString("chatWelcomeMessage"));
                    agent.setChatTerminateMessage(rs.getString("chatTerminateMessage"));
                    agent.setFive9UserId(rs.getLong("five9userId"));
                    agent.setMaxChats(rs.getInt("maxChat"));
                    agent.setMaxEmails(rs.getInt("maxEmail"));
                    agent.setMaxSocial(rs.getInt("maxSocial"));
                    agent.setMaxOnlineWorkitem(rs.getInt("maxOnlineWorkitem"));
                    agent.setMaxOfflineWorkitem(rs.getInt("maxOfflineWorkitem"));
                    agent.setMaxCases(rs.getInt("maxCase"));
                    agent.setMaxSMSs(rs.getInt("maxSMS"));
                    agent.setRnEndPoint(rs.getString("rnEndPoint"));
                    agent.setRnUsername(rs.getString("rnUsername"));
                    agent.setRnPassword(rs.getString("rnPassword"));
                    agent.setTenantName(rs.getString("name"));
                    agent.setChatName(rs.getString("chatName"));
                    agent.setExternalUserId(rs.getString("externalUserId"));
                    agent.setRightNowChatId(rs.getLong("rightNowChatId"));

                    // The groups column is parsed separately, so a malformed value only leaves
                    // this agent's group lists unset; the agent is still added and notified.
                    try {
                        List<Long> groupsIds = new LinkedList<Long>();

                        JSONArray arrGroups = new JSONArray(rs.getString("groups"));

                        for (int ii = 0; ii < arrGroups.length(); ii++) {
                            JSONObject jObj = arrGroups.getJSONObject(ii);

                            groupsIds.add(jObj.getLong("id"));
                        }

                        agent.setListOfGroups(groupsIds);
                        agent.setGroups(arrGroups);
                        LogUtil.logDebug(String.format("HandleAgentsMessages::checkAndLoginAgents() TenantId[%d] userId[%d] Groups[%s] ExternalUserId[%s] loaded successfuly ",
                                agent.getTenantId(), agent.getId(), agent.getListOfGroupsId().toString(), agent.getExternalUserId()));
                    } catch (Exception ex) {
                    }

                    // The agent is registered with Agents before its login message is built and
                    // sent.
                    Agents.getInstance().autoAddAgent(agent);

                    // send a message to client
                    try {
                        JSONObject msg = new JSONObject();

                        // The message pairs this header with the payload from
                        // ToClientConverter.login(); any failure while building or sending is
                        // ignored for this agent.
                        msg.put("context", HandleAgentsMessages.getHeader(agent.getTenantId(), HandleAgentsMessages.AGENT_EVENTS, MessageTypes.MSG_AGENT_LOGIN, agent.getId(), agent.getEmail(), false, 1, ""));
                        msg.put("payLoad", ToClientConverter.login().toJSON());

                        HandleAgentsMessages.sendMessageToAgent(agent.getTenantId(), agent.getId(), msg.toString());
                    } catch (Exception ex) {
                    }
                }
                i++;
            }

            LogUtil.logDebug(String.format("HandleAgentsMessages::checkAndLoginAgents(): [%d] Agent automaticly logged in", i));

            // Runs after the loop, so every agent from the query has been added before settings
            // are loaded. The requeue check below opens its own connection while this one stays
            // open until the finally block.
            Agents.getInstance().loadLoggedInUsersSettingsFromDatabase();

            checkAssignedEmailInteractions4Requeue();
        } catch (SQLException ex) {
            LogUtil.logException(ex, "EXCEPTION: HandleAgentsMessages::checkAndLoginAgents()");
        } finally {
            odbcConn.Disconnect();
        }
    }

    /**
     * Schedules requeue timers for open email items whose assigned agent has no active login. It
     * first maps each such user to the latest loginTime in logins. It then selects email items on
     * accounts with auto pushback enabled that are not closed and are assigned to a logged-out
     * user, along with their latest reply time.
     */
    public static void checkAssignedEmailInteractions4Requeue() {
        LogUtil.logDebug("HandleAgentsMessages::checkAssignedEmailInteractions4Requeue()");

        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(-1l, TenantAccessManager.READ_CONNECTION);

        if (odbcConn == null) {
            LogUtil.logDebug("HandleAgentsMessages::checkAssignedEmailInteractions4Requeue(): ERROR No Connection Available");
            return;
        }

        try {
            Map<Long, Long> logoutDates = new HashMap<Long, Long>();

            // Takes the latest loginTime per user not in activelogins; below, this serves as the
            // reference point for when the agent went away.
            String query = "SELECT userId, MAX(loginTime) as loggedOutTime FROM logins WHERE userId NOT IN (SELECT userId FROM activelogins) GROUP BY userId";

            odbcConn.CreatePrepareStatement(query);

            ResultSet rs = odbcConn.Select();

            while (rs.next()) {
                logoutDates.put(rs.getLong("userId"), rs.getLong("loggedOutTime"));
            }

            // GROUP BY s.id collapses the reply join to one row per item with its latest reply
            // time. An item stays eligible while its disposition is missing or is not a closing
            // one.
            query = "SELECT MAX(sr.replyTime) AS replyTime, s.assignedTime, s.profileid, e.autoPushbackInterval, s.tenantId, s.workedById, s.id FROM socialitems s "
                    + " INNER JOIN mailaccounts e ON s.profileid = e.profileid LEFT JOIN socialitemsreplies sr ON s.id = sr.parentId"
                    + " LEFT JOIN dispositions d ON s.dispositionId = d.id LEFT JOIN activelogins al ON s.workedById = al.userId"
                    + " WHERE s.mediatype = 2000 AND e.enableAutoPushback = 1"
                    + " AND (isnull(d.isClose) OR d.isClose=0) AND s.workedById > 0"
                    + " AND isnull(al.userId) GROUP BY s.id";

            int i = 0;
            int j = 0;

            odbcConn.CreatePrepareStatement(query);

            rs = odbcConn.Select();

            while (rs.next()) {
                try {
                    // ResultSet.getLong returns 0 for a NULL reply time, so replyTime is never
                    // null here, and an item with no replies passes the check below whenever its
                    // assignedTime is above 0.
                    Long replyTime = rs.getLong("replyTime");
                    Long assignedTime = rs.getLong("assignedTime");
                    Long profileId = rs.getLong("profileid");
                    // The account interval is stored in minutes and converted to seconds here, so
                    // 30 becomes 1800.
                    int autoPushbackInterval = rs.getInt("autoPushbackInterval") * 60;
                    Long tenantId = rs.getLong("tenantId");
                    Long workedById = rs.getLong("workedById");
                    String itemId = rs.getString("id");

                    // Only items whose assignment is newer than their latest reply are scheduled;
                    // an item answered after it was assigned is left alone.
                    if (replyTime == null || assignedTime > replyTime) {
                        if (autoPushbackInterval > 0 && profileId > 0) {
                            JSONObject payload = new JSONObject();

                            JSONObject header = new JSONObject();

                            header.put("msgType", MessageTypes.MSG_INTERACTION_REQUEUE_TASK);
                            payload.put("header", header);

                            payload.put("action", 1);
                            payload.put("interactionId", itemId);
                            payload.put("userId", workedById);
                            payload.put("tenantId", tenantId);
                            payload.put("groupId", -1);
                            payload.put("mediaType", GlobalVars.MEDIA_EMAIL);
                            payload.put("profileId", profileId);

                            // seconds elapsed since the agent logged out
                            Long logoutDate = logoutDates.get(workedById) != null ? ((System.currentTimeMillis() / 1000L) - logoutDates.get(workedById))
                                    : 0;

                            // The timer fires after whatever remains of the interval, with a floor
                            // of 10 seconds. With an interval of 1800 and 1500 seconds since the
                            // reference time the delay is 300; with 2000 seconds it would be -200
                            // and becomes 10. A user without a logins row counts as 0 seconds
                            // elapsed and gets the full interval.
                            Long fireIn = (autoPushbackInterval - logoutDate) > 10 ? (autoPushbackInterval - logoutDate) : 10;

                            Five9Task task = new Five9Task(Five9Timer.TIMER_MSG_REQUEUE, tenantId, payload);

                            // The key itemId_userId matches the one used when starting and
                            // cancelling a single interaction's timer, so a later cancel for the
                            // same item and agent reaches this timer.
                            Five9Timer.getInstance().startTimer(itemId + '_' + workedById, task, Five9Timer.TIMER_MSG_REQUEUE, fireIn.intValue(), true);
                            j++;
                        }
                    }
                } catch (Exception ex) {
                }
                // i counts every item row and j only the scheduled ones; a failure on one row is
                // ignored and the loop continues.
                i++;
            }

            LogUtil.logDebug(String.format("HandleAgentsMessages::checkAssignedEmailInteractions4Requeue(): [%d/%d] Set to Requeue Email Items", i, j));
        } catch (SQLException ex) {
            LogUtil.logException(ex, "EXCEPTION: HandleAgentsMessages::checkAssignedEmailInteractions4Requeue()");
        } finally {
            odbcConn.Disconnect();
        }
    }

    /**
     * Starts a requeue timer for an email interaction when its profile enables auto pushback both
     * in general and for logged-in users and has a positive interval. Other media types return at
     * once. Errors, including a failure to load ProfileOptions, are logged and no timer starts.
     */
    public static void startAutoPushbackTimer4EmailInteraction(Interaction intrx) {
        if (intrx.getMediatype() != GlobalVars.MEDIA_EMAIL) {
            return;
        }

        LogUtil.logDebug(String.format("Utilities::startAutoPushbackTimer4EmailInteraction() itemid[%s]", intrx.getId()));

        try {
            ProfileOptions options = new ProfileOptions(Long.valueOf(intrx.getTenantId()), Long.valueOf(intrx.getSCCProfileId()));

            LogUtil.logDebug(String.format("Utilities::startAutoPushbackTimer4EmailInteraction() isEnableAutoPushback[%s] isAutoPushback4LoggedinUsers[%s] getAutoPushbackInterval[%d]",
                    options.isEnableAutoPushback(), options.isAutoPushback4LoggedinUsers(), options.getAutoPushbackInterval()));

            if (options.isEnableAutoPushback() && options.isAutoPushback4LoggedinUsers()) {
                if (options.getAutoPushbackInterval() > 0) {
                    JSONObject payload = new JSONObject();

                    JSONObject header = new JSONObject();

                    header.put("msgType", MessageTypes.MSG_INTERACTION_REQUEUE_TASK);
                    payload.put("header", header);
                    payload.put("action", 1);
                    payload.put("interactionId", intrx.getId());
                    payload.put("userId", intrx.getWorkedBySCCId());
                    payload.put("tenantId", Long.valueOf(intrx.getTenantId()));
                    payload.put("groupId", intrx.getGroupId());
                    payload.put("mediaType", GlobalVars.MEDIA_EMAIL);
                    payload.put("profileId", Long.valueOf(intrx.getSCCProfileId()));

                    LogUtil.logDebug("Utilities::startAutoPushbackTimer4EmailInteraction()...");

                    Five9Task task = new Five9Task(Five9Timer.TIMER_MSG_REQUEUE, Long.valueOf(intrx.getTenantId()), payload);

                    // The interval from ProfileOptions is passed straight to the timer as the
                    // delay, keyed by the interaction id and the worker's id.
                    Five9Timer.getInstance().startTimer(intrx.getId() + '_' + intrx.getWorkedBySCCId(), task, Five9Timer.TIMER_MSG_REQUEUE, options.getAutoPushbackInterval(), true);
                }
            }
        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION: Utilities::startAutoPushbackTimer4EmailInteraction()");
        }
    }

    /**
     * Cancels by the same itemId_userId key, so it must be called while getWorkedBySCCId still
     * returns the agent the timer was started for.
     */
    public static void cancelAutoPushbackTimer4EmailInteraction(Interaction intrx) {
        if (intrx.getMediatype() != GlobalVars.MEDIA_EMAIL) {
            return;
        }

        LogUtil.logDebug(String.format("Utilities::cancelAutoPushbackTimer4EmailInteraction() itemid[%s]", intrx.getId()));

        try {
            Five9Timer.getInstance().cancelTimer(intrx.getId() + '_' + intrx.getWorkedBySCCId());
        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION: Utilities::cancelAutoPushbackTimer4EmailInteraction()");
        }
    }

    public static String formatETTime(long lvElapsedTime) {
        // Left-justifies the elapsed time in a field ET_FORMAT_SPACE_COUNT wide so log columns
        // line up; for a width of 6, 42 becomes "42    ".
        return String.format("%-" + ET_FORMAT_SPACE_COUNT + "d", lvElapsedTime);
    }

    /**
     * Text that does not parse as JSON leaves the object null, and the other overload then returns
     * without logging.
     */
    public static void logFlowProfile(PROFILE_TYPE aeType, long avStartTime, String jsonMsg) {
        JSONObject aoMsgObject = null;

        try {
            aoMsgObject = new JSONObject(jsonMsg);
        } catch (JSONException ex) {

        }

        logFlowProfile(aeType, avStartTime, aoMsgObject);
    }

    /**
     * Logs how long a message took since avStartTime. Tenant id and message type come from the
     * header object or, when there is none, from the root. The interaction id comes from
     * body.interactionId or from the root itemId. Any failure is logged together with the message.
     */
    public static void logFlowProfile(PROFILE_TYPE aeType, long avStartTime, JSONObject aoMsgObject) {
        if (aoMsgObject == null) {
            return;
        }

        try {
            long alElapsedTime = System.currentTimeMillis() - avStartTime;

            JSONObject header = JSONUtil.getJSONObject(aoMsgObject, "header");

            int aiType = -1;
            Long alTenantId = -1l;
            String lvItemId = "";
            String lvMessage = "";

            if (header != null) {
                aiType = JSONUtil.getInteger(header, "msgType");

                alTenantId = JSONUtil.getLong(header, "tenantId");
            } else {
                // in case the informations are at level root
                alTenantId = JSONUtil.getLong(aoMsgObject, "tenantId");
                aiType = JSONUtil.getInt(aoMsgObject, "msgType");
            }

            // get the payload
            JSONObject payLoad = JSONUtil.getJSONObject(aoMsgObject, "body");

            if (payLoad != null) {
                lvItemId = JSONUtil.getString(payLoad, "interactionId");
            } else {
                // in case the itemId is at level root
                lvItemId = JSONUtil.getString(aoMsgObject, "itemId");
            }

            // compare the elapsed time with the configuration
            long lvMaxTime = StartupProperties.getInstance().getFlowMsgTimeInSecond() * 1000;

            // The limit is configured in seconds and compared in milliseconds: with a limit of 2,
            // an elapsed time of 2500 ms exceeds 2000 and the whole message is appended to the log
            // line, while 1500 ms is not.
            if (alElapsedTime > lvMaxTime) {
                lvMessage = String.format(" message[%s]", aoMsgObject.toString());
            }

            // The current thread name goes into the line, so flows handled on different threads
            // can be told apart.
            String lvThreadName = Thread.currentThread().getName();

            switch (aeType) {
                case WEB:
                    LogUtil.logDebug(String.format("elapsedTime: %s - %s - FLOW WEB: tenantId[%s] type[%d] interactionId[%s] %s",
                            Utilities.formatETTime(alElapsedTime), lvThreadName, alTenantId, aiType, lvItemId, lvMessage != null ? lvMessage : ""));
                    break;

                case ACD:
                    // ACD lines carry only the message type and the optional message text, not
                    // tenant or interaction id.
                    LogUtil.logDebug(String.format("elapsedTime: %s - %s - FLOW ACD: type[%d] %s",
                            Utilities.formatETTime(alElapsedTime), lvThreadName, aiType, lvMessage != null ? lvMessage : ""));
                    break;

                case ASYNC:
                    LogUtil.logDebug(String.format("elapsedTime: %s - %s - FLOW ASYNC: tenantId[%s] type[%d] interactionId[%s] %s",
                            Utilities.formatETTime(alElapsedTime), lvThreadName, alTenantId, aiType, lvItemId, lvMessage != null ? lvMessage : ""));
                    break;
            }

        } catch (Exception ex) {
            LogUtil.logException(ex, String.format("Failed to report elapsed time for %s message[%s]", aeType, aoMsgObject));
        }

    }

    /**
     * Returns true only when a row with this id is assigned to the user, has not been responded to
     * and has no disposition above 0. Without the driver, without a connection or on a query
     * error, the answer is false.
     */
    public static boolean isItemActiveWithAgent(Long tenantId, String lvItemId, Long lvUserId) {
        boolean active = false;
        LogUtil.logDebug(String.format("Utilities::isItemActiveWithAgent itemId[%s] - userId[%d]", lvItemId, lvUserId));

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, "Utilities::isItemActiveWithAgent EXCEPTION drive name");
            return active;
        }

        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

        if (odbcConn == null) {
            return active;
        }

        try {
            String query = "SELECT id FROM socialitems "
                    + "WHERE id = ? "
                    + "AND workedById = ? "
                    + "AND wasResponded<=0 "
                    + "AND dispositionId<=0";

            odbcConn.CreatePrepareStatement(query);

            odbcConn.SetField(1, lvItemId);
            odbcConn.SetField(2, lvUserId);

            ResultSet rs = odbcConn.Select();

            if (rs.next()) {
                active = true;
                LogUtil.logDebug(String.format("Utilities::isItemActiveWithAgent itemId[%s] - userId[%d] - TRUE", lvItemId, lvUserId));
            } else {
                active = false;
                LogUtil.logDebug(String.format("Utilities::isItemActiveWithAgent itemId[%s] - userId[%d] - FALSE", lvItemId, lvUserId));
            }

        } catch (Exception ex) {
            LogUtil.logException(ex, "Utilities::isItemActiveWithAgent EXCEPTION update");
        } finally {
            odbcConn.Disconnect();
        }

        return active;
    }

    /**
     * Starts from true, so without the driver, without a connection or on a query error the item
     * is treated as replied. Otherwise it counts as replied when the latest reply time is at or
     * after the assigned time: assigned 1000 with a last reply at 1200 gives true, a last reply at
     * 900 gives false.
     */
    public static boolean isItemReplyedByAgent(Long tenantId, String lvItemId, Long lvAssignedTime) {
        boolean replyed = true;
        LogUtil.logDebug(String.format("Utilities::isItemReplyedByAgent itemId[%s] - assignedTime[%d]", lvItemId, lvAssignedTime));

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, "Utilities::isItemReplyedByAgent EXCEPTION drive name");
            return replyed;
        }

        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

        if (odbcConn == null) {
            return replyed;
        }

        try {
            // An aggregate without GROUP BY returns one row even when the item has no replies,
            // with rt NULL. getLong turns that into 0, so such an item counts as replied only if
            // its assigned time is 0 or less.
            String query = "SELECT parentId, max(replyTime) as rt FROM socialitemsreplies WHERE parentId=?";

            LogUtil.logDebug(String.format("Utilities::isItemReplyedByAgent() query[%s]", query));

            odbcConn.CreatePrepareStatement(query);
            odbcConn.SetField(1, lvItemId);

            ResultSet rs = odbcConn.Select();

            if (rs.next()) {
                Long replyTime = rs.getLong("rt");

                replyed = (replyTime != null && lvAssignedTime <= replyTime) ? true : false;

                LogUtil.logDebug(String.format("Utilities::isItemReplyedByAgent [%s] - replyTime[%s] - assignedTime[%s] - replyed=[%s]", lvItemId, replyTime, lvAssignedTime, replyed ? "TRUE" : "FALSE"));
            } else {
                replyed = false;
                LogUtil.logDebug(String.format("Utilities::isItemReplyedByAgent itemId[%s] - FALSE", lvItemId));
            }

        } catch (Exception ex) {
            LogUtil.logException(ex, "Utilities::isItemReplyedByAgent EXCEPTION update");
        } finally {
            odbcConn.Disconnect();
        }

        return replyed;
    }

    public static boolean isMaxEmailReached(Long lvTenantId, Long lvUserId) {
        return isMaxInteractionsReached(lvTenantId, lvUserId, GlobalVars.MEDIA_EMAIL);
    }

    public static boolean isMaxSocialReached(Long lvTenantId, Long lvUserId) {
        // 1000 is not the email media type, so this call takes the branch that counts items with
        // mediatype below 1000 and compares them with maxSocial.
        return isMaxInteractionsReached(lvTenantId, lvUserId, 1000);
    }

    /**
     * Returns false at once when the tenant ignores interaction limits; a tenant that fails to
     * load only logs an error, and the check continues. Otherwise it counts the user's open items
     * and compares the count with the user's limit. Without the driver, without a connection or on
     * a query error, the limit is treated as reached.
     */
    public static boolean isMaxInteractionsReached(Long lvTenantId, Long lvUserId, int mediaType) {
        boolean maxReached = true;
        int lvCount = 0;

        LogUtil.logDebug(String.format("Utilities::isMaxInteractionsReached tenantId[%s] - userId[%d] - mediaType[%d]", lvTenantId, lvUserId, mediaType));

        Tenant lvTenant = Tenants.loadTenant(lvTenantId);
        if (lvTenant != null) {
            LogUtil.logDebug(String.format("Utilities::isMaxInteractionsReached - Tenant[%d] Ignore[%s]", lvTenantId, lvTenant.getIgnoreAgentInteractionLimit()));

            // if interaction limits are ignored the max is never reached
            if (lvTenant.getIgnoreAgentInteractionLimit()) {
                LogUtil.logDebug("Utilities::isMaxInteractionsReached - Ignoring interaction limits");

                return false;
            }
        } else {
            LogUtil.logError(String.format("Utilities::isMaxInteractionsReached - Failed to load tenant[%d]", lvTenantId));
        }

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, "Utilities::isMaxInteractionReached EXCEPTION drive name");
            return maxReached;
        }

        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);

        if (odbcConn == null) {
            return maxReached;
        }

        try {
            String query;

            // An item counts as open while it is unanswered, or when it is answered with a
            // disposition id above -1000 and at most 0.
            if (mediaType == GlobalVars.MEDIA_EMAIL) {
                query = "SELECT count(socialitems.id) as count FROM socialitems "
                        + "WHERE tenantId=" + lvTenantId + " AND "
                        + "workedById=" + lvUserId + " AND "
                        + "mediatype=" + mediaType + " AND "
                        + "(wasResponded = 0 OR (wasResponded = 1 AND "
                        + "dispositionId <= 0 AND dispositionId > -1000))";
            } else {
                query = "SELECT count(socialitems.id) as count FROM socialitems "
                        + "WHERE tenantId=" + lvTenantId + " AND "
                        + "workedById=" + lvUserId + " AND "
                        + "mediatype<1000 AND "
                        + "(wasResponded = 0 OR (wasResponded = 1 AND "
                        + "dispositionId <= 0 AND dispositionId > -1000))";
            }

            LogUtil.logDebug(String.format("Utilities::isMaxInteractionsReached() first query[%s]", query));

            odbcConn.CreatePrepareStatement(query);

            ResultSet rs = odbcConn.Select();

            if (rs.next()) {
                lvCount = rs.getInt("count");

                LogUtil.logDebug(String.format("Utilities::isMaxInteractionsReached tenantId[%s] - userId[%d] - count[%d]", lvTenantId, lvUserId, lvCount));
            }

            int lvMaxInteractions = 0;

            // The limit column follows the same branch as the count: maxEmail for email, maxSocial
            // for everything else.
            query = "SELECT " + ((mediaType == GlobalVars.MEDIA_EMAIL) ? "maxEmail" : "maxSocial") + " as maxInteractions FROM users "
                    + "WHERE tenantId=" + lvTenantId + " AND "
                    + "id=" + lvUserId;

            LogUtil.logDebug(String.format("Utilities::isMaxInteractionsReached() seconf query[%s]", query));

            odbcConn.CreatePrepareStatement(query);

            rs = odbcConn.Select();

            if (rs.next()) {
                lvMaxInteractions = rs.getInt("maxInteractions");

                LogUtil.logDebug(String.format("Utilities::isMaxInteractionsReached tenantId[%s] - userId[%d] - %s[%d]", lvTenantId, lvUserId, (mediaType == GlobalVars.MEDIA_EMAIL) ? "maxEmail" : "maxSocial", lvMaxInteractions));
            }

            // A missing user row leaves the limit at 0, which any count reaches. With count 3 and
            // limit 5 the result is false; with 5 and 5 it is true.
            maxReached = (lvCount >= lvMaxInteractions) ? true : false;

        } catch (Exception ex) {
            LogUtil.logException(ex, "Utilities::isMaxInteractionsReached EXCEPTION update");
        } finally {
            odbcConn.Disconnect();
        }

        return maxReached;
    }

    /**
     * Returns the groupId of the tenant's profile with this name, or -1 when there is no
     * connection, no match or an error. When several rows match, the first one returned is used.
     */
    public static long getDefaultGroupId4Profile(Long lvTenantId, String lvProfileName) {
        long lvGroupId = -1l;
        
        ODBCAccess odbcConn = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);

        if (odbcConn == null) {
            return lvGroupId;
        }
        try {
            String sqlStmt = "SELECT groupId FROM profiles "
                    + " WHERE tenantId = ? AND name = ?";

            odbcConn.CreatePrepareStatement(sqlStmt);
            odbcConn.SetField(1, lvTenantId);
            odbcConn.SetField(2, lvProfileName);

            ResultSet rs = odbcConn.Select();

            if (rs.next()) {
                return rs.getLong("groupId");
            }
        } catch (Exception ex) {
            LogUtil.logException(ex, String.format("EXCEPTION in retrieving interaction assignedTime for tenantId[%s] profileName[%s]", lvTenantId, lvProfileName));
        } finally {
            odbcConn.Disconnect();
        }

        return lvGroupId;
    }

    /**
     * Asks service discovery for the endpoint registered under this tenant, the "SIS" service name
     * and the configured location, and returns the discovery result unchanged.
     */
    public static String getInteractionSvcClusterUrl(Long lvTenantId) {
        SccServiceDiscoveryManager sd = SccServiceDiscoveryManager.getInstance();
        
        EndpointKey lvEpKey = new EndpointKey(lvTenantId, "SIS", StartupProperties.getInstance().getLocation());
        
        return sd.getEndpointUrl(lvEpKey);
    }
    
}
