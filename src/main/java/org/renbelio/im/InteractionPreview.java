/*
 * Holds a short summary of one interaction: start time, media type, title, and when and by whom it
 * was answered. It can render that summary as JSON.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class InteractionPreview {

    String interactionId;
    Long startTime;
    int mediaType;
    String title;
    Long respondedTime;
    Long respondedUserId;

    public InteractionPreview(String interactionId, Long startTime, int mediaType, String title, Long respondedTime, Long respondedUserId) {
        this.interactionId = interactionId;
        this.startTime = startTime;
        this.mediaType = mediaType;
        this.title = title;
        this.respondedTime = respondedTime;
        this.respondedUserId = respondedUserId;
    }

    /**
     * interactionId is not written to the JSON. org.json removes a key when put is given null, so
     * a null startTime, respondedTime or respondedUserId is left out rather than written as null.
     * Any exception returns null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject object = new JSONObject();
            object.put("startTime", startTime);
            object.put("mediaType", mediaType);
            object.put("title", title);
            object.put("respondedTime", respondedTime);
            object.put("respondedUserId", respondedUserId);

            return object;

        } catch (Exception e) {
            return null;
        }
    }

    public Long getStartTime() {
        return startTime;
    }

    public int getMediaType() {
        return mediaType;
    }

    public String getTitle() {
        return title;
    }

    public Long getRespondedTime() {
        return respondedTime;
    }

    public Long getRespondedUserId() {
        return respondedUserId;
    }

}
