package org.renbelio.im.chat;

/**
 * Transcript settings of a chat profile, as read by ChatProfileUtil.getTranscriptProfileInfo:
 * whether the transcript goes to the customer (1) and the extra addresses it goes to.
 */
public class TranscriptProfileInfo {
    private int sendChatToCustomer;
    private String sendChatEmailAddresses;

    public int getSendChatToCustomer() {
        return sendChatToCustomer;
    }

    public void setSendChatToCustomer(int sendChatToCustomer) {
        this.sendChatToCustomer = sendChatToCustomer;
    }

    public String getSendChatEmailAddresses() {
        return sendChatEmailAddresses;
    }

    public void setSendChatEmailAddresses(String sendChatEmailAddresses) {
        this.sendChatEmailAddresses = sendChatEmailAddresses;
    }
}
