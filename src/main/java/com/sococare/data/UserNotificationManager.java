package com.sococare.data;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications an agent set for itself (usernotifications), handed out once they expire.
 */
public class UserNotificationManager
{
	/**
	 * Takes the user's notifications whose expiration time (seconds) has passed and that were not
	 * handed out yet, and marks them handed out, so each is returned once even when several
	 * servers ask.
	 *
	 * @return the notifications ({"id", "message", "expirationTime"}), or null when they cannot be
	 *         read
	 */
	public static JSONArray getListOfExpiredNotification(Long tenantId, Long userId)
	{
		// A write connection is needed because the rows are marked as handed out.
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null)
			return null;
		try
		{
			// Seconds, the unit of expirationTime.
			long now = System.currentTimeMillis() / 1000;
			odbc.CreatePrepareStatement("SELECT id, message, expirationTime FROM usernotifications"
					+ " WHERE tenantId = ? AND userId = ? AND notified = 0 AND expirationTime <= ? ORDER BY expirationTime");
			odbc.SetField(1, tenantId);
			odbc.SetField(2, userId);
			odbc.SetField(3, now);
			ResultSet rs = odbc.Select();
			if (rs == null)
				return null;
			// All rows are read before any is marked, in expiration order, which the returned
			// array keeps.
			JSONArray expired = new JSONArray();
			while (rs.next())
			{
				JSONObject notification = new JSONObject();
				notification.put("id", rs.getString("id"));
				notification.put("message", rs.getString("message"));
				notification.put("expirationTime", rs.getLong("expirationTime"));
				expired.put(notification);
			}

			JSONArray taken = new JSONArray();
			for (int i = 0; i < expired.length(); i++)
			{
				// The notified = 0 condition makes the update claim the row: when another caller
				// has marked it first, the count is 0 and the row is skipped.
				odbc.CreatePrepareStatement("UPDATE usernotifications SET notified = 1 WHERE id = ? AND notified = 0");
				odbc.SetField(1, expired.getJSONObject(i).getString("id"));
				if (odbc.InsertUpdate() == 1)
					taken.put(expired.getJSONObject(i));
			}
			return taken;
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("UserNotificationManager::getListOfExpiredNotification - EXCEPTION tenantId[%s] userId[%s]", tenantId, userId));
		}
		finally
		{
			odbc.Disconnect();
		}
		return null;
	}
}
