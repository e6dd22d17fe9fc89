package com.sococare.data;

import org.json.JSONObject;

/**
 * An action suggested to the agent for an item (a row of agentnextaction); its id is the item id.
 */
public class NextBestAction
{
	private String id;
	private String action;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		// A null id or action leaves its key out, as JSONObject.put drops null values.
		json.put("id", id);
		json.put("action", action);
		return json;
	}
}
