/*
 * Mutable holder with one getter and setter per field and no logic of its own; a new instance
 * reads 0, null and false until each setter is called.
 */
package com.syratec.ac.chat;

/**
 * Times (in seconds), contact and preview flag of a chat item, as read by
 * TranscriptUtil.getChatTranscriptInfo.
 */
public class ChatTranscriptInfo {
    /**
     * Seconds, as is endTime, so their difference is in seconds too: 1200 - 900 gives 300.
     */
    private long startTime;
    private long endTime;
    private String personId;
    private boolean previewChat;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public boolean isPreviewChat() {
        return previewChat;
    }

    public void setPreviewChat(boolean previewChat) {
        this.previewChat = previewChat;
    }
}
