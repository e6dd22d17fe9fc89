/*
 * An immutable record, set once through the constructor with no setters, then turned into JSON
 * under its field names; a null id or name is left out of the JSON, as org.json's put drops null
 * values.
 */
package org.renbelio.im;

import org.json.JSONObject;

/**
 * One enabled row of telligentcontainers as read by TelligentDynamicProfiles.
 */
public class TelligentContainers
{
	private long profileId;
	private String containerId;
	private String containerName;
	private String uniqueContainerId;

	public TelligentContainers(long profileId, String containerId, String containerName, String uniqueContainerId)
	{
		this.profileId = profileId;
		this.containerId = containerId;
		this.containerName = containerName;
		this.uniqueContainerId = uniqueContainerId;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("profileId", profileId);
		json.put("containerId", containerId);
		json.put("containerName", containerName);
		json.put("uniqueContainerId", uniqueContainerId);
		return json;
	}
}
