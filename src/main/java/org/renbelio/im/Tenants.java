/*
 * Static helpers that read and update tenant data in a MySQL schema. They cover tenant flags,
 * mappings between local ids and the five9* columns for users, profiles, groups and tenants,
 * author spam scores, item attributes, and wallboard counters built from socialitems. Most methods
 * follow one sequence: load the driver class, get an ODBCAccess from the TenantAccessManager
 * singleton for a tenant and connection kind, prepare a statement, bind 1-based parameters, read
 * the first row or every row, and call Disconnect in a finally block. No state is kept between
 * calls. Most failures are logged and turned into a fallback value (false, null, -1, "", "Unknown"
 * or the input id) instead of being thrown.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.sococare.authorManager.AgentData;
import com.sococare.data.GroupManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static methods. Every database method obtains its own ODBCAccess and
 * releases it before returning, so calls can be made in any order.
 */
public class Tenants 
{
	/**
	 * Reports whether the tenant's non-deleted row has freedomEnabled above 0. A null or 0 id, a
	 * missing connection, no matching row or any exception all give false.
	 */
	public static boolean isFreedomTenant(Long tenantId)
	{
		if(tenantId == null)
			return false;
		LogUtil.logDebug(String.format("Checking if tenantId[%d] is freedom", tenantId));

		// Zero is rejected before a connection is requested, so no database work happens for it.
		if(tenantId == 0)
			return false;

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return false;
		try 
		{
			String query = "SELECT freedomEnabled FROM tenants WHERE id = ? AND deletiontime = 0  ";
			LogUtil.logDebug(String.format("checkFreedomTenant:  checkFreedomTenant query [%s] ",query));

			oda.CreatePrepareStatement(query);
			oda.SetField(1, tenantId);
			ResultSet rs = oda.Select();
			// Only the first row matters: the return inside the loop leaves on the first match,
			// and the finally block still disconnects.
			while(rs.next())
			{
				int isFreedom = rs.getInt("freedomEnabled");
				LogUtil.logDebug(String.format("   freedomEnabled %d",isFreedom));

				// Any positive value counts as enabled. For example, 1 and 3 both give true, while
				// 0 or a negative value gives false.
				return isFreedom > 0 ? true : false;
			}
		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, "DBConnection:  checkFreedomTenant - EXCEPTION select");
		}
		finally
		{
			// Disconnect runs on every path that got past the null check, including the early
			// return inside the loop and the exception path.
			oda.Disconnect();
		}
		return false;
	}
	/**
	 * Builds a Tenant from the first non-deleted tenants row with this id, or returns null on a
	 * null id, a driver or connection failure, no row, or an exception.
	 */
	public static Tenant loadTenant(Long tenantId)
	{
		if(tenantId == null)
			return null;

		LogUtil.logDebug(String.format("Tenant[%d]:  loadTenant ",tenantId));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getVCCUserId - EXCEPTION drive name",tenantId.toString()));
			return null;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;
		try 
		{
			oda.CreatePrepareStatement(" SELECT id,contactsZooKeeperHosts,five9domainId,five9partitionid,five9accountid, ignoreAgentInteractionLimit FROM tenants  WHERE id = ? and deletionTime = 0 ");
			oda.SetField(1, tenantId);
			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				// The constructor takes columns in a different order than the SELECT lists them:
				// id, five9domainId, five9partitionid, five9accountid, contactsZooKeeperHosts,
				// then the flag. The flag is true only for exactly 1, so a stored 2 gives false.
				return new Tenant(rs.getString("id"),rs.getString("five9domainId"),rs.getString("five9partitionid"),rs.getString("five9accountid"),rs.getString("contactsZooKeeperHosts"),(rs.getInt("ignoreAgentInteractionLimit") == 1 ? true : false));
			}
		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getVCCTenantId - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return null;
	}

	/**
	 * Looks up workedById for one socialitems row of the tenant, with -1L meaning no result. The
	 * sentinel covers null arguments, a driver or connection failure, a missing row and any
	 * exception.
	 */
	public static Long getSCCUserIdFromInteractionId(Long tenantId, String interactionId)
	{
		if(interactionId == null || tenantId == null)
			return -1L;
		LogUtil.logDebug(String.format("Tenant[%d]:  getUserIdFromInteraction [%s]",tenantId,interactionId));
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getSCCUserId - EXCEPTION drive name",tenantId.toString()));
			return -1L;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return -1L;
		try 
		{
			// The filter is tenantId and id only; no deletionTime condition is applied to
			// socialitems here.
			oda.CreatePrepareStatement(" SELECT workedById FROM socialitems  WHERE tenantId = ? AND id = ?  ");
			oda.SetField(1, tenantId);
			oda.SetField(2, interactionId);
			ResultSet rs = oda.Select();
			while(rs.next())
			{
				// ResultSet.getLong returns 0 for SQL NULL, so an item with no worker yields 0
				// rather than -1.
				return rs.getLong("workedById");
			}

		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getUserIdFromInteraction - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}

		return -1L;
	}
	/**
	 * Reads externalRoutingEnabled for the tenant and treats any nonzero value as enabled. For
	 * example, 2 gives true and 0 gives false; no row or any failure also gives false.
	 */
	public static boolean isExternalRoutingEnabled(Long tenantId)
	{
		if(tenantId == null)
			return false;
		LogUtil.logDebug(String.format("Tenant[%s]:  isExternalRoutingEnabled()",tenantId.toString()));

		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%d]:  isExternalRoutingEnabled() - EXCEPTION drive name",tenantId));
			return false;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return false;

		try 
		{
			// Unlike isFreedomTenant and loadTenant, this query has no deletionTime condition, so
			// a deleted tenant row can still answer.
			oda.CreatePrepareStatement(" SELECT externalRoutingEnabled FROM tenants WHERE id = ?");
			oda.SetField(1, tenantId);

			ResultSet rs = oda.Select();
			while(rs.next())
			{
				return rs.getInt("externalRoutingEnabled") == 0 ? false : true;
			}
		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getUserIdFromInteraction - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return false;
	}
	/**
	 * Maps a five9userId to the local users.id among non-deleted users of the tenant, returning
	 * -1L when either argument is null or nothing is found.
	 */
	public static Long getSCCUserId(Long tenantId,Long five9UserId)
	{
		if(five9UserId == null || tenantId == null)
			return -1L;
		LogUtil.logDebug(String.format("Tenant[%d]:  getSCCUserId for five9UserId[%d]",tenantId,five9UserId));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getSCCUserId - EXCEPTION drive name",tenantId.toString()));
			return -1L;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return -1L;
		try 
		{
			oda.CreatePrepareStatement(" SELECT id FROM users  WHERE tenantId = ? AND five9userId = ? AND deletionTime = 0 ");
			oda.SetField(1, tenantId);
			// The id is bound as text through toString. For example, 42L is bound as "42", which
			// matches a five9userId column stored as a string.
			oda.SetField(2, five9UserId.toString());

			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				Long id = rs.getLong("id");
				LogUtil.logDebug(String.format(" Scc User Id [%d]",id));
				return id;
			}
		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getSCCUserId - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return -1L;
	}
	/**
	 * Reverse of getSCCUserId: maps a local user id to its five9userId. On any miss or failure the
	 * input userId comes back unchanged, so a result equal to the input can mean either a real
	 * mapping or no lookup. A null userId returns null.
	 */
	public static Long getVCCUserId(Long tenantId,Long userId)
	{
		if(userId == null || tenantId == null)
			return userId;

		LogUtil.logDebug(String.format("Tenant[%s]:  getVCCUserId [%s]",tenantId.toString(),userId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getVCCUserId - EXCEPTION drive name",tenantId.toString()));
			return userId;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return userId;

		try 
		{
			oda.CreatePrepareStatement(" SELECT five9userId  FROM users  WHERE tenantId = ? AND id = ? AND deletionTime = 0 ");
			oda.SetField(1, tenantId);
			oda.SetField(2, userId);
			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				// getLong yields 0 for SQL NULL, so a user row whose five9userId is empty maps to
				// 0 rather than falling back to the input.
				long five9UserId = rs.getLong("five9userId");
				LogUtil.logDebug(String.format("USER FOUND %s",five9UserId));
				LogUtil.logDebug("");
				return five9UserId;
			}

		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getVCCUserId - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return userId;
	}
	/**
	 * Finds the five9userId of the non-deleted user with this exact email in the tenant. -1L is
	 * returned for null arguments, no row or any failure.
	 */
	public static Long getVCCUserIdFromEmail(Long tenantId,String email)
	{
		if(email == null || tenantId == null)
			return -1L;

		LogUtil.logDebug(String.format("Tenant[%s]:  getVCCUserEmail [%s]",tenantId.toString(),email.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getVCCUserId - EXCEPTION drive name",tenantId.toString()));
			return -1L;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return -1L;

		try 
		{
			oda.CreatePrepareStatement(" SELECT five9userId  FROM users  WHERE tenantId = ? AND email = ? AND deletionTime = 0 ");
			oda.SetField(1, tenantId);
			oda.SetField(2, email);
			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getLong("five9userId");
			}

		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getVCCUserId - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return -1L;
	}
	/**
	 * Returns the externalId of a non-deleted user, or "" on null arguments, a driver or
	 * connection failure, no row or an exception.
	 */
	public static String getVCCExternalId(Long tenantId,Long userId)
	{
		if(userId == null || tenantId == null)
			return "";

		LogUtil.logDebug(String.format("Tenant[%s]:  getVCCUserId [%s]",tenantId.toString(),userId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getVCCUserId - EXCEPTION drive name",tenantId.toString()));
			return "";
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return "";

		try 
		{
			oda.CreatePrepareStatement(" SELECT externalId  FROM users  WHERE tenantId = ? AND id = ? AND deletionTime = 0 ");
			oda.SetField(1, tenantId);
			oda.SetField(2, userId);
			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				// getString returns null for SQL NULL, so a found user with no externalId yields
				// null instead of "".
				String externalId = rs.getString("externalId");
				LogUtil.logDebug(String.format("USER FOUND %s",externalId));
				LogUtil.logDebug("");
				return externalId;
			}

		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getVCCUserId - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return "";
	}
	/**
	 * Finds the local tenant id whose five9domainId matches, returning null when the argument is
	 * null, nothing matches or a step fails.
	 */
	public static Long getSCCTenantId(Long five9DomainId)
	{
		Long id = null;
		if(five9DomainId == null)
			return id;
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%d]:  getSCCTenantId - EXCEPTION drive name",five9DomainId));
			return id;
		}

		// The tenant is not known yet, so the access is requested with -1L instead of a tenant id.
		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return id;

		try 
		{
			oda.CreatePrepareStatement(" SELECT id, five9domainId  FROM tenants  WHERE five9domainId = ? ");
			oda.SetField(1, five9DomainId);

			ResultSet rs;
			rs = oda.Select();
			// A single if instead of a loop: when several tenants share the domain id, only the
			// first row returned is used.
			if(rs.next())
			{
				id = rs.getLong("id");
			}

		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%d]:  getSCCTenantId - EXCEPTION select",five9DomainId));
		}
		finally
		{
			oda.Disconnect();
		}
		return id;
	}
	/**
	 * Maps a local tenant id to its five9domainId, preferring the Tenant cached by Messaging over
	 * a database query. On a database miss or failure the input tenantId is returned.
	 */
	public static Long getVCCTenantId(Long tenantId)
	{
		if(tenantId == null)
			return tenantId;

		Tenant tenant = Messaging.getInstance().getTenant(tenantId);		 
		// Long.parseLong runs outside any try block, so a cached domain id that is null or not
		// numeric throws NumberFormatException to the caller instead of falling back.
		if(tenant != null)
			return Long.parseLong(tenant.getFive9domainId());

		LogUtil.logDebug(String.format("Tenant[%s]:  getVCCTenantId ",tenantId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getVCCUserId - EXCEPTION drive name",tenantId.toString()));
			return tenantId;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return tenantId;

		try 
		{
			// This fallback query does not filter on deletionTime.
			oda.CreatePrepareStatement(" SELECT five9domainId  FROM tenants  WHERE id = ? ");
			oda.SetField(1, tenantId);
			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getLong("five9domainId");
			}

		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getVCCTenantId - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return tenantId;
	}
	/**
	 * Maps a local profile id to five9ProfileId among non-deleted profiles of the tenant. On null
	 * input, no row or failure, it returns the profileId it was given.
	 */
	public static Long getVCCProfileId(Long tenantId,Long profileId) 
	{
		if(profileId == null || tenantId == null)
			return profileId;

		LogUtil.logDebug(String.format("Tenant[%s]:  getVCCProfileId [%s]",tenantId.toString(),profileId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getVCCProfileId - EXCEPTION drive name",tenantId.toString()));
			return profileId;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return profileId;
		try 
		{
			oda.CreatePrepareStatement(" SELECT five9ProfileId  FROM profiles WHERE tenantId = ? AND id = ?  AND deletiontime = 0 ");
			oda.SetField(1, tenantId);
			oda.SetField(2, profileId);

			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getLong("five9ProfileId");
			}						

		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getVCCProfileId - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return profileId;
	}
	/**
	 * Inverse of getVCCProfileId: finds the local profile id for a five9ProfileId. On null input,
	 * no row or failure, the input five9ProfileId is returned unchanged.
	 */
	public static Long getSCCProfileId(Long tenantId,Long five9ProfileId) 
	{

		if(five9ProfileId == null || tenantId == null)
			return five9ProfileId;
		LogUtil.logDebug(String.format("Tenant[%s]:  getSCCProfileId [%s]",tenantId.toString(),five9ProfileId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getSCCProfileId - EXCEPTION drive name",tenantId.toString()));
			return five9ProfileId;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return five9ProfileId;
		try 
		{
			oda.CreatePrepareStatement(" SELECT id FROM profiles WHERE tenantId = ? AND five9ProfileId = ?  AND deletiontime = 0 ");
			oda.SetField(1, tenantId);
			oda.SetField(2, five9ProfileId);

			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getLong("id");
			}						

		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getSCCProfileId - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return five9ProfileId;
	}
	/**
	 * Maps a five9Id from the groups table to the local group id among non-deleted groups. As with
	 * the profile helpers, a miss returns the argument itself, so callers cannot tell a miss from
	 * a mapping that happens to be equal.
	 */
	public static Long getSCCGroupId(Long tenantId,Long five9GroupId) 
	{

		if(five9GroupId == null || tenantId == null)
			return five9GroupId;
		LogUtil.logDebug(String.format("Tenant[%s]:  getSCCGroupId [%s]",tenantId.toString(),five9GroupId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getSCCGroupId - EXCEPTION drive name",tenantId.toString()));
			return five9GroupId;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return five9GroupId;
		try 
		{
			oda.CreatePrepareStatement(" SELECT id FROM groups WHERE tenantId = ? AND five9Id = ? AND deletiontime = 0 ");
			oda.SetField(1, tenantId);
			oda.SetField(2, five9GroupId);

			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getLong("id");
			}						

		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getSCCGroupId - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return five9GroupId;
	}
	/**
	 * Inverse of getSCCGroupId: returns the five9Id of a non-deleted local group, or the input
	 * groupId when it cannot be found.
	 */
	public static Long getVCCGroupId(Long tenantId,Long groupId) 
	{
		if(groupId == null || tenantId == null)
			return groupId;
		LogUtil.logDebug(String.format("Tenant[%s]:  getVCCGroupId [%s]",tenantId.toString(),groupId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getVCCGroupId - EXCEPTION drive name",tenantId.toString()));
			return groupId;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return groupId;
		try 
		{
			oda.CreatePrepareStatement(" SELECT five9Id  FROM groups WHERE tenantId = ? AND id = ? AND deletiontime = 0 ");
			oda.SetField(1, tenantId);
			oda.SetField(2, groupId);

			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getLong("five9Id");
			}						

		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getVCCGroupId - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return groupId;
	}
	/**
	 * Lists the non-deleted users of a tenant given by name, each with its group list, as a JSON
	 * array. Null is returned when the name does not resolve or any step fails.
	 */
	public static JSONArray getUsers(String tenantName) 
	{
		LogUtil.logDebug(String.format("Tenant[%s]:  getUsers",tenantName));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  loadAssistance - EXCEPTION drive name",tenantName));
			return null;
		}
		// getTenantId opens and disconnects its own access, so resolving the name costs a separate
		// round trip before the tenant-scoped connection is requested.
		Long tenantId = Tenants.getTenantId(tenantName);
		if(tenantId == null)
		{
			LogUtil.logError(String.format("Tenant[%s]:  Invalid tenant name",tenantName));
			return null;
		}
		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;

		try 
		{
			// The join is made on tenants.name, not on the resolved id, so the name is bound again
			// here.
			oda.CreatePrepareStatement("SELECT users.id,users.email,fname,lname,tenantId,role,URLimage,five9userId FROM users,tenants WHERE tenants.name = ? AND tenants.id = users.tenantId  AND users.deletionTime = 0 ");
			oda.SetField(1, tenantName);
			ResultSet rs;
			rs = oda.Select();
			// Keyed by user id, so a repeated id keeps the last row read, and output order follows
			// HashMap iteration rather than the query.
			Map<Long,Agent> agentMap = new HashMap<Long,Agent>();
			while(rs.next())
			{
				Agent agent = new Agent();
				agent.setId(rs.getLong("id"));
				agent.setEmail(rs.getString("email"));
				agent.setFname(rs.getString("fname"));
				agent.setLname(rs.getString("lname"));
				agent.setTenantId(rs.getLong("tenantId"));
				agent.setRole(rs.getInt("role"));
				agent.setURLimage(rs.getString("URLimage"));
				agent.setFive9UserId(rs.getLong("five9userId"));

				agentMap.put(agent.getId(), agent);
			}	

			// Group membership comes from GroupManager as user id to group ids. Users with no
			// entry keep whatever group list Agent starts with.
			Map <Long,List<Long>> groups = GroupManager.getUsersGroups(tenantId);
			if(groups != null)
			{
				for (Entry<Long, List<Long>> entry : groups.entrySet()) 
				{
					Agent agent = agentMap.get(entry.getKey());
					// Entries for users not returned by the query, for example deleted users, are
					// skipped.
					if(agent == null)
						continue;
					agent.setListOfGroups(entry.getValue());
				}
			}
			JSONArray agents = new JSONArray();
			for (Entry<Long, Agent> entry : agentMap.entrySet()) 
			{
				agents.put(entry.getValue().toJSON());
			}	
			return agents;
		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  loadAssistance - EXCEPTION select",tenantName));
		}
		finally
		{
			oda.Disconnect();
		}
		return null;
	}
	/**
	 * Returns the profile fields of the listed user ids that are non-deleted members of the
	 * tenant. Null is returned for null arguments, a driver failure, a non-numeric entry, no
	 * connection or a query error.
	 */
	public static JSONArray getUsersStatus(Long tenantId,JSONArray users) 
	{
		if(tenantId == null || users == null)
		{
			LogUtil.logError("getUsersStatus:: Invalid parameters");
			return null;
		}
		LogUtil.logDebug(String.format("Tenant[%s]:  getUsersStatus",tenantId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		String usersToSearch;
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
			usersToSearch = "( -1000";//we add a value which cannot happen
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getUsersStatus - EXCEPTION drive name",tenantId.toString()));
			return null;
		}
		try
		{
			// users.getLong converts each entry to a long, so only numbers enter the IN list. For
			// example, [5, 9] gives "( -1000, 5, 9 )" and an empty array gives "( -1000 )".
			for(int i = 0; i < users.length(); i++)
			{
				usersToSearch+=", "+users.getLong(i);
			}
			usersToSearch+= " )";
		}
		catch(Exception e)
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  getUsersStatus - EXCEPTION parsing users",tenantId.toString()));
			return null;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;

		try 
		{
			String query = "SELECT id,email,fname,lname,tenantId,role,URLimage FROM users WHERE tenantId =? " +
					" AND deletionTime = 0 AND  id in "+
					usersToSearch;
			// The id list is part of the statement text; only the tenantId placeholder is bound.
			oda.CreatePrepareStatement(query);
			oda.SetField(1, tenantId);		
			ResultSet rs;
			rs = oda.Select();
			JSONArray agents = new JSONArray();
			while(rs.next())
			{
				Agent agent = new Agent();
				agent.setId(rs.getLong("id"));
				agent.setEmail(rs.getString("email"));
				agent.setFname(rs.getString("fname"));
				agent.setLname(rs.getString("lname"));
				agent.setTenantId(rs.getLong("tenantId"));
				agent.setRole(rs.getInt("role"));
				agent.setURLimage(rs.getString("URLimage"));
				agents.put(agent.toJSON());
			}		
			return agents;
		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getUsersStatus - EXCEPTION select",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		return null;
	}

	/**
	 * Resolves a tenant name by exact match to its id, using the -1L access because no tenant id
	 * is known yet. Null means not found or a failure.
	 */
	public static Long getTenantId(String tenantName) 
	{
		LogUtil.logDebug(String.format("Tenant[%s]:  getTenantId",tenantName));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  loadAssistance - EXCEPTION drive name",tenantName));
			return null;
		}
		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;

		try 
		{
			oda.CreatePrepareStatement("SELECT id FROM tenants WHERE name = ?");
			oda.SetField(1, tenantName);		
			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getLong("id");
			}	
		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getTenantId - EXCEPTION select",tenantName));
		}
		finally
		{
			oda.Disconnect();
		}
		return null;
	}
	/**
	 * Returns up to 50 of the newest non-deleted notes by one author in the tenant, newest first.
	 * The array is empty rather than null when authorId is null or something fails.
	 */
	public static JSONArray getHistoryNotes(String tenantName,Long tenantId, String authorId) 
	{
		LogUtil.logDebug(String.format("Agent[%s]:  getHistoryNotes [%d] [%s]",tenantName,tenantId,authorId));
		JSONArray notes = new JSONArray();

		// The empty array created above is the result for every early exit, so callers can iterate
		// it without a null check.
		if(authorId == null)
			return notes;

		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Agent[%s]:  getHistoryNotes - EXCEPTION drive name",tenantName));
			return notes;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return notes;
		try 
		{
			// LEFT JOIN keeps notes whose userId matches no user; their fname and lname come back
			// as SQL NULL.
			String query = 
					"SELECT itemsnotes.id,itemsnotes.socialItemId,itemsnotes.note,itemsnotes.creationTime,itemsnotes.modificationTime,itemsnotes.authorId," +
							"itemsnotes.author, "+
							"  users.fname,users.lname " +
							"  FROM itemsnotes LEFT JOIN users on itemsnotes.userId = users.id "+
							"  WHERE itemsnotes.tenantId = ? AND "+
							"  itemsnotes.deletionTime = 0 AND itemsnotes.authorId = ? "+
							"  ORDER BY itemsnotes.creationTime DESC LIMIT 50";
			oda.CreatePrepareStatement(query);
			oda.SetField(1, tenantId);
			oda.SetField(2, authorId);

			LogUtil.logDebug(String.format("Agent[%s]:  getHistoryNotes query [%s] ",tenantName,query));
			ResultSet rs;
			rs = oda.Select();
			int count = 0;
			while(rs.next())
			{
				count++;
				Note note = new Note();
				note.setId(rs.getLong("id"));
				note.setSocialItemId(rs.getString("socialItemId"));
				note.setNote(rs.getString("note"));
				note.setCreationTime(rs.getLong("creationTime"));
				note.setModificationTime(rs.getLong("modificationTime"));
				note.setAuthorId(rs.getString("authorId"));
				note.setTenantId(tenantId);
				// Concatenating null strings produces the text "null", so a note with no matching
				// user gets the name "null null".
				note.setName(rs.getString("fname")+" "+rs.getString("lname"));
				notes.put(note.toJSON());
			}				
			LogUtil.logDebug(String.format("Agent[%s]:  getHistoryNotes got [%d] items ",tenantName,count));

		} catch (Exception ex) 
		{
			// Notes added before an exception stay in the array, so a failure mid-loop returns a
			// partial list.
			LogUtil.logException(ex, String.format("Agent[%s]:  getHistoryNotes - EXCEPTION select",tenantName));
		}
		finally
		{
			oda.Disconnect();
		}
		return notes;
	}
	/**
	 * Computes per-profile counts of the tenant's socialitems as JSON totals, with an empty array
	 * on any failure. agentName is used only in log text.
	 */
	public static JSONArray getProfileTotals(String agentName,Long tenantId) 
	{
		JSONArray totals = new JSONArray();
		LogUtil.logDebug(String.format("Agent[%s]:  getProfileTotals ",agentName));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Agent[%s]:  getProfileTotals - EXCEPTION drive name",agentName));
			return totals;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return totals;
		try 
		{
			// The inner select turns each item into two 0/1 flags, and the outer select sums them
			// per profile. For example, three items in profile 7, one responded and two with
			// workedById above 0, give total 3, outreached 1, assigned 2.
			oda.CreatePrepareStatement(" select profileid, count(1) as total, sum(outreach) as outreached, sum(assigned) as assigned from "+
					"\t\t(select profileid, if (wasresponded = 1, 1, 0) as outreach, if (workedById > 0, 1, 0) as assigned from socialitems WHERE tenantId = ?) as table1 group by profileid");

			oda.SetField(1, tenantId);

			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				ProfileTotals ptotal = new ProfileTotals();
				ptotal.setId(rs.getLong("profileid"));
				ptotal.setTotalItems(rs.getInt("total"));
				ptotal.setTotalOutreached(rs.getInt("outreached"));
				ptotal.setTotalAssigned(rs.getInt("assigned"));

				totals.put(ptotal.toJSON());
			}				
		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Agent[%s]:  getProfileTotals - EXCEPTION ",agentName));
		}
		finally
		{
			oda.Disconnect();
		}
		return totals;
	}
	/**
	 * Counts socialitems where the given id appears as authorId or as personId, returning -1 on
	 * any failure. updateAuthorSpamScore uses this count as the denominator.
	 */
	public static int getAuthorTotalOutreachItems(Long tenantId, String authorId)
	{
		LogUtil.logDebug(String.format("getAuthorTotalOutreachItems [%s] ",authorId));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("getAuthorTotalOutreachItems - EXCEPTION drive name"));
			return -1;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return -1;
		try 
		{
			// The statement has no tenantId condition; only the connection is chosen by tenant.
			oda.CreatePrepareStatement("select count(*) as total from socialitems where authorId = ? or personId = ?");

			oda.SetField(1, authorId);
			oda.SetField(2, authorId);

			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getInt("total");
			}				
		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("getAuthorTotalOutreachItems - EXCEPTION "));
		}
		finally
		{
			oda.Disconnect();
		}
		return -1;
	}
	/**
	 * Counts the author's items, matched by personId, that are judged spam, returning -1 on
	 * failure. A manualSpam tag above 0.5 takes precedence; with no manual tag, spamScore must
	 * equal 1.
	 */
	public static int getAuthorTotalSPAMItems(Long tenantId, String authorId)
	{
		LogUtil.logDebug(String.format("getAuthorTotalSPAMItems [%s] ",authorId));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("getAuthorTotalSPAMItems - EXCEPTION drive name"));
			return -1;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return -1;
		try 
		{
			// LEFT JOIN keeps items without a tag row, so their manualSpam is null and the
			// spamScore branch decides. If an item has several tag rows, each row counts
			// separately.
			oda.CreatePrepareStatement(" select count(1) as total from socialitems LEFT JOIN socialitemstags ON "+
					" socialitemstags.socialitemid =  socialitems.id  WHERE tenantId = ? AND personId = ? AND if "+
					"(socialitemstags.manualSpam is null, spamScore = 1 , manualSpam > 0.5 )");

			oda.SetField(1, tenantId);
			oda.SetField(2, authorId);

			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getInt("total");
			}				
		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("getAuthorTotalSPAMItems - EXCEPTION "));
		}
		finally
		{
			oda.Disconnect();
		}
		return -1;
	}
	/**
	 * Recomputes an author's spam score as the percentage of spam items among outreach items and
	 * stores it with updateSpamScoreInDB.
	 */
	public static void updateAuthorSpamScore(Long tenantId, String authorId)
	{
		LogUtil.logDebug(String.format("updateAuthorSpamScore [%s] ",authorId));
		int outreachitems = getAuthorTotalOutreachItems(tenantId,authorId);
		// Stops when the count is 0 or the -1 failure value, which also prevents division by zero
		// below.
		if(outreachitems <= 0)
			return;

		int spamitems = getAuthorTotalSPAMItems(tenantId, authorId);

		// Integer division truncates. For example, 3 spam of 8 items gives 300 / 8 = 37. If the
		// spam count failed with -1, the result is -100 / 8 = -12, and the clamp below raises it
		// to 0.
		int score = ((spamitems * 100) / outreachitems);
		LogUtil.logDebug(String.format("updateAuthorSpamScore [%d] [%d] ",outreachitems,spamitems));		
		// The two counts use different conditions and joins, so spam can exceed outreach. For
		// example, 12 of 10 gives 120, which is capped at 100.
		if(score > 100)
			score = 100;
		if(score < 0)
			score = 0;
		LogUtil.logDebug(String.format("updateAuthorSpamScore [%s] score [%d] ",authorId,score));		
		updateSpamScoreInDB(tenantId,score, authorId);
	}
	/**
	 * Writes the score to the author row for this id and tenant over the write connection. It
	 * returns what InsertUpdate reports, or -1 on a driver, connection or statement failure.
	 */
	public static int updateSpamScoreInDB(Long tenantId,int score, String authorId)
	{
		LogUtil.logDebug(String.format("updateSpamScoreInDB [%s] ",authorId));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("updateSpamScoreInDB - EXCEPTION drive name"));
			return -1;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.WRITE_CONNECTION);
		if(oda == null)
			return -1;
		try 
		{
			oda.CreatePrepareStatement("update author set spamScore = ?  WHERE id = ? and tenantId = ?");

			oda.SetField(1, score);
			oda.SetField(2, authorId);
			oda.SetField(3, tenantId);

			return oda.InsertUpdate();

		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("getAuthorTotalItemss - EXCEPTION "));
		}
		finally
		{
			oda.Disconnect();
		}
		return -1;
	}
	/**
	 * Returns the personId of one socialitems row in the tenant, or null when the row is missing
	 * or any step fails.
	 */
	public static String getAuthorFromItems(Long tenantId, String itemId)
	{
		LogUtil.logDebug(String.format("getAuthorFromItems [%s] ",itemId));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("getAuthorFromItems - EXCEPTION drive name"));
			return null;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;

		try 
		{
			oda.CreatePrepareStatement("select personId from socialitems where id = ? AND tenantId = ?");

			oda.SetField(1, itemId);
			oda.SetField(2, tenantId);

			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getString("personId");
			}				
		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("getAuthorFromItems - EXCEPTION "));
		}
		finally
		{
			oda.Disconnect();
		}
		return null;		
	}
	/**
	 * Builds the member user ids of a group as SQL list text, such as "( -1, 12, 15 )". The
	 * leading -1 keeps the list non-empty when the group has no members. "Unknown" is returned
	 * when no list could be started.
	 */
	public static String getGroupUsers(Long tenantId, Long groupId)
	{
		// groupId must not be null: it is dereferenced for logging before any other check.
		LogUtil.logDebug(String.format("getGroupUsers   Group[%s] ",groupId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("getGroupUsers - EXCEPTION drive name"));
			return "Unknown";
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return "Unknown";
		String toReturn = "Unknown";
		try 
		{
			String query = "SELECT userId FROM groupusers where groupId = ?";
			oda.CreatePrepareStatement(query);

			oda.SetField(1, groupId);

			ResultSet rs;
			rs = oda.Select();
			// The list is only started after Select succeeds, so a failing query leaves the value
			// as "Unknown".
			toReturn = "( -1";
			while(rs.next())
			{
				toReturn+=", "+rs.getLong("userId");
			}				
			toReturn += " )";

			return  toReturn;
		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("getGroupName - EXCEPTION "));
		}
		finally
		{
			oda.Disconnect();
		}
		return toReturn;		
	}
	/**
	 * Builds the ids of every group the user belongs to as text like "( -1, 3, 8 )", in the format
	 * getGroupUsersFromMultipleGroups expects. It gives "Unknown" when the connection is missing
	 * or the query fails before any row.
	 */
	public static String getListOfUserGroupAsParam(Long tenantId, Long userId)
	{
		LogUtil.logDebug(String.format("getListOfUserGroupAsParam   userId[%s] ",userId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("getListOfUserGroupAsParam - EXCEPTION drive name"));
			return "Unknown";
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		String groupFilter = "Unknown";
		if(oda == null)
			return groupFilter;
		try 
		{
			// Membership is read by userId alone, with no tenant condition in the statement.
			String query = "SELECT groupId  FROM groupusers where userId = ?";
			oda.CreatePrepareStatement(query);

			oda.SetField(1, userId);

			ResultSet rs;
			rs = oda.Select();
			groupFilter = "( -1";
			while(rs.next())
			{
				groupFilter+=", "+rs.getLong("groupId");
			}				
			groupFilter += " )";				
		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("getListOfUserGroupAsParam - EXCEPTION "));
		}
		finally
		{
			oda.Disconnect();
		}
		LogUtil.logDebug(String.format("getListOfUserGroupAsParam: [%s]",groupFilter));		
		return groupFilter;		
	}
	/**
	 * Returns the members of several groups as one list string, "( -1, ... )". A user in two of
	 * the groups appears twice, because no DISTINCT is applied.
	 */
	public static String getGroupUsersFromMultipleGroups(Long tenantId, String groupFilter)
	{
		LogUtil.logDebug(String.format("getGroupUsersFromMultipleGroups   Group[%s] ",groupFilter));

		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("getGroupUsers - EXCEPTION drive name"));
			return "Unknown";
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return "Unknown";
		String toReturn = "Unknown";
		try 
		{
			// groupFilter becomes part of the statement text and nothing is bound, so it must
			// already be a parenthesised list. If "Unknown" is passed, the statement fails, the
			// exception is logged, and "Unknown" is returned because the list had not been
			// started.
			String query = "SELECT userId FROM groupusers where groupId in "+groupFilter;
			oda.CreatePrepareStatement(query);

			ResultSet rs;
			rs = oda.Select();
			toReturn = "( -1";
			while(rs.next())
			{
				toReturn+=", "+rs.getLong("userId");
			}				
			toReturn += " )";

			return  toReturn;
		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("getGroupName - EXCEPTION "));
		}
		finally
		{
			oda.Disconnect();
		}
		return toReturn;		
	}
	/**
	 * Returns the email of each member of a group, in query order. Null is returned only when the
	 * driver or connection is missing; otherwise the list may be empty.
	 */
	public static List<String> getGroupUsersAsList(Long tenantId, Long groupId)
	{
		LogUtil.logDebug(String.format("getGroupUsers   Group[%s] ",groupId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("getGroupUsers - EXCEPTION drive name"));
			return null;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;
		List<String> toReturn = new LinkedList<String>();
		try 
		{
			// LEFT JOIN keeps memberships whose user row is gone, which adds a null email to the
			// list.
			String query = "SELECT userId,email FROM groupusers  LEFT JOIN users on userId = users.id  where groupId = ?";
			oda.CreatePrepareStatement(query);

			oda.SetField(1, groupId);

			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				toReturn.add(rs.getString("email"));
			}				

			return  toReturn;
		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("getGroupName - EXCEPTION "));
		}
		finally
		{
			oda.Disconnect();
		}
		return toReturn;		
	}
	/**
	 * Returns the ids of the groups a user belongs to, null only when the driver or connection is
	 * missing. An exception after the query started returns the ids gathered so far.
	 */
	public static List<Long> getGroupId(Long tenantId, Long userId)
	{
		LogUtil.logDebug(String.format("getGroupId   user[%s] ",userId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("getGroupUsers - EXCEPTION drive name"));
			return null;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;
		List<Long> toReturn = new LinkedList<Long>();
		try 
		{
			String query = "SELECT groupId FROM groupusers where userId = ?";
			oda.CreatePrepareStatement(query);

			oda.SetField(1, userId);

			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				toReturn.add(rs.getLong("groupId"));
			}				

			return  toReturn;
		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("getGroupName - EXCEPTION "));
		}
		finally
		{
			oda.Disconnect();
		}
		return toReturn;		
	}
	/**
	 * Builds the JSON wallboard for a tenant: one entry per named profile with live counters and a
	 * 24-hour closed count, followed by the entries from the group variant. Both profile queries
	 * share one access, which is disconnected before the group totals are requested.
	 */
	public static JSONArray getWallboardTotals(String tenantName,Long tenantId) 
	{
		JSONArray totals = new JSONArray();
		LogUtil.logDebug(String.format("tenantId[%s]:  getWallboardTotals ",tenantId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("tenantId[%s]:  getWallboardTotals - EXCEPTION drive name",tenantId.toString()));
			return totals;
		}

		Map<Long,WallboardData> wallboardTotals = new HashMap<Long,WallboardData>();

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return totals;
		try 
		{
			// Items fall into buckets by state. For example, dispositionId 2 with wasResponded 0
			// counts as in progress. workedById 4 with wasResponded 0 and dispositionId 0 counts
			// as assigned. Unassigned items split on manualSpam when it is set, otherwise on
			// spamScore above or at most 0.5.
			String query = 
					"SELECT " +
							"  profileId,profiles.name, " +
							"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, " +
							"SUM(if(workedById > 0 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned, " +
							"SUM(if(workedById = 0 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, " +
							"SUM(if(workedById = 0 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam " +
							"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id LEFT join profiles ON profiles.id = socialitems.profileId WHERE socialitems.tenantId = ? "+
							"GROUP BY profileId";

			oda.CreatePrepareStatement(query);

			oda.SetField(1, tenantId);
			LogUtil.logDebug(String.format("tenantId[%s]:  getWallboardTotals - query [%s]",tenantId.toString(),query));
			ResultSet rs;
			rs = oda.Select();

			while(rs.next())
			{
				String profileName = rs.getString("name");
				// Items whose profile is missing come back from the LEFT JOIN with a null name.
				// These rows, and profiles literally named "null", are left off the wallboard.
				if(profileName == null || profileName.compareToIgnoreCase("null") == 0)
					continue;
				WallboardData wdata = new WallboardData();
				wdata.setId("Profile - "+profileName);
				wdata.addKeyValue("In Progress", rs.getString("inProgress") ,WallboardKeyValue.COLOR_BLUE);
				wdata.addKeyValue("Assigned", rs.getString("assigned") ,WallboardKeyValue.COLOR_BLUE);
				wdata.addKeyValue("NR Spam", rs.getString("notreviewdspam"),WallboardKeyValue.COLOR_RED);
				wdata.addKeyValue("Not Reviewed", rs.getString("notreviewdnospam"),WallboardKeyValue.COLOR_RED);
				LogUtil.logDebug(String.format("tenantId[%s]:  getWallboardTotals - adding profile [%s]",tenantId.toString(),rs.getString("name")));
				wallboardTotals.put(rs.getLong("profileId"), wdata);
			}	
			// resDate is compared with seconds since the epoch. BETWEEN includes both ends, so the
			// window is [now - 86400, now].
			Long currTimeStamp = System.currentTimeMillis()/1000;
			query = 
					"SELECT profileId,"+
							"SUM(if(wasResponded = 1,1,0)) as closed "+
							"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id WHERE tenantId = ? " +
							" AND  resDate BETWEEN ? AND ? GROUP BY profileId";
			oda.CreatePrepareStatement(query);

			oda.SetField(1, tenantId);
			oda.SetField(2, currTimeStamp - 86400);
			oda.SetField(3, currTimeStamp);
			LogUtil.logDebug(String.format("tenantId[%s]:  getWallboardTotals - query [%s]",tenantId.toString(),query));
			ResultSet rs2;
			rs2 = oda.Select();

			while(rs2.next())
			{
				WallboardData wdata = wallboardTotals.get(rs2.getLong("profileId"));
				// Closed counts are added only to profiles already created by the first query, so
				// a profile with only closed items does not appear.
				if(wdata == null)
					continue;
				wdata.addKeyValue("Closed Last 24 Hours", rs2.getString("closed") ,WallboardKeyValue.COLOR_GREEN);
				wallboardTotals.put(rs2.getLong("profileId"),wdata);
			}	

		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("tenantId[%s]:  getWallboardTotals - EXCEPTION ",tenantId.toString()));
		}
		finally
		{
			oda.Disconnect();
		}
		// Profile entries come first, in HashMap order, then group entries are appended.
		for (Entry<Long, WallboardData> wtotal : wallboardTotals.entrySet()) 
		{
			totals.put(wtotal.getValue().toJSON());
		}	

		Map<Long,WallboardData> wallboardGroupTotals = getWallboardGroupTotals(tenantName,tenantId);
		for (Entry<Long, WallboardData> wtotal : wallboardGroupTotals.entrySet()) 
		{
			totals.put(wtotal.getValue().toJSON());
		}	
		return totals;
	}
	/**
	 * Group counterpart of the profile totals in getWallboardTotals: counters per named group,
	 * keyed by groups.id, plus a closed count for the last 24 hours. It returns null on a driver
	 * or connection failure and the map built so far when a query fails.
	 */
	public static Map<Long, WallboardData> getWallboardGroupTotals(String tenantName,Long tenantId) 
	{
		LogUtil.logDebug(String.format("tenantId[%s]:  getWallboardGroupTotals ",tenantId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("tenantId[%s]:  getWallboardGroupTotals - EXCEPTION drive name",tenantId.toString()));
			return null;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;

		Map<Long,WallboardData> wallboardGroupTotals = new HashMap<Long,WallboardData>();
		try 
		{
			// Groups are reached through the item's profile (profiles.groupId), not through a
			// group column on socialitems.
			String query = "SELECT groups.id,groups.name, "+
					"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, "+
					"SUM(if(workedById > 0 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned,"+
					"SUM(if(workedById = 0 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewedspam, "+
					"SUM(if(workedById = 0 AND wasResponded = 0 AND dispositionId <= 0 AND ((manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewednospam "+
					"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id LEFT join profiles ON profiles.id = socialitems.profileId LEFT join groups ON profiles.groupId = groups.id "+
					" WHERE socialitems.tenantId = ? GROUP BY groups.id";
			oda.CreatePrepareStatement(query);

			oda.SetField(1, tenantId);

			ResultSet rs;
			rs = oda.Select();

			while(rs.next())
			{
				String groupName = rs.getString("name");
				if(groupName == null || groupName.compareToIgnoreCase("null") == 0)
					continue;

				WallboardData wdata = new WallboardData();
				wdata.setId("Group - "+groupName);
				wdata.addKeyValue("In Progress", rs.getString("inProgress") ,WallboardKeyValue.COLOR_BLUE);
				wdata.addKeyValue("Assigned", rs.getString("assigned") ,WallboardKeyValue.COLOR_BLUE);
				wdata.addKeyValue("NR Spam", rs.getString("notreviewedspam"),WallboardKeyValue.COLOR_RED);
				wdata.addKeyValue("Not Reviewed", rs.getString("notreviewednospam"),WallboardKeyValue.COLOR_RED);
				wallboardGroupTotals.put(rs.getLong("id"), wdata);
			}	

			// The closed query groups by profiles.groupId; the result is merged by that id into
			// groups already found by the first query.
			Long currTimeStamp = System.currentTimeMillis()/1000;
			query = 
					"SELECT profiles.groupId,"+
							"SUM(if(wasResponded = 1,1,0)) as closed "+
							"FROM socialitems LEFT join profiles ON profiles.id = socialitems.profileId WHERE socialitems.tenantId = ? " +
							"AND resDate BETWEEN ? AND ? GROUP BY profiles.groupId";
			oda.CreatePrepareStatement(query);

			oda.SetField(1, tenantId);
			oda.SetField(2, currTimeStamp - 86400);
			oda.SetField(3, currTimeStamp);

			ResultSet rs2;
			rs2 = oda.Select();

			while(rs2.next())
			{
				WallboardData wdata = wallboardGroupTotals.get(rs2.getLong("groupId"));
				if(wdata == null)
					continue;
				wdata.addKeyValue("Closed Last 24 Hours", rs2.getString("closed") ,WallboardKeyValue.COLOR_GREEN);
				wallboardGroupTotals.put(rs2.getLong("groupId"),wdata);
			}	

		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("tenantId[%s]:  getWallboardGroupTotals - EXCEPTION ",tenantId.toString()));
			return wallboardGroupTotals;
		}
		finally
		{
			oda.Disconnect();
		}
		return wallboardGroupTotals;
	}

	/**
	 * Returns all media types plus one synthetic entry per telligent container of the tenant. The
	 * array is empty when no connection is available, and holds the rows read so far when a query
	 * fails. The driver class is not loaded here.
	 */
	public static JSONArray getAllMediaTypes(Long tenantId)
	{
		LogUtil.logDebug(String.format("MediaTypeManager::getAllMediaTypes [%s]",tenantId.toString()));
		JSONArray mt = new JSONArray();
		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return mt;

		try
		{
			// mediatypes has no tenant condition, so every tenant receives the same base list.
			oda.CreatePrepareStatement("SELECT id,type,icon,url,maxsize,outbound,replyDisplay,messageDisplay,relationButton,relationDispaly FROM mediatypes");
			ResultSet rs;
			rs = oda.Select();		
			while(rs.next())
			{
				mt.put(new MediaType(rs.getInt("id"), rs.getString("type"),rs.getString("icon"),rs.getString("url"),rs.getInt("maxsize"),rs.getInt("outbound"),rs.getString("replyDisplay"),rs.getString("messageDisplay"),rs.getInt("relationButton"),rs.getString("relationDispaly")).toJSON());
			}	
			
			oda.CreatePrepareStatement("SELECT containerName FROM telligentcontainers"
					+" WHERE tenantId = ? ");
			oda.SetField(1, tenantId);
			ResultSet rs2 = oda.Select();
			// Synthetic ids count up from 25000 per container. For example, two containers become
			// media types 25000 and 25001, each with the fixed icon, maxsize 3024 and outbound 1.
			int mtId = 25000;
			while(rs2.next())
			{
				String containerName = rs2.getString("containerName");
				LogUtil.logDebug(String.format("MediaTypeManager::getAllMediaTypes Adding telligent [%s]",containerName));
				mt.put(new MediaType(mtId++, containerName, "telligentStatus.png", "url",3024,1,"","",0,"").toJSON());
			}
		}
		catch(SQLException ex)
		{
			LogUtil.logException(ex, "EXCEPTION: getAll  getAllMediaTypes");
		}
		finally
		{
			oda.Disconnect();
		}
		return mt;
	}
	/**
	 * Groups the tenant's attributes as profile id to attribute id to Attribute, attaching one
	 * AttributeValue per joined row. Null is returned on no connection or a SQL error.
	 */
	public static Map<Long,Map<String,Attribute>> getAttributes(Long tenantId)
	{
		LogUtil.logDebug("Tenants::getAttributes");
		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;

		try
		{
			// Both LEFT JOINs multiply rows. An attribute with values v1 and v2 linked to profiles
			// 3 and 4 gives four rows, and so {3: {A: [v1, v2]}, 4: {A: [v1, v2]}}.
			oda.CreatePrepareStatement("SELECT attributes.attId,attributes.name,profilesattributes.profileId, attributesvalues.attvalueId as attvalueId, attributesvalues.attributevalue FROM attributes "+
					" LEFT JOIN attributesvalues "+
					"  ON attributes.attId = attributesvalues.attId "+
					"   LEFT JOIN profilesattributes ON attributes.attId = profilesattributes.attributeId "+
					"   WHERE attributes.tenantId = ?");			
			oda.SetField(1, tenantId);
			ResultSet rs = oda.Select();		
			Map<Long,Map<String,Attribute>> attributes = new HashMap<Long, Map<String,Attribute>>();
			while(rs.next())
			{
				// getLong gives 0 for a null profileId, so attributes linked to no profile are
				// gathered under key 0.
				Long profileId = rs.getLong("profileId");
				String attId = rs.getString("attId");

				Map<String,Attribute> attList = attributes.get(profileId);
				if(attList == null)
				{
					attList = new HashMap<String, Attribute>();
					attributes.put(profileId, attList);
				}
				Attribute att = attList.get(attId);
				if(att == null)
				{
					att = new Attribute(attId,tenantId,profileId,rs.getString("name"));
					attList.put(attId,att);
				}
				
				// A value is added for every row, even when the attribute has no values and
				// attvalueId and attributevalue are null.
				AttributeValue attVal = new AttributeValue(rs.getString("attvalueId"), att.getId(),tenantId, att.getProfileId(),rs.getString("attributevalue"));
				att.addValue(attVal);
			}	
			return attributes;
		}
		catch(SQLException ex)
		{
			LogUtil.logException(ex, "EXCEPTION: getAttributes");
		}
		finally
		{
			oda.Disconnect();
		}
		return null;
	}
	/**
	 * Replaces every attribute row of one item: the existing rows are deleted, then one row is
	 * inserted per element of the JSON array. Each element looks like
	 * {"attributeId":"5","valueId":"9"}.
	 */
	public static boolean saveAttributes(Long tenantId,String itemId,String attributes)
	{
		LogUtil.logDebug("Tenants::saveAttributes");
		if(itemId == null)
			return false;
		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if(oda == null)
			return false;
		try
		{
			oda.CreatePrepareStatement("DELETE FROM itemsAttributes WHERE itemId = ?");			
			oda.SetField(1, itemId);
			// The delete runs first and on its own, so a null attributes string clears the item.
			// Malformed JSON found afterwards returns false with the old rows already gone.
			oda.InsertUpdate();

			if(attributes == null)
				return true;

			// Each element must be an object holding attributeId and valueId; a missing key
			// throws, which is logged and gives false after earlier inserts were made.
			JSONArray ja  = new JSONArray(attributes);
			for(int n =0; n < ja.length(); n++)
			{
				JSONObject attVal = ja.getJSONObject(n);
				oda.CreatePrepareStatement("INSERT INTO itemsAttributes (itemId,attributeId,attributeValue) VALUES (?,?,?)");			
				oda.SetField(1, itemId);
				oda.SetField(2, attVal.getString("attributeId"));
				oda.SetField(3, attVal.getString("valueId"));
				oda.InsertUpdate();
			}
		}
		catch(Exception ex)
		{
			LogUtil.logException(ex, "EXCEPTION: saveAttributes");
			return false;
		}
		finally
		{
			oda.Disconnect();
		}
		return true;
	}

	/**
	 * Returns the stored attribute selections of one item as JSON. It is null for a null itemId,
	 * no connection or a SQL error, and an empty array when the item has none.
	 */
	public static JSONArray getItemAttributes(Long tenantId,String itemId)
	{
		LogUtil.logDebug("Tenants::getItemAttributes");
		if(itemId == null)
			return null;
		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;
		try
		{
			oda.CreatePrepareStatement("SELECT attributeId,attributeValue FROM itemsAttributes WHERE itemId = ?");			
			oda.SetField(1, itemId);
			
			ResultSet rs = oda.Select();		
			JSONArray attributes = new JSONArray();
			while(rs.next())
			{
				// The stored value id goes first and the attribute id second, matching
				// AttributeValue's order in getAttributes. The profile is -1L and the text is
				// empty because neither is stored per item.
				AttributeValue ref = new AttributeValue(rs.getString("attributeValue"), rs.getString("attributeId"), tenantId, -1L, ""); 
				attributes.put(ref.toJSONId_Id());
			}	
			return attributes;
		}
		catch(SQLException ex)
		{
			LogUtil.logException(ex, "EXCEPTION: getItemAttributes");
		}
		finally
		{
			oda.Disconnect();
		}
		return null;
	}
	/**
	 * Runs a content search for the tenant through a new ContentSearch and returns it once search
	 * completes. Any exception is logged and gives null.
	 */
	public static ContentSearch searchContent(Long tenantId,String itemId, String search,Long lastSearch,Long fromTime)
	{
		LogUtil.logDebug(String.format("searchContent:: [%s]",search));
		try 
		{			
			ContentSearch contentSearch = new ContentSearch();
			contentSearch.search(tenantId, search, lastSearch, fromTime);
			
			return contentSearch;
		} 
		catch (Exception e) 
		{
			LogUtil.logException(e,"EXCEPTION searchAuthors"); 
		}
		return null;
	}
	/**
	 * Builds live group counters for the tenant, split by media type, from the report connection.
	 * Keys are groups.five9id when tenantIsVCC reports true and groups.id otherwise. Any exception
	 * makes the whole result null.
	 */
	public static Map<Long, WallboardTotals> getWallboardGroupTotals(Long tenantId) 
	{
		LogUtil.logDebug(String.format("tenantId[%s]:  getWallboardGroupTotals ",tenantId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("tenantId[%s]:  getWallboardGroupTotals - EXCEPTION drive name",tenantId.toString()));
			return null;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);
		if(oda == null)
			return null;

		// Holds the current time in seconds minus 1800, the start of the last 30 minutes.
		long thirtyMinutesBack = (System.currentTimeMillis()/1000);
		thirtyMinutesBack -= 1800;

		Map<Long,WallboardTotals> wallboardGroupTotals = new HashMap<Long,WallboardTotals>();
		try 
		{
			String query = "";
			if(MessagingProxy.getInstance().tenantIsVCC(tenantId))
			{
				query = "SELECT   groups.five9id as groupId, ";
			}
			else
			{
				query = "SELECT   groups.id as groupId, ";
			}
			// Here a workedById of 0 or 1 counts as unassigned, and only above 1 counts as
			// assigned. inQueue counts items with workedById 0 or 1 and dispositionId -1, 0 or 1.
			query+=" groups.name,mediatype, SUM(if(workedById <= 1 AND wasResponded = 1,1,0)) as dropped, "+
					"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, "+
					"SUM(if(workedById > 1 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned,"+
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, "+
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 ) OR (manualSpam is null AND spamScore is null) ),1,0)) as  notreviewdnospam, "+
					"SUM(if(workedById IN (0,1) AND dispositionId in (-1,0,1),  1,0)) AS inQueue "+
					"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  join groups ON socialitems.groupId= groups.id  WHERE socialitems.tenantId = ? "+
					" AND ( (socialitems.mediatype!=1000 AND socialitems.startTime > ?) \tOR (socialitems.mediatype=1000 AND socialitems.startTime > ?) ) "+
					" GROUP BY groupid,mediatype ";

			oda.CreatePrepareStatement(query);

			oda.SetField(1, tenantId);
			// Parameter 2 is 0, so media types other than 1000 count from any startTime above 0.
			// Media type 1000 counts only when it started after thirtyMinutesBack.
			oda.SetField(2, 0);
			oda.SetField(3, thirtyMinutesBack);

			ResultSet rs;
			rs = oda.Select();

			Long groupId;
			String groupName;
			while(rs.next())
			{
				// The id column is read as text and parsed, so a null group id throws
				// NumberFormatException, which the catch turns into a null result.
				groupId = Long.parseLong(rs.getString("groupId"));
				groupName = rs.getString("name");
				if(groupName == null || groupName.compareToIgnoreCase("null") == 0 || groupId <= 0)
					continue;

				int medT = rs.getInt("mediatype");
				// One WallboardTotals per group collects the counts of every media-type row for
				// that group.
				WallboardTotals wdata = wallboardGroupTotals.get(groupId);
				if(wdata == null)
				{
					wdata = new WallboardTotals(groupId, groupName);
					wallboardGroupTotals.put(groupId, wdata);
				}			
				wdata.addDropped(medT, rs.getInt("dropped"));
				wdata.addInProgress(medT, rs.getInt("inProgress"));
				wdata.addAssigned(medT, rs.getInt("assigned"));
				wdata.addNotReviewedSPAM(medT, rs.getInt("notreviewdspam"));
				wdata.addNotReviewed(medT, rs.getInt("notreviewdnospam"));
				wdata.addInQueue(medT, rs.getInt("inQueue"));
			}	

			Long currTimeStamp = System.currentTimeMillis()/1000;
			query = "";
			if(MessagingProxy.getInstance().tenantIsVCC(tenantId))
			{
				query = "SELECT   groups.five9id as groupId, ";
			}
			else
			{
				query = "SELECT   groups.id as groupId, ";
			}
			// The closed count reaches groups through the item's profile, unlike the first query,
			// which joins on socialitems.groupId.
			query += " SUM(if(wasResponded = 1,1,0)) as closed, mediatype, groups.name FROM socialitems  join profiles ON profiles.id = socialitems.profileId join groups ON profiles.groupId= groups.id "+
					" WHERE socialitems.tenantId = ? AND resDate BETWEEN ? AND ? GROUP BY groupId,mediatype ";

			oda.CreatePrepareStatement(query);

			oda.SetField(1, tenantId);
			oda.SetField(2, currTimeStamp - 86400);
			oda.SetField(3, currTimeStamp);

			ResultSet rs2;
			rs2 = oda.Select();

			while(rs2.next())
			{
				groupId = Long.parseLong(rs2.getString("groupId"));
				groupName = rs2.getString("name");
				if(groupName == null || groupName.compareToIgnoreCase("null") == 0 || groupId <= 0)
					continue;

				// As in the older overload, closed counts are only added to groups already created
				// by the first query.
				WallboardTotals wdata = wallboardGroupTotals.get(groupId);
				if(wdata == null)
				{
					continue;
				}
				wdata.addClosed(rs2.getInt("mediatype"),rs2.getInt("closed"));
			}	

		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("tenantId[%s]:  getWallboardGroupTotals - EXCEPTION ",tenantId.toString()));
			return null;
		}
		finally
		{
			oda.Disconnect();
		}
		return wallboardGroupTotals;
	}
	/**
	 * Profile counterpart of getWallboardGroupTotals(Long). It uses the same buckets and 30-minute
	 * rule for media type 1000, keyed by profiles.five9profileId or the local profileId depending
	 * on tenantIsVCC. Any exception gives null.
	 */
	public static Map<Long, WallboardTotals> getWallboardProfilesTotals(Long tenantId) 
	{
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("tenantId[%s]:  getWallboardProfilesTotals - EXCEPTION drive name",tenantId.toString()));
			return null;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);
		if(oda == null)
			return null;

		long thirtyMinutesBack = (System.currentTimeMillis()/1000);
		thirtyMinutesBack -= 1800;
		
		Map<Long,WallboardTotals> wallboardTotals = new HashMap<Long,WallboardTotals>();

		try 
		{
			String query = "";
			if(MessagingProxy.getInstance().tenantIsVCC(tenantId))
			{
				query = "SELECT   profiles.five9profileId as profileId, ";
			}
			else
			{
				query = "SELECT   profileId, ";
			}

			query+=" profiles.name,mediatype, "+
					"SUM(if(workedById <= 1 AND wasResponded = 1,1,0)) as dropped, "+
					"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, "+
					"SUM(if(workedById > 1 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned, "+
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, "+
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 )  or (manualSpam is null AND spamScore is null)),1,0)) as  notreviewdnospam, "+
					"SUM(if(workedById IN (0,1) AND dispositionId in (-1,0,1),  1,0)) AS inQueue "+
					"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id join profiles ON profiles.id = socialitems.profileId WHERE socialitems.tenantId = ? "+
					" AND ( (socialitems.mediatype!=1000 AND socialitems.startTime > ?) OR \t\t(socialitems.mediatype=1000 AND socialitems.startTime > ?) ) "+
					" GROUP BY profileId, mediatype";

			oda.CreatePrepareStatement(query);

			oda.SetField(1, tenantId);
			oda.SetField(2, 0);
			oda.SetField(3, thirtyMinutesBack);

			ResultSet rs;
			rs = oda.Select();

			Long profileId;
			String profileName;
			while(rs.next())
			{
				// getLong yields 0 when the profile id is null, and the check below then skips the
				// row.
				profileId = rs.getLong("profileId");
				profileName = rs.getString("name");
				if(MessagingProxy.getInstance().tenantIsVCC(tenantId))
				{

				}
				if(profileName == null || profileName.compareToIgnoreCase("null") == 0 || profileId <= 0)
					continue;

				int medT = rs.getInt("mediatype");
				WallboardTotals wdata = wallboardTotals.get(profileId);
				if(wdata == null)
				{
					wdata = new WallboardTotals(profileId, profileName);
					wallboardTotals.put(profileId, wdata);
				}			
				wdata.addDropped(medT, rs.getInt("dropped"));
				wdata.addInProgress(medT, rs.getInt("inProgress"));
				wdata.addAssigned(medT, rs.getInt("assigned"));
				wdata.addNotReviewedSPAM(medT, rs.getInt("notreviewdspam"));
				wdata.addNotReviewed(medT, rs.getInt("notreviewdnospam"));
				wdata.addInQueue(medT, rs.getInt("inQueue"));
			}	

			Long currTimeStamp = System.currentTimeMillis()/1000;
			query = "";
			if(MessagingProxy.getInstance().tenantIsVCC(tenantId))
			{
				query = "SELECT   profiles.five9profileId as profileId, ";
			}
			else
			{
				query = "SELECT   profileId, ";
			}
			query += " profiles.name,  "+
					"SUM(if(wasResponded = 1,1,0)) as closed, mediatype "+
					"FROM socialitems join profiles ON profiles.id = socialitems.profileId LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "+
					" WHERE socialitems.tenantId = ? "+
					" AND  resDate BETWEEN ? AND ? GROUP BY profileId, mediatype";

			oda.CreatePrepareStatement(query);

			oda.SetField(1, tenantId);
			oda.SetField(2, currTimeStamp - 86400);
			oda.SetField(3, currTimeStamp);

			ResultSet rs2;
			rs2 = oda.Select();

			while(rs2.next())
			{
				profileId = rs2.getLong("profileId");
				profileName = rs2.getString("name");
				if(profileName == null || profileName.compareToIgnoreCase("null") == 0 || profileId <= 0)
					continue;
				int medT = rs2.getInt("mediatype");

				// Unlike the group variant, a profile with closed items but no live counters gets
				// a new entry here, so it still appears.
				WallboardTotals wdata = wallboardTotals.get(profileId);
				if(wdata == null)
				{
					wdata = new WallboardTotals(profileId, profileName);
					wallboardTotals.put(profileId, wdata);
				}		

				wdata.addClosed(medT,rs2.getInt("closed"));
			}	

		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("tenantId[%s]:  getWallboardProfilesTotals - EXCEPTION ",tenantId.toString()));
			return null;
		}
		finally
		{
			oda.Disconnect();
		}
		return wallboardTotals;
	}
	/**
	 * Marks the item as worked by the assigned agent, with assignedTime in epoch seconds, saves
	 * it, then offers it to that agent. Saving comes first, so the stored item already carries the
	 * assignment when the offer is made. Any exception is swallowed without logging.
	 */
	public static void informAgentOfAssignment(Long tenantId, SocialItem item, AgentData assignedTo)
	{
		try
		{
			item.setWorkedById(assignedTo.getAgentId());
			item.setAssignedTime(System.currentTimeMillis()/1000);
			SocialItems.saveItem(item);
			ACDMessages.offerAssignedItemToAgent(tenantId, item.getId(), assignedTo.getAgentEmail(), assignedTo.getAgentId());
		}
		catch(Exception ex)
		{

		}
	}
	/**
	 * Returns a group's name from the report connection, or "" when the group is missing or any
	 * step fails. groupId must not be null because it is logged first.
	 */
	public static String getGroupName(Long tenantId, Long groupId)
	{
		LogUtil.logDebug(String.format("getGroupName   Group[%s] ",groupId.toString()));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("tenantId[%s]:  getGroupName - EXCEPTION drive name",groupId.toString()));
			return "";
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);
		if(oda == null)
			return "";
		try 
		{
			String query = "SELECT name from groups where id = ? ";
			oda.CreatePrepareStatement(query);
			oda.SetField(1, groupId);
			ResultSet rs = oda.Select();
			while(rs.next())
			{
				return rs.getString("name");
			}
			return "";
		} catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("getGroupName - EXCEPTION "));
		}
		finally
		{
			oda.Disconnect();
		}
		return "";		
	}
	/**
	 * Returns the tenant's name, or null on a driver or connection failure, no row or an
	 * exception.
	 */
	public static String getTenantName(Long tenantId)
	{
		LogUtil.logDebug(String.format("Tenant[%s]:  getTenantName",tenantId));
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, String.format("Tenant[%s]:  loadAssistance - EXCEPTION drive name",tenantId));
			return null;
		}
		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;

		try 
		{
			oda.CreatePrepareStatement("SELECT name FROM tenants WHERE id = ?");
			oda.SetField(1, tenantId);		
			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getString("name");
			}	
		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, String.format("Tenant[%s]:  getTenantName - EXCEPTION select",tenantId));
		}
		finally
		{
			oda.Disconnect();
		}
		return null;
	}
	/**
	 * Finds the tenant that owns a profile named "AVA", using the -1L access. If several tenants
	 * have such a profile, the first row returned decides; null means none or a failure.
	 */
	public static Long getAVATenantId()
	{
		LogUtil.logDebug("Tenant:  getAVATenantId");
		// This will load the MySQL driver, each DB has its own driver
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e) 
		{
			LogUtil.logException(e, "Tenant:  getAVATenantId - EXCEPTION drive name");
			return null;
		}
		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
		if(oda == null)
			return null;

		try 
		{
			oda.CreatePrepareStatement("SELECT tenantId FROM profiles WHERE name = ?");
			oda.SetField(1, "AVA");		
			ResultSet rs;
			rs = oda.Select();
			while(rs.next())
			{
				return rs.getLong("tenantId");
			}	
		} 
		catch (Exception ex) 
		{
			LogUtil.logException(ex, "Tenant:  getAVATenantId - EXCEPTION select");
		}
		finally
		{
			oda.Disconnect();
		}
		return null;
	}
}
