/*
 * Static entry points that send an agent's response to a Telligent site, with submit choosing the
 * action from a numeric submit type. Every sending path builds a fresh TelligentProfileData and
 * loads the profile row (site URL, group id) and then the agent's user row (username, key). It
 * returns false if either load fails or if a value it needs is null. The content then goes to
 * TelligentRepliesUtility or to the static routines at the end of the class. Exceptions thrown
 * inside the try blocks are logged and turned into false, so callers get only a boolean.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.telligentreplies.pro.TelligentRepliesUtility;

public class TelligentManager {
	
	/**
	 * Dispatch by submitType: 0 reports success without sending anything, 1 posts new content, 2
	 * replies, and 3 starts a direct message to authorForumId. Any other value logs an error and
	 * returns false.
	 */
	public static boolean submit(Agent agent,int submitType, Long profileId, String itemId, String responseMsg,  int mediaType,
			String containerId,String title,String directMessageId, String authorForumId) {
		LogUtil.logDebug(String.format("Agent[%s]:  TelligentManager::submit itemId[%s] submit type [%d] containerId [%s] title[%s] authorHandle[%s]", 
				agent.getEmail(),itemId,submitType,containerId,title,authorForumId));
		if (submitType == 0)
		    return true;
		else if (submitType == 1){
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::submit itemId[%s] submit type [%d] SUBMIT TYPE POST", agent.getEmail(),itemId,submitType));
			// For posts, the int passed in as mediaType is used as the local container id, and
			// containerId is passed as the hint.
			return postData(agent, profileId, title, responseMsg, mediaType, containerId);
		}
		else if (submitType == 2){
			 // The version-6 check comes first, so for those agents directMessageId is ignored and
			 // only forum media are accepted downstream.
			 if (agent.getTelligentVersion() == 6)
					return replyVersion6(agent,profileId,itemId, responseMsg,  mediaType);
			     // A directMessageId longer than six characters replaces itemId as the reply
			     // target. For example, 1234567 is used as the target, while 123456 falls back to
			     // itemId.
			     if (directMessageId != null && directMessageId.length() > 6) 
			    	 return reply(agent,profileId,directMessageId, responseMsg,  mediaType);
		     return reply(agent,profileId,itemId, responseMsg,  mediaType);
		}
		else if (submitType == 3){
			LogUtil.logError(String.format("Agent[%s]: TelligentManager::submit itemId[%s] submit type [%d] SUBMIT TYPE DIRECT MESSAGE", agent.getEmail(),itemId,submitType));
			return postDirectMessageThread(agent, profileId, title, responseMsg,authorForumId);
		}
		LogUtil.logError(String.format("Agent[%s]: ERROR TelligentManager::submit itemId[%s] submit type [%d] SUBMIT TYPE NOT SUPPORTED", agent.getEmail(),itemId,submitType));
		return false;
	}
	
	/**
	 * Returns false on every path: each load or null check either fails early or falls through to
	 * the final return.
	 */
	public static boolean replyDirectMessage(Agent agent, Long profileId, String title, String responseMsg,  int mediaType,String directMessageId, String conversationId) {
		LogUtil.logDebug(String.format("Agent[%s]:  TelligentManager::directMessage title[%s] responseMsg[%s] conversationId[%s]", agent.getEmail(),title, responseMsg, conversationId));
		TelligentProfileData telligentProfileData = new TelligentProfileData();
		if (!telligentProfileData.loadProfileData(agent,profileId)) {
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::directMessage ERROR:  UNABLE TO LOAD PROFILE DATA", agent.getEmail()));
			return false;
		}
		if (!telligentProfileData.loadUserData(agent)) {
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::directMessage ERROR:  UNABLE TO LOAD USER DATA", agent.getEmail()));
			return false;
		}
		try {
			if (telligentProfileData.getTelligentUsername() == null || 
				telligentProfileData.getTelligentUserKey() == null ||
				telligentProfileData.getTelligentURL() == null)
	    		return false;
		} 
	    catch (final Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  TelligentManager::directMessage- EXCEPTION API to telligent", agent.getEmail()) );
		}  
	    return false;	
	}
	
	/**
	 * Needs the user key and the site URL but not the username. A missing value or a thrown
	 * exception gives false.
	 */
	public static boolean postDirectMessageThread(Agent agent, Long profileId, String title, String responseMsg, String authorForumId) {
		LogUtil.logDebug(String.format("Agent[%s]:  TelligentManager::postDirectMessage title[%s] responseMsg[%s]", agent.getEmail(),title, responseMsg));
		TelligentProfileData telligentProfileData = new TelligentProfileData();
		if (!telligentProfileData.loadProfileData(agent,profileId)) {
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::postDirectMessage ERROR:  UNABLE TO LOAD PROFILE DATA", agent.getEmail()));
			return false;
		}
		if (!telligentProfileData.loadUserData(agent)) {
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::postDirectMessage ERROR:  UNABLE TO LOAD USER DATA", agent.getEmail()));
			return false;
		}
		try {
			if (telligentProfileData.getTelligentUserKey() == null ||
				telligentProfileData.getTelligentURL() == null)
	    		return false;
			// Arguments go in this order: site URL, user key, authorForumId, the fixed text New
			// Message: and then the response as the body.
			return createDirectMessageToUser(telligentProfileData.getTelligentURL(), telligentProfileData.getTelligentUserKey(), 
					authorForumId,"New Message:",responseMsg);
		} 
	    catch (final Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  TelligentManager::postDirectMessageThread- EXCEPTION API to telligent", agent.getEmail()) );
		}  
	    return false;	
	}

	/**
	 * The steps must run in this order: the profile load sets the site URL, the user load sets the
	 * key, and getContainerIdFromLocalId sets the container id and type. Any null among key, URL
	 * or type ends with false.
	 */
	public static boolean postData(Agent agent, Long profileId, String title, String responseMsg,  int localContainerId,String containerIdHint) {
		LogUtil.logDebug(String.format("Agent[%s]:  TelligentManager::posData title[%s] responseMsg[%s]", agent.getEmail(),title, responseMsg));
		TelligentProfileData telligentProfileData = new TelligentProfileData();
		if (!telligentProfileData.loadProfileData(agent,profileId)) {
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::postData ERROR:  UNABLE TO LOAD PROFILE DATA", agent.getEmail()));
			return false;
		}
		if (!telligentProfileData.loadUserData(agent)) {
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::postData ERROR:  UNABLE TO LOAD USER DATA", agent.getEmail()));
			return false;
		}
		// Returns nothing. A local id with no matching row leaves containerType null, which the
		// check below turns into false.
		telligentProfileData.getContainerIdFromLocalId(localContainerId,agent.getTenantId());
		try {
			if (telligentProfileData.getTelligentUserKey() == null ||
				telligentProfileData.getTelligentURL() == null ||
				telligentProfileData.getContainerType() == null)
	    		return false;
			// The container type is compared ignoring case. Forums goes to the local forum
			// routine, Blogs and Wikis go to TelligentRepliesUtility with an empty first argument,
			// and any other type returns false.
			if (telligentProfileData.getContainerType().equalsIgnoreCase("Forums"))
			      return tellgentPostNewForum(telligentProfileData.getTelligentUserKey(),telligentProfileData.getTelligentURL(),telligentProfileData.getContainerId(),title,responseMsg);
			TelligentRepliesUtility tutil = new TelligentRepliesUtility();
		    if (telligentProfileData.getContainerType().equalsIgnoreCase("Blogs")) 
		        return tutil.postNewBlog(  
			        "", telligentProfileData.getTelligentUserKey(),
			        telligentProfileData.getTelligentURL(),
			        telligentProfileData.getContainerId(),
			        title,responseMsg);
		     else if (telligentProfileData.getContainerType().equalsIgnoreCase("Wikis")) 
		        	return tutil.postNewWiki("", telligentProfileData.getTelligentUserKey(), telligentProfileData.getTelligentURL(), 
		        			telligentProfileData.getContainerId(),title, responseMsg);
		     return false;
			
		} catch (final Exception e) {
			LogUtil.logException(e,
					String.format("Agent[%s]:  TelligentManager::postData- EXCEPTION API to telligent", agent.getEmail()) );
		}  
		return false;
	}
	
	/**
	 * Unlike postDirectMessageThread, this needs the username too, because both utility calls send
	 * it. Forum media also send the profile's group id and the agent's tenant id.
	 */
	public static boolean reply(Agent agent, Long profileId, String itemId, String responseMsg,  int mediaType) {
		LogUtil.logDebug(String.format("Agent[%s]:  TelligentManager::reply itemId[%s] responseMsg[%s] mediaType[%d] ", agent.getEmail(),itemId, responseMsg, mediaType));
		TelligentProfileData telligentProfileData = new TelligentProfileData();
		if (!telligentProfileData.loadProfileData(agent,profileId)) {
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::reply ERROR:  UNABLE TO LOAD PROFILE DATA", agent.getEmail()));
			return false;
		}
		if (!telligentProfileData.loadUserData(agent)) {
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::reply ERROR:  UNABLE TO LOAD USER DATA", agent.getEmail()));
			return false;
		}
		try {
			if (telligentProfileData.getTelligentUsername() == null || 
				telligentProfileData.getTelligentUserKey() == null ||
				telligentProfileData.getTelligentURL() == null)
	    		return false;
			// A new utility object is created for each call, so no state is kept between replies.
			TelligentRepliesUtility tutil = new TelligentRepliesUtility();
			// 44 is the Telligent forum media type
			if (mediaType == MessageTypes.MEDIA_TELLIGENT_FORUM)
				return tutil.replyToForum(telligentProfileData.getTelligentUserKey(), telligentProfileData.getTelligentURL(), telligentProfileData.getTelligentUsername(),
						telligentProfileData.getGroupId(), itemId,responseMsg, agent.getTenantId());
	        return tutil.replyToItem("", telligentProfileData.getTelligentUserKey(), telligentProfileData.getTelligentURL(), 
		        			telligentProfileData.getTelligentUsername(),itemId,responseMsg);
		} catch (final Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  TelligentManager::replyVersion6 - EXCEPTION", agent.getEmail()) );
		 } 	
		return false;
	}
	
	/**
	 * The thread id is derived from itemId before any database access, so an itemId that yields no
	 * thread id returns false without opening a connection.
	 */
	public static boolean replyVersion6(Agent agent, Long profileId, String itemId, String responseMsg,  int mediaType) {
		LogUtil.logDebug(String.format("Agent[%s]:  TelligentManager::replyVersion6 itemId[%s] responseMsg[%s] mediaType[%d] ", agent.getEmail(),itemId, responseMsg, mediaType));
		String threadId = Utilities.getTelligentThreadId(itemId);
		if (threadId == null) {
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::replyVersion6 No threadId found", agent.getEmail()));
			return false;
		}
		TelligentProfileData telligentProfileData = new TelligentProfileData();
		if (!telligentProfileData.loadProfileData(agent,profileId)) {
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::replyVersion6 ERROR:  UNABLE TO LOAD PROFILE DATA", agent.getEmail()));
			return false;
		}
		if (!telligentProfileData.loadUserData(agent)) {
			LogUtil.logError(String.format("Agent[%s]:  TelligentManager::postData ERROR:  UNABLE TO LOAD USER DATA", agent.getEmail()));
			return false;
		}
		try {
			// only forum replies (media type 44) are supported for version 6
			if (telligentProfileData.getTelligentUserKey() == null ||
				telligentProfileData.getTelligentURL() == null ||
				mediaType != MessageTypes.MEDIA_TELLIGENT_FORUM)
	    		return false;
			// Sends the loaded user key and site URL with the derived thread id, not with the raw
			// itemId.
			return telligentReplyToForumV6(telligentProfileData.getTelligentUserKey(),telligentProfileData.getTelligentURL(),
				threadId,responseMsg);
		 } 
         catch (final Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  TelligentManager::reply - EXCEPTION", agent.getEmail()) );
		 } 	
		return false;					
	}		
	

	
	// **********************************************************
	// ***************  DUMMY ROUTINES ***************************
	// **********************************************************
	public static boolean telligentReplyToForumV6(String userKey, String telligentURL, String threadId, String responseMsg){
		  return false;
	  }
	
	public static boolean deleteDirectMessage(String userKey, String telligentURL, String conversationId, String messageId){
		  return false;
	  }
	public static boolean deleteConversation(String userKey, String telligentURL, String conversationId){
		  return false;
	 }
	
	public static boolean replyToDirectMessage(String userKey, String telligentURL, String conversationId, String message) {
		  return false;
     }

	
	public static boolean createDirectMessageToUser(String url, String key,String message,String title,String body) {
		  return false;
	}
	
	public static boolean tellgentPostNewForum(String userKey,
			 String siteUrl,
			 String  containerId,
			 String title,
			 String messageBody) {
	    return false;
	}
}
