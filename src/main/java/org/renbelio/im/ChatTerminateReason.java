/*
 * Carries why and after how long a chat was terminated, serializes that to JSON, and builds the
 * fixed client-terminate replies whose status is 1 on success and -1 on error.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class ChatTerminateReason
{
	private String id;
	private int reason;
	private int totalDuration;
	private ChatMessage byeMessage;
	
	/**
	 * Reason codes stored in reason and sent as terminateReason by toJSON.
	 */
	public static int TERMINATED_BY_CLIENT = 1; 
	public static int TERMINATED_BY_AGENT = 2;
	public static int TERMINATED_NETWORK_CONNECTIVITY = 3;
	
	public ChatTerminateReason(String id, int reason, int totalDuration, ChatMessage msg)
	{
		this.id = id;
		this.reason = reason;
		this.totalDuration = totalDuration;
		this.byeMessage = msg;
	}
	
	public String getId()
	{
		return id;
	}
	public int getReason()
	{
		return reason;
	}
	public int getTotalDuration()
	{
		return totalDuration;
	}
	public ChatMessage getByeMessage()
	{
		return byeMessage;
	}
	
	public String toJSON()
	{
		try
		{
			// Returns null instead of throwing if building fails; a null bye message leaves
			// terminateMessage out, since JSONObject.put removes a key given a null value.
			JSONObject json = new JSONObject();
			json.put("id", this.getId());
			json.put("terminateReason", this.getReason());
			json.put("totalDuration", this.getTotalDuration());
			json.put("terminateMessage", this.getByeMessage());
			return json.toString();
		}
		catch(Exception e)
		{return null;}
	}
	
	public static String responseError()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("msgType", MessageTypes.MSG_CHAT_CLIENT_TERMINATE);
			json.put("status", -1);
			return json.toString();
		}
		catch(Exception e)
		{return null;}
	}
	public static String responseSuccess()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("msgType", MessageTypes.MSG_CHAT_CLIENT_TERMINATE);
			json.put("status", 1);
			return json.toString();
		}
		catch(Exception e)
		{return null;}
	}
}
