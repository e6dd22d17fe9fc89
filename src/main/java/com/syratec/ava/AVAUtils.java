/*
 * Builds short human-readable diagnostic strings about a tenant, or about one agent of a tenant,
 * from read-only queries against that tenant's database. Most methods follow the same sequence:
 * turn the tenant name into an id (and, for agent methods, the agent into a user id), get a read
 * connection, prepare one query, bind the id as parameter 1, select, fold the rows into a string,
 * and disconnect in a finally block. The class keeps no fields, so each call works only on its own
 * locals and connection. When an id or a connection cannot be had, the fallback text is returned;
 * a failure after that returns whatever text was built so far, often an empty string.
 */
package com.syratec.ava;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;

import org.renbelio.im.Agents;
import org.renbelio.im.Tenants;

public class AVAUtils {

	/**
	 * Reports the tenant's web and freedom flags together with the current server of each resource
	 * of type 1, 2 or 7.
	 */
	public String getTenantInformation(String tenant) {

		LogUtil.logDebug("AVAUtils::getTenantInformation() Tenant: " + tenant);
		
		// The fallback is replaced by "" once a connection exists, so from then on an empty result
		// means no rows, or a failure before the first row.
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		// A null or non-positive id counts as an unknown tenant and returns before any connection
		// is requested.
		if (null == tenantId || tenantId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		// Returning here skips the try block, so Disconnect is never called on a null connection.
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			
			// The join to tenants repeats webEnabled and freedomEnabled on every resource row; the
			// IN list limits rows to types 1, 2 and 7, so each row sets one of the three prefixes
			// below.
			String query = " SELECT resource_type, current_server, webEnabled, freedomEnabled FROM tenant_resources tr " +
				"LEFT JOIN tenants t on t.id = tr.tenantId " +
				"WHERE tr.tenantId = ? AND resource_type in (1,2,7)  ";
		 
			LogUtil.logDebug("AVAUtils::getTenantInformation() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, tenantId);
				
			ResultSet rs = db.Select();
				
				
			String prefix = " -> ";
			// Both flags are overwritten on each row, so the last row's values are reported; with
			// no rows both stay 0.
			int webEnabled = 0, freedomEnabled = 0;
			
			while (rs.next()) {

				int resource_type = rs.getInt("resource_type");
				if (resource_type == 1 ) 	prefix = " AID ";
				if (resource_type == 2 ) 	prefix = " AC ";							
				if (resource_type == 7 ) 	prefix = " EP ";							
		
				webEnabled 		= rs.getInt("webEnabled");
				freedomEnabled  = rs.getInt("freedomEnabled");
				
				// Rows of type 1 on server s1 and type 7 on server s2 give " AID - s1 ||  EP - s2
				// || ".
				res +=  prefix + "- " + rs.getString("current_server") + " || ";
			}
			
			// The header is prepended only after the loop ends normally; with flags 1 and 0 the
			// example becomes "Web Enabled 1 Freedom Enabled 0 ||  AID - s1 ||  EP - s2 || ", and
			// with no rows it is "Web Enabled 0 Freedom Enabled 0 || ".
			res = "Web Enabled " + webEnabled + " Freedom Enabled " + freedomEnabled + " || " + res;
		} catch (Exception e) {
			// On an exception the method still returns the rows appended so far, without the
			// header.
			LogUtil.logException(e, "AVAUtils::getTenantInformation() - Exception: " + e.getMessage());
		} finally {
			// Runs on both the normal and the exception path, so the connection obtained above is
			// released either way.
			db.Disconnect();
		}
	
		return res;
	}
	
	/**
	 * Reports the tenant's ZooKeeper hosts and the data-center location whose zookeeper column
	 * holds the same text.
	 */
	public String getTenantZK(String tenant) {

		LogUtil.logDebug("AVAUtils::getTenantZK() Tenant: " + tenant);
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		if (null == tenantId || tenantId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			
			// The left join keeps the tenant row when no data center matches; location is then SQL
			// NULL and prints as "null".
			String query = " SELECT contactsZooKeeperHosts as zk, location as loc from tenants t " + 
					"left join vccdatacenterinfo v on t.contactsZooKeeperHosts = v.zookeeper " +
					"where t.id = ?  ";
		 
			LogUtil.logDebug("AVAUtils::getTenantZK() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, tenantId);
				
			ResultSet rs = db.Select();
				
			// Only the first row is read, even when several data-center rows match the same hosts.
			if (rs.next()) {
				res +=  " -> " + rs.getString("zk") + " in  " + rs.getString("loc");
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::getTenantZK() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}


	/**
	 * Lists the email and groups of every active login of the tenant.
	 */
	public String getActiveLogins(String tenant) {

		LogUtil.logDebug("AVAUtils::getActiveLogins() Tenant: " + tenant);
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		if (null == tenantId || tenantId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			
			String query = " select email, groups from activelogins a " + 
					"left join users u on u.id = a.userid "  +
					"where a.tenantid = ?  ";
		 
			LogUtil.logDebug("AVAUtils::getActiveLogins() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, tenantId);
				
			ResultSet rs = db.Select();
				
			while (rs.next()) {
				// Rows are appended with nothing between them, so two logins give "a in  g1b in
				// g2".
				res += rs.getString("email") + " in  " + rs.getString("groups");
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::getActiveLogins() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}
	
	
	/**
	 * Lists the profiles and skill groups of mail accounts that are configured and have been
	 * checked.
	 */
	public String checkEmailProfiles(String tenant) {

		LogUtil.logDebug("AVAUtils::checkEmailProfiles() Tenant: " + tenant);
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		if (null == tenantId || tenantId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			
			// Accounts need a non-empty host, username and password and a positive lastCheck;
			// because p.deletiontime must equal 0, accounts without a profile (NULL there) drop
			// out as well.
			String query = " SELECT p.name AS profile, p.groupid, g.name AS groupname " + 
					"FROM mailaccounts ma " +
					"left join profiles p on p.id = ma.profileId " +
					"left join groups g on p.groupid = g.id " +
					"WHERE ma.tenantid = ? " +
					"AND ma.host <> '' " +
					"AND ma.username <> '' " +
					"AND ma. password <> '' " +
					"AND ma.lastCheck > 0 " +
					"AND p.deletiontime = 0  ";
		 
			LogUtil.logDebug("AVAUtils::checkEmailProfiles() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, tenantId);
				
			ResultSet rs = db.Select();
				
			while (rs.next()) {
				// Each row adds text such as "PROFILE {Sales} SKILL {Support}  "; a profile with
				// no group shows SKILL {null}.
				res +=  "PROFILE {" + rs.getString("profile") + "} SKILL {" + rs.getString("groupname") + "}  ";
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::checkEmailProfiles() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}


	/**
	 * Names up to five groups that have social items of media type 2000 for this tenant.
	 */
	public String getLastEmails(String tenant) {

		LogUtil.logDebug("AVAUtils::getLastEmails() Tenant: " + tenant);
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		if (null == tenantId || tenantId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			// Grouping by s.groupid yields one row per group, and the filter on s.tenantid drops
			// groups with no matching item despite the left join.
			String query = " select g.name AS name from groups g left join socialitems s on s.groupid = g.id " +
					"where s.tenantid = ? and s.mediatype = 2000 group by s.groupid order by starttime desc  limit 5  ";
		 
			LogUtil.logDebug("AVAUtils::getLastEmails() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, tenantId);
				
			ResultSet rs = db.Select();
				
			while (rs.next()) {
				// Two groups A and B give " - A - B".
				res +=  " - " + rs.getString("name");
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::getLastEmails() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}
	
	/**
	 * Same as getLastEmails, but for social items of media type 1000.
	 */
	public String getLastChats(String tenant) {

		LogUtil.logDebug("AVAUtils::getLastChats() Tenant: " + tenant);
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		if (null == tenantId || tenantId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			String query = " select g.name AS name from groups g left join socialitems s on s.groupid = g.id " +
					"where s.tenantid = ? and s.mediatype = 1000 group by s.groupid order by starttime desc  limit 5  ";
		 
			LogUtil.logDebug("AVAUtils::getLastChats() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, tenantId);
				
			ResultSet rs = db.Select();
				
			while (rs.next()) {
				res +=  " - " + rs.getString("name");
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::getLastChats() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}
	
	
	/**
	 * Resolves the tenant name and, only for a positive id, runs getGroups with it.
	 */
	public String getAgentsWhoCanHandleInteractions(String tenant) {

		LogUtil.logDebug("AVAUtils::getAgentsWhoCanHandleInteractions() Tenant: " + tenant);
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		if (null == tenantId || tenantId < 1) {
			return res;
		}
		
		getGroups(tenantId);
		
		return res;
	}


	/**
	 * Takes a numeric id directly, so there is no name lookup or id check here; "(999)" is
	 * returned when no connection is available.
	 */
	public String getGroups(long tenantId) {

		LogUtil.logDebug("AVAUtils::getGroups() Tenant: " + tenantId);
		
		String res = "(999)";
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			// Same query as getLastChats: up to five group names with media type 1000 items, one
			// row per group.
			String query = " select g.name AS name from groups g left join socialitems s on s.groupid = g.id " +
					"where s.tenantid = ? and s.mediatype = 1000 group by s.groupid order by starttime desc  limit 5  ";
		 
			LogUtil.logDebug("AVAUtils::getGroups() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, tenantId);
				
			ResultSet rs = db.Select();
				
			while (rs.next()) {
				res +=  " - " + rs.getString("name");
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::getGroups() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}
	
	/**
	 * Lists each profile whose group has at least one social item of media type 1000 for the
	 * tenant.
	 */
	public String checkChatProfiles(String tenant) {

		LogUtil.logDebug("AVAUtils::checkChatProfiles() Tenant: " + tenant);
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		if (null == tenantId || tenantId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			
			// The tenant id is bound only inside the subquery; profiles are matched by group id
			// alone, and the alias "name" on g.id has no effect on the IN test.
			String query = "select p.name as profile, g.name as groupname from profiles p " +
							"left join groups g on p.groupid = g.id " +
							"where p.groupid in " +
							"(select g.id AS name from groups g left join socialitems s on s.groupid = g.id " +
							"where s.tenantid = ? and s.mediatype = 1000 group by s.groupid order by starttime desc )";
									
					
			LogUtil.logDebug("AVAUtils::checkChatProfiles() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, tenantId);
				
			ResultSet rs = db.Select();
				
			while (rs.next()) {
				res +=  "PROFILE {" + rs.getString("profile") + "} SKILL {" + rs.getString("groupname") + "}  ";
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::checkChatProfiles() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}

	/**
	 * Describes one agent: name, role, stored ids and per-channel maximums.
	 */
	public String getAgentInfo(String tenant, String agent) {

		LogUtil.logDebug(String.format("AVAUtils::getAgentInfo() Tenant[%s] - Agent[%s]", tenant, agent));
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		Long userId = Agents.getUserId(tenantId, agent);
		// Both ids must be non-null and positive; either failing returns the fallback before a
		// connection is requested.
		if (null == tenantId || tenantId < 1 || null == userId || userId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			String query = "SELECT id, fname, lname, role, five9userid, maxChat, maxEmail, maxSocial FROM users WHERE id = ?";
		 
			LogUtil.logDebug("AVAUtils::getAgentInfo() query: " + query);
				
			db.CreatePrepareStatement(query);
			// Parameter 1 is the user id here, not the tenant id.
			db.SetField(1, userId);
				
			ResultSet rs = db.Select();
			
			// Any role other than 3 or 5 is shown as "Agent Only", including 0 when the column is
			// NULL.
			String roleStr = "Agent Only";		
			if (rs.next()) {
				int role = rs.getInt("role");
				if (role == 3)  roleStr = "All Access";
				if (role == 5)  roleStr = "Supervisor";
				

				// The users.id column is printed under the label "sccid".
				res = res + "Agent " + rs.getString("fname") + " " + rs.getString("lname") + " role " 
						+ roleStr + " sccid " + rs.getString("id") + " five9userid " + rs.getString("five9userid") 
						+ " max Chat: " + rs.getString("maxChat") + " max Email: " + rs.getString("maxEmail")  
						+ " max Social: " + rs.getString("maxSocial");
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::getAgentInfo() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}


	/**
	 * Shows the groups of the agent's active login.
	 */
	public String getAgentLogedIn(String tenant, String agent) {

		LogUtil.logDebug(String.format("AVAUtils::getAgentLogedIn() Tenant[%s] - Agent[%s]", tenant, agent));
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		Long userId = Agents.getUserId(tenantId, agent);
		if (null == tenantId || tenantId < 1 || null == userId || userId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			String query = " SELECT groups FROM activelogins WHERE userid = ?  ";
		 
			LogUtil.logDebug("AVAUtils::getAgentLogedIn() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, userId);
				
			ResultSet rs = db.Select();
			
			if (rs.next()) {
				// The agent text passed in is echoed, not a name from the database, and only the
				// first login row is used.
				res = res + agent + " in " + rs.getString("groups");
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::getAgentLogedIn() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}


	/**
	 * Shows, per channel, whether the agent's usersfilter row selects ACD or CP distribution.
	 */
	public String getDistributionMode(String tenant, String agent) {

		LogUtil.logDebug(String.format("AVAUtils::getDistributionMode() Tenant[%s] - Agent[%s]", tenant, agent));
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		Long userId = Agents.getUserId(tenantId, agent);
		if (null == tenantId || tenantId < 1 || null == userId || userId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			String query = " SELECT chatACDtype, emailACDtype, socialACDtype FROM usersfilter WHERE id = ?  ";
		 
			LogUtil.logDebug("AVAUtils::getDistributionMode() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, userId);
				
			ResultSet rs = db.Select();
			
			// Each mode stays CP unless its column is above 1; getInt turns NULL into 0, so NULL
			// also means CP.
			String chatMode = "CP";
			String emailMode = "CP";
			String socialMode = "CP";
				
			if (rs.next()) {
				if (rs.getInt("chatACDtype") > 1)  chatMode = "ACD";
				if (rs.getInt("emailACDtype") > 1)  emailMode = "ACD";
				if (rs.getInt("socialACDtype") > 1)  socialMode = "ACD";
							
				// Values 2, 1 and 0 give "Chat: ACD  Email: CP  Social: CP"; with no usersfilter
				// row the result is "".
				res = res + "Chat: " + chatMode + "  Email: " + emailMode + "  Social: " + socialMode;
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::getDistributionMode() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}


	/**
	 * Returns only the three per-channel maximum columns of the agent's users row.
	 */
	public String getMaxInteractions(String tenant, String agent) {

		LogUtil.logDebug(String.format("AVAUtils::getMaxInteractions() Tenant[%s] - Agent[%s]", tenant, agent));
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		Long userId = Agents.getUserId(tenantId, agent);
		if (null == tenantId || tenantId < 1 || null == userId || userId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			String query = "SELECT maxChat, maxEmail, maxSocial FROM users WHERE id = ?";
		 
			LogUtil.logDebug("AVAUtils::getMaxInteractions() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, userId);
				
			ResultSet rs = db.Select();
			
			if (rs.next()) {				

				// Maximums 3, 2 and 1 give " max Chat: 3 max Email: 2 max Social: 1".
				res = res 
						+ " max Chat: " + rs.getString("maxChat") + " max Email: " + rs.getString("maxEmail")  
						+ " max Social: " + rs.getString("maxSocial");
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::getMaxInteractions() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}


	/**
	 * Counts the social items worked by the agent whose dispositionid lies strictly between -99
	 * and 1, one count per media type.
	 */
	public String getInteractionsCount(String tenant, String agent) {

		LogUtil.logDebug(String.format("AVAUtils::getInteractionsCount() Tenant[%s] - Agent[%s]", tenant, agent));
		
		String res = "NO INFO AVAILABLE";
		
		Long tenantId = Tenants.getTenantId(tenant);
		Long userId = Agents.getUserId(tenantId, agent);
		if (null == tenantId || tenantId < 1 || null == userId || userId < 1) {
			return res;
		}
		
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (null == db) {
			return res;
		}
		
		try {
			res = "";
			String query = " SELECT count(*) as total, mediatype, source FROM socialitems WHERE "
					+ "workedbyid = ? AND dispositionid < 1 AND dispositionid > -99 group by mediatype";
		 
			LogUtil.logDebug("AVAUtils::getInteractionsCount() query: " + query);
				
			db.CreatePrepareStatement(query);
			db.SetField(1, userId);
				
			ResultSet rs = db.Select();
			
			while (rs.next()) {				

				// Two media types give "  || web (mt 1000) : 3  || mail (mt 2000) : 1"; no open
				// items give "".
				res +=  "  || " + rs.getString("source") + " (mt " + rs.getString("mediatype") + ") : " + rs.getString("total");
			}
		} catch (Exception e) {
			LogUtil.logException(e, "AVAUtils::getInteractionsCount() - Exception: " + e.getMessage());
		} finally {
			db.Disconnect();
		}
	
		return res;
	}
}
