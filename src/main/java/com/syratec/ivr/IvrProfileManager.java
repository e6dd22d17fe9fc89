package com.syratec.ivr;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;

/**
 * Tells which profiles hand their new chats to the interaction service's IVR first (the ivrEnabled
 * flag of the profile's chatprofiles row).
 */
public class IvrProfileManager
{
	private IvrProfileManager()
	{
	}

	public static IvrProfileManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder
	{
		public static final IvrProfileManager INSTANCE = new IvrProfileManager();
	}

	/**
	 * @return true when the tenant's profile has IVR enabled for chat; false when it has not, has
	 *         no chat settings, or they cannot be read
	 */
	public boolean isIvrProfileEnabled4Chat(Long tenantId, Long profileId)
	{
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null)
			return false;
		try
		{
			odbc.CreatePrepareStatement("SELECT chatprofiles.ivrEnabled FROM chatprofiles JOIN profiles ON profiles.id = chatprofiles.id"
					+ " WHERE profiles.tenantId = ? AND profiles.id = ?");
			odbc.SetField(1, tenantId);
			odbc.SetField(2, profileId);
			ResultSet rs = odbc.Select();
			return rs != null && rs.next() && rs.getInt("ivrEnabled") == 1;
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("IvrProfileManager::isIvrProfileEnabled4Chat - EXCEPTION tenantId[%s] profileId[%s]", tenantId, profileId));
		}
		finally
		{
			odbc.Disconnect();
		}
		return false;
	}
}
