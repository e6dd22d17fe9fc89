package com.sococare.data;

import org.json.JSONObject;

/**
 * An automated rule that matched an item (a row of automatedrules): its id is the item id, with
 * the priority and the tag the rule set.
 */
public class Rule
{
	private String id;
	private int priority;
	private String tag;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		// A priority never set is written as 0; a null id or tag leaves its key out.
		json.put("priority", priority);
		json.put("tag", tag);
		return json;
	}
}
