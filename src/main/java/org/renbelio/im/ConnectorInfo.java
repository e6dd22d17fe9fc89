package org.renbelio.im;

import org.json.JSONObject;

/**
 * The form of a connector sent to the agent (message 33/101 of ConnectorProcessor), with its
 * placeholders already filled in and the channel it was run for.
 */
public class ConnectorInfo
{
	private String id;
	private String connectorId;
	private String url;
	private ConnectorHttpMethod httpMethod;
	private String payload;
	private ConnectorDisplayMode displayMode;
	private ConnectorDisplayMode ctiDisplayMode;
	private String channel;

	public void setId(String id)
	{
		this.id = id;
	}

	public void setConnectorId(String connectorId)
	{
		this.connectorId = connectorId;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setHttpMethod(ConnectorHttpMethod httpMethod)
	{
		this.httpMethod = httpMethod;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}

	public void setDisplayMode(ConnectorDisplayMode displayMode)
	{
		this.displayMode = displayMode;
	}

	public void setCtiDisplayMode(ConnectorDisplayMode ctiDisplayMode)
	{
		this.ctiDisplayMode = ctiDisplayMode;
	}

	public void setChannel(String channel)
	{
		this.channel = channel;
	}

	/**
	 * The enums are written by name (GET/POST, DO_NOT_DISPLAY/CURRENT_WINDOW/NEW_WINDOW); a field
	 * that is null is left out.
	 */
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("connectorId", connectorId);
		json.put("url", url);
		json.put("httpMethod", httpMethod == null ? null : httpMethod.name());
		json.put("payload", payload);
		json.put("displayMode", displayMode == null ? null : displayMode.name());
		json.put("ctiDisplayMode", ctiDisplayMode == null ? null : ctiDisplayMode.name());
		json.put("channel", channel);
		return json;
	}
}
