package org.renbelio.im;

/**
 * A connector to run for one interaction, built by ConnectorProcessor.createConnectorData from a
 * stored connector definition; url and payload are templates until ConnectorProcessor fills in
 * their placeholders.
 */
public class ConnectorData
{
	private String id;
	private Long connectorId;
	private String taskId;
	private ConnectorHttpMethod httpMethod;
	private ConnectorDisplayMode displayMode;
	private ConnectorDisplayMode ctiDisplayMode;
	private String url;
	private String payload;
	private long timestamp;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public Long getConnectorId()
	{
		return connectorId;
	}

	public void setConnectorId(Long connectorId)
	{
		this.connectorId = connectorId;
	}

	public void setTaskId(String taskId)
	{
		this.taskId = taskId;
	}

	public ConnectorHttpMethod getHttpMethod()
	{
		return httpMethod;
	}

	public void setHttpMethod(ConnectorHttpMethod httpMethod)
	{
		this.httpMethod = httpMethod;
	}

	public ConnectorDisplayMode getDisplayMode()
	{
		return displayMode;
	}

	public void setDisplayMode(ConnectorDisplayMode displayMode)
	{
		this.displayMode = displayMode;
	}

	public ConnectorDisplayMode getCtiDisplayMode()
	{
		return ctiDisplayMode;
	}

	public void setCtiDisplayMode(ConnectorDisplayMode ctiDisplayMode)
	{
		this.ctiDisplayMode = ctiDisplayMode;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getPayload()
	{
		return payload;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	@Override
	public String toString()
	{
		return String.format("id[%s] connectorId[%s] taskId[%s] httpMethod[%s] displayMode[%s] ctiDisplayMode[%s] url[%s] timestamp[%d]",
				id, connectorId, taskId, httpMethod, displayMode, ctiDisplayMode, url, timestamp);
	}
}
