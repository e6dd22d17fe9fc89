/*
 * Holds the settings of one outgoing mail account and chooses, through create, between an Exchange
 * and an SMTP implementation. Subclasses implement send by building the matching sender. create
 * also applies the timeouts after construction, because the constructor does not take them.
 */
package com.syratec.ac.email;

import com.syratec.ac.util.LogUtil;

public abstract class MailAccountSendData {
    protected long tenantId;
    protected long profileId;

    protected String id;
    protected String host;
    protected String username;
    protected String password;
    protected String replyEmailAddress;
    /**
     * The account type code. create treats 8 as Exchange.
     */
    protected int type;

    /**
     * Both timeouts are set only by create or the setters, so a directly constructed instance has
     * 0 for each.
     */
    protected long timeout;
    protected long connectionTimeout;

    /**
     * create reads this value, and a value of 1 forces SMTP even for type 8.
     */
    protected int smtpOutbound;
    protected String emailAddressOutbound;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    protected MailAccountSendData(long tenantId, long profileId, String id, int type, String host, String username, String password, String replyEmailAddress, int smtpOutbound, String emailAddressOutbound) {
        this.tenantId = tenantId;
        this.profileId = profileId;
        this.id = id;
        this.type = type;
        this.host = host;
        this.username = username;
        this.password = password;
        this.replyEmailAddress = replyEmailAddress;
        this.smtpOutbound = smtpOutbound;
        this.emailAddressOutbound = emailAddressOutbound;
    }

    /**
     * For type 8 with smtpOutbound not 1, an Exchange account keeps host, username and password
     * when inHost is blank. Otherwise those three are replaced by inHost, inUser and inPass. Every
     * other combination builds an SMTP account from inHost, port, inUser and inPass, ignoring
     * host, username and password. For example, type 8 with smtpOutbound 1 and port 587 gives SMTP
     * on inHost:587. The log says "inbound" only when the Exchange branch keeps the original host,
     * and "outbound" in all other cases.
     */
    public static MailAccountSendData create(
            long tenantId,
            long profileId,
            String id,
            int type,
            String host,
            String username,
            String password,
            String inHost,
            int port,
            String inUser,
            String inPass,
            String replyEmailAddress,
            long timeout,
            long connectionTimeout,
            int smtpOutbound,
            String emailAddressOutbound
    ) {
        MailAccountSendData dt = null;
        boolean useInboundHostInfo = false;
        // type 8 is Exchange, outbound 1 forces SMTP
        if (type == 8 && smtpOutbound != 1) {
            dt = new ExchangeMailAccountSendData(tenantId, profileId, id, type, host, username, password, replyEmailAddress, smtpOutbound, emailAddressOutbound);
            useInboundHostInfo = (inHost == null || inHost.trim().length() == 0);
            if (!useInboundHostInfo) {
                dt.setHost(inHost);
                dt.setUsername(inUser);
                dt.setPassword(inPass);
            }
        } else {
            dt = new SmtpMailAccountSendData(tenantId, profileId, id, type, inHost, port, inUser, inPass, replyEmailAddress, smtpOutbound, emailAddressOutbound);
        }
        dt.setTimeout(timeout);
        dt.setConnectionTimeout(connectionTimeout);
        LogUtil.logDebug(String.format("Using %s host info for tenantId[%d] account %s",
                useInboundHostInfo ? "inbound" : "outbound",
                dt.getTenantId(),
                dt));
        return dt;
    }

    /**
     * The base check only requires a non-empty username. The SMTP subclass also requires a host.
     */
    public boolean validate() {
        return this.username != null && !this.username.isEmpty();
    }

    /**
     * Implementations create a sender for the given email and return its result.
     */
    public abstract boolean send(EmailInfo emailInfo);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getAccountType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getReplyEmailAddress() {
        return replyEmailAddress;
    }

    public void setReplyEmailAddress(String replyEmailAddress) {
        this.replyEmailAddress = replyEmailAddress;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getProfileId() {
        return profileId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public String getEmailAddressOutbound() {
        return emailAddressOutbound;
    }

    public void setEmailAddressOutbound(String emailAddressOutbound) {
        this.emailAddressOutbound = emailAddressOutbound;
    }

}
