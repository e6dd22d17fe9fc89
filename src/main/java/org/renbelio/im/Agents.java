/*
 * Keeps an in-memory registry of logged-in agents, grouped first by tenant id and then by user id,
 * and moves agent state between that registry, the tenant databases and the messaging layers.
 * Login reads the user row, the RN columns and the filter settings into a fresh Agent, resets its
 * interaction counters, puts it in the registry, cancels its email pushback timers and sets it
 * busy. Logout reverses this: it starts pushback timers and removes the agent from the registry as
 * its last step. Status changes go out to subscribed users or, for VCC tenants, as per-channel
 * busy flags, and are saved together with a history row. Each database helper takes a connection
 * from TenantAccessManager, runs a prepared statement and disconnects in a finally block, and the
 * single instance is built lazily and loads the social app keys once.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.sococare.data.Group;
import com.sococare.data.GroupManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class Agents is a singleton class 
 * It keeps the logged in agents of each tenant
 * The main tasks of this class are
 *    Persist agent status in the database
 *    Handle login and logout types of requests
 *    
 */
public class Agents {

	/**
	 * Outer key is the tenant id and inner key is the user id; both levels are ConcurrentHashMap
	 * instances. Entries are added by loginAgentv_2, autoAddAgent and loadAVAAgent, and removed
	 * only through removeAgentFromMaps. A tenant's inner map stays in place once created, even
	 * after its last agent is removed.
	 */
	private Map<Long, Map<Long, Agent>> agentMap = null;
	/**
	 * Used as a concurrent set: each user id is stored as both key and value. Keys are not split
	 * by tenant, so sendStatusToFlowUsers sends to every registered id using the tenant id of the
	 * agent whose status changed.
	 */
	private Map<Long,Long> statusFlowUsers = null;
	/**
	 * The four key fields start as null and are filled only by loadSocialAppKeys in the
	 * constructor. They stay null when no connection is available, the query fails or the table
	 * has no rows.
	 */
	private String facebookKey;
	private String facebookSecret;
	private String twitterKey;
	private String twitterSecret;
	
	/**
	 * These codes choose which per-media ACD type setting the cherry-pick methods compare with
	 * AgentSettings.ACD_CHERRY_PICKING. They are a separate numbering from the mediaType values
	 * passed to agentHasOpenItems.
	 */
	public static int MEDIA_TYPE_SOCIAL = 1;
	public static int MEDIA_TYPE_CHAT = 2;
	public static int MEDIA_TYPE_EMAIL = 3;
	public static int MEDIA_TYPE_ONLINE_WORKITEM = 4;
	public static int MEDIA_TYPE_OFFLINE_WORKITEM = 5;
	public static int MEDIA_TYPE_CASE = 6;
	public static int MEDIA_TYPE_SMS = 7;

	/**
	 * Bound by changeStatusInDatbase with the status first and the user id second.
	 */
	private static String SQL_UPDATE_STATUS = "UPDATE  users SET currentStatusId = ? WHERE id = ?";

	/**
	 * Both public statements are passed as the query argument of updateRNSettingsForAgent. That
	 * method binds its value to the first placeholder and the agent id to the second, so any query
	 * handed to it must keep this two-parameter order.
	 */
	public static String SQL_UPDATE_EXTERNAL_USERID = "UPDATE users SET externalUserId = ? WHERE id = ?";
	public static String SQL_UPDATE_RN_CHATID = "UPDATE users SET rightNowChatId = ? WHERE id = ?";
	/**
	 * Bound by updateOnVideo with the flag value first and the user id second.
	 */
	private static String SQL_UPDATE_ONVIDEO = "UPDATE  users SET onVideo = ? WHERE id = ?";
	
	/**
	 * Read by loadUserSettingsFromDatabase by column name, so the order of columns here does not
	 * matter. Only the non-deleted filter row of one user id matches.
	 */
	private static String SQL_SELECT_USER_SETTINGS = "SELECT lockByUserId,lockByDate,isFIFO,daterangeStart,daterangeEnd,profileId,refreshRate,dispositionId,clusterId,isSpam,isSentiment,priority,includeMine,autoLock,sortInfluence,dispositions,clusters,profiles,spams,priorities,sentiments,chatACDtype,emailACDtype,socialACDtype,onlineWorkitemACDtype,offlineWorkitemACDtype,smsACDtype,caseACDtype FROM usersfilter WHERE id = ? AND deletionTime = 0";
	/**
	 * Has the same settings columns plus the user id and the tenant id from activelogins, and has
	 * no tenant condition. One query over the connection for tenant -1L therefore returns a row
	 * for every active login of every tenant. Its columns are also read by name, so listing
	 * caseACDtype before smsACDtype has no effect.
	 */
	private static String SQL_SELECT_LOGGEDIN_USERS_SETTINGS = "SELECT id, activelogins.tenantId, lockByUserId,lockByDate,isFIFO,daterangeStart,daterangeEnd,profileId,refreshRate,dispositionId,clusterId,isSpam,isSentiment,priority,includeMine,autoLock,sortInfluence,dispositions,clusters,profiles,spams,priorities,sentiments,chatACDtype,emailACDtype,socialACDtype,onlineWorkitemACDtype,offlineWorkitemACDtype,caseACDtype,smsACDtype FROM usersfilter JOIN activelogins ON usersfilter.id = activelogins.userId WHERE usersfilter.deletionTime = 0";

	/**
	 * Initialization on demand holders singleton pattern
	 */
	private static class SingletonHolder {
		/**
		 * The holder class is initialized on the first call to getInstance. JVM class
		 * initialization builds exactly one instance and publishes it to all threads without
		 * explicit locking. Because the constructor runs a database query, the first getInstance
		 * call blocks until loadSocialAppKeys finishes.
		 */
		public static final Agents INSTANCE = new Agents();
	}

	public static Agents getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Both maps are concurrent because login, logout, status pushes and lookups can reach the same
	 * instance from different threads.
	 */
	private Agents() {
		agentMap = new ConcurrentHashMap<>();
		statusFlowUsers = new ConcurrentHashMap<>();
		facebookKey = null;
		facebookSecret = null;
		twitterKey = null;
		twitterSecret = null;
		// Runs after the key fields are set to null, so a failed load leaves them null instead of
		// unassigned.
		loadSocialAppKeys();
	}
	
	/**
	 * Registers the user and then sends a snapshot of every agent of the tenant at once. The
	 * subscriber starts with the full state, and later sendStatusToFlowUsers calls only carry
	 * single changes.
	 */
	public void addUserToStatusFlow(Long tenantId, Long userId) {
		statusFlowUsers.put(userId, userId);
		sendAllAgentsStatusesToAgent(tenantId, userId);
	}
	
	/**
	 * Removing an id that was never registered does nothing.
	 */
	public void removeUserToStatusFlow(Long userId) {
		statusFlowUsers.remove(userId);
	}
	
	/**
	 * Builds one message holding a single userId/statusId entry for the agent whose status
	 * changed. For non-VCC tenants the same message text goes to every id in statusFlowUsers. For
	 * VCC tenants the subscriber list is not used; a VCCStatus with the agent's per-channel busy
	 * flags is sent through HandleChatMessages instead. Any exception is logged and not passed on
	 * to the caller.
	 */
	public void sendStatusToFlowUsers(Long tenantId, Long statusId, Long userId) {
		// With no subscribers the method returns before building anything, so VCC tenants also get
		// no status message from here in that case.
		if ((statusFlowUsers == null) || statusFlowUsers.isEmpty()) {
			LogUtil.logDebug("sendStatusToFlowUsers:: No statusFlowUsers");
			return;
		}
		
		try {
			LogUtil.logDebug(String.format("sendStatusToFlowUsers:: [%s] [%s]", 
					statusId.toString(),
					userId.toString()));
					
			JSONObject message = new JSONObject();
			JSONObject payload = new JSONObject();
			payload.put("messageId", MessageTypes.MSG_AGENT_CHANGE_STATUS_FLOW);
			// The header carries 0L as the user id because the same text goes to many recipients.
			// sendAllAgentsStatusesToAgent puts the requesting user's id in the same position.
			message.put("context",HandleAgentsMessages.getHeader(tenantId,HandleAgentsMessages.AGENT_EVENTS, MessageTypes.MSG_AGENT_CHANGE_STATUS_FLOW, 0L,"",false, 1, ""));
			JSONObject data = new JSONObject();
		
			// This flag chooses between the two delivery paths below; only one of them runs per
			// call.
			boolean vccFlag = MessagingProxy.getInstance().tenantIsVCC(tenantId);
			data.put("userId", userId);
			data.put("statusId", statusId);
			JSONArray AAstatuses = new JSONArray();
			AAstatuses.put(data);
			payload.put("agentsStatus", AAstatuses);
			message.put("payLoad", payload);
			// send statuses to UI agent
			if (!vccFlag) {
				// The message is serialized again for each recipient, but its content is the same
				// for all of them.
				for(Long id : statusFlowUsers.keySet()) {
					LogUtil.logDebug(String.format("sendStatusToFlowUsers::SEND TO USER [%s] [%s]", 
							id.toString(),
							statusId.toString()));
					HandleAgentsMessages.sendMessageToAgent(tenantId, id, message.toString());
				}
			}
			else {
				List <VCCStatus> VCCStatuses =new LinkedList <VCCStatus> ();
				
				// When the agent is no longer in the registry, nothing is added, and an empty list
				// is still passed to sendVCCAgentACDStatusMessage.
				Agent agent = Agents.getInstance().getAgent(tenantId, userId);
				if (agent != null) {
					long agentId = agent.getId();
					// Each id is translated to its VCC form through Tenants, and the seven
					// booleans follow the order email, chat, social, online workitem, offline
					// workitem, case and SMS.
					VCCStatuses.add( new VCCStatus(
						Tenants.getVCCTenantId(tenantId).toString(),// TenantId
						Tenants.getVCCUserId(tenantId, agentId).toString(),// UserId
						Tenants.getVCCExternalId(tenantId, agentId), 
						agent.isBusyOnEmail(), 
						agent.isBusyOnChat(), 
						agent.isBusyOnSocial(), 
						agent.isBusyOnOnlineWorkitem(), 
						agent.isBusyOnOfflineWorkitem(), 
						agent.isBusyOnCase(), agent.isBusyOnSMS()));
					}
				LogUtil.logDebug("sendStatusToFlowUsers::SEND VCC STATUSES: " + VCCStatuses.size());
				HandleChatMessages.sendVCCAgentACDStatusMessage(tenantId, VCCStatuses);
			}			
		}
		catch(Exception e) {
			LogUtil.logException(e,"sendStatusToFlowUsers:: EXCEPTION: " + e.getMessage());
		}
	}
	
	/**
	 * Returns without sending anything when the tenant has no registry map yet. For VCC tenants it
	 * sends the busy flags of every registered agent through HandleChatMessages, and the
	 * requesting userId is only used for logging and the header. For other tenants it sends one
	 * array of userId/statusId pairs, one per agent, to the requesting user alone.
	 */
	public void sendAllAgentsStatusesToAgent(Long tenantId, Long userId) {
		try {
			LogUtil.logDebug(String.format("sendAllAgentsStatusesToAgent:: [%s] [%s]", 
					tenantId.toString(),
					userId.toString()));
			Map<Long, Agent> tenantMap = agentMap.get(tenantId);
			if (tenantMap == null) return;
			
			JSONObject message = new JSONObject();
			JSONObject payload = new JSONObject();
			payload.put("messageId", MessageTypes.MSG_AGENT_CHANGE_STATUS_FLOW);
			// Unlike sendStatusToFlowUsers, the header is addressed to the requesting user.
			message.put("context",HandleAgentsMessages.getHeader(tenantId,HandleAgentsMessages.AGENT_EVENTS, MessageTypes.MSG_AGENT_CHANGE_STATUS_FLOW, userId,"",false, 1, ""));
			
			JSONArray AAstatuses = new JSONArray();
			JSONObject data = new JSONObject();

			boolean vccFlag = MessagingProxy.getInstance().tenantIsVCC(tenantId);
			
			if (vccFlag) {
				List <VCCStatus> VCCStatuses =new LinkedList <VCCStatus> ();
				// Each agent of the tenant adds one VCCStatus, so the list size equals the number
				// of agents registered for that tenant when the loop runs.
				for(Agent agent: tenantMap.values()) {
					if (agent != null) {
						long agentId = agent.getId();
						VCCStatus userStatus = new VCCStatus(
							Tenants.getVCCTenantId(tenantId).toString(),// TenantId
							Tenants.getVCCUserId(tenantId, agentId).toString(),// UserId
							Tenants.getVCCExternalId(tenantId, agentId), 
							agent.isBusyOnEmail(), 
							agent.isBusyOnChat(), 
							agent.isBusyOnSocial(), 
							agent.isBusyOnOnlineWorkitem(), 
							agent.isBusyOnOfflineWorkitem(), 
							agent.isBusyOnCase(), 
							agent.isBusyOnSMS());
						LogUtil.logDebug(" -> userStatus: " + userStatus.toJSON());
						VCCStatuses.add(userStatus);
					}
				}
				LogUtil.logDebug("sendStatusToFlowUsers::SEND VCC STATUSES: " + VCCStatuses.size());
				HandleChatMessages.sendVCCAgentACDStatusMessage(tenantId, VCCStatuses);

			}
			else {
				for (Agent agent : tenantMap.values()) {
					// A new object is created for each agent; reusing the earlier one would leave
					// every array slot pointing to the last agent's values.
					data = new JSONObject();
					data.put("userId", agent.getId());
					data.put("statusId", agent.getCurrentStatus());
					AAstatuses.put(data);
				}
				payload.put("agentsStatus", AAstatuses);
				message.put("payLoad", payload);
				// send statuses to requestor
				HandleAgentsMessages.sendMessageToAgent(tenantId, userId, message.toString());
			}
		}
		catch(Exception e) {
			LogUtil.logException(e,"sendStatusToFlowUsers:: EXCEPTION: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the value loaded at construction, or null if the load did not succeed.
	 */
	public String getFacebookKey() {
		return facebookKey;
	}

	public String getFacebookSecret() {
		return facebookSecret;
	}

	public String getTwitterKey() {
		return twitterKey;
	}

	public String getTwitterSecret() {
		return twitterSecret;
	}

	/**
	 * Just Update agent list of groups 
	 * 
	 * @param tenantId
	 * @param userId
	 * @param groups
	 * @return
	 */
	public int updateAgentActiveSkills(Long tenantId, Long userId,JSONArray groups)
	{
		LogUtil.logDebug(String.format("updateAgentActiveSkills:  tenantId [%d] userId[%d] Groups[%s]",tenantId,userId,groups.toString()));	
		List <Long> listOfGroups = null;
		// Only agents already in the registry are updated; an unknown agent returns 0 and nothing
		// else happens.
		Agent agent = getAgent(tenantId,userId);
		if (agent == null)
			return 0;
		// A new list is built each time, so a null or empty groups array replaces the agent's
		// groups with an empty list and does not keep the old ones.
		listOfGroups= new LinkedList <Long> ();
		try  {	
			if ((groups != null) && (groups.length() > 0)) {
				for(int i = 0; i < groups.length(); i++) {
					listOfGroups.add(Utilities.getLongFromJSON(groups,i));
				}
			}
			// If reading any element throws, this call is skipped and the agent keeps its previous
			// group list, while the status re-apply below still runs.
			agent.setListOfGroups(listOfGroups);
		}
		catch (Exception e){
			LogUtil.logException(e,"updateAgentActiveSkills:: EXCEPTION setting groups: " + e.getMessage());
		}
		
		// The agent's unchanged current status is passed to changeStatus with true, so the status
		// handling runs again with the new group list in place.
		agent.changeStatus(agent.getCurrentStatus(), true);
		return 1;
	}
	/**
	 * Logs an agent in: loads the user and its settings from the database
	 * and adds it to the list of active agents of the tenant
	 * @param tenantId
	 * @param userId
	 * @param externalUserId
	 * @param groups - active groups, loaded from the database when null
	 * @return 1 on success, 0 if the user could not be loaded
	 */
	public int loginAgentv_2(Long tenantId, Long userId, String externalUserId, JSONArray groups)
	{
		Agent agent = getAgent(tenantId, userId);
		// A fresh Agent is always loaded from the database. The result of the registry lookup
		// above is overwritten here, so a repeated login rebuilds the agent and replaces the old
		// object in the map further down.
		agent = loadUserFromDatabase(tenantId, userId);
		if (agent == null)
			return 0;
	

		List <Long> listOfGroups = null;

		listOfGroups= new LinkedList <Long> ();
		try  {	
			// A null groups argument means the active groups are read through Utilities. An empty
			// JSONArray is treated differently: it leaves the new list empty.
			if ((groups == null)) {
				listOfGroups = Utilities.loadAgentActiveGroups(tenantId, userId);
				LogUtil.logDebug(String.format("loginAgentv_2: Simulate Login TenantId[%d] userId[%d] Loaded Active Groups[%d]",tenantId,userId,listOfGroups.size()));	
			}

			// This is false whenever groups is null, so only one of the two sources fills the
			// list. Example: groups [4,9] gives a list of 4 and 9, with no database read.
			if ((groups != null) && (groups.length() > 0)) {
				for(int i = 0; i < groups.length(); i++) {
					listOfGroups.add(Utilities.getLongFromJSON(groups,i));
				}
			}
			agent.setListOfGroups(listOfGroups);
		}
		catch (Exception e){
			LogUtil.logException(e,"loginAgentv_2:: EXCEPTION setting groups: " + e.getMessage());
		}
		
		// A caller-supplied external id is used as given. Without one, the external id and RN chat
		// id are read from the users row.
		if (externalUserId != null) {
			agent.setExternalUserId(externalUserId);
		}else {
			loadUserRNSettingsFromDatabase(agent);
		}
		
		// Load user's settings from DB and fill up agent obj
		loadUserSettingsFromDatabase(agent);		
		// Initialize agent's assigned interactions	
		agent.setCurrentSocial(0);
		// All seven counters are zeroed first, so countMyItems starts from a clean count of the
		// items that InteractionSearch returns for this agent.
		agent.setCurrentChats(0);
		agent.setCurrentEmails(0);
		agent.setCurrentOnlineWorkitem(0);
		agent.setCurrentOfflineWorkitem(0);
		agent.setCurrentCases(0);
		agent.setCurrentSMSs(0);
		agent.countMyItems(InteractionSearch.getMyItems(agent.getTenantId(), agent.getId(), true));
		
		// The first login of a tenant creates that tenant's inner map.
		Map<Long, Agent> tenantMap = agentMap.get(tenantId);
		if (tenantMap == null) {
			tenantMap = new ConcurrentHashMap<>();
			agentMap.put(tenantId, tenantMap);
		}
		
		// Putting the agent under the same user id replaces any object from an earlier login.
		tenantMap.put(userId,agent);
		LogUtil.logDebug(String.format("Login Agent: tenantId[%s] userId[%s] Added to list of active agents [%d]",tenantId.toString(),userId.toString(),tenantMap.size()));
		// Cancels the pushback timers that trackAssignedEmailInteractions started at this user's
		// last logout, for emails still without a reply. The timer names must match those built
		// there.
		trackAssignedEmailInteractionsCancelTimer(agent.getTenantId(), agent.getId());

		// log the agent in
		agent.loginAgent();
		
		// Whatever loginStatus was read from the users row is replaced with STATUS_BUSY here. The
		// agent is already in the map, so any getAgent lookup made while loginAgent or
		// changeStatus runs finds it.
		agent.setLoginStatus(Statuses.STATUS_BUSY);
		agent.changeStatus(agent.getLoginStatus(),true);

		return 1;
	}
	
	
	public void autoAddAgent(Agent agent)
	{
		// Puts a caller-built agent into the registry without loading it from the database or
		// logging it in. An existing entry with the same id is replaced.
		Map<Long, Agent> tenantMap = agentMap.get(agent.getTenantId());
		if (tenantMap == null) {
			tenantMap = new ConcurrentHashMap<>();
			agentMap.put(agent.getTenantId(), tenantMap);
		}
		
		tenantMap.put(agent.getId(),agent);
		
	}
	public int autoLoginAgent(Agent agent, JSONArray groups)
	{
		// A null agent returns 0 before any counter or status is touched.
		if(agent == null)
		{
			LogUtil.logDebug("autoLoginAgent: agent null received");
			return 0;
		}
		
	
		// Initialize agent's assigned interactions	
		agent.setCurrentSocial(0);
		// Runs the same counter reset and recount, login and busy status steps as loginAgentv_2,
		// but does not load the agent or place it in the registry. Callers pass an agent they
		// already got through getAgent.
		agent.setCurrentChats(0);
		agent.setCurrentEmails(0);
		agent.setCurrentOnlineWorkitem(0);
		agent.setCurrentOfflineWorkitem(0);
		agent.setCurrentCases(0);
		agent.setCurrentSMSs(0);
		agent.countMyItems(InteractionSearch.getMyItems(agent.getTenantId(), agent.getId(), true));
		
		LogUtil.logDebug(String.format("autoLoginAgent: tenantId[%d] userId[%d] Added to list of active agents",agent.getTenantId(),agent.getId()));
	
		// log the agent in
		agent.loginAgent();
		// The status read from the database is replaced with STATUS_BUSY before changeStatus
		// applies it.
		agent.setLoginStatus(Statuses.STATUS_BUSY);
		agent.changeStatus(agent.getLoginStatus(),true);

		return 1;
	}
	private Long checkLoginExists(Long tenantId, Long userId, String externalUserId) {

		// Returns -1 when the user has no agent in the registry. Otherwise it sends a logout
		// message to the existing session and returns that agent's current status.
		Agent agent = getAgent(tenantId, userId);
		Long currentStatus = -1L;
		
		if (agent == null) {
			return currentStatus;
		}
		try  {
			// Failures while building or sending the logout message are swallowed by this inner
			// catch, so the current status is still read and returned.
			try{
				LogUtil.logDebug(String.format("Agent[%s]:  checkLoginExists LOGOUT 2nd user", agent.getEmail()));	
				String message = HandleAgentsMessages.logoutSuccess(agent.getTenantId(), agent.getEmail(),"Logout due to new Login",true).toString();
				HandleAgentsMessages.sendMessageToAgent(tenantId, agent.getId(), message);
			}catch(Exception e) {}
			currentStatus = agent.getCurrentStatus();
		}catch(Exception e) {
			currentStatus = -1L;
		}
		return currentStatus;
		
		
	}
	/**
	 * Method to get the id of a tenant using is name
	 * @param tenantName
	 * @return
	 */
	public static Long getTenantId(String tenantName) {

		// Uses the connection for tenant id -1L, as the other queries here that are not tied to
		// one tenant do.
		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			return null;
		}

		try {
			database.CreatePrepareStatement("SELECT id FROM tenants WHERE name = ? AND deletionTime = 0");
			database.SetField(1, tenantName);

			ResultSet rs;
			rs = database.Select();
			// Only the first non-deleted tenant with this name is used. No match, no connection
			// and a SQL error all give null, and the finally block disconnects even on these early
			// returns.
			if (rs.next()) {
				return rs.getLong("id");
			}
			return null;
		} catch (SQLException e) {
			LogUtil.logException(e,"EXCEPTION: getTenantId: " + e.getMessage());
			return null;
		}
		finally {
			database.Disconnect();
		}
	}
	
	/**
	 * Loading only users basic info, there is more info needed to 
	 * make the user be able to be functional on the system.
	 * @param tenantId - Id of the tenant
	 * @param userId   - Id of the user
	 * @return
	 */
	public Agent loadUserFromDatabase(Long tenantId, Long userId) {
		// The tenant id is set before the query and overwritten later with the tenantId column of
		// the row found.
		Agent agent = new Agent();
		agent.setTenantId(tenantId);
		LogUtil.logDebug(String.format("Agent::loadUserFromDatabase TenantId[%s] userId[%s]  ",tenantId.toString(),userId.toString()));

		try {
			// Loads the JDBC driver class by name; if it cannot be found, the method gives up with
			// null before asking for a connection.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,"Agent::loadUserFromDatabase - EXCEPTION drive name");
			return null;
		}

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			return null;
		}



		try {
			StringBuilder sb = new StringBuilder();
			// The inner join with tenants means a user whose tenant row is missing yields no row
			// and a null result. The left join keeps users without a telligentusers row, and their
			// username column reads as null.
			sb.append(" SELECT users.id,users.email,users.password,users.fname,users.lname,users.role,users.tenantId,  users.URLimage,users.loginStatus,users.showProfiles,users.accessToken, users.chatName, users.accessTokenTTL,users.chatWelcomeMessage,users.chatTerminateMessage,users.five9userId, users.maxChat,users.maxEmail, users.maxSocial, users.maxOnlineWorkitem, users.maxOfflineWorkitem, users.maxCase, users.maxSMS, telligentusers.username, tenants.telligentVersion, tenants.withReplyAuthorCheck,tenants.showContentSearch,   tenants.rnEndPoint, tenants.rnUsername, tenants.rnPassword,tenants.name ");
			sb.append(" FROM users  join  tenants ");
			sb.append(" ON tenants.id = users.tenantId ");
			sb.append(" left join  telligentusers ON telligentusers.userid = users.id ");
			sb.append(" WHERE users.id = ? " );
			database.CreatePrepareStatement(sb.toString());
			database.SetField(1, userId);
			ResultSet rs;
			rs = database.Select();
			if (rs.next()) {

				agent.setId(rs.getLong("id"));
				agent.setEmail(rs.getString("email"));
				agent.setPassword(rs.getString("password"));
				agent.setFname(rs.getString("fname"));
				agent.setLname(rs.getString("lname"));
				agent.setRole(rs.getInt("role"));
				agent.setURLimage(rs.getString("URLimage"));
				agent.setTenantId(rs.getLong("tenantId"));
				agent.setLoginStatus(rs.getLong("loginStatus"));
				// Any positive showProfiles value counts as true; zero or negative values count as
				// false.
				if (rs.getInt("showProfiles") > 0)
					agent.setShowProfiles(true);
				else
					agent.setShowProfiles(false);
				agent.setAccessToken(rs.getString("accessToken"));
				agent.setAccessTokenTTL(rs.getInt("accessTokenTTL"));
				
				
				
				// telligent parameters
				agent.setTelligentUsername(rs.getString("username"));
				agent.setTelligentVersion(rs.getInt("telligentVersion"));
				agent.setWithReplyAuthorCheck(rs.getInt("withReplyAuthorCheck"));
				agent.setShowContentSearch(rs.getInt("showContentSearch"));

				// RN chat parameters
				agent.setWelcomeChatMessage(rs.getString("chatWelcomeMessage"));
				agent.setChatTerminateMessage(rs.getString("chatTerminateMessage"));
				agent.setFive9UserId(rs.getLong("five9userId"));

				// maximum allowed atributes
				agent.setMaxChats(rs.getInt("maxChat"));
				agent.setMaxEmails(rs.getInt("maxEmail"));
				agent.setMaxSocial(rs.getInt("maxSocial"));
				agent.setMaxOnlineWorkitem(rs.getInt("maxOnlineWorkitem"));
				agent.setMaxOfflineWorkitem(rs.getInt("maxOfflineWorkitem"));
				agent.setMaxCases(rs.getInt("maxCase"));
				agent.setMaxSMSs(rs.getInt("maxSMS"));

				// RightNow parameters
				agent.setRnEndPoint(rs.getString("rnEndPoint"));
				agent.setRnUsername(rs.getString("rnUsername"));
				agent.setRnPassword(rs.getString("rnPassword"));

				// Tenant name
				agent.setTenantName(rs.getString("name"));

				// Chat Name
				agent.setChatName(rs.getString("chatName"));
				
				// The group list comes from GroupManager rather than from this connection. A null
				// answer leaves the Agent's default list in place.
				List <Long> groups = GroupManager.getUserGroups(tenantId, agent.getId());
				if (groups != null) {
					agent.setListOfGroups(groups);
				}
				
			} else {
				// No user with this id gives null, and the finally block still disconnects.
				return null;
			}

			LogUtil.logDebug(String.format("Agent::loadUserFromDatabase TenantId[%s] userId[%s]  successfuly ",tenantId.toString(),userId.toString()));
			return agent;

		} catch (SQLException e) {
			LogUtil.logException(e,String.format("Agent::loadUserFromDatabase TenantId[%s] userId[%s] EXCEPTION select",tenantId.toString(),userId.toString()));
			return null;
		}
		finally {
			database.Disconnect();
		}
	}
	
	/**
	 * Load RighNow settings for the agent associated with the currently logged in user
	 * @param agent
	 */
	private void loadUserRNSettingsFromDatabase(Agent agent)
	{
		// Both values are read from the agent, so it must already hold its tenant id and user id.
		Long tenantId = agent.getTenantId();
		Long userId = agent.getId();

		LogUtil.logDebug(String.format("Agent::loadUserRNSettingsFromDatabase TenantId[%s] userId[%s]  ",tenantId,userId));

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,"Agent::loadUserRNSettingsFromDatabase - EXCEPTION drive name");
			return ;
		}

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			return ;
		}

		try {
			
			// Every failure path returns without changing the agent, so its external id and RN
			// chat id keep whatever values they had before.
			database.CreatePrepareStatement("SELECT externalUserId, rightNowChatId FROM users WHERE id = ?");
			database.SetField(1, userId);
			ResultSet rs;
			rs = database.Select();
			if (rs.next()) {
				agent.setExternalUserId(rs.getString("externalUserId"));
				// Under JDBC, getLong turns a SQL NULL into 0, and getString returns null.
				agent.setRightNowChatId(rs.getLong("rightNowChatId"));
			} else {
				return ;
			}

			LogUtil.logDebug(String.format("Agent::loadUserRNSettingsFromDatabase TenantId[%s] userId[%s]  successfuly ",tenantId,userId));
			return ;

		} catch (SQLException e) {
			LogUtil.logException(e,String.format("Agent::loadUserRNSettingsFromDatabase TenantId[%s] userId[%s] EXCEPTION select",tenantId,userId));
			return ;
		}
		finally {
			database.Disconnect();		}
	}

	/**
	 * Method to logout an agent from the system and remove it 
	 * from the list of active agents
	 * @param tenantId
	 * @param userId
	 * @return
	 */
	public int logoutAgent(Long tenantId, Long userId)
	{
		// Returns 0 for an agent not in the registry, and in that case no database change or timer
		// is made.
		Agent agent = getAgent(tenantId, userId);
		if (agent == null)
			return 0;
		
		// The external id and RN chat id are reset in the database only when the agent had an
		// external id.
		if(agent.getExternalUserId()!=null)
		{
			// Passing null as the value clears externalUserId. The second call stores the string
			// "-1" in rightNowChatId.
			updateRNSettingsForAgent(agent.getTenantId(), agent.getId(), SQL_UPDATE_EXTERNAL_USERID, null);
			updateRNSettingsForAgent(agent.getTenantId(), agent.getId(), SQL_UPDATE_RN_CHATID, "-1");
		}
		
		// mark the agent as logged out
		agent.changeStatus(Statuses.STATUS_LOGGEDOUT,true);
		
		// Starts pushback timers for the user's open emails that have no reply yet. loginAgentv_2
		// cancels them again at the next login.
		trackAssignedEmailInteractions(agent.getTenantId(), agent.getId());

		updateOnVideo(agent,0);

		// Removal comes last, so the logged-out status change, the timer setup and the onVideo
		// reset all run while the agent can still be found through getAgent.
		removeAgentFromMaps(agent);
	
		return 1;
	}

	private void removeAgentFromMaps(Agent agent) {
		if (agent == null) return;
		
		// The tenant's inner map is kept even when this removal leaves it empty.
		Map<Long, Agent> tenantMap = agentMap.get(agent.getTenantId());
		if (tenantMap != null) {
			tenantMap.remove(agent.getId());
			LogUtil.logDebug(String.format("Agent Removed: userId[%s] size of list of active [%d]",agent.getId(),tenantMap.size()));
		}
	}

	/**
	 * Returns an agent noticed that if we do not know anything about this agent a null
	 * will be returned
	 * @param TenantId
	 * @param userId
	 * @return
	 */
	public Agent getAgent(Long TenantId, Long userId) {

		// A lookup only; it never reads the database. Both a missing tenant map and a missing user
		// give null, and each case logs its own debug line.
		Map<Long, Agent> tenantMap = agentMap.get(TenantId);
		if (tenantMap == null) {
			LogUtil.logDebug(String.format("getAgent tenantId[%s] userId[%s]  No Agents logged In for this tenant",TenantId.toString(),userId.toString()));
			return null;
		}		
		Agent agent = tenantMap.get(userId);
		if (agent == null) {
			LogUtil.logDebug(String.format("getAgent tenantId[%s] userId[%s] User NOT FOUND  for this tenant",TenantId.toString(),userId.toString()));
			return null;
		}

		return agent;
	}
/**
 * Returns a logged in agent, logging it in first if needed;
 * sends an error message when the agent can not be found
 * @param tenantId
 * @param userId
 * @param logoutMessage
 * @param messageId
 * @param fromId
 * @return
 */
	public Agent getAgent(Long tenantId, Long userId, String logoutMessage, int messageId, int fromId) {
		// First tries the registry, then a full login from the database with no external id and no
		// groups. That login reads the active groups and RN settings from the database, and then
		// the registry is checked again.
		Agent agent = Agents.getInstance().getAgent(tenantId, userId);
		if (agent != null) {
			return agent;
		}

		// try to login
		Agents.getInstance().loginAgentv_2(tenantId,userId, null, null);
		
		agent = Agents.getInstance().getAgent(tenantId, userId);
		if (agent != null) {
			return agent;
		}

		LogUtil.logError("Agent::getAgent -  Unable to find agent");
		// When even the login does not produce an agent, the caller's logoutMessage is sent as an
		// error addressed to userId, using messageId and fromId, and null is returned.
		HandleAgentsMessages.sendMsgError(tenantId,fromId,messageId,userId, logoutMessage, false, 0, null);
		return null;
	}

/**
 * Keeps only the logged in users whose settings accept the interaction
 * @param tenantId
 * @param usersId
 * @param interaction
 * @return
 */
public List<Long> filterBySetting(Long tenantId,List<Long> usersId,Interaction interaction) {
	
	// Keeps the order of usersId. Users not in the registry are dropped. A null list gives an
	// empty result, and an exception part way through returns the users accepted so far.
	List<Long> validUsersId = new LinkedList<>(); 
	
	try {
		if (usersId != null) {
			for(Long user: usersId) {
				Agent agent = Agents.getInstance().getAgent(tenantId, user);
				if ((agent != null) && agent.agentSettings.validateSetting(interaction)) {
					validUsersId.add(user);
				}
			}
		}
	}catch(Exception e) {
		LogUtil.logException(e, "Agenta::filterBySetting() - Exception: " + e.getMessage());
	}
	return validUsersId;
}

/**
 * Sends the ACD module and the ready channels event the current state of every logged in agent of the tenant
 * @param tenantId
 */
public void syncAgentsWithACD(Long tenantId) {
	try {
		// Does nothing when the tenant has no registry map.
		Map<Long, Agent> tenantMap = agentMap.get(tenantId);
		if (tenantMap == null) return;

		LogUtil.logDebug("syncAgentsWithACD:  number of Agents: " + tenantMap.size());
		Iterator<Entry<Long, Agent>> it = tenantMap.entrySet().iterator();
		while (it.hasNext()) {
			// For each agent, the ACD message is sent first and then the ready-channels event
			// carrying the VCC form of the user id. The catch below has an empty body, so the
			// first exception silently ends the loop for the remaining agents.
			Entry<Long, Agent> entry = it.next();
			Agent agent =  entry.getValue();
			// send a ACD-message with the agent info
			Messaging.getInstance().sendACDMessage(agent.getTenantId(), agent.toJSONACD(null).toString());
			KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(agent.getTenantId(),IDConvertor.getInstance().getVCCUserId(agent.getTenantId(), agent.getId()),agent.getReadyChannel(null));
		}
	}
	catch (Exception e) {

	}
}

public void sendMessageToCherryPickUsers(Long tenantId, List<Long> users, JSONObject message, int mediaType) {
	// A null user list or null message sends nothing.
	if ( (users == null) || (message == null)) return;
	
	for(Long user: users) {
		// Each user gets its own try block, so one failure does not stop delivery to the rest. The
		// boolean result is not used.
		try {
		sendMessageToCherryPickingUser(tenantId,  user, message, mediaType);
		}catch(Exception e) {
			LogUtil.logException(e,"Agents::sendMessageToCherryPickUsers  EXCEPTION");
		}
	}
	
}

private boolean sendMessageToCherryPickingUser(Long tenantId, Long user, JSONObject message, int mediaType) {
	try {
		LogUtil.logDebug(String.format("Agents::sendMessageToCherryPicking   user [%s] tenantId[%s] ",user.toString(),tenantId.toString()));
		//
		// Check user is logged in
		//
		Agent agent = Agents.getInstance().getAgent(tenantId, user);
		if (agent == null) {
			LogUtil.logDebug(String.format("Agents::sendMessageToCherryPicking   user [%s] tenantId[%s] USER NOT FOUND AS LOGGED IGNORE ",user.toString(),tenantId.toString()));
			return false;
		}
		LogUtil.logDebug(String.format("Agents::sendMessageToCherryPicking  checking user [%s] mediaType[%s] 1 SOCIAL 2 CHAT 3 EMAIL",agent.getEmail(),mediaType));	

		// Each known media type checks only its own ACD type setting. Example: mediaType 3
		// (MEDIA_TYPE_EMAIL) with an emailACDtype different from ACD_CHERRY_PICKING returns false.
		// A mediaType outside 1 to 7 matches none of the checks and the message is sent.
		if ( (mediaType == MEDIA_TYPE_SOCIAL) && 
				(agent.agentSettings.getSocialACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		if ( (mediaType == MEDIA_TYPE_ONLINE_WORKITEM) && 
				(agent.agentSettings.getOnlineWorkitemACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		if ( (mediaType == MEDIA_TYPE_OFFLINE_WORKITEM) && 
				(agent.agentSettings.getOfflineWorkitemACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		if ( (mediaType == MEDIA_TYPE_CASE) && 
				(agent.agentSettings.getCaseACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		if ( (mediaType == MEDIA_TYPE_SMS) &&
			 (agent.agentSettings.getSMSACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		if ( (mediaType == MEDIA_TYPE_CHAT) && 
			 (agent.agentSettings.getChatACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) {
			LogUtil.logDebug(String.format("Agents::sendMessageToCherryPicking  checking user [%s] MEDIA_TYPE_CHAT ACD MODE",agent.getEmail()));	

		return false;
		}
		if ( (mediaType == MEDIA_TYPE_EMAIL) &&
			 (agent.agentSettings.getEmailACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) {
			LogUtil.logDebug(String.format("Agents::sendMessageToCherryPicking  checking user [%s] MEDIA_TYPE_EMAIL ACD MODE ignore agent",agent.getEmail()));	
			return false;
		}
		
		LogUtil.logDebug(String.format("Agents::sendMessageToCherryPicking  checking user [%s] mediaType[%d] CHERRY PICKING MODE sending to agent",user.toString(),mediaType));	

		//
		// Send message to user
		//
		HandleAgentsMessages.sendMessageToAgent(tenantId, agent.getId(), message.toString());
		LogUtil.logDebug("Agents::sendMessageToCherryPicking  msg sent to: " + agent.getEmail());	
		return true;
	}
	catch(Exception e) {
		LogUtil.logException(e, "Agents::sendMessageToCherryPicking  EXCEPTION: " + e.getMessage());
		
	}
	
	return false;
}

public void sendMessageToCherryPickUsers(Long tenantId, JSONArray users, JSONObject message, int mediaType) {
	if (users == null) return;
	
	for(int i=0; i<users.length(); i++) {
	}
	
}

public boolean sendMessageToCherryPicking(Long tenantId, Long user, JSONObject message, int mediaType) {
	try {
		LogUtil.logDebug(String.format("sendMessageToCherryPicking:  sending to [%s] mediaType[%d]",user.toString(),mediaType));	
		// The five-argument getAgent logs the user in from the database when needed. If that also
		// fails, it sends an error with an empty text and messageId -1 before this returns false.
		Agent agent = Agents.getInstance().getAgent(tenantId, user, "", -1, HandleAgentsMessages.AGENT_EVENTS);
		if (agent == null) {
			return false;
		}
		
		// check user is in cherry picking mode
		if ( (mediaType == MEDIA_TYPE_SOCIAL) && 
				(agent.agentSettings.getSocialACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		if ( (mediaType == MEDIA_TYPE_ONLINE_WORKITEM) && 
				(agent.agentSettings.getOnlineWorkitemACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		if ( (mediaType == MEDIA_TYPE_OFFLINE_WORKITEM) && 
				(agent.agentSettings.getOfflineWorkitemACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		if ( (mediaType == MEDIA_TYPE_CASE) && 
				(agent.agentSettings.getCaseACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		if ( (mediaType == MEDIA_TYPE_SMS) && 
				 (agent.agentSettings.getSMSACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		if ( (mediaType == MEDIA_TYPE_CHAT) && 
				(agent.agentSettings.getChatACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		if ( (mediaType == MEDIA_TYPE_EMAIL) &&
				(agent.agentSettings.getEmailACDtype() != AgentSettings.ACD_CHERRY_PICKING) ) return false;
		
		// sending message to user	
		message.put("tenantId", tenantId);
		message.put("email", agent.getEmail());
		HandleAgentsMessages.sendMessageToAgent(tenantId, agent.getId(), message.toString());
		LogUtil.logDebug("sendMessageToCherryPicking:  msg sent to: " + agent.getEmail());	
		return true;
	}
	catch(Exception e) {
		LogUtil.logException(e,"Agents::sendMessageToCherryPicking() - Exception: " + e.getMessage());
		return false;
	}
}

	/**
	 * Returns 1 only when a non-deleted filter row exists for the agent and was applied. A null
	 * agent, a missing driver, no connection, no row or any exception gives 0.
	 */
	public int loadUserSettingsFromDatabase(Agent agent){

	if(agent == null)
		return 0;
	
	LogUtil.logDebug(String.format("Agent[%s]:  loadUserSettingsFromDatabase",agent.getEmail()));
	
	try {
		Class.forName("com.mysql.jdbc.Driver");
	} catch (ClassNotFoundException e) {
		LogUtil.logException(e,String.format("Agent[%s]:  loadUserSettingsFromDatabase - EXCEPTION drive name",agent.getEmail()));
		return 0;
	}
	
	ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
	if (database == null)
		return 0;

	try{
		database.CreatePrepareStatement(SQL_SELECT_USER_SETTINGS);
		database.SetField(1, agent.getId());
		
		ResultSet rs;
		rs = database.Select();
		if(rs.next())
		{
			
			// Numeric columns read through getLong or getInt become 0 when they are SQL NULL.
			agent.agentSettings.setFIFO(rs.getBoolean("isFIFO"));
			agent.agentSettings.setDateRangeStart(rs.getLong("daterangeStart"));
			agent.agentSettings.setDateRangeEnd(rs.getLong("daterangeEnd"));
			agent.agentSettings.setProfileId(rs.getLong("profileId"));
			agent.agentSettings.setRefreshRate(rs.getInt("refreshRate"));
			agent.agentSettings.setDispositionId(rs.getLong("dispositionId"));
			agent.agentSettings.setClusterId(rs.getLong("clusterId"));
			agent.agentSettings.setIsSpam(rs.getInt("isSpam"));
			agent.agentSettings.setIsSentiment(rs.getInt("isSentiment"));
			agent.agentSettings.setPriority(rs.getInt("priority"));
			agent.agentSettings.setIncludeMine(rs.getInt("includeMine"));
			agent.agentSettings.setLockByDate(rs.getLong("lockByDate"));
			
			// The username and user id in the settings are copied from the agent, not from the
			// filter row.
			agent.agentSettings.setUsername(agent.getEmail());
			agent.agentSettings.setUserId(agent.getId());
			agent.agentSettings.setAutoLock(rs.getInt("autoLock"));
			agent.agentSettings.setSortInfluence(rs.getInt("sortInfluence"));
				
			// Each JSON array column is parsed in its own try block. A null or malformed value
			// throws, the exception is ignored, and only that one setting keeps its earlier value.
			String dispositions = rs.getString("dispositions");
			try{
				agent.agentSettings.setDispositions(new JSONArray(dispositions));
			}catch (Exception e) {
			}
			
			String clusters = rs.getString("clusters");
			try{
				agent.agentSettings.setClusters(new JSONArray(clusters));
			}catch (Exception e) {
			}

			String spams = rs.getString("spams");
			try{
				agent.agentSettings.setSpams(new JSONArray(spams));
			}catch (Exception e) {
			}

			String priorities = rs.getString("priorities");
			try{
				agent.agentSettings.setPriorities(new JSONArray(priorities));
			}catch (Exception e) {
			}
			
			String sentiments = rs.getString("sentiments");
			try{
				agent.agentSettings.setSentiments(new JSONArray(sentiments));
			}catch (Exception e) {
			}

			// The seven ACD type values read here are the ones the cherry-pick methods compare
			// with ACD_CHERRY_PICKING.
			agent.agentSettings.setChatACDtype(rs.getInt("chatACDtype"));
			agent.agentSettings.setEmailACDtype(rs.getInt("emailACDtype"));
			agent.agentSettings.setSocialACDtype(rs.getInt("socialACDtype"));
			agent.agentSettings.setOnlineWorkitemACDtype(rs.getInt("onlineWorkitemACDtype"));
			agent.agentSettings.setOfflineWorkitemACDtype(rs.getInt("offlineWorkitemACDtype"));
			agent.agentSettings.setCaseACDtype(rs.getInt("caseACDtype"));
			agent.agentSettings.setSMSACDtype(rs.getInt("smsACDtype"));

			// translate VCC ids to SCC ids if needed
			if (MessagingProxy.getInstance().tenantIsVCC(agent.getTenantId())) {
				agent.agentSettings.setProfileId(-1L);
				
				// fix lockByUserId if needed
				agent.agentSettings.setLockByUserId(Tenants.getSCCUserId(agent.getTenantId(), rs.getLong("lockByUserId")));
				
				// fix  profiles array if needed
				JSONArray profiles = null;
				try {
					profiles = new JSONArray(rs.getString("profiles"));
				}catch(Exception e) {}

				// A null, empty or unparsable profiles value leaves the profile settings unchanged
				// and skips buildProfilesArray. Example: [11,12] becomes a new array holding
				// getSCCProfileId of 11 and of 12, in that order.
				if ( (profiles != null) && (profiles.length() > 0) ){
					JSONArray aux = new JSONArray();
					for(int i=0; i<profiles.length(); i++) {
						aux.put(Tenants.getSCCProfileId(agent.getTenantId(), profiles.getLong(i)));
					}
					agent.agentSettings.setProfiles(aux);
					agent.agentSettings.buildProfilesArray(agent.getTenantId());
				}

			}
			else {

				// Non-VCC tenants keep lockByUserId and the profiles array exactly as stored.
				// buildProfilesArray runs only when the profiles text parses.
				agent.agentSettings.setLockByUserId(rs.getLong("lockByUserId"));
				
				String profiles = rs.getString("profiles");
				try{
					JSONArray temp = new JSONArray(profiles);	    
					agent.agentSettings.setProfiles(temp);
					agent.agentSettings.buildProfilesArray(agent.getTenantId());
				}catch (Exception e) {
				}
			}
			
			LogUtil.logDebug(String.format("Agent[%s]:  loadUserSettingsFromDatabase successfuly [%s]",agent.getEmail(),agent.getId()));
					
			return 1;
		}
		else
			return 0;
		}
		catch (Exception e) {
			// After the exception is logged, control reaches the final return 0 once the finally
			// block has disconnected.
			LogUtil.logException(e,"loadUserSettingsFromDatabase - EXCEPTION select: " + e.getMessage());
		}
		finally {
			database.Disconnect();
		}
		return 0;
	}
	
	
	/**
	 * Refreshes settings for every active login of every tenant with a single query. It returns 0
	 * on every path, including success.
	 */
	public int loadLoggedInUsersSettingsFromDatabase(){

		LogUtil.logDebug("loadLoggedInUsersSettingsFromDatabase() - load user setting for agents with an entry in the activeLogins table");

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,"loadLoggedInUsersSettingsFromDatabase() - EXCEPTION drive name: " + e.getMessage());
			return 0;
		}

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			return 0;
		}

		try{
			database.CreatePrepareStatement(SQL_SELECT_LOGGEDIN_USERS_SETTINGS);
			ResultSet rs = database.Select();
			while (rs.next()) {
				// get agent from the agents list
				Agent agent = getAgent(rs.getLong("tenantId"), rs.getLong("id"));
				if ( agent != null) {
					
					// The column handling here is the same as in loadUserSettingsFromDatabase,
					// including the VCC translation of lockByUserId and profiles, and a change to
					// one should be repeated in the other.
					agent.agentSettings.setFIFO(rs.getBoolean("isFIFO"));
					agent.agentSettings.setDateRangeStart(rs.getLong("daterangeStart"));
					agent.agentSettings.setDateRangeEnd(rs.getLong("daterangeEnd"));
					agent.agentSettings.setProfileId(rs.getLong("profileId"));
					agent.agentSettings.setRefreshRate(rs.getInt("refreshRate"));
					agent.agentSettings.setDispositionId(rs.getLong("dispositionId"));
					agent.agentSettings.setClusterId(rs.getLong("clusterId"));
					agent.agentSettings.setIsSpam(rs.getInt("isSpam"));
					agent.agentSettings.setIsSentiment(rs.getInt("isSentiment"));
					agent.agentSettings.setPriority(rs.getInt("priority"));
					agent.agentSettings.setIncludeMine(rs.getInt("includeMine"));
					agent.agentSettings.setLockByDate(rs.getLong("lockByDate"));
					
					agent.agentSettings.setUsername(agent.getEmail());
					agent.agentSettings.setUserId(agent.getId());
					agent.agentSettings.setAutoLock(rs.getInt("autoLock"));
					agent.agentSettings.setSortInfluence(rs.getInt("sortInfluence"));
						
					String dispositions = rs.getString("dispositions");
					try{
						agent.agentSettings.setDispositions(new JSONArray(dispositions));
					}catch (Exception e) {
					}
					
					String clusters = rs.getString("clusters");
					try{
						agent.agentSettings.setClusters(new JSONArray(clusters));
					}catch (Exception e) {
					}

					String spams = rs.getString("spams");
					try{
						agent.agentSettings.setSpams(new JSONArray(spams));
					}catch (Exception e) {
					}

					String priorities = rs.getString("priorities");
					try{
						agent.agentSettings.setPriorities(new JSONArray(priorities));
					}catch (Exception e) {
					}
					
					String sentiments = rs.getString("sentiments");
					try{
						agent.agentSettings.setSentiments(new JSONArray(sentiments));
					}catch (Exception e) {
					}

					agent.agentSettings.setChatACDtype(rs.getInt("chatACDtype"));
					agent.agentSettings.setEmailACDtype(rs.getInt("emailACDtype"));
					agent.agentSettings.setSocialACDtype(rs.getInt("socialACDtype"));
					agent.agentSettings.setOnlineWorkitemACDtype(rs.getInt("onlineWorkitemACDtype"));
					agent.agentSettings.setOfflineWorkitemACDtype(rs.getInt("offlineWorkitemACDtype"));
					agent.agentSettings.setCaseACDtype(rs.getInt("caseACDtype"));
					agent.agentSettings.setSMSACDtype(rs.getInt("smsACDtype"));

					// translate VCC ids to SCC ids if needed
					if (MessagingProxy.getInstance().tenantIsVCC(agent.getTenantId())) {
						agent.agentSettings.setProfileId(-1L);
						
						// fix lockByUserId if needed
						agent.agentSettings.setLockByUserId(Tenants.getSCCUserId(agent.getTenantId(), rs.getLong("lockByUserId")));
						
						// fix  profiles array if needed
						JSONArray profiles = null;
						try {
							profiles = new JSONArray(rs.getString("profiles"));
						}catch(Exception e) {}

						if ( (profiles != null) && (profiles.length() > 0) ){
							JSONArray aux = new JSONArray();
							for(int i=0; i<profiles.length(); i++) {
								aux.put(Tenants.getSCCProfileId(agent.getTenantId(), profiles.getLong(i)));
							}
							agent.agentSettings.setProfiles(aux);
							agent.agentSettings.buildProfilesArray(agent.getTenantId());
						}

					}
					else {

						agent.agentSettings.setLockByUserId(rs.getLong("lockByUserId"));
						
						String profiles = rs.getString("profiles");
						try{
							JSONArray temp = new JSONArray(profiles);	    
							agent.agentSettings.setProfiles(temp);
							agent.agentSettings.buildProfilesArray(agent.getTenantId());
						}catch (Exception e) {
						}
					}
					
					LogUtil.logDebug(String.format("Agent[%s]:  loadUserSettingsFromDatabase successfuly [%s]",agent.getEmail(),agent.getId()));
					
					// start the agent as if LOGIN request came from the client
					this.autoLoginAgent(agent, agent.getGroups());
					agent.setAcdLogin(false);

				}
					
			}
		}
		catch (Exception e) {
			LogUtil.logException(e,"loadUserSettingsFromDatabase - EXCEPTION select: " + e.getMessage());
		}
		finally {
			database.Disconnect();
		}
		return 0;
	}
	
	
	/**
	 * The workedById condition means the item is released only while it is still assigned to this
	 * user. An item already taken by another agent is not changed, and the number of updated rows
	 * is not checked.
	 */
	public static void removeEmailInteractionFromAgent(Long tenantId, Long userId, String id) {
		LogUtil.logDebug(String.format("Agents::removeEmailInteractionFromAgent() interactionId[%s] Agent[%s]",id,userId.toString()));

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,"Agents::removeEmailInteractionFromAgent() - EXCEPTION drive name");
			return ;
		}
		
		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (database == null) {
			LogUtil.logDebug("Agents::removeEmailInteractionFromAgent() - Failed to get odbcAccess");
			return ;
		}

		try  {
			database.CreatePrepareStatement("UPDATE socialitems SET workedById = 0, assignedTime = 0 WHERE id = ? AND workedById = ?");
			database.SetField(1, id);
			database.SetField(2, userId);
			database.InsertUpdate();
		}
		catch (Exception e) {
			LogUtil.logException(e,"EXCEPTION:: removeEmailInteractionFromAgent - Execute query" );
		}
		finally {
			database.Disconnect();
		}
	}
	
	/**
	 * Runs any caller-supplied two-parameter statement, with value bound first and agentId second.
	 * A null value writes SQL NULL, and failures are only logged.
	 */
	public void updateRNSettingsForAgent(Long tenantId, Long agentId, String query, String value) {
		LogUtil.logDebug(String.format("Agents::updateRNSettingsForAgent() query[%s] value[%s] Agent[%s]",query, value, agentId.toString()));

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,"Agents::updateRNSettingsForAgent() - EXCEPTION drive name");
			return ;
		}
		
		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (database == null) {
			LogUtil.logDebug("Agents::updateRNSettingsForAgent() - Failed to get odbcAccess");
			return ;
		}

		try  {
			database.CreatePrepareStatement(query);
			database.SetField(1, value);
			database.SetField(2, agentId);
			database.InsertUpdate();
		}
		catch (Exception e) {
			LogUtil.logException(e,"EXCEPTION:: updateRNSettingsForAgent - Execute query" );
		}
		finally {
			database.Disconnect();
		}
	}

	/**
	 * Returns the group of the profile behind the item only when the item's workedById equals
	 * userId. Otherwise, and on any failure, the result is -1.
	 */
	public static Long getSccGroupId4EmaiPushback(Long tenantId,String interactionId, Long userId) {
		Long groupId = -1L;
		LogUtil.logDebug(String.format("Agents::getSccGroupId4EmaiPushback() interactionId[%s] Agent[%s]",interactionId,userId.toString()));

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,"Agents::getSccGroupId4EmaiPushback() - EXCEPTION drive name");
			return groupId;
		}
		
		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			LogUtil.logDebug("Agents::getSccGroupId4EmaiPushback() - Failed to get odbcAccess");
			return groupId;
		}
		try  {
			database.CreatePrepareStatement("SELECT s.workedById, p.groupId FROM socialitems s inner join profiles p on s.profileid = p.id WHERE (s.id = ?)" );
			database.SetField(1, interactionId);
			
			ResultSet rs;
			rs = database.Select();
			
			if (rs.next()) {
				if(rs.getLong("workedById") == userId.longValue() )
					groupId = rs.getLong("groupId");
			}
		}
		catch (Exception e) {
			LogUtil.logException(e,"Agents::getSccGroupId4EmaiPushback() - EXCEPTION global");
		}
		finally {
			database.Disconnect();
		}
		return groupId;
	}
	
	/**
	 * Finds this user's open email items (mediatype 2000, a disposition missing or not closing,
	 * and an account with auto pushback on). It then starts a requeue timer for each one the user
	 * has not replied to since it was assigned.
	 */
	public static void trackAssignedEmailInteractions(Long tenantId, Long userId) {
		LogUtil.logDebug("Agents::trackAssignedEmailInteractions() Agent: " + userId.toString());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,"Agents::trackAssignedEmailInteractions() - EXCEPTION drive name");
			return ;
		}
		
		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			LogUtil.logDebug("Agents::trackAssignedEmailInteractions() - Failed to get odbcAccess");
			return ;
		}
		
		try  {
			Map<String, AutoPushItem> assignedItems = new HashMap<>();
			boolean hasValidEmailInteractions = false;
			String itemIdsStr = "(";
			
			// The left join together with the isnull test also keeps items whose dispositionId
			// matches no row in dispositions.
			database.CreatePrepareStatement("SELECT s.id, s.title, s.profileid, s.assignedTime, e.autoPushbackInterval FROM socialitems s INNER JOIN mailaccounts e ON s.profileid = e.profileid LEFT JOIN dispositions d ON s.dispositionId = d.id WHERE s.tenantId = ? AND s.mediatype = 2000 AND s.workedById = ? AND (isnull(d.isClose) OR d.isClose=0) AND e.enableAutoPushback=1");	 
			database.SetField(1, tenantId);
			database.SetField(2, userId);
			ResultSet rs = database.Select();
			
			while (rs.next()){
				// The replyTime starts as null and is filled only by the second query. An item
				// with no rows in socialitemsreplies keeps null, which is then treated as not
				// replied. The interval column is multiplied by 60 before it is stored; for
				// example 15 becomes 900, and that product is the delay passed to startTimer.
				AutoPushItem item = new AutoPushItem(rs.getString("id"),
							rs.getString("title"),
							rs.getLong("profileid"),
							rs.getLong("assignedTime"),
							null,
							rs.getInt("autoPushbackInterval") * 60);
					
					if (item != null) {
						LogUtil.logDebug("Agents::trackAssignedEmailInteractions() item: " + item.toString());
						assignedItems.put(item.getItemId(), item);

						// Builds the quoted id list for the IN clause. Example: ids a1 and b2 give
						// ('a1','b2'). The flag also records whether any item was found at all.
						if (hasValidEmailInteractions)	{
							itemIdsStr += ",'" + item.getItemId() + "'";
						}
						else {
							itemIdsStr += "'" + item.getItemId() + "'";
						}
						hasValidEmailInteractions = true;
						

					}
				}
			
			
			itemIdsStr += ")";
			
			// if assigned items were found, get the reply time for them
			if (hasValidEmailInteractions) {
				// The max(replyTime) per parentId gives the most recent reply for each item.
				String query = "SELECT parentId, max(replyTime) as rt FROM socialitemsreplies WHERE parentId IN " + itemIdsStr + " group by parentid";
				LogUtil.logDebug("Agents::trackAssignedEmailInteractions() query: " + query);
				database.CreatePrepareStatement(query);
				rs = database.Select();
				AutoPushItem item;
				while (rs.next()) {
					item = assignedItems.get(rs.getString("parentId"));
					if (item != null) {
						item.setReplyTime(rs.getLong("rt"));
					}
				}
				
				// check which items are not replied
				Iterator<Entry<String, AutoPushItem>> it = assignedItems.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, AutoPushItem> pairs = it.next();
					item = pairs.getValue();
					LogUtil.logDebug(String.format("Agents::trackAssignedEmailInteractions() itemId[%s] - ReplyTime[%d] - AssignedTime[%d]", item.getItemId(), item.getReplyTime(), item.getAssignedTime()));
					// A timer is started when there is no reply, or the item was assigned after
					// the latest reply, and also the interval and profile id are both positive.
					// Example: assigned at 500 with the last reply at 400 qualifies; assigned at
					// 300 with a reply at 400 does not.
					if ( ( (item.getReplyTime() == null) || 
							(item.getAssignedTime() > item.getReplyTime()) ) &&
							(item.getAutoPushbackInterval() > 0) &&
							(item.getProfileId() > 0) ) {
						// need to push back the email ---> create Five9Timer
						JSONObject inputData = new JSONObject();
						JSONObject context = new JSONObject();
						context.put("msgType", MessageTypes.MSG_INTERACTION_REQUEUE_TASK);
						inputData.put("header", context);
						inputData.put("action", 1);
						inputData.put("interactionId", item.getItemId());
						inputData.put("userId", userId);
						inputData.put("tenantId", tenantId);
						// The requeue request carries groupId -1 and the email media type.
						inputData.put("groupId", -1);
						inputData.put("mediaType", GlobalVars.MEDIA_EMAIL);
						inputData.put("profileId", item.getProfileId());
						Five9Task task = new Five9Task(Five9Timer.TIMER_MSG_REQUEUE,
								tenantId,
								inputData);
						// use a unique name for the timer so that we can cancel it
						Five9Timer.getInstance().startTimer(item.getItemId()+'_'+userId,
														    task, 
														    Five9Timer.TIMER_MSG_REQUEUE, 
														    item.getAutoPushbackInterval(),
														    true);
												
					}
					
				}
				
			}				
		} catch (Exception e) {
			LogUtil.logException(e,"Agents::trackAssignedEmailInteractions() - EXCEPTION global");
		}
		finally {
			database.Disconnect();
		}
	}
	
	/**
	 * Repeats the item selection of trackAssignedEmailInteractions and cancels the timers of items
	 * that are still unreplied.
	 */
	private void trackAssignedEmailInteractionsCancelTimer(Long tenantId, Long userId) {
		LogUtil.logDebug(String.format("Agents::trackAssignedEmailInteractionsCancelTimer() Agent[%s]",userId.toString()));

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,"Agents::trackAssignedEmailInteractionsCancelTimer() - EXCEPTION drive name");
			return ;
		}
		
		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			LogUtil.logDebug("Agents::trackAssignedEmailInteractionsCancelTimer() - Failed to get odbcAccess");
			return ;
		}
		try  {
			Map<String, AutoPushItem> assignedItems = new HashMap<>();
			boolean hasValidEmailInteractions = false;
			String itemIdsStr = "(";
			
			database.CreatePrepareStatement("SELECT s.id, s.title, s.profileid, s.assignedTime, e.autoPushbackInterval, e.autoPushback4LoggedinUsers FROM socialitems s INNER JOIN mailaccounts e ON s.profileid = e.profileid LEFT JOIN dispositions d ON s.dispositionId = d.id WHERE s.tenantId = ? AND s.mediatype = 2000 AND s.workedById = ? AND (isnull(d.isClose) OR d.isClose=0) AND e.enableAutoPushback=1");	 
			database.SetField(1, tenantId);
			database.SetField(2, userId);
			ResultSet rs = database.Select();
			while (rs.next()) {
				// Accounts with autoPushback4LoggedinUsers set to 1 are skipped, so their timers
				// are not cancelled here at login and keep running.
				if ( rs.getInt("autoPushback4LoggedinUsers") == 1)
					continue;
				AutoPushItem item = new AutoPushItem(rs.getString("id"),
					rs.getString("title"),
					rs.getLong("profileid"),
					rs.getLong("assignedTime"),
					null,
					rs.getInt("autoPushbackInterval") * 60);
			
				if (item != null) {
					LogUtil.logDebug("Agents::trackAssignedEmailInteractionsCancelTimer() item: " + item.toString());
					assignedItems.put(item.getItemId(), item);
		
					if (hasValidEmailInteractions)	{
						itemIdsStr += ",'" + item.getItemId() + "'";
					}
					else {
						itemIdsStr += "'" + item.getItemId() + "'";
					}
					hasValidEmailInteractions = true;
	
				}
			}
				itemIdsStr += ")";
			
				// if assigned items were found, get the reply time for them
				if (hasValidEmailInteractions) {
					String query = "SELECT parentId, max(replyTime) as rt FROM socialitemsreplies WHERE parentId IN " + itemIdsStr + " group by parentid";
					LogUtil.logDebug("Agents::trackAssignedEmailInteractionsCancelTimer() query: " + query);
					database.CreatePrepareStatement(query);
					rs = database.Select();
					AutoPushItem item;
					while (rs.next()) {
						item = assignedItems.get(rs.getString("parentId"));
						if (item != null) {
							item.setReplyTime(rs.getLong("rt"));
						}
					}
				
					// cancel timer for items not replied yet 
					Iterator<Entry<String, AutoPushItem>> it = assignedItems.entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, AutoPushItem> pairs = it.next();
						item = pairs.getValue();
						
						// The reply test matches the one that started the timers. Items the user
						// has replied to since assignment are left alone; they got no timer at
						// logout.
						if ( ( item.getReplyTime() == null) || 
							 ( item.getAssignedTime() > item.getReplyTime()) ) {
							
							// cancel the pending push back Five9Timer
							LogUtil.logDebug(String.format("Agents::trackAssignedEmailInteractionsCancelTimer() itemId[%s] title[%s] ",item.getItemId(),item.getTitle()));	 
							// Cancels by the same itemId_userId name used when the timer was
							// started.
							Five9Timer.getInstance().cancelTimer(item.getItemId()+'_'+userId);
								
						}
					
					}
				
				}	
			
		} catch (Exception e) {
			LogUtil.logException(e,"Agents::trackAssignedEmailInteractionsCancelTimer() - EXCEPTION global");
		}
		finally {
			database.Disconnect();
		}
	}
	

	/**
	 * Writes the filter settings for one user and returns 1 only when a non-deleted usersfilter
	 * row was updated. A null JSONArray argument throws on toString, which is caught and gives 0.
	 */
	public static int updateUserSettingsInDB(Long tenantId, Long userId,int isFIFO, Long dateRangeStart, Long dateRangeEnd, 
			Long lockByUserId, Long lockByDate, int autoLock, int sortInfluence,
			JSONArray dispositions, JSONArray clusters, JSONArray profiles, JSONArray spams, 
			JSONArray priorities,JSONArray sentiments,int chatACDtype,int emailACDtype, int socialACDtype, int OnlineWorkitemACDtype, int OfflineWorkitemACDtype, int CaseACDtype, int smsACDtype, int signatureEnabled, String signature){
		
		LogUtil.logDebug(String.format("Agent[%s]:  updateUserSettingsInDB",userId.toString()));
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  updateUserSettingsInDB - EXCEPTION drive name",userId.toString()));
			return 0;
		}

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (database == null) {
			return 0;
		}

		try  {
			database.CreatePrepareStatement(" UPDATE usersfilter SET isFIFO=?,daterangeStart=?, daterangeEnd=?,profileId=?,refreshRate=?, dispositionId = ?, clusterId = ?, isSpam = ?, isSentiment = ?, priority = ?, includeMine = ?, modificationTime = ?, lockByUserId = ?, lockByDate = ?, autoLock = ?, sortInfluence =?,  dispositions = ?, clusters = ?, profiles = ?, spams = ?, priorities = ?, sentiments=?, chatACDtype = ?, emailACDtype =? ,socialACDtype =?, onlineWorkitemACDtype =?, offlineWorkitemACDtype =?, caseACDtype =?, smsACDtype =?, signatureEnabled = ?, signature = ? WHERE id = ? AND deletionTime = 0");	 
			database.SetField(1, isFIFO);
			database.SetField(2, dateRangeStart);
			database.SetField(3, dateRangeEnd);
			// Placeholders 4 to 10 (profileId, refreshRate, dispositionId, clusterId, isSpam,
			// isSentiment, priority) are always written as -1 and includeMine as 1, whatever the
			// arguments. loadUserSettingsFromDatabase reads these stored values back at the next
			// login.
			database.SetField(4, -1);
			database.SetField(5, -1);
			database.SetField(6, -1);
			database.SetField(7,-1);
			database.SetField(8, -1);
			database.SetField(9,-1);
			database.SetField(10, -1);
			database.SetField(11, 1);
			// modificationTime is stored in whole seconds since the epoch.
			database.SetField(12, System.currentTimeMillis()/1000);
			database.SetField(13, lockByUserId);
			database.SetField(14, lockByDate);
			database.SetField(15, autoLock);
			database.SetField(16, sortInfluence);
			database.SetField(17, dispositions.toString());
			database.SetField(18, clusters.toString());
			database.SetField(19, profiles.toString());
			database.SetField(20, spams.toString());
			database.SetField(21, priorities.toString());
			database.SetField(22, sentiments.toString());
			database.SetField(23, chatACDtype);
			database.SetField(24, emailACDtype);
			database.SetField(25, socialACDtype);
			database.SetField(26, OnlineWorkitemACDtype);
			database.SetField(27, OfflineWorkitemACDtype);
			database.SetField(28, CaseACDtype);
			database.SetField(29, smsACDtype);
			database.SetField(30, signatureEnabled);
			database.SetField(31, signature);
			database.SetField(32, userId);
						
			if (database.InsertUpdate() > 0) {
				LogUtil.logDebug(String.format("Agent[%s]:  updateUserSettingsInDB successfully",userId.toString()));
				return 1;
			}
			LogUtil.logError(String.format("Agent[%s]:  updateUserSettingsInDB failed",userId.toString()));
			return 0;
		}
		catch (Exception e) {
			LogUtil.logException(e,"EXCEPTION:: updateUserSettingsInDB: " + e.getMessage());
		}
		finally {
			database.Disconnect();
		}
		return 0;
	}
	public int changeStatusInDatbase(Agent agent,long status) {
		// The history row is written first and its result is ignored, so a history entry can exist
		// even when the users update below fails.
		statusHistory(agent, status);
		
		LogUtil.logDebug(String.format("Agent::changeStatusInDatbase() - Agent[%s] statusId[%d]",agent.getEmail(),status));	

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent::changeStatusInDatbase() - Agent[%s] - EXCEPTION drive name",agent.getEmail()));
			return 0;
		}

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (database == null) {
			return 0;
		}

		try  {
			database.CreatePrepareStatement(SQL_UPDATE_STATUS);
			database.SetField(1, status);
			database.SetField(2, agent.getId());
			// Returns 1 only when the users row for this id was updated.
			if (database.InsertUpdate() > 0) {
				LogUtil.logDebug(String.format("Agent::changeStatusInDatbase() - Agent[%s] successfully",agent.getEmail()));
				return 1;
			}
			LogUtil.logError(String.format("Agent::changeStatusInDatbase() - Agent[%s] failed",agent.getEmail()));
				return 0;
		}
		catch (Exception e) {
			LogUtil.logException(e,"Agent::changeStatusInDatbase() - Exception: " + e.getMessage());
			return 0;
		}
		finally {
			database.Disconnect();
		}
	}	
	

	public int statusHistory(Agent agent,long status) {
		
		LogUtil.logDebug(String.format("Agent::statusHistory() - Agent[%s] statusId[%d]",agent.getEmail(),status));	

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent::statusHistory() - Agent[%s] - EXCEPTION drive name",agent.getEmail()));
			return 0;
		}

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (database == null) {
			return 0;
		}

		try  {
			// Each call inserts a new row, and the creationTime is in whole seconds since the
			// epoch.
			database.CreatePrepareStatement("INSERT INTO agentstatushistory(tenantId,userId,statusId,creationTime) VALUES(?,?,?,?)");
			database.SetField(1, agent.getTenantId());
			database.SetField(2, agent.getId());
			database.SetField(3, status);
			database.SetField(4, System.currentTimeMillis()/1000);
			if (database.InsertUpdate() > 0) {
				LogUtil.logDebug(String.format("Agent::statusHistory() - Agent[%s] successfully",agent.getEmail()));
				return 1;
			}
			LogUtil.logError(String.format("Agent::statusHistory() - Agent[%s] failed",agent.getEmail()));
				return 0;
		}
		catch (Exception e) {
			LogUtil.logException(e,"Agent::statusHistory() - Exception: " + e.getMessage());
			return 0;
		}
		finally {
			database.Disconnect();
		}
		
	}
	
	public static JSONArray getGroups(Agent agent) {
		LogUtil.logDebug(String.format("Agent[%s]:  getGroups",agent.getEmail()));
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  getGroups - EXCEPTION drive name",agent.getEmail()));
			return null;
		}

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			return null;
		}

		try {
			// Because the WHERE clause tests groups.tenantId, groupusers rows without a matching
			// group drop out, so this behaves like an inner join. The result is an empty array
			// when there are no groups, and null on any failure.
			database.CreatePrepareStatement("SELECT groupId,name from groupusers LEFT JOIN groups ON groupusers.groupId = groups.id where userId = ? AND groups.tenantId = ?");	
			database.SetField(1, agent.getId());
			database.SetField(2, agent.getTenantId());
			ResultSet rs;
			rs = database.Select();

			JSONArray groups = new JSONArray();
			Group group;
			while (rs.next()) {
					group = new Group(rs.getLong("groupId"),rs.getString("name"));
					groups.put(group.toJSON());
			}
			return groups;
		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  getGroups - EXCEPTION select",agent.getEmail()));
		}
		finally {
			database.Disconnect();
		}
		return null;
	}	
	
	public static JSONArray getGroupsFromIds(Agent agent, List<Long> groupsId) {
		LogUtil.logDebug(String.format("Agent[%s]:  getGroupsFromIds",agent.getEmail()));
		
		// A null or empty id list returns an empty array without opening a connection. The failure
		// paths below return null instead.
		if ( (groupsId == null) || (groupsId.size() < 1) ) return new JSONArray();
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  getGroupsFromIds - EXCEPTION drive name",agent.getEmail()));
			return null;
		}

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			return null;
		}

		try {
			// build group for the query
			String Groups = " ( " + groupsId.get(0);
			for(int i=1; i< groupsId.size(); i++) {
				Groups += ", " + groupsId.get(i);
			}
			Groups += " ) ";
			LogUtil.logDebug(String.format("Agent[%s]:  getGroupsFromIds groups[%s]",agent.getEmail(),Groups));	

			database.CreatePrepareStatement("SELECT id, name from groups where tenantId = ? AND id IN " + Groups);	
			database.SetField(1, agent.getTenantId());
			ResultSet rs;
			rs = database.Select();

			JSONArray groups = new JSONArray();
			Group group;
			while (rs.next()) {
				group = new Group(rs.getLong("id"),rs.getString("name"));
				groups.put(group.toJSON());
			}
			return groups;
		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  getGroups - EXCEPTION select",agent.getEmail()));
		}
		finally {
			database.Disconnect();
		}
		return null;
	}	
	
	public static boolean saveLoginStatus(Agent agent) {
		LogUtil.logDebug(String.format("Agent[%s]:  saveLoginStatus",agent.getEmail()));
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  savePassword - EXCEPTION drive name",agent.getEmail()));
			return false;
		}

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (database == null) {
			return false;
		}

		try {
			// Writes the agent's in-memory login status. false means no row was updated or an
			// error occurred.
			database.CreatePrepareStatement("update users set loginStatus = ?  where id = ?");	
			database.SetField(1, agent.getLoginStatus());
			database.SetField(2, agent.getId());
			
			if (database.InsertUpdate() < 1)
				return false;
			return true;
		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  saveLoginStatus - EXCEPTION select",agent.getEmail()));
		}
		finally {
			database.Disconnect();
		}
		return false;
	}	
	
	private void loadSocialAppKeys()
	{
		LogUtil.logDebug("loadSocialAppKeys(): ");
		// Unlike the other loaders, this one does not load the driver class first, and it reads
		// from the connection for tenant -1L.
		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			return;
		}
		try
		{
			database.CreatePrepareStatement("SELECT twitterKey,twitterSecret,facebookKey,facebookSecret FROM socialappskeys");	 
			ResultSet rs;
			rs = database.Select();
			// Only the first row of socialappskeys is used; any further rows are ignored.
			if(rs.next())
			{
					twitterKey = rs.getString("twitterKey");
					twitterSecret = rs.getString("twitterSecret");
					facebookKey = rs.getString("facebookKey");
					facebookSecret = rs.getString("facebookSecret");
					
			}
		}catch (Exception e) {
			LogUtil.logException(e,"EXCEPTION: loadSocialAppKeys: " + e.getMessage());
		}
		finally {
			database.Disconnect();
		}
	}
	
	public static Long getUserId(Long tenantId, String email){
		
		LogUtil.logDebug(String.format("getUserId() From Database tenant [%d]  email [%s]",tenantId,email));
			

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			return -1L;
		}
		try {
			// Email and tenant must both match and the user must not be deleted. No match, no
			// connection and a SQL error all return -1.
			database.CreatePrepareStatement("SELECT id FROM users WHERE email = ? AND tenantId = ? AND deletionTime = 0");
			database.SetField(1, email);
			database.SetField(2, tenantId);
			
			ResultSet rs;	
			rs = database.Select();
			if (rs.next()) {
				return rs.getLong("id");
			}
		} catch (SQLException e) {
			LogUtil.logException(e,"EXCEPTION: getUserId: " + e.getMessage());
		}
		finally {
			database.Disconnect();
		}
		return -1L;
	}
	
	public Agent loadAVAAgent(Long tenantId ){

		if (tenantId == null) {
			LogUtil.logDebug("Invalid tenantID");
			return null;
		}
		
		// Selects a user of the tenant whose fname is the literal "AVA" and fills the Agent the
		// same way loadUserFromDatabase does. Unlike that method, it also puts the agent straight
		// into the registry, with no settings load and no login steps.
		Agent agent = new Agent();
		agent.setTenantId(tenantId);
		LogUtil.logDebug("Agent::loadAVAAgent TenantId: " + tenantId.toString());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,"Agent::loadAVAAgent - EXCEPTION drive name");
			return null;
		}
		
		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (database == null) {
			return null;
		}

		try 
		{
			StringBuilder sb = new StringBuilder();
			sb.append(" SELECT users.id,users.email,users.password,users.fname,users.lname,users.role,users.tenantId,  users.URLimage,users.loginStatus,users.showProfiles,users.accessToken, users.chatName, users.accessTokenTTL,users.chatWelcomeMessage,users.chatTerminateMessage,users.five9userId, users.maxChat,users.maxEmail, users.maxSocial, users.maxOnlineWorkitem, users.maxOfflineWorkitem, users.maxCase, users.maxSMS, telligentusers.username, tenants.telligentVersion, tenants.withReplyAuthorCheck,tenants.showContentSearch,   tenants.rnEndPoint, tenants.rnUsername, tenants.rnPassword,tenants.name  ");
			sb.append("\tFROM users  join  tenants ");
			sb.append(" ON tenants.id = users.tenantId ");
			sb.append(" left join  telligentusers ON telligentusers.userid = users.id ");
			sb.append(" WHERE users.tenantId = ? AND users.fname = ? " );
			database.CreatePrepareStatement(sb.toString());
			database.SetField(1, tenantId);
			database.SetField(2, "AVA");
			ResultSet rs;
			rs = database.Select();
			// Only the first matching row is used; none gives null.
			if(rs.next())
			{
				
				agent.setId(rs.getLong("id"));
				agent.setEmail(rs.getString("email"));
				agent.setPassword(rs.getString("password"));
				agent.setFname(rs.getString("fname"));
				agent.setLname(rs.getString("lname"));
				agent.setRole(rs.getInt("role"));
				agent.setURLimage(rs.getString("URLimage"));
				agent.setTenantId(rs.getLong("tenantId"));
				agent.setLoginStatus(rs.getLong("loginStatus"));
				if(rs.getInt("showProfiles") > 0)
					agent.setShowProfiles(true);
				else
					agent.setShowProfiles(false);
				agent.setAccessToken(rs.getString("accessToken"));
				agent.setAccessTokenTTL(rs.getInt("accessTokenTTL"));
				
				// telligent parameters
				agent.setTelligentUsername(rs.getString("username"));
				agent.setTelligentVersion(rs.getInt("telligentVersion"));
				agent.setWithReplyAuthorCheck(rs.getInt("withReplyAuthorCheck"));
				agent.setShowContentSearch(rs.getInt("showContentSearch"));

				// RN chat parameters
				agent.setWelcomeChatMessage(rs.getString("chatWelcomeMessage"));
				agent.setChatTerminateMessage(rs.getString("chatTerminateMessage"));
				agent.setFive9UserId(rs.getLong("five9userId"));

				// maximum allowed atributes
				agent.setMaxChats(rs.getInt("maxChat"));
    			agent.setMaxEmails(rs.getInt("maxEmail"));
    			agent.setMaxSocial(rs.getInt("maxSocial"));
    			agent.setMaxOnlineWorkitem(rs.getInt("maxOnlineWorkitem"));
    			agent.setMaxOfflineWorkitem(rs.getInt("maxOfflineWorkitem"));
    			agent.setMaxCases(rs.getInt("maxCase"));
    			agent.setMaxSMSs(rs.getInt("maxSMS"));
				
				// RightNow parameters
				agent.setRnEndPoint(rs.getString("rnEndPoint"));
				agent.setRnUsername(rs.getString("rnUsername"));
				agent.setRnPassword(rs.getString("rnPassword"));

				// Tenant name
				agent.setTenantName(rs.getString("name"));
				
				// Chat Name
				agent.setChatName(rs.getString("chatName"));
				
				List <Long> groups = GroupManager.getUserGroups(tenantId, agent.getId());
				if (groups != null) {
					agent.setListOfGroups(groups);
				}
			}
			else
				return null;

			LogUtil.logDebug(String.format("Agent::loadAVAAgent TenantId[%s] successfuly ",tenantId.toString()));
			// insert Agent into the list
			Map<Long, Agent> tenantAgents = agentMap.get(tenantId);
			if (tenantAgents == null) {
				tenantAgents = new ConcurrentHashMap<>();
				agentMap.put(tenantId, tenantAgents);
			}
			// The key is read again from the current row and equals the id set on the agent above.
			// An existing entry for the same user is replaced.
			tenantAgents.put(rs.getLong("id"), agent);
	
			return agent;

		} catch (SQLException e) {
			LogUtil.logException(e, "Agent::loadAVAAgent TenantId[%s] EXCEPTION select "+ tenantId.toString());
			return null;
		}
		finally {
			database.Disconnect();
		}
	}
	
	/**
	 * Change agent's status
	 * @param myAgent
	 * @param status
	 */
	private void updateAgentStatus(Agent myAgent, long status) {
		// Sets the status on the instance held in the registry, which can be a different object
		// from the one passed in. Nothing changes when the tenant has no map.
		if (myAgent == null) return;
		
		// get agent from the map, so that he gets the new status
		Map<Long, Agent> tenantMap = agentMap.get(myAgent.getTenantId());
		if (tenantMap != null) {
			Agent agent = tenantMap.get(myAgent.getId());
			agent.setCurrentStatus(status);
		}
	}

	/**
	 * Method that changes agent's status 
	 * @param agent
	 */
	public void updateCurrentStatusOfAgent(Agent agent) {
		// Works out a status from the agent's open items and applies it in order. First the
		// ready-channels event with the new status is sent, then the registry instance is updated,
		// then the ACD message, and last the database update with its history row.
		LogUtil.logDebug(String.format("Agent::updateCurrentStatusOfAgent()  - Agent[%d] current status[%d] ",agent.getId(),agent.getCurrentStatus()));

		// Agents that are busy, logged out, have refused an item or are offline keep their status.
		// For them the method returns before any query, event or database write.
		if (	(agent.getCurrentStatus().longValue() == Statuses.STATUS_BUSY) || 
				(agent.getCurrentStatus().longValue() == Statuses.STATUS_LOGGEDOUT) ||
				(agent.getCurrentStatus().longValue() == Statuses.STATUS_REFUSED_ITEM) ||
				(agent.getCurrentStatus().longValue() == Statuses.STATUS_OFFLINE)){
			
			LogUtil.logDebug(String.format("Agent::updateCurrentStatusOfAgent() - agent BUSY, LOGGEDOUT, REJECT_ITEM or OFFLINE - Agent[%d] final status[%d]",agent.getId(),agent.getCurrentStatus()));
			return;
		}
		
		// check if agent has OnChat open items
		long status = Statuses.STATUS_BUSY;
		if (agentHasOpenItems(agent, GlobalVars.MEDIA_CHAT)) {
			status =Statuses.STATUS_ONCHAT;
		}
		// check if agent has On Email open items
		else if (agentHasOpenItems(agent, GlobalVars.MEDIA_EMAIL)) {
			status = Statuses.STATUS_ONEMAIL;
		}
		else if (agentHasOpenItems(agent, 5000)) {
			status = Statuses.STATUS_ONCASE;
		}
		else if (agentHasOpenItems(agent, 6000)) {
			status = Statuses.STATUS_ONSMS;
		}
		// check if agent has On Social open items
		else if (agentHasOpenItems(agent, 1)) {
			status =Statuses.STATUS_ONSOCIAL;
		}
		// if agent has no open items -> set status to AVAILABLE only if
		// it was previously AVAILABLE or On Interaction
		else if ( (agent.getCurrentStatus().longValue() == Statuses.STATUS_AVAILABLE) ||
				  (agent.getCurrentStatus() <  -1 ) ){	// agent was previously available or On Item
			status = Statuses.STATUS_AVAILABLE;
			LogUtil.logDebug("Agent::updateCurrentStatusOfAgent()  - no open items and previously available or On Items");
		}
		
		// The new status is passed to getReadyChannel explicitly because the registry is only
		// updated on the next step.
		KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(agent.getTenantId(),IDConvertor.getInstance().getVCCUserId(agent.getTenantId(), agent.getId()),agent.getReadyChannel(status));
	
		// update agent's status
		updateAgentStatus(agent, status);
		LogUtil.logDebug(String.format("Agent::updateCurrentStatusOfAgent()  - Agent[%d] final status[%d]",agent.getId(),agent.getCurrentStatus()));
		
		// update agent's status in acd
		Messaging.getInstance().sendACDMessage(agent.getTenantId(), agent.toJSONACD(null).toString());
		
		// update agent's status on db
		changeStatusInDatbase(agent,status);
					
	}
	
	/**
	 * Method that checks if an agent has an open item or not - open item is 
	 * one with dispositionId = 0 or dispositionId = -1
	 * @param agent
 	 * @param mediaType
	 * @return true :  agent has open items  false: otherwise
	 */
	private boolean agentHasOpenItems(Agent agent, int mediaType) {		
		
		// An item counts as open when its dispositionId is 0 or -1. A single matching row is
		// enough to return true.
		LogUtil.logDebug(String.format("Agent[%s]:  agentHasOpenItems [%d]",agent.getId(),mediaType));

		// check db drivers
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent::agentHasOpenItems() - Agent[%s] - EXCEPTION drive name",agent.getEmail()));
			return false;
		}

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		// A missing driver, no connection or a failed query all give false, the same as having no
		// open items.
		if (database == null) {
			return false;
		}
		
		// check if the agent has open items  assigned to him
		try {
		    	database.CreatePrepareStatement("SELECT id FROM socialitems WHERE tenantid = ? AND workedbyid = ? AND dispositionId in (0, -1) AND mediatype = ?");
		    	database.SetField(1, agent.getTenantId());
		    	database.SetField(2, agent.getId());
		    	database.SetField(3, mediaType);
		    	ResultSet rs = database.Select();
		    	if(rs.next())
		    	{
		    		LogUtil.logDebug(" Agent has items");
		    	 	return true;
		    	}
		}catch(Exception e) {
			LogUtil.logException(e,String.format("Agent::agentHasOpenItems() - Agent[%s] - EXCEPTION drive name",agent.getEmail()));
		}finally {
			database.Disconnect();
		}
		LogUtil.logDebug(" Agent has no items");
	
		return false;
	}
	
	public int updateOnVideo(Agent agent,int OnVideo) {
		
		// Sets users.onVideo to the given value; logoutAgent passes 0. Returns 1 only when the row
		// was updated.
		LogUtil.logDebug(String.format("Agent[%s]:  changeOnVideo [%d]",agent.getEmail(),OnVideo));
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  changeOnVideo - EXCEPTION drive name",agent.getEmail()));
			return 0;
		}

		ODBCAccess database = TenantAccessManager.getInstance().getODBCAccess(agent.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (database == null) {
			return 0;
		}

		try  {
			database.CreatePrepareStatement(SQL_UPDATE_ONVIDEO);
			database.SetField(1, OnVideo);
			database.SetField(2, agent.getId());
			if (database.InsertUpdate() > 0) {
				LogUtil.logDebug(String.format("Agent[%s]:  changeOnVideo successfully",agent.getEmail()));
				return 1;
			}
			LogUtil.logError(String.format("Agent[%s]:  changeOnVideo failed",agent.getEmail()));
				return 0;
		}
		catch (Exception e) {
			LogUtil.logException(e,"EXCEPTION:: changeOnVideo: " + e.getMessage());
		}
		finally {
			database.Disconnect();
		}
		return 0;
	}
	

};
