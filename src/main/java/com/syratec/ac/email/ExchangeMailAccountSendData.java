package com.syratec.ac.email;

import com.syratec.ac.util.LogUtil;

class ExchangeMailAccountSendData extends MailAccountSendData {
    
    public ExchangeMailAccountSendData( long profileId, long timeout, String id, int port, String replyEmailAddress, String username, String password, String host, int maxRetries, String passwordValueId ) {
        super(profileId, timeout, id, port, replyEmailAddress, username, password, host, maxRetries, passwordValueId);
    }
    
    /**
     * The Exchange URL is stored in the base class host field.
     */
    public String getMsExchangeUrl() { return getHost(); }

    @Override
    public boolean validate() {
        // Adds a non-empty Exchange URL to the base account checks.
        return super.validate() && getMsExchangeUrl() != null && !getMsExchangeUrl().isEmpty();
    }

    @Override
    public boolean send(EmailInfo emailInfo) {
        // Construction and send errors are logged and reported as false rather than thrown.
        try {
            final ExchangeSender exchangeSender = new ExchangeSender(emailInfo, this);
            return exchangeSender.send();
        } catch (Exception e) {
            LogUtil.logException(e, "Exception in creating new ExchangeService for: " + toString());
        }
        return false;
    }

    public String toString() {
        return String.format("ExchangeSendData [profileId=%d, id=%s, replyEmailAddress=%s, username=%s, msExchangeUrl=%s timeout=%d]", profileId, id, replyEmailAddress, username, getMsExchangeUrl(), getTimeout());
    }

}
