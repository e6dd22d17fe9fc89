/*
 * Holds one stored chat item: its tenant, item id, profile id and the raw fullData and replyData
 * text. ChatProfileUtil.getChatTranscriptData fills it from a single row. Unset fields keep Java
 * defaults, 0 or null. The fullData text is what parseFullData expects.
 */
package org.renbelio.im.chat;

public class TranscriptFulldata {
    /**
     * getChatTranscriptData sets every field except this one, so it stays 0 there.
     */
    private long id;
    private long tenantId;
    private String socialItemId;
    private long profileId;
    /**
     * Raw JSON text; null when no row was found or the select failed.
     */
    private String fullData;
    private String replyData;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public String getSocialItemId() {
        return socialItemId;
    }

    public void setSocialItemId(String socialItemId) {
        this.socialItemId = socialItemId;
    }

    public long getProfileId() {
        return profileId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public String getFullData() {
        return fullData;
    }

    public void setFullData(String fullData) {
        this.fullData = fullData;
    }

    public String getReplyData() {
        return replyData;
    }

    public void setReplyData(String replyData) {
        this.replyData = replyData;
    }
}
