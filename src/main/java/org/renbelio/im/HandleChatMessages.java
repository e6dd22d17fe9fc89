/*
 * Routes chat traffic between web chat clients, agents and the routing queue, and keeps the chat's
 * database rows in step. A new chat request either loads an interaction created elsewhere or
 * builds one with createInteraction, saves it and writes its chatitems row. It then tells the
 * client and either hands an assigned chat straight to its agent or queues it through an ACD
 * message and offers it to eligible agents. Client messages, receipts, typing and terminate events
 * are wrapped in a context/payLoad JSON envelope and relayed to the main agent, then to conference
 * users; text messages are also appended to socialitemsdata. The database helpers open a tenant
 * connection per call and disconnect in finally, and the transcript path saves a finished chat to
 * file and can email it.
 */
package org.renbelio.im;

import com.syratec.ac.chat.ChatTranscriptInfo;
import com.syratec.ac.email.EmailInfo;
import com.syratec.ac.email.EmailSender;
import com.syratec.ac.email.MailAccountSendData;
import com.syratec.ac.service.ACServiceHelper;
import com.syratec.ac.service.MessageServiceHelper;
import com.syratec.ac.service.type.Input4VccReportData;
import com.syratec.ac.service.type.OutBoundMessage;
import com.syratec.ac.util.JSONUtil;
import com.syratec.ac.util.LogUtil;
import com.syratec.ac.util.OdbcAccessUtil;
import com.syratec.ac.util.TextUtil;
import com.syratec.ac.util.TranscriptUtil;
import com.syratec.ava.AVASessionManager;
import com.syratec.contact.AuthorManagerEx;
import com.syratec.ivr.IvrProfileManager;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;
import com.sococare.authorManager.SOLRAuthorRequests;
import com.sococare.data.GroupManager;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.renbelio.converters.ClientMessage;
import org.renbelio.converters.ToClientConverter;
import org.renbelio.im.chat.ChatProfileUtil;
import org.renbelio.im.chat.ChatTemplateUtil;
import org.renbelio.im.chat.TranscriptFulldata;
import org.renbelio.im.chat.TranscriptMessageInfo;
import org.renbelio.im.chat.TranscriptProfileInfo;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class has no fields, so the state these methods share lives in
 * the singletons they call (Agents, Messaging, ChatSessionsManager, AVASessionManager) and in the
 * socialitems, socialitemsdata and chatitems rows they read and write.
 */
public class HandleChatMessages {

	/**
	 * Starts a chat from a client request whose body must carry interactionId. The IntrxSvc branch
	 * reuses an interaction that already exists, and the other branch builds, saves and optionally
	 * dispatches a new one. Both then share the tail that notifies the client and routes the chat.
	 * Once interactionId has been read, any exception is logged and answered with a
	 * MSG_CHAT_CLIENT_REQUEST chat error.
	 */
	public static void handleNewChatRequest(Long lvTenantId, String email, String userId, JSONObject header, JSONObject body) {
		Interaction lvInteraction = null;
		ChatMessage lvChatMessage = null;
		ProfileOptions lvProfileOptions = null;
		JSONObject response = null;
		List<Long> lvAgentIds = null;
		Long lvGroupId = 0L;
		// Default queue priority. The IntrxSvc branch replaces it with the stored relevancy, and
		// the other branch replaces it with the body's priority, which also defaults to 2.
		int lvPriority = 2;
		String lvInteractionId = null;
		try{
			LogUtil.logDebug("HandleChatMessages::handleNewChatRequest body: " + body.toString());
			lvInteractionId = body.getString("interactionId");
			
			//if it is an Intrxsvc flow then interaction has already been created on the Intrxservice so fetch it from DB
			if("IntrxSvc".equalsIgnoreCase(JSONUtil.getString(body, "msgSource"))) {
				LogUtil.logDebug("HandleChatMessages::handleNewChatRequest Interaction retrieval for interactionId: "+lvInteractionId);
				// The stored interaction supplies the profile id that loads the profile options,
				// and those options supply the wait message used as the system chat message below.
				lvInteraction = InteractionSearch.getItem(lvTenantId, lvInteractionId, false);
				lvProfileOptions = new ProfileOptions(lvTenantId, Long.valueOf(lvInteraction.getSCCProfileId()));
				lvChatMessage = new ChatMessage(lvInteractionId, UUID.randomUUID().toString(),
						"System Message", 1, lvProfileOptions.getWaitMessage(), 3, lvTenantId, 0L, null, null, null);
				
				// In this branch the group comes only from the body, with 0 when it is absent.
				// There is no profile-group fallback as in the other branch.
				lvGroupId = JSONUtil.getLong(body, "groupId", 0L);
				lvPriority = (int) lvInteraction.getRelevancy();
			} else {
				String lvProfile = body.getString("profileName");
				
				// The profile name is matched without regard to case. The chat is only registered
				// with AVASessionManager: no interaction, database row or queue entry is created.
				// Later client messages and terminates for this id are caught by isAVAChat and
				// handed back to that manager.
				if(lvProfile.equalsIgnoreCase("AVA")){
					LogUtil.logDebug(" THIS IS AN AVA REQUEST");
					AVASessionManager.getInstance().addAVASession(lvInteractionId);
					return;
				}
				
				// A null id means the named profile is not known for this tenant. The client gets
				// an error, and nothing is created.
				Long lvProfileId = Profiles.getProfileId(lvTenantId, lvProfile);
				if (lvProfileId == null) {
					LogUtil.logError("HandleChatMessages::handleNewChatRequest Unknown profile: " + lvProfile);
					sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_REQUEST);
					return;
				}
				
				lvGroupId = JSONUtil.getLong(body, "groupId", 0L);
				lvPriority = JSONUtil.getInt(body, "priority", 2);
				LogUtil.logDebug("HandleChatMessages::handleNewChatRequest Get ProfileID ");
				
				// A positive groupId in the body wins. Zero, a negative value or an absent key
				// (default 0) falls back to the group bound to the profile.
				if (lvGroupId <= 0) {
					lvGroupId = GroupManager.getGroupIdFromProfileId(lvTenantId, lvProfileId);
				}
				LogUtil.logDebug("HandleChatMessages::handleNewChatRequest Get custom Fields ");
				
				if(lvGroupId == null){ //if this is true then we have to return and error that groupId is not configured for this profile
					LogUtil.logError("HandleChatMessages::handleNewChatRequest GroupId not defined for profile");
					sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_REQUEST);
					return;
				}
				
				// Custom fields are optional. When absent, lvFields stays null, which
				// getTitleFromCustomFields and the dispatch helpers treat as an empty list; for
				// example, the title becomes "".
				JSONArray lvCustomFields = JSONUtil.getJSONArray(body, "customFields");
				List<CustomField> lvFields = null;
				if(lvCustomFields!=null) {
					lvFields = CustomField.parseFields(lvCustomFields);
				}
				LogUtil.logDebug("HandleChatMessages::handleNewChatRequest Get Author ");
				// getJSONObject throws when the body has no author object, which lands in the
				// catch below and sends a chat error. A parse that returns null is replaced by a
				// placeholder author with a random id and "Unknown" names.
				ChatAuthor lvChatAuthor = ChatAuthor.parseAuthor(lvTenantId.toString(), body.getJSONObject("author"));
				
				if (lvChatAuthor!=null) {
					LogUtil.logDebug("HandleChatMessages::handleNewChatRequest lvChatAuthor NOT NULL");
				} else {
					LogUtil.logDebug("HandleChatMessages::handleNewChatRequest lvChatAuthor NULL");
					lvChatAuthor = new ChatAuthor(String.valueOf(lvTenantId), UUID.randomUUID().toString(),
							"Unknown", "Unknown", "Unknown", 
							"", "Unknown", "");
				}
					
				lvProfileOptions = new ProfileOptions(lvTenantId, lvProfileId);		
	
				// When the profile is enabled for the interaction service, the new interaction
				// starts with workedById -3000 instead of 0. Neither value is above 1, so the
				// assignment check further down never treats such a chat as held by an agent.
				boolean lvIntrxSvcIvrProfile = IvrProfileManager.getInstance().isIvrProfileEnabled4Chat(lvTenantId, lvProfileId);
				Long lvWorkdedById = lvIntrxSvcIvrProfile ? -3000L : 0L;
			
				//now create interaction for this above parsed info
				lvInteraction = HandleChatMessages.createInteraction(lvTenantId, lvInteractionId,
						lvProfileId, lvGroupId, 
						getTitleFromCustomFields(lvFields), lvChatAuthor.getName(), lvCustomFields,
						lvChatAuthor.getFirstname(),
						lvChatAuthor.getLastname(),
						lvChatAuthor.getEmail(),
						lvChatAuthor.getLocation(),
						AuthorAccount.ACCOUNT_CHAT,
						GlobalVars.MEDIA_CHAT,
						lvProfileOptions, lvWorkdedById, 0, null, lvPriority, false);
				
				LogUtil.logDebug("HandleChatMessages::handleNewChatRequest Interaction created for interactionId: "+lvInteractionId);
			
				String lvWaitMsg = lvProfileOptions.getWaitMessage();
				lvChatMessage = new ChatMessage(lvInteractionId, UUID.randomUUID().toString(),
						"System Message", 1, lvProfileOptions.getWaitMessage(), 3, lvTenantId, 0L, null, null, null);
				LogUtil.logDebug("HandleChatMessages::handleNewChatRequest ChatMessage created ");
				
				// previewChat and proactiveChat default to 0, analyticsProvider defaults to 1 and
				// initialVideo defaults to 0 when the keys are missing.
				int previewChat = JSONUtil.getInt(body, "previewChat", 0);
				int proactiveChat = JSONUtil.getInt(body, "proactiveChat", 0);
				int AIProvider = JSONUtil.getInt(body, "analyticsProvider", 1);
								
				int initialVideo = JSONUtil.getInt(body, "initialVideo", 0);
				
				lvInteraction.setPreviewChat(previewChat);
				lvInteraction.setAnalyticsProvider(AIProvider);
				
				// Preview takes precedence over proactive. For example, previewChat 1 with
				// proactiveChat 1 gives submedia 3, previewChat 0 with proactiveChat 1 gives 2,
				// and both 0 give 1.
				lvInteraction.setSubmediaType(previewChat == 1 ? 3 : (proactiveChat == 1 ? 2 : 1));
				lvInteraction.setInitialVideo(initialVideo);
				lvInteraction.setGroupId(lvGroupId);
				
				// The wait message becomes the stored content only for non-preview chats and only
				// when the profile defines one. Otherwise the content left by createInteraction
				// stays as it was.
				if(previewChat == 0){
					//TODO: check if itemContentData needs to be null !!!!
					if (!Utilities.isEmpty(lvWaitMsg)) {
						lvInteraction.setItemContentData(lvChatMessage.toJSON());
					}
				}
				
				//Remove the Sightcall system messages from itemContentData
				if(lvInteraction.getItemContentData() != null) {
					TextUtil textUtil = new TextUtil();
					try {
						lvInteraction.setItemContentData(textUtil.filterOutSightcallMessages(lvInteraction.getItemContentData()));
						LogUtil.logDebug("HandleChatMessages:: SUPPOSEDLY WE'VE FILTERED OUT THE TEXT. 1");
					} catch (Exception e) {
						LogUtil.logException(e, "HandleChatMessages::handleNewChatRequest EXCEPTION while trying to filter out Sightcall's system messages. ");
					}
				}
								
				// The created event carries campaign and skill ids converted from the
				// interaction's profile and group ids by IDConvertor, and it is sent before the
				// interaction is saved.
				KafkaEventGenerator.getInstance().sendInteractionCreatedEvent(lvTenantId, lvInteraction.getId(), 
						lvInteraction.getMediaTypeString(), 
						IDConvertor.getInstance().getVCCCampaignId(lvTenantId, Long.valueOf(lvInteraction.getSCCProfileId())),
						IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvInteraction.getGroupId()),
						lvInteraction.getmAuthor());
				
				// The interaction is saved before the chatitems row is written. The row starts
				// with wasTerminated 0 and an empty user-name array, and isChatAlreadyTerminated
				// and the later chatitems updates rely on it.
				Interaction.saveItem(lvInteraction);
				insertChatSpecificData(lvTenantId, lvInteractionId, 0, new JSONArray());
	
				// A successful dispatch ends handling here: the interaction service takes the
				// chat, so no client message or queue entry is sent. On failure, only the database
				// row's workedById is reset to 0. The in-memory value stays -3000, which still
				// routes the chat to the ACD below.
				if(lvIntrxSvcIvrProfile) {
					boolean lvRes = dispatchNewChat2IntrxSvc(lvInteraction, lvProfile, lvChatAuthor, lvFields, lvProfileOptions);
					if(lvRes) {
						LogUtil.logDebug(String.format("HandleChatMessages::handleNewChatRequest Interaction dispatched successfully for tenantId[%s] interactionId[%s]", 
							lvTenantId, lvInteractionId));
						return;
					}
					
					//if chat dispatch failed then assign this chat to no agent.
					setDefaultWorkedById(lvTenantId, lvInteractionId);
				}
			}
			//send client message to inform about interaction creation
			JSONObject lvMessage = new JSONObject();
			// Shared tail for both branches. The client is told about the chat first, with the
			// profile id converted to a JSON string, and only then is the chat assigned or queued.
			ClientMessage lvClientMessage = ToClientConverter.chatClient(lvInteractionId, lvChatMessage, 
					Utilities.convertToJSONString(lvProfileOptions.getProfileId()));
			lvMessage.put("context", HandleAgentsMessages.getHeader(lvTenantId, HandleAgentsMessages.CHAT_CLIENT_EVENTS, MessageTypes.MSG_CHAT_CLIENT_REQUEST, lvInteractionId, "", false, 1, lvInteractionId));
			lvMessage.put("payLoad", lvClientMessage.toJSON());
			HandleAgentsMessages.sendMessageToChatClient(lvTenantId, lvInteractionId, lvMessage.toString());
			
			//if chat is assigned to an agent then send an agent specific message and return
			if(lvInteraction.getWorkedById() > 1) {
				HandleAgentsMessages.sendAssignedInteractionToAgent(lvTenantId, lvInteraction, lvInteraction.getWorkedById(), "");
				return;
			}
			
			// On the IntrxSvc branch, this replaces the stored group with the body's groupId,
			// which is 0 when the body has none. The ACD item and events below use this value.
			lvInteraction.setGroupId(lvGroupId);
			
			// The ACD item carries the published time (epoch seconds from createInteraction), the
			// group, the profile, the priority and the submedia type. It always starts in
			// STATUS_NEW.
			ACDItem lvItem = new ACDItem(lvInteractionId, Long.valueOf(lvInteraction.getDatePublished()), ACDItem.MEDIA_TYPE_CHAT, lvInteraction.getGroupId(), ACDItem.STATUS_NEW, lvInteractionId, lvProfileOptions.getProfileId(), lvPriority, lvInteraction.getSubmediaType());
			LogUtil.logDebug(String.format("HandleChatMessages::handleNewChatRequest Sending to ACD for tenantId[%s] chatId[%s] content[%s]", lvTenantId, lvInteractionId, lvItem.toJSON().toString()));
			Messaging.getInstance().sendACDMessage(lvTenantId, lvItem.toJSON().toString());
			
			//SCI event for EnterQueue for Chat
			KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(lvTenantId, lvInteraction.getId(),
					lvInteraction.getMediaTypeString(), 
					IDConvertor.getInstance().getVCCCampaignId(lvTenantId, Long.valueOf(lvInteraction.getSCCProfileId())),
					IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvInteraction.getGroupId()),
					lvInteraction.getRelevancy());
		
			// Get all users for and check vs cherry picking properties
			lvAgentIds = getUsersFromGroup(lvTenantId, lvInteraction.getGroupId());
			lvAgentIds = Agents.getInstance().filterBySetting(lvTenantId, lvAgentIds, lvInteraction);
			//See if there are cherry picking users
			if (lvAgentIds != null) {
				// The start data is set to a one-element JSON array holding the system message,
				// and the interaction is converted before ToClientConverter builds the offer from
				// it.
				lvInteraction.setItemStartData("[" + lvChatMessage.toJSON() + "]");
				lvInteraction.convertToVCC();
				response = new JSONObject();
				ClientMessage lvChatCherryPicking = ToClientConverter.cherryPickItem(lvInteraction);
				// User id 0 in the header because the offer is addressed to many agents, not to
				// one.
				JSONObject context = HandleAgentsMessages.getHeader(lvTenantId, HandleAgentsMessages.INTERACTION_EVENTS, MessageTypes.MSG_OFFER_CHERRY_PICKING_INTERACTION, Long.valueOf(0L), "", false, 1, lvInteractionId);
				response.put("context", context);
				response.put("payLoad", lvChatCherryPicking.toJSON());
				LogUtil.logDebug(String.format("HandleChatMessages::handleNewChatRequest Sending to Cherry Picking users[%d] for tenantId[%s] chatId[%s] context[%s]", lvAgentIds.size(), lvTenantId, lvInteractionId, context));
				Agents.getInstance().sendMessageToCherryPickUsers(lvTenantId, lvAgentIds, response, Agents.MEDIA_TYPE_CHAT);
			}
		} catch(Exception ex){
			LogUtil.logException(ex, String.format("HandleChatMessages::handleNewChatRequest - Exception in handling new chat for tenantId[%s] email[%s] interactionId[%s]", lvTenantId, email, lvInteractionId));
			sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_REQUEST);
		}				
	} 
	
	/**
	 * Posts a new chat to the interaction service as a JSON work item. It returns true only when
	 * the service answers HTTP 200. A missing endpoint, another status code or any exception
	 * during the request gives false, and the caller then queues the chat itself.
	 */
	public static boolean dispatchNewChat2IntrxSvc(Interaction lvInput, String profileName, ChatAuthor channelAuthor, List<CustomField> customFields, ProfileOptions profileOptions) {
		String lvQuestion = getQuestionFromCustomFields(customFields);
		Long tenantId = Long.valueOf(lvInput.getTenantId());
		
		String sccInteractionServiceUrl = StartupProperties.getInstance().getSccInteractionServiceUrl();
		// A configured URL that is blank counts as missing, as does a null one, and the tenant's
		// cluster URL is tried instead.
		if (sccInteractionServiceUrl == null || sccInteractionServiceUrl.trim().isEmpty()) {
			// fall back to the tenant's cluster URL
			sccInteractionServiceUrl = Utilities.getInteractionSvcClusterUrl(tenantId);
		}
		String interactionId = lvInput.getId();
		String orgId = null;
		
		LogUtil.logDebug(String.format("Dispatching chat for tenantId[%s] profile[%s] interactionId[%s] question[%s]...", 
				tenantId, profileName, interactionId, lvQuestion));
		
		// The check repeats after the fallback because the cluster lookup can also give nothing.
		// In that case an exception is built only to be logged, not thrown.
		if (sccInteractionServiceUrl != null && false == sccInteractionServiceUrl.trim().isEmpty()) {
			orgId = String.valueOf(IDConvertor.getInstance().getVCCTenantId(tenantId));
			// With org id 42 and interaction "abc", the path appended to the service URL is
			// /interaction/orgs/42/workitems/abc/new.
			String lvUrl = new StringBuilder(sccInteractionServiceUrl).append("/interaction/orgs/")
					.append(orgId)
					.append("/workitems/")
					.append(interactionId).append("/new").toString();
			JSONObject lvContext = new JSONObject();
			
			try {
				// The sender name joins the non-null name parts. For example, "Ann" and "Lee" give
				// "Ann Lee", and a null first name with last name "Lee" gives " Lee".
				StringBuilder lvMainRecepientBuilder = new StringBuilder();
				if(channelAuthor.getFirstname()!=null) {
					lvMainRecepientBuilder.append(channelAuthor.getFirstname());
				}
				if(channelAuthor.getLastname()!=null){
					lvMainRecepientBuilder.append(" ").append(channelAuthor.getLastname());
				}
				
				String source = "FIVE9_CHAT";
				String chatAccount = "";
				
				// The profile's reply address becomes the main recipient, with an empty string
				// when no profile options are given.
				if (profileOptions!=null) {
					chatAccount = profileOptions.getEmailReplyAddress();
					lvContext.put("mainRecepient", chatAccount);
				} else {
					lvContext.put("mainRecepient", "");
				}
				
				lvContext.put("fromEmail", channelAuthor.getEmail());
				lvContext.put("fromName", lvMainRecepientBuilder.toString());
				lvContext.put("msgSource", "AC");
				lvContext.put("source", source);
				lvContext.put("subject", lvQuestion);
				// Interaction times are kept in epoch seconds, and the service receives
				// milliseconds. For example, a start time of 12 seconds is sent as 12000.
				lvContext.put("startTime", lvInput.getStartTime()*1000L);
				lvContext.put("publishedTime", Long.parseLong(lvInput.getDatePublished())*1000L);
				// Custom fields are sent as a key/value map. When keys repeat, the later field's
				// value wins.
				lvContext.put("customVariables", convertCustomFieldsToMap(customFields));
				
				HttpPost post = new HttpPost(lvUrl);
				post.setEntity(new StringEntity(lvContext.toString(), "UTF-8"));
				post.setHeader("content-type", "application/json");
				
				// Try-with-resources closes both the response and the client, including when the
				// status is not 200.
				try (CloseableHttpClient lvClient = HttpClientBuilder.create().build();
						CloseableHttpResponse lvResponse = lvClient.execute(post)) {
					int statusCode = lvResponse.getStatusLine().getStatusCode();
					boolean ret = statusCode == 200;
					LogUtil.logDebug(String.format("Dispatching chat - %s - for tenantId[%s] interactionId[%s] question[%s] url[%s] statusCode=%d", 
						ret ? "SUCCESSFUL" : "FAILED", tenantId, interactionId, lvQuestion, lvUrl, statusCode));
					
					return ret;
				}
			} catch(Exception e) {
				LogUtil.logException(e, String.format("Exceptiong in dispatching chat for tenantId[%s] profile[%s] interactionId[%s] url[%s]", 
					tenantId, profileName, interactionId, lvUrl));
			}
		} else {
			String errMsg = String.format("No cluster endpoint found for Interaction Service for tenantId[%s] profile[%s] interactionId[%s]", 
				tenantId, profileName, interactionId);
			LogUtil.logException(new RuntimeException(errMsg), errMsg);
		}
		return false;
	}

	
	/**
	 * Relays a chat text from the client. AVA chats go to AVASessionManager and stop there. Other
	 * chats go to the main agent and to the conference users, and then the message is appended to
	 * the stored chat data. If the message parsed before a failure, the error echoes it back to
	 * the client; otherwise a plain chat error is sent.
	 */
	public static void handleNewChatClientMessage(Long lvTenantId, String email, String userId, JSONObject header, JSONObject body) {
		String lvInteractionId = null;
		ChatMessage lvChatMessage = null;
		try{
			LogUtil.logDebug("HandleChatMessages::handleChatClientMessage body: " + body.toString());
			lvInteractionId = body.getString("interactionId");
			
			lvChatMessage = ChatMessage.parseChatMessage(lvTenantId, lvInteractionId, body, 2);
			if(lvChatMessage==null){
				LogUtil.logError("HandleChatMessages::handleChatClientMessage Invalid Message: " + body.toString());
				sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_MESSAGE);
				return;
			}
			
			if(AVASessionManager.getInstance().isAVAChat(lvInteractionId)){
				LogUtil.logDebug(" IS AVA MESSAGE");
				AVASessionManager.getInstance().newQuestionFromClient(lvInteractionId, lvChatMessage);
				return;
			}
			
			// For VCC tenants, delivery uses the SCC user id mapped from the message's main user,
			// while the header keeps the unmapped id. For other tenants the two are the same.
			Long lvSCCMainUserId = lvChatMessage.getMainUserId();
			if(MessagingProxy.getInstance().tenantIsVCC(lvTenantId))
				lvSCCMainUserId = Tenants.getSCCUserId(lvTenantId, lvChatMessage.getMainUserId());

			sendChatMessageToAgent(lvTenantId, lvChatMessage.getMainUserId(), lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_MESSAGE, lvSCCMainUserId);
			sendChatMessageToConferenceUsers(lvTenantId, lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_MESSAGE);
			// The stored data is keyed by the message's getId(), and only the text path calls
			// updateChatData. Receipts and typing events are relayed but not stored.
			updateChatData(lvChatMessage.getTenantId(), lvChatMessage.getId(), lvChatMessage);
		}catch(Exception ex){
			LogUtil.logException(ex, "HandleChatMessages::handleChatClientMessage EXCEPTION");
			if(lvInteractionId!=null && lvChatMessage!=null){
				sendChatMessageErrorToClient(lvTenantId, lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_MESSAGE);
			}else if(lvInteractionId!=null){
				sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_MESSAGE);
			}

		}				
	} 
	
	/**
	 * Same relay as handleNewChatClientMessage for a "message received" notice. There is no AVA
	 * check and no storage; only the message type differs.
	 */
	public static void handleChatClientMessageReceived(Long lvTenantId, String email, String userId, JSONObject header, JSONObject body) {
		String lvInteractionId = null;
		ChatMessage lvChatMessage = null;
		try{
			LogUtil.logDebug("HandleChatMessages::handleChatClientMessageReceived body: " + body.toString());
			lvInteractionId = body.getString("interactionId");
			
			lvChatMessage = ChatMessage.parseChatMessage(lvTenantId, lvInteractionId, body, 2);
			if(lvChatMessage==null){
				LogUtil.logError("HandleChatMessages::handleChatClientMessageReceived Invalid Message: " + body.toString());
				sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_MESSAGE_RECEIVED);
				return;
			}
			
			Long lvSCCMainUserId = lvChatMessage.getMainUserId();
			if(MessagingProxy.getInstance().tenantIsVCC(lvTenantId))
				lvSCCMainUserId = Tenants.getSCCUserId(lvTenantId, lvSCCMainUserId);
			sendChatMessageToAgent(lvTenantId, lvChatMessage.getMainUserId(), lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_MESSAGE_RECEIVED, lvSCCMainUserId);
			sendChatMessageToConferenceUsers(lvTenantId, lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_MESSAGE_RECEIVED);
			
		}catch(Exception ex){
			LogUtil.logException(ex, "HandleChatMessages::handleChatClientMessageReceived EXCEPTION");
			if(lvInteractionId!=null && lvChatMessage!=null){
				sendChatMessageErrorToClient(lvTenantId, lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_MESSAGE_RECEIVED);
			}else if(lvInteractionId!=null){
				sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_MESSAGE_RECEIVED);
			}
		}				
	}
	
	/**
	 * Relays the client's typing indicator to the main agent and to the conference users. It is
	 * not stored and has no AVA check.
	 */
	public static void handleChatClientMessageTyping(Long lvTenantId, String email, String userId, JSONObject header, JSONObject body) {
		String lvInteractionId = null;
		ChatMessage lvChatMessage = null;
		try{
			LogUtil.logDebug("HandleChatMessages::handleChatClientMessageTyping body: " + body.toString());
			lvInteractionId = body.getString("interactionId");
			
			lvChatMessage = ChatMessage.parseChatMessage(lvTenantId, lvInteractionId, body, 2);
			if(lvChatMessage==null){
				LogUtil.logError("HandleChatMessages::handleChatClientMessageTyping Invalid Message: " + body.toString());
				sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_TYPING);
				return;
			}
			
			Long lvSCCMainUserId = lvChatMessage.getMainUserId();
			if(MessagingProxy.getInstance().tenantIsVCC(lvTenantId))
				lvSCCMainUserId = Tenants.getSCCUserId(lvTenantId, lvChatMessage.getMainUserId());

			sendChatMessageToAgent(lvTenantId, lvChatMessage.getMainUserId(), lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_TYPING, lvSCCMainUserId);
			sendChatMessageToConferenceUsers(lvTenantId, lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_TYPING);
			
		}catch(Exception ex){
			LogUtil.logException(ex, "HandleChatMessages::handleChatClientMessageTyping EXCEPTION");
			if(lvInteractionId!=null && lvChatMessage!=null){
				sendChatMessageErrorToClient(lvTenantId, lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_TYPING);
			}else if(lvInteractionId!=null){
				sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_TYPING);
			}
		}				
	} 

	/**
	 * Ends a chat from the client side. The order matters: duplicate terminates are dropped before
	 * any side effect, AVA chats are handed off, the agents are told, and then the chat is closed
	 * as dropped (no agent), as a rejected preview, or as a normal end.
	 */
	public static void handleChatClientMessageTerminate(Long lvTenantId, String email, String userId, JSONObject header, JSONObject body) {
		String lvInteractionId = null;
		ChatMessage lvChatMessage = null;
		try{
			LogUtil.logDebug("HandleChatMessages::handleChatClientMessageTerminate body: " + body.toString());
			lvInteractionId = body.getString("interactionId");
			
			//Ignore a terminate for a chat that is already terminated.
			if(HandleChatMessages.isChatAlreadyTerminated(lvTenantId, lvInteractionId) == true) {
				LogUtil.logDebug(String.format("HandleChatMessages::handleChatClientMessageTerminate lvInteractionId[%s] already terminated", lvInteractionId));
				return;
			}
			
			
			if(AVASessionManager.getInstance().isAVAChat(lvInteractionId)){
				LogUtil.logDebug(" IS AVA MESSAGE");
				AVASessionManager.getInstance().terminate(lvInteractionId);
				return;
			}
			
			lvChatMessage = ChatMessage.parseChatMessage(lvTenantId, lvInteractionId, body, 2);
			if(lvChatMessage==null){
				LogUtil.logError("HandleChatMessages::handleChatClientMessageTerminate Invalid Message: " + body.toString());
				sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_TERMINATE);
				return;
			}
			
			// A chat whose interaction cannot be loaded is left alone, and no error is sent to the
			// client.
			Interaction lvInteraction = InteractionSearch.getItemAlone(lvTenantId, lvInteractionId, false);
			if(lvInteraction == null){
				LogUtil.logDebug(String.format("HandleChatMessages::handleChatClientMessageTerminate: interactionId[%s] not found", lvInteractionId));
				return;
			}
		
			// The agent is taken from the stored interaction, not from the message. The ended
			// event is sent before the branches below, so every terminate that reaches this line
			// emits it.
			Long sccMainUserId = lvInteraction.getWorkedBySCCId();
			KafkaEventGenerator.getInstance().sendInteractionEndedEvent(lvTenantId, lvInteractionId, lvInteraction.getMediaTypeString(), 
					IDConvertor.getInstance().getVCCUserId(lvTenantId, sccMainUserId),
					IDConvertor.getInstance().getVCCCampaignId(lvTenantId, Long.valueOf(lvInteraction.getSCCProfileId())),
					IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvInteraction.getGroupId()));
			
			LogUtil.logDebug("ChatMessage is not null, sccMainUserId is "+sccMainUserId+", interactionId is "+lvInteractionId);
			sendChatMessageToAgent(lvTenantId, lvChatMessage.getMainUserId(), lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_TERMINATE, sccMainUserId);
			
			if (lvChatMessage != null){
				// When the client's message names no conference users, the session manager's list
				// for this chat is used, so that conference agents also receive the terminate.
				if(lvChatMessage.getUserIds() == null || lvChatMessage.getUserIds().length() <= 0) {
					List<Integer> lvUserIds = ChatSessionsManager.getInstance().getInteractionListOfUsers(lvTenantId, lvInteractionId);
					if(lvUserIds.size()>0){
						lvChatMessage.setUserIds(lvUserIds);
					}
				}
			}
			
			sendChatMessageToConferenceUsers(lvTenantId, lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_TERMINATE);
			// A missing or unreadable profileId is ignored, and -1 is then passed to the client
			// terminate messages. For VCC tenants the id is mapped to the SCC profile id.
			Long profiId = -1L;
			try {
				profiId = Utilities.getLongFromJSON(body, "profileId");
				
				if(MessagingProxy.getInstance().tenantIsVCC(lvTenantId))
					profiId = Tenants.getSCCProfileId(lvTenantId, profiId);
				
			} catch(Exception ex) {}
			
			// Preview offer states 2 and 3 count as a preview in progress. isPreview feeds the
			// second branch below.
			boolean isPreview = false; //preview offer states 2 and 3
			Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, sccMainUserId);
			if(lvInteraction.getPreviewOffer() == 2|| lvInteraction.getPreviewOffer() == 3){
				isPreview = true;
			}
			
			// terminate happens before preview accept
			
			if(lvAgent == null){
				LogUtil.logDebug("Agent is null, No agent is assigned to this intearction. Remove this interaction for cherry picking and the ACD");			
				HandleAgentsMessages.sendInteractionTerminateToACD(lvTenantId, lvInteractionId, GlobalVars.MEDIA_CHAT);

				HandleAgentsMessages.sendTerminateInteractionToAll(lvTenantId, -1L, "", lvInteractionId, -1L);
				HandleAgentsMessages.sendNoAgentChatTerminateToChatClient(lvTenantId, profiId, lvInteractionId, 2);				
				ChatSessionsManager.getInstance().removeFirstResponseFlag(lvInteractionId);
				DispositionHandler.setDisposition(lvTenantId, lvInteractionId, DispositionHandler.DISPOSITION_DROPPED, 1);
				
				if(MessagingProxy.getInstance().tenantIsVCC(lvTenantId)){
					Input4VccReportData reportData = new Input4VccReportData();
					reportData.tenantName = Tenants.getTenantName(lvTenantId);
					reportData.tenantId = lvTenantId;
					reportData.itemId = lvInteractionId;
					reportData.toEmail = "";
					reportData.bNewEmail = false;
					
					ACServiceHelper.executeVccRpt((Five9DataManager.getInstance()),reportData);
				}
								
				KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(lvTenantId, lvInteraction.getId(),
					lvInteraction.getMediaTypeString(), 
					IDConvertor.getInstance().getVCCCampaignId(lvTenantId, Long.valueOf(lvInteraction.getSCCProfileId())),
					IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvInteraction.getGroupId()));
				
				KafkaEventGenerator.getInstance().sendInteractionAbandonedEvent(lvTenantId, lvInteraction.getId(),
					lvInteraction.getMediaTypeString(), 
					IDConvertor.getInstance().getVCCCampaignId(lvTenantId, Long.valueOf(lvInteraction.getSCCProfileId())),
					IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvInteraction.getGroupId()));
				
				KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(lvTenantId, DispositionHandler.DISPOSITION_DROPPED, lvInteractionId, lvInteraction.getMediaTypeString(),
					null,
					IDConvertor.getInstance().getVCCCampaignId(lvTenantId, Long.valueOf(lvInteraction.getSCCProfileId())),
					IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvInteraction.getGroupId()));
				
				return;
			}
			// terminate happens after preview accept, but before preview reject
			else if (lvInteraction.getPreviewChat() == 1 &&(lvInteraction.getPreviewEngaged()==0 || !isPreview)) {
				lvAgent.setDisposition(lvInteractionId,DispositionHandler.DISPOSITION_PREVIEW_CHAT_REJECTED, 1, GlobalVars.MEDIA_CHAT);
				HandleAgentsMessages.sendTerminateInteractionToAll(lvTenantId, lvAgent.getId(), lvAgent.getEmail(), lvInteractionId, DispositionHandler.DISPOSITION_PREVIEW_CHAT_REJECTED);							
				lvAgent.removeCount(GlobalVars.MEDIA_CHAT);
				Agents.getInstance().updateCurrentStatusOfAgent(lvAgent);
				
				KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(lvTenantId, DispositionHandler.DISPOSITION_PREVIEW_CHAT_REJECTED, lvInteractionId, lvInteraction.getMediaTypeString(),
					IDConvertor.getInstance().getVCCUserId(lvTenantId, lvAgent.getId()),
					IDConvertor.getInstance().getVCCCampaignId(lvTenantId, Long.valueOf(lvInteraction.getSCCProfileId())),
					IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvInteraction.getGroupId()));
				return;
			} else {
				// regular or after preview terminate is after preview reject, will change status in sendChatTerminateToChatClient
				updateChatSocialItems(lvTenantId, lvInteractionId);
			}
						
			//in any case finish this chat 
			if(lvAgent != null){
				HandleAgentsMessages.sendChatTerminateToChatClient(lvTenantId, profiId, lvInteractionId, lvAgent,
						2);
				ConnectorProcessor.processConnectors4TerminatedChat(lvTenantId, lvAgent, lvInteractionId, null);
			}
			
		}catch(Exception ex){
			LogUtil.logException(ex, "HandleChatMessages::handleChatClientMessageTerminate EXCEPTION");
			if(lvInteractionId!=null && lvChatMessage!=null){
				sendChatMessageErrorToClient(lvTenantId, lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_TERMINATE);
			}else if(lvInteractionId!=null){
				sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_TERMINATE);
			}
		}				
	}	
	
	/**
	 * Forwards one chat event to each conference user named in the message, once per user and
	 * skipping the main user. For example, user ids [5, 7, 5] with main user 7 send once, to user
	 * 5. Any exception is swallowed, so a failure can leave some users unsent without notice.
	 */
	public static void sendChatMessageToConferenceUsers(Long lvTenantId, String lvInteractionId, ChatMessage lvChatMessage, int lvMessageId){
		try{
			if(lvChatMessage == null || lvChatMessage.getUserIds() == null || lvChatMessage.getUserIds().length() <= 0)
				return;
			
			// The map is used only as a set of ids already sent. For VCC tenants it holds mapped
			// SCC ids, so two ids that map to the same SCC user get one message.
			HashMap<Long, Long> lvAddedIds = new HashMap<Long, Long>(); 
			Long lvSCCUserId = -1L;

			if(MessagingProxy.getInstance().tenantIsVCC(lvTenantId)) {
				for(int i=0; i< lvChatMessage.getUserIds().length(); i++){
					Long lvUserId = Utilities.getLongFromJSON(lvChatMessage.getUserIds(), i);
					lvSCCUserId = Tenants.getSCCUserId(lvTenantId, lvUserId);
					
					if(lvAddedIds.containsKey(lvSCCUserId))
						continue;
					
					if(lvChatMessage.getMainUserId() != null && lvUserId !=null && lvChatMessage.getMainUserId().longValue() == lvUserId.longValue())
						continue;
					
					lvAddedIds.put(lvSCCUserId, lvSCCUserId);
					sendChatMessageToAgent(lvTenantId, lvUserId, lvInteractionId, lvChatMessage, lvMessageId, lvSCCUserId);
				} 
			} else {
				Long lvUserId = -1L;
				for(int i=0; i< lvChatMessage.getUserIds().length(); i++){
					lvUserId = Utilities.getLongFromJSON(lvChatMessage.getUserIds(), i);
					if(lvAddedIds.containsKey(lvUserId))
						continue;
					
					if(lvChatMessage.getMainUserId() != null && lvUserId !=null && lvChatMessage.getMainUserId().longValue() == lvUserId.longValue())
						continue;
					lvAddedIds.put(lvUserId, lvUserId);
					sendChatMessageToAgent(lvTenantId, lvUserId, lvInteractionId, lvChatMessage, lvMessageId, lvUserId);
				}
			}
			
		}catch (Exception ex){
			
		}
	}
		
	/**
	 * Sends the client an error that echoes the failed message. The header uses AGENT_EVENTS with
	 * flag 0, while sendChatError uses CHAT_CLIENT_EVENTS. A failure to send is swallowed.
	 */
	private static void sendChatMessageErrorToClient(Long lvTenantId, String lvInteractionId, ChatMessage lvMessage, 
			int lvMessageId){
		try{
			if(lvInteractionId==null) return;
			
			JSONObject response = new JSONObject();
			ClientMessage lvClientMessage = ToClientConverter
					.chatError(lvMessageId, lvInteractionId, lvMessage, null, null, null);
		
			JSONObject lvContext = HandleAgentsMessages.getHeader(lvTenantId, HandleAgentsMessages.AGENT_EVENTS, 
					lvMessageId, lvInteractionId, "", false, 0, lvInteractionId);
			response.put("context", lvContext);
			response.put("payLoad", lvClientMessage.toJSON());
			
			HandleAgentsMessages.sendMessageToChatClient(lvTenantId, lvInteractionId, response.toString());
		}catch (Exception ex){
			
		}
	}

	/**
	 * Wraps one chat event for one agent. The header names lvUserId, and delivery goes to
	 * lvSCCUserId; callers pass the mapped id for VCC tenants. Any exception is swallowed.
	 */
	public static void sendChatMessageToAgent(Long lvTenantId, Long lvUserId, String lvInteractionId,
			ChatMessage lvMessage, int lvMessageId, Long lvSCCUserId) {
		try {
			if (lvInteractionId == null)
				return;

			JSONObject response = new JSONObject();
			ClientMessage lvClientMessage = ToClientConverter
					.chat(lvMessageId, lvInteractionId, lvMessage, null);
			JSONObject lvContext = HandleAgentsMessages.getHeader(lvTenantId, HandleAgentsMessages.INTERACTION_EVENTS,
					lvMessageId, lvUserId, "", false, 1,
					lvInteractionId);
			
			response.put("context", lvContext);
			response.put("payLoad", lvClientMessage.toJSON());

			HandleAgentsMessages.sendMessageToAgent(lvTenantId, lvSCCUserId, response.toString());
		} catch (Exception ex) {
		
		}
	}

	/**
	 * Tells an agent that a conference request succeeded. Unlike sendChatMessageToAgent, the
	 * payload is built by hand with status 1, and the excluded, included and reason arrays are
	 * left out when null.
	 */
	public static void sendChatConferenceSuccessMessageToAgent(Long lvTenantId, Long lvUserId, String lvInteractionId, 
			ChatMessage lvMessage, int lvMessageId, Long lvSCCUserId, 
			JSONArray lvExcludedIds, JSONArray lvIncludedIds, JSONArray lvExcludedReasons){
		try{
			if(lvInteractionId==null) return;
			
			JSONObject lvContent = new JSONObject();
			lvContent.put("status", 1);
			lvContent.put("messageId", lvMessageId);
			lvContent.put("interactionId", lvInteractionId);
			lvContent.put("interaction", lvMessage.toJSON());
			if(lvExcludedIds!=null)
				lvContent.put("excludedIds", lvExcludedIds);
			if(lvIncludedIds!=null)
				lvContent.put("includedIds", lvIncludedIds);
			if(lvExcludedReasons!=null)
				lvContent.put("excludedReasons", lvExcludedReasons);
			
			JSONObject lvMessage2Send = new JSONObject();
			JSONObject lvContext = HandleAgentsMessages.getHeader(lvTenantId, HandleAgentsMessages.INTERACTION_EVENTS,
					lvMessageId, lvUserId, "", false, 1,
					lvInteractionId);
			
			lvMessage2Send.put("context", lvContext);
			
			lvMessage2Send.put("payLoad", lvContent);
			
			HandleAgentsMessages.sendMessageToAgent(lvTenantId, lvSCCUserId, lvMessage2Send.toString());
		}catch (Exception ex){
			
		}
	}
	
	
	/**
	 * Entry for messages that come from MW. Passing "MW" as the source makes the internal method
	 * stop before anything is sent to the chat client.
	 */
	public static void sendChatMessageToClientMW (Long lvTenantId, String lvInteractionId, 
			ChatMessage lvMessage, int lvMessageId, Long lvSCCMainUserId, String source) {
		
		sendChatMessageToClientInternal (lvTenantId, lvInteractionId, 
				lvMessage, lvMessageId, lvSCCMainUserId, source);
	}
	
	/**
	 * Entry for ordinary agent-to-client messages. A null source always lets the message reach the
	 * client.
	 */
	public static void sendChatMessageToClient (Long lvTenantId, String lvInteractionId, 
			ChatMessage lvMessage, int lvMessageId, Long lvSCCMainUserId) {
		
		sendChatMessageToClientInternal (lvTenantId, lvInteractionId,
				lvMessage, lvMessageId, lvSCCMainUserId, null);
	}
	
	
	/**
	 * Sends an agent-side chat event to the client, with the agent id shown in VCC form for VCC
	 * tenants. Errors are logged, not thrown.
	 */
	public static void sendChatMessageToClientInternal (Long lvTenantId, String lvInteractionId, 
			ChatMessage lvMessage, int lvMessageId, Long lvSCCMainUserId, String source) {
		try {
			if (lvInteractionId == null) return;
			
			// An agent text message stops the chat's timer. This happens before the MW check, so
			// MW messages also cancel it.
			if (lvMessageId == MessageTypes.MSG_CHAT_AGENT_MESSAGE) {
				Five9Timer.getInstance().cancelTimer(lvInteractionId);
			}
			// For VCC, we usually populate lvSCCMainUserId, 
			// for SCC, we use main user ID in the lvMessage object
			String lvSCCMainUserIdString = null;
			
			// The agent id given to the client is mapped to the VCC id for VCC tenants. A null id
			// leaves the agent field null.
			if (lvSCCMainUserId != null) {
				Long vccMainUserId = lvSCCMainUserId;
			
				if(MessagingProxy.getInstance().tenantIsVCC(lvTenantId))
					vccMainUserId = Tenants.getVCCUserId(lvTenantId, lvSCCMainUserId);
			
				lvSCCMainUserIdString = Utilities.convertToJSONString(vccMainUserId);
			}
			// messages coming from MW are not forwarded to the chat client
			if (source != null && source.equals("MW"))
				return;

			JSONObject response = new JSONObject();
			// The agent id string stays null when no SCC user id was given.
			ClientMessage lvClientMessage = ToClientConverter
					.chat(lvMessageId, lvInteractionId, lvMessage, lvSCCMainUserIdString);
			JSONObject lvContext = HandleAgentsMessages.getHeader(lvTenantId, HandleAgentsMessages.CHAT_CLIENT_EVENTS,
					lvMessageId, lvInteractionId, "", false, 1,
					lvInteractionId);
			response.put("context", lvContext);
			response.put("payLoad", lvClientMessage.toJSON());
			HandleAgentsMessages.sendMessageToChatClient(lvTenantId, lvInteractionId, response.toString());
		} catch (Exception ex) {
			LogUtil.logException(ex, "EXCEPTION:: sendChatMessageToClient ");
			
		}
	}
	
	/**
	 * Generic error to the client, carrying only the message type and no message body. A null
	 * interaction id sends nothing.
	 */
	private static void sendChatError(Long lvTenantId, String lvInteractionId, int lvMessageId){
		try{
			if(lvInteractionId==null) return;
			
			JSONObject response = new JSONObject();
			ClientMessage lvClientMessage = ToClientConverter
					.chatError(lvMessageId, lvInteractionId, null, null, null, null);
		
			JSONObject lvContext = HandleAgentsMessages.getHeader(lvTenantId, HandleAgentsMessages.CHAT_CLIENT_EVENTS, 
					lvMessageId, lvInteractionId, "", false, 0, 
					lvInteractionId);
			response.put("context", lvContext);
			response.put("payLoad", lvClientMessage.toJSON());
			
			HandleAgentsMessages.sendMessageToChatClient(lvTenantId, lvInteractionId, response.toString());
		}catch (Exception ex){
		}
	}
	
	/**
	 * Shorter form of createInteraction for chats without a video or social picture URL. It passes
	 * null for both, which become empty strings.
	 */
	public static Interaction createInteraction(Long lvTenantId, String lvInteractionId, 
			Long lvProfileId, Long lvGroupId, String lvTitle, String lvAuthor, 
			JSONArray lvCustomFields, String lvAuthorFirstName, String lvAuthorLastName, String lvAuthorEmail, 
			String lvAuthorLocation, String lvSource, int lvMediaType,
			ProfileOptions lvOptions, Long lvWorkedById, int lvResponded,
			String lvPersonId,
			int lvRelevancy, boolean isSubInteraction){
		
		return createInteraction(lvTenantId, lvInteractionId, lvProfileId, lvGroupId,
				lvTitle, lvAuthor, lvCustomFields, lvAuthorFirstName, lvAuthorLastName, lvAuthorEmail, 
				lvAuthorLocation, lvSource, lvMediaType,
				lvOptions, lvWorkedById, lvResponded,
				lvPersonId,
				lvRelevancy, isSubInteraction, null, null);
	}	
	

	/**
	 * Builds an unsaved Interaction with fixed defaults and attaches the chat's contact. The
	 * contact is found through the tenant's Solr connection, or through SCC then VCC database
	 * lookups when no connection is available. It is created when not found. Any exception returns
	 * null, and the Solr connection is shut down in every case.
	 */
	public static Interaction createInteraction(Long lvTenantId, String lvInteractionId, 
			Long lvProfileId, Long lvGroupId, String lvTitle, String lvAuthor, 
			JSONArray lvCustomFields, String lvAuthorFirstName, String lvAuthorLastName, 
			String lvAuthorEmail, String lvAuthorLocation, String lvSource, 
			int lvMediaType,
			ProfileOptions lvOptions, Long lvWorkedById, int lvResponded,
			String lvPersonId,
			int lvRelevancy, boolean isSubInteraction,
			String lvVideoUrl,
			String lvIntrxSvcSocialPictureUrl){
		Interaction lvInteraction = null;
		CloudSolrClient lvSOLRConnection = null;
		try{
			LogUtil.logDebug(String.format("HandleChatMessages::createInteraction tenantId[%s] interactionId[%s] profileId[%s] title[%s]", 
					lvTenantId.toString(), lvInteractionId, lvProfileId.toString(), lvTitle));
			
			lvInteraction = new Interaction(isSubInteraction);
			lvInteraction.setLIFO(true);
			lvInteraction.setId(lvInteractionId);
			lvInteraction.setTenantId(lvTenantId.toString());
			lvInteraction.setProfileId(lvProfileId.toString());
			lvInteraction.setSCCProfileId(lvProfileId.toString());
			lvInteraction.setSocialItemId(lvInteractionId);
			lvInteraction.setSource(lvSource);
			lvInteraction.setUrl("");
			lvInteraction.setTitle(lvTitle);
			lvInteraction.setPublicationId("");
			
			lvInteraction.setAuthorAccount(lvAuthor);
			
			// Start time and published time share one epoch-seconds value taken at creation.
			long lvStartTime = System.currentTimeMillis()/1000;
			lvInteraction.setDatePublished(lvStartTime);
			lvInteraction.setMediatype(lvMediaType);
			lvInteraction.setInfluenceScore(0.0);
			lvInteraction.setRelevancy(lvRelevancy);
			lvInteraction.setStartTime(lvStartTime);
			lvInteraction.setWorkedById(lvWorkedById);
			// Disposition "-1" marks a chat with no disposition yet. doesAgentHaveRNActiveChat
			// counts only rows still at -1.
			lvInteraction.setDispositionId("-1");
			lvInteraction.setWasResponded(lvResponded);
			// Start data begins as the title. handleNewChatRequest and handleRNChatRequest later
			// replace it with the bracketed system message when they offer the chat to agents.
			lvInteraction.setItemStartData(lvTitle);
			lvInteraction.setNLUTask(0);
			lvInteraction.setNLUTime(0L);
			lvInteraction.setRulesTask(0);
			lvInteraction.setRulesTime(0L);
			lvInteraction.setNBATask(0);
			lvInteraction.setNBATime(0L);
			lvInteraction.setLang("");
			lvInteraction.setLinkURL("");
			lvInteraction.setLinkCaption("");
			lvInteraction.setIconURL("");
			lvInteraction.setLikeCount(0L);
			if(lvIntrxSvcSocialPictureUrl!=null)
				lvInteraction.setPictureURL(lvIntrxSvcSocialPictureUrl);
			else
				lvInteraction.setPictureURL("");
			lvInteraction.setDescription("");
			lvInteraction.setPlace("");
			if(lvVideoUrl!=null)
				lvInteraction.setVideoURL(lvVideoUrl);
			else
				lvInteraction.setVideoURL("");
			lvInteraction.setParentId("");
			lvInteraction.setTelligentId("");
			lvInteraction.setItemResponseData("0");
			lvInteraction.setTopicThreadId("-1");
			lvInteraction.setTopic("");
			lvInteraction.setAssignedTime(0L);
			lvInteraction.setLockByName("");
			lvInteraction.setSentiment(0.0);
			lvInteraction.setSpam(0.0);
			lvInteraction.setCluserId(-1L);
			lvInteraction.setGroupId(lvGroupId);
			
			// The custom fields are kept both as a JSON array and as their string form in reply
			// data.
			if(lvCustomFields!=null){
				lvInteraction.setChatCustomFields(lvCustomFields);
				lvInteraction.setReplyData(lvCustomFields.toString());
			}
			
			Author lvContact = null;
			//Get author from SOLR
			
			Tenant lvtenant = Messaging.getInstance().getTenant(lvTenantId);
			String domainId = lvTenantId.toString();
			if(lvtenant != null){
				if(MessagingProxy.getInstance().tenantIsVCC(lvTenantId)){
					domainId = lvtenant.getFive9domainId();
				}
				LogUtil.logDebug(String.format("HandleChatMessages::createNewChatInteraction CONNECTING TO SOLR [%s] tenantId[%s]", 
						lvtenant.getContactsZooKeeperHosts(), domainId));
				lvSOLRConnection = lvtenant.getSOLRConnection();
				if(lvSOLRConnection != null){
					LogUtil.logDebug(String.format("HandleChatMessages::createNewChatInteraction CONNECTED TO SOLR [%s] with tenantId[%s]", 
							lvtenant.getContactsZooKeeperHosts(), domainId));
					// The person-id lookup uses domainId, but the email lookup passes the tenant
					// id string.
					if(lvPersonId!=null){
						//In preview mode we have a person ID
						LogUtil.logDebug("PersonId not null: "+lvPersonId);
						lvContact = SOLRAuthorRequests.getContact(lvSOLRConnection, domainId, lvPersonId);
					}
					else{
						//In proactive mode we have the author email and not its id
						LogUtil.logDebug("PersonId null, using authorEmail: "+lvAuthorEmail);
						lvContact = SOLRAuthorRequests.getAuthorByEmail(lvSOLRConnection, lvTenantId.toString(), lvAuthorEmail);
					}
					// A contact found in Solr is written back to the database with the tenant id
					// set, and its id becomes the interaction's person id.
					if(lvContact != null){
						lvContact.setTenantId(lvTenantId.toString());
						SOLRAuthorRequests.updateContactInDatabase(lvContact);
						lvInteraction.setPersonId(lvContact.getId());
					}

				} else {
					LogUtil.logError(String.format("HandleChatMessages::createNewChatInteraction ERROR  CONNECTING TO SOLR [%s] with tenantId[%s]", 
							lvtenant.getContactsZooKeeperHosts(), domainId));
					
					// Without a Solr connection, the contact is searched by email in SCC first,
					// which also loads its accounts, and then in VCC. domainId must parse as a
					// long here.
					boolean isVccContact = false;
					lvContact=AuthorManagerEx.getInstance().getContactByEmailInScc(lvTenantId, Long.valueOf(domainId), lvAuthorEmail);

					if(lvContact != null){
						AuthorAccount.getAccountsOfAuthor(lvTenantId, lvContact);
						
					}else{
						lvContact = AuthorManagerEx.getInstance().getContactByEmailInVcc(lvTenantId, Long.valueOf(domainId), lvAuthorEmail);
						isVccContact = lvContact != null;
					}

					if(lvContact != null){
						LogUtil.logDebug(String.format(" !! Author found from %s DB for tenantId[%s] email[%s] authorId[%s] contactId[%s]",
								isVccContact ? "VCC" : "SCC",
								lvTenantId, lvAuthorEmail, lvContact.getId(), lvContact.getVccContactId()));

						lvContact.setTenantId(lvTenantId.toString());
						lvInteraction.setPersonId(lvContact.getId());
						if(isVccContact){
							SOLRAuthorRequests.updateContactInDatabaseWithVccId(lvContact, lvContact.getVccContactId());							
						}						
						// The contact's id is replaced by its VCC contact id after the person id
						// was set, so the interaction keeps the earlier id while mAuthor carries
						// the VCC one.
						if(lvContact.getVccContactId()>0)
							lvContact.setId("" + lvContact.getVccContactId());
					}else{
						LogUtil.logDebug(" Author NOT found on DB");
					}

				}
			}
			
			LogUtil.logDebug(String.format("HandleChatMessages::createNewChatInteraction tenantId[%s] interactionId[%s] profileId[%s] GET PERSONID", 
					lvTenantId.toString(), lvInteractionId, lvProfileId.toString()));
			
			if(lvContact == null) {
				LogUtil.logDebug(String.format("HandleChatMessages::createNewChatInteraction tenantId[%s] interactionId[%s] profileId[%s] CREATE AUTHOR", 
						lvTenantId.toString(), lvInteractionId, lvProfileId.toString()));
				
				lvContact = AuthorManagerEx.getInstance().createAuthor(lvTenantId, Long.valueOf(domainId), UUID.randomUUID().toString());
				lvInteraction.setPersonId(lvContact.getId());
				lvContact.setFname(lvAuthorFirstName);
				lvContact.setLname(lvAuthorLastName);
				lvContact.setEmail(lvAuthorEmail);
				lvContact.setLocationName(lvAuthorLocation);

				if("".equals(lvContact.getFname()) && "".equals(lvContact.getLname()))
				{
					lvContact.setFname(lvAuthorEmail);
					LogUtil.logDebug(String.format("Replacing with email: FName: '%s' LName: '%s' Author: '%s'", lvContact.getFname(), lvContact.getLname(), lvContact.getEmail()));
				}
				lvContact.setName(lvContact.getFname() + " " + lvContact.getLname());
				LogUtil.logDebug(String.format("FName: '%s' LName: '%s' Author: '%s'", lvContact.getFname(), lvContact.getLname(), lvContact.getEmail()));
				if(lvtenant != null)
					lvContact.setZkHosts(lvtenant.getContactsZooKeeperHosts());
				LogUtil.logDebug(String.format("HandleChatMessages::createNewChatInteraction tenantId[%s] interactionId[%s] profileId[%s] SAVE AUTHOR", 
						lvTenantId.toString(), lvInteractionId, lvProfileId.toString()));

				SOLRAuthorRequests.updateContactInDatabase(lvContact);
				LogUtil.logDebug(String.format("HandleChatMessages::createNewChatInteraction tenantId[%s] interactionId[%s] profileId[%s] AUTHOR SAVED", 
						lvTenantId.toString(), lvInteractionId, lvProfileId.toString()));
			}
			
			lvInteraction.setAuthor(lvContact.getFname() + " " + lvContact.getLname());						
			LogUtil.logDebug(" lv author setting basic info ");

			lvInteraction.setmAuthor(lvContact);
		} catch(Exception ex){
			LogUtil.logException(ex, "EXCEPTION:: createNewChatInteraction ");
			lvInteraction = null;
		} finally {
			if(lvSOLRConnection != null)
				lvSOLRConnection.shutdown();
		}
		return lvInteraction;
	}
	
	/**
	 * Returns the value of the first field marked as the title field, or "" when the list is null,
	 * empty or has no such field.
	 */
	private static String getTitleFromCustomFields(List<CustomField> lvFields) {
		if(lvFields==null || lvFields.size()<=0) return "";
		for(CustomField lvField:lvFields) {
			if(lvField.isTitleField()) {
				return lvField.getValue();
			}
		}
		return "";
	}
	
	/**
	 * Never returns null: a null or empty list gives an empty map.
	 */
	private static Map<String, Object> convertCustomFieldsToMap(List<CustomField> lvFields) {
		Map<String, Object> lvResult = new HashMap<String, Object>();		
		if(lvFields==null || lvFields.size()<=0) return lvResult;
		for(CustomField lvField:lvFields) {
			lvResult.put(lvField.getKey(), lvField.getValue());
		}
		return lvResult;
	}
	
	/**
	 * Matches the key "question" without regard to case, so "Question" also matches. The first
	 * match wins, and "" means no such field.
	 */
	private static String getQuestionFromCustomFields(List<CustomField> lvFields) {
		if(lvFields==null || lvFields.size()<=0) return "";
		for(CustomField lvField:lvFields) {
			if("question".compareToIgnoreCase(lvField.getKey())==0) {
				return lvField.getValue();
			}
		}
		return "";
	}
	
	/**
	 * Finds users in activelogins whose groups column mentions the group. It returns null when the
	 * driver is missing, no connection is available or the query fails, and an empty list when
	 * nothing matches.
	 */
	public static List<Long>getUsersFromGroup(Long tenantId, Long groupId){
		LogUtil.logDebug(String.format("HandleChatMessages::getUsersFromGroup for tenant [%s] and group [%s]", tenantId.toString(), groupId));
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e, "HandleChatMessages::getUsersFromGroup - EXCEPTION driver name");
			return null;
		}
		ODBCAccess lvMySQLRead = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		 if (lvMySQLRead == null) {
			 return null;
		 }
		 
		 try {
			 // The tail of the pattern stops partial matches, so group 12 does not match a row
			 // that lists only "id":123.
			 String lvSQL = "SELECT userId FROM activelogins WHERE tenantId = ? AND groups REGEXP ?";
			 // The group id is searched as text inside the JSON groups column. For example, group
			 // 12 gives the pattern "id":12([^0-9]|$).
			 String groupId2Search = "\"id\":"+groupId+"([^0-9]|$)";
			 lvMySQLRead.CreatePrepareStatement(lvSQL);
			 lvMySQLRead.SetField(1, tenantId);
			 lvMySQLRead.SetField(2, groupId2Search);
			 ResultSet lvRS = lvMySQLRead.Select();
			 
			 List<Long> userList = new LinkedList<Long>();
			   
			 while(lvRS.next()) {
				userList.add(lvRS.getLong("userId"));
			}			 
			return userList;
		 }catch (Exception ex) {
			LogUtil.logException(ex, "HandleChatMessages::getUsersFromGroup - EXCEPTION select"); 
			return null;
		 } finally {
			 lvMySQLRead.Disconnect();
		 }
	}
	
	/**
	 * Stamps the chat's socialitems resDate with the current epoch seconds. It returns true only
	 * when a row was changed.
	 */
	public static boolean updateChatSocialItems(Long lvTenantId, String lvKey){
		LogUtil.logDebug("HandleChatMessages.updateChatSocialItems");
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e, "HandleChatMessages.updateChatSocialItems EXCEPTION drive name");
			return false;
		}
		 
		 ODBCAccess lvMySQLWrite = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.WRITE_CONNECTION);
		 if(lvMySQLWrite == null){
			 return false;
		 }
		 
		 try{
			 String lvSQL = "UPDATE socialitems SET resDate = ? WHERE id = ?";
			 lvMySQLWrite.CreatePrepareStatement(lvSQL);
			 lvMySQLWrite.SetField(1, Long.valueOf(System.currentTimeMillis()/1000));
			 lvMySQLWrite.SetField(2, lvKey);
			 if(lvMySQLWrite.InsertUpdate () <= 0)
				 return false;
			 return true;
		 }catch (Exception ex) {
			 LogUtil.logException(ex, "HandleChatMessages.updateChatSocialItems - EXCEPTION in updating socialitems");
		 } finally{
			 lvMySQLWrite.Disconnect();
		 }
		 return false;
	}
	
	/**
	 * Appends one chat message to the chat's stored transcript. A missing driver, no connection,
	 * no updated row or an exception gives false. If the TextUtil filter fails, the unfiltered
	 * text is stored.
	 */
	public static boolean updateChatData(Long lvTenantId, String lvKey, ChatMessage lvData){
		String lvFulldata = null;
		try{
			lvFulldata = lvData.toJSON();
			LogUtil.logDebug(String.format("Update socialitemsdata fulldata for tenantId[%s] chatId[%s] messageId[%s]", 
					lvTenantId, lvKey, lvData.getMessageId()));
			Class.forName("com.mysql.jdbc.Driver");
		}catch (ClassNotFoundException e) {
			LogUtil.logException(e, "ChatSessionsManager::updateChatData EXCEPTION drive name");
			return false;
		}
		
		if(lvFulldata != null){
			//Remove the Sightcall system messages from fulldata
			TextUtil textUtil = new TextUtil();
			try {
				lvFulldata = textUtil.filterOutSightcallMessages(lvFulldata);
			} catch (Exception e) {
				LogUtil.logException(e, "HandleChatMessages::updateChatData EXCEPTION while trying to filter out Sightcall's system messages. ");
			}
			LogUtil.logInfo("HandleChatMessages:: SUPPOSEDLY WE'VE FILTERED OUT THE TEXT. 2");
		}
		
		ODBCAccess lvMySQLWrite = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.WRITE_CONNECTION);
		if(lvMySQLWrite == null){
			return false;
		}

		try {
			// CONCAT_WS skips NULL, and the IF turns empty stored data into NULL, so the first
			// message is stored alone and later ones are joined with commas. For example, stored
			// {a} plus {b} becomes {a},{b}.
			String lvSQL = "UPDATE socialitemsdata SET fulldata = CONCAT_WS(',', IF(LENGTH(fulldata)>0, fulldata, NULL), ?) WHERE id = ?";
			lvMySQLWrite.CreatePrepareStatement(lvSQL);
			 
			 lvMySQLWrite.SetField(1, lvFulldata);
			 lvMySQLWrite.SetField(2, lvKey);
			 if(lvMySQLWrite.InsertUpdate () <= 0)
				 return false;

		} catch (Exception ex) {
			LogUtil.logException(ex, String.format("Update socialitemsdata fulldata for tenantId[%s] chatIt[%s] messageId[%s] - EXCEPTION", 
					lvTenantId, lvKey, lvData.getMessageId()));
			return false;
		} finally{
			lvMySQLWrite.Disconnect();
		}
		return true;
	}
	
	/**
	 * Creates the chat's chatitems row. It returns false when the driver or connection is missing,
	 * when nothing is inserted or on an error.
	 */
	public static boolean insertChatSpecificData(Long lvTenantId, String lvKey, int lvWasTerminated, JSONArray lvUserNames){
		LogUtil.logDebug("ChatSessionsManager::insertChatSpecificData");
		 try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e, "ChatSessionsManager::insertChatSpecificData EXCEPTION drive name");
			return false;
		}
		 
		 ODBCAccess lvMySQLWrite = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.WRITE_CONNECTION);
		 if(lvMySQLWrite == null){
			 return false;
		 }
		 
		 try{
			 String lvSQL = "INSERT INTO chatitems(id,tenantId,wasTerminated,usernames) VALUES(?,?,?,?)";
			 lvMySQLWrite.CreatePrepareStatement(lvSQL);
			 lvMySQLWrite.SetField(1,lvKey);
			 lvMySQLWrite.SetField(2,lvTenantId);
			 lvMySQLWrite.SetField(3,lvWasTerminated);
			 // Null user names are stored as the text "[]", the same as an empty array.
			 if(lvUserNames != null){
				 lvMySQLWrite.SetField(4, lvUserNames.toString());
			 }else{
				 lvMySQLWrite.SetField(4,"[]");
			 }
			 
			 if(lvMySQLWrite.InsertUpdate () <= 0)
				 return false;
			 return true;
		 }catch (Exception ex) {
			 LogUtil.logException(ex, "ChatSessionsManager::insertChatSpecificData EXCEPTION insert");
		 } finally{
			 lvMySQLWrite.Disconnect();
		 }
		return false;
	}

	// Resets workedById to 0 so the chat is no longer treated as assigned
	// to the interaction service (IVR) agent.
	public static boolean setDefaultWorkedById(Long lvTenantId, 
			String lvInteractionId){
		LogUtil.logDebug(String.format("HandleChatMessages::setDefaultWorkedById for tenantId[%s] interactionId[%s]", lvTenantId, lvInteractionId));
		
		ODBCAccess lvMySQLWrite = OdbcAccessUtil.getSccOdbcAccess(lvTenantId, true);
		if(lvMySQLWrite == null){
			return false;
		}
		 
		 try{
			 // Both tenant and id must match. Returns true only when a row was changed.
			 String lvSQL = "UPDATE socialitems set workedById=0 where tenantId=? AND id=?";
			 lvMySQLWrite.CreatePrepareStatement(lvSQL);
			 lvMySQLWrite.SetField(1, lvTenantId);
			 lvMySQLWrite.SetField(2, lvInteractionId);
			 
			 if(lvMySQLWrite.InsertUpdate () > 0){
				 return true;
			 } else {
				 return false;
			 }
		 }catch (Exception ex) {
			 LogUtil.logException(ex, String.format("HandleChatMessages::setDefaultWorkedById EXCEPTION update for tenantId[%s] interactionId[%s]", lvTenantId, lvInteractionId));
		 } finally{
			 lvMySQLWrite.Disconnect();
		 }
		return false;
	}
	
	/**
	 * Sets the terminated flag and, when given, the user names. Null names leave the stored names
	 * unchanged. When no row was updated, a new row is inserted with the same values, and the
	 * method then returns false whatever the insert did.
	 */
	public static boolean updateChatSpecificData(Long lvTenantId, String lvKey, int lvWasTerminated, JSONArray lvUserNames){
		LogUtil.logDebug("ChatSessionsManager::updateChatSpecificData");
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e, "ChatSessionsManager::updateChatSpecificData EXCEPTION drive name");
			return false;
		}
		 
		 ODBCAccess lvMySQLWrite = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.WRITE_CONNECTION);
		 if(lvMySQLWrite == null){
			 return false;
		 }
		 
		 try{
			 String lvSQL;
			 if(lvUserNames != null){
				 lvSQL = "UPDATE chatitems set wasTerminated= ?,usernames=? WHERE id = ?";
				 lvMySQLWrite.CreatePrepareStatement(lvSQL);
				 lvMySQLWrite.SetField(1, lvWasTerminated);
				 lvMySQLWrite.SetField(2, lvUserNames.toString());
				 lvMySQLWrite.SetField(3, lvKey);
			 }
			 else{
				 lvSQL = "UPDATE chatitems set wasTerminated= ? WHERE id = ?";
				 lvMySQLWrite.CreatePrepareStatement(lvSQL);
				 lvMySQLWrite.SetField(1, lvWasTerminated);
				 lvMySQLWrite.SetField(2, lvKey);
			 }
			 
			 if(lvMySQLWrite.InsertUpdate () > 0){
				 return true;
			 }else{
				 insertChatSpecificData(lvTenantId, lvKey, lvWasTerminated, lvUserNames);
			 }
		 }catch (Exception ex) {
			 LogUtil.logException(ex, "ChatSessionsManager::updateChatSpecificData EXCEPTION update");
		 } finally{
			 lvMySQLWrite.Disconnect();
		 }
		return false;
	}
	
	/**
	 * True when the chat's row is flagged terminated or its disposition is dropped, preview
	 * rejected or preview withdrawn. No row, a missing driver or connection, or an error gives
	 * false, which lets the terminate go ahead.
	 */
	public static boolean isChatAlreadyTerminated(Long lvTenantId, String lvKey) {
		LogUtil.logDebug("ChatSessionsManager::isChatAlreadyTerminated");
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		}catch (ClassNotFoundException e) {
			LogUtil.logException(e, "ChatSessionsManager::isChatAlreadyTerminated EXCEPTION drive name");
			return false;
		}
	 
	 	ODBCAccess lvMySQLWrite = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.WRITE_CONNECTION);
	 	if(lvMySQLWrite == null){
	 		return false;
	 	}
	 
	 	try{
			 String lvSQL = "SELECT wasTerminated, dispositionId FROM chatitems c "
			 		+ " LEFT JOIN socialitems s on c.id = s.id "
			 		+ " WHERE s.id = ?";
			 lvMySQLWrite.CreatePrepareStatement(lvSQL);
			 lvMySQLWrite.SetField(1, lvKey);
			 ResultSet lvRes = lvMySQLWrite.Select();
			 
			 if (lvRes.next()) {
				 
				long dispId = lvRes.getLong("dispositionId");
				boolean noAnswer = 
					dispId == DispositionHandler.DISPOSITION_DROPPED || 
					dispId == DispositionHandler.DISPOSITION_PREVIEW_CHAT_REJECTED ||
					dispId == DispositionHandler.DISPOSITION_PREVIEW_CHAT_WITHDRAW;

				if((lvRes.getInt("wasTerminated") > 0) || noAnswer){
					 return true;
				 }
			}
			 return false;
		 } catch (Exception ex) {
			 LogUtil.logException(ex, "ChatSessionsManager::updateChatSpecificData EXCEPTION update");
		 } finally{
			 lvMySQLWrite.Disconnect();
		 }
		 
		 return false;
	}
	
	/**
	 * True only when the chat is still worked by the given agent and is not terminated. Another
	 * agent, no row or any error gives false.
	 */
	public static boolean isChatStillActiveWithAgent(Long lvTenantId, String lvKey, Long lvAgentId) {
		LogUtil.logDebug("HandleChatMessages::isChatStillActiveWithAgent");
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		}catch (ClassNotFoundException e) {
			LogUtil.logException(e, "HandleChatMessages::isChatStillActiveWithAgent EXCEPTION drive name");
			return false;
		}
	 
	 	ODBCAccess lvMySQLRead = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);
	 	if(lvMySQLRead == null){
	 		return false;
	 	}
	 
	 	try{
	 		String lvSQL = "SELECT s.id as id, s.workedById as userid, c.wasTerminated isTerminated"
	 				+ " FROM SCIM.socialitems s"
	 				+ " inner join SCIM.chatitems c on s.id = c.id"
	 				+ " WHERE s.mediatype=1000 and"
	 				+ " s.id = ? and"
	 				+ " s.workedById = ?";
	 		lvMySQLRead.CreatePrepareStatement(lvSQL);
	 		lvMySQLRead.SetField(1, lvKey);
			lvMySQLRead.SetField(2, lvAgentId);
			ResultSet lvRes = lvMySQLRead.Select();
			if (lvRes.next()) {
				if(lvRes.getInt("isTerminated") == 0) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception ex) {
			LogUtil.logException(ex, "ChatSessionsManager::updateChatSpecificData EXCEPTION update");
		} finally{
			lvMySQLRead.Disconnect();
		}
		return false;
	}
	
	/**
	 * True when the agent works any chat with an id starting with "RN" that is neither terminated
	 * nor disposed (disposition still -1). Errors give false.
	 */
	public static boolean doesAgentHaveRNActiveChat(Long lvTenantId, Long lvAgentId) {
		LogUtil.logDebug("HandleChatMessages::doesAgentHaveRNActiveChat");
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		}catch (ClassNotFoundException e) {
			LogUtil.logException(e, "HandleChatMessages::doesAgentHaveRNActiveChat EXCEPTION drive name");
			return false;
		}
	 
	 	ODBCAccess lvMySQLRead = TenantAccessManager.getInstance()
				.getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);
	 	if(lvMySQLRead == null){
	 		return false;
	 	}
	 
	 	try{
	 		String lvSQL = "SELECT c.id as id"
	 				+ " FROM SCIM.socialitems s"
	 				+ " INNER JOIN SCIM.chatitems c ON s.id = c.id"
	 				+ " WHERE s.mediatype=1000 AND"
	 				+ " s.workedById = ? AND"
	 				+ " c.id LIKE 'RN%' AND"
	 				+ " c.wasTerminated = 0 AND"
	 				+ " s.dispositionId = -1";
	 		lvMySQLRead.CreatePrepareStatement(lvSQL);
			lvMySQLRead.SetField(1, lvAgentId);
			ResultSet lvRes = lvMySQLRead.Select();
			if (lvRes.next()) {
				return true;
			}
		} catch (Exception ex) {
			LogUtil.logException(ex, "ChatSessionsManager::updateChatSpecificData EXCEPTION update");
		} finally {
			lvMySQLRead.Disconnect();
		}
		return false;
	}
	
	/**
	 * Sends a refuse-interaction notice for one agent on the agent-statuses channel. Tenants that
	 * are not VCC are skipped.
	 */
	public static void sendVCCrefuseInteractionMessage(Long lvTenantId, Long lvSCCMainUserId){
		try{
			LogUtil.logDebug("sendVCCrefuseInteractionMessage:: userId: "+ lvSCCMainUserId.toString());
			
			if (false == MessagingProxy.getInstance().tenantIsVCC(lvTenantId))
				return;
			
			
			JSONObject lvMessage = new JSONObject();

			ClientMessage lvClientMessage = ToClientConverter.refuseInteraction();
			JSONObject lvContext = HandleAgentsMessages.getHeader(lvTenantId, HandleAgentsMessages.AGENT_EVENTS, 
					MessageTypes.MSG_AGENT_VCC_REFUSE_INTERACTION, lvSCCMainUserId, "", false, 1, 
					"");
			lvMessage.put("context", lvContext);
			lvMessage.put("payLoad", lvClientMessage.toJSON());

			OutBoundMessage msg = new OutBoundMessage(lvTenantId.toString(), "", "five9.AGENT_STATUSES", 
					lvMessage.toString());
			
			MessageServiceHelper.basicSend(msg); 
		}catch (Exception ex){
			LogUtil.logException(ex, "sendVCCrefuseInteractionMessage::EXCEPTION");
		}
	}

	/**
	 * Sends a batch of agent statuses in one message addressed to user -1. Unlike the single-agent
	 * senders, it does not check whether the tenant is VCC.
	 */
	public static void sendVCCAgentACDStatusMessage(Long lvTenantId, List<VCCStatus> lvStatuses){
		try{
			LogUtil.logDebug("sendVCCAgentACDStatusMessage:: number Of Users: "+ lvStatuses.size());
			
			JSONObject lvMessage = new JSONObject();
			JSONObject lvContent = new JSONObject();
			JSONArray lvArr = new JSONArray();

			LogUtil.logDebug("statuses");
			for(VCCStatus status : lvStatuses) {
				LogUtil.logDebug(String.format("%s", status.toJSON()));
				lvArr.put(status.toJSON());
			}

			lvContent.put("statuses", lvArr);

			lvMessage.put("context", HandleAgentsMessages.getHeader(lvTenantId, HandleAgentsMessages.AGENT_EVENTS, 
					MessageTypes.MSG_AGENT_VCC_AGENTS_STATUS, -1L, "", false, 1, 
					""));
			lvMessage.put("payLoad", lvContent);
			
			OutBoundMessage msg = new OutBoundMessage(lvTenantId.toString(), "", "five9.AGENT_STATUSES", 
					lvMessage.toString());
			
			MessageServiceHelper.basicSend(msg); 
		}catch (Exception ex){
			LogUtil.logException(ex, "sendVCCAgentACDStatusMessage::EXCEPTION");
		}
	}
	
	/**
	 * Sends one agent's status code on the agent-statuses channel. Tenants that are not VCC are
	 * skipped.
	 */
	public static void sendVCCStatusMessage(Long lvTenantId, Long lvSCCMainUserId, Integer lvStatus){
		try{
			LogUtil.logDebug(String.format("sendVCCStatusMessage:: userId[%s] statusId[%s] ", lvSCCMainUserId.toString(), lvStatus.toString()));
			
			if (false == MessagingProxy.getInstance().tenantIsVCC(lvTenantId))
				return;

			ClientMessage lvClientMessage;
			
			JSONObject lvMessage = new JSONObject();
			
			lvClientMessage = ToClientConverter.vccStatus(lvStatus);

			
			JSONObject lvContext = HandleAgentsMessages.getHeader(lvTenantId, HandleAgentsMessages.AGENT_EVENTS, 
					MessageTypes.MSG_AGENT_VCC_STATUS, lvSCCMainUserId, "", false, 1, 
					"");
			lvMessage.put("context", lvContext);
			lvMessage.put("payLoad", lvClientMessage.toJSON());

			OutBoundMessage msg = new OutBoundMessage(lvTenantId.toString(), "", "five9.AGENT_STATUSES", 
					lvMessage.toString());
			
			MessageServiceHelper.basicSend(msg); 
		}catch (Exception ex){
			LogUtil.logException(ex, "sendVCCStatusMessage::EXCEPTION");
		}
	}
	
	/**
	 * Ends an "RN" chat from an external message. It records the end, marks the row terminated and
	 * disposes it as dropped. With no agent, the chat is withdrawn from the agents and the ACD;
	 * otherwise the agent is freed once it has no other open RN chat.
	 */
	public static void handleRNChatClientTerminate(JSONObject lvMessage){
		String lvInteractionId = "";
		Long lvTenantId = 0L;
		ChatMessage lvChatMessage = null;
		
		try{
			lvTenantId = Utilities.getLongFromJSON(lvMessage, "tenantId");
			lvInteractionId = lvMessage.getString("interactionId");
			LogUtil.logDebug(String.format("HandleChatMessages::handleRNChatClientTerminate tenantId[%s] chatId[%s]  ", lvTenantId.toString(), lvInteractionId));

			LogUtil.logDebug("HandleChatMessages::handleRNChatClientTerminate chatMessage: " + lvMessage.toString());	
			
			lvChatMessage = ChatMessage.parseChatMessage(lvTenantId, lvInteractionId, lvMessage, 2);

			if(lvChatMessage == null) {
				LogUtil.logError("HandleChatMessages::handleRNChatClientTerminate Invalid Message: "+lvMessage.toString());
				sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_TERMINATE);
				return;
			}
			
			Long sccMainUserId = Tenants.getSCCUserIdFromInteractionId(lvTenantId, lvInteractionId);
			LogUtil.logDebug("ChatMessage is not null, userId is "+sccMainUserId+", interactionId is "+lvInteractionId);
			
			Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, sccMainUserId);
			
			// Terminate the chat and set a disposition
			LogUtil.logDebug("Terminate chat and set a disposition");
			// A system message is appended to the transcript under the interaction id, with main
			// user -1.
			updateChatData(lvTenantId, lvInteractionId, new ChatMessage(lvInteractionId, UUID.randomUUID().toString(), 
					"System", 1, "RN RightNow chat terminated", 3, lvTenantId, -1L, null, null, null));
			// Marking the row terminated and setting the disposition first keeps this chat out of
			// the doesAgentHaveRNActiveChat count below, since that query needs wasTerminated 0
			// and disposition -1.
			updateChatSpecificData(lvTenantId, lvInteractionId, 1, new JSONArray());
			DispositionHandler.setDisposition(lvTenantId, lvInteractionId, DispositionHandler.DISPOSITION_DROPPED, 1);
			
			// If no match for user id between agent and chat
			if (lvAgent == null) {
				LogUtil.logDebug("Agent is null, we can not change the status");
				LogUtil.logDebug("Send terminate to all agents to close screen pop");
				HandleAgentsMessages.sendTerminateInteractionToAll(lvTenantId, -1L, "", lvInteractionId, -1L);
				
				LogUtil.logDebug("Send terminate to ACD not to offer this terminated chat again!");			
				HandleAgentsMessages.sendInteractionTerminateToACD(lvTenantId, lvInteractionId, GlobalVars.MEDIA_CHAT);
			
				Interaction lvInteraction = InteractionSearch.getItemAlone(lvTenantId, lvInteractionId, false);
				if(lvInteraction != null) {
					KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(lvTenantId, lvInteraction.getId(),
						 lvInteraction.getMediaTypeString(),
						IDConvertor.getInstance().getVCCCampaignId(lvTenantId, Long.valueOf(lvInteraction.getSCCProfileId())),
						IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvInteraction.getGroupId()));
						
					KafkaEventGenerator.getInstance().sendInteractionAbandonedEvent(lvTenantId, lvInteraction.getId(),
						 lvInteraction.getMediaTypeString(),
						IDConvertor.getInstance().getVCCCampaignId(lvTenantId, Long.valueOf(lvInteraction.getSCCProfileId())),
						IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvInteraction.getGroupId()));
						
					KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(lvTenantId,DispositionHandler.DISPOSITION_DROPPED, lvInteractionId, lvInteraction.getMediaTypeString(),
							null,
							IDConvertor.getInstance().getVCCCampaignId(lvTenantId, Long.valueOf(lvInteraction.getSCCProfileId())),
							IDConvertor.getInstance().getVCCSkillId(lvTenantId, lvInteraction.getGroupId()));
				}
				
				return;
			}
			
			boolean hasActiveChat = doesAgentHaveRNActiveChat(lvTenantId, sccMainUserId);

			LogUtil.logDebug("Try to change agent status to available on VCC! " + 
					lvAgent.getFive9UserId() + ", hasActiveChat: " + hasActiveChat + ", isBusyOnChat: " + lvAgent.isBusyOnChat());
				
			// The agent state flow and a VCC status 0 are sent only when the agent has no other
			// open RN chat.
			if(!hasActiveChat){			
				HandleAgentsMessages.handleAgentStateFlow(
						lvTenantId, 
						lvAgent.getEmail(), 
						sccMainUserId+"",
						1,
						MessageTypes.MSG_AGENT_START_STATUS_FLOW);  
				sendVCCStatusMessage(lvTenantId, sccMainUserId, 0);
			}
			
			LogUtil.logDebug("Changing agent status to available DONE! " + lvAgent.getFive9UserId());
		}catch(Exception ex){
			LogUtil.logException(ex, "HandleChatMessages::handleChatClientTerminate EXCEPTION");
			if(lvInteractionId != null && lvMessage != null){
				sendChatMessageErrorToClient(lvTenantId, lvInteractionId, lvChatMessage, MessageTypes.MSG_CHAT_CLIENT_TERMINATE);
			}else if(lvInteractionId != null){
				sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_TERMINATE);
			}
		}
	}
	
	/**
	 * Forwards an error about an RN chat. With broadcast set it goes to every agent; otherwise
	 * only the agent working the chat gets it, and nothing is sent when no agent is found. Missing
	 * keys throw, and the exception is only logged.
	 */
	public static void handleRNChatErrorMessage(JSONObject lvMessage){
		int messageId = 0;
		Long lvTenantId = 0L;
		String lvInteractionId = "";
		boolean broadcast = false;
		
		try{
			lvTenantId = Utilities.getLongFromJSON(lvMessage, "tenantId");
			lvInteractionId = lvMessage.getString("interactionId");
			messageId = lvMessage.getInt("messageId");
			broadcast = lvMessage.getBoolean("broadcast");

			LogUtil.logDebug("HandleChatMessages::handleRNChatErrorMessage chatMessage: " + lvMessage.toString());
			
			if (broadcast)
				HandleAgentsMessages.sendMsgErrorToAll(lvTenantId, HandleAgentsMessages.INTERACTION_EVENTS, messageId, 0, lvInteractionId);
			else {
				Long sccMainUserId = Tenants.getSCCUserIdFromInteractionId(lvTenantId, lvInteractionId);
				Agent lvAgent = Agents.getInstance().getAgent(lvTenantId, sccMainUserId);
				
				if(lvAgent != null)
					HandleAgentsMessages.sendMsgError(lvTenantId, HandleAgentsMessages.INTERACTION_EVENTS, messageId, sccMainUserId, 
							lvAgent.getEmail(), false, 0, lvInteractionId);
			}

		}catch(Exception ex){
			LogUtil.logException(ex, "HandleChatMessages::handleChatClientTerminate EXCEPTION");
		}
	}
	
	/**
	 * Creates and routes a chat coming from the RN side. tenantId, interactionId, profileId,
	 * emailAddress, chatId, question, fname and lname are required, and priority is optional.
	 * Unlike handleNewChatRequest, the group always comes from the profile, cherry-pick offers go
	 * out before the ACD message, and the ACD is always sent for an unassigned chat.
	 */
	public static void handleRNChatRequest(JSONObject lvMessage){
		Long lvTenantId = 0L;
		String lvInteractionId = "";
		
		try{
			LogUtil.logDebug("HandleChatMessages::handleRNChatRequest message: " + lvMessage.toString()); 
			
			lvTenantId = Utilities.getLongFromJSON(lvMessage, "tenantId");
			lvInteractionId = lvMessage.getString("interactionId");
			Long lvProfileId = Utilities.getLongFromJSON(lvMessage, "profileId");
			String lvFrom = lvMessage.getString("emailAddress");
			String lvChatId = lvMessage.getString("chatId");
			String question = lvMessage.getString("question");
			String firstName = lvMessage.getString("fname");
			String lastName = lvMessage.getString("lname");
				
			//Update group to current profile's group
			Long lvGroupId = GroupManager.getGroupIdFromProfileId(lvTenantId, lvProfileId);

			Integer lvPriority = 2;
			try{
				//the default priority 2 is used when no priority is given
				lvPriority = lvMessage.getInt("priority");
			}catch(Exception ex){}

			LogUtil.logDebug(String.format("HandleChatMessages::handleRNChatRequest message[%s] groupId [%s]", lvMessage.toString(), lvGroupId.toString()));
			ChatAuthor lvChatAuthor = new ChatAuthor(String.valueOf(lvTenantId), UUID.randomUUID().toString(),
						firstName, lastName, firstName + " " + lastName, "",
						lvFrom, "");
		
			ProfileOptions lvProfileOptions = new ProfileOptions(lvTenantId, lvProfileId);
			
			
			// The question becomes the title, cut to 50 characters; for example, an 80-character
			// question keeps its first 50.
			if(question==null) question="";
			
			if(question.length() > 50)
				question = question.substring(0,50);
		
			//now create interaction for this above parsed info
			Interaction lvInteraction = HandleChatMessages.createInteraction(lvTenantId, lvInteractionId,
					lvProfileId, lvGroupId,
					question, lvChatAuthor.getName(), new JSONArray(),
					lvChatAuthor.getFirstname(),
					lvChatAuthor.getLastname(),
					lvChatAuthor.getEmail(),
					lvChatAuthor.getLocation(),
					AuthorAccount.ACCOUNT_CHAT,
					GlobalVars.MEDIA_CHAT,
					lvProfileOptions, 0L, 0, null, lvPriority, false);
			
			// createInteraction set the social item id to the interaction id, and here it is
			// replaced by the external chat id, which also becomes the system message's id.
			lvInteraction.setSocialItemId(lvChatId);
			
			LogUtil.logDebug("HandleChatMessages::handleNewChatRequest Interaction created ");
			
			ChatMessage lvChatMessage = new ChatMessage(lvInteractionId, lvChatId, "System Message", 1, 
					lvProfileOptions.getWaitMessage(), 3, lvTenantId, 0L, null, null, null);
			LogUtil.logDebug("HandleChatMessages::handleNewChatRequest ChatMessage created ");
			
			lvInteraction.setGroupId(lvGroupId);
			
			// The wait message is always stored as content here, even when it is empty, unlike the
			// check in handleNewChatRequest.
			lvInteraction.setItemContentData(lvChatMessage.toJSON());
			
			Interaction.saveItem(lvInteraction);
	
			insertChatSpecificData(lvTenantId, lvInteractionId, 0, new JSONArray());
			
			//If the chat is already assigned, give it to that agent directly
			if(lvInteraction.getWorkedById() > 1){
				LogUtil.logDebug("Giving this to agent: "+lvInteraction.getWorkedById());
				HandleAgentsMessages.sendAssignedInteractionToAgent(lvTenantId, lvInteraction, lvInteraction.getWorkedById(), "");
				return; //we are done no need to send assigned chat to cherry picking and acd.
			}
			
			//Before send through channels, we have to Cherry pick this item
			List<Long>lvAgentIds = getUsersFromGroup(lvTenantId, lvGroupId);
			lvAgentIds = Agents.getInstance().filterBySetting(lvTenantId, lvAgentIds, lvInteraction);
			//See if there are cherry picking users
			if (lvAgentIds != null) {
				// The offer payload is built by hand from the converted interaction's JSON with
				// status 1, instead of through ToClientConverter.
				lvInteraction.setItemStartData("[" + lvChatMessage.toJSON() + "]");
				JSONObject lvMessage2Send = new JSONObject();
				JSONObject lvContent = new JSONObject();
				
				lvInteraction.convertToVCC();
				
				lvContent.put("status", 1);
				lvContent.put("messageId", MessageTypes.MSG_OFFER_CHERRY_PICKING_INTERACTION);
				lvContent.put("interaction", lvInteraction.toJSON());
				
				lvMessage2Send.put("context", 
						HandleAgentsMessages.getHeader(lvTenantId, HandleAgentsMessages.INTERACTION_EVENTS,
								MessageTypes.MSG_OFFER_CHERRY_PICKING_INTERACTION, Long.valueOf(0L), "", false, 1,
								lvInteraction.getId()));
				
				lvMessage2Send.put("payLoad", lvContent);
				LogUtil.logDebug("HandleChatMessages::handleNewChatRequest Sending to Cherry Picking users: "+lvAgentIds.size());
				Agents.getInstance().sendMessageToCherryPickUsers(lvTenantId, lvAgentIds, lvMessage2Send, Agents.MEDIA_TYPE_CHAT);
			}
						
			//Add it to the ACD for the first time
			ACDItem lvItem = new ACDItem(lvInteractionId, Long.valueOf(lvInteraction.getDatePublished()), ACDItem.MEDIA_TYPE_CHAT, 
					lvGroupId, ACDItem.STATUS_NEW, lvInteractionId, lvProfileId, lvPriority, lvInteraction.getSubmediaType());
			LogUtil.logDebug("Sending to ACD");
			Messaging.getInstance().sendACDMessage(lvTenantId, lvItem.toJSON().toString());
			
			LogUtil.logDebug(String.format("HandleChatMessages::handleRNChatRequest message[%s] Success sent to ACD ", lvMessage.toString()));
		}catch(Exception ex){
			LogUtil.logException(ex, "HandleChatMessages::handleRNChatRequest EXCEPTION");
			sendChatError(lvTenantId, lvInteractionId, MessageTypes.MSG_CHAT_CLIENT_REQUEST);
		}				
	} 
	
	/**
	 * Runs after a chat ends. A non-empty transcript is always saved to file, and then it may be
	 * emailed to the customer, to the profile's extra addresses, or to both. Each early return
	 * leaves it unsent, and any exception is logged and swallowed.
	 */
	public static void processCustomerChatTranscript(Long tenantId, Long userId, Interaction interaction, Agent agent,
			String fromName) {
		
		try {
			
			TranscriptFulldata transcriptFulldata = ChatProfileUtil.getChatTranscriptData(interaction.getId(), tenantId);
			TranscriptProfileInfo profileInfo = ChatProfileUtil.getTranscriptProfileInfo(tenantId, transcriptFulldata.getProfileId());

			// sendChatToCustomer must equal 1. The extra-address option is on when the configured
			// list is not blank.
			boolean chatToCustomer = (profileInfo.getSendChatToCustomer() == 1);
			
			String sendChatEmailAddresses = profileInfo.getSendChatEmailAddresses();
			boolean chatToEmailAddress = (sendChatEmailAddresses != null && sendChatEmailAddresses.trim().length() > 0);
			
			LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - Preparing to send chat transcript for tenantId[%s] interactionId[%s] from[%s] profileId[%s]", 
					tenantId, interaction.getId(), fromName, transcriptFulldata.getProfileId()));
			
			// An empty transcript stops here, before the file save.
			String transcriptData = transcriptFulldata.getFullData();
			if (transcriptData == null || transcriptData.length() == 0) {
				LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - Chat transcript is empty for tenantId[%s] interactionId[%s] from[%s] ", 
					tenantId, interaction.getId(), fromName));				
				return;
			}
			
			String replyData = transcriptFulldata.getReplyData();

			// save transcript to NAS
			ChatTranscriptInfo transcriptInfo;
			LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - Saving chat transcript to NAS for tenantId[%s] interactionId[%s] from[%s]...", 
					tenantId, interaction.getId(), fromName));
			transcriptInfo = TranscriptUtil.getChatTranscriptInfo(tenantId, interaction.getId());
			TranscriptUtil.saveChatTranscriptToFile(tenantId, transcriptInfo.getStartTime(), interaction.getId(), transcriptData, replyData);
			
			if (!chatToCustomer && !chatToEmailAddress) {
				return; //nothing to do; not configured to send chat
			}
						
			Map<String, Object> fullData = ChatProfileUtil.parseFullData(transcriptData);
			// The template gets start and end times in milliseconds, converted from the stored
			// seconds.
			fullData.put("startChatTS", transcriptInfo.getStartTime() * 1000L);
			fullData.put("endChatTS", transcriptInfo.getEndTime() * 1000L);
			
			JSONArray customFields = ChatProfileUtil.convert2JSONArray(replyData);
			
			String chatSubject = "";
			// The cast is unchecked, so a msgList of another type fails inside the try and leaves
			// the subject "". Non-preview chats use the "Question" custom field.
			if (transcriptInfo.isPreviewChat() && fullData != null) {
				//In preview mode the subject is the first chat message in the list.
				List<TranscriptMessageInfo> msgList = null;
				try {
					msgList = (List<TranscriptMessageInfo>) fullData.get("msgList");
					if (msgList != null && msgList.size() > 0) {
						chatSubject = msgList.get(0).getContent();
					}
				} catch (Exception e) {
					LogUtil.logException(e, String.format("Could not extract message list from Preview chat info for tenantId[%s] interactionId[%s]", tenantId, interaction.getId()));
				}
			} else {
				chatSubject = ChatProfileUtil.getValueByKey(customFields, "Question");
			}
				
			// For example, subject "Billing" gives the email subject "Chat Transcript - Billing".
			String sendEmailSubject = String.format("Chat Transcript - %s", chatSubject);
			
			fullData.put("customerName", ChatProfileUtil.getValueByKey(customFields, "Name"));
			fullData.put("chatSubject", chatSubject);
			
			String processedTranscriptData;
			processedTranscriptData = ChatTemplateUtil.processChatTranscript(fullData);
			// Null or empty template output stops the send.
			if (processedTranscriptData == null || processedTranscriptData.length() == 0) {
				LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - Failed to process chat transcript for %s from tenant %s", fromName, tenantId));
				return;
			}
			
			MailAccountSendData mailAccountSendData;
			mailAccountSendData = Profiles.loadAccountsSendData(tenantId, transcriptFulldata.getProfileId());
			
			if (mailAccountSendData == null) {
				LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - Could  not find mail account send data for profileId %s from tenant %s", transcriptFulldata.getProfileId(), tenantId));
				return;
			}
			

			// The transcript goes to the email submitted in the chat, or to the interaction's author email.
			// Addresses at @anonymous.com are replaced with the contact's email from SOLR.
			// If configured, it is also sent to additional email addresses.
			String sendToEmail = ChatProfileUtil.getValueByKey(customFields, "Email");
			LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - Email submitted %s", sendToEmail));

			// A non-empty author email on the interaction overrides the email typed into the chat
			// form.
			if(interaction.getAuthorEmail()!=null && interaction.getAuthorEmail().length()>0) {
				sendToEmail = interaction.getAuthorEmail();
			}
			LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - Email to use %s", sendToEmail));
																	
			// If the replacement address cannot be found, only the customer copy is dropped. The
			// extra addresses can still be sent below.
			if (sendToEmail != null && !sendToEmail.isEmpty() && sendToEmail.contains("@anonymous.com")) {
				
				LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - replacing email using %s", transcriptInfo.getPersonId()));
				LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - replacing email NOT using %s", interaction.getAuthorEmail()));
				
				String lvPersonId = transcriptInfo.getPersonId();
				String email2 = getEmailFromSOLR(tenantId, interaction.getId(), lvPersonId);
				if(email2!=null) {
					LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - replacing tenantId[%s] interactionId[%s] sendToEmail with %s", 
							tenantId, interaction.getId(), email2));
					sendToEmail = email2;
				} else {
					LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - replacing tenantId[%s] interactionId[%s] sendToEmail failed", 
							tenantId, interaction.getId()));
					// fail to find email address so we cannot send transcript to anonymous email address.
					chatToCustomer = false;
				}
			}

			if (chatToCustomer  == false && chatToEmailAddress == false) {
				LogUtil.logDebug("HandleChatMessages.processCustomerChatTranscript - We endup sending NO email");
				return; // can not send chat to customer and there are no additional email addresses.
			}
			
			// With both options on, the extra list is appended using its own separator. For
			// example, "c@y" plus "a@x;b@x" gives "c@y;a@x;b@x", and "c@y" plus "a@x" gives
			// "c@y,a@x".
			if (chatToEmailAddress) {
				// if chat to customer we use sendToEmail and add sendChatEmailAddresses to the list
				// if not chat to customer we send it to sendChatEmailAddresses list only
				if (chatToCustomer == false) {
					sendToEmail = sendChatEmailAddresses;
				} else {
					// use the same separator as the configured address list
					if(sendChatEmailAddresses.indexOf(";")>-1) {
						sendToEmail += ";" + sendChatEmailAddresses;
					} else {
						sendToEmail += "," + sendChatEmailAddresses;
					} 					
				}
			}
			
			LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - sendEmail:  tenantId[%s], profileId[%s] to[%s] from[%s] title[%s]", 
					tenantId.toString(), transcriptFulldata.getProfileId(), sendToEmail, mailAccountSendData.getReplyEmailAddress(), sendEmailSubject));
			
			EmailInfo info;
			// The message is sent through the profile's mail account with the caller's display
			// name. A failed send is only logged.
			info = new EmailInfo(tenantId, sendToEmail, "", null, sendEmailSubject, processedTranscriptData, null, 
					mailAccountSendData);
			info.setFromName(fromName);
						 				    			
			if (!EmailSender.sendEmail(info)) {
				LogUtil.logDebug(String.format("HandleChatMessages.processCustomerChatTranscript - Failed to send email (chat transcript) to[%s] for tenant[%s] profileId[%s]", 
						sendToEmail, tenantId, transcriptFulldata.getProfileId()));
			} 
			
		} catch(Exception e) {
			LogUtil.logException(e, "HandleChatMessages::processCustomerChatTranscript() Failed to process and send chat transcript - Exception: " +
					e.getMessage());
			return; 
		}
	}
	
	///////////// private methods ///////////////////
	private static String getEmailFromSOLR(Long lvTenantId, String interactionId, String lvPersonId) {
		// Looks up the contact's email in Solr by person id. No connection, no contact or an
		// exception returns null, and the connection is shut down in every case.
		CloudSolrClient lvSOLRConnection = null;
		Tenant lvtenant = Messaging.getInstance().getTenant(lvTenantId);
		try {
			lvSOLRConnection = lvtenant.getSOLRConnection();
			
			if(lvSOLRConnection == null) {
				return null;
			}
			
			// the contact's domain as createInteraction stores it: the Five9 domain for VCC tenants, else the tenant id
			String domainId = MessagingProxy.getInstance().tenantIsVCC(lvTenantId) ? lvtenant.getFive9domainId() : lvTenantId.toString();
			Author lvAuthor = SOLRAuthorRequests.getContact(lvSOLRConnection, domainId, lvPersonId);
			if(lvAuthor==null) {
				return null;
			}

			return lvAuthor.getEmail();
			
		} catch(Exception e) {
			LogUtil.logException(e, String.format(
					"HandleChatMessages.processCustomerChatTranscript->getEmailFromSOLR - Exception in retrieving email from SOLR for tenantId[%s] domainId[%s] interactionId[%s]", 
					lvTenantId, lvtenant.getFive9domainId(), interactionId));
		} finally {
			if(lvSOLRConnection!=null)
				lvSOLRConnection.shutdown();
		}
		
		return null;
	}
	
}
