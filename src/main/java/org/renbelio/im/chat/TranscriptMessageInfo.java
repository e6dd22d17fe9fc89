package org.renbelio.im.chat;

/**
 * One client or agent message of a chat transcript, as parsed by ChatProfileUtil.parseFullData.
 * The list goes to the chat transcript template under "msgList", which reads the display name,
 * the timestamp (in milliseconds) and the content through the getters.
 */
public class TranscriptMessageInfo {
    private String displayName;
    private long timestamp;
    private String content;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
