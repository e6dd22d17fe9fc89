/*
 * Models a reply to an interaction and stores new replies. Instances are plain holders with a JSON
 * view. The static interactionReply inserts a row into socialitemsreplies over the tenant's write
 * connection and then calls AgentSettings.insertResponseTime. When that call reports true, it
 * loads the interaction and sends a first-response event through KafkaEventGenerator, with ids
 * translated by IDConvertor.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.util.UUID;

import org.json.JSONObject;

public class InteractionReply {

    String id;
    String parentId;
    Long profileId;
    Long replyTime;
    Long userId;
    String replyData;
    String name;
    String title;
    String toAddresses;
    String ccAddresses;
    String bccAddresses;

    public InteractionReply(String id, String parentId, Long profileId, Long replyTime, Long userId, String replyData, String name, String title, String toAddresses, String ccAddresses, String bccAddresses) {
        this.id = id;
        this.parentId = parentId;
        this.profileId = profileId;
        this.replyTime = replyTime;
        this.userId = userId;
        this.replyData = replyData;
        this.name = name;
        this.title = title;
        this.toAddresses = toAddresses;
        this.ccAddresses = ccAddresses;
        this.bccAddresses = bccAddresses;
    }

    /**
     * profileId and userId are passed through Utilities.convertToJSONString, while replyTime is
     * put as a plain Long. A null replyTime therefore drops its key, and any exception returns
     * null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("parentId", parentId);
            object.put("profileId", Utilities.convertToJSONString(profileId));
            object.put("replyTime", replyTime);
            object.put("userId", Utilities.convertToJSONString(userId));
            object.put("replyData", replyData);
            object.put("name", name);
            object.put("title", title);
            object.put("toAddresses", toAddresses);
            object.put("ccAddresses", ccAddresses);
            object.put("bccAddresses", bccAddresses);

            return object;

        } catch (Exception e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public Long getReplyTime() {
        return replyTime;
    }

    public Long getUserId() {
        return userId;
    }

    public String getReplyData() {
        return replyData;
    }

    public String getTitle() {
        return title;
    }

    public String geToAddresses() {
        return toAddresses;
    }

    public String getCCAddresses() {
        return ccAddresses;
    }

    public String getBCCAddresses() {
        return bccAddresses;
    }

    /**
     * Returns 1 when the reply row is inserted and the response-time step finishes without
     * throwing; otherwise it returns 0. agentEmail is used only in log messages.
     */
    public static int interactionReply(Long tenantId, Long profileId, Long userId, String agentEmail, String interactionId, String replyData, String title, String toAddresses, String ccAddresses, String bccAddresses) {
        LogUtil.logDebug(String.format("Agent[%s]:  interactionReply Item [%s]", agentEmail, interactionId));

        try {
            // A missing MySQL driver class returns 0 before any connection is opened.
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, String.format("Agent[%s]:  interactionReply - EXCEPTION drive name", agentEmail));
            return 0;
        }
        ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
        if (odbc == null) {
            return 0;
        }
        boolean success =false;
        // Holds seconds since the epoch, with the milliseconds dropped by integer division; for
        // example 1700000000123 ms becomes 1700000000. The same value is stored as replyTime and
        // passed to insertResponseTime, so both records carry one timestamp.
        Long time = System.currentTimeMillis()/1000;
        try {
            odbc.CreatePrepareStatement("INSERT INTO socialitemsreplies (id,parentId,tenantId,profileId,replyTime,userId, replyText,title, toAddresses, ccAddresses, bccAddresses) VALUES(?,?,?,?,?,?,?,?,?,?,?)");
            // Each reply gets a fresh random UUID as its id. The interaction id is stored as the
            // parent.
            odbc.SetField(1, UUID.randomUUID().toString());
            odbc.SetField(2, interactionId);
            odbc.SetField(3, tenantId);
            odbc.SetField(4, profileId);
            odbc.SetField(5, time);
            odbc.SetField(6, userId); 
            odbc.SetField(7, replyData);
            odbc.SetField(8, title);
            odbc.SetField(9, toAddresses);
            odbc.SetField(10, ccAddresses);
            odbc.SetField(11, bccAddresses);
       
            
            odbc.InsertUpdate();
            // success is set only when InsertUpdate returns without throwing. Its affected-row
            // count is not checked.
            success=true;
        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION:: interactionReply insert replies");
        }
        finally {
            // The connection is closed before the response-time step, so the later calls do not
            // use this odbc handle.
            odbc.Disconnect();
        }
        try {
            // A failed insert returns 0 here, and no response time is recorded and no event is
            // sent.
            if (!success) return 0;

            // The event is sent only when insertResponseTime returns true. If the interaction
            // cannot be loaded, no event goes out, but the method still returns 1.
            if (AgentSettings.insertResponseTime(interactionId, tenantId, time, userId, profileId)) {
                Interaction item = InteractionSearch.getItemAlone(tenantId, interactionId, false);
                if (item != null) {
                    // The three IDConvertor lookups can return null, and those nulls are passed to
                    // the event unchanged. An exception anywhere in this block returns 0 even
                    // though the reply row was already inserted.
                    KafkaEventGenerator.getInstance().sendInteractionFirstResponseEvent(tenantId, interactionId, item.getMediaTypeString(), IDConvertor.getInstance().getVCCUserId(tenantId, userId), IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId())), IDConvertor.getInstance().getVCCSkillId(tenantId, item.getGroupId()));
                }
            }
            return 1;
        } catch (Exception ex) {
            LogUtil.logException(ex, "interactionReply(): EXCEPTION insertResponseTime");
            return 0;
        }
        
       
    }
}
