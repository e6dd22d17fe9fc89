/*
 * Mutable holder for one profile's OAuth credentials and social polling state, with plain getters
 * and setters and no validation. Several fields are package-private, so code in this package can
 * change them without the setters.
 */
package org.renbelio.im;

public class OAuthAccessInformation {
    private String accessToken = null;
    private String accessTokenSecret = null;
    private Long profileId;

    private String fbHandleName = null;
    /**
     * Starts at -1, like the last-comment and last-direct-message markers, until a setter stores a
     * real value.
     */
    Long fbLastCheck = -1L;
    /**
     * Default source label, replaced through setSource.
     */
    String source = "Facebook";
    private String fbUserId = null;
    Long fbLastComment = -1L;

    Long fbLastDirectMessage = -1L;
    String fbFanPageAccessToken = null;

    /**
     * These int fields act as 0/1 switches; their setters take a parameter named enabled.
     */
    int fanpageEnabled = 0;
    int ASenable = 0;
    /**
     * Defaults to 30 days.
     */
    int AShistoricalAgeForAgentMatchInDays = 30;

    int facebookDirectMessages = 0;
    /**
     * Unlike the other switches, this one defaults to 1.
     */
    int facebookFanPageDirectMessages = 1;

    /**
     * Boxed field; the setter takes a primitive long and autoboxes it.
     */
    Long facebookDirectMessagesLastMsgTime = 0L;

    public Long getFacebookDirectMessagesLastMsgTime() { return facebookDirectMessagesLastMsgTime; }
    public void setFacebookDirectMessagesLastMsgTime(long lastMsgTime) { facebookDirectMessagesLastMsgTime = lastMsgTime; }

    public int getFacebookDirectMessages() { return facebookDirectMessages; }
    public void setFacebookDirectMessages(int enabled) { facebookDirectMessages = enabled; }

    public int getFacebookFanPageDirectMessages() { return facebookFanPageDirectMessages; }
    public void setFacebookFanPageDirectMessages(int enabled) { facebookFanPageDirectMessages = enabled; }

    public int getASenable() { return ASenable; }
    public void setASenable(int enabled) { ASenable = enabled; }

    public int getAShistoricalAgeForAgentMatchInDays() { return AShistoricalAgeForAgentMatchInDays; }
    public void setAShistoricalAgeForAgentMatchInDays(int historicalAgeForAgentMatchInDays) { AShistoricalAgeForAgentMatchInDays = historicalAgeForAgentMatchInDays; }
    
    public int getFanpageEnabled(){ return fanpageEnabled; }
    public void setFanpageEnabled(int enabled){ fanpageEnabled = enabled; }

    public String getFbFanPageAccessToken() { return fbFanPageAccessToken; }
    public void setFbFanPageAccessToken(String fbFanPageAccessToken) { this.fbFanPageAccessToken = fbFanPageAccessToken; }

    public Long getFbLastDirectMessage() { return fbLastDirectMessage; }
    public void setFbLastDirectMessage(Long fbLastDirectMessage) { this.fbLastDirectMessage = fbLastDirectMessage; }

    public Long getFbLastComment() { return fbLastComment; }
    public void setFbLastComment(Long fbLastComment) { this.fbLastComment = fbLastComment; }

    public String getFbUserId() { return fbUserId; }
    public void setFbUserId(String fbUserId) { this.fbUserId = fbUserId; }

    public String getSource(){ return source; }
    public void setSource(String source) { this.source = source; }

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    public String getAccessTokenSecret() { return accessTokenSecret; }
    public void setAccessTokenSecret(String accessTokenSecret) { this.accessTokenSecret = accessTokenSecret; }

    public Long getProfileId() { return profileId; }
    public void setProfileId(Long profileId) { this.profileId = profileId; }

    public String getFbHandleName() { return fbHandleName; }
    public void setFbHandleName(String fbHandleName) { this.fbHandleName = fbHandleName; }

    public Long getFbLastCheck() { return fbLastCheck; }
    public void setFbLastCheck(Long fbLastCheck) { this.fbLastCheck = fbLastCheck; }
}
