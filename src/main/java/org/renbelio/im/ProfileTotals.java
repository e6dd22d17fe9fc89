/*
 * Holds the item counts of one profile, filled through setters, and turns them into JSON; every
 * field is primitive, so toJSON always writes all four keys, with 0 for any count that was never
 * set.
 */
package org.renbelio.im;

import org.json.JSONObject;

/**
 * Item counts of one profile as computed by Tenants.getProfileTotals.
 */
public class ProfileTotals
{
	private long id;
	private int totalItems;
	private int totalOutreached;
	private int totalAssigned;

	public void setId(long id)
	{
		this.id = id;
	}

	public void setTotalItems(int totalItems)
	{
		this.totalItems = totalItems;
	}

	public void setTotalOutreached(int totalOutreached)
	{
		this.totalOutreached = totalOutreached;
	}

	public void setTotalAssigned(int totalAssigned)
	{
		this.totalAssigned = totalAssigned;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("totalItems", totalItems);
		json.put("totalOutreached", totalOutreached);
		json.put("totalAssigned", totalAssigned);
		return json;
	}
}
