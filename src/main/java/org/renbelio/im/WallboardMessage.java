package org.renbelio.im;

import org.json.JSONObject;

/**
 * One row of usersMessages as read by Wallboard.getAgentMessages.
 */
public class WallboardMessage
{
	private String id;
	private String msg;
	private long creationTime;

	public void setId(String id)
	{
		this.id = id;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("msg", msg);
		json.put("creationTime", creationTime);
		return json;
	}
}
