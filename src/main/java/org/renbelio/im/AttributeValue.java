/*
 * Holds one value of a profile attribute, with no setters, and serialises it either as its own id
 * and text or as an attribute-id/value-id pair.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class AttributeValue
{
	private String id;
	private String attributeId;
	private Long tenantId;
	private Long profileId;
	private String attributeValue;
	
	public AttributeValue(String id, String attributeId, Long tenantId, Long profileId, String attributeValue)
	{
		this.id = id;
		this.attributeId = attributeId;
		this.tenantId = tenantId;
		this.profileId = profileId;
		this.attributeValue = attributeValue;
	}
	
	/**
	 * Produces {id, attributeValue}; with org.json, a null field is left out of the object rather
	 * than written as null.
	 */
	public JSONObject toJSON()
	{
		JSONObject ret = null;
		
		try
		{
			ret = new JSONObject();
			ret.put("id", id);
			ret.put("attributeValue", attributeValue);
			
			return ret;
		}
		catch (Exception e)
		{
			return null;
		}		
		
	}
	/**
	 * Links the value to its attribute as {attributeId, valueId}, where valueId is this value's
	 * own id.
	 */
	public JSONObject toJSONId_Id()
	{
		JSONObject ret = null;		
		try
		{
			ret = new JSONObject();
			ret.put("attributeId", attributeId);
			ret.put("valueId", id);
			
			return ret;
		}
		catch (Exception e)
		{
			return null;
		}		
		
	}

	public String getId()
	{
		return id;
	}

	public String getAttributeId()
	{
		return attributeId;
	}

	public Long getTenantId()
	{
		return tenantId;
	}

	public Long getProfileId()
	{
		return profileId;
	}

	public String getAttributeValue()
	{
		return attributeValue;
	}	
}
