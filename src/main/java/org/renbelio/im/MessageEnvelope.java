/*
 * Carries either a raw message to forward, or a message addressed to agents, a chat client or a
 * cherry-pick agent, and renders it as JSON. The two-argument constructor makes a forward
 * envelope; the four-argument one makes a regular message with the chat media type and no explicit
 * msgType. getMessageJSON picks the layout according to whether forwardMsgOnly is set.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class MessageEnvelope {

    private Long tenantId = null;
    private int type;
    private String userId;
    private String message;
    private String chatId;
    private int mediaType;
    private String forwardMsgOnly;
    private int msgType;

    /**
     * These values are stored in type and sent as the type field of regular messages.
     */
    public static int  TYPE_AGENTS =1;
    public static int  TYPE_CHAT_CLIENT =2;
    public static int  TYPE_CHERRY_PICK_AGENT =3;

    public MessageEnvelope(String msgOnly, Long tId) {
        this.forwardMsgOnly = msgOnly;
        this.tenantId = tId;
    }

    public MessageEnvelope(Long tId, String from, String msg, int type) {
        this.tenantId = tId;
        this.message = msg;
        this.userId = from;
        this.type = type;
        this.chatId = null;
        this.mediaType = Agents.MEDIA_TYPE_CHAT;
        // -1 means no explicit message type
        this.msgType = -1;
        this.forwardMsgOnly = null;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getChatId() {
        return chatId;
    }

    /**
     * Setting a chat id also forces type to TYPE_CHAT_CLIENT, replacing the type the constructor
     * set.
     */
    public void setChatId(String chatid) {
        this.type = MessageEnvelope.TYPE_CHAT_CLIENT;
        this.chatId = chatid;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getMessageJSON() {
        try {
            JSONObject returnData = new JSONObject();
            // A forward envelope sends only isForward=1, tenantId and the raw message; its other
            // fields are ignored.
            if (forwardMsgOnly != null) {
                returnData.put("isForward", 1);
                returnData.put("tenantId", tenantId);
                returnData.put("message", forwardMsgOnly);
            } else {
                if (msgType != -1) {
                    returnData.put("msgType", msgType);
                }
                returnData.put("tenantId", tenantId);
                returnData.put("msg", message);
                returnData.put("type", type);
                // Only one recipient key is sent: chatId when it is set, otherwise userId.
                if (null == chatId) {
                    returnData.put("userId", userId);
                } else {
                    returnData.put("chatId", chatId);
                }
                returnData.put("mediaType", mediaType);
            }
            return returnData;
        } catch (Exception e) {
            return null;
        }
    }

}
