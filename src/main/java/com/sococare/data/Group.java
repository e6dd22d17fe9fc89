package com.sococare.data;

import org.json.JSONObject;

/**
 * A group (skill) of agents: its id and name, as stored in groups.
 */
public class Group
{
	private final long id;
	private final String name;

	public Group(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * The "id" key is what the groups column of activelogins is searched for.
	 */
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		// A null name leaves the "name" key out, as JSONObject.put drops null values.
		json.put("name", name);
		return json;
	}
}
