/*
 * Value object for one direct message: the constructor fills all ten fields, the getters read them
 * back, and toJSON writes them under keys named after the fields.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class DirectMessageInfo
{
    /**
     * The fields are package-private and have no setters, but code in the same package can still
     * assign them.
     */
    String id;
    String conversationId;
    String fromAddress;
    String toAddress;
    /**
     * Boxed, so it may be null. org.json's put with a null value removes the key instead of
     * writing it, so toJSON then omits "creationDate"; the same holds for profileId and any null
     * string.
     */
    Long creationDate;
    String subject;
    String body;
    int type;
    int isRead;
    Long profileId;

    public DirectMessageInfo(String id,
                             String conversationId,
                             String fromAddress,
                             String toAddress,
                             Long creationDate,
                             String subject,
                             String body,
                             int type,
                             int isRead,
                             Long profileId)
    {
        this.id = id;
        this.conversationId = conversationId;
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.creationDate = creationDate;
        this.subject = subject;
        this.body = body;
        this.type = type;
        this.isRead = isRead;
        this.profileId = profileId;
    }

    /**
     * Returns null if building the object throws, so callers must handle a null result.
     */
    public JSONObject toJSON() {
        try {
            JSONObject obj = new JSONObject();

            obj.put("id",          id);
            obj.put("conversationId", conversationId);
            obj.put("fromAddress", fromAddress);
            obj.put("toAddress",   toAddress);
            obj.put("creationDate", creationDate);
            obj.put("subject",      subject);
            obj.put("body",         body);
            obj.put("type",         type);
            obj.put("isRead",       isRead);
            obj.put("profileId",    profileId);

            return obj;
        } catch (Exception e) {
        }
        return null;
    }

    public String getId()             { return id; }
    public String getConversationId() { return conversationId; }
    public String getFromAddress()    { return fromAddress; }
    public String getToAddress()      { return toAddress; }
    public Long getCreationDate()     { return creationDate; }
    public String getSubject()        { return subject; }
    public String getBody()           { return body; }
    public int getType()              { return type; }
    public int getIsRead()            { return isRead; }
    public Long getProfileId()        { return profileId; }

}
