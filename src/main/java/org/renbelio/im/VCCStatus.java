/*
 * Holds one user's status id for each channel (email, chat, social, online and offline work items,
 * case, SMS) and turns them into a JSON object.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class VCCStatus {
    int emailStatusId;
    int chatStatusId;
    int socialStatusId;
    int onlineWorkitemStatusId;
    int offlineWorkitemStatusId;
    int caseStatusId;
    int smsStatusId;
    /**
     * Exported under the key "orgId", not "tenantId".
     */
    String tenantId;
    String userId;
    String username;
    
    public VCCStatus(
	    String tenantId,
	    String userId,
	    String username,
	    int emailStatusId,
	    int chatStatusId,
	    int socialStatusId,
	    int onlineWorkitemStatusId,
	    int offlineWorkitemStatusId,
	    int caseStatusId,
	    int smsStatusId
	    ) {
	this.tenantId = tenantId;
	this.userId = userId;
	this.username = username;
	this.emailStatusId = emailStatusId;
	this.chatStatusId = chatStatusId;
	this.socialStatusId = socialStatusId;
	this.onlineWorkitemStatusId = onlineWorkitemStatusId;
	this.offlineWorkitemStatusId = offlineWorkitemStatusId;
	this.caseStatusId = caseStatusId;
	this.smsStatusId = smsStatusId;
    }
    
    /**
     * Copies every field into a new JSON object, with the tenant id under "orgId" and the other
     * keys matching the field names. Any exception during the puts makes it return null rather
     * than a partial object, so callers must handle null.
     */
    public JSONObject toJSON() {

    	    try {
    		    JSONObject result = new JSONObject();
    		    result.put("orgId", tenantId);
    		    result.put("userId", userId);
    		    result.put("username", username);
    		    result.put("emailStatusId", emailStatusId);
    		    result.put("chatStatusId", chatStatusId);
    		    result.put("socialStatusId", socialStatusId);
    		    result.put("onlineWorkitemStatusId", onlineWorkitemStatusId);
    		    result.put("offlineWorkitemStatusId", offlineWorkitemStatusId);
    		    result.put("caseStatusId", caseStatusId);
    		    result.put("smsStatusId", smsStatusId);
    		    return result;
    	    }
    	    catch(Exception ex) {
    		return null;
    	    }
    	
    }

}
