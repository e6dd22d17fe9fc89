/*
 * Groups a named attribute of a profile with its values and renders them together as JSON.
 */
package org.renbelio.im;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Attribute
{
	private String id;
	private Long tenantId;
	private Long profileId;
	private String name;

	/**
	 * Kept in insertion order, which is also the order of the "values" array.
	 */
	private List<AttributeValue> listofValues;

	public Attribute(String id, Long tenantId, Long profileId, String name)
	{

		this.id = id;
		this.tenantId = tenantId;
		this.profileId = profileId;
		this.name = name;

		listofValues = new LinkedList<AttributeValue>();
	}
	
	public String getId()
	{
		return id;
	}
	public Long getProfileId()
	{
		return profileId;
	}
	
	/**
	 * Yields {id, name, values:[each value's toJSON()]}; any exception discards the partial object
	 * and returns null.
	 */
	public JSONObject toJSON()
	{
		try
		{
			JSONObject ret = new JSONObject();
			ret.put("id", id);
			ret.put("name", name);

			JSONArray array = new JSONArray();
			for (AttributeValue value : listofValues)
			{
				JSONObject jsonValue = value.toJSON();
				
				array.put(jsonValue);
			}
			ret.put("values", array);
			
			return ret;
		}
		catch (Exception e)
		{

		}
		return null;
	}

	/**
	 * Null values are dropped silently.
	 */
	public void addValue(AttributeValue value)
	{
		if ((value == null) || (listofValues == null))
		{
			return;
		}
		listofValues.add(value);
	}
}
