/*
 * Holds a chat request's id, wait estimate and wait message, and builds the JSON status messages
 * sent for chat requests.
 */
package org.renbelio.im;


import org.json.JSONArray;
import org.json.JSONObject;

public class ChatResponse {
	
	String id;
	int estimatedWaitTime;
	ChatMessage waitMessage;
	
	public ChatResponse(String id, int estimatedWaitTime, ChatMessage waitMessage) {
		
		this.id = id;
		this.estimatedWaitTime = estimatedWaitTime;
		this.waitMessage = waitMessage;
	}

	public String getId()
	{
		return id;
	}

	public int getEstimatedWaitTime()
	{
		return estimatedWaitTime;
	}

	public ChatMessage getWaitMessage()
	{
		return waitMessage;
	}	

	/**
	 * Status -1 marks a failure; no body is included.
	 */
	public static String responseError(Long tenantId, String email, int msgType)
	{
		try
		{
			JSONObject jres = new JSONObject();
			jres.put("tenantId", tenantId);
			jres.put("email", email);
			jres.put("msgType", msgType);
			jres.put("status", -1);
			return jres.toString();
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	/**
	 * The body's id is the email argument, and waitMessage holds the string from message.toJSON(),
	 * so it is nested as JSON text rather than as an object; a null message throws and yields
	 * null.
	 */
	public static String responseSuccess(int msgType, String email, int estimatedWaitTime, ChatMessage message, Long tenantId)
	{
		String ret = null;
		
		try
		{
			JSONObject jres = new JSONObject();
			jres.put("tenantId", tenantId);
			jres.put("email", email);
			jres.put("msgType", msgType);
			jres.put("status", 1);
			
			JSONObject jbody = new JSONObject();
			jbody.put("id", email);
			jbody.put("estimatedWaitTime", estimatedWaitTime);
			jbody.put("waitMessage",  message.toJSON());
			jbody.put("tenantId", tenantId);
			
			jres.put("body", jbody);
			
			ret = jres.toString();
		}
		catch (Exception e)
		{
			
		}
		return ret;
	}
	/**
	 * Wraps the single item's JSON in a one-element body array with status 18000; any exception
	 * returns null.
	 */
	public static JSONObject responseChatRequestToAgents(int msgType, Item interaction)
	{
		try
		{
			JSONObject jres = new JSONObject();
			jres.put("msgType", msgType);
			jres.put("status", 18000);
			
			JSONObject jbody = interaction.toJSON();
			
			JSONArray array = new JSONArray();
			array.put(jbody);
			
			jres.put("body", array);
			
			return jres;
		}
		catch (Exception e)
		{
			
		}
		return null;
	}	

}
