/*
 * Tracks, per tenant and user, the chat interactions an agent holds, in a three-level concurrent
 * map behind one lazily created instance, and mirrors each assignment as an itemsConferences row.
 * Adding or removing a session updates memory, moves the agent's chat count and sends its status,
 * then inserts or deletes the row. getSessionsOfUser rebuilds a tenant's map from the database on
 * each call and stores it back. Stale unassigned chats pass from dropStaleChatInteractions to
 * dropChatInteraction, which records a drop message, sets the dropped disposition and clears the
 * chat from all users. A second map holds first-response markers.
 */
package org.renbelio.im;

import com.syratec.ac.chat.ChatFirstResponseInfo;
import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * ChatSessionsManager is a Singleton Object.
 * It holds a list of all agents with an open chat interaction.
 *  {"TenantId":{"userId":{"chatId":ChatSession}}}
 */
public class ChatSessionsManager
{
	private Map<Long,Map<Long,Map<String,ChatSession>>> mMapOfUserConferenceSessions = null; // {"TenantId":{"userId":{"chatId":ChatSession}}}
	private volatile boolean alive;
	/**
	 * Interaction id to first-response marker; a present key means the first agent response for
	 * that interaction has already been recorded.
	 */
	private ConcurrentHashMap<String,ChatFirstResponseInfo> mapOfFirstResponse = null;
	
	private ChatSessionsManager()
	{
		mMapOfUserConferenceSessions = new ConcurrentHashMap<>();
		alive = true; 
		mapOfFirstResponse = new ConcurrentHashMap<>();
	}
	
	/**
	 * Initialization-on-demand holder: the JVM initializes SingletonHolder once, on the first
	 * call, so every caller shares one instance without locking.
	 */
	public static ChatSessionsManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	private static class SingletonHolder
	{
		public static final ChatSessionsManager INSTANCE = new ChatSessionsManager();
	}
	
	/***
	 * add an interaction to the manager.
	 * @param tenantId
	 * @param userId
	 * @param interactionId
	 */
	public void addSessionToUser(Long tenantId, Long userId, String interactionId)
	{
		// The finally block runs the database insert even after the early null return or an
		// exception; addConferenceToUser repeats the null check itself.
		try
		{
			LogUtil.logDebug(String.format("conference: " + " addSessionToUser Tenant[%d] UserId[%d] interaction[%s]",tenantId,userId,interactionId));
			if(tenantId == null || userId  == null || interactionId  == null)
				return;
			ChatSession session = new ChatSession(userId, interactionId);
			Map<Long,Map<String,ChatSession>> teantSessions = mMapOfUserConferenceSessions.get(tenantId);
			if (teantSessions == null)
			{
				teantSessions = new ConcurrentHashMap<Long, Map<String, ChatSession>>();
				mMapOfUserConferenceSessions.put(tenantId, teantSessions);
				LogUtil.logDebug("conference: " + " initialize teantSessions");
			}
			Map<String,ChatSession> userSessions = teantSessions.get(userId);
			if(userSessions == null)
			{
				userSessions = new ConcurrentHashMap<String,ChatSession>();
				teantSessions.put(userId, userSessions);
				LogUtil.logDebug("conference: " + " initialize userSessions");
			}
			// Only the first add of an interaction for this user raises the agent's chat count, so
			// repeated calls do not inflate it; otherwise the session built above is discarded.
			if (userSessions.get(interactionId) == null) // The interaction is not yet in the user sessions.
			{
				LogUtil.logDebug("conference: " + "adding interaction to userSessions");
				userSessions.put(interactionId, session);
				Agent agent = Agents.getInstance().getAgent(tenantId, userId);
				if (agent != null)
				{
					LogUtil.logDebug("conference: " + "addSessionToUser increment agent count");
					agent.addChatCount();
					// Sends the agent's current status after the count changes, the same step
					// removeSessionFromMemory takes after a decrement.
					Agents.getInstance().sendStatusToFlowUsers(agent.getTenantId(), agent.getCurrentStatus(), agent.getId());
				}
			}
			else
			{
				LogUtil.logDebug("conference: " + "interaction already in userSessions");
			}
		}
		catch(Exception e)
		{
			LogUtil.logException(e,"ChatSessionsManager::addSessionToUser() - Exception: " + e.getMessage());
		}
		finally
		{
			ChatSessionsManager.addConferenceToUser(tenantId, userId, interactionId);
		}
	}

	/***
	 * remove interaction from manager, agent can now accept another interaction.
	 * @param tenantId
	 * @param userId
	 * @param interactionId
	 */
	public void removeSessionFromUser(Long tenantId, Long userId, String interactionId)
	{
		// Memory is updated first; the row delete still runs when the memory step returns early
		// because the session was unknown.
		removeSessionFromMemory(tenantId, userId, interactionId);
		// This deletes only this user's row for the interaction.
		ChatSessionsManager.deleteConferenceFromUser(tenantId, userId, interactionId);
	}

	/**
	 * The in-memory part of removeSessionFromUser: the session and the agent's chat count.
	 */
	private void removeSessionFromMemory(Long tenantId, Long userId, String interactionId)
	{
		try
		{
			LogUtil.logDebug(String.format("conference: " + " removeSessionFromUser Tenant[%d] UserId[%d] interaction[%s]", tenantId, userId, interactionId));
			if(interactionId == null || tenantId == null || userId == null)
				return;
			Map<Long, Map<String, ChatSession>> teantSessions = mMapOfUserConferenceSessions.get(tenantId);
			if (teantSessions == null)
			    return;
			Map<String,ChatSession> userSessions = teantSessions.get(userId);
			if(userSessions == null)
				return;
			// If the interaction is unknown in memory, this returns before the count is
			// decremented. The caller still deletes the database rows.
			if (userSessions.get(interactionId) == null)
	    		return;
			// One decrement per removed session, matching the single increment in
			// addSessionToUser.
			userSessions.remove(interactionId);
			Agent agent = Agents.getInstance().getAgent(tenantId, userId);
			if(agent != null) 
			{
				LogUtil.logDebug("conference: " + "removeSessionFromUser decrement agent count");
				agent.removeChatCount();
				Agents.getInstance().sendStatusToFlowUsers(agent.getTenantId(), agent.getCurrentStatus(), agent.getId());
			}
			LogUtil.logDebug("conference: " + "interaction removed");
		}
		catch(Exception e)
		{
			LogUtil.logException(e,"ChatSessionsManager::removeSessionFromUser() - Exception: " + e.getMessage());
		}
	}
	
	public void removeSessionFromAllUser(Long tenantId, String interactionId)
	{
		try
		{
			if(interactionId == null || tenantId == null)
				return;
			Map<Long, Map<String, ChatSession>> teantSessions = mMapOfUserConferenceSessions.get(tenantId);
			// When the tenant has no in-memory map, this returns before deleteConferenceFromDb, so
			// the tenant's rows for the interaction stay in the database; exceptions are dropped
			// without logging.
			if (teantSessions == null)
			    return;
			// This iterates a ConcurrentHashMap key set, which tolerates the removals done inside
			// removeSessionFromMemory. The rows of every user are then deleted at once.
			for (Long userId : teantSessions.keySet())
			{
				removeSessionFromMemory(tenantId, userId, interactionId);
			}
			// Deletes the rows of every user for this interaction, including users who had no
			// in-memory session.
			ChatSessionsManager.deleteConferenceFromDb(tenantId, interactionId);
		}
		catch(Exception e)
		{}
	}
	
	/***
	 * get interaction of a user.
	 * @param tenantId
	 * @param userId
	 * @return
	 */
	public Map<String,ChatSession> getSessionsOfUser_OLD(Long tenantId, Long userId)
	{
		try
		{
			LogUtil.logDebug(String.format("conference: " + " getSessionsOfUser Tenant[%d] UserId[%d]",tenantId,userId));
			if(tenantId == null || userId == null)
				return null;
			if(mMapOfUserConferenceSessions == null)
				mMapOfUserConferenceSessions = new ConcurrentHashMap<>();
            // Reads memory first and goes to the database only when the tenant or user is missing;
            // that load replaces the tenant's whole in-memory map.
            Map<Long,Map<String,ChatSession>> teantSessions = mMapOfUserConferenceSessions.get(tenantId);
            if (teantSessions == null || teantSessions.get(userId) == null)
            {
            	LogUtil.logDebug("Memory is empty, checking db");
            	teantSessions = loadMapOfUserConferencesFromDB(tenantId);
            	if(teantSessions == null)
            		return null;
            }
			

			Map<String,ChatSession> userSessions = teantSessions.get(userId);
			if(userSessions == null)
				return null;
			try
			{
				LogUtil.logDebug("conference: " + " getSessionsOfUser session found");
			}
			catch (Exception e)
			{
				LogUtil.logException(e, "Exception getSessionsOfUser");
			}
			// Returns the live inner map, not a copy, so changes made by the caller alter the
			// manager's state.
			return userSessions;
		}
		catch(Exception e)
		{
			LogUtil.logException(e,"ChatSessionsManager::getSessionsOfUser() - Exception: " + e.getMessage());
		}
		return null;
	}
	
	public Map<String,ChatSession> getSessionsOfUser(Long tenantId, Long userId)
	{
		try
		{
			LogUtil.logDebug(String.format("conference: " + " getSessionsOfUser Tenant[%d] UserId[%d]",tenantId,userId));
			if(tenantId == null || userId == null)
				return null;
			if(mMapOfUserConferenceSessions == null)
				mMapOfUserConferenceSessions = new ConcurrentHashMap<>();
			
            // Each call with non-null ids reloads the tenant from the database and replaces its
            // in-memory map, so ChatSession objects and keep-alive times from earlier calls are
            // not kept and only rows passing the open-interaction filter survive.
            Map<Long,Map<String,ChatSession>> teantSessions = loadMapOfUserConferencesFromDB(tenantId);
            if (teantSessions == null || teantSessions.get(userId) == null)
            {
            	return null;
            }

			Map<String,ChatSession> userSessions = teantSessions.get(userId);
			if(userSessions == null)
				return null;
			try
			{
				LogUtil.logDebug("conference: " + " getSessionsOfUser session found");
			}
			catch (Exception e)
			{
				LogUtil.logException(e, "Exception getSessionsOfUser");
			}
			return userSessions;
		}
		catch(Exception e)
		{
			LogUtil.logException(e,"ChatSessionsManager::getSessionsOfUser() - Exception: " + e.getMessage());
		}
		return null;
	}
	
	
	public static void dropStaleChatInteractions(Long tenantId)
	{
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
		{
			return;
		}
		LogUtil.logDebug(" ChatSessionsManager::LoadChatInteractions");
		try
		{
			Long now = System.currentTimeMillis()/1000; // Seconds
			// Selects the tenant's chats with workedById 0 or 1, not yet responded to, of media
			// type 1000, that started more than 300 seconds ago.
			odbcAccess.CreatePrepareStatement("SELECT id,starttime FROM socialitems " +
					" WHERE tenantId = ? AND workedById <= 1 AND wasResponded = 0 AND mediatype = 1000 AND startTime < ? ");
			odbcAccess.SetField(1, tenantId);
			// Example: with now = 1000000 the cutoff is 999700, so a chat started at 999650 is
			// dropped and one started at 999800 is kept.
			odbcAccess.SetField(2, now - 300);

			ResultSet rs = odbcAccess.Select();
			while (rs.next())
			{
				String chatId = rs.getString("id"); 
				// Each drop opens its own connections while this result set stays open; the read
				// connection is closed only after the loop, in finally.
				dropChatInteraction(tenantId, chatId);
			}
		}
		catch(Exception e)
		{
			LogUtil.logException(e, "EXCEPTION: cleanChatInteractions");
		}
		finally 
		{
			odbcAccess.Disconnect();
		}
	}
	
	/***
	 * check whether the interaction is worked by an agent (workedById above 1).
	 * @param tenantId
	 * @param interactionId
	 */
	public static boolean isChatInteractionAssignedToAgent(Long tenantId, String interactionId)
	{
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
		{
			return false;
		}
		try
		{
			odbcAccess.CreatePrepareStatement("SELECT workedById FROM socialitems " + 
					" WHERE tenantId = ? AND id = ?  ");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, interactionId);
			ResultSet rs = odbcAccess.Select();
			while (rs.next())
			{
				// JDBC getLong returns 0 for SQL NULL, so a NULL workedById also counts as
				// unassigned; the method returns false when no row matches, no connection is
				// available or the query fails.
				Long workedById = rs.getLong("workedById"); 
				// Values of 0 and 1 count as unassigned, consistent with the workedById <= 1
				// filter in dropStaleChatInteractions.
				if(workedById > 1)
					return true;
			}
		}catch (Exception e){LogUtil.logException(e, "EXCEPTION: isChatInteractionAssignedToAgent");}
		finally{odbcAccess.Disconnect();}
		return false;
	}
	
	/***
	 * update SocialItems table with closed disposition
	 * close the chat by sending terminate response in the chatInfo object
	 * @param chatId
	 */
	public static void dropChatInteraction(Long tenantId, String chatId)
	{	
	    //  Save a drop message and the chat specific data, set the dropped disposition
		//  and remove the interaction from all agents.
	    try
		{	
			LogUtil.logDebug("dropChatInteraction:: chatId: " + chatId);
			String sender = "System";
			int contentType = ChatMessage.TYPE_TEXT;
			String msg = "Chat dropped, " + " Client idle for too long.";
			int fromType = ChatMessage.FROM_SERVER;
			Long mainUserId = -1L;
			String msgId = UUID.randomUUID().toString();
			
	    	// A mainUserId of -1 and a new random message id mark this as a system-generated drop message.
	    	ChatMessage chatMsg = new ChatMessage(chatId, msgId, sender, contentType, msg, fromType, tenantId, mainUserId, null, null, null);
			// The drop message is saved before the disposition is set and the sessions are
			// removed; an exception at any step skips the remaining ones.
			HandleChatMessages.updateChatData(tenantId, chatId, chatMsg);
			HandleChatMessages.updateChatSpecificData(tenantId, chatId, 1, new JSONArray());
			DispositionHandler.setDisposition(tenantId, chatId, DispositionHandler.DISPOSITION_DROPPED,  1/*disposioned*/);
			// Decrements the chat count of every agent holding the chat in memory and deletes all
			// of its itemsConferences rows.
			ChatSessionsManager.getInstance().removeSessionFromAllUser(tenantId, chatId);
		}catch(Exception e)
		{	
			LogUtil.logException(e, "dropChatInteraction:: EXCEPTION");
		}
	}
	
	public static void addConferenceToUser( Long tenantId, Long userId, String interactionId)
	{
		if (tenantId == null || userId == null || interactionId == null)
			return;
		// The write connection is opened before the existence check, which opens its own read
		// connection, so this one is closed explicitly on the early return.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
		{
			return;
		}
		LogUtil.logDebug(String.format("ChatSessionsManager::addConferenceToUser() - tenant[%s] user[%s] interaction[%s]", tenantId, userId, interactionId));
		// Keeps at most one row per tenant, interaction and user; if the check hits an error it
		// reports false and the insert is attempted anyway.
		if(ChatSessionsManager.checkIfInteractionExistsForUser( tenantId,  userId,  interactionId))
		{
			odbcAccess.Disconnect();
			return;
		}
		try
		{
			// Stored in epoch seconds, like the other timestamps in this class.
			Long assignedTime = System.currentTimeMillis()/1000; // Seconds
			odbcAccess.CreatePrepareStatement("INSERT INTO itemsConferences (tenantId, interactionId, userId, assignedTime) VALUES (?, ?, ?, ?) ");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, interactionId);
			odbcAccess.SetField(3, userId);
			odbcAccess.SetField(4, assignedTime);
			odbcAccess.InsertUpdate();
		}catch(Exception e){LogUtil.logException(e, "EXCEPTION: cleanChatInteractions");}
		finally{odbcAccess.Disconnect();}
	}
	
	public static boolean checkIfInteractionExistsForUser( Long tenantId, Long userId, String interactionId)
	{
		if (tenantId == null || userId == null || interactionId == null)
			return false;
		// Stays false on null arguments, a missing connection or a query error, so callers cannot
		// tell an error from an absent row.
		boolean exist = false;
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
		{
			return false;
		}
		LogUtil.logDebug(String.format("ChatSessionsManager::checkIfInteractionExistsForUser() - tenant[%s] user[%s] interaction[%s]", tenantId, userId, interactionId));
		try
		{
			odbcAccess.CreatePrepareStatement("SELECT * FROM itemsConferences WHERE tenantId = ? AND interactionId = ? AND userId = ?");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, interactionId);
			odbcAccess.SetField(3, userId);
			
			ResultSet rs = odbcAccess.Select();
			while (rs.next())
			{
				// Any matching row sets the flag; how many rows match does not matter.
				exist = true;
			}
		}
		catch (Exception e){LogUtil.logException(e, "EXCEPTION: cleanChatInteractions");}
		finally{odbcAccess.Disconnect();}
		return exist;
	}
	
	public static List<Integer> getInteractionListOfUsers(Long tenantId, String interactionId)
	{
		// Returned rather than null: empty on null arguments, a missing connection or a query
		// error, and holding the rows read so far if the error comes mid-iteration.
		List<Integer> usersList = new LinkedList<>();
		if (tenantId == null || interactionId == null)
			return usersList;
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
		{
			return usersList;
		}
		LogUtil.logDebug(String.format("ChatSessionsManager::getInteractionListOfUsers() - tenant[%s] interaction[%s]", tenantId, interactionId));
		try
		{
			odbcAccess.CreatePrepareStatement("SELECT userId FROM itemsConferences WHERE tenantId = ? AND interactionId = ?");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, interactionId);

			ResultSet rs = odbcAccess.Select();
			while (rs.next())
			{
				usersList.add(rs.getInt("userId"));
			}
		}
		catch (Exception e){LogUtil.logException(e, "EXCEPTION: getInteractionListOfUsers");}
		finally
		{
			odbcAccess.Disconnect();
		}
		return usersList;
	}
	
	public static void deleteConferenceFromUser( Long tenantId, Long userId, String interactionId)
	{
		if (tenantId == null || userId == null || interactionId == null)
			return;
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
		{
			return;
		}
		LogUtil.logDebug(String.format("ChatSessionsManager::deleteConferenceFromUser() - tenant[%s] user[%s] interaction[%s]", tenantId, userId, interactionId));
		// Skips the delete when no row exists; a failed check also reports false, so the delete is
		// skipped then too.
		if(!ChatSessionsManager.checkIfInteractionExistsForUser( tenantId,  userId,  interactionId))
		{
			odbcAccess.Disconnect();
			return;
		}
		try
		{
			odbcAccess.CreatePrepareStatement("DELETE FROM itemsConferences WHERE tenantId = ? AND interactionId = ? AND userId = ? ");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, interactionId);
			odbcAccess.SetField(3, userId);
			odbcAccess.InsertUpdate();
		}
		catch (Exception e){LogUtil.logException(e, "EXCEPTION: cleanChatInteractions");}
		finally{odbcAccess.Disconnect();}
	}
	
	private Map<Long,Map<String,ChatSession>> loadMapOfUserConferencesFromDB(Long tenantId)
	{
		if (tenantId == null)
			return null;
		LogUtil.logDebug(" ChatSessionsManager::loadMapOfUserConferencesFromDB() tenantId: " + tenantId);
		// Two steps: one query finds each user of the tenant with at least one open conference,
		// then getUserInteractions loads that user's interactions into a fresh map.
		Map<Long,Map<String,ChatSession>> mapOfUserConference =  new ConcurrentHashMap<>();
		Map<String,ChatSession> mapOfConference = new ConcurrentHashMap<>();
		
		//users of this tenant with interactions that are neither disposed nor terminated.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
		{
			return null;
		}
		try
		{
			// The WHERE conditions on the joined tables drop conferences with no matching
			// socialitems or chatitems row, since comparisons with NULL are not true; GROUP BY
			// ic.userId yields one row per user.
			odbcAccess.CreatePrepareStatement("SELECT ic.interactionId, ic.userId FROM itemsConferences ic  LEFT JOIN socialitems s on ic.interactionId = s.id  LEFT JOIN chatitems on ic.interactionId = chatitems.id  WHERE ic.tenantId = ? AND s.dispositionId < 1 AND chatitems.wasTerminated = 0 GROUP BY ic.userId");
			odbcAccess.SetField(1, tenantId);

			ResultSet rs = odbcAccess.Select();
			long count = 0;
			while (rs.next())
			{
				long userId = rs.getLong("userId"); 
				LogUtil.logDebug("  - userId: " + userId);
				// The initial map from above is replaced for each user; a null result, from a
				// missing connection, leaves that user out.
				mapOfConference = getUserInteractions(tenantId, userId);
				if (mapOfConference != null)
				{
					mapOfUserConference.put(userId, mapOfConference);
				}
			}
			
		}catch(Exception e){LogUtil.logException(e, "EXCEPTION: cleanChatInteractions");}
		finally	{odbcAccess.Disconnect();}
		
		// Stored even when the query failed, so an error replaces the tenant's in-memory map with
		// an empty one; null is returned only for a null tenant or a missing connection.
		mMapOfUserConferenceSessions.put(tenantId, mapOfUserConference);
		
		return mapOfUserConference;
	}
	
	private Map<String,ChatSession> getUserInteractions(long tenantId, long userId)
	{
		LogUtil.logDebug(" ChatSessionsManager::getUserInteractions userId: " + userId);
		//User list of interactions
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
		{
			return null;
		}
		Map<String,ChatSession> mapOfConference = new ConcurrentHashMap<>();
		ChatSession session = null;
		try
		{
			odbcAccess.CreatePrepareStatement("SELECT * FROM itemsConferences ic " +
			                                  "LEFT JOIN socialitems s on ic.interactionId = s.id " + 
			                                  " LEFT JOIN chatitems on ic.interactionId = chatitems.id " + 
			                                  " WHERE ic.userId = ? AND s.dispositionId < 1 AND chatitems.wasTerminated = 0");
			odbcAccess.SetField(1, userId);

			ResultSet rs = odbcAccess.Select();
			String interactionId = "";
			// Each row becomes a new ChatSession keyed by interaction id, so duplicate ids
			// collapse into one entry; a query error returns an empty map, and only a missing
			// connection returns null.
			while (rs.next())
			{
				interactionId = rs.getString("interactionId"); 
				session = new ChatSession(userId, interactionId);
				mapOfConference.put(interactionId, session);
			}
		}catch(Exception e){LogUtil.logException(e, "EXCEPTION: cleanChatInteractions");}
		finally
		{
			odbcAccess.Disconnect();
		}
		LogUtil.logDebug("      - number of interactions: %s" + mapOfConference.size());
		return mapOfConference;
	}
	
	public static void deleteConferenceFromDb(Long tenantId, String interactionId)
	{
		if (tenantId == null || interactionId == null)
			return;
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
		{
			return;
		}
		LogUtil.logDebug(String.format("ChatSessionsManager::deleteConferenceFromDb() - tenant[%s] interaction[%s]", tenantId, interactionId));
		try
		{
			// Removes the rows of every user for the interaction without first checking that any
			// exist, unlike deleteConferenceFromUser.
			odbcAccess.CreatePrepareStatement("DELETE FROM itemsConferences WHERE tenantId = ? AND interactionId = ?  ");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, interactionId);
			odbcAccess.InsertUpdate();
		}
		catch (Exception e){LogUtil.logException(e, "EXCEPTION: cleanChatInteractions");}
		finally	{odbcAccess.Disconnect(); }
	}
	
	/***
	 * 
	 * @param interactionId
	 * @param tenantId
	 * @param agentUserId
	 * @return true if first response was added.
	 */
	public boolean checkAndInserFirstResponse(String interactionId, long tenantId, long agentUserId)
	{
		// The first call for an interaction stores a marker and returns the result of inserting
		// the current time in epoch seconds; later calls return false until
		// removeFirstResponseFlag clears the marker. Example: two calls for interaction abc give
		// the insert result, then false.
		ChatFirstResponseInfo fr = mapOfFirstResponse.get(interactionId);
		if(fr == null)
		{
			fr = new ChatFirstResponseInfo(interactionId);
			mapOfFirstResponse.putIfAbsent(interactionId, fr);
			return AgentSettings.insertResponseTime(interactionId, tenantId, (System.currentTimeMillis()/1000), agentUserId, -1L);
		}
		return false;
	}
	
	/**
	 * clears the first response flag of an interaction
	 */
	public void removeFirstResponseFlag(String interactionId)
	{
		mapOfFirstResponse.remove(interactionId);
	}
	public Map<String,ChatFirstResponseInfo> getFirstResponseList()
	{
		// Returns the live map, not a copy, so callers see and affect the manager's markers.
		return this.mapOfFirstResponse;
	}
}
