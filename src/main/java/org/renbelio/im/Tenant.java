package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

import org.apache.solr.client.solrj.impl.CloudSolrClient;

/**
 * One row of the tenants table, as loaded by Tenants.loadTenant: the SCC tenant id, its VCC
 * domain, partition and account ids, the ZooKeeper hosts of its contacts SOLR cloud and whether
 * the agent interaction limit is ignored.
 */
public class Tenant
{
	private String id;
	private String five9domainId;
	private String five9partitionId;
	private String five9accountId;
	private String contactsZooKeeperHosts;
	private boolean ignoreAgentInteractionLimit;

	public Tenant(String id, String five9domainId, String five9partitionId, String five9accountId,
			String contactsZooKeeperHosts, boolean ignoreAgentInteractionLimit)
	{
		this.id = id;
		this.five9domainId = five9domainId;
		this.five9partitionId = five9partitionId;
		this.five9accountId = five9accountId;
		this.contactsZooKeeperHosts = contactsZooKeeperHosts;
		this.ignoreAgentInteractionLimit = ignoreAgentInteractionLimit;
	}

	public String getFive9domainId()
	{
		return five9domainId;
	}

	public String getContactsZooKeeperHosts()
	{
		return contactsZooKeeperHosts;
	}

	public boolean getIgnoreAgentInteractionLimit()
	{
		return ignoreAgentInteractionLimit;
	}

	/**
	 * Opens a new client to the contacts SOLR cloud through the tenant's ZooKeeper hosts and
	 * connects it. Each call builds its own client because callers shut it down when they are
	 * done. Returns null when the tenant has no hosts or ZooKeeper cannot be reached.
	 */
	public CloudSolrClient getSOLRConnection()
	{
		// Null or blank hosts end here with a warning, without building a client.
		if (contactsZooKeeperHosts == null || contactsZooKeeperHosts.trim().isEmpty())
		{
			LogUtil.logWarning(String.format("Tenant[%s]:  getSOLRConnection - no ZooKeeper hosts", id));
			return null;
		}
		CloudSolrClient client = null;
		try
		{
			// Trimmed so that surrounding spaces in the stored hosts do not reach the ZooKeeper
			// address.
			client = new CloudSolrClient(contactsZooKeeperHosts.trim());
			// Connecting now makes an unreachable ZooKeeper show up here rather than on the
			// caller's first request.
			client.connect();
			return client;
		}
		catch (Exception ex)
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getSOLRConnection - EXCEPTION connecting to [%s]", id, contactsZooKeeperHosts));
			// A client that was built but failed to connect is closed before returning null. A
			// failure while closing is only logged.
			if (client != null)
			{
				try
				{
					client.close();
				}
				catch (Exception closeEx)
				{
					LogUtil.logException(closeEx, String.format("Tenant[%s]:  getSOLRConnection - EXCEPTION closing client", id));
				}
			}
			return null;
		}
	}
}
