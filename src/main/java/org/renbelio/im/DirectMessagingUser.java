/*
 * Manages one user's direct-message inbox and provides static helpers for the directmessages
 * table. An instance holds a tenant, the two addresses a message can be sent to (email and
 * Telligent username), and a createddate cursor. loadMessages returns only rows newer than the
 * cursor and then moves the cursor forward, so each call picks up just the new messages.
 * getMessage supplies the row that markMessageAsDelete and replyMessage act on; both then branch
 * on type 1 (Telligent) or type 2 (supervisor, stored locally). Each database step gets a tenant
 * connection from TenantAccessManager and disconnects it in a finally block.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.json.JSONArray;

public class DirectMessagingUser {

	Long tenantId;
	Long userId;
	String userEmail;
	String telligentUsername;
	/**
	 * Newest createddate seen so far, in epoch seconds; it starts at 0, so the first load returns
	 * every undeleted message for the user.
	 */
	Long lastMessageReceived;
	
	public DirectMessagingUser(Long tenantId,Long userId, String userEmail,String telligentUsername){
		this.tenantId = tenantId;
		this.userId = userId;
		this.userEmail = userEmail;
		this.telligentUsername = telligentUsername;
		lastMessageReceived = 0L;
	}
	
	public Long getUserId() {
		return userId;
	}

	public String getTelligentUsername() {
		return telligentUsername;
	}
	

	public Long getLastMessageReceived() {
		return lastMessageReceived;
	}


	public Long getTenantId() {
		return tenantId;
	}


	public String getUserEmail() {
		return userEmail;
	}


	/**
	 * Inserts one row of type 2. Returns true only when the insert affects a row, and false when
	 * there is no connection or an exception is logged.
	 */
	public static boolean saveSupervisorMessage(Long tenantId, String incomingConverationId,String fromAddress,String toAddress,String subject, String desc){
		
	    ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
	    if (odbc == null) {
	        return false;
	    }

	    try {
		     String sql = "INSERT INTO directmessages(id,tenantid,conversationId, fromAddress,userId,createddate,subject,body, type )  VALUES(?,?,?,?,?,?,?,?,?)";
		     
		     // A new random id also serves as the conversation id when none is passed, so a fresh
		     // message starts a conversation whose id equals its own row id.
		     String id = UUID.randomUUID().toString();
		     String conversationId = id;
		     if(incomingConverationId != null)conversationId = incomingConverationId;
		     
			 odbc.CreatePrepareStatement(sql);
			 odbc.SetField(1, id);
			 odbc.SetField(2, tenantId);
			 odbc.SetField(3, conversationId);
			 odbc.SetField(4,fromAddress );
			 // The recipient is stored in the userId column, and loadMessages matches that column
			 // against the user's email or Telligent username.
			 odbc.SetField(5, toAddress);
			 // Seconds, not milliseconds: the same unit as the loadMessages cursor and
			 // deletionTime.
			 odbc.SetField(6, System.currentTimeMillis() / 1000);
			 odbc.SetField(7, subject);
			 odbc.SetField(8, desc);
			 odbc.SetField(9, 2); // supervisor message type
			 return odbc.InsertUpdate() > 0;
	    } catch (Exception e) {
	    	LogUtil.logException(e, "EXCEPTION: saveSupervisorMessage");
	    } finally {
	    	odbc.Disconnect();
	    }
	    return false;
	}
	
	/**
	 * Returns an array of messages for this user, newest first, created after the cursor and not
	 * soft-deleted. The array is empty when nothing is new, and null when there is no connection
	 * or a SQL error occurs.
	 */
	public JSONArray loadMessages(){
		
		LogUtil.logDebug(String.format("DirectMessaging Thread loadMessages [%s] last success check[%s]",userEmail,lastMessageReceived.toString()));
		
		JSONArray messages = new JSONArray();
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
	    if (odbc == null) {
	        return null;
	    }

	    String sql = "SELECT id,conversationId, fromAddress,userId,  createddate,subject,body, type,isRead,profileId  FROM directmessages " +
	    	"WHERE  (userId = ? OR userId = ?) AND createddate > ? AND deletionTime = 0 order by createddate DESC";
	    odbc.CreatePrepareStatement(sql);
	
		odbc.SetField(1, this.userEmail);
		odbc.SetField(2, this.telligentUsername);
		odbc.SetField(3,this.getLastMessageReceived());
		 
		LogUtil.logDebug(String.format("DirectMessaging Thread loadMessages query[%s] toAddress[%s][%s]",sql,this.userEmail,this.telligentUsername));
		ResultSet rs = odbc.Select();
	    try {
	    	
    		// Rows arrive in descending createddate order, so only the first row updates the
    		// cursor. For example, rows at 1700 and 1650 set it to 1700, and the next call asks
    		// for createddate > 1700.
    		boolean isUpdatedTimestamp = true;
    		while (rs.next()) {
    			if(isUpdatedTimestamp){
    				this.lastMessageReceived = rs.getLong("createddate");
    				isUpdatedTimestamp = false;
    			}
    			
	    	    DirectMessageInfo dm = new DirectMessageInfo(rs.getString("id"),
	    	    		rs.getString("conversationId"),
	    	    		rs.getString("fromAddress"),
	    	    		rs.getString("userId"),
	    	    		rs.getLong("createddate"),
	    	    		rs.getString("subject"),
	    	    		rs.getString("body"),
	    	    		rs.getInt("type"),
	    	    		rs.getInt("isRead"),
	    	    		rs.getLong("profileId"));
	    	    messages.put(dm.toJSON());
	       
	       }
	    } catch (SQLException e) {
	    	LogUtil.logException(e, "EXCEPTION: loadMessages");
	    	return null;
	    } finally {
	    	odbc.Disconnect();
	    }
	    
	    return messages;
		
	}
	
	
	/**
	 * Sets isRead on a single message when messageId is given; otherwise it sets it on a whole
	 * conversation. messageId wins when both are present, and the method reports nothing to the
	 * caller.
	 */
	public static void markMessageAsRead(Long tenantId,String messageId, String conversationId,int isRead){
		
		if(messageId != null)
			LogUtil.logDebug(String.format("DirectMessaging mark Message AsRead[%s]",messageId));
		if(conversationId != null)
			LogUtil.logDebug(String.format("DirectMessaging mark Conversation  AsRead[%s]",conversationId));
		
	    ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
	    if (odbc == null) {
	        return;
	    }

	    try {
	    	 if(messageId != null ){
				    String sql = " UPDATE directmessages SET isRead = ?  WHERE id = ? ";
				    
				    odbc.CreatePrepareStatement(sql);
					 
					odbc.SetField(1,isRead);
					odbc.SetField(2, messageId);
					
	    	 }else if(conversationId != null ){
				     // Matching id as well as conversationId includes the conversation's first
				     // message, whose id is the conversation id (see saveSupervisorMessage).
				     String sql = " UPDATE directmessages SET isRead = ?  WHERE id = ? OR conversationId = ?";
				     
				     odbc.CreatePrepareStatement(sql);
					 
					 odbc.SetField(1,isRead);
					 odbc.SetField(2, conversationId);
					 odbc.SetField(3, conversationId);
	    	}
			 
			 // The affected-row count is not checked, and failures are only logged.
			 odbc.InsertUpdate();
			 
	    } catch (Exception e) {
	    	LogUtil.logException(e, "EXCEPTION: markMessageAsRead");
	    } finally {
	    	odbc.Disconnect();
	    }
		
	}
	
	
	/**
	 * Soft-deletes by stamping deletionTime in seconds, which removes rows from loadMessages (it
	 * requires deletionTime = 0). When both ids are given, the conversation lookup replaces the
	 * message lookup, but the update uses messageId. Returns false when the message is not found,
	 * there is no connection, Telligent data cannot be loaded, or an exception occurs.
	 */
	public static boolean markMessageAsDelete(Agent agent,String messageId, String conversationId){
		
		DirectMessageInfo dm = null;
		
		if(messageId != null){
			LogUtil.logDebug(String.format("DirectMessaging::markMessageAsDelete mark Message AsDelete[%s]",messageId));
			dm = getMessage( agent,messageId,false);
		}
		
		if(conversationId != null){
			LogUtil.logDebug(String.format("DirectMessagingDirectMessaging  mark Converation AsDelete[%s]",conversationId));
			dm = getMessage( agent,conversationId,true);
		}
		
		if(dm == null){
			LogUtil.logError("DirectMessaging::markMessageAsDelete Message NOT Found");
			return false;
		}
		
	    ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
	    if (odbc == null) {
	        return false;
	    }

	    try {
	    
	    	 if(messageId != null ){
				    String sql = " UPDATE directmessages SET deletionTime = ?  WHERE id = ? ";
				     
				    odbc.CreatePrepareStatement(sql);
				 
					odbc.SetField(1,System.currentTimeMillis() / 1000);
					odbc.SetField(2, messageId);
					
	    	 }else if(conversationId != null ){
				     String sql = " UPDATE directmessages SET deletionTime = ?  WHERE id = ? OR conversationId = ? ";
				     
				     odbc.CreatePrepareStatement(sql);
					 
					 odbc.SetField(1,System.currentTimeMillis() / 1000);
					 odbc.SetField(2, conversationId);
					 odbc.SetField(3, conversationId);
	    	}
			 
			 // The local deletion is committed here, before any Telligent step, so a later false
			 // return leaves the row already marked deleted.
			 odbc.InsertUpdate();
			 
			 // For Telligent messages, the deletion is also sent to Telligent, using the profile
			 // named by the message's profileId and the agent's user data.
			 if(dm.getType() == 1 ){ // Telligent message type
					
				TelligentProfileData profileData = new TelligentProfileData();
				
				if(!profileData.loadProfileData(agent, dm.getProfileId())){
					LogUtil.logError(String.format("Agent[%s]: DirectMessaging::markMessageAsDelete  UNABLE TO LOAD PROFILE DATA",agent.getEmail()));
					return false;
				}
					
				if(!profileData.loadUserData(agent)){
					LogUtil.logError(String.format("Agent[%s]:  TelligentManager::postData ERROR:  UNABLE TO LOAD USER DATA",agent.getEmail()));
					return false;
				}
				 
				 if(profileData.getTelligentUserKey() == null ||  profileData.getTelligentURL() == null){
			   	     LogUtil.logError(String.format("Agent[%s]: DirectMessaging::markMessageAsDelete  No profileKey found",agent.getEmail()));
			   	     return false;
		   	     }
				
				if(messageId != null){//mark as delete on the Telligent :: Only messages
				
					TelligentManager.deleteDirectMessage(profileData.getTelligentURL(), 
							profileData.getTelligentUserKey(),dm.getConversationId(),dm.getId());
				}else{//mark as delete on the telligent::Conversation Delete	
					TelligentManager.deleteConversation(profileData.getTelligentURL(), profileData.getProfileAPIKey(),dm.getConversationId());
				}
			    
			   
			 }
			 
	    } catch (Exception e) {
	    	LogUtil.logException(e, "EXCEPTION: markMessageAsDelete");
	    	return false;
	    } finally {
	    	odbc.Disconnect();
	    }
	    
	    return true;
		
	}
	
	/**
	 * Looks the message up by id, then either posts a Telligent reply into its conversation or
	 * stores a supervisor reply. Returns false when the message is missing, its type is neither 1
	 * nor 2, Telligent data is incomplete, or any exception is thrown.
	 */
	public static boolean replyMessage(Agent agent,String messageId, String body){	
		try{
		LogUtil.logDebug(String.format("DirectMessaging replyMessage [%s]",messageId));
		// get message id to get the Key
		
		DirectMessageInfo dm  = getMessage(agent, messageId, false);
		
		if(dm == null){
			LogUtil.logError(String.format("DirectMessaging replyMessage [%s] NOT FOUND",messageId));
			return false;
		}
		
		if(dm.getType() == 1 ){ // Telligent message type
 
			 
			TelligentProfileData profileData = new TelligentProfileData();
		 	   	     
			if(!profileData.loadProfileData(agent, dm.getProfileId())){
				LogUtil.logError(String.format("Agent[%s]:  DirectMessaging replyMessage ERROR:  UNABLE TO LOAD PROFILE DATA",agent.getEmail()));
				return false;
			}
				
			if(!profileData.loadUserData(agent)){
					LogUtil.logError(String.format("Agent[%s]:  TelligentManager::postData ERROR:  UNABLE TO LOAD USER DATA",agent.getEmail()));
					return false;
			}
		       
			if(profileData.getTelligentUserKey() == null ||  profileData.getTelligentURL() == null){
				   	     LogUtil.logError(String.format("Agent[%s]: DirectMessaging:::postData ERROR  No profileKey found",agent.getEmail()));
				   	     return false;
			}
			
			return TelligentManager.replyToDirectMessage(profileData.getTelligentURL(),
					profileData.getTelligentUserKey(), dm.getConversationId(), body);
				 
		}else if(dm.getType() == 2){ // supervisor message type
			
			// save the reply as a supervisor message in the same conversation
			String incomingConverationId = dm.getId();
			// The stored conversation id is used only when it is longer than 5 characters;
			// otherwise the reply threads under the original message's id.
			if(dm.getConversationId() != null && dm.getConversationId().length() > 5)incomingConverationId = dm.getConversationId();
			
			// The reply goes back to the original sender, with the agent's email as the from
			// address.
			return saveSupervisorMessage(agent.getTenantId(), incomingConverationId,  agent.getEmail(), dm.getFromAddress(),"Reply:: Supervisor Message", body);
		}else{
			return false;//safety net
		}
		}catch(Exception e){
			LogUtil.logException(e, "EXCEPTION: DirectMessaging replyMessage");
			return false;
		}
	}	
	
	/**
	 * Returns the first row matching the id, or the conversationId when isConveration is true.
	 * Deleted rows are not filtered out, and for a conversation the database decides which row
	 * comes first. Returns null when there is no row, no connection, or a SQL error.
	 */
	public static DirectMessageInfo getMessage(Agent agent,String key,boolean isConveration){
		LogUtil.logDebug(String.format("DirectMessaging getMessage [%s]",key));
		// Step 1 :: get the connection for the agent's tenant
	
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
	    if (odbc == null) {
	        return null;
	    }
		
	    //Step 2: get the message by id or conversation id
	    String sql = "SELECT id,conversationId, fromAddress,userId,  createddate,subject,body, type,isRead,profileId  FROM directmessages " +
	    	"WHERE ";
	    
	    if(isConveration){
	    	sql += " conversationId = ?";
	    }else{
	    	sql += " id = ?";
	    }
	    
	    odbc.CreatePrepareStatement(sql);
		odbc.SetField(1, key);
	
		ResultSet rs = odbc.Select();
	    try {
	    	if(!rs.next())return null;
	    	
    	    return new DirectMessageInfo(rs.getString("id"),
    	    		rs.getString("conversationId"),
    	    		rs.getString("fromAddress"),
    	    		rs.getString("userId"),
    	    		rs.getLong("createddate"),
    	    		rs.getString("subject"),
    	    		rs.getString("body"),
    	    		rs.getInt("type"),
    	    		rs.getInt("isRead"),
    	    		rs.getLong("profileId"));
    	    
	    } catch (SQLException e) {
	    	LogUtil.logException(e, "EXCEPTION: getMessage");
	    	return null;
	    } finally {
	    	odbc.Disconnect();
	    }	
	}
	
}
