/*
 * Holds one media type's settings for display and turns them into JSON for clients. The
 * constructor treats both null and the literal text "null", in any letter case, as absent for the
 * three display strings, and leaves those fields null.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class MediaType {

    private int id;
    private String type;
    private String icon;
    private String url;
    private int maxSize;
    private int outbound;
    private String replyDisplay;
    private String messageDisplay;
    private int relationButton;
    private String relationDisplay;

    public MediaType(int id, String type, String icon, String url, int maxSize, int outbound,
                     String replyDisplay, String messageDisplay, int relationButton, String relationDisplay) {
        this.id = id;
        this.type = type;
        this.icon = icon;
        this.url = url;
        this.maxSize = maxSize;
        this.outbound = outbound;

        this.relationButton = relationButton;

        this.replyDisplay = null;
        this.messageDisplay = null;

        // relationDisplay keeps its default of null when absent; for example "NULL" is ignored
        // just like null.
        if (relationDisplay != null && !relationDisplay.equalsIgnoreCase("null")) {
            this.relationDisplay = relationDisplay;
        }

        if (replyDisplay != null && !replyDisplay.equalsIgnoreCase("null")) {
            this.replyDisplay = replyDisplay;
        }
        if (messageDisplay != null && !messageDisplay.equalsIgnoreCase("null")) {
            this.messageDisplay = messageDisplay;
        }
    }

    /**
     * Null display fields do not appear in the output, because put with a null value in org.json
     * removes the key. maxSize is written under the name maxPostChar. Returns null if building the
     * object fails.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("id", this.id);
            jobj.put("type", this.type);
            jobj.put("icon", this.icon);
            jobj.put("url", this.url);
            jobj.put("maxPostChar", this.maxSize);
            jobj.put("outbound", this.outbound);

            jobj.put("replyDisplay", this.replyDisplay);
            jobj.put("messageDisplay", this.messageDisplay);

            jobj.put("relationButton", this.relationButton);
            jobj.put("relationDisplay", this.relationDisplay);

            return jobj;
        } catch (Exception e) {
            return null;
        }
    }

    public int getId() {
        return id;
    }


    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

}
