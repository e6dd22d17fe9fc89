/*
 * Exchange account data: the inherited host value serves as the Exchange URL, and validation also
 * requires it to be non-empty. send delegates to a new ExchangeSender and returns false after
 * logging if anything throws.
 */
package com.syratec.ac.email;

import com.syratec.ac.util.LogUtil;

class ExchangeMailAccountSendData extends MailAccountSendData {
    
    public ExchangeMailAccountSendData( long tenantId, long profileId, String id, int type, String host, String username, String password, String replyEmailAddress, int smtpOutbound, String emailAddressOutbound ) {
        super(tenantId, profileId, id, type, host, username, password, replyEmailAddress, smtpOutbound, emailAddressOutbound);
    }
    
    public String getMsExchangeUrl() { return getHost(); }

    @Override
    public boolean validate() {
        return super.validate() && getMsExchangeUrl() != null && !getMsExchangeUrl().isEmpty();
    }

    @Override
    public boolean send(EmailInfo emailInfo) {
        try {
            // A new sender is built per email, and the catch covers exceptions from sending as
            // well as from construction.
            return new ExchangeSender(emailInfo, this).send();
        } catch (Exception e) {
            LogUtil.logException(e, "Exception in creating new ExchangeService for: " + toString());
        }
        return false;
    }

    public String toString() {
        return String.format("ExchangeSendData [profileId=%d, id=%s, replyEmailAddress=%s, username=%s, msExchangeUrl=%s timeout=%d]", profileId, id, replyEmailAddress, username, getMsExchangeUrl(), getTimeout());
    }

}
