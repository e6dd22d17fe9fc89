package org.renbelio.im;

import org.json.JSONObject;

/**
 * One agent status as listed by Statuses: its id, its display name and whether the agent may pick
 * it (1) or only the system sets it (0).
 */
public class Status
{
	private long id;
	private String name;
	/**
	 * Kept as an int so the JSON carries the number 1 or 0, not true or false.
	 */
	private int selectable;

	public Status(long id, String name, int selectable)
	{
		this.id = id;
		this.name = name;
		this.selectable = selectable;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("selectable", selectable);
		return json;
	}
}
