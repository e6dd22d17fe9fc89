/*
 * Loads one profile's chat, routing and mail-reply settings from the tenant's database when the
 * object is constructed, and exposes them through getters. The constructor first sets defaults,
 * then loads the MySQL JDBC driver, gets a read connection for the tenant and runs one query that
 * joins profiles with chatprofiles and mailaccounts by profile id. If the driver is missing, no
 * connection is returned, the query throws or no row matches, the object keeps its defaults. After
 * construction only the two wait messages and the reply address can be changed, through setters.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ProfileOptions 
{
    Long tenantId;
    Long profileId;

    int ASenable;
    /**
     * The constructor gives this field no default, so it stays 0 when nothing is loaded.
     */
    int AShistoricalAgeForAgentMatchInDays;

    String waitMessage;
    String welcomeMessage;
    String terminateMessage;

    /**
     * The default text carries a <wait> token, and nothing in this class replaces it.
     */
    String dynamicWaitMessage;
    /**
     * This is -1 when no row is loaded. A loaded row with a SQL NULL groupid gives 0, because
     * getLong maps NULL to 0.
     */
    Long   groupid;
    
    boolean enableChatRequeue;
    int     chatRequeueIdleTime;

    boolean previewContactEditAllowed;
    
    boolean enableAutoPushback;
    boolean autoPushback4LoggedinUsers;
    /**
     * This holds the stored column value times 60, so a stored 30 becomes 1800, the same as the
     * default.
     */
    int autoPushbackInterval;
    
    /**
     * No default is set, so this stays null unless a row is loaded.
     */
    private String emailReplyAddress;


    public ProfileOptions(Long aTenantId, Long aProfileId)
    {
        tenantId = aTenantId;
        profileId = aProfileId;
        ASenable = 0;
        waitMessage = "";
        welcomeMessage = "";
        terminateMessage = "";
        dynamicWaitMessage= "Please wait! Your Estimated Wait Time is <wait>.";

        groupid = -1L;
        enableChatRequeue = false;
        chatRequeueIdleTime  = 120;
        previewContactEditAllowed = false;
        
        enableAutoPushback = false;
        autoPushback4LoggedinUsers = false;
        autoPushbackInterval = 1800;

        LogUtil.logDebug(String.format("ProfileOptions::ProfileOptions tenantId[%s] profileId[%s]", tenantId, profileId));
        try {
            // The driver class is loaded by name before a connection is requested. If loading
            // fails, the constructor returns with the defaults already set.
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e1) {
        	LogUtil.logException(e1,  "ProfileOptions::ProfileOptions - EXCEPTION drive name");
            return;
        }
        
        // A null connection ends the constructor with the defaults kept, and there is nothing to
        // disconnect.
        ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(aTenantId, TenantAccessManager.READ_CONNECTION);  
        if (odbc == null) {
            return;
        }
        try {
            // The LEFT JOINs keep the profile row even when it has no chatprofiles or mailaccounts
            // row. The missing columns then come back as SQL NULL and replace the defaults:
            // strings become null, and ints and flags become 0 or false. If several mail accounts
            // match, only the first row is read.
            String query = "SELECT ASenable, AShistoricalAgeForAgentMatchInDays, groupid, " +
                           "chatprofiles.waitMessage,chatprofiles.dynamicWaitMessage,chatprofiles.terminateMessage, chatprofiles.welcomeMessage, " +
                           " chatprofiles.enableChatRequeue, chatprofiles.chatRequeueIdleTime, chatprofiles.previewContactEditAllowed, "+
                           " mailaccounts.enableAutoPushback, mailaccounts.autoPushback4LoggedinUsers, mailaccounts.autoPushbackInterval, " +
                           " mailaccounts.replyEmailAddress " + 
						 " FROM profiles " +
						   " LEFT JOIN chatprofiles ON chatprofiles.id = profiles.id " +
						   " LEFT JOIN mailaccounts ON mailaccounts.profileid = profiles.id " +
						   " WHERE profiles. id = ? ";
            
            LogUtil.logDebug(String.format("ProfileOptions::ProfileOptions query [%s] profileId [%d] ", query, aProfileId));
            odbc.CreatePrepareStatement(query);
            
            odbc.SetField(1, aProfileId);

            ResultSet rs = odbc.Select();
           
            // Only the first row is used. With no row, every default set above stays.
            if (rs.next()) {
            	AShistoricalAgeForAgentMatchInDays = rs.getInt("AShistoricalAgeForAgentMatchInDays");
            	ASenable = rs.getInt("ASenable");
            	waitMessage = rs.getString("waitMessage");
            	terminateMessage = rs.getString("terminateMessage");
            	welcomeMessage = rs.getString("welcomeMessage");
            	dynamicWaitMessage = rs.getString("dynamicWaitMessage");
            	groupid = rs.getLong("groupid");
            	
            	// Flags are stored as ints, and only exactly 1 counts as true, so 2 or NULL gives
            	// false.
            	enableChatRequeue = (rs.getInt("enableChatRequeue") == 1);
            	chatRequeueIdleTime  = rs.getInt("chatRequeueIdleTime");
            	
            	previewContactEditAllowed = (rs.getInt("previewContactEditAllowed") == 1);
            	
            	enableAutoPushback = (rs.getInt("enableAutoPushback") == 1);
            	autoPushback4LoggedinUsers = (rs.getInt("autoPushback4LoggedinUsers") == 1);
            	autoPushbackInterval = rs.getInt("autoPushbackInterval") * 60;
            	emailReplyAddress = rs.getString("replyEmailAddress");
            }
        } catch (SQLException e) {
        	LogUtil.logException(e,  "ProfileOptions::ProfileOptions - EXCEPTION select");
        } finally {
        	// This runs after a successful read and after a caught SQLException alike, so the
        	// connection is released on both paths.
        	odbc.Disconnect();
        }

        return;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public int getASenable() {
        return ASenable;
    }

    public int getAShistoricalAgeForAgentMatchInDays() {
        return AShistoricalAgeForAgentMatchInDays;
    }

    public String getWaitMessage() {
        return waitMessage;
    }
    
    public String getDynamicWaitMessage() {
    	return dynamicWaitMessage;
    }
    
    public String getWelcomeMessage() {
        return welcomeMessage;
    }
    
    public String getTerminateMessage() {
        return terminateMessage;
    }
    
    public void setWaitMessage( String message )
    {
    	waitMessage = message;
    }
    
    public void setDynamicWaitMessage( String message )
    {
    	dynamicWaitMessage = message;
    }

    public Long getGroupId() {
        return groupid;
    }
    
	public boolean isChatRequeueEnabled() 
	{
		return enableChatRequeue;
	}

	public int getChatRequeueIdleTime() 
	{
		return chatRequeueIdleTime;
	}
	
	public boolean isPreviewEditContactEnabled() 
	{
		return previewContactEditAllowed;
	}
	
	public boolean isEnableAutoPushback() 
	{
		return enableAutoPushback;
	}
	
	public boolean isAutoPushback4LoggedinUsers() 
	{
		return autoPushback4LoggedinUsers;
	}
	
	public int getAutoPushbackInterval() 
	{
		return autoPushbackInterval;
	}
	

	public String getEmailReplyAddress() {
		return emailReplyAddress;
	}
	
	public void setEmailReplyAddress(String emailReplyAddress) {
		this.emailReplyAddress = emailReplyAddress;
	}    
}
