package com.sococare.data;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.renbelio.im.Profiles;
import org.renbelio.im.Tenants;

/**
 * Which groups the agents of a tenant belong to (groupusers, limited to the tenant's groups), and
 * the group of a profile.
 */
public class GroupManager
{
	/**
	 * The user's groups, as read by Tenants.getGroupId (user ids are unique across tenants).
	 *
	 * @return the ids of the user's groups, or null when they cannot be read
	 */
	public static List<Long> getUserGroups(Long tenantId, long userId)
	{
		return Tenants.getGroupId(tenantId, userId);
	}

	/**
	 * @return the group ids of each user of the tenant that is in a group, by user id, or null
	 *         when they cannot be read
	 */
	public static Map<Long, List<Long>> getUsersGroups(Long tenantId)
	{
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null)
			return null;
		try
		{
			// The WHERE on groups.tenantId drops rows without a matching group, so memberships of
			// unknown groups or of other tenants' groups are left out.
			odbc.CreatePrepareStatement("SELECT userId, groupId FROM groupusers LEFT JOIN groups ON groupusers.groupId = groups.id"
					+ " WHERE groups.tenantId = ?");
			odbc.SetField(1, tenantId);
			ResultSet rs = odbc.Select();
			// Null marks a failed read; a tenant whose users are in no group gives an empty map.
			if (rs == null)
				return null;
			Map<Long, List<Long>> usersGroups = new HashMap<Long, List<Long>>();
			while (rs.next())
			{
				Long userId = rs.getLong("userId");
				List<Long> groups = usersGroups.get(userId);
				if (groups == null)
				{
					groups = new LinkedList<Long>();
					usersGroups.put(userId, groups);
				}
				// A user in several groups gets one id per row, in the order the rows come.
				groups.add(rs.getLong("groupId"));
			}
			return usersGroups;
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("GroupManager::getUsersGroups - EXCEPTION select tenantId[%s]", tenantId));
		}
		finally
		{
			odbc.Disconnect();
		}
		return null;
	}

	/**
	 * The group of the profile, as read by Profiles.getGroupId (profile ids are unique across
	 * tenants).
	 *
	 * @return the group id, or null when the profile has no group or cannot be read
	 */
	public static Long getGroupIdFromProfileId(Long tenantId, Long profileId)
	{
		Long groupId = Profiles.getGroupId(profileId);
		// Zero and negative ids count as no group.
		if (groupId == null || groupId <= 0)
		{
			LogUtil.logDebug(String.format("GroupManager::getGroupIdFromProfileId no group tenantId[%s] profileId[%s]", tenantId, profileId));
			return null;
		}
		return groupId;
	}
}
