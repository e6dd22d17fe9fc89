/*
 * Holds one note with its author's name and turns it into JSON; the reader fills it through
 * setters, and toJSON copies all eight fields under their own names.
 */
package org.renbelio.im;

import org.json.JSONObject;

/**
 * One row of itemsnotes as read by Tenants.getHistoryNotes; name is the writing user's full name.
 */
public class Note
{
	private long id;
	/**
	 * Boxed, unlike id and the two times, so the tenant id can be absent.
	 */
	private Long tenantId;
	private String socialItemId;
	private String note;
	private long creationTime;
	private long modificationTime;
	private String authorId;
	private String name;

	public void setId(long id)
	{
		this.id = id;
	}

	public void setTenantId(Long tenantId)
	{
		this.tenantId = tenantId;
	}

	public void setSocialItemId(String socialItemId)
	{
		this.socialItemId = socialItemId;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
	}

	public void setAuthorId(String authorId)
	{
		this.authorId = authorId;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public JSONObject toJSON()
	{
		// Any string or tenantId left null is dropped from the output, since org.json's put
		// removes the key for a null value; id and both times always appear, as 0 when never set.
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("tenantId", tenantId);
		json.put("socialItemId", socialItemId);
		json.put("note", note);
		json.put("creationTime", creationTime);
		json.put("modificationTime", modificationTime);
		json.put("authorId", authorId);
		json.put("name", name);
		return json;
	}
}
