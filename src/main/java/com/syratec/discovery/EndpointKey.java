package com.syratec.discovery;

/**
 * Names a service endpoint: the tenant it serves, the service and the location (data center) it
 * runs in.
 */
public class EndpointKey
{
	private final Long tenantId;
	private final String serviceName;
	private final String location;

	public EndpointKey(Long tenantId, String serviceName, String location)
	{
		this.tenantId = tenantId;
		this.serviceName = serviceName;
		this.location = location;
	}

	public Long getTenantId()
	{
		return tenantId;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getLocation()
	{
		return location;
	}

	@Override
	public String toString()
	{
		return String.format("tenantId[%s] service[%s] location[%s]", tenantId, serviceName, location);
	}
}
