package org.renbelio.im;

import org.json.JSONObject;

/**
 * One row of dispositions as read by Dispositions.getDispositions.
 */
public class Disposition
{
	private String id;
	private String disposition;

	public void setId(String id)
	{
		this.id = id;
	}

	public void setDisposition(String disposition)
	{
		this.disposition = disposition;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("disposition", disposition);
		return json;
	}
}
