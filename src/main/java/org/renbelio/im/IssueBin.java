package org.renbelio.im;

import org.json.JSONObject;

/**
 * One row of issuesbin as read by IssuesBin.
 */
public class IssueBin
{
	private String id;
	private String issue;

	public void setId(String id)
	{
		this.id = id;
	}

	public void setIssue(String issue)
	{
		this.issue = issue;
	}

	/**
	 * Keys match the field names. JSONObject.put drops the key when the value is null, so a
	 * missing field is omitted rather than written as null.
	 */
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("issue", issue);
		return json;
	}
}
