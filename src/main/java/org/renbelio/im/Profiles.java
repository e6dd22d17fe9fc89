/*
 * Static lookups of profile-related data in tenant databases: mail send settings, profile lists as
 * JSON, assist ids, a per-profile key and several id mappings. Every method follows the same
 * steps: load the MySQL JDBC driver, get a read connection from TenantAccessManager, prepare a
 * parameterized query, read the first row or all rows, and disconnect in a finally block. Failures
 * are logged and turned into a fallback result, such as null, -1, an empty collection or a preset
 * string, instead of being thrown. getProfileId, getGroupId, getProfileIdFromItemId,
 * getAVAProfileId and getFive9ProfileIdFromSCCId ask for the connection with tenant id -1.
 * getProfiles calls getProfileAssists once per row, so each profile opens a second connection
 * while the outer one is still open.
 */
package org.renbelio.im;

import com.syratec.ac.email.MailAccountSendData;
import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class Profiles 
{
	/**
	 * Returns the send data of the first non-deleted mail account for this tenant and profile. It
	 * returns null when the driver, the connection or the query fails, or when no account matches.
	 * Both ids are dereferenced by the debug log, so a null id throws NullPointerException before
	 * any database access.
	 */
	static public MailAccountSendData loadAccountsSendData(Long tenantId, Long profileid)
	{
		LogUtil.logDebug(String.format( "Profile::loadAccountsSendData tenantId [%s] profileId[%s]", tenantId.toString(), profileid.toString() ));
		MailAccountSendData accountsSendData = null;
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch( ClassNotFoundException e1) {
			LogUtil.logException(e1, "Profile::loadAccountsSendData - EXCEPTION drive name");
			return accountsSendData;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);    
		if (odbc == null) {
			return accountsSendData;
		}
		
		try {
			// deletionTime = 0 leaves out soft-deleted accounts. Both the tenant and the profile
			// must match.
			odbc.CreatePrepareStatement("SELECT id, accountType, host, username, password, smtpHost, smtpPort, smtpusername, smtppassword,replyEmailAddress, host, timeout, connectiontimeout, smtpOutbound, emailAddressOutbound FROM mailaccounts WHERE tenantId = ? " + " AND profileId = ? AND deletionTime = 0");
			odbc.SetField(1, tenantId);
			odbc.SetField(2, profileid);

			ResultSet rs = odbc.Select();
			if (rs.next()) 
			{
				// The arguments are positional, so their order must match the parameters of
				// MailAccountSendData.create. timeout and connectiontimeout are read as longs, and
				// smtpOutbound as an int.
				accountsSendData = MailAccountSendData.create(tenantId, profileid, 
						rs.getString("id"), 
						rs.getInt("accountType"), 
						rs.getString("host"), 
						rs.getString("username"), 
						rs.getString("password"), 
						rs.getString("smtpHost"), 
						rs.getInt("smtpPort"), 
						rs.getString("smtpusername"), 
						rs.getString("smtppassword"),
						rs.getString("replyEmailAddress"),
						rs.getLong("timeout"),
						rs.getLong("connectiontimeout"),
						rs.getInt("smtpOutbound"),
						rs.getString("emailAddressOutbound")
						);
			}
		} catch (Exception e) {
			// This catches every Exception, including any thrown by create, so a caller sees only
			// null on failure.
			LogUtil.logException(e, "Profile::loadAccountsSendData  - EXCEPTION select");
		} finally {
			odbc.Disconnect();
		}  	
		
		return accountsSendData;
	}
	
	/**
	 * Builds a JSON array with one entry per non-deleted profile of the tenant; each entry carries
	 * its assist ids and any attributes from Tenants.getAttributes. It returns an empty array when
	 * the driver or the connection is unavailable. If a SQLException interrupts the loop, it
	 * returns the profiles gathered so far.
	 */
	static public JSONArray getProfiles(String agentName, Long tenantId)
	{
		LogUtil.logDebug(String.format("Agent[%s]:  getProfiles", agentName));
		JSONArray listOfProfiles = new JSONArray();
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch( ClassNotFoundException e1) {
			LogUtil.logException(e1, String.format("Agent[%s]:  getProfiles - EXCEPTION drive name", agentName));
			return listOfProfiles;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);    
		if (odbc == null) {
			return listOfProfiles;
		}
	
		// The attributes are fetched once before the loop and indexed by profile id, so each row
		// needs only a map lookup.
		Map<Long, Map<String, Attribute>> profileAttributes = Tenants.getAttributes(tenantId);

		try {
			String query = "SELECT id,name,customSource,customIcon,avatarUrl,chatWelcomeMessage,chatTerminateMessage " + 
						   " FROM profiles WHERE tenantId = ? AND deletionTime = 0";
			LogUtil.logDebug(String.format("Agent[%s]:  getProfiles query [%s] ", agentName, query));
			odbc.CreatePrepareStatement(query);
			odbc.SetField(1, tenantId);
	
			ResultSet rs = odbc.Select();
	        while(rs.next()) {
	        	Profile profile = new Profile();
	        	profile.setId(rs.getLong("id"));
	        	profile.setName(rs.getString("name"));
	        	profile.setCustomSource(rs.getString("customSource"));
	        	profile.setCustomIcon(rs.getString("customIcon"));
	        	// This opens its own connection for each profile while this method's connection
	        	// stays open, so N profiles mean N extra connections.
	        	profile.setListOfAssitance(getProfileAssists(tenantId, agentName, profile.getId()));	        	
	        	profile.setAvatarURL(rs.getString("avatarUrl"));
	        	profile.setChatWelcomeMessage(rs.getString("chatWelcomeMessage"));
	        	profile.setChatTerminateMessage(rs.getString("chatTerminateMessage"));
	        	

	        	//add attributes
	        	if (profileAttributes != null) 
	        	{
	        		// A profile with no entry in the map gets no attributes. Its attributes are
	        		// added in the map's iteration order, and the map keys are ignored.
	        		Map<String, Attribute> mapOfAttributes = profileAttributes.get(profile.getId());
	        		if (mapOfAttributes != null) 
	        		{
	        			Iterator<Map.Entry<String,Attribute>> ite = mapOfAttributes.entrySet().iterator();
	        			while (ite.hasNext()) 
	        			{
	        				Map.Entry<String, Attribute> pairs = ite.next();
	        				profile.addAttribute(pairs.getValue());
	        			}   
	        		}
	        	}
	        	// toJSON is called after all the setters, so the entry includes the assists and
	        	// attributes.
	        	listOfProfiles.put(profile.toJSON());
	        }
			LogUtil.logDebug(String.format("Agent[%s]:  getIssuesBin got issues ", agentName ));
			
		} catch (SQLException e) {
			LogUtil.logException(e, String.format("Agent[%s]:  getIssuesBin - EXCEPTION select", agentName));
		} finally {
			odbc.Disconnect();
		}
		return listOfProfiles;	
	}
	
	/**
	 * Returns the assistId values linked to the profile id in profileuserassist, in row order, or
	 * an empty list when the driver or connection is unavailable. The query filters only by
	 * profile id, tenantId only picks the connection, and agentName appears only in log text.
	 */
	static public List<Long> getProfileAssists(Long tenantId, String agentName, Long id)	
	{
		LogUtil.logDebug(String.format("Agent[%s]:  getProfileAssists", agentName));
		List<Long> list = new LinkedList<>();
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch( ClassNotFoundException e1) {
			LogUtil.logException(e1, String.format("Agent[%s]:  getProfileAssists - EXCEPTION drive name", agentName));
			return list;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);  
		if (odbc == null) {
			return list;
		}

		String query = "SELECT assistId FROM profileuserassist WHERE profileId = ?";
		LogUtil.logDebug(String.format("Agent[%s]:  getProfileAssists query [%s] ", agentName, query));
		odbc.CreatePrepareStatement(query);
		odbc.SetField(1, id);
		ResultSet rs = odbc.Select();
		try {
			while(rs.next()) 
			{
				list.add(rs.getLong("assistId"));
			}
			LogUtil.logDebug(String.format("Agent[%s]:  getProfileAssists got issues ", agentName ));
		} catch (SQLException e) {
			LogUtil.logException(e, String.format("Agent[%s]:  getProfileAssists - EXCEPTION select", agentName));
		} finally {
			odbc.Disconnect();
		}
		return list;
	}

	/**
	 * Returns the mblastkey column of the profile. The preset string below is returned instead
	 * when the driver or connection is unavailable, the query throws or no row matches. A matching
	 * row with a NULL mblastkey returns null.
	 */
	static public String getProfileMBlastKey(Long tenantId,  String agentName, Long profileId) 
	{
		LogUtil.logDebug(String.format("Agent[%s]:  getProfileMBlastKey", agentName));
		String mblastKey = "YOUR_MBLAST_KEY";
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch( ClassNotFoundException e1) {
			LogUtil.logException(e1, String.format("Agent[%s]:  getProfileMBlastKey - EXCEPTION drive name", agentName));
			return mblastKey;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);  
		if (odbc == null) {
			return mblastKey;
		}

		try {
			String query = "SELECT mblastkey FROM profiles WHERE id = ?";
			LogUtil.logDebug(String.format("Agent[%s]:  getProfileMBlastKey query [%s] ", agentName, query));
			odbc.CreatePrepareStatement(query);
			odbc.SetField(1, profileId);
			ResultSet rs = odbc.Select();
			if (rs.next()) {
				mblastKey = rs.getString("mblastkey");
			}
		} catch (SQLException e) {
			LogUtil.logException(e, String.format("Agent[%s]:  getProfileAssists - EXCEPTION select", agentName));
		} finally {
			odbc.Disconnect();
		}
		return mblastKey;
	}

	/**
	 * Finds the id of the non-deleted profile with this name in the tenant, or returns null when
	 * none matches or any step fails. The return inside the try still passes through finally, so
	 * the connection is released on every path once it has been obtained.
	 */
	static public Long getProfileId(Long tenantId, String profileName)
	{
		LogUtil.logDebug(String.format("Profile[%s]:  getProfileId", profileName));
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch( ClassNotFoundException e1) {
			LogUtil.logException(e1, String.format("Profile[%s]:  getProfileId - EXCEPTION drive name", profileName));
			return null;
		}

		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);  
		if (odbc == null) {
			return null;
		}

		try {
			odbc.CreatePrepareStatement("SELECT id from profiles WHERE tenantId = ? AND name = ? AND deletiontime = 0");
			odbc.SetField(1, tenantId);
			odbc.SetField(2, profileName);

			ResultSet rs = odbc.Select();
			if (rs.next()) {
				return rs.getLong("id");
			}
		} catch (Exception e) {
			LogUtil.logException(e, String.format("Profile[%s]:  getProfileId - EXCEPTION select", profileName));
			return null;
		} finally {
			odbc.Disconnect();
		}  	
		return null;
	}
	
	/**
	 * Returns the group id of a non-deleted profile. It returns -1 for a null or non-positive id,
	 * a failed lookup or no match. A matching row with a NULL groupId returns 0, not -1.
	 */
	static public Long getGroupId(Long profileId) 
	{
		LogUtil.logDebug(String.format("Profile[%s]:  getGroupId", profileId));
		// Checking the id first skips loading the driver and opening a connection for such ids.
		if ((profileId == null) || (profileId <= 0)) {
			return -1L;
		}

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch( ClassNotFoundException e1) {
			LogUtil.logException(e1, String.format("Profile[%s]:  getGroupId - EXCEPTION drive name", profileId));
			return -1L;
		}

		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);  
		if (odbc == null) {
			return -1L;
		}

		try {
			odbc.CreatePrepareStatement("SELECT groupId FROM profiles WHERE id = ? AND deletiontime = 0");
			odbc.SetField(1, profileId);
			ResultSet rs = odbc.Select();
			if (rs.next()) {
				return rs.getLong("groupId");
			}
		} catch (Exception e) {
			LogUtil.logException(e, String.format("Profile[%s]:  getGroupId - EXCEPTION Select", profileId));
		} finally {
			odbc.Disconnect();
		}
		return -1L;
	}
	
	/**
	 * Maps a social item id to the profileid column of that item. It returns null when no item
	 * matches or a step fails, and 0 when the column is NULL. No deletion filter is applied.
	 */
	static public Long getProfileIdFromItemId(String socialItemId)
	{
		LogUtil.logDebug(String.format("Interaction[%s]:  getProfileIdFromItemId", socialItemId));
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch( ClassNotFoundException e1) {
			LogUtil.logException(e1,  "Profiles:  getProfileIdFromItemId - EXCEPTION drive name");
			return null;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);  
		if (odbc == null) {
			return null;
		}
		
		try {
			odbc.CreatePrepareStatement("SELECT profileid FROM socialitems WHERE id = ?");
			odbc.SetField(1,  socialItemId);
			
			ResultSet rs = odbc.Select();
			if (rs.next()) {
				return rs.getLong("profileid");
			}
		} catch (Exception e) {
			LogUtil.logException(e,  "Profiles:  getProfileIdFromItemId - EXCEPTION drive name");
		} finally {
			odbc.Disconnect();
		}
		return null;
	}
	
	/**
	 * Returns the id of the first row named "AVA" in profiles. The query has no tenant or deletion
	 * filter, so a deleted profile or one in any tenant can match. It returns null if there is no
	 * match or a step fails.
	 */
	static public Long getAVAProfileId()
	{
		LogUtil.logDebug("Get AVA profileID");
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch( ClassNotFoundException e1) {
			LogUtil.logException(e1,  "Profile:  getAVAProfileId - EXCEPTION drive name");
			return null;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);  
		if (odbc == null) {
			return null;
		}
		
		try {
			odbc.CreatePrepareStatement("SELECT id FROM profiles WHERE name = ?");
			odbc.SetField(1, "AVA");

			ResultSet rs = odbc.Select();
			if (rs.next()) {
				return rs.getLong("id");
			}
		} catch (Exception e) {
			LogUtil.logException(e, "Profile  getAVAProfileId - EXCEPTION select");
		} finally {
			odbc.Disconnect();
		}  	
		return null;
	}
	
	/**
	 * Maps a profile id to the five9profileid column of that profile. An id of 0 or less returns
	 * null without touching the database, and a NULL column gives 0 rather than null.
	 */
	static public Long getFive9ProfileIdFromSCCId(long profileId) {
		LogUtil.logDebug(String.format("Profiles.getFive9ProfileIdFromSCCId(): profileId %s", profileId)); // log profileId
		if (profileId <= 0) {
			return null; // invalid profileId
		}
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e1) {
			LogUtil.logException(e1, String.format("Profile[%s]:  getFive9ProfileIdFromSCCId - EXCEPTION drive name", profileId));
			return null;
		}
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		if (odbc != null) {
			try {
				odbc.CreatePrepareStatement("SELECT five9profileid FROM  profiles  WHERE id = ?");
				// The id is boxed explicitly, so SetField receives a Long, as in the other methods
				// here.
				odbc.SetField(1, Long.valueOf(profileId));
				ResultSet resultSet = odbc.Select();
				if (resultSet.next()) {
					return resultSet.getLong("five9profileid"); // return five9profileid
				}
			} catch (Exception e) {
				LogUtil.logException(e, String.format("Exception in Profiles.getFive9ProfileIdFromSCCId(): profileId %s", profileId)); // log profileId
			} finally {
				odbc.Disconnect();
			}
		}
		return null;
	}
}
