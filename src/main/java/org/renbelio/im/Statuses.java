/*
 * Builds the list of statuses offered to an agent as a JSON array: eleven built-in entries with
 * fixed ids come first, followed by the tenant's own rows from the statuses table. The built-ins
 * are added before any database work, so every early return still yields them. Each entry comes
 * from Status.toJSON with an id, a display name and a 0 or 1 value.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

public class Statuses
{
    
	/**
	 * Only Available and Busy use non-negative ids; every other built-in id is negative.
	 */
	public static long STATUS_OFFLINE        	= -1000;
	public static long STATUS_AVAILABLE			= 0;
	public static long STATUS_BUSY				= 1;
	public static long STATUS_LOGGEDOUT			= -1020;
	public static long STATUS_ONSOCIAL			= -2000;
	public static long STATUS_ONCHAT			= -3000;
	public static long STATUS_ONEMAIL			= -4000;
	public static long STATUS_REFUSED_ITEM		= -5000;
	public static long STATUS_LOGGEDIN			= -6000;
	
	public static long STATUS_ONCASE			= -7000;
	public static long STATUS_ONSMS				= -8000;

	public static JSONArray getStatuses(String nodeId, Long tenantId)
	{
		LogUtil.logDebug(String.format("Agent[%s]:  getStatuses", nodeId));
		JSONArray jsonArray = new JSONArray();
		// Available is the only built-in given 1 as the third argument, the same value each
		// database row gets.
		jsonArray.put(new Status(STATUS_AVAILABLE, "Available", 1).toJSON());
		jsonArray.put(new Status(STATUS_BUSY, "Busy", 0).toJSON());
		jsonArray.put(new Status(STATUS_OFFLINE, "Offline", 0).toJSON());
		jsonArray.put(new Status(STATUS_LOGGEDOUT, "Logged Out", 0).toJSON());
		jsonArray.put(new Status(STATUS_LOGGEDIN, "Logged In", 0).toJSON());

		jsonArray.put(new Status(STATUS_ONSOCIAL, "On Social", 0).toJSON());
		jsonArray.put(new Status(STATUS_ONCHAT, "On Chat", 0).toJSON());
		jsonArray.put(new Status(STATUS_ONEMAIL, "On Email", 0).toJSON());
		jsonArray.put(new Status(STATUS_ONCASE, "On Case", 0).toJSON());
		jsonArray.put(new Status(STATUS_ONSMS, "On SMS", 0).toJSON());

		jsonArray.put(new Status(STATUS_REFUSED_ITEM, "Refused Item", 0).toJSON());

		try
		{
			// If the MySQL driver class cannot be loaded, the method logs and returns only the
			// built-ins.
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException ex)
		{
			LogUtil.logException(ex, String.format("Agent[%s]:  getStatuses - EXCEPTION drive name", nodeId));
			return jsonArray;
		}

		ODBCAccess localDB = TenantAccessManager.getInstance().getODBCAccess(tenantId,
				TenantAccessManager.READ_CONNECTION);

		// No connection also yields just the built-ins.
		if (localDB == null)
			return jsonArray;

		// get statuses
		try
		{
			// Rows with a nonzero deletionTime are left out, and with no ORDER BY the rows are
			// appended in whatever order the database returns them.
			String szQuery = "SELECT id,name FROM statuses WHERE tenantId = ? AND deletionTime = 0";
			LogUtil.logDebug(String.format("Agent[%s]:  getStatuses query [%s] ", nodeId, szQuery));
			localDB.CreatePrepareStatement(szQuery);
			localDB.SetField(1, tenantId);

			ResultSet rs = localDB.Select();
			
			while (rs.next())
			{
				jsonArray.put(new Status(rs.getLong("id"), rs.getString("name"), 1).toJSON());
			}
			LogUtil.logDebug(String.format("Agent[%s]:  getStatuses got list of statuses ", nodeId));
		
		}
		catch (SQLException ex)
		{
			// Rows appended before the failure stay in the returned array, and the finally block
			// still disconnects.
			LogUtil.logException(ex, String.format("Agent[%s]:  getStatuses - EXCEPTION select", nodeId));
			return jsonArray;

		}
		finally
		{
			localDB.Disconnect();
		}

		return jsonArray;

	}
}
