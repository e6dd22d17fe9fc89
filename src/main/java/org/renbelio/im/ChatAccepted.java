/*
 * Records that an agent accepted a chat item and renders that acceptance as a JSON status message.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class ChatAccepted
{
	String id;
	int waitTime;
	String userId;
	String displayName;
	
	/**
	 * The item id is stored as id and lockedBy as userId.
	 */
	public ChatAccepted(String itemId, int waitTime, String lockedBy, String displayName)
	{
		id = itemId;
		userId = lockedBy;
		this.waitTime = waitTime;
		this.displayName = displayName;
	}
	
	public String getId()
	{
		return id;
	}

	public int getWaitTime()
	{
		return waitTime;
	}
	
	public String getUserId()
	{
		return userId;
	}
	
	/**
	 * Builds {tenantId, email, msgType: MSG_CHAT_AGENT_ACCEPT, status: 1, body:{...}}, mixing the
	 * stored fields with the caller's arguments; any exception returns null.
	 */
	public String toJSON(Long tenantId, String email, String lockByName, Long assignedTime, String userName)
	{
		String ret = null;

		try
		{
			JSONObject jres = new JSONObject();
			jres.put("tenantId", tenantId);
			jres.put("email", email);
			jres.put("msgType", MessageTypes.MSG_CHAT_AGENT_ACCEPT);
			jres.put("status", 1);

			JSONObject jbody = new JSONObject();
			jbody.put("id", getId());
			jbody.put("userId", getUserId());
			jbody.put("waitTime", getWaitTime());
			jbody.put("lockByName", lockByName);
			jbody.put("assignedTime", assignedTime);
			jbody.put("username", userName);
			jbody.put("displayName", displayName);
			
			jres.put("body", jbody);

			ret = jres.toString();
		}
		catch (Exception e)
		{

		}
		return ret;
	}		

}
