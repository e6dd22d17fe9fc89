/*
 * Collects the settings needed to reach a Telligent site through separate lookups on the agent's
 * tenant read connection. The profile row gives the site URL, group id and API key, the user row
 * gives the username and user key, and the container lookups give the container id and type. Each
 * load method loads the MySQL driver class, opens a read connection, uses at most the first
 * matching row, disconnects in finally, and returns true only when a row was found.
 * TelligentManager calls loadProfileData, then loadUserData, and then reads the getters.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TelligentProfileData {

	/**
	 * These fields are package-private, so same-package code can read or write them without the
	 * accessors. All start null and are filled only by a lookup that finds a row.
	 */
	String telligentUsername=null,telligentUserKey=null,telligentURL=null,containerId=null,groupId=null;
	String containerType = null, profileAPIKey = null;
	
	public String getProfileAPIKey() {
		return profileAPIKey;
	}
	public String getContainerType() {
		return containerType;
	}
	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	public String getContainerId() {
		return containerId;
	}
	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}
	public String getTelligentUsername() {
		return telligentUsername;
	}
	public String getTelligentUserKey() {
		return telligentUserKey;
	}
	public String getTelligentURL() {
		return telligentURL;
	}

	/**
	 * Reads the profile row by id on the agent's tenant connection, and uses only the first
	 * matching row.
	 */
	public boolean loadProfileData(Agent agent,Long profileId)
	{
		LogUtil.logDebug(String.format("Agent[%s]:  TelligentProfileData::loadProfileData", agent.getEmail()));
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } 
        catch (final ClassNotFoundException e) {
            LogUtil.logException(e, String.format("Agent[%s]: TelligentProfileData::loadProfileData - EXCEPTION drive name", agent.getEmail()));
            return false;
        }

		ODBCAccess odbcAccessRead = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccessRead == null) {
			return false;
		}
        ResultSet rs=null;
	    try {
		         String query = "SELECT siteUrl,groupId,apikey FROM telligentprofiles WHERE id = ? ";
		     	odbcAccessRead.CreatePrepareStatement(query);
	             odbcAccessRead.SetField(1,profileId);
	             rs = odbcAccessRead.Select();
	             if (rs.next()) {
		    	   telligentURL = rs.getString("siteUrl");
		    	   groupId = rs.getString("groupId");
		    	   profileAPIKey = rs.getString("apikey");
			       // Returning inside try still runs the finally block, so the connection is
			       // disconnected on the found, not-found and exception paths.
			       return true;
	              }
		} 
	    catch (final Exception e) {
				LogUtil.logException(e, String.format("Agent[%s]:  telligentProfileData::loadProfileData - EXCEPTION select", agent.getEmail()));
				return false;
	    }
	    finally {
				odbcAccessRead.Disconnect();
		}
		// When no row is found, this returns false and leaves the URL, group id and API key as
		// they were.
		return false;
	}
	
	public boolean loadUserData(Agent agent)
	{
		LogUtil.logDebug(String.format("Agent[%s]:  TelligentProfileData::loadUserData", agent.getEmail()));
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } 
        catch (final ClassNotFoundException e) {
            LogUtil.logException(e, String.format("Agent[%s]: TelligentProfileData::loadUserData - EXCEPTION drive name", agent.getEmail()));
            return false;
        }

		ODBCAccess odbcAccessRead = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccessRead == null) {
			return false;
		}
        ResultSet rs=null;
	    try {
		         // The lookup is keyed by the agent's id, not by a profile, so one agent uses the
		         // same Telligent username and key for every profile.
		         String query = "SELECT username,userkey FROM telligentusers WHERE userid = ? ";
		    	odbcAccessRead.CreatePrepareStatement(query);
	            odbcAccessRead.SetField(1,agent.getId());
	             rs = odbcAccessRead.Select();
	             if (rs.next()) {
		    	   telligentUsername = rs.getString("username");
		    	   telligentUserKey = rs.getString("userkey");
			       return true;
	             }
		} catch (final Exception e) {
				LogUtil.logException(e, String.format("Agent[%s]:  telligentProfileData::loadUserData - EXCEPTION select", agent.getEmail()));
				return false;
	    }
	   finally {
			  odbcAccessRead.Disconnect();
		}  
		return false;
	}
	
	public boolean loadProfileContainerId(Agent agent,String uniqueContainerId)
	{
		LogUtil.logDebug(String.format("Agent[%s]:  TelligentProfileData::loadProfileContainerId", agent.getEmail()));
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } 
        catch (final ClassNotFoundException e) {
            LogUtil.logException(e, String.format("Agent[%s]: TelligentProfileData::loadProfileContainerId - EXCEPTION drive name", agent.getEmail()));
            return false;
        }

		ODBCAccess odbcAccessRead = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccessRead == null) {
			return false;
		}
        ResultSet rs=null;
        String query;
	    try {
	             // Matches on the unique container id and sets only containerId; containerType is
	             // left untouched.
	             query = "SELECT containerid FROM telligentcontainers WHERE uniquecontainerid = ? ";
		    	 odbcAccessRead.CreatePrepareStatement(query);
	              odbcAccessRead.SetField(1,uniqueContainerId);
	             rs = odbcAccessRead.Select();
	             if (rs.next()) {
		    	   containerId = rs.getString("containerid");
			       return true;
	             }
		} catch (final Exception e) {
				LogUtil.logException(e, String.format("Agent[%s]:  elligentProfileData::loadProfileContainerId - EXCEPTION select", agent.getEmail()));
				return false;
	    }
	    finally {
			    odbcAccessRead.Disconnect();
		}
		return false;
	}
	
	public boolean loadProfileContainerIdForType(Agent agent, Long profileId, String containerType)
	{
		LogUtil.logDebug(String.format("Agent[%s]:  loadProfileContainerIdForType::loadProfileContainerId", agent.getEmail()));
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } 
        catch (final ClassNotFoundException e) {
            LogUtil.logException(e, String.format("Agent[%s]: TelligentProfileData::loadProfileContainerIdForType - EXCEPTION drive name", agent.getEmail()));
            return false;
        }

		ODBCAccess odbcAccessRead = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccessRead == null) {
			return false;
		}
        ResultSet rs=null;
        String query;
	    try {
	             // Filters by profile and container type and sets only containerId, taken from the
	             // first row. The type argument is not copied into the containerType field.
	             query = "SELECT containerid FROM telligentcontainers WHERE profileId = ? AND containerType = ?";
		    	 odbcAccessRead.CreatePrepareStatement(query);
	              odbcAccessRead.SetField(1,profileId);
	              odbcAccessRead.SetField(2,containerType);
	             rs = odbcAccessRead.Select();
	             if (rs.next()) {
		    	   containerId = rs.getString("containerid");
			       return true;
	             }
		} catch (final Exception e) {
				LogUtil.logException(e, String.format("Agent[%s]:  elligentProfileData::loadProfileContainerIdForType - EXCEPTION select", agent.getEmail()));
				return false;
	    }
	    finally {
	    	  odbcAccessRead.Disconnect();
		}
		return false;
	}
	
	
	/**
	 * Maps a local id to a tenant container by position: ids count up from 25000 over the tenant's
	 * rows, so 25002 selects the third row returned. Ids below 25000 or past the last row match
	 * nothing and leave the fields as they were. Because nothing is returned, callers can see a
	 * miss only through a null container type.
	 */
	public void getContainerIdFromLocalId(int localContainerId,Long tenantId) {  
		 LogUtil.logDebug(String.format("MediaTypeManager::getContainerIdFromLocalId [%d]",localContainerId)); 
		 // Unlike the load methods, this does not load the driver class, and it returns silently
		 // when no connection is available.
		 ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
	     if (odbcAccess == null) {
	    	return;
	     }
	     ResultSet rsType=null;
	     String contId = null;
	     try {
	             String query = "SELECT containerId,containertype FROM telligentcontainers WHERE tenantId = ? ";
		    	 odbcAccess.CreatePrepareStatement(query);
	             odbcAccess.SetField(1,tenantId);
	             rsType = odbcAccess.Select();
	             // local container ids are numbered from 25000 in row order
	             int localId = 25000;
	             // The loop keeps reading after a match. Since localId rises by one per row, no
	             // later row can match again.
	             while (rsType.next()) {
	                contId = rsType.getString("containerId");
	                if (localId == localContainerId) {
	      		       setContainerId(contId);
	      		       setContainerType(rsType.getString("containertype"));
	                }
	                localId++;
		      }
	      }
	      catch (final SQLException e) {
				LogUtil.logException(e, "EXCEPTION: getAll  getAllMediaTypes");
	      }
	     finally {
	    	  odbcAccess.Disconnect();
	     }
	}
}
