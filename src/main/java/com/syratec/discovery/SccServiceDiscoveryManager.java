package com.syratec.discovery;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;

/**
 * Finds the URL of a service endpoint in the serviceendpoints table of the SCC database: the row
 * of the tenant when there is one, otherwise the row for all tenants (tenantId -1), in the same
 * location.
 */
public class SccServiceDiscoveryManager
{
	private SccServiceDiscoveryManager()
	{
	}

	public static SccServiceDiscoveryManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder
	{
		public static final SccServiceDiscoveryManager INSTANCE = new SccServiceDiscoveryManager();
	}

	/**
	 * @return the endpoint URL, or null when none is registered or it cannot be read
	 */
	public String getEndpointUrl(EndpointKey key)
	{
		if (key == null || key.getServiceName() == null)
			return null;
		Long tenantId = key.getTenantId() == null ? -1L : key.getTenantId();
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		if (odbc == null)
			return null;
		try
		{
			// the tenant's own row sorts before the row for all tenants
			odbc.CreatePrepareStatement("SELECT url FROM serviceendpoints WHERE serviceName = ? AND location <=> ?"
					+ " AND tenantId IN (?, -1) ORDER BY tenantId = -1 LIMIT 1");
			odbc.SetField(1, key.getServiceName());
			odbc.SetField(2, key.getLocation());
			odbc.SetField(3, tenantId);
			ResultSet rs = odbc.Select();
			if (rs != null && rs.next())
				return rs.getString("url");
			LogUtil.logDebug("SccServiceDiscoveryManager::getEndpointUrl no endpoint for " + key);
		}
		catch (Exception e)
		{
			LogUtil.logException(e, "SccServiceDiscoveryManager::getEndpointUrl - EXCEPTION select " + key);
		}
		finally
		{
			odbc.Disconnect();
		}
		return null;
	}
}
