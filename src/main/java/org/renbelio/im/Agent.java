package org.renbelio.im;

import com.syratec.ac.email.EmailInfo;
import com.syratec.ac.email.EmailSender;
import com.syratec.ac.email.MailAccountSendData;
import com.syratec.ac.service.ACServiceHelper;
import com.syratec.ac.service.type.Input4VccReportData;
import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.sococare.authorManager.AuthorAccount;
import com.sococare.data.DispositionManager;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new instance has a null id and null tenant, so the setters must fill identity and tenant
 * before any method that calls getId or queries the tenant database.
 */
public class Agent {
	/**
	 * setURLimage turns a null argument into an empty string, so toJSON never writes a null here.
	 */
	private String URLimage="";
	private String email;
	private String password;
	private String fname;
	private String lname;
	private int role;
	private Long tenantId;
	private Long id;          
	/**
	 * Epoch seconds of the last successful getItemsResults build; stays 0 until then.
	 */
	private Long lastSearchTime=0L;
	/**
	 * Stays -1 until setLoginStatus or saveLoginStatus runs; toJSON writes it as is.
	 */
	private long loginStatus=-1L;
	/**
	 * When false, toJSONACD hides the real status and reports 1, unless the status being sent is
	 * STATUS_LOGGEDOUT.
	 */
	private boolean acdLogin=false;
	private boolean showProfiles=false;
	private String accessToken=null;
	private int accessTokenTTL=1440; //minutes  24 hours
	public AgentSettings agentSettings;
	private String telligentUsername=null;
	/**
	 * Epoch seconds set by loginAgent; 0 means not logged in, which is what isLoggedIn tests and
	 * what logoutAgent restores.
	 */
	private Long loginTime=0L;
	private int telligentVersion=6; //set version 6 as default 
	private String welcomeChatMessage=null;
	private String chatTerminateMessage=null;
	private int withReplyAuthorCheck=0;
	private String lastReplyError="";
	private int showContentSearch=0;
	private long five9UserId=0;
	/**
	 * For every max* limit, -1 means no limit in the isBusyOn*, isReady4MediaType and
	 * getReadyChannel checks. Any other value is compared with the matching current* counter, so 0
	 * blocks that channel.
	 */
	private int maxChats=-1;
	private int maxEmails=-1;
	private int maxSocial=-1;
	private int maxOnlineWorkitem=-1;
	private int maxOfflineWorkitem=-1;
	private int maxCase=-1;
	private int maxSMS=-1;
	private int currentChats=0;
	private int currentEmails=0;
	private int currentSocial=0;
	private int currentOnlineWorkitem=0;
	private int currentOfflineWorkitem=0;
	private int currentCase=0;
	private int currentSMS=0;
	/**
	 * Starts as STATUS_BUSY. agentIsBusy treats any positive value as busy, and changeStatus is
	 * the main writer.
	 */
	private Long currentStatus=Statuses.STATUS_BUSY;
	private String tenantName;
	/**
	 * Null until setListOfGroups. hasGroups, toJSON and toJSONACD treat null and an empty list
	 * alike and then leave out the groups key.
	 */
	private List<Long> listOfGroupsId=null;
	private String externalUserId=null;
	
	private Long rightNowChatId=-1L;
	private String rnEndPoint=null;
	private String rnUsername=null;
	private String rnPassword=null;
	/**
	 * While true, getReadyChannel returns an empty list and toJSONACD reports status 1. The two
	 * on-call status methods flip it.
	 */
	private boolean busyOnCall=false;
	/**
	 * getChatName uses this only when it is non-null and non-empty, otherwise the full name.
	 */
	private String chatName;	
	
	/**
	 * Source codes switched on in getAuthorInformation. getSourceFromURL produces only the
	 * unknown, Twitter and Facebook values.
	 */
	public static final int ITEM_SOURCE_UNKNOWN=0;    
	public static final int ITEM_SOURCE_TWITTER=1;
	public static final int ITEM_SOURCE_FACEBOOK=2;
	public static final int ITEM_SOURCE_LINKEDIN=3;
	public static final int ITEM_SOURCE_GOOGLEPLUS=4;
	
	/**
	 * Lazy cache for getGroups; null means it has not been loaded yet.
	 */
	private JSONArray groupsJSONArray;
	
	/**
	 * Sets id and groups to null explicitly, so getId unboxing will throw until setId is called.
	 */
	public Agent (){
		this.id=null;
		agentSettings=new AgentSettings();
		listOfGroupsId=null;	
		groupsJSONArray=null;
	}	

	/**
	 * Returns 1 when the status is one of the four listed non-working states or any positive
	 * value, and 0 otherwise. Every isBusyOn* method checks this first, so an unavailable agent is
	 * busy on all channels whatever the counters are.
	 */
	private int agentIsBusy(){
		//if the status is not available.. no matter what, return yes, this user is busy!
		if (currentStatus==Statuses.STATUS_LOGGEDOUT ||
			currentStatus==Statuses.STATUS_OFFLINE ||
			currentStatus==Statuses.STATUS_REFUSED_ITEM ||
			currentStatus==Statuses.STATUS_LOGGEDIN ||
			currentStatus>0 ) 

			return 1;
		return 0;
	}
	/**
	 * Returns 1 when the email channel can take nothing more. For example, maxEmails 3 with
	 * currentEmails 2 gives 0, and currentEmails 3 gives 1. maxEmails -1 gives 0 whatever the
	 * count, but only after agentIsBusy has returned 0.
	 */
	public int isBusyOnEmail(){
		if (agentIsBusy()==1) return 1;
		
		if (maxEmails==-1)
			return 0;
		
		if (currentEmails<maxEmails)
			return 0;
		
		return 1;
	}
	
	/**
	 * Same rule for chats. For example, maxChats 1 and currentChats 0 gives 0; after addChatCount
	 * raises the count to 1 it gives 1.
	 */
	public int isBusyOnChat(){
		if (agentIsBusy()==1) return 1;
		
		if (maxChats==-1)
			return 0;
		
		if (currentChats<maxChats)
			return 0;
		
		return 1;
	}
	
	/**
	 * Social items use their own limit and counter, which removeCount and countMyItems fill for
	 * any media type below 1000.
	 */
	public int isBusyOnSocial(){
		if (agentIsBusy()==1) return 1;
		
		if (maxSocial==-1)
			return 0;
		
		if (currentSocial<maxSocial)
			return 0;
		
		return 1;
	}
	/**
	 * Online work items have media type 3000 in the branch chains of this class.
	 */
	public int isBusyOnOnlineWorkitem(){
		if (agentIsBusy()==1) return 1;
		
		if (maxOnlineWorkitem==-1)
			return 0;
		
		if (currentOnlineWorkitem<maxOnlineWorkitem)
			return 0;
		
		return 1;
	}
	/**
	 * Offline work items have media type 4000 in the branch chains of this class.
	 */
	public int isBusyOnOfflineWorkitem(){
		if (agentIsBusy()==1) return 1;
		
		if (maxOfflineWorkitem==-1)
			return 0;
		
		if (currentOfflineWorkitem<maxOfflineWorkitem)
			return 0;
		
		return 1;
	}
	/**
	 * Cases have media type 5000 in the branch chains of this class.
	 */
	public int isBusyOnCase(){
		if (agentIsBusy()==1) return 1;
		
		if (maxCase==-1)
			return 0;
		
		if (currentCase<maxCase)
			return 0;
		
		return 1;
	}
	/**
	 * SMS items have media type 6000 in the branch chains of this class.
	 */
	public int isBusyOnSMS(){
		if (agentIsBusy()==1) return 1;
		
		if (maxSMS==-1)
			return 0;
		
		if (currentSMS<maxSMS)
			return 0;
		
		return 1;
	}
	

	/**
	 * Reloads the welcome and terminate chat texts for this agent from the users table. Returns -1
	 * when the JDBC driver or a read connection is unavailable, and 0 otherwise. addChatCount
	 * calls it on every new chat, so each chat assignment costs one query.
	 */
	public int refreshUserChatMessages(){
		String driverName = "com.mysql.jdbc.Driver";
		String query="";

		LogUtil.logDebug(String.format("Agent[%s]: refreshUserChatMessages", this.email));
		try {
			// Loads the MySQL JDBC driver class by name. If it is missing, the method returns
			// before opening any connection.
			Class.forName(driverName);
		} catch (ClassNotFoundException e1) {
			LogUtil.logException(e1, String.format("Agent[%s]: refreshUserChatMessages - EXCEPTION drive name" , this.email));
			return -1;
		}  

		ODBCAccess odbcLayer= TenantAccessManager.getInstance().getODBCAccess(this.tenantId, TenantAccessManager.READ_CONNECTION);
		// The null check comes before the try, so the finally block never calls Disconnect on a
		// null layer.
		if (odbcLayer==null)return -1;      
		try{
			// The agent's email is bound to both the email and the externalId columns, so either
			// identifier matches. Deleted users, with a non-zero deletionTime, are excluded.
			query = "SELECT chatWelcomeMessage, chatTerminateMessage FROM users "
				+ " WHERE (users.email = ? OR users.externalId = ?) AND users.tenantId = ? AND users.deletionTime = 0 ";
			odbcLayer.CreatePrepareStatement(query);
			odbcLayer.SetField(1, this.email);
			odbcLayer.SetField(2, this.email);
			odbcLayer.SetField(3, this.tenantId);
			ResultSet rs = odbcLayer.Select();
			LogUtil.logDebug(String.format("Agent[%s]: refreshUserChatMessages Query[%s]", this.email, query));
			// Only the first matching row is read. With no row, both messages keep their previous
			// values.
			if (rs.next())
			{
				// These assignments skip the length check in the public setters, so a null or
				// one-character column value replaces the stored text.
				this.welcomeChatMessage=rs.getString("chatWelcomeMessage");
				this.chatTerminateMessage=rs.getString("chatTerminateMessage");	
			}

		} catch (SQLException ex) {
			LogUtil.logException(ex, String.format("Agent[%s]: refreshUserChatMessages - EXCEPTION select" , this.email));
			// An SQL failure is logged and also returns 0. Only driver and connection problems
			// produce -1.
			return 0;	
		} finally{
			// Runs on both the success and the SQL-error path, so the read connection is released
			// either way.
			odbcLayer.Disconnect();
		}

		return 0;
	}

	/**
	 * Package-private; delegates to the current AgentSettings object, which setSettings may
	 * replace.
	 */
	boolean wasFiltered()
	{
		return this.agentSettings.wasFiltered();
	}

	public String getRnEndPoint() {
		return rnEndPoint;
	}
	public void setRnEndPoint(String rnEndPoint) {
		this.rnEndPoint = rnEndPoint;
	}
	public String getRnUsername() {
		return rnUsername;
	}
	public void setRnUsername(String rnUsername) {
		this.rnUsername = rnUsername;
	}
	public String getRnPassword() {
		return rnPassword;
	}
	public void setRnPassword(String rnPassword) {
		this.rnPassword = rnPassword;
	}
	public String getExternalUserId() {
		return externalUserId;
	}
	public void setExternalUserId(String externalUserId) {
		this.externalUserId = externalUserId;
	}
	public Long getRightNowChatId() {
		return rightNowChatId;
	}
	public void setRightNowChatId(Long rightNowChatId) {
		this.rightNowChatId = rightNowChatId;
	}
	public int getCurrentChats() {
		return currentChats;
	}
	public void setCurrentChats(int currentChats) {
		this.currentChats = currentChats;
	}
	public int getCurrentEmails() {
		return currentEmails;
	}
	public void setCurrentEmails(int currentEmails) {
		this.currentEmails = currentEmails;
	}
	public int getCurrentSocial() {
		return currentSocial;
	}
	public void setCurrentSocial(int currentSocial) {
		this.currentSocial = currentSocial;
	}
		public int getCurrentOnlineWorkitem() {
		return currentOnlineWorkitem;
	}
	public void setCurrentOnlineWorkitem(int currentOnlineWorkitem) {
		this.currentOnlineWorkitem = currentOnlineWorkitem;
	}
	public int getCurrentOfflineWorkitem() {
		return currentOfflineWorkitem;
	}
	public void setCurrentOfflineWorkitem(int currentOfflineWorkitem) {
		this.currentOfflineWorkitem = currentOfflineWorkitem;
	}
	public int getCurrentCases() {
		return currentCase;
	}
	public void setCurrentCases(int currentCases) {
		this.currentCase = currentCases;
	}
	public int getCurrentSMSs() {
		return currentSMS;
	}
	public void setCurrentSMSs(int currentSMSs) {
		this.currentSMS = currentSMSs;
	}
	public Long getCurrentStatus() {
		return currentStatus;
	}
	/**
	 * currentStatus.toString() in the log call runs before the assignment, so a null status throws
	 * and leaves the field unchanged.
	 */
	public void setCurrentStatus(Long currentStatus) {
		LogUtil.logDebug(String.format("AGENT:: %s Current Status [%s]", this.email, currentStatus.toString()));
		this.currentStatus = currentStatus;
	} 
	public int getMaxChats() {
		return maxChats;
	}
	public void setMaxChats(int maxChats) {
		this.maxChats = maxChats;
	}
	public int getMaxEmails() {
		return maxEmails;
	}
	public void setMaxEmails(int maxEmails) {
		this.maxEmails = maxEmails;
	}
	public int getMaxSocial() {
		return maxSocial;
	}
	public void setMaxSocial(int maxSocial) {
		this.maxSocial = maxSocial;
	}
		public int getMaxOnlineWorkitem() {
		return maxOnlineWorkitem;
	}
	public void setMaxOnlineWorkitem(int maxOnlineWorkitem) {
		this.maxOnlineWorkitem = maxOnlineWorkitem;
	}
	public int getMaxOfflineWorkitem() {
		return maxOfflineWorkitem;
	}
	public void setMaxOfflineWorkitem(int maxOfflineWorkitem) {
		this.maxOfflineWorkitem = maxOfflineWorkitem;
	}
	public int getMaxCases() {
		return maxCase;
	}
	public void setMaxCases(int maxCases) {
		this.maxCase = maxCases;
	}
	public int getMaxSMSs() {
		return maxSMS;
	}
	public void setMaxSMSs(int maxSMSs) {
		this.maxSMS = maxSMSs;
	}

	public String getTenantName() {
		return tenantName;
	}
	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}
		
	/**
	 * Falls back to getName, which joins first and last name with a space.
	 */
	public String getChatName() {
		if (chatName!=null && !chatName.isEmpty()){
			return chatName;
		}
		return this.getName();
	}
	public void setChatName(String name) {
		this.chatName = name;
	}	
	public void setListOfGroups (List<Long> groups){
		listOfGroupsId=groups;
	}
	public long getFive9UserId() {
		return five9UserId;
	}
	public void setFive9UserId(long five9UserId) {
		this.five9UserId = five9UserId;
	}
	public String getChatWelcomeMessage(){
		return this.welcomeChatMessage;
	}
	public String getChatTerminateAgentMessage(){
		return this.chatTerminateMessage;
	}
	
	/**
	 * Only strings of two or more characters replace the text. Null, empty and one-character
	 * values are ignored and the old text is kept.
	 */
	public void setChatTerminateMessage(String m){
		if ( m!=null && m.length()>1){
			this.chatTerminateMessage=m;
		}			
	}
	/**
	 * Same two-character minimum as the terminate message.
	 */
	public void setWelcomeChatMessage(String m){
		if ( m!=null && m.length()>1){
			this.welcomeChatMessage=m;
		}			
	}
	public void setLastReplyError(String error){
		this.lastReplyError=error;
	}
	public void setShowContentSearch(int showContentSearch) {
		this.showContentSearch = showContentSearch;
	}
	public int getWithReplyAuthorCheck() {
		return withReplyAuthorCheck;
	}
	public void setWithReplyAuthorCheck(int current) {
		this.withReplyAuthorCheck = current;
	}
	public String getLastReplyError() {
		return lastReplyError;
	}

	public int getTelligentVersion() {
		return telligentVersion;
	}
	public void setTelligentVersion(int telligentVersion) {
		this.telligentVersion = telligentVersion;
	}
	public boolean isAcdLogin() {
		return acdLogin;
	}
	public List<Long> getListOfGroupsId() {
		return this.listOfGroupsId;
	}

	/**
	 * True while loginTime holds a login timestamp, meaning after loginAgent and before
	 * logoutAgent.
	 */
	public boolean isLoggedIn(){
		if (loginTime>0){
			return true;
		}
		return false;
	}

	
	public void loginAgent(){
		// Stored in whole seconds, matching the unit that logoutAgent subtracts.
		loginTime=System.currentTimeMillis()/1000L;
	}
	
	/**
	 * Returns the session length in seconds and resets the login state. For example, loginTime
	 * 1000 and now 1600 returns 600. Called without a prior login, it returns the whole epoch
	 * time, because loginTime is 0.
	 */
	public long logoutAgent(){
		Long now=System.currentTimeMillis()/1000L;
		long duration=(now-loginTime);
		loginTime=0L;		
		return duration;
	}
	public String getTelligentUsername() {
		return telligentUsername;
	}
	public void setTelligentUsername(String telligentUsername) {
		// Both null and the literal text "null", in any letter case, are ignored, so an existing
		// value survives.
		if ( telligentUsername==null){
			return;
		}
		if ( telligentUsername.equalsIgnoreCase("null")){
			return;
		}
		this.telligentUsername = telligentUsername;
	}
	public int getAccessTokenTTL() {
		return accessTokenTTL;
	}
	public void setAccessTokenTTL(int accessTokenTTL) {
		this.accessTokenTTL = accessTokenTTL;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public void setShowProfiles(boolean showProfiles) {
		this.showProfiles = showProfiles;
	}
	public void setAcdLogin(boolean acdLogin) {
		this.acdLogin = acdLogin;
	}
	public long getLoginStatus() {
		return loginStatus;
	}
	public void setLoginStatus(long loginStatus) {
		this.loginStatus = loginStatus;
	}
	public Long getLastSearchTime() {
		return lastSearchTime;
	}
	public void setLastSearchTime(Long lastSearchTime) {
		this.lastSearchTime = lastSearchTime;
	}
	/**
	 * Unboxes the Long field, so it throws NullPointerException while id is still null.
	 */
	public long getId() {
		return id;
	}
	/**
	 * Also requires a non-null id.
	 */
	public String getIdAsString() {
		return id.toString() ;
	}
	public String getURLimage() {
		return URLimage;
	}
	public void setURLimage(String uRLimage) {
		if (uRLimage==null){
			URLimage = "";
			return;
		}
		this.URLimage = uRLimage;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		// Null is ignored here and in setPassword, setFname and setLname, so these setters can
		// only replace a value, never clear it.
		if (email!=null){
			this.email = email;
		}
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		if (password!=null){
			this.password = password;
		}
	}
	public String getFname() {
		return fname;
	}
	/**
	 * A missing part appears as the text "null", because string concatenation converts null that
	 * way.
	 */
	public String getName() {
		return ( this.fname +  " " + this.lname);
	}
	public void setFname(String fname) {
		if (fname!=null){
			this.fname = fname;
		}
	}
	public String getLname() {
		return lname;
	}
	public void setLname(String lname) {
		if (lname!=null){
			this.lname = lname;
		}
	}
	public int getRole() {
		return role;
	}
	public void setRole(int role) {
		this.role = role;
	}
	public Long getTenantId() {
		return tenantId;
	}
	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}
	
	/**
	 * Builds the agent's working list: items assigned to the agent, plus items for chat sessions
	 * the ChatSessionsManager links to this user. It then recounts the counters from that list
	 * through countMyItems. The result is never null.
	 */
	private List<Interaction> getMyInteractions(boolean inCenter){
		List<Interaction> conferenceItems=null;
		List<Interaction> myItems=null;
		LogUtil.logDebug(String.format("Agent[%s]:  getMyInteractions", this.email));
		
		//get interactions assigned to me
		myItems=InteractionSearch.getMyItems(getTenantId(), getId(), inCenter);
		// A null search result becomes an empty list, so the session items below always have a
		// list to go into.
		if (myItems!=null){
			LogUtil.logDebug(String.format("Agent[%s]:  getMyInteractions Got [%d] interactions", this.email, myItems.size()));
			conferenceItems=myItems;
		}
		else
			myItems=new LinkedList<Interaction>();
		
		//get interactions sent to you
		Map<String, ChatSession> conferenceInteractions=ChatSessionsManager.getInstance().getSessionsOfUser(getTenantId(), getId());
		// Only sessions with at least one entry trigger the second lookup. Their map keys are used
		// as interaction ids.
		if (conferenceInteractions!=null && conferenceInteractions.size()>0){
			LogUtil.logDebug(String.format("Agent[%s]:  getMyInteractions Got Conference Interactions GOT [%d] interactions", this.email, conferenceInteractions.size()));

			// The id list is built as SQL text for getItemFromListOfItems. The '1' seed keeps the
			// parentheses non-empty, and each id is quoted. For example, keys a'b and c give " (
			// '1' , 'a''b', 'c' )".
			String listOfInteractionsId=" ( '1' ";
			for (String key : conferenceInteractions.keySet()){
				// Backslashes are doubled and single quotes doubled, so a key such as x\y'z is
				// written as 'x\\y''z'.
				listOfInteractionsId+=", '" + key.replace("\\", "\\\\").replace("'", "''") + "'"; 
			}
			listOfInteractionsId+=" )";

			conferenceItems=InteractionSearch.getItemFromListOfItems(getTenantId(), listOfInteractionsId, inCenter);
			if (conferenceItems!=null)
				myItems.addAll(conferenceItems);

			// countMyItems resets all seven counters from the merged list and publishes the new
			// snapshot.
			countMyItems(myItems);
		}else{
			if (myItems!=null)
				countMyItems(myItems);
		}

		return myItems;
	}

	/**
	 * Returns the agent's own items, only when mediatype is 0, merged with the items that match
	 * the agent's settings, tags and mediatype. currentPage and totalRecords are not used here.
	 * Returns null when both sources return null or when anything throws.
	 */
	public List<Interaction> getInteractions(int currentPage, int totalRecords, JSONArray tags, int mediatype, boolean inCenter){
		List<Interaction> result=null;
		List<Interaction> settingsItems=null;

		LogUtil.logDebug(String.format("Agent[%s]:  getInteractions", this.email));
		try{
				LogUtil.logDebug(String.format("Agent[%s]:  getItems, my assigned social /Chat / Email items only ", this.email));
				if ( mediatype==0 ){
					// Only mediatype 0 goes through getMyInteractions, so only that call also
					// recounts and republishes the counters.
					result=getMyInteractions(inCenter);
				}
				settingsItems=InteractionSearch.getItemsFromSettings(getTenantId(), this, tags, mediatype, inCenter);

				if (result==null){
					result=settingsItems;
				}else{
					if (settingsItems!=null){
						for(Interaction i : settingsItems){
							// List.contains relies on Interaction.equals to skip settings items
							// that are already present. Items are appended in their original
							// order.
							if (!result.contains(i)){
								result.add(i);
							}
						}
					}
				}

				return result;
			}catch(Exception e){
				// Any failure, including one in the recount or the publishing inside
				// getMyInteractions, ends as a logged null result.
				LogUtil.logException(e,"EXCEPTION: getInteractions Crash: " + e.getMessage());			
			}		
		return null;
	}
	
	/**
	 * Collects the itemId of each JSON object into the same quoted id-list form that
	 * getMyInteractions uses, then loads those items. String.valueOf accepts numeric as well as
	 * string ids. An element without itemId throws JSONException, which is logged, and the method
	 * returns null.
	 */
	public List<Interaction> getOfferedInteractions(JSONArray interactions, boolean inCenter){
		List<Interaction> items1=null;

		try{
			LogUtil.logDebug(String.format("Agent[%s]:  getOfferedInteractions", this.email));
			JSONObject obj;
			String listOfInteractionsId=" ( '1' ";
			for (int i=0;i< interactions.length(); i++){
	        	 obj=interactions.getJSONObject(i);
	        	 listOfInteractionsId+=", '" + String.valueOf(obj.get("itemId")).replace("\\", "\\\\").replace("'", "''") + "'"; 
	         }
			listOfInteractionsId+=" )";
			items1=InteractionSearch.getItemFromListOfItems(getTenantId(), listOfInteractionsId, inCenter);
		}catch(Exception e){
			LogUtil.logException(e,"EXCEPTION: getOfferedInteractions Crash: " + e.getMessage());			
		}		
		return items1;
	}
	
	/**
	 * Decrements one counter for a finished or removed item. The order of the branches matters:
	 * any value below 1000 counts as social before the named constants are checked. A type
	 * matching no branch changes nothing.
	 */
	public void removeCount(int mediaType){
		if (mediaType<1000){
			removeSocialCount();	
		}else if (mediaType==GlobalVars.MEDIA_EMAIL){
			removeEmailCount();	
		}else if (mediaType==3000){
			removeOnlineWorkitemCount();	
		}else if (mediaType==4000){
			removeOfflineWorkitemCount();	
		}else if (mediaType==5000){
			removeCaseCount();	
		}else if (mediaType==6000){
			removeSMSCount();	
		}else if (mediaType==GlobalVars.MEDIA_CHAT){
			removeChatCount();	
		} //unknown interaction tyte 
	}
	/**
	 * Public because chat removal also notifies: the status message with 0 is sent whenever the
	 * count ends at zero, even if it was already zero.
	 */
	public void removeChatCount(){
		if ( currentChats > 0){
			 currentChats--;
		 }
		
		if (currentChats<=0){
			 HandleChatMessages.sendVCCStatusMessage(this.tenantId, this.getId(), 0 );//no more chats here
		}
	}
	private void removeSocialCount(){
		if ( currentSocial > 0){
			 currentSocial--;
		 }
	}
	private void removeOnlineWorkitemCount(){
		if ( currentOnlineWorkitem > 0){
			currentOnlineWorkitem--;
		 }
	}
	private void removeOfflineWorkitemCount(){
		if ( currentOfflineWorkitem > 0){
			currentOfflineWorkitem--;
		 }
	}
	private void removeCaseCount(){
		if ( currentCase > 0){
			currentCase--;
		 }
	}
	private void removeSMSCount(){
		if ( currentSMS > 0){
			currentSMS--;
		 }
	}
	private void removeEmailCount(){
		 if ( currentEmails > 0){
			 currentEmails--;
		 }
	}
	
	/**
	 * Increments first, then reloads the chat texts from the database, then sends the status
	 * message with 1. Unlike the other add* methods, each call therefore does a query and a send.
	 */
	public void addChatCount(){
		currentChats++;
		refreshUserChatMessages();
		HandleChatMessages.sendVCCStatusMessage(this.tenantId, this.getId(), 1 );//there is one chat here
	}
	
	public void addSocialCount(){
		currentSocial++;
	}
	public void addOnlineWorkitemCount(){
		currentOnlineWorkitem++;
	}
	public void addOfflineWorkitemCount(){
		currentOfflineWorkitem++;
	}
	public void addCaseCount(){
		currentCase++;
	}
	
	public void addSMSCount(){
		currentSMS++;
	}
	
	public void addEmailCount(){
		currentEmails++;
	}
	
	/**
	 * Picks the ACD type from agentSettings for a media type, with the same below-1000 social rule
	 * as removeCount. Any type not matched, known or not, falls through to the chat ACD type.
	 */
	public int getDistrubutionType(int mediaType){
		if (mediaType<1000){
			return agentSettings.getSocialACDtype();	
		}else  if (mediaType==GlobalVars.MEDIA_EMAIL){
			return agentSettings.getEmailACDtype();
		}else  if (mediaType==3000){
			return agentSettings.getOnlineWorkitemACDtype();	
		}else  if (mediaType==4000){
			return agentSettings.getOfflineWorkitemACDtype();
		}else  if (mediaType==5000){
			return agentSettings.getCaseACDtype();		
		}else  if (mediaType==6000){
			return agentSettings.getSMSACDtype();	
		}			
		
		//must be chat
		return agentSettings.getChatACDtype();
	}
	

	/**
	 * Recounts all seven counters from scratch from the given items, then publishes the ACD status
	 * JSON and the ready-channel event. A null list still publishes, with every counter at zero.
	 */
	public void countMyItems(List<Interaction> items){
		currentChats=0;
		currentEmails=0;
		currentSocial=0;
		currentOnlineWorkitem=0;
		currentOfflineWorkitem=0;
		currentCase=0;
		currentSMS=0;
		//just in case 
		if (items==null){
			// Counters were zeroed above, so this branch publishes an all-idle snapshot.
			Messaging.getInstance().sendACDMessage(this.getTenantId(), toJSONACD(null).toString());
			KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(), IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()), getReadyChannel(null));
			return ;
		}
		LogUtil.logDebug(String.format("Agent[%s]: count my assigned items [%d]", this.email, items.size()));
		
		// Media types matching no branch are not counted anywhere. Values below 1000 are tested
		// first, as in removeCount.
		for (Interaction item : items){
			if (item.getMediatype()<1000){
				currentSocial++;
			}else if (item.getMediatype()==3000){
				currentOnlineWorkitem++;
			}else if (item.getMediatype()==4000){
				currentOfflineWorkitem++;
			}else if (item.getMediatype()==5000){
				currentCase++;
			}else if (item.getMediatype()==6000){
				currentSMS++;
			}else if (item.getMediatype()==GlobalVars.MEDIA_EMAIL){
				currentEmails++;
			}else if (item.getMediatype()==GlobalVars.MEDIA_CHAT){
				currentChats++;
			}
		}
		
		// Publishing after the loop makes both messages carry the final counts.
		Messaging.getInstance().sendACDMessage(this.getTenantId(), toJSONACD(null).toString()); 
		KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(), IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()), getReadyChannel(null));
	}
	
	/**
	 * Turns items into a result JSON sorted by start time, newest first. A null list gives an
	 * empty items array with total 0. An exception during conversion is logged, and an empty array
	 * replaces any partial result. lastSearchTime is updated only when every item converts.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getItemsResults(List<Item> items){
		JSONArray results = null;
		
		try{
			if (items==null){
				results = new JSONArray();
				return itemsListJSON(0, results); //no results
			}
			// Sorts the caller's list in place. Start times 5, 9 and 7 end up in the order 9, 7,
			// 5.
			Collections.sort(items, java.util.Comparator.comparingLong(Item::getStartTime).reversed());
			
			LogUtil.logDebug(String.format("Agent[%s]:   getItemsResults Prepare result", this.email));
			results = new JSONArray();
			for (Item item : items){
					results.put(item.toJSON());       
			}
			lastSearchTime=System.currentTimeMillis()/1000l;
			
			LogUtil.logDebug(String.format("Agent[%s]:   getItemsResults Prepare result done", this.email));
						 
		}catch(Exception e){
			LogUtil.logException(e,"EXCEPTION: getItemsResults: " + e.getMessage());			
			results = new JSONArray();		
		}
		return itemsListJSON(0, results);
	}
	
	/**
	 * Delegates to Tenants with this agent's email and tenant.
	 */
	public JSONArray getProfileTotals(){
		return Tenants.getProfileTotals(getEmail(), getTenantId());
	}
	
	/**
	 * Passes the source "MW", which makes setDispositionInternal skip the DispositionHandler write
	 * and return 1.
	 */
	public int setDispositionFromMW(String interactionId, Long dispoId, int complete,int mediatype, String source){	
		LogUtil.logDebug(String.format("Agent.setDispositionFromMW for tenantId[%s] userId[%s] interactionId[%s] mediaType[%s] dispositionId[%s] close[%s]", this.getTenantId(), this.getId(), interactionId, mediatype, dispoId, complete));
		return setDispositionInternal(interactionId, dispoId, complete, mediatype, source);
	}
	
	public int setDisposition(String interactionId, Long dispoId, int complete,int mediatype){	
		LogUtil.logDebug(String.format("Agent.setDisposition for tenantId[%s] userId[%s] interactionId[%s] mediaType[%s] dispositionId[%s] close[%s]", this.getTenantId(), this.getId(), interactionId, mediatype, dispoId, complete));
		return setDispositionInternal(interactionId, dispoId, complete, mediatype, null);
	}
	
	/**
	 * Applies a disposition for one interaction. Chat items lose their first-response flag,
	 * DispositionHandler writes the disposition unless the source is "MW", and history is always
	 * recorded. complete 1 can trigger the tenant report, and complete 2 clears the
	 * work-by-abandon marker. The result is DispositionHandler's code, or 1 when that write was
	 * skipped.
	 */
	private int setDispositionInternal(String interactionId, Long dispoId, int complete,int mediatype, String source){	
		if (mediatype==GlobalVars.MEDIA_CHAT){
			ChatSessionsManager.getInstance().removeFirstResponseFlag(interactionId);
		}
		int resultCode = 1;
		// A null source counts as "not MW", so plain setDisposition always goes through
		// DispositionHandler.
		if ( source==null || !source.equals("MW")) {
			resultCode=DispositionHandler.setDisposition(this.getTenantId(), interactionId, dispoId, complete);
		}

		//remove work by abandon status
		if (complete==2 && mediatype!=GlobalVars.MEDIA_CHAT && mediatype!=1010 ) {			
			// Reached only when complete is 2 and mediatype is neither chat nor 1010. The marker
			// is cleared with abandon set to false and timeout 0, and the agent is told through
			// HandleAgentsMessages.
			agentSettings.setWorkByAbandon(getEmail(), this.getTenantId(), this.getId(), interactionId, false, 0L);
			HandleAgentsMessages.sendWorkByAbandonSuccess(this.getTenantId(), this.getId(), this.getEmail(), interactionId);
		}

		// Recorded even when DispositionHandler returned a failure code.
		agentSettings.setDispositionHistory (getEmail(), interactionId, dispoId, this.getTenantId(), this.getId());  	

		if (complete==1){
			// The report runs only for tenants that MessagingProxy flags, and only when complete
			// is 1. No destination address is given and bNewEmail is false, since this is not a
			// new email.
			if (MessagingProxy.getInstance().tenantIsVCC(this.getTenantId())){
				Input4VccReportData input = new Input4VccReportData();
				input.tenantName = this.getTenantName();
				input.tenantId = this.getTenantId() ;
				input.itemId = interactionId;
				input.toEmail = "";
				input.bNewEmail = false;
				ACServiceHelper.executeVccRpt(Five9DataManager.getInstance(), input);
	        } 
		}
		return resultCode;
	}
	
	/**
	 * Increments the counter for the media type, with the same branch order as removeCount. The
	 * chat branch goes through addChatCount, which also queries and notifies.
	 */
	public void increaseAssignedByMediatype(int mediaType){
		if (mediaType<1000){
			addSocialCount();	
		}else if (mediaType==GlobalVars.MEDIA_EMAIL){
			addEmailCount();
		}else if (mediaType==3000){
			addOnlineWorkitemCount();	
		}else if (mediaType==4000){
			addOfflineWorkitemCount();
		}else if (mediaType==5000){
			addCaseCount();	
		}else if (mediaType==6000){
			addSMSCount();
		}else if (mediaType==GlobalVars.MEDIA_CHAT){
			addChatCount();
		} //unknown interaction tyte 
	}
	/**
	 * Static, so it can be called for an agent that is not loaded. It records the work-by in the
	 * database first and, only when that returns 1, increments the loaded Agent's counter for the
	 * media type. Returns 1 only on a successful database update.
	 */
	static public int setWorkBy(Long tenantId, String interactionId, Long agentId, boolean abandon, int mediaType, Long timeOut){
		//update database from static method
		if ( AgentSettings.setWorkBy(tenantId, agentId, interactionId, abandon, timeOut) ==1){
			//sync the memory instance
			Agent agent= Agents.getInstance().getAgent(tenantId, agentId);
			// An agent not held by Agents is skipped, and the database change still counts as
			// success.
			if (agent!=null){
				agent.increaseAssignedByMediatype(mediaType);
			}
			return 1;
		}
		return 0;
	}
	
	/**
	 * Delegates to agentSettings with this tenant and email.
	 */
	public long getWorkBy(String interactionId){
		return agentSettings.getWorkBy(this.getTenantId(), this.email, interactionId);
	}
	
	/**
	 * Clears the work-by record with abandon false and, only when agentSettings reports 1,
	 * decrements the matching counter. This mirrors removeCount, including the chat notification
	 * through removeChatCount. Returns 1 on success and 0 otherwise, with the counters untouched.
	 */
	public int setWorkByAbandon(String interactionId, int mediaType, Long timeOut){
		if ( agentSettings.setWorkByAbandon(this.email, this.tenantId, this.id, interactionId, false, timeOut) ==1){
			//sync the memory instance
			if (mediaType<1000){
				removeSocialCount();
			}else if (mediaType==GlobalVars.MEDIA_EMAIL){
				removeEmailCount();
			}else if (mediaType==3000){
				removeOnlineWorkitemCount();
			}else if (mediaType==4000){
				removeOfflineWorkitemCount();
			}else if (mediaType==5000){
				removeCaseCount();
			}else if (mediaType==6000){
				removeSMSCount();
			}else if (mediaType==GlobalVars.MEDIA_CHAT){
				removeChatCount();
			} //unknown interaction tyte 
			return 1;
		}
		return 0;
	}
	
	//SMS through the configured send endpoint
	public int sendSMS(long from, String to, String message){
		LogUtil.logDebug("Agent::sendSMS");
		// try-with-resources closes the HTTP client on every path, including the catch.
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			JSONObject json = new JSONObject();
			// The JSON body carries the destination, the source number and the text. The source is
			// a long, so it goes into the JSON as a number, not a string.
			json.put("dest_addr", to);
			json.put("source_addr", from);
			json.put("message", message);
			// The target comes from StartupProperties, and the body is sent as UTF-8 JSON.
			HttpPost httpPost = new HttpPost(StartupProperties.getInstance().getSmsSendEndpoint());
			StringEntity params =new StringEntity(json.toString(), "UTF-8");
			httpPost.setEntity(params);
			httpPost.setHeader("accept", "application/json");
			httpPost.setHeader("content-type", "application/json");

			HttpResponse response = httpClient.execute(httpPost);
			
			int res = response.getStatusLine().getStatusCode();
			LogUtil.logDebug(String.format("httpRES: %s", res));
			// Any HTTP status is returned as is. replyToSocial treats only 200 as success, so
			// other 2xx codes count as failure there.
			return res;
		} catch (IOException | JSONException e){
			e.printStackTrace();
		}
		// Reached only after an IOException or JSONException. The synthetic 500 cannot be told
		// apart from a real server 500.
		return 500;
	}
	
	/**
	 * Sends a reply on the channel chosen by mediatype and returns 1 on success and 0 on failure.
	 * Twitter and Facebook replies are then saved to history, while the SMS path returns before
	 * saving anything. lastReplyError is cleared at the start and holds the failure text
	 * afterwards.
	 */
	public int replyToSocial(String itemid, String content, int mediatype, Long profileId, String socialItemId, String referenceUrl, String authorName, String extraData1, String SMSsender)
	{
		this.setLastReplyError("");
		LogUtil.logDebug(String.format("Agent::replyToSocial interactionId[%s] mediaType[%d] socialItemId[%s] url[%s] authorName[%s] profileid[%d]", itemid, mediatype, socialItemId, referenceUrl, authorName, profileId));
		 LogUtil.logDebug(String.format(" mediatype %s", mediatype));

		// On this path, 6000 is routed to SMS, with profileId used as the sender number and
		// SMSsender as the destination, matching the SMS code used elsewhere in this class.
		if (mediatype == 6000){
			LogUtil.logDebug("Replying to SMS");
			// profileId is unboxed to long for sendSMS, so a null profile id throws here; nothing
			// in this method catches it.
			if (sendSMS(profileId, SMSsender, content) == 200){
				LogUtil.logDebug("Success!");
				return 1;
			}else{
				LogUtil.logError("Error");
				return 0;
			}
		}
		else if ( mediatype==MessageTypes.MEDIA_TWITTER_MEDIA_TYPE || mediatype == MessageTypes.MEDIA_TWITTER_DIRECT){
			TwitterAccount twitterAccount = new TwitterAccount();
			// Needed to load profile options
			if ( twitterAccount.loadAccount(this.getTenantId(), profileId)!=true){
				this.setLastReplyError("Configuration Error");
				return 0;
			}

			// Direct messages pass reply type 3 and the other Twitter type passes 2, together with
			// the agent's author-check setting.
			if(mediatype == MessageTypes.MEDIA_TWITTER_DIRECT){
				if ( twitterAccount.reply(content, referenceUrl, 3, this.getWithReplyAuthorCheck())!=true){
					this.lastReplyError=twitterAccount.getLastError();
					return 0;	
				}		
			}else{
				if ( twitterAccount.reply(content, referenceUrl, 2, this.getWithReplyAuthorCheck())!=true){
					this.lastReplyError=twitterAccount.getLastError();
					return 0;	
				}		
			}
		}else if ( mediatype==MessageTypes.MEDIA_FACEBOOK_MEDIA_TYPE || mediatype==MessageTypes.MEDIA_FACEBOOK_DM){
			FacebookAccount facebookAccount = new FacebookAccount();
			// Needed to load profile options
			if ( facebookAccount.loadAccount(this.getTenantId(), profileId)!=true){
				this.setLastReplyError("Configuration Error");
				return 0;
			}
			if ( facebookAccount.reply(this.getTenantId(), referenceUrl, content, 2, mediatype, socialItemId, extraData1, SMSsender)!=true){ 
				this.lastReplyError=facebookAccount.getLastError();
				return 0;	
			}		
		}else{
			// An unmatched mediatype returns 0 with lastReplyError left empty.
			return 0;
		}
		
		// Reached only after a successful Twitter or Facebook reply. The title is derived from the
		// content, and the address fields are empty.
		this.saveReplyToHistory( itemid, content, profileId, authorName, Utilities.getTitleFromcontent(content), "", "", "");
		return 1;
	}
	/**
	 * 
	 * @param inetractionId same as itemid
	 * @param content
	 * @param profileId
	 * @param authorName agent name
	 * @param defaultFromName
	 * @param itemTitle subject
	 * @param toAddresses destination address
	 * @param attachments
	 * @return
	 */
	public int replyToEmail(String inetractionId, String content, Long profileId, String authorName, 
								String defaultFromName, String itemTitle, String toAddresses, JSONArray attachments, String cc, String bcc)
	{
	    // Sends a reply email through the profile's mail account and then saves it to history.
	    // Returns 1 on success and 0 on failure, with the reason in lastReplyError.
	    this.setLastReplyError("");
		// tenantId and profileId are converted with toString in this log line before any check, so
		// both must be non-null.
		LogUtil.logDebug(String.format("replyToEmail:: REPLYING TO EMAIL:  tenantId[%s], profileId[%s] toAddresses[%s]", this.tenantId.toString(), profileId.toString(), toAddresses));
		// Needed to load profile options
	    MailAccountSendData accountSendData = Profiles.loadAccountsSendData(this.getTenantId(), profileId);
	    // No send data for the profile ends the reply before any email is built.
	    if (accountSendData == null) {
	        this.lastReplyError ="Error loading profile settings.";
		    return 0;
	    }

		LogUtil.logDebug(String.format("REPLYING TO EMAIL:  tenantId[%s], profileId[%s] to[%s] from [%s] title[%s]", this.tenantId.toString(), profileId.toString(), toAddresses, accountSendData.getReplyEmailAddress(), itemTitle));

		// attachments may be null or empty; only a non-empty array is logged.
		if (attachments!=null && attachments.length()>0)
			LogUtil.logDebug(String.format("  -> attachments Not null - %s", attachments.toString()));
		
		EmailInfo emailInfo = new EmailInfo(getTenantId(), toAddresses, cc, bcc, itemTitle, content, attachments,  accountSendData);
		// Marked as a reply, not a new email, and tied to the interaction id.
		emailInfo.setNewEmail(false);
		emailInfo.setItemId(inetractionId);
		// A blank or whitespace-only authorName falls back to defaultFromName. For example, "  "
		// gives defaultFromName, while "Ann" is used as is.
		if ( authorName != null && !authorName.trim().isEmpty()) {
			emailInfo.setFromName(authorName);
		}
		else {
			emailInfo.setFromName(defaultFromName);
		}

		// sending email
		if ( !EmailSender.sendEmail(emailInfo) ) {
			// When sending failed because of file access, the exception text from EmailInfo is
			// appended to the generic message on a new line.
			if (emailInfo.hasFileAccesException()) {
				this.lastReplyError="Error sending email, please check account settings.\n"+emailInfo.getExceptionMsg();
			} else {
				this.lastReplyError="Error sending email, please check account settings.";
			}
		    return 0;
		}

		// store new message in databse as reply
		this.saveReplyToHistory( inetractionId, content, profileId, authorName, itemTitle, toAddresses, cc, bcc);
	    return 1;
	}
	
	/**
	 * 
	 * @param inetractionId
	 * @param content
	 * @param profileId
	 * @param authorName
	 * @param itemTitle
	 * @param toAddresses
	 * @param attachments
	 * @return
	 */
	public int submitEmail(String inetractionId, String content, Long profileId, Long dispositionID, 
							String authorName, String itemTitle, String toAddresses, JSONArray attachments, String cc, String bcc, String socialConversationId)
	{
	    // Sends a new outbound email and records it as a fresh, responded, dispositioned email
	    // Interaction owned by this agent, then runs the tenant report. Returns 0 if the profile
	    // data is missing or the send fails, and 1 otherwise.
	    this.setLastReplyError("");
		LogUtil.logDebug(String.format("submitEmail:: EMAIL:  tenantId[%s], profileId[%s] toAddresses[%s]", this.tenantId.toString(), profileId.toString(), toAddresses));
		// Needed to load profile options
	    MailAccountSendData accountSendData = Profiles.loadAccountsSendData(this.getTenantId(), profileId);
	    if (accountSendData == null) {
	        this.lastReplyError ="Error loading profile settings.";
		    return 0;
	    }

		LogUtil.logDebug(String.format("submitEmail:  tenantId[%s], profileId[%s] to[%s] from [%s] title[%s]", this.tenantId.toString(), profileId.toString(), toAddresses, accountSendData.getReplyEmailAddress(), itemTitle));
		
		EmailInfo emailInfo = new EmailInfo(getTenantId(), toAddresses, cc, bcc, itemTitle, content, attachments,  accountSendData);
		emailInfo.setFromName(authorName);
		emailInfo.setNewEmail(true);
			
		emailInfo.setItemId(inetractionId);

		// sending email
		if ( !EmailSender.sendEmail(emailInfo) )
		{
		    // A failed send returns 0 with lastReplyError left empty, and nothing is saved or
		    // reported.
		    return 0;
		}
		
		// ProfileOptions supplies the routing options passed into createInteraction.
		ProfileOptions options=new ProfileOptions( this.tenantId, profileId);
			
		// Despite the name, this holds milliseconds. Each timestamp below divides by 1000 for
		// seconds, so 1700000000123 becomes 1700000000.
		long unixtime = System.currentTimeMillis();
		LogUtil.logDebug(String.format("author: %s toAddress: %s", authorName, toAddresses));
		
		// createInteraction receives the agent's id as owner, the email account type and media
		// type, and the cc and bcc lists. The subject becomes the title.
		Interaction item=HandleChatMessages.createInteraction(this.tenantId, inetractionId, profileId, Long.valueOf(-1L), 
													itemTitle, authorName, null, "", "", toAddresses, "", AuthorAccount.ACCOUNT_EMAIL,
													GlobalVars.MEDIA_EMAIL, options, Long.valueOf(getId()), 1, null,
													2, false, cc,bcc);
		item.setDatePublished(unixtime/1000L);
		
		item.setStartTime(unixtime/1000L);
		item.setAssignedTime(unixtime/1000L);
		item.setRespondedDate(String.valueOf(unixtime/1000L));
		item.setItemContentData(content);
		item.setDispositionTime(unixtime/1000L);
		// A null dispositionID is stored as "-2000".
		item.setDispositionId(dispositionID!=null ? dispositionID.toString(): "-2000");
		
		// Marked responded before saving, so the stored item carries both the responded date and
		// the flag.
		item.setWasResponded(1L);
		Interaction.saveItem(item);
		
		// send VCC report
    	Input4VccReportData input = new Input4VccReportData();
    	// This report runs for every sent email, without the tenantIsVCC check used in
    	// setDispositionInternal. It uses the saved item's social item id and the destination
    	// addresses.
    	input.tenantName = this.getTenantName();
    	input.tenantId = this.getTenantId() ;
    	input.itemId = item.getSocialItemId();
    	input.toEmail = toAddresses;
    	input.bNewEmail = true;
    	ACServiceHelper.executeVccRpt(Five9DataManager.getInstance(), input);
	    return 1;
	}
		
	/**
	 * Adds a default topic to the item when it has none, then stores the reply through
	 * InteractionReply and returns that result. It is also called after social replies, with empty
	 * address fields.
	 */
	public int saveReplyToHistory(String itemId, String content, Long profileId, String authorName, String itemTitle, String toAddresses, String cc, String bcc)
	{
		this.setLastReplyError("");
	    // assign topic to the item
		if (!TopicManager.itemHasTopic(this.getEmail(), this.getTenantId(), itemId))
		{
			  TopicManager.addDefaultTopic(this.getEmail(), this.getTenantId(), itemId, authorName);
		}
		
		// store new message in databse as reply
		return InteractionReply.interactionReply(this.tenantId, profileId, this.id, this.email,itemId, content, itemTitle, toAddresses, cc, bcc);
	}
	
	/**
	 * Publishes a post through the profile's Facebook account and, only on success, saves a new
	 * Interaction with the Facebook account type. It copies the profile's group onto the item.
	 * Returns 1 only when both steps are reached.
	 */
	public int publishNewFacebookInteraction(String itemId, String message, String profileName, Long profileId, String authorName, String authorHandle)
	{
		this.setLastReplyError("");
		FacebookAccount facbook = new FacebookAccount();
		// Needed to load profile options
		if ( facbook.loadAccount(this.getTenantId(), profileId)!=true){
			this.setLastReplyError("Configuration Error");
			return 0;	
		}
		// A publish failure copies the account's last error and stops before any Interaction is
		// created.
		if (facbook.facebookPublish( getTenantId(), profileName, message)!=true){
			this.lastReplyError=facbook.getLastError();
			return 0;
		}
		String itemTitle=Utilities.getTitleFromcontent(message);
		ProfileOptions options=new ProfileOptions( this.tenantId, profileId);
		Interaction item=HandleChatMessages.createInteraction(this.tenantId, itemId, profileId, Long.valueOf(-1L), 
													itemTitle, authorName, null, "", "", "", "", AuthorAccount.ACCOUNT_FACEBOOK, 
													1, options,  Long.valueOf(getId()), 1, authorHandle,
													2, false);
		// The group comes from ProfileOptions, so the item lands in the profile's group.
		item.setGroupId( options.getGroupId());
		item.setItemContentData(message);
		Interaction.saveItem(item);
		return 1;
	}
	
	/**
	 * Same flow as publishNewFacebookInteraction, but sends a direct message to profileName and
	 * records it with the Facebook private-message account type.
	 */
	public int sendNewFacebookMessage(String itemId, String message, String profileName, Long profileId, String authorName, String authorHandle)
	{
		this.setLastReplyError("");
		FacebookAccount facbook = new FacebookAccount();
		// Needed to load profile options
		if ( facbook.loadAccount(this.getTenantId(), profileId)!=true){
			this.setLastReplyError("Configuration Error");
			return 0;	
		}
		if (facbook.sendDirectMessage( getTenantId(), message, profileName)!=true){
			this.lastReplyError=facbook.getLastError();
			return 0;
		}
		String itemTitle=Utilities.getTitleFromcontent(message);
		ProfileOptions options=new ProfileOptions( this.tenantId, profileId);
		Interaction item=HandleChatMessages.createInteraction(this.tenantId, itemId, profileId, Long.valueOf(-1L), 
													itemTitle, authorName, null, "", "", "", "", AuthorAccount.ACCOUNT_FACEBOOK_PM, 
													1, options, Long.valueOf(getId()), 1, authorHandle,
													2, false);
		item.setGroupId( options.getGroupId());
		item.setItemContentData(message);
		Interaction.saveItem(item);
		return 1;
	}
	
	/**
	 * Posts a status through the profile's Twitter account and, on success, records it as a new
	 * Twitter Interaction owned by this agent, with screenName as the author handle.
	 */
	public int submitNewTwitterIntreaction(String itemId, String status, Long profileId, String authorName, String screenName)
	{	
		this.setLastReplyError("");
		TwitterAccount twitter = new TwitterAccount();
		// Needed to load profile options
		if (twitter.loadAccount(this.getTenantId(), profileId)!=true){
			this.setLastReplyError("Configuration Error");
			return 0;	
		}
		if (twitter.twitterSubmit(status)!=true){
			this.lastReplyError=twitter.getLastError();
			return 0;
		}
		String itemTitle=Utilities.getTitleFromcontent(status);
		ProfileOptions options=new ProfileOptions( this.tenantId, Long.valueOf(profileId));
		Interaction item=HandleChatMessages.createInteraction(this.tenantId, itemId, profileId, Long.valueOf(-1L), 
													itemTitle, authorName, null, "", "", "", "", AuthorAccount.ACCOUNT_TWITTER, 
													1, options,  Long.valueOf(getId()), 1, screenName,
													2, false);
		item.setGroupId( options.getGroupId());
		item.setItemContentData(status);
		Interaction.saveItem(item);
		return 1;
	}
	
	/**
	 * Sends a Twitter direct message to screenName and, on success, records it with the
	 * direct-message account type and authorHandle.
	 */
	public int sendNewTwitterDirectMessage(String itemId, String status, String screenName, Long profileId, String authorName, String authorHandle)
	{
		this.setLastReplyError("");
		TwitterAccount twitter = new TwitterAccount();
		// Needed to load profile options
		if (twitter.loadAccount(this.getTenantId(), profileId)!=true){
			this.setLastReplyError("Configuration Error");
			return 0;	
		}
		if (twitter.sendDirectMessage(status, screenName)!=true){
			this.lastReplyError=twitter.getLastError();
			return 0;
		}
		String itemTitle=Utilities.getTitleFromcontent(status);
		ProfileOptions options=new ProfileOptions( this.tenantId, profileId);
		Interaction item=HandleChatMessages.createInteraction(this.tenantId, itemId, profileId, Long.valueOf(-1L), 
													itemTitle, authorName, null, "", "", "", "", AuthorAccount.ACCOUNT_TWDM, 
													1, options,  Long.valueOf(getId()), 1, authorHandle,
													2, false);
		item.setGroupId( options.getGroupId());
		item.setItemContentData(status);
		Interaction.saveItem(item);
		return 1;
	}
	
	/**
	 * Returns the disposition list that DispositionManager holds for this agent's email and
	 * tenant.
	 */
	public JSONArray getDispositions()
	{
		return DispositionManager.getDispositions(this.email, this.tenantId);
	}
	
	/**
	 * Replaces all settings at once and publishes the new ACD snapshot and ready-channel event.
	 * The ACD types in toJSONACD come from these settings.
	 */
	public void setSettings(AgentSettings settings){
		this.agentSettings=settings;
		Messaging.getInstance().sendACDMessage(this.tenantId, toJSONACD(null).toString());
		KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(), IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()), getReadyChannel(null));
	}
	
	public boolean hasGroups(){
		if (listOfGroupsId!=null && listOfGroupsId.size()>0){
			return true;
		}
		return false;
	}
	
	/**
	 * Loads the tenant on each call and returns its ignore flag, or false when the tenant cannot
	 * be loaded.
	 */
	private boolean ignoreAgentInteractionLimit(){		
		Tenant tenant = Tenants.loadTenant(tenantId);
		if ( tenant != null ) {
			LogUtil.logDebug(String.format("Agent::ignoreAgentInteractionLimit - Tenant[%d] Ignore[%s]", this.tenantId, tenant.getIgnoreAgentInteractionLimit()));
			return tenant.getIgnoreAgentInteractionLimit();
		}
		return false;
	}
	
	/**
	 * Returns whether one more item of this media type fits under the agent's limit. Chat, email
	 * and the default social branch also pass when the tenant ignores limits; work items, cases
	 * and SMS do not. The tenant lookup runs only when the limit is already reached, because ||
	 * short-circuits. For example, maxChats 2 and currentChats 2 loads the tenant, while maxChats
	 * -1 does not.
	 */
	public boolean isReady4MediaType(int mediatype){
		boolean allow=false;
		
		switch(mediatype){		
			case GlobalVars.MEDIA_CHAT:
				allow= (((getMaxChats()== -1) || (getMaxChats()> getCurrentChats())) || ignoreAgentInteractionLimit()); 
				break;
			case GlobalVars.MEDIA_EMAIL:
				allow= (((getMaxEmails()== -1) || (getMaxEmails()> getCurrentEmails())) || ignoreAgentInteractionLimit()); 
				break;
			case 3000:
				allow= ((getMaxOnlineWorkitem()== -1) || (getMaxOnlineWorkitem()> getCurrentOnlineWorkitem())); 
				break;
			case 4000:
				allow= ((getMaxOfflineWorkitem()== -1) || (getMaxOfflineWorkitem()> getCurrentOfflineWorkitem())); 
				break;
			case 5000:
				allow= ((getMaxCases()== -1) || (getMaxCases()> getCurrentCases())); 
				break;
			case 6000:
				allow= ((getMaxSMSs()== -1) || (getMaxSMSs()> getCurrentSMSs())); 
				break;
			default:
				allow= (((getMaxSocial()== -1) || (getMaxSocial()> getCurrentSocial())) || ignoreAgentInteractionLimit()); 
				break;
		}		
			
		return allow;		
	}
	
	/**
	 * Lists the channels the agent can take now, but only CHAT, EMAIL, SOCIAL and CASE, never the
	 * work-item or SMS channels. Being on a call, or a status of 1, gives an empty list. A
	 * non-null mStatus is tested instead of the stored status, so changeStatus can publish the
	 * status it is about to set.
	 */
	public List<String> getReadyChannel(Long mStatus){
		List<String> readyChannels=new LinkedList<String>();
		 
		try {
			if (isBusyOnCall()){
				return readyChannels;
			}
			if (mStatus!=null){
				if( mStatus == 1 ){
					return readyChannels;
				}
			}else{
				if (getCurrentStatus() == 1){
					return readyChannels;
				}
			}
			
			// For example, maxChats 2 with currentChats 2 leaves out CHAT, while maxEmails -1
			// always adds EMAIL.
			if ((getMaxChats()== -1) || (getMaxChats()> getCurrentChats())){
				readyChannels.add("CHAT");
			}
			if ((getMaxEmails()== -1) || (getMaxEmails()> getCurrentEmails())){
				readyChannels.add("EMAIL");
			}
			if ((getMaxSocial()== -1) || (getMaxSocial()> getCurrentSocial())){
				readyChannels.add("SOCIAL");
			}
			if ((getMaxCases()== -1) || (getMaxCases()> getCurrentCases())){
				readyChannels.add("CASE");
			}
		}catch(Exception e){
			
		}
		
		return readyChannels;
	}
	
	/**
	 * Builds the ACD status message: limits, counters, ACD types, groups and a status value. The
	 * real status, or mStatus when given, is sent only while acdLogin is set and the agent is not
	 * on a call. Otherwise it reports 1, or STATUS_LOGGEDOUT when that is the status passed in.
	 * Returns null if building fails.
	 */
	public JSONObject toJSONACD(Long mStatus){
		try{
			JSONObject obj = new JSONObject();
			obj.put("msgType", MessageTypes.ACD_AGENT_STATUS);
			obj.put("id", this.id);
			obj.put("userEmail", this.email);
			obj.put("tenantId", this.tenantId);
			obj.put("maxChat", getMaxChats());
			obj.put("maxEmail", getMaxEmails());
			obj.put("maxSocial", getMaxSocial());
			obj.put("maxOnlineWorkitem", getMaxOnlineWorkitem());
			obj.put("maxOfflineWorkitem", getMaxOfflineWorkitem());
			obj.put("maxCase", getMaxCases());
			obj.put("maxSMS", getMaxSMSs());
			obj.put("currentChats", getCurrentChats());
			obj.put("currentEmails", getCurrentEmails());
			obj.put("currentSocial", getCurrentSocial());
			obj.put("currentOnlineWorkitem", getCurrentOnlineWorkitem());
			obj.put("currentOfflineWorkitem", getCurrentOfflineWorkitem());
			obj.put("currentCase", getCurrentCases());
			obj.put("currentSMS", getCurrentSMSs());
			obj.put("externalUserId", getExternalUserId());
			obj.put("five9id", getFive9UserId());
			// For example, acdLogin true, not on a call and mStatus null sends getCurrentStatus().
			// Being on a call instead sends 1.
			if (acdLogin && !isBusyOnCall()){
				if (mStatus!=null){
					obj.put("currentStatus", mStatus);
				}else{
					obj.put("currentStatus", getCurrentStatus());
				}				
			}else{
				if ((mStatus!=null) && (mStatus==Statuses.STATUS_LOGGEDOUT)){
					obj.put("currentStatus", mStatus);//Status_logout should be allowed to be sent to VCC
				}else{
					obj.put("currentStatus", 1);//means is busy!! that way VCC can hold new connections
				}
			}
			// ACD types are read from the current agentSettings on each call, so setSettings
			// changes the next message.
			obj.put("acdChats", agentSettings.getChatACDtype());
			obj.put("acdEmails", agentSettings.getEmailACDtype());
			obj.put("acdSocial", agentSettings.getSocialACDtype());
			obj.put("acdOnlineWorkitem", agentSettings.getOnlineWorkitemACDtype());
			obj.put("acdOfflineWorkitem", agentSettings.getOfflineWorkitemACDtype());
			obj.put("acdCase", agentSettings.getCaseACDtype());
			obj.put("acdSMS", agentSettings.getSMSACDtype());
			
			// The groups key appears only when there is at least one group id.
			if (listOfGroupsId!=null && listOfGroupsId.size()>0){
				JSONArray gr= new JSONArray();
				for( Long g : listOfGroupsId){
					gr.put(g.longValue());
				}
				obj.put("groups", gr);
			}
			return obj;
			
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Builds the profile JSON for the client: identity, role, image, login status, group ids, chat
	 * texts and limits. Counters and status are not included. showProfiles is written as the
	 * strings "1" or "0", not a boolean.
	 */
	public JSONObject toJSON(){
		JSONObject obj;
		try{
			obj = new JSONObject();
			obj.put("id", this.id);
			obj.put("tenantId", this.tenantId);
			obj.put("username", this.email);
			obj.put("fname", this.fname);
			obj.put("lname", this.lname);
			obj.put("role", this.role);
			obj.put("URLimage", this.URLimage);
			obj.put("loginStatus", this.loginStatus);
			if ( this.showProfiles == true )
				obj.put("showProfiles", "1");
			else
				obj.put("showProfiles", "0");
			obj.put("contentSearch", showContentSearch);
		
			if (listOfGroupsId!=null && listOfGroupsId.size()>0){
				JSONArray gr= new JSONArray();
				for( Long g : listOfGroupsId){
					gr.put(g.longValue());
				}
				obj.put("groups", gr);
			}
			obj.put("five9UserId", this.five9UserId);
			obj.put("chatWelcomeMessage", this.getChatWelcomeMessage());
			obj.put("chatTerminateMessage", this.getChatTerminateAgentMessage());
			obj.put("maxChat", getMaxChats());
			obj.put("maxEmail", getMaxEmails());
			obj.put("maxSocial", getMaxSocial());
			obj.put("maxOnlineWorkitem", getMaxOnlineWorkitem());
			obj.put("maxOfflineWorkitem", getMaxOfflineWorkitem());
			obj.put("maxCase", getMaxCases());
			obj.put("maxSMS", getMaxSMSs());
		}catch(Exception e){
			return null;
		}
		return obj;
	}
	
	
	/**
	 * The total argument is written as "total"; callers in this class always pass 0.
	 */
	public JSONObject itemsListJSON(int total, JSONArray items){
		JSONObject obj;
		try{
			obj = new JSONObject();
			// Callers in this class pass 0 for total.
			obj.put("total", total);
			obj.put("items", items);
		}catch(Exception e){
			return null;
		}
		return obj;
	}

	/**
	 * Wraps items with a duration and a count; returns null if JSON building throws.
	 */
	public JSONObject hapinessMeterTotalsJSON(JSONArray items, int duration, int count){
		JSONObject obj;
		try{
			obj = new JSONObject();
			obj.put("duration", duration);
			obj.put("items", items);
			obj.put("count", count);
		}catch(Exception e){
			return null;
		}
		return obj;
	}
	
	/**
	 * Sets the flag before building the messages, so toJSONACD reports 1 and getReadyChannel
	 * returns an empty list.
	 */
	public void vccBusyOnCallStatus(){
		this.setBusyOnCall(true);
		Messaging.getInstance().sendACDMessage(this.getTenantId(),toJSONACD(null).toString()); 
		KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(), IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()), getReadyChannel(null));
	}
	
	/**
	 * Clears the flag first, so both messages carry the real status and open channels again.
	 */
	public void vccAvailableOnCallStatus(){
		this.setBusyOnCall(false);
		Messaging.getInstance().sendACDMessage(this.getTenantId(),toJSONACD(null).toString()); 
		KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(), IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()), getReadyChannel(null));
	}
	
	/**
	 * Applies a status change and publishes it. Non-negative values and the four named states are
	 * taken as the new status. Refusing an item while the current status is positive keeps that
	 * status. Any other value only moves the agent out of a non-working state to available. In
	 * both cases other agents are notified and the database is updated with the requested value,
	 * whose result is returned.
	 */
	public int changeStatus(Long Status,boolean acdmode)
	{
		LogUtil.logDebug(String.format("Agent::changeStatus() currentStatus[%d] newStatus[%s] acdmode[%s]", this.getCurrentStatus(), Status, acdmode==true ? "TRUE": "FALSE"));
		// Status is unboxed for >= 0, so a null status throws here.
		if (
				(Status >= 0 ) ||
				(Status == Statuses.STATUS_REFUSED_ITEM) ||
				(Status == Statuses.STATUS_OFFLINE)  ||
				(Status == Statuses.STATUS_LOGGEDOUT) ||
				(Status == Statuses.STATUS_LOGGEDIN)
			)
		{
			if (acdmode){
				// Built with the requested Status, so the ACD side sees the new value before
				// currentStatus changes below.
				Messaging.getInstance().sendACDMessage(this.tenantId, toJSONACD(Status).toString());	
			}
			
			// A refused item publishes no ready channels at all; other statuses publish
			// getReadyChannel for the requested value.
			if (Status == Statuses.STATUS_REFUSED_ITEM){
				KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(), IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()), Collections.emptyList());
			}else{
				KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(), IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()), getReadyChannel(Status));
			}

			// For example, current status 3 with STATUS_REFUSED_ITEM keeps 3, while current status
			// 0 takes the refused status.
			if (Status == Statuses.STATUS_REFUSED_ITEM && (getCurrentStatus()>0)){
				//keep the old status
				setCurrentStatus(getCurrentStatus());
			}else{
				setCurrentStatus(Status);
			}
		}
		else
		{
			// Other negative codes land here: an agent in one of the four non-working states
			// becomes available, and any other status is kept.
			if (getCurrentStatus()==Statuses.STATUS_REFUSED_ITEM||
					getCurrentStatus()==Statuses.STATUS_OFFLINE||
					getCurrentStatus()==Statuses.STATUS_LOGGEDOUT||
					getCurrentStatus()==Statuses.STATUS_LOGGEDIN){
				setCurrentStatus(Statuses.STATUS_AVAILABLE);
			}else{
				setCurrentStatus(getCurrentStatus());
			}
			
			if (acdmode){
				// This branch publishes the stored status, not the requested one.
				Messaging.getInstance().sendACDMessage(this.getTenantId(), toJSONACD(null).toString());
			}
			KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(this.getTenantId(), IDConvertor.getInstance().getVCCUserId(this.getTenantId(), this.getId()), getReadyChannel(null));
		}
		LogUtil.logDebug(String.format("Agent::changeStatus() finalStatus[%d]",  this.getCurrentStatus()));
		// Uses the requested Status even when this branch kept or replaced the stored one.
		sendStatus2Agents(Status);
		
		// The database write also receives the requested Status, not the final stored value.
		return Agents.getInstance().changeStatusInDatbase(this, Status);
	}
	
	/**
	 * Sends the status to flow users through Agents and, for tenants that MessagingProxy does not
	 * flag, also to the agent itself as message 15. Failures are logged and not rethrown.
	 */
	public void sendStatus2Agents(Long Status){
		try{
			Agents.getInstance().sendStatusToFlowUsers(this.getTenantId(), Status, this.getId());
			
			// Flagged tenants get only the flow-user update.
			if (MessagingProxy.getInstance().tenantIsVCC(this.tenantId)){		
				return;
			}
			JSONObject header;
			JSONObject message;
			JSONObject currentState;
			JSONObject output;
			JSONArray readyChannels=new JSONArray();
			
			output = new JSONObject();
			message = new JSONObject();
			currentState=new JSONObject();
			
			message.put("messageId", 15);
			// Status 0 becomes reason 0 with CHAT, EMAIL and SOCIAL ready. Any other value, for
			// example 4, becomes reason 4 with no ready channels.
			if (Status == 0L){
				readyChannels.put("CHAT");
				readyChannels.put("EMAIL");
				readyChannels.put("SOCIAL");
				currentState.put("notReadyReasonCodeId", 0);
				currentState.put("readyChannels", readyChannels);
				
				message.put("currentState", currentState);
				message.put("currentStateTime", 0);
				message.put("pendingState","");
			}else{
				currentState.put("notReadyReasonCodeId", Status);
				currentState.put("readyChannels", readyChannels);
				
				message.put("currentState", currentState);
				message.put("currentStateTime", 0);
				message.put("pendingState","");
			}
			
			// The header carries the tenant, the agent's id and email, and the codes 12 and 15,
			// matching messageId 15 in the payload.
			header= HandleAgentsMessages.getHeader(this.getTenantId(), 12, 15, this.getId(), this.getEmail(), false, 1, "");
			output.put("context", header);
			output.put("payLoad", message);
			LogUtil.logDebug(String.format("Agent::changeStatus() - Sending message to Agent [%s] ", output.toString() ));
				
			HandleAgentsMessages.sendMessageToAgent(this.getTenantId(), this.getId(), output.toString());
		} catch (Exception e){
			LogUtil.logException(e,"EXCEPTION: ChangeStatus: " + e.getMessage());	
		}		
	}

	/**
	 * Builds the same payload as sendStatus2Agents, but the header uses the code 13011 and the
	 * given tenant id, while the message is still delivered under this agent's own tenant. Flow
	 * users are notified last. Failures are logged.
	 */
	public void freedomChangeStatus(Long currentTenantId, Long Status)
	{
		try{
			JSONObject header;
			JSONObject message;
			JSONObject currentState;
			JSONObject output;
			JSONArray readyChannels=new JSONArray();
			output = new JSONObject();
			message = new JSONObject();
			currentState=new JSONObject();
			
			message.put("messageId", 15);
			// Same mapping as in sendStatus2Agents: 0 means all three channels ready, and any
			// other status is the not-ready reason.
			if (Status == 0L){
				readyChannels.put("CHAT");
				readyChannels.put("EMAIL");
				readyChannels.put("SOCIAL");
				currentState.put("notReadyReasonCodeId", 0);
				currentState.put("readyChannels", readyChannels);
				
				message.put("currentState", currentState);
				message.put("currentStateTime", 0);
				message.put("pendingState","");
			}else{
				currentState.put("notReadyReasonCodeId", Status);
				currentState.put("readyChannels", readyChannels);
				
				message.put("currentState", currentState);
				message.put("currentStateTime", 0);
				message.put("pendingState","");
			}
			//output agent status
			header= HandleAgentsMessages.getHeader(currentTenantId, 12, 13011, this.getId(), this.getEmail(), false, 1, "");
			output.put("context", header);
			output.put("payLoad", message);
			LogUtil.logDebug(String.format("Agent::freedomChangeStatus() - Sending message to Agent [%s] ", output.toString() ));
				
			HandleAgentsMessages.sendMessageToAgent(this.getTenantId(), this.getId(), output.toString());
			Agents.getInstance().sendStatusToFlowUsers(this.getTenantId(), Status, this.getId());
			
		} catch (Exception e){
			LogUtil.logException(e,"EXCEPTION: freedomChangeStatus: " + e.getMessage());			
		}
	}

	/**
	 * Returns a channel-name array for this agent. It starts with CHAT, EMAIL and SOCIAL, which
	 * are returned on every path, including a driver or connection failure. When a user row is
	 * found, the names of the enabled channels with a positive limit are appended to that same
	 * array.
	 */
	public JSONArray getAgentStatuses(){
		LogUtil.logDebug(String.format("Agent[%s]: getAgentStatuses", this.email));
		JSONArray readyChannelArray = new JSONArray();
		readyChannelArray.put("CHAT");
		readyChannelArray.put("EMAIL");
		readyChannelArray.put("SOCIAL");

		String driverName = "com.mysql.jdbc.Driver";
		String query="";

		try {
			Class.forName(driverName);
		} catch (ClassNotFoundException e1) {
			LogUtil.logException(e1, String.format("Agent[%s]: getAgentStatuses - EXCEPTION drive name" , this.email));
			return readyChannelArray;
		}  

		try{
			ODBCAccess odbcLayer= TenantAccessManager.getInstance().getODBCAccess(this.tenantId, TenantAccessManager.READ_CONNECTION);
			if (odbcLayer==null)return readyChannelArray;      
			try{
				query = " SELECT chatEnabled, maxChat, emailEnabled, maxEmail, socialEnabled, maxSocial, maxOnlineWorkitem, maxOfflineWorkitem, maxCase, maxSMS "
						+ "FROM users WHERE tenantid = ? AND email LIKE ? ";
				// The email is bound to a LIKE comparison, and this query does not filter on
				// deletionTime.
				odbcLayer.CreatePrepareStatement(query);
				odbcLayer.SetField(1, this.tenantId);
				odbcLayer.SetField(2, this.email);
				ResultSet rs = odbcLayer.Select();
				LogUtil.logDebug(String.format("Agent[%s]: getAgentStatuses Query[%s]", this.email, query));
				// Only the first matching row is read.
				if (rs.next())
				{
					// Chat, email and social need both the enabled flag and a positive limit. The
					// other channels need only a positive limit.
					if ( (rs.getLong("chatEnabled") > 0) && (rs.getLong("maxChat") > 0) )
						readyChannelArray.put("CHAT");
					if ( (rs.getLong("emailEnabled") > 0) && (rs.getLong("maxEmail") > 0) )
						readyChannelArray.put("EMAIL");
					if ( (rs.getLong("socialEnabled") > 0) && (rs.getLong("maxSocial") > 0) )
						readyChannelArray.put("SOCIAL");
					if ( (rs.getLong("maxOnlineWorkitem") > 0)  )
						readyChannelArray.put("OnlineWorkitem");
					if ( (rs.getLong("maxOfflineWorkitem") > 0)  )
						readyChannelArray.put("OfflineWorkitem");
					if ( (rs.getLong("maxCase") > 0)  )
						readyChannelArray.put("Case");
					if ( (rs.getLong("maxSMS") > 0)  )
						readyChannelArray.put("SMS");
				}

			} catch (SQLException ex) {
				LogUtil.logException(ex, String.format("Agent[%s]: getAgentStatuses - EXCEPTION select" , this.email));	
			} finally{
				odbcLayer.Disconnect();
			}
		}catch(Exception e){
			LogUtil.logException(e, String.format("Agent[%s]: getAgentStatuses - EXCEPTION select" , this.email));	
		}		
		
		return readyChannelArray;
	}

	/**
	 * Sends the agent a state with reason -3, no ready channels, and currentStateTime 1. The
	 * header uses the given tenant id, and delivery uses this agent's tenant. Unlike
	 * freedomChangeStatus, flow users are not notified.
	 */
	public void freedomChangeStatusToRefused(Long currentTenantId)
	{
		try{
			JSONObject header;
			JSONObject message;
			JSONObject currentState;
			JSONObject output;
			JSONArray readyChannels=new JSONArray();
			Long mStatus = -3L;
			output = new JSONObject();
			message = new JSONObject();
			currentState=new JSONObject();
			
			message.put("messageId", 13011);
			currentState.put("notReadyReasonCodeId", mStatus);
			currentState.put("readyChannels", readyChannels);
			
			message.put("currentState", currentState);
			message.put("currentStateTime", 1);
			message.put("pendingState","");
			
			//output agent status
			header= HandleAgentsMessages.getHeader(currentTenantId, 12, 13011, this.getId(), this.getEmail(), false, 1, "");
			output.put("context", header);
			output.put("payLoad", message);
			LogUtil.logDebug(String.format("Agent::freedomChangeStatusToRefused() - Sending message to Agent [%s] ", output.toString() ));
				
			HandleAgentsMessages.sendMessageToAgent(this.getTenantId(), this.getId(), output.toString());
			
		} catch (Exception e){
			LogUtil.logException(e,"EXCEPTION: freedomChangeStatus: " + e.getMessage());			
		}
	}
	
	/**
	 * Loads the groups from Agents on first use and caches them. If the load returns null, the
	 * next call tries again.
	 */
	public JSONArray getGroups(){
		if (this.groupsJSONArray==null){
			this.groupsJSONArray=Agents.getGroups(this);
		}
		return this.groupsJSONArray;
	}

	/**
	 * Replaces the cache directly; passing null makes the next getGroups reload.
	 */
	public void setGroups(JSONArray groups){
		this.groupsJSONArray=groups;
	}
	
	/**
	 * Updates the in-memory login status first, then persists the whole agent through Agents and
	 * returns that result.
	 */
	public boolean saveLoginStatus(Long loginValue){
		this.setLoginStatus(loginValue);
		return Agents.saveLoginStatus(this);
	}
	
	/*
	 *getAuthorInformation()
	 *<summary>Queues a request to load the author's social profile data for the item.</summary> 
	 */
	public void getAuthorInformation(String authorId, String URL, Long profileId, String itemId){
		try{
			LogUtil.logDebug(String.format("Agent[%s]:  GetAuthorInformation  [%s]", this.email, URL));	
			// Routes on the URL text. Twitter and Facebook queue a request to load the author's
			// social data, while LinkedIn, Google+ and unknown sources do nothing. Any exception,
			// including one from a null URL, is logged.
			switch(this.getSourceFromURL(URL)) {
				case ITEM_SOURCE_TWITTER:{
					// A URL with no recognisable handle stops here without queuing anything.
					String myhandle = TwitterAccount.getTwitterHandle(URL);
					if ( myhandle == null){
						LogUtil.logError(String.format("Agent[%s]: Twitter getAuthorInformation NO HANDLE available from URL[%s]" , this.email, URL));	

						return;
					}
					
					// Twitter needs both the access token and its secret from the profile; a
					// missing pair stops the request.
					OAuthAccessInformation info=TwitterAccount.loadAccessTokenFromProfile(this.getTenantId(), profileId);
					if (info==null){
						LogUtil.logError(String.format("Agent[%s]: Twitter getAuthorInformation accesstoken is not set on profile[%s]" , this.email, profileId.toString()));	
						return;
					}
					LogUtil.logDebug(String.format("Agent[%s]: Twitter getAuthorInformation sending request to thread [%s]" , this.email, myhandle));
					AssociationRequest request=new AssociationRequest();
					request.setAuthorId(authorId);
					request.setTenantId(this.getTenantId());
					request.setProfileId(profileId);
					request.setItemId(itemId);
					request.setAuthorHandle(myhandle);
					request.setAccessToken(info.getAccessToken());	
					request.setAccessTokenSecrect(info.getAccessTokenSecret());	
					request.setType(AssociationRequest.TYPE_LOAD_TWITTER_DATA);
					// Queued for SocialRelationsThread to run later, so the author data arrives
					// after this method returns.
					SocialRelationsThread.getInstance().putRequest(request);
				}
				break;
				case ITEM_SOURCE_FACEBOOK:{
					// Facebook needs only one access token from the profile.
					String myhandle = FacebookAccount.getHandleIDFromURL(URL);
					if (myhandle==null){
						LogUtil.logError(String.format("Agent[%s]: Facebook getAuthorInformation NO HANDLE available from URL[%s]" , this.email, URL));	
						return;
					}
					
					String token=FacebookAccount.getAccessTokenFromProfile(this.getTenantId(), profileId);
					if (token==null){
						LogUtil.logError(String.format("Agent[%s]: Facebook getAuthorInformation accesstoken is not set on profile[%s]" , this.email, profileId.toString()));	
						return;
					}
					
					LogUtil.logDebug(String.format("Agent[%s]: Facebook getAuthorInformation sending request to thread" , this.email));
					AssociationRequest request=new AssociationRequest();
					request.setAuthorId(authorId);
					request.setTenantId(this.getTenantId());
					request.setProfileId(profileId);
					request.setItemId(itemId);
					request.setAuthorHandle(myhandle);
					request.setAccessToken(token);		
					request.setType(AssociationRequest.TYPE_LOAD_FACEBOOK_DATA);
					SocialRelationsThread.getInstance().putRequest(request);
				}
				break;
				
				case ITEM_SOURCE_LINKEDIN:
					
				break;
				case ITEM_SOURCE_GOOGLEPLUS:
					
				break;
				
			} 
		} catch (Exception e){
			LogUtil.logException(e,"EXCEPTION:getAuthorInformation: " + e.getMessage());			
		}
	}
	
	private int getSourceFromURL(String URL){
		if (URL.toLowerCase().contains("twitter.com")){
			return ITEM_SOURCE_TWITTER;
		}else if (URL.toLowerCase().contains("facebook.com")){
			return ITEM_SOURCE_FACEBOOK;
		}else{
			return ITEM_SOURCE_UNKNOWN;
		}
	}
	
	/**
	 * Picks the users to total: a negative group id means all groups the agent belongs to, and any
	 * other value means that single group. SupervisorGroupTotals then builds the totals. groudId
	 * must be non-null, since it is unboxed and printed.
	 */
	public JSONArray getAgentSupervisorTotals(Long groudId){
		SupervisorGroupTotals totals=new SupervisorGroupTotals();
		String userList;
		if (groudId<0){
			String groupIds = Tenants.getListOfUserGroupAsParam(this.getTenantId(), this.getId());
			userList = Tenants.getGroupUsersFromMultipleGroups(this.getTenantId(), groupIds);
		}else{
			userList = Tenants.getGroupUsers(this.getTenantId(), groudId);
		}

		JSONArray supervisoTotals = totals.getSupervisorTotals(this.getTenantId(), groudId, userList);
		LogUtil.logDebug(String.format("getAgentSupervisorTotals:: for group[%s] results [%s]", groudId.toString(), supervisoTotals.toString()));
		return supervisoTotals;
	}
	
	/**
	 * Links the item to the topic even when creating the topic fails, and returns only the
	 * creation result.
	 */
	public boolean createNewTopic(String owner, String topic, String itemId){
		boolean res;
		res = TopicManager.createTopic(this.getEmail(), this.getTenantId(), owner, topic);
		TopicManager.updateItemWithTopic( this.getTenantId(), this.getEmail(), itemId, topic);
		return res;
	}
	
	/**
	 * Queues an update-incident request for items whose id starts with "RN-", using this agent's
	 * rn* endpoint and credentials. When the caller gives no social item id, it is looked up in
	 * the database. The external user id must parse as a long; a non-numeric or null value throws,
	 * the exception is logged and nothing is queued.
	 */
	public void assignItemToRightNowServer(String interactionId,String socialItemId){
		try{
			LogUtil.logDebug(String.format("agent::assignItemToRightNowServer itemId[%s] rnEndPoint[%s] socialItemId[%s]", interactionId,this.rnEndPoint, socialItemId));
			
			// Ids without the "RN-" prefix, and null ids, are ignored without any log beyond
			// debug.
			if (interactionId==null || !interactionId.startsWith("RN-")){
				LogUtil.logDebug("agent::assignItemToRightNowServer NOT a Right Now Item");
				return;
			}
			
			// Null and empty ids both trigger the database lookup, and an empty result still stops
			// the request.
			if (socialItemId==null || socialItemId.isEmpty()){
				LogUtil.logDebug("agent::assignItemToRightNowServer wrong socialItemId. Try to get it from Database");
				socialItemId = Utilities.getSocialItemId(this.tenantId, interactionId);
				if (socialItemId==null || socialItemId.isEmpty()){
					LogUtil.logDebug("agent::assignItemToRightNowServer wrong socialItemId in DB as well. Interaction will not be assigned.");
					return;
				}
			}
			RightnowOperationRequest request=new RightnowOperationRequest();

			LogUtil.logDebug("agent::assignItemToRightNowServer RightnowOperationRequest created. socialItemId: " + socialItemId);

			request.setType(RightnowOperationRequest.TYPE_UPDATE_INCIDENT);
			request.setSocialItemId(socialItemId);
			request.setRnUsername(this.rnUsername);
			request.setRnPassword(this.rnPassword);
			request.setRnEndPoint(this.rnEndPoint);
			request.setRightNowId(Long.parseLong(this.externalUserId));

			// The request is only queued here; the log below reports queuing, not a completed
			// update.
			RightnowOperationThread.getInstance().putRequest(request);

			LogUtil.logDebug(String.format("agent::assignItemToRightNowServer Update Incident queued"));
			
		}catch (Exception e){
			LogUtil.logException(e,"EXCEPTION:: agent::assignItemToRightNowServer: " + e.getMessage());
		}
	}
	
	/**
	 * Same checks and credentials as assignItemToRightNowServer, but the social item id always
	 * comes from the database, and the request type sends the incident back to its queue.
	 */
	public void sendIncidentBackToQueueRightNowServer(String interactionId){
		try{
			LogUtil.logDebug(String.format("agent::sendIncidentBackToQueueRightNowServer itemId[%s] rnEndPoint[%s]", interactionId,this.rnEndPoint));
			
			if (interactionId==null || !interactionId.startsWith("RN-")){
				LogUtil.logDebug("agent::sendIncidentBackToQueueRightNowServer NOT a Right Now Item");
				return;
			}
			
			//get socialItemId from database
			String socialItemId;
			socialItemId = Utilities.getSocialItemId(this.tenantId, interactionId);
			if (socialItemId==null || socialItemId.isEmpty()){
				LogUtil.logDebug("agent::sendIncidentBackToQueueRightNowServer unable to get socialItemId");
				return;
			}

			RightnowOperationRequest request=new RightnowOperationRequest();

			LogUtil.logDebug("agent::sendIncidentBackToQueueRightNowServer RightnowOperationRequest created. socialItemId: " + socialItemId);

			request.setType(RightnowOperationRequest.TYPE_SEND_INCIDENT_BACK_TO_QUEUE);
			request.setSocialItemId(socialItemId);
			request.setRnUsername(this.rnUsername);
			request.setRnPassword(this.rnPassword);
			request.setRnEndPoint(this.rnEndPoint);
			request.setRightNowId(Long.parseLong(this.externalUserId));

			RightnowOperationThread.getInstance().putRequest(request);

			// Logged once the request is queued; the operation itself runs later on the thread.
			LogUtil.logDebug("agent::sendIncidentBackToQueueRightNowServer Update Incident Successful");

		}catch (Exception e){
			LogUtil.logException(e,"EXCEPTION:: agent::sendIncidentBackToQueueRightNowServer: " + e.getMessage());
		}
	}
	
	
	public boolean isBusyOnCall() {
		return busyOnCall;
	}
	public void setBusyOnCall(boolean busyOnCall) {
		this.busyOnCall = busyOnCall;
	}
	
	/**
	 * Reads this agent's user row and returns true when the channel for mediaType is enabled with
	 * a positive limit. Chat, email and social need the enabled flag as well, while the others
	 * need only a limit. Social matches only when mediaType is exactly 1, not any value below 1000
	 * as elsewhere in this class. Errors and missing rows return false.
	 */
	public boolean isMediaEnabled(int mediaType){
		LogUtil.logDebug(String.format("Agent[%s] isMediaEnabled[%s]: isMediaEnabled", this.email, mediaType));
		
		String driverName = "com.mysql.jdbc.Driver";
		String query="";

		try {
			// A missing driver class returns false before any connection is opened.
			Class.forName(driverName);
		} catch (ClassNotFoundException e1) {
			LogUtil.logException(e1, String.format("Agent[%s]: isMediaEnabled - EXCEPTION drive name" , this.email));
			return false;
		}  

		try{
			ODBCAccess odbcLayer= TenantAccessManager.getInstance().getODBCAccess(this.tenantId, TenantAccessManager.READ_CONNECTION);
			if (odbcLayer==null)return false;               
			try{
				query = " SELECT chatEnabled, maxChat, emailEnabled, maxEmail, socialEnabled, maxSocial, maxOnlineWorkitem, maxOfflineWorkitem, maxCase, maxSMS "
						+ "FROM users WHERE tenantid = ? AND email LIKE ? AND deletionTime = 0";
				// Matches the email through LIKE and excludes deleted users.
				odbcLayer.CreatePrepareStatement(query);
				odbcLayer.SetField(1, this.tenantId);
				odbcLayer.SetField(2, this.email);
				ResultSet rs = odbcLayer.Select();
					LogUtil.logDebug(String.format("Agent[%s]: isMediaEnabled Query[%s]", this.email, query));
				// Only the first row counts, and each test returns as soon as its channel matches.
				if (rs.next()){
					if ( (mediaType == GlobalVars.MEDIA_CHAT) && (rs.getLong("chatEnabled") > 0) && (rs.getLong("maxChat") > 0) ){
						LogUtil.logDebug(" CHAT enabled");
						return true;
					}
					if ( (mediaType == GlobalVars.MEDIA_EMAIL) && (rs.getLong("emailEnabled") > 0) && (rs.getLong("maxEmail") > 0) ){
						LogUtil.logDebug(" EMAIL enabled");
						return true;
					}
					if ( (mediaType == 1) && (rs.getLong("socialEnabled") > 0) && (rs.getLong("maxSocial") > 0) ){
						LogUtil.logDebug(" SOCIAL enabled");
						return true;
					}
					if ( (mediaType == 3000) && (rs.getLong("maxOnlineWorkitem") > 0)  ){
						LogUtil.logDebug(" OnlineWorkitem enabled");
						return true;
					}
					if ( (mediaType == 4000) && (rs.getLong("maxOfflineWorkitem") > 0)  ){
						LogUtil.logDebug(" OfflineWorkitem enabled");
						return true;
					}
					if ( (mediaType == 5000) && (rs.getLong("maxCase") > 0)  ){
						LogUtil.logDebug(" Case enabled");
						return true;
					}
					if ( (mediaType == 6000) && (rs.getLong("maxSMS") > 0)  ){
						LogUtil.logDebug(" SMS enabled");
						return true;
					}
				}
			} catch (SQLException ex) {
				LogUtil.logException(ex, String.format("Agent[%s]: isMediaEnabled - select" , this.email));	
			} finally{
				odbcLayer.Disconnect();
			}
		}catch(Exception e){
			LogUtil.logException(e, String.format("Agent[%s]: isMediaEnabled - EXCEPTION" , this.email));	
		}		
		// Also reached after a caught exception, so this log line does not distinguish errors from
		// disabled channels.
		LogUtil.logDebug(" MEDIATYPE NOT enabled OR MAX interactions = 0");
		return false;
	}
	
	/**
	 * Same checks as isMediaEnabled, but for any agent given by tenant and user id, matched by id,
	 * not email. No instance field is read.
	 */
	public boolean isMediaEnabledById(long tenantId, int mediaType, long agentId){
		LogUtil.logDebug(String.format("AgentID[%s] isMediaEnabledById[%s]", agentId, mediaType));
		
		String driverName = "com.mysql.jdbc.Driver";
		String query="";

		try {
			Class.forName(driverName);
		} catch (ClassNotFoundException e1) {
			LogUtil.logException(e1, String.format("AgentID[%s]: isMediaEnabled - EXCEPTION drive name" , agentId));
			return false;
		}

		try{
			ODBCAccess odbcLayer= TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
			if (odbcLayer==null)return false;               
			try{
				query = " SELECT chatEnabled, maxChat, emailEnabled, maxEmail, socialEnabled, maxSocial, maxOnlineWorkitem, maxOfflineWorkitem, maxCase, maxSMS "
						+ "FROM users WHERE tenantid = ? AND id = ? AND deletionTime = 0";
				// Binds the tenant and agent id; deleted users are excluded as in isMediaEnabled.
				odbcLayer.CreatePrepareStatement(query);
				odbcLayer.SetField(1, tenantId);
				odbcLayer.SetField(2, agentId);
				ResultSet rs = odbcLayer.Select();
					LogUtil.logDebug(String.format("AgentID[%s]: isMediaEnabled Query[%s]", agentId, query));
				if (rs.next()){
					if ( (mediaType == GlobalVars.MEDIA_CHAT) && (rs.getLong("chatEnabled") > 0) && (rs.getLong("maxChat") > 0) ){
						LogUtil.logDebug(" CHAT enabled");
						return true;
					}
					if ( (mediaType == GlobalVars.MEDIA_EMAIL) && (rs.getLong("emailEnabled") > 0) && (rs.getLong("maxEmail") > 0) ){
						LogUtil.logDebug(" EMAIL enabled");
						return true;
					}
					if ( (mediaType == 1) && (rs.getLong("socialEnabled") > 0) && (rs.getLong("maxSocial") > 0) ){
						LogUtil.logDebug(" SOCIAL enabled");
						return true;
					}
					if ( (mediaType == 3000) && (rs.getLong("maxOnlineWorkitem") > 0)  ){
						LogUtil.logDebug(" OnlineWorkitem enabled");
						return true;
					}
					if ( (mediaType == 4000) && (rs.getLong("maxOfflineWorkitem") > 0)  ){
						LogUtil.logDebug(" OfflineWorkitem enabled");
						return true;
					}
					if ( (mediaType == 5000) && (rs.getLong("maxCase") > 0)  ){
						LogUtil.logDebug(" Case enabled");
						return true;
					}
					if ( (mediaType == 6000) && (rs.getLong("maxSMS") > 0)  ){
						LogUtil.logDebug(" SMS enabled");
						return true;
					}
				}
			} catch (SQLException ex) {
				LogUtil.logException(ex, String.format("AgentID[%s]: isMediaEnabled - EXCEPTION select" , agentId));
			} finally{
				odbcLayer.Disconnect();
			}
		}catch(Exception e){
			LogUtil.logException(e, String.format("Agent[%s]: isMediaEnabled - EXCEPTION select" , agentId));
		}
		// Also reached after logged errors, no row, or no matching channel; all of these return
		// false.
		LogUtil.logDebug(" MEDIATYPE NOT enabled OR MAX interactions = 0");
		return false;
	}
}
