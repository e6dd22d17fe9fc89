/*
 * Adds an SMTP port to the base account data, requires a host in validate, and sends by creating
 * an SmtpSender for each email.
 */
package com.syratec.ac.email;

class SmtpMailAccountSendData extends MailAccountSendData {
    private int smtpPort;

    public SmtpMailAccountSendData(long tenantId, long profileId, String id, int type, String host, int port, String username, String password, String replyEmailAddress, int smtpOutbound, String emailAddressOutbound) {
        super(tenantId, profileId, id, type, host, username, password, replyEmailAddress, smtpOutbound, emailAddressOutbound);
        this.smtpPort = port;
    }

    /**
     * The SMTP host is the base host field, which create fills from inHost.
     */
    public String getSmtpHost() {
        return getHost();
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    @Override
    public boolean validate() {
        // Requires both a non-empty username from the base check and a non-empty host.
        return super.validate() && this.getSmtpHost() != null && !this.getSmtpHost().isEmpty();
    }

    @Override
    public boolean send(EmailInfo emailInfo) {
        return new SmtpSender(emailInfo, this).send();
    }

    @Override
    public String toString() {
        // The password field is not included in this string, which create writes to the debug log.
        return String.format("SmtpSendData [profileId=%d, id=%s, replyEmailAddress=%s, username=%s, type=%d smtpHost=%s, smtpPort=%d smtpTimeout=%d smtpConnectionTimeout=%d]",
                profileId, id, replyEmailAddress, username, type, getSmtpHost(), smtpPort, getTimeout(), connectionTimeout);
    }

}
