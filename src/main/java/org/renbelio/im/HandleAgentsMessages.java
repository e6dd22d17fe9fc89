/*
 * Receives JSON messages from the agent queue, routes each one by its header msgType to a handler,
 * and answers through the outbound message service. handleMessage parses the text, drops testTID
 * -1 messages, hands preview, disposition and email transitions to the async handler, sends
 * requeue tasks to systemInteractionReQueue, and passes everything else to handleMsg, whose switch
 * calls one handler per type. Handlers look up the Agent in the Agents singleton, map ids between
 * tenant and SCC form when tenantIsVCC holds, change agent or chat state, and report to the ACD
 * over Messaging, to Kafka, to the VCC transfer service and to the interaction service through
 * PATCH tasks. Replies are JSON objects made of a context header from getHeader and a payLoad,
 * sent to one agent, to a chat client keyed by interaction id, or to the whole tenant. The only
 * static state held here is the shared ExportEmail instance; all other state lives in the
 * singletons the handlers call.
 */
package org.renbelio.im;

import com.syratec.ac.service.ACServiceHelper;
import com.syratec.ac.service.HandleAsyncMessages;
import com.syratec.ac.service.MessageServiceHelper;
import com.syratec.ac.service.TaskService;
import com.syratec.ac.service.type.Input4VccTransferData;
import com.syratec.ac.service.type.OutBoundMessage;
import com.syratec.ac.util.JSONUtil;
import com.syratec.ac.util.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.renbelio.converters.ACDMessage;
import org.renbelio.converters.ClientMessage;
import org.renbelio.converters.ToACDConverter;
import org.renbelio.converters.ToClientConverter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles request/response/events coming from agents UI
 */

public final class HandleAgentsMessages {

    /**
     * Event-group codes written into the eventId field of every outgoing header built by
     * getHeader. Replies about items use INTERACTION_EVENTS, while login, status, settings and
     * chat-error replies use AGENT_EVENTS, so the UI can tell the groups apart.
     */
    public final static int INTERACTION_EVENTS = 10000;
    public final static int AGENT_EVENTS = 10001;
    public final static int TENANT_EVENTS = 10002;
    public final static int SYSTEM_EVENTS = 10003;
    public final static int CHAT_CLIENT_EVENTS = 10004;
    /**
     * One exporter instance, created when the class loads and shared by every tenant and agent;
     * handleEmailDownload is its only caller here.
     */
    private static ExportEmail exportEmail = new ExportEmail();
 
    /**
     * Entry point for one raw queue message. Any exception is logged together with the full
     * message text, and the agent gets no reply from this level. The finally block records a flow
     * profile even when the message is dropped or fails to parse; in that case jsonMessage is
     * still null.
     */
    public static void handleMessage(String message) {
    	// Taken before parsing, so the profiled time includes JSON parsing and the whole dispatch.
    	long startTime = System.currentTimeMillis();
    	JSONObject jsonMessage = null;
        
        LogUtil.logDebug("Got new message from Agent queue: " + message);

        try {
            jsonMessage = new JSONObject(message);
            
            // A missing testTID gives null and the message goes on; only the exact value -1 is
            // dropped.
            Long testTid = JSONUtil.getLong(jsonMessage, "testTID");
            
            // This return still runs the finally block, so dropped test messages are profiled as
            // well.
            if (testTid != null && testTid == -1) return;
            
            // header and msgType are required. If either is missing a JSONException is thrown,
            // which the catch below only logs.
            JSONObject header = jsonMessage.getJSONObject("header");
            int messageId = header.getInt("msgType");
            
            // body is read through JSONUtil and may be absent. The interactionId, when present,
            // goes into the logging context so later log lines carry it.
            JSONObject body = JSONUtil.getJSONObject(jsonMessage, "body");
            String itemId = JSONUtil.getString(body, "interactionId");
            if (itemId != null) {
                LogUtil.add2Context("InteractionId", itemId);
            }

            // First-level dispatch. The transition types get the raw string and skip the agent
            // lookup done in handleMsg; every other type needs tenantId and userId in the header.
            switch (messageId) {
            	case MessageTypes.MSG_AGENT_SET_DISPOSITION:
            	case MessageTypes.MSG_AGENT_ITEM_REPLY_TO_EMAIL:
            	case MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL:
            	case MessageTypes.MSG_PREVIEW_WITHDRAW_ITEM:
            	case MessageTypes.MSG_PREVIEW_CUST_REJECT_ITEM:
            	case MessageTypes.MSG_PREVIEW_CUST_UPDATE_CONTACT:
            	case MessageTypes.MSG_PREVIEW_CUST_ACCEPT_ITEM:
            	case MessageTypes.MSG_PREVIEW_AGENT_ENGAGE:
            	case MessageTypes.MSG_EMAIL_SERVER_TERMINATE:
            		// The async handler gets the original text, not the parsed object, so it
            		// re-parses the message on its own.
            		HandleAsyncMessages.getInstance().handleTransitionMessage(message);
            		break;
            	case MessageTypes.MSG_INTERACTION_REQUEUE_TASK:
            		// The whole parsed message is passed instead of body, because the requeue task
            		// built in handleTransferToAgent and sendChatAcceptToChatClient puts
            		// interactionId, userId, tenantId and the other fields at the top level next
            		// to header.
            		systemInteractionReQueue(jsonMessage);
            		break;
                default:
                	
                	// tenantId and userId are required here. A missing value throws and the
                	// message is only logged.
                	Long tenantId = header.getLong("tenantId");
                    String email = null;
                    try {
                    	// email is optional. A missing or non-string value leaves it null, and the
                    	// handlers pass that null along into lookups and reply headers.
                    	email = header.getString("email");
                    } catch (Exception e) { }
                    String userId = header.getString("userId");
                    if (userId != null) {
                        LogUtil.add2Context("UserId", userId);
                    }

                    // handleMsg reads msgType from the header a second time instead of receiving
                    // it as a parameter.
                    handleMsg(tenantId, email, userId, header, body);
                    break;
            }

        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION:: HandleAgentsMessages - message: " + message);
            return;
        } finally {
        	Utilities.logFlowProfile(Utilities.PROFILE_TYPE.WEB, startTime, jsonMessage);
        }
    }

    /**
     * Second-level dispatch. Only JSONException is caught here; other runtime exceptions, such as
     * a NumberFormatException from handleAgentLogin, reach the catch in handleMessage.
     */
    private static void handleMsg(Long tenantId, String email, String userId, JSONObject header, JSONObject body) {
        int messageId = -1;
        try {
            // messageId starts at -1 so the variable has a value if reading msgType throws.
            messageId = header.getInt("msgType");

            switch (messageId) {
                case MessageTypes.MSG_AGENT_LOGIN:
                    LogUtil.logDebug("MSG_AGENT_LOGIN");

                    // For VCC tenants a login also enrols the agent in the status flow (start = 1)
                    // once handleAgentLogin has returned.
                    handleAgentLogin(tenantId, email, userId, header, body);

                    if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                        LogUtil.logDebug("MSG_AGENT_START_STATUS_FLOW");
                        handleAgentStateFlow(tenantId, email, userId, 1, MessageTypes.MSG_AGENT_START_STATUS_FLOW);
                    }
                    break;
    
                case MessageTypes.MSG_AGENT_LOGOUT:
                    LogUtil.logDebug("MSG_AGENT_LOGOUT");
                    // For VCC tenants the agent leaves the status flow (start = 0) before
                    // handleLogout runs.
                    if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                        LogUtil.logDebug("MSG_AGENT_STOP_STATUS_FLOW");
                        handleAgentStateFlow(tenantId, email, userId, 0, MessageTypes.MSG_AGENT_START_STATUS_FLOW);
                    }
                    handleLogout(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_CHANGE_STATUS:
                    LogUtil.logDebug("MSG_AGENT_CHANGE_STATUS");
                    handleChangeStatus(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_LOCK_INTERACTION:
                // Lock and preview-assign requests share one handler; handleAcceptInteraction
                // chooses AID or cherry-picking behaviour from the agent's distribution type.
                case MessageTypes.MSG_PREVIEW_ASSIGN_ITEM:
                    LogUtil.logDebug("MSG_AGENT_LOCK_INTERACTION or MSG_PREVIEW_ASSIGN_ITEM");
                    handleAcceptInteraction(tenantId, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_REJECT_AID_ITEM:
                case MessageTypes.MSG_PREVIEW_REJECT_ITEM:
                    LogUtil.logDebug("MSG_AGENT_REJECT_AID_ITEM or MSG_PREVIEW_REJECT_ITEM");
                    // messageId is passed on so that error replies carry the original request
                    // type, whichever of the two it was.
                    handleRejectAIDInteraction(tenantId, userId, header, body, messageId);
                    break;
                case MessageTypes.MSG_OFFER_CHERRY_PICKING_SOCIAL_INTERACTION:
                    LogUtil.logDebug("GNIP MSG: MSG_OFFER_CHERRY_PICKING_SOCIAL_INTERACTION");
                    // interactionId is required; a missing value throws a JSONException that is
                    // caught at the end of this method.
                    offerSocialInteractionToCherryPickingUsers(tenantId, body.getString("interactionId"), Utilities.getLongFromJSON(body, "groupId"));
                    break;
                case MessageTypes.MSG_OFFER_CHERRY_PICKING_INTERACTION:
                    LogUtil.logDebug("EMAIL-PROXY MSG: MSG_OFFER_CHERRY_PICKING_INTERACTION");
                    offerEmailInteractionToCherryPickingUsers(tenantId, body.getString("interactionId"), Utilities.getLongFromJSON(body, "groupId"));
                    break;
                case MessageTypes.MSG_AGENT_TRX_TO_AGENT:
                    LogUtil.logDebug("MSG_AGENT_TRX_TO_AGENT");
                    handleTransferToAgent(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_TRX_TO_GROUP:
                    LogUtil.logDebug("MSG_AGENT_TRX_TO_GROUP");
                    handleTransferToGroup(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_GET_ITEMS:
                    LogUtil.logDebug("MSG_AGENT_GET_ITEMS");
                    // Both calls run in turn. The second only sends a request to the ACD and does
                    // not wait for any answer.
                    handleGetItems(tenantId, email, userId, header, body);
                    requestOfferedItemsFromACD(tenantId, email, userId);
                    break;
                case MessageTypes.MSG_AGENT_ITEM_REPLY_TO_SOCIAL:
                    LogUtil.logDebug("MSG_AGENT_ITEM_REPLY_TO_SOCIAL");
                    handleAgentReplyToSocial(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_SAVE_REPLY_TO_HISTORY:
                    LogUtil.logDebug("MSG_AGENT_SAVE_REPLY_TO_HISTORY");
                    handleSaveReplyToHistory(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER_DM:    // This message makes EM to send a public Tweet
                    LogUtil.logDebug("MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER_DM");
                    handleAgentSubmitNewTweet(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER:      // This message makes EM to send a Direct Message
                    LogUtil.logDebug("MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER");
                    handleAgentSubmitNewTweetDM(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK:
                    LogUtil.logDebug("MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK");
                    handleAgentSubmitNewFacebook(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK_PM:
                    LogUtil.logDebug("MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK_PM");
                    handleAgentSubmitNewFacebookPM(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_SET_SETTINGS:
                    LogUtil.logDebug("MSG_AGENT_SET_SETTINGS");
                    // Settings changes are stored, applied and followed by a full item refresh in
                    // handleSetSettings.
                    handleSetSettings(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_SET_EXTERNAL_USERID:
                    LogUtil.logDebug("MSG_AGENT_SET_EXTERNAL_USERID");
                    handleSetRNChatId(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_START_GAMIFICATION:
                    LogUtil.logDebug("MSG_AGENT_START_GAMIFICATION");
                    handleGamificationStart(tenantId, email, userId);
                    break;
                case MessageTypes.MSG_AGENT_STOP_GAMIFICATION:
                    LogUtil.logDebug("MSG_AGENT_STOP_GAMIFICATION");
                    handleGamificationStop(tenantId, email, userId);
                    break;
                case MessageTypes.MSG_EMAIL_DOWNLOAD:
                	LogUtil.logDebug("MSG_EMAIL_DOWNLOAD");
                	// Only body is passed, since the export needs nothing from the header beyond
                	// tenant, email and user.
                	handleEmailDownload(tenantId, email, userId, body);
                	break;
                case MessageTypes.MSG_AGENT_START_STATUS_FLOW:
                    LogUtil.logDebug("MSG_AGENT_START_STATUS_FLOW");
                    // An explicit start request passes its own type as messageId; the error reply
                    // in handleAgentStateFlow then echoes it.
                    handleAgentStateFlow(tenantId, email, userId, 1, messageId);
                    break;
                case MessageTypes.MSG_AGENT_STOP_STATUS_FLOW:
                    LogUtil.logDebug("MSG_AGENT_STOP_STATUS_FLOW");
                    handleAgentStateFlow(tenantId, email, userId, 0, MessageTypes.MSG_AGENT_START_STATUS_FLOW);
                    break;
                case MessageTypes.MSG_OFFER_CHERRY_PICKING_ONLINE:
                    LogUtil.logDebug("INTERACTION-SERVICE MSG: MSG_OFFER_CHERRY_PICKING_ONLINE");
                    // Online work items are offered to cherry-picking users and also queued to the
                    // ACD by the called method.
                    offerOnlineWorkitemInteractionToCherryPickingUsers(tenantId, body.getString("interactionId"), Utilities.getLongFromJSON(body, "groupId"));
                    break;
                case MessageTypes.MSG_OFFER_CHERRY_PICKING_OFFLINE:
                    LogUtil.logDebug("INTERACTION-SERVICE MSG: MSG_OFFER_CHERRY_PICKING_OFFLINE");
                    offerOfflineWorkitemInteractionToCherryPickingUsers(tenantId, body.getString("interactionId"), Utilities.getLongFromJSON(body, "groupId"));
                    break;
                case MessageTypes.MSG_AGENT_VCC_STATUS:
                    LogUtil.logDebug("MSG_AGENT_VCC_STATUS");
                    handleVCCChangeStatus(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_AGENT_REMOVE_SKILL:
                    LogUtil.logDebug("MSG_AGENT_REMOVE_SKILL");
                    handleAgentRemoveSkill(tenantId, userId, body);
                    break;
                case MessageTypes.MSG_CHAT_CLIENT_REQUEST:
                    LogUtil.logDebug("WEB_CLIENT:: MSG_CHAT_CLIENT_REQUEST");
                    // Chat-client traffic is routed to HandleChatMessages with the same argument
                    // list as the agent handlers.
                    HandleChatMessages.handleNewChatRequest(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_CHAT_CLIENT_MESSAGE:
                    LogUtil.logDebug("WEB_CLIENT:: MSG_CHAT_CLIENT_MESSAGE");
                    HandleChatMessages.handleNewChatClientMessage(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_CHAT_CLIENT_MESSAGE_RECEIVED:
                    LogUtil.logDebug("WEB_CLIENT:: MSG_CHAT_CLIENT_MESSAGE_RECEIVED");
                    HandleChatMessages.handleChatClientMessageReceived(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_CHAT_CLIENT_TYPING:
                    LogUtil.logDebug("WEB_CLIENT:: MSG_CHAT_CLIENT_TYPING");
                    HandleChatMessages.handleChatClientMessageTyping(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_CHAT_CLIENT_TERMINATE:
                    LogUtil.logDebug("WEB_CLIENT:: MSG_CHAT_CLIENT_TERMINATE");
                    HandleChatMessages.handleChatClientMessageTerminate(tenantId, email, userId, header, body);
                    break;
                case MessageTypes.MSG_CHAT_AGENT_MESSAGE:
                    LogUtil.logDebug("MSG_CHAT_AGENT_MESSAGE");
                    // The last argument is only a label used in this handler's log and exception
                    // text.
                    handleGenericChatMessage(tenantId, email, userId, header, body, MessageTypes.MSG_CHAT_AGENT_MESSAGE, "handleNewChatMessage");
                    break;
                case MessageTypes.MSG_CHAT_AGENT_MESSAGE_RECEIVED:
                    LogUtil.logDebug("MSG_CHAT_AGENT_MESSAGE_RECEIVED");
                    handleGenericChatMessage(tenantId, email, userId, header, body, MessageTypes.MSG_CHAT_AGENT_MESSAGE_RECEIVED, "handleGenericChatMessage");
                    break;
                case MessageTypes.MSG_CHAT_AGENT_TERMINATE:
                    LogUtil.logDebug("MSG_CHAT_AGENT_TERMINATE");
                    // Agent terminate goes to its own handler, which notifies owner and conference
                    // before it looks up the agent.
                    handleAgentChatTerminateMessage(tenantId, email, userId, header, body, MessageTypes.MSG_CHAT_AGENT_TERMINATE, "handleChatTerminate");
                    break;
                case MessageTypes.MSG_CHAT_AGENT_TYPING:
                    LogUtil.logDebug("MSG_CHAT_AGENT_TYPING");
                    handleGenericChatMessage(tenantId, email, userId, header, body, MessageTypes.MSG_CHAT_AGENT_TYPING, "handleChatAgentTyping");
                    break;
                case MessageTypes.MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT:
                    LogUtil.logDebug("MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT");
                    // Adding agents has its own handler because it builds per-user accept and
                    // reject lists.
                    handleAddAgentToChat(tenantId, email, userId, header, body, MessageTypes.MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT, "handleAddAgentToChat");
                    break;
                case MessageTypes.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT:
                    LogUtil.logDebug("MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT");
                    handleGenericChatMessage(tenantId, email, userId, header, body, MessageTypes.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT, "handleRemoveAgentFromChat");
                    break;
                default:
                    // Unknown types are logged and dropped, with no error sent back to the agent.
                    LogUtil.logDebug("Unknown Msg Type: " + messageId);
                    break;
            }

        } catch (JSONException ex) {
            LogUtil.logException(ex, "EXCEPTION: handleMsg");
        }
    }

    /**
     * Hands the email export to the shared ExportEmail instance and sends the agent the export's
     * URL. Any failure, including a missing interactionId, is only logged and the agent gets no
     * error reply.
     */
    private static void handleEmailDownload(Long tenantId, String email, String userId, JSONObject body) {
    	try {
    		// A missing interactionId throws here and, as with any other failure in this method,
    		// is only logged.
    		String interactionId = body.getString("interactionId");
    		
    		LogUtil.logDebug(
        			String.format(
        				        "handleEmailDownload: " +
        						"tenantId [%s] " +
        						"user [%s] " +
        						"interactionId [%s]",
        						tenantId, userId, interactionId
        			));
    		
    		// A null URL means the export gave no link, and no reply is sent at all.
    		String url = exportEmail.processEmail(tenantId, email, interactionId);
    		if (url != null) {
    			JSONObject response = new JSONObject();
    			// The header carries eventReason 1 and the interaction id as correlationId, so the
    			// UI can match the reply to its request.
    			response.put("context", getHeader(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_EMAIL_DOWNLOAD, userId, email, false, 1, interactionId));
    			response.put("payLoad", ToClientConverter.emailDownloadReply(MessageTypes.MSG_EMAIL_DOWNLOAD, interactionId, url).toJSON());
    			// Long.valueOf throws for a non-numeric userId; that is caught below and only
    			// logged.
    			sendMessageToAgent(tenantId, Long.valueOf(userId), response.toString());
    		}
    	} catch (Exception e) {
    		LogUtil.logException(e, "HandleAgentsMessages::handleEmailDownload() - Exception: " + e.getMessage());
    	}
    }
    /**
     * Reads skillId and logs it together with the agent id. A missing key throws a JSONException
     * that is caught here; a non-string value fails the cast with a ClassCastException, which
     * propagates to handleMessage's catch.
     */
    private static void handleAgentRemoveSkill(Long tenantId, String userId, JSONObject body) {
        try {
            String skillId = (String) body.get("skillId");

            LogUtil.logDebug("HandleAgentMessages.handleAgentRemoveSkill for AgentId: " + userId + ", VCC Skill ID: " + skillId);
        } catch (JSONException e) {
            LogUtil.logException(e, "HandleAgentsMessages::handleAgentRemoveSkill() - Exception: " + e.getMessage());
        }
    }
    
    /**
     * Adds the agent to the gamification totals under the tenant. A non-numeric userId is caught
     * and logged, and no reply is sent.
     */
    public static void handleGamificationStart ( Long tenantId, String email, String userId ) { 		
		try {
			LogUtil.logDebug("handleGamificationStart: "+" user: "+userId);			
			GamificationTotals.getInstance().addAgent(tenantId, Long.parseLong(userId));
		} catch (Exception ex) {
			LogUtil.logException(ex, "handleGamificationStart::EXCEPTION Invalid Message");
		}
	}
    
    /**
     * Removes the agent from the gamification totals; failures are handled the same way as in
     * handleGamificationStart.
     */
    public static void handleGamificationStop (Long tenantId, String email, String userId ) {				
		try {
			LogUtil.logDebug("handleGamificationStop: "+" user: "+userId);
			
			GamificationTotals.getInstance().removeAgent(tenantId, Long.parseLong(userId));
		} catch (Exception ex) {
			LogUtil.logException(ex, "handleGamificationStop::EXCEPTION Invalid Message");
		}
	}
    
    /**
     * Adds the agent to the status flow when start is 1 and removes it for any other value. The
     * agent must be known to Agents; otherwise a warning is logged and nothing changes.
     */
    public static void handleAgentStateFlow (Long tenantId, String email, String userId, int start, int messageId) {				
        // Starts at 0, so an error reply sent before userId has been parsed is addressed to agent
        // 0.
        Long agentId = 0L;
		try {
           LogUtil.logDebug (String.format("handleAgentStateFlow: tenantId [%s] user [%s] start [%d]", tenantId.toString (), userId, start));
            
            agentId = Long.parseLong(userId);
            Agent agent = Agents.getInstance ().getAgent (tenantId, agentId);
            if (agent == null) {
                LogUtil.logWarning (String.format("handleAgentStateFlow::WARNING Agent Not Found for Tenant ID {} and User ID {}", tenantId, agentId));
                return;
            }	
            
            if (start == 1) {
                // Adding is keyed by tenant and agent, while removal below takes only the agent
                // id.
                Agents.getInstance ().addUserToStatusFlow (tenantId, agentId);                
            } else {
                Agents.getInstance ().removeUserToStatusFlow (agentId);
            }
		} catch (Exception ex) {
			LogUtil.logException(ex, "handleAgentStateFlow::EXCEPTION Invalid Message");
            // eventReason 0 and an empty correlation id mark this as a failure reply for the given
            // messageId.
            sendMsgError(tenantId, AGENT_EVENTS, messageId, agentId, email, false, 0, "");
		}
	}
    
    
    // Handle Add Agent To Chat message
    public static void handleAddAgentToChat(Long tenantId, String email, String userId, JSONObject header, JSONObject body, int messageType, String methodName) {
        
        // Declared outside the try so the catch can still address error replies. While it is null,
        // both error senders return without sending anything.
        String interactionId = null;
        ChatMessage chatMessage = null;
        
        try {
            LogUtil.logDebug (String.format("handleAddAgentToChat::[%s] body[%s] ", methodName, body.toString() ));
            
            // add user name
            Long lvUserId = Long.parseLong(userId);
            // A missing interactionId throws here, before any state changes.
            interactionId = body.getString("interactionId");
            
            // When the requesting agent is found, its chat name is written into body before
            // parsing, so the parsed ChatMessage carries the agent's display name.
            Agent agent = Agents.getInstance ().getAgent (tenantId, lvUserId, email, messageType, INTERACTION_EVENTS);
            if (agent != null) {
                body.put("displayName", agent.getChatName());
                
                LogUtil.logDebug( "handleAddAgentToChat:: AgentId: "+agent.getId());
            }

            // invalidUsers and errors grow together, one entry per rejected user, so errors[i]
            // explains invalidUsers[i]; addedUsers lists the accepted ids. All three go into every
            // error or success reply.
            JSONArray invalidUsers = new JSONArray();
            JSONArray addedUsers = new JSONArray();
            JSONArray errors = new JSONArray();
            
            // chat message
            chatMessage = ChatMessage.parseChatMessage (tenantId, interactionId, body, 1);
            
            // On a parse failure two error replies go out: one with the request type under
            // AGENT_EVENTS, and one with the conference type under INTERACTION_EVENTS.
            if (chatMessage == null) {
                LogUtil.logDebug (String.format("handleAddAgentToChat::[%s] Invalid Message [%s] ", methodName, body.toString() ));
                sendChatMessageErrorToAgent (tenantId, userId, interactionId, null, messageType, invalidUsers, addedUsers, errors);
                
                sendConferenceMessageErrorToAgent (tenantId, userId, interactionId, null, MessageTypes.MSG_CHAT_AGENT_CONFERENCE_AGENT, invalidUsers,addedUsers,errors);
                return;
            }
            
            JSONArray usersArray = chatMessage.getAddUsers ();
            
            // A message without users to add gets the same pair of error replies, with all three
            // lists still empty.
            if (usersArray == null) {
                sendChatMessageErrorToAgent (tenantId, userId, interactionId, null, messageType, invalidUsers, addedUsers, errors);
                sendConferenceMessageErrorToAgent (tenantId, userId, interactionId, null, MessageTypes.MSG_CHAT_AGENT_CONFERENCE_AGENT, invalidUsers, addedUsers, errors);                
                return;
            }
            
            LogUtil.logDebug( String.format ("handleAddAgentToChat::MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT sending to [%d] users", usersArray.length() ));
            
            // keep user lists
            Map<Long, Long> conferenceUsers = new HashMap<>();
            
            // Each requested id is a tenant id. For a VCC tenant it is mapped to the SCC id for
            // lookups and sessions, while the reply lists keep the tenant form; for example
            // request id 55 mapped to SCC id 901 looks up agent 901 but puts "55" into addedUsers.
            for( int ii=0; ii < usersArray.length(); ii++ ) {                
                Long finalUserId = Utilities.getLongFromJSON (usersArray, ii);
                Long lvTenantUserId = finalUserId;
                // Request ids are tenant ids. For VCC tenants they are mapped to SCC ids to look up
                // the live agent and its sessions, while replies keep the tenant id.
                Long lvSCCUserId = MessagingProxy.getInstance().tenantIsVCC(tenantId) ? Tenants.getSCCUserId (tenantId, finalUserId) : finalUserId;
                LogUtil.logDebug( "handleAddAgentToChat() - Adding userId: "+lvSCCUserId);                
                
                // find if this user is available
                Agent lvAddedAgent = Agents.getInstance().getAgent(tenantId, lvSCCUserId);
                // A user who is not logged in gets AGENT_NOT_LOGGED_IN; a logged-in user who is
                // not ready for chat gets MAX_MEDIA_TYPE_REACHED. In both cases the user is
                // skipped.
                if (lvAddedAgent == null || !lvAddedAgent.isReady4MediaType(GlobalVars.MEDIA_CHAT)) {                    
                    invalidUsers.put(String.valueOf(lvTenantUserId));
                    if (lvAddedAgent == null) {
                        errors.put(ErrorCodes.AGENT_NOT_LOGGED_IN);
                    } else {
                        errors.put(ErrorCodes.MAX_MEDIA_TYPE_REACHED);
                    }
                    continue;
                }
                
                // The map is used as a set of tenant ids. A duplicate id in the request collapses
                // here, but still adds a second session call and a second addedUsers entry.
                conferenceUsers.put(lvTenantUserId, lvTenantUserId);
                
                // The session is registered under the SCC id, the same id used to find the agent.
                ChatSessionsManager.getInstance().addSessionToUser (tenantId, lvSCCUserId, chatMessage.getId());
                LogUtil.logDebug(String.format("handleAddAgentToChat() - Adding SCCuserId[%d] VCCuserId[%d] - user added", lvSCCUserId, lvTenantUserId));
                
                // keep list
                addedUsers.put (String.valueOf (lvTenantUserId));
            }
            
                        
            // user list empty, sending client messages and exit
            if (conferenceUsers.isEmpty()) {
                // When nobody could be added, the requester gets both error replies with the
                // filled lists, and no conference messages are sent.
                LogUtil.logDebug( "handleAddAgentToChat() - No users added to conference");
                sendChatMessageErrorToAgent (tenantId, userId, interactionId, null, messageType, invalidUsers, addedUsers, errors);
                sendConferenceMessageErrorToAgent (tenantId, userId, interactionId, null, MessageTypes.MSG_CHAT_AGENT_CONFERENCE_AGENT, invalidUsers,addedUsers,errors);
                return;
            }
                              
            // interaction owner is identified by MainUserId            
            
            // 1st: CONFERENCE_START_SUCCESS message to Owner (PABX)
            Long lvParticipantId = chatMessage.getMainUserId();
            if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                lvParticipantId = Tenants.getSCCUserId(tenantId, chatMessage.getMainUserId());
            }
            // The owner gets the success message together with all three lists, so it learns both
            // who joined and who was refused.
            HandleChatMessages.sendChatConferenceSuccessMessageToAgent (tenantId, chatMessage.getMainUserId(), interactionId, chatMessage, messageType, lvParticipantId, invalidUsers, addedUsers, errors);            
            // 2nd: CHAT_AGENT_ADD AGENT_TO_CHAT message to other people in the conference
            HandleChatMessages.sendChatMessageToConferenceUsers (tenantId, interactionId, chatMessage, messageType);            
            // 3rd: CHAT_AGENT_ADD_AGENT_TO_CHAT message to ChatClient (WebPage)
            HandleChatMessages.sendChatMessageToClient (tenantId, interactionId, chatMessage, messageType, lvUserId);
            
            LogUtil.logDebug( String.format ("handleAddAgentToChat::MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT  [%s]  [%s]"
                    , chatMessage.getAddUserNames ().toString (), chatMessage.getAddUsers ().toString()));            
            // One new-conference payload is built and the same text is sent to every added user;
            // invalidUsers goes into it as well.
            ClientMessage clientMessage = ToClientConverter.addAgentToChat (MessageTypes.MSG_CHAT_NEW_CONFERENCE_INTERACTION, interactionId, InteractionSearch.getItem (tenantId, interactionId, false), chatMessage, invalidUsers);            
            JSONObject response = new JSONObject();
            // The header's userId is the requester, not the recipient, since one message is reused
            // for all recipients.
            response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_CHAT_NEW_CONFERENCE_INTERACTION, userId, "", false, 1, interactionId));
            response.put("payLoad", clientMessage.toJSON());
            
            // Map keys are tenant ids, so for VCC tenants each key is mapped to its SCC id again
            // before sending; other tenants send to the key as it is.
            if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {                
                Iterator iter = conferenceUsers.keySet().iterator();                
                while (iter.hasNext()) {
                    Long finalUserId = (Long) iter.next();
                    Long lvTenantUserId = Tenants.getSCCUserId(tenantId, finalUserId);
                    
                    sendMessageToAgent(tenantId, lvTenantUserId, response.toString());
                }
                
            } else {
                Iterator iter = conferenceUsers.keySet().iterator();
                
                while (iter.hasNext()) {
                    Long finalUserId = (Long) iter.next();
                    sendMessageToAgent(tenantId, finalUserId, response.toString());
                }                
            }
            
            // updating Chat Specific data
            HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId (), chatMessage.getId (), 0, chatMessage.getActiveUsersList());
            
        } catch (Exception ex) {
            // Any failure sends the chat error with whatever ChatMessage was parsed, plus a
            // conference error; the lists are null because they are local to the try block.
            LogUtil.logException(ex, String.format( "handleAddAgentToChat::[%s] EXCEPTION", methodName));

            sendChatMessageErrorToAgent (tenantId, userId, interactionId, chatMessage, messageType, null, null, null);
            sendConferenceMessageErrorToAgent (tenantId, userId, interactionId, null, MessageTypes.MSG_CHAT_AGENT_CONFERENCE_AGENT, null, null, null);
        }
    }
    
    // Handle generic agent chat messages (message, typing, received, remove agent)
    public static void handleGenericChatMessage(Long tenantId, String email, String userId, JSONObject header, JSONObject body, int messageType, String methodName) {
        
        // Kept outside the try so the catch can address the error reply; a null id means no reply
        // is sent.
        String interactionId = null;
        ChatMessage chatMessage = null;
        
        try {
            LogUtil.logDebug (String.format("HandleChatMessages::[%s] body[%s] ", methodName, body.toString() ));
            
            // add user name
            Long lvUserId = Long.parseLong(userId);
            // A missing interactionId throws before anything is sent.
            interactionId = body.getString("interactionId");
            
            // As in handleAddAgentToChat, the chat name is put into body before parsing, so the
            // message shown to others carries it.
            Agent agent = Agents.getInstance ().getAgent (tenantId, lvUserId, email, messageType, INTERACTION_EVENTS);
            if (agent != null) {
                body.put("displayName", agent.getChatName());
            }

            // chat message
            chatMessage = ChatMessage.parseChatMessage (tenantId, interactionId, body, 1);
            
            // An unparseable message gets only a single chat error reply under AGENT_EVENTS.
            if (chatMessage == null) {
                LogUtil.logDebug (String.format("HandleChatMessages::[%s] Invalid Message [%s] ", methodName, body.toString() ));
                sendChatMessageErrorToAgent (tenantId, userId, interactionId, null, messageType, null, null, null);
                return;
            }
            
            // 1st: send ChatClient(WebPage) - ignore terminate
            if (messageType != MessageTypes.MSG_CHAT_AGENT_TERMINATE) HandleChatMessages.sendChatMessageToClient (tenantId, interactionId, chatMessage, messageType, Long.parseLong(userId));
            // 2nd: Send to Owner(PABX) 
            Long lvParticipantId = chatMessage.getMainUserId();
            // The owner is addressed by its MainUserId; for VCC tenants the SCC form is passed as
            // the participant id.
            if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                lvParticipantId = Tenants.getSCCUserId(tenantId, chatMessage.getMainUserId());
            }
            
            // Every type handled here reaches the owner, and then the conference users on the next
            // line.
            HandleChatMessages.sendChatMessageToAgent (tenantId, chatMessage.getMainUserId(), interactionId, chatMessage, messageType, lvParticipantId);            
            // 3rd: Send to Conference People (PABX)
            HandleChatMessages.sendChatMessageToConferenceUsers (tenantId, interactionId, chatMessage, messageType);
	    

            // 4th: Updating Data
		if (MessageTypes.MSG_CHAT_AGENT_MESSAGE == messageType) {
                    // Only plain chat messages are stored in the chat history; typing, received
                    // and remove messages are not.
                    HandleChatMessages.updateChatData (tenantId, chatMessage.getId (), chatMessage );

                    // route back this item as first response (web chat)
                    if (agent != null) {
                        // The session manager decides whether this is the agent's first response
                        // on the interaction. Only then is a first-response Kafka event sent, with
                        // user, campaign and skill ids converted to VCC form.
                        boolean firstResponse =
                            ChatSessionsManager
                                .getInstance()
                                    .checkAndInserFirstResponse(interactionId, tenantId, agent.getId());
                    
                        if (firstResponse) {
                            // If the item cannot be found, the first-response event is skipped but
                            // the message has already been delivered.
                            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
                
                            if (interaction != null) {
                                KafkaEventGenerator
                                    .getInstance()
                                        .sendInteractionFirstResponseEvent(
                                                tenantId,
                                                interactionId,
                                                interaction.getMediaTypeString(),
                                                IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId()),
                                                IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                                                IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()));
                            }
                        }
                    }
                }


            // 5th: Updating Chat Specific data: deleted conference participants
		if (MessageTypes.MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT == messageType) {
			// Without a list of users to remove the method returns here, before the chat data is
			// updated.
			JSONArray usersArray = chatMessage.getRemoveUsers ();
			if (usersArray == null) return;
			LogUtil.logDebug( String.format ("HandleChatMessages::MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT removing [%d] users", usersArray.length ()));
			for( int ii=0; ii < usersArray.length(); ii++ ) {
				// Ids arrive in tenant form; for VCC tenants each is mapped to SCC form before its
				// session is removed, matching how sessions were added.
				Long finalUserId = Utilities.getLongFromJSON (usersArray, ii);
				lvUserId = MessagingProxy.getInstance().tenantIsVCC(tenantId) ? Tenants.getSCCUserId (tenantId, finalUserId) : finalUserId;
				
				ChatSessionsManager.getInstance().removeSessionFromUser (tenantId, lvUserId, chatMessage.getId());
			}           		
                    // Stores the active user list from the parsed message, which records who is
                    // left after the removal.
                    HandleChatMessages.updateChatSpecificData(tenantId, chatMessage.getId(), 0, chatMessage.getActiveUsersList());                    
		}

            // only terminate messages go on from here
            if (MessageTypes.MSG_CHAT_AGENT_TERMINATE != messageType) return;
            if (agent == null) return;            
            // Starts at -1 and stays there when profileId is missing or its conversion throws; the
            // exception is ignored on purpose so the terminate can go on.
            Long profileId =-1L;
            
            try {                
                profileId = Utilities.getLongFromJSON (body, "profileId");
                if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                    profileId = Tenants.getSCCProfileId(tenantId, profileId);
                }
            } catch (Exception ee) {                 }
            
            // Sessions are cleared for every user before the already-terminated check, so a
            // repeated terminate still removes any leftover sessions.
            ChatSessionsManager.getInstance().removeSessionFromAllUser (tenantId, interactionId);
            
            // already terminated ? Check first
            if (HandleChatMessages.isChatAlreadyTerminated(tenantId, interactionId)) {   return;   }
            
            LogUtil.logDebug( String.format ("handleGenericChatMessage [%s] [%s]", tenantId, profileId));
            
            // Reason 1 selects the agent-terminate message type in
            // sendChatTerminateToChatClientInternal.
            sendChatTerminateToChatClient(tenantId, profileId, interactionId, agent, 1);            
            
            // processing connectors (including ACD)        
            ConnectorProcessor.processConnectors4TerminatedChat(tenantId, agent, interactionId, null);
        } catch (Exception ex) {
            LogUtil.logException(ex, String.format( "HandleChatMessages::[%s] EXCEPTION", methodName));

            sendChatMessageErrorToAgent (tenantId, userId, interactionId, chatMessage, messageType, null, null, null);
        }        
    }
    
    // Handle agent chat terminate message
    public static void handleAgentChatTerminateMessage(Long tenantId, String email, String userId, JSONObject header, JSONObject body, int messageType, String methodName) {
        
        // Kept outside the try so the catch can address the error reply; a null id means no reply
        // is sent.
        String interactionId = null;
        ChatMessage chatMessage = null;
        
        try {
            // methodName serves only as a label in this method's log text.
            LogUtil.logDebug (String.format("handleAgentChatTerminateMessage::[%s] body[%s] ", methodName, body.toString() ));
            
            // add user name
            Long lvUserId = Long.parseLong(userId);
            interactionId = body.getString("interactionId");

            // chat message
            chatMessage = ChatMessage.parseChatMessage (tenantId, interactionId, body, 1);
            
            if (chatMessage == null) {
                LogUtil.logDebug ( String.format("handleAgentChatTerminateMessage::[%s] Invalid Message [%s] ", methodName, body.toString() ));                
                sendChatMessageErrorToAgent (tenantId, userId, interactionId, null, messageType, null, null, null);
                return;
            }
            
            // Owner id in SCC form for VCC tenants, used as the participant id when notifying the
            // owner.
            Long lvParticipantId = chatMessage.getMainUserId();            
            if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) lvParticipantId = Tenants.getSCCUserId(tenantId, chatMessage.getMainUserId());
            
            // 1st: Send to Owner(PABX) 
            HandleChatMessages.sendChatMessageToAgent (tenantId, chatMessage.getMainUserId(), interactionId, chatMessage, messageType, lvParticipantId);            
            // 2nd: Send to Conference People (PABX)
            HandleChatMessages.sendChatMessageToConferenceUsers (tenantId, interactionId, chatMessage, messageType);
            
            // The agent is looked up only after the owner and conference have been told, so they
            // get the terminate even when this agent is not found.
            Agent agent = Agents.getInstance ().getAgent (tenantId, lvUserId, email, messageType, INTERACTION_EVENTS);
            
            if (agent == null) return;
            
            // Starts at -1 and stays there if profileId is missing or cannot be converted.
            Long profileId =-1L;
            
            try {                
                profileId = Utilities.getLongFromJSON (body, "profileId");
                
                if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                    profileId = Tenants.getSCCProfileId(tenantId, profileId);
                }
            } catch (Exception ee) {  }
            
            // Sessions are cleared for every user even when the chat turns out to be already
            // terminated.
            ChatSessionsManager.getInstance().removeSessionFromAllUser (tenantId, interactionId);
            
            // already terminated ? Check first            
            if (HandleChatMessages.isChatAlreadyTerminated(tenantId, interactionId)) {   return;   }
            LogUtil.logDebug( String.format ("handleAgentChatTerminateMessage [%s] [%s]", tenantId, profileId));
            
            // Unlike the generic handler, this path updates the chat's social items before telling
            // the client.
            HandleChatMessages.updateChatSocialItems (tenantId, interactionId);            
            // Reason 1 gives an agent-terminate message to the web chat client.
            sendChatTerminateToChatClient(tenantId, profileId, interactionId, agent, 1);
            
            // processing connectors (including ACD)        
            ConnectorProcessor.processConnectors4TerminatedChat(tenantId, agent, interactionId, null);
        } catch (Exception ex) {
            // The same error reply as a parse failure, carrying the ChatMessage if parsing had
            // already succeeded.
            LogUtil.logException(ex, String.format( "HandleChatMessages::[%s] EXCEPTION", methodName));
            
            sendChatMessageErrorToAgent (tenantId, userId, interactionId, chatMessage, messageType, null, null, null);
        }        
    }
    
    
    
    // sends chat error messages to agent
    private static void sendChatMessageErrorToAgent (Long tenantId, String userId, String interactionId
            , ChatMessage chatMessage, int messageType
            , JSONArray wrongUsers, JSONArray addedUsers, JSONArray errors) {
        
        // Every exception is swallowed, so a failed error reply leaves no trace in the log.
        try {
            // Without an interaction id nothing is sent, which covers failures that happen before
            // the id is read.
            if (interactionId == null) return;
            
            ClientMessage clientMessage = ToClientConverter.chatError (messageType, interactionId, chatMessage, wrongUsers, addedUsers, errors);
            
            JSONObject response = new JSONObject();
            // Sent under AGENT_EVENTS with eventReason 0, unlike the conference variant below,
            // which uses INTERACTION_EVENTS.
            response.put("context", getHeader (tenantId, AGENT_EVENTS, messageType, userId, "", false, 0, interactionId));
            response.put("payLoad", clientMessage.toJSON());

            sendMessageToAgent( tenantId, Long.parseLong(userId), response.toString() );
            
        } catch (Exception ex) { }
    }

    
    // sends messages to agent, specifying failure on add-user to conference
    private static void sendConferenceMessageErrorToAgent (Long tenantId, String userId, String interactionId
            , ChatMessage chatMessage, int messageType
            , JSONArray wrongUsers, JSONArray addedUsers, JSONArray errors) {
        
        // The same as sendChatMessageErrorToAgent except that the header uses INTERACTION_EVENTS;
        // failures are swallowed the same way.
        try {
            if (interactionId == null) return;
            
            ClientMessage clientMessage = ToClientConverter.chatError (messageType, interactionId, chatMessage, wrongUsers, addedUsers, errors);
            
            JSONObject response = new JSONObject();
            response.put("context", getHeader (tenantId, INTERACTION_EVENTS, messageType, userId, "", false, 0, interactionId));
            response.put("payLoad", clientMessage.toJSON());

            sendMessageToAgent( tenantId, Long.parseLong(userId), response.toString() );

        } catch (Exception ex) { }
    }
    
    /**
     * stores reply message for future use
     * @param tenantId
     * @param email
     * @param userId
     * @param header
     * @param body 
     */
    public static void handleSaveReplyToHistory (Long tenantId, String email, String userId, JSONObject header, JSONObject body) {
        
        // Declared before the try so the catch can address its error reply. If userId was never
        // parsed, that reply goes to user -1 with the item id read so far.
        String lvItemId = null;
        Long lvUserId = -1L;
        
		try {
           // get parameters
           lvItemId = body.getString("interactionId");
           String lvMsg = body.getString("replyMsg");     	   
           // profileId is read through Utilities; a missing key throws and leads to an error
           // reply.
           Long lvProfileId = Utilities.getLongFromJSON (body, "profileId");
                      
           String lvAuthor = body.getString("authorName");           
           
           LogUtil.logDebug(String.format("handleSaveReplyToHistory:   user [%s] interactionId [%s]  lvProfileId[%s]  lvAuthorName[%s]", email, lvItemId, lvProfileId.toString (), lvAuthor));
           
                      
           lvUserId = Long.parseLong(userId);
           Agent agent = Agents.getInstance ().getAgent (tenantId, lvUserId, email, MessageTypes.MSG_AGENT_SAVE_REPLY_TO_HISTORY, INTERACTION_EVENTS);
           // An unknown agent returns without any reply.
           if (agent == null) return;
           
           // translating given SCC profile id to Tenant PRofidId
           Long lvSCCProfileId = lvProfileId;
           if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
               lvSCCProfileId = Tenants.getSCCProfileId(tenantId, lvProfileId);
           }
           
           // saving reply to history, title is generated
           String lvTitle = Utilities.getTitleFromcontent (lvMsg);
           // saveReplyToHistory returns 1 on success; any other value gets an error reply carrying
           // the item id. The three trailing arguments are always empty strings here.
           if (agent.saveReplyToHistory(lvItemId, lvMsg, lvSCCProfileId, lvAuthor, lvTitle, "","","") == 1) {
           
                LogUtil.logDebug(String.format("handleSaveReplyToHistory:   SUCCESS interactionId[%s] ", lvItemId));
               
                JSONObject response = new JSONObject();
                ClientMessage clientMessage = ToClientConverter.reply (MessageTypes.MSG_AGENT_SAVE_REPLY_TO_HISTORY, lvItemId);
                // The success reply uses eventReason 1 and the item id as correlationId.
                response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_SAVE_REPLY_TO_HISTORY, userId, email, false, 1, lvItemId));
                response.put("payLoad", clientMessage.toJSON());
               
               sendMessageToAgent( tenantId, lvUserId, response.toString() );
           }  else {
                LogUtil.logDebug("handleSaveReplyToHistory:   ERROR interactionId:  "+lvItemId );
                sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_SAVE_REPLY_TO_HISTORY, lvUserId, email, false, 0, lvItemId);
           }
		} catch (Exception ex) {
            LogUtil.logException(ex, "handleSaveReplyToHistory::EXCEPTION Invalid Message");
            sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_SAVE_REPLY_TO_HISTORY, lvUserId, email, false, 0, lvItemId);            
		}
    }
    
    /**
     * agent wants to reply to social item
     * @param tenantId
     * @param email
     * @param userId
     * @param header
     * @param body 
     */
    public static void handleAgentReplyToSocial (Long tenantId, String email, String userId, JSONObject header, JSONObject body) { 
        
        // Defaults used by the catch's error reply when parsing fails early.
        String lvItemId = null;
        Long lvUserId = -1L;
        
		try {
           // get parameters
           lvItemId = body.getString("interactionId");
           String lvMsg = body.getString("replyMsg");     	   
           Long lvProfileId = Utilities.getLongFromJSON (body, "profileId");
           
           String lvAuthor = body.getString("authorName");           
           
           // mediaType, socialItemId, authorId and url are required; parentId alone is optional.
           int mediaType = body.getInt("mediaType");           
           String socialItemId = body.getString("socialItemId");
           String parentId = null;
           
           try {
               // parentId stays null when absent, and that null is passed to replyToSocial.
               parentId = body.getString("parentId");               
           } catch (Exception ee) { }
           
            String lvAuthorId = body.getString("authorId");
            // The body's url field is what is passed as the author handle.
            String lvAuthorHandle = body.getString("url");
           
           LogUtil.logDebug(String.format("handleAgentReplyToSocial:   user [%s] interactionId [%s]  mediaType[%d]  socialItemId[%s] lvProfileId[%s]", email, lvItemId, mediaType, socialItemId, lvProfileId.toString ()));
           
                      
           lvUserId = Long.parseLong(userId);
           Agent agent = Agents.getInstance ().getAgent (tenantId, lvUserId, email, MessageTypes.MSG_AGENT_ITEM_REPLY_TO_SOCIAL, INTERACTION_EVENTS);
           if (agent == null) return;
           
           // translating given SCC profile id to Tenant PRofidId
           Long lvSCCProfileId = lvProfileId;
           // Maps a tenant profile id to SCC form for VCC tenants, as in handleSaveReplyToHistory.
           if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
               lvSCCProfileId = Tenants.getSCCProfileId(tenantId, lvProfileId);
           }
           
           // A return value of 1 means the reply was accepted; any other value gets an error reply
           // carrying the item id.
           if (agent.replyToSocial (lvItemId, lvMsg, mediaType , lvSCCProfileId, socialItemId, lvAuthorHandle, lvAuthor, parentId, lvAuthorId) == 1) {
               
                LogUtil.logDebug(String.format("handleAgentReplyToSocial: SUCCESS interactionId[%s] ", lvItemId));
               
                JSONObject response = new JSONObject();
                ClientMessage clientMessage = ToClientConverter.reply (MessageTypes.MSG_AGENT_ITEM_REPLY_TO_SOCIAL, lvItemId);
                response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_REPLY_TO_SOCIAL, userId, email, false, 1, lvItemId));
                response.put("payLoad", clientMessage.toJSON());
               
               sendMessageToAgent( tenantId, lvUserId, response.toString() );
           }  else {
                LogUtil.logDebug("handleAgentReplyToSocial:   ERROR interactionId: "+lvItemId );
                sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_REPLY_TO_SOCIAL, lvUserId, email, false, 0, lvItemId);
           }
		} catch (Exception ex) {
            LogUtil.logException(ex, "handleAgentReplyToSocial::EXCEPTION Invalid Message");
            sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_REPLY_TO_SOCIAL, lvUserId, email, false, 0, lvItemId);            
		}
    }
    
    
    /**
     * agent submits a new twitter item
     * @param tenantId
     * @param email
     * @param userId
     * @param header
     * @param body 
     */
    public static void handleAgentSubmitNewTweet (Long tenantId, String email, String userId, JSONObject header, JSONObject body) { 
        
        
        // Starts at -1, so an error reply sent before userId is parsed goes to user -1.
        Long lvUserId = -1L;
        
		try {
           // get parameters
           String lvMsg = body.getString("replyMsg");     	   
           Long lvProfileId = Utilities.getLongFromJSON (body, "profileId");           
           String lvAuthor = body.getString("authorName");
           // authorId is passed to the agent as the account.
           String lvAccount = body.getString("authorId");
           
            LogUtil.logDebug(String.format("handleAgentSubmitNewTweet:   user [%s]   profileId[%s] lvAuthorId[%s]", email, lvProfileId.toString (), lvAccount));      
                      
           lvUserId = Long.parseLong(userId);
           Agent agent = Agents.getInstance ().getAgent (tenantId, lvUserId, email, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER, INTERACTION_EVENTS);
           // An unknown agent returns without any reply.
           if (agent == null) return;
           
           // The item id is generated here, not taken from the request, and is sent back in the
           // success reply so the UI learns it.
           String lvItemId = UUID.randomUUID ().toString ();
           
           // Unlike the social reply path, profileId is passed as received, with no VCC mapping.
           if (agent.submitNewTwitterIntreaction (lvItemId, lvMsg, lvProfileId, lvAuthor, lvAccount) == 1) {
               
                    LogUtil.logDebug(String.format("handleAgentSubmitNewTweet:   SUCCESS interactionId[%s] ", lvItemId));
               
                JSONObject response = new JSONObject();
                ClientMessage clientMessage = ToClientConverter.reply (MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER, lvItemId);
                response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER, userId, email, false, 1, lvItemId));
                response.put("payLoad", clientMessage.toJSON());
                
                sendMessageToAgent( tenantId, lvUserId, response.toString() );
                
           }  else {
               
                LogUtil.logDebug(String.format("handleAgentSubmitNewTweet:   ERROR submitting interactionId[%s] ", lvItemId ));
               
                // Failure replies carry a null item id, so the UI gets no correlation id for them.
                sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER, lvUserId, email, false, 0, null);
           }
            
		} catch (Exception ex) {
           LogUtil.logException(ex, "handleAgentSubmitNewTweet::EXCEPTION Invalid Message");
           sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER, lvUserId, email, false, 0, null);
		}
    }
    
    
    /**
     * agent submits a new twitter direct message
     * @param tenantId
     * @param email
     * @param userId
     * @param header
     * @param body 
     */
    public static void handleAgentSubmitNewTweetDM (Long tenantId, String email, String userId, JSONObject header, JSONObject body) { 
        
        
        // Starts at -1 for error replies sent before userId is parsed.
        Long lvUserId = -1L;
        
		try {
            // get parameters
            String lvMsg = body.getString("replyMsg");     	   
            Long lvProfileId = Utilities.getLongFromJSON (body, "profileId");           
            String lvAuthor = body.getString("authorName");           
            String lvAccountId = body.getString("authorId");
            // authorHandle is required here; a missing value throws and gets an error reply.
            String lvAccountHandle = body.getString("authorHandle");
           
            LogUtil.logDebug(String.format("handleAgentSubmitNewTweetDM:   user [%s]   profileId[%s] AuthorId[%s] AuthorHandle[%s]", email, lvProfileId.toString (), lvAccountId, lvAccountHandle));
                      
            lvUserId = Long.parseLong(userId);
            Agent agent = Agents.getInstance ().getAgent (tenantId, lvUserId, email, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER_DM, INTERACTION_EVENTS);
            if (agent == null) return;
           
            // A fresh random id becomes the new item's interaction id and is returned in the
            // success reply.
            String lvItemId = UUID.randomUUID ().toString ();
            // The handle is passed before the profile id, an argument order different from the
            // post-submit handler above.
            if (agent.sendNewTwitterDirectMessage(lvItemId, lvMsg, lvAccountHandle, lvProfileId, lvAuthor, lvAccountId) == 1) {
                    
                LogUtil.logDebug(String.format("handleAgentSubmitNewTweetDM:   SUCCESS interactionId[%s] ", lvItemId));
               
                JSONObject response = new JSONObject();
                ClientMessage clientMessage = ToClientConverter.reply (MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER_DM, lvItemId);
                response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER_DM, userId, email, false, 1, lvItemId));
                response.put("payLoad", clientMessage.toJSON());
               
               sendMessageToAgent( tenantId, lvUserId, response.toString() );
               
           }  else {
               
                LogUtil.logDebug(String.format("handleAgentSubmitNewTweetDM:   ERROR submitting interactionId[%s] ", lvItemId ));
               
                // The error reply has a null correlation id, as in the other submit handlers.
                sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER_DM, lvUserId, email, false, 0, null);
           }
            
		} catch (Exception ex) {
	            LogUtil.logException(ex, "handleAgentSubmitNewTweetDM::EXCEPTION Invalid Message");
	            sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER_DM, lvUserId, email, false, 0, null);
		}
    }
    
    
    /**
     * agent submits a new facebook item
     * @param tenantId
     * @param email
     * @param userId
     * @param header
     * @param body 
     */
    public static void handleAgentSubmitNewFacebook (Long tenantId, String email, String userId, JSONObject header, JSONObject body) { 
        
        // Starts at -1 for error replies sent before userId is parsed.
        Long lvUserId = -1L;
        
		try {
            // get parameters
            String lvMsg = body.getString("replyMsg");     	   
            Long lvProfileId = Utilities.getLongFromJSON (body, "profileId");           

            String lvAuthor = body.getString("authorName");
            // authorHandle and authorId are both required.
            String lvAuthorHandle = body.getString("authorHandle");
            String lvAccountId = body.getString("authorId");
           
            LogUtil.logDebug(String.format("handleAgentSubmitNewFacebook:   user [%s]   profileId[%s] lvAuthorId[%s] lvAuthorHandle[%s]", email, lvProfileId.toString (), lvAccountId, lvAuthorHandle));
                      
            lvUserId = Long.parseLong(userId);
            Agent agent = Agents.getInstance ().getAgent (tenantId, lvUserId, email, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK, INTERACTION_EVENTS);
            if (agent == null) return;
           
            // The new interaction id is generated locally and returned on success.
            String lvItemId = UUID.randomUUID ().toString ();
           
            // A return value of 1 means the post was published; anything else gets an error reply.
            if (agent.publishNewFacebookInteraction(lvItemId, lvMsg, lvAuthorHandle, lvProfileId, lvAuthor, lvAccountId) == 1) {
                    
                LogUtil.logDebug(String.format("handleAgentSubmitNewFacebook:   SUCCESS interactionId[%s] ", lvItemId));
               
                JSONObject response = new JSONObject();
                ClientMessage clientMessage = ToClientConverter.reply (MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK, lvItemId);
                response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK, userId, email, false, 1, lvItemId));
                response.put("payLoad", clientMessage.toJSON());
               
               sendMessageToAgent( tenantId, lvUserId, response.toString() );
               
           }  else {
               
                LogUtil.logDebug(String.format("handleAgentSubmitNewFacebook:   ERROR submitting interactionId[%s] ", lvItemId ));
               
                sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK, lvUserId, email, false, 0, null);
           }
            
		} catch (Exception ex) {
	            LogUtil.logException(ex, "handleAgentSubmitNewFacebook::EXCEPTION Invalid Message");
	            sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK, lvUserId, email, false, 0, null);
		}
    }
    
    
        /**
     * agent submits a new facebook private message
     * @param tenantId
     * @param email
     * @param userId
     * @param header
     * @param body 
     */
    public static void handleAgentSubmitNewFacebookPM (Long tenantId, String email, String userId, JSONObject header, JSONObject body) { 
        
        // Starts at -1 for error replies sent before userId is parsed.
        Long lvUserId = -1L;
        
		try {
            // get parameters
            String lvMsg = body.getString("replyMsg");     	   
            Long lvProfileId = Utilities.getLongFromJSON (body, "profileId");           

            String lvAuthor = body.getString("authorName");
            String lvAuthorHandle = body.getString("authorHandle");
            String lvAccountId = body.getString("authorId");
           
            LogUtil.logDebug(String.format("handleAgentSubmitNewFacebookPM:   user [%s]   profileId[%s] lvAuthorId[%s] lvAuthorHandle[%s]", email, lvProfileId.toString (), lvAccountId, lvAuthorHandle));
                      
            lvUserId = Long.parseLong(userId);
            // The lookup, success reply and error replies here all use the post-submit message
            // type instead of a type of their own.
            Agent agent = Agents.getInstance ().getAgent (tenantId, lvUserId, email, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK, INTERACTION_EVENTS);
            if (agent == null) return;
           
                // The new item's id is generated locally and returned on success.
                String lvItemId = UUID.randomUUID ().toString ();           
            // A return value of 1 means the message was sent; anything else gets an error reply.
            if (agent.sendNewFacebookMessage(lvItemId, lvMsg, lvAuthorHandle, lvProfileId, lvAuthor, lvAccountId) == 1) {
                    
                    LogUtil.logDebug(String.format("handleAgentSubmitNewFacebookPM:   SUCCESS interactionId[%s] ", lvItemId));
               
                JSONObject response = new JSONObject();
                ClientMessage clientMessage = ToClientConverter.reply (MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK, lvItemId);
                response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK, userId, email, false, 1, lvItemId));
                response.put("payLoad", clientMessage.toJSON());
               
               sendMessageToAgent( tenantId, lvUserId, response.toString() );
               
           }  else {
               
                LogUtil.logDebug(String.format("handleAgentSubmitNewFacebookPM:   ERROR submitting interactionId[%s] ", lvItemId ));
               
                sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK, lvUserId, email, false, 0, null);
           }
            
		} catch (Exception ex) {
	            LogUtil.logException(ex, "handleAgentSubmitNewFacebookPM::EXCEPTION Invalid Message");
	            sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK, lvUserId, email, false, 0, null);
		}
    }
    
    
    /**
     * Agent-to-agent transfer. Checks run in order: sender known, target connected (required for
     * chat 1000 and online work item 3000), media enabled, then target ready or, when offline,
     * under the email or social max. On success the item moves owner, events go out, both agents' UIs are
     * updated, and per-media follow-up runs. The finally block then forwards the transfer to VCC
     * unless isTransfered was cleared or no transfer data was built.
     */
    public static void handleTransferToAgent (Long tenantId, String email, String userId, JSONObject header, JSONObject body) {
		
		// Defaults that the catch and finally blocks can read even if parsing fails partway.
		String lvItemId = "";
		int lvMediaType = GlobalVars.MEDIA_CHAT;
		String socialItemId = null;
		// The target as given in the request, in tenant form for VCC tenants; replies and Kafka
		// events keep this form.
		Long lvToUserId = -1L;
                Long lvFromUserId = -1L;
                // The target in SCC form, used for lookups, ownership, counters and sending to the
                // target.
                Long lvTransferToSCCuserId = -1L;
                // Set only once every step up to the UI updates has succeeded; the finally block
                // needs it to forward the transfer.
                InteractionTranfer transferData = null;
                // isTransfered is cleared only on the -3 and -4 refusals. Other early returns and
                // exceptions before transferData is built also skip the VCC forward in finally,
                // because transferData is still null.
                boolean isTransfered = true;
		
		try {
			// get parameters
			lvItemId = body.getString("interactionId");
			lvMediaType = body.getInt("mediaType");
			lvToUserId = Utilities.getLongFromJSON (body, "toUserId");
			// socialItemId is optional and stays null when absent.
			try { socialItemId = body.getString("socialItemId"); }catch (Exception e) {}
			
			LogUtil.logDebug( String.format ("handleTransferToAgent: user [%s] interactionId [%s]  mediaType[%d] toUserId [%s]", email, lvItemId, lvMediaType, lvToUserId));
                        
                        lvFromUserId = Long.parseLong(userId);
                        
                        LogUtil.logDebug( String.format ("handleTransferToAgent: lvToSCC_VCC_UserId[%d] lvUserId[%d]" , lvToUserId, lvFromUserId));
			
			// find agent
			Agent lvAgentFrom = Agents.getInstance().getAgent (tenantId, lvFromUserId, email, MessageTypes.MSG_AGENT_TRX_TO_AGENT, INTERACTION_EVENTS);
                        // An unknown sender gets a transfer error with status 0 and no state
                        // change.
                        if (lvAgentFrom == null)  { 
                            LogUtil.logDebug( String.format ("handleTransferToAgent: Agent1 - lvUserId[%d] Not found" , lvFromUserId));
                            sendTransferError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_AGENT, lvFromUserId, email, false, 0, lvItemId, lvToUserId);
                            return;
                        }
                        
                        // to agent SCC
                        lvTransferToSCCuserId = lvToUserId;
                        // Only VCC tenants map the target; other tenants use the requested id
                        // directly.
                        if (MessagingProxy.getInstance ().tenantIsVCC(tenantId)) {
                            LogUtil.logDebug( " tenantIsVCC");
                            lvTransferToSCCuserId = 
                                Tenants.getSCCUserId(
                                    tenantId, 
                                    lvToUserId);
                            LogUtil.logDebug( " sccToUserId: "+lvTransferToSCCuserId);
                        }
                        
			// Looked up without email or message type, so this lookup has no requester to send its
			// own error to.
			Agent lvAgentTo = Agents.getInstance().getAgent (tenantId, lvTransferToSCCuserId);			
			if (lvAgentTo == null) { 
                            
				//If we handle Chat, agent should not be null. If we handle Social e-mail, agent can be null
                            
                            if (lvMediaType == GlobalVars.MEDIA_CHAT ||  
                                lvMediaType == 3000) {
                            
                                // The target is offline; chat and media type 3000 need a connected
                                // target, so the transfer is refused with AGENT_NOT_LOGGED_IN.
                                LogUtil.logDebug( String.format ("handleTransferToAgent: Agent2 - sccToUserId[%d] Not found - Failed fo Online items only", lvTransferToSCCuserId));
				
                                sendTransferError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_AGENT, lvFromUserId, email, false, ErrorCodes.AGENT_NOT_LOGGED_IN, lvItemId, lvToUserId);
                                isTransfered = false;
                                return;
                            }
			}
			
                        // check if media type is enabled
                        if (!lvAgentFrom.isMediaEnabledById (tenantId, lvMediaType, lvTransferToSCCuserId)) {                            
                            // Checked on the sender's Agent, but for the target's SCC id and the
                            // item's media type.
                            LogUtil.logDebug("handleTransferToAgent: Mediatype is disabled... refuse the transfer");
                            sendTransferError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_AGENT, lvFromUserId, email, false, ErrorCodes.MEDIA_TYPE_NOT_ENABLED, lvItemId, lvToUserId);
                            isTransfered = false;
                            return;
                        }
                        
                        // Becomes true only when the target is offline and the item is email, so
                        // email tracking below runs only in that case.
                        boolean isEmail = false;
                        // is agent ready to handle the mediatype
                        if (lvAgentTo != null) {
                            // A connected target must be ready for this media type, otherwise
                            // MAX_MEDIA_TYPE_REACHED is returned.
                            if (!lvAgentTo.isReady4MediaType(lvMediaType)) {                            
                                LogUtil.logDebug("handleTransferToAgent: Agent is not ready for this mediatype... refuse the transfer");
                                sendTransferError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_AGENT, lvFromUserId, email, false, ErrorCodes.MAX_MEDIA_TYPE_REACHED, lvItemId, lvToUserId);                            
                                return;
                            }                            
                        } else {
                            // target agent is not connected to SCC (allowed for offline media),
                            // only the max count can be checked here
                            if (lvMediaType == GlobalVars.MEDIA_EMAIL) {
                                isEmail = true;                                
                                // An offline target is checked against the email maximum only,
                                // since there is no live Agent whose readiness could be asked.
                                if (Utilities.isMaxEmailReached(tenantId, lvTransferToSCCuserId)) {
                                    LogUtil.logDebug("handleTransferToAgent: Agent is not ready for this mediatype... refuse the transfer - max email reach");
                                    sendTransferError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_AGENT, lvFromUserId, email, false, ErrorCodes.MAX_MEDIA_TYPE_REACHED, lvItemId, lvToUserId);                            
                                    return;                                    
                                }
                            }
                            
                            // Media types below 1000 (social) are checked against the social maximum.
                            if (lvMediaType < 1000 && Utilities.isMaxSocialReached(tenantId, lvTransferToSCCuserId)) {
                                LogUtil.logDebug("handleTransferToAgent: Agent is not ready for this mediatype... refuse the transfer - max social reach");
                                sendTransferError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_AGENT, lvFromUserId, email, false, ErrorCodes.MAX_MEDIA_TYPE_REACHED, lvItemId, lvToUserId);                            
                                return;
                            }                           
                        }
                        
			// The sender's per-media count drops before ownership moves, and its status is then
			// recomputed.
			lvAgentFrom.removeCount (lvMediaType);
                        
                        Agents.getInstance ().updateCurrentStatusOfAgent (lvAgentFrom);
                        
                        // The assigned time is read before setWorkBy changes the owner; each media
                        // branch below writes it back onto the interaction before running the
                        // connectors.
                        long lvAssignedTime = Utilities.getIntrxAssignedTime(tenantId, lvItemId);
                        
        		// Moves ownership of the item to the SCC target for this media type.
        		Agent.setWorkBy(lvAgentFrom.getTenantId(), lvItemId, lvTransferToSCCuserId ,true, lvMediaType, 0L );

                        /**
                         * collect data for kafka
                         */
                        Interaction interaction = InteractionSearch.getItem(tenantId, lvItemId, false);
                        
                        /**
                         * agent to agent transfer
                         */
                        if (interaction != null) {
                            // The transfer event carries the sender in VCC form and the target in
                            // request form; the assigned event then reports the target as the new
                            // owner.
                            KafkaEventGenerator
                                .getInstance()
                                    .sendInteractionTransferred2AgentEvent(
                                            tenantId
                                            , interaction.getId()
                                            , interaction.getMediaTypeString()
                                            , IDConvertor.getInstance().getVCCUserId(tenantId, lvAgentFrom.getId())
                                            , lvToUserId
                                            , IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId()))
                                            , interaction.getGroupId());


                            KafkaEventGenerator
                                .getInstance()
                                    .sendInteractionAssignedEvent(
                                        tenantId
                                        , true
                                        , interaction.getId()
                                        , interaction.getMediaTypeString()
                                        , lvToUserId
                                        , IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId()))
                                        , interaction.getGroupId());
                        }
                        
			LogUtil.logDebug( String.format ("ACDMessages::handleTransferToAgent() - sendStatusToFlowUsers tenantId[%d] statusId[%d] userId[%d]", lvAgentFrom.getTenantId(), lvAgentFrom.getCurrentStatus(), lvAgentFrom.getId()));
			// Publishes the sender's recomputed status and marks the target busy for the users who
			// follow either agent's status.
			Agents.getInstance ().sendStatusToFlowUsers (lvAgentFrom.getTenantId(),lvAgentFrom.getCurrentStatus(), lvAgentFrom.getId());
                        // informing the target agent's status flow that a transferred incident arrived
			Agents.getInstance ().sendStatusToFlowUsers (lvAgentFrom.getTenantId(),Statuses.STATUS_BUSY, lvTransferToSCCuserId);
                        
                        // canceling timer for pushback
                        Utilities.cancelAutoPushbackTimer4EmailInteraction(interaction);
			
			// adding item to other agent for email
			if (isEmail) {
				Agents.getInstance().trackAssignedEmailInteractions (tenantId, lvTransferToSCCuserId);
			}

			// The item is assigned on the external server through the target's Agent when it is
			// online, and through the sender's otherwise.
			if (socialItemId!=null){
				(lvAgentTo != null ? lvAgentTo : lvAgentFrom).assignItemToRightNowServer(lvItemId, socialItemId);				
			}
				
			// Success reply to the sender with status 1, the target in request form (or "-1" when
			// null) and the item id.
			JSONObject response = new JSONObject();
			JSONObject payLoad = new JSONObject();
			payLoad.put ("status", 1);
			payLoad.put("messageId", MessageTypes.MSG_AGENT_TRX_TO_AGENT);
			payLoad.put ("agentId", lvToUserId != null ? String.valueOf (lvToUserId) : "-1");
			payLoad.put ("interactionId", lvItemId);
			response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_AGENT, userId, email, false, 1, lvItemId));
			response.put("payLoad", payLoad);
		    
			
			sendMessageToAgent( tenantId, lvFromUserId, response.toString() );

	        	// A terminate is then sent to the sender, so its UI drops the item it no longer
	        	// owns.
	        	JSONObject terminateRes = new JSONObject();	        	
				ClientMessage msg2 = ToClientConverter.interactionTerminate (lvItemId, null);
				
				terminateRes.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_INTERACTION_TERMINATE, userId, email, false, 1, lvItemId));
				terminateRes.put("payLoad", msg2.toJSON());
			    
				sendMessageToAgent( tenantId, lvFromUserId, terminateRes.toString() );
				
                // sending entered incident to UI
				JSONObject agentResponse = new JSONObject();
				// Names default to empty strings when either agent is not connected.
				String agent2Name = "", agent1Name = "";
				Agent lvAgent2 = Agents.getInstance ().getAgent (tenantId, lvTransferToSCCuserId);
				if (lvAgent2 != null) agent2Name = lvAgent2.getChatName ();
				
				Agent lvAgent1 = Agents.getInstance ().getAgent (tenantId, lvFromUserId);
				if (lvAgent1 != null) agent1Name = lvAgent1.getChatName ();
                                
                                // The interaction's usernames are set to the target's request-form
                                // id before the item is serialised for the target.
                                interaction.setUsernames(lvToUserId.toString());
        				
				// The transfer notice names both agents; the target id inside it is the request
				// form, converted to a JSON string.
				ClientMessage msg3 = ToClientConverter.agentTransferAgent(lvItemId
                        , interaction
						, userId, agent1Name,Utilities.convertToJSONString(lvToUserId), agent2Name);
				
				
				// The header's userId is the target's request-form id, while the message itself is
				// sent to the SCC id.
				agentResponse.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_ITEM, lvToUserId.toString(), "", false, 1, lvItemId));
				agentResponse.put("payLoad", msg3.toJSON());
                                
				// The target's UI receives the item, and for chat the same text goes to the web
				// client next.
				sendMessageToAgent (tenantId, lvTransferToSCCuserId, agentResponse.toString());
				
				// storing and sending data to kafka
        		transferData = 
                            new InteractionTranfer(lvItemId, lvFromUserId, lvTransferToSCCuserId, -1L, tenantId, -1L, lvMediaType, -1L);

        		// The sender's status is recomputed a second time, after the target has been
        		// notified.
        		LogUtil.logDebug( "Updating current status of the agent");
        		
				Agents.getInstance ().updateCurrentStatusOfAgent (lvAgentFrom);

				if (lvMediaType == GlobalVars.MEDIA_CHAT) {

					// The chat client receives the same transfer notice as the target agent.
					sendMessageToChatClient(tenantId, lvItemId, agentResponse.toString());
					
					// Any pending timer for this item is cancelled before a new requeue timer may
					// be started below.
					Five9Timer.getInstance().cancelTimer(lvItemId);
				  
					// The profile is found from the interaction id and stored in transferData for
					// the VCC forward.
					Long lvProfileId__ = Utilities.getProfileIdFromInteractionId(tenantId, lvItemId);
                                        // adding profile Id
                                        transferData.setProfileId(lvProfileId__);
					
					ProfileOptions profileOptions = new ProfileOptions(tenantId, lvProfileId__);
											
					// A requeue timer is started only when the profile enables chat requeue and
					// both the idle time and the group id are positive; for example an idle time
					// of 0 starts no timer.
					if (profileOptions.isChatRequeueEnabled()) {
		           		int waitTime = profileOptions.getChatRequeueIdleTime ();			
		           		Long groupId = profileOptions.getGroupId();
                                                // adding group Id
                                                transferData.setGroupId(groupId);

		           		if (waitTime > 0 && groupId > 0) {
		           			 try {
		           				 // requeue task, fired when the chat stays idle
		           				 JSONObject jobj = new JSONObject ();
		           				 JSONObject jobj1 = new JSONObject ();			           				 
		           				 // The task message matches what handleMessage routes to
		           				 // systemInteractionReQueue: header.msgType, with the item fields
		           				 // at top level; userId is the target's SCC id.
		           				 jobj1.put("msgType", MessageTypes.MSG_INTERACTION_REQUEUE_TASK);
		           				 jobj.put ("header", jobj1);
		           				 jobj.put ("action", 1);
		           				 jobj.put ("interactionId", lvItemId);
		           				 jobj.put ("userId", Utilities.convertToJSONString(lvTransferToSCCuserId));
		           				 jobj.put ("tenantId", Utilities.convertToJSONString(tenantId));
		           				 jobj.put ("groupId", Utilities.convertToJSONString(groupId));		           				 
		           				 jobj.put ("profileId", Utilities.convertToJSONString(lvProfileId__));
		           				 jobj.put("mediaType", GlobalVars.MEDIA_CHAT);
		           				 
		           				 Five9Task newTask = new Five9Task(Five9Timer.TIMER_MSG_REQUEUE, tenantId, jobj);
		           				 // Any failure while building or starting the timer is ignored, so
		           				 // the transfer still completes without a requeue timer.
		           				 Five9Timer.getInstance().startTimer(lvItemId, newTask, Five9Timer.TIMER_MSG_REQUEUE, waitTime, true);
		           				 
		           			 }
		           			 catch (Exception ex) {
		           					 
		           			 }
		           			 
		           		}
					}
					
	        		// The chat's active user list becomes just the target, in request form.
	        		HandleChatMessages.updateChatSpecificData(
	       		 			tenantId, 
	       		 			lvItemId, 
	       		 			0, 
	       		 			new JSONArray ().put (lvToUserId));
                                
                                interaction.setAssignedTime(lvAssignedTime);
	   		 	// Chat connectors get the interaction with its original assigned time restored.
	   		 	ConnectorProcessor.processConnectors4TransferedChat(tenantId, lvAgentFrom, lvItemId, interaction);

				} else if (lvMediaType == GlobalVars.MEDIA_EMAIL) {
                                        interaction.setAssignedTime(lvAssignedTime);
                                        // For email, a new pushback timer starts for the target
                                        // after the old one was cancelled above.
                                        Utilities.startAutoPushbackTimer4EmailInteraction(interaction);
	   		 	ConnectorProcessor.processConnectors4TransferedEmail(tenantId, lvAgentFrom, lvItemId, interaction);
	   		 	
				} else {
                                        interaction.setAssignedTime(lvAssignedTime);
	   		 	// Every media type other than chat and email is handled as social here.
	   		 	ConnectorProcessor.processConnectors4TransferedSocial(tenantId, lvAgentFrom, lvItemId, interaction);
	   		 	
				}
					
		} catch (Exception ex) {
			LogUtil.logException(ex, "handleTransferToAgent::EXCEPTION Invalid Message");
			// The error reply uses status 0; transferData is still null on most failure paths, so
			// finally forwards nothing.
			sendTransferError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_AGENT, lvFromUserId, email, false, 0, lvItemId, lvToUserId);
		} finally {

                    /**
                     * if agent to agent transfer failed 
                     * there is no reason to send this transfer to VCC
                     */
                    if (!isTransfered || transferData == null) { return; }
                    
                    // Reached only after transferData was built and isTransfered is still true;
                    // the VCC forward carries the target in SCC form with no group.
                    Input4VccTransferData input4VccTransferData = new Input4VccTransferData();

                    input4VccTransferData.it = transferData;
                    input4VccTransferData.tenantName = Tenants.getTenantName(tenantId);
                    input4VccTransferData.tenantId = tenantId;
                    input4VccTransferData.itemId = lvItemId;
                    input4VccTransferData.mediaType = lvMediaType;
                    input4VccTransferData.fromUser = lvFromUserId;
                    input4VccTransferData.toUserId = lvTransferToSCCuserId;
                    input4VccTransferData.toGroupId = -1L;
                    input4VccTransferData.actionType = Five9DataManager.ACTION_TRANSFER_TO_AGENT;

                    ACServiceHelper.executeVccTransfer (Five9DataManager.getInstance(), input4VccTransferData);   
		}		
	}
	
	
	
    /**
     * Agent-to-group transfer. Kafka events are sent first, then the item is abandoned back to the
     * group. Only when setWorkByAbandon returns 1 are the agent and cherry-picking users notified
     * and the item re-sent to the ACD. The finally block forwards the transfer to VCC only once
     * transfer has been built.
     */
    public static void handleTransferToGroup (Long tenantId, String email, String userId, JSONObject header, JSONObject body) {
		
		// Defaults that the catch and finally blocks can read if parsing fails.
		String lvItemId = "";
		int lvMediaType = GlobalVars.MEDIA_CHAT;
		Long lvToGroupId = -1L;
		Long lvTenantUserId = -1L;
                
                // Built only after the abandon succeeds and the cherry-picking users are told, so
                // finally forwards to VCC only after those steps.
                InteractionTranfer transfer = null;
		
		try {
			// get parameters
			lvItemId = body.getString("interactionId");
			lvMediaType = body.getInt("mediaType");
			// The requested group in request form; Kafka events use it, while abandon, cherry
			// picking and the ACD use the SCC form in lvToGroupId.
			Long lvRequestedGroupId = Utilities.getLongFromJSON(body, "toGroupId");
			
			LogUtil.logDebug( String.format ("handleTransferToGroup:   user [%s] interactionId [%s]  mediaType[%d] groupId [%s]", email, lvItemId, lvMediaType, lvRequestedGroupId.toString ()));
			
			// find agent
			lvTenantUserId = Long.parseLong(userId);
			Agent agent = Agents.getInstance ().getAgent (tenantId, lvTenantUserId, email, MessageTypes.MSG_AGENT_TRX_TO_GROUP, INTERACTION_EVENTS);
			if (agent == null) {
                            LogUtil.logDebug( String.format ("handleTransferToGroup: Agent1 - lvUserId[%d] Not found" , lvTenantUserId));
                            // An unknown sender gets a transfer error with no target id and no
                            // state change.
                            sendTransferError( tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_GROUP, lvTenantUserId, email, false, 0, lvItemId, null );
                            return;                            
			}
			
			// translating group id   
			lvToGroupId = lvRequestedGroupId;
			// Only VCC tenants map the group id; other tenants use the requested id directly.
			if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                            lvToGroupId = 
                                Tenants.getSCCGroupId(
                                    tenantId, 
                                    lvRequestedGroupId);
            }
            
            /**
             * collecting data for kafka
             */
            Interaction interaction = InteractionSearch.getItemAlone(tenantId, lvItemId, false);
                    
            // The transfer and enter-queue events are sent before the abandon result is known, so
            // they go out even when the abandon below fails.
            if (interaction != null) {

                /**
                 * send transfer 2 skill event
                 */
                KafkaEventGenerator
                    .getInstance()
                            .sendInteractionTransferred2SkillEvent(
                                tenantId,
                                interaction.getId(),
                                interaction.getMediaTypeString(),
                                IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId()),
                                lvRequestedGroupId,
                                IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                                IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()));

                /**
                 * send enter queue event
                 */

                KafkaEventGenerator
                        .getInstance()
                                .sendInteractionEnterQueueEvent(
                                        tenantId,
                                        interaction.getId(),
                                        interaction.getMediaTypeString(),
                                        IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                                        lvRequestedGroupId,
                                        interaction.getRelevancy());
            }
			
    		// canceling timer for pushback
            Utilities.cancelAutoPushbackTimer4EmailInteraction(interaction);            

        	// A return value of 1 means the item left the agent; any other value gets a transfer
        	// error and nothing else changes.
        	if (agent.setWorkByAbandon (lvItemId, lvMediaType, lvToGroupId) == 1) {
    			LogUtil.logDebug("Updating current status of the agent");
    			
    			Agents.getInstance ().updateCurrentStatusOfAgent (agent);
                
	    		// Tells the whole tenant that the item left this agent, then sends the agent a
	    		// terminate for it.
	    		sendWorkByAbandonSuccess (tenantId, lvTenantUserId, email, lvItemId);
            	
            	JSONObject response2 = new JSONObject();
    			ClientMessage msg2 = ToClientConverter.interactionTerminate (lvItemId, null);
    			
    			response2.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_INTERACTION_TERMINATE, userId, email, false, 1, lvItemId));
    			response2.put("payLoad", msg2.toJSON());
    		    
    			sendMessageToAgent( tenantId, lvTenantUserId, response2.toString() );
            			
        		// Each media type is offered to the group's cherry-picking users under its
        		// matching Agents media type; chat first clears all sessions and the chat's active
        		// users.
        		switch (lvMediaType) {
        		case GlobalVars.MEDIA_EMAIL:
        			sendTransferedInteractionToCherryPickingUsers (tenantId, lvItemId, lvToGroupId, Agents.MEDIA_TYPE_EMAIL);
        			break;
				case 4000:
					sendTransferedInteractionToCherryPickingUsers (tenantId, lvItemId, lvToGroupId, Agents.MEDIA_TYPE_OFFLINE_WORKITEM);
					break;        		
				case 3000:
					sendTransferedInteractionToCherryPickingUsers (tenantId, lvItemId, lvToGroupId, Agents.MEDIA_TYPE_ONLINE_WORKITEM);
					break;        		
				case GlobalVars.MEDIA_CHAT:
					ChatSessionsManager.getInstance ().removeSessionFromAllUser (agent.getTenantId(), lvItemId);
					
					HandleChatMessages.updateChatSpecificData(
									agent.getTenantId(), 
									lvItemId, 
									0, 
									new JSONArray());
					
					sendTransferedInteractionToCherryPickingUsers (tenantId, lvItemId, lvToGroupId, Agents.MEDIA_TYPE_CHAT);
					break;        		
				default:    			// Social
					sendTransferedInteractionToCherryPickingUsers (tenantId, lvItemId, lvToGroupId, Agents.MEDIA_TYPE_SOCIAL);
                    break;
        		}
        		
        		// The profile id is derived from the item id alone and is used for the transfer
        		// record and the chat and social ACD items.
        		long profileId = Profiles.getProfileIdFromItemId (lvItemId);
        		
        		// storing and sending data to kafka
        		transfer = 
                            new InteractionTranfer(lvItemId, lvTenantUserId, -1L, lvToGroupId, tenantId, profileId, lvMediaType, -1L);
        		
        		ACDItem item = null;
        		
        		switch (lvMediaType) {
        		// Chat: connectors run, the web client is told about the group transfer, and a new
        		// ACD item is queued with the current time in seconds and relevancy 1.
        		case GlobalVars.MEDIA_CHAT:
	   		 	ConnectorProcessor.processConnectors4TransferedChat(tenantId, agent, lvItemId, null);
	   		 	
        		JSONObject agentResponseChat = new JSONObject();
				ClientMessage msgChat = ToClientConverter.agentTransferToGroup (lvItemId, Utilities.convertToJSONString(lvToGroupId), Tenants.getGroupName (tenantId, lvToGroupId));
				agentResponseChat.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_GROUP, userId, email, false, 1, lvItemId));
				agentResponseChat.put("payLoad", msgChat.toJSON());
			    
				sendMessageToChatClient (tenantId, lvItemId, agentResponseChat.toString());
				
				// encode and create
				item = new ACDItem (
						lvItemId, 
						System.currentTimeMillis ()/1000, 
						ACDItem.MEDIA_TYPE_CHAT, 
						lvToGroupId, 
						ACDItem.STATUS_NEW, 
						lvItemId, 
						profileId, 1, interaction.getSubmediaType());
				
				// The start time is set from the original publish date, so the queue sees the
				// item's real age.
				item.setStartTime (Long.valueOf(interaction.getDatePublished()));
				
				// send to ACD
				try {
					// A failed ACD send is ignored, so the transfer still counts as done and is
					// forwarded in finally.
					Messaging.getInstance().sendACDMessage (agent.getTenantId (), item.toJSON ().toString());
				} catch (Exception ee) {}   
				
	   		 	break;
        		case GlobalVars.MEDIA_EMAIL:
	   		 	// Email reuses the interaction's own publish date, profile and relevancy. Its ACD
	   		 	// send is not guarded, so a failure reaches the outer catch after transfer is
	   		 	// built, and the VCC forward still runs.
	   		 	ConnectorProcessor.processConnectors4TransferedEmail(tenantId, agent, lvItemId, null);
				
				// encode and create
				item = new ACDItem (
						interaction.getId(), 
						Long.valueOf(interaction.getDatePublished()), 
						ACDItem.getACDMediaType(interaction.getMediatype()), 
						lvToGroupId, 
						ACDItem.STATUS_NEW, 
						interaction.getId(), 
						Long.valueOf(interaction.getSCCProfileId()), 
						(int) interaction.getRelevancy(), interaction.getSubmediaType());
				
				// send to ACD
                Messaging.getInstance().sendACDMessage (tenantId, item.toJSON ().toString());
                
                // Also sends the incident back to the queue on the external server.
                agent.sendIncidentBackToQueueRightNowServer (lvItemId);
                
	   		 	break;
        		default:
	   		 	// All other media are queued as social with the current time and relevancy 1.
	   		 	ConnectorProcessor.processConnectors4TransferedSocial(tenantId, agent, lvItemId, null);                    
        		
				// encode and create
				item = new ACDItem (
						lvItemId, 
						System.currentTimeMillis ()/1000, 
						ACDItem.MEDIA_TYPE_SOCIAL, 
						lvToGroupId, 
						ACDItem.STATUS_NEW, 
						lvItemId, 
						profileId, 1, interaction.getSubmediaType());
				
				item.setStartTime (Long.valueOf(interaction.getDatePublished()));
				
				// send to ACD
				try {
					Messaging.getInstance().sendACDMessage (agent.getTenantId (), item.toJSON ().toString());
				} catch (Exception ee) {}   
	   		 	break;
        		}
    		} else {
    			// The abandon did not succeed: a transfer error is sent, and transfer stays null
    			// so nothing is forwarded.
    			sendTransferError( tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_GROUP, lvTenantUserId, email, false, 0, lvItemId, null );
    		}

		} catch (Exception ex) {
            LogUtil.logException(ex, "handleTransferToGroup::EXCEPTION Invalid Message");
            // The exception reply uses the generic error format, not the transfer-error format
            // used for expected failures.
            sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_GROUP, lvTenantUserId, email, false, 0, lvItemId);            
		} finally {
                    // Forwarding runs only once the transfer record exists; the target user is -1
                    // and the group is the SCC group.
                    if (transfer == null) { return; }
                    Input4VccTransferData input4VccTransferData = new Input4VccTransferData();

                    input4VccTransferData.it = transfer;
                    input4VccTransferData.tenantName = Tenants.getTenantName(tenantId);
                    input4VccTransferData.tenantId = tenantId;
                    input4VccTransferData.itemId = lvItemId;
                    input4VccTransferData.mediaType = lvMediaType;
                    input4VccTransferData.fromUser = lvTenantUserId;
                    input4VccTransferData.toUserId = -1L;
                    input4VccTransferData.toGroupId = lvToGroupId;
                    input4VccTransferData.actionType = Five9DataManager.ACTION_TRANSFER_TO_GROUP;

                    ACServiceHelper.executeVccTransfer (Five9DataManager.getInstance(), input4VccTransferData);    
                }
		
	}
		
	
    /**
     * Broadcasts an item terminate to the whole tenant. A group id of 0 or less is sent as "-1";
     * for example group 7 is sent as its JSON string form.
     */
    public static void sendTerminateInteractionToAll (Long tenantId, Long userId, String email, String lvItemId, Long groupId) {
		
		try {
			String lvGroupId = groupId > 0 ? Utilities.convertToJSONString(groupId) : "-1";
			
			JSONObject response = new JSONObject();
			ClientMessage msg = ToClientConverter.interactionTerminate (lvItemId, lvGroupId);
			
			// The header is a broadcast (broadCast true) with eventReason 1 and the item id as
			// correlationId.
			response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_INTERACTION_TERMINATE, userId.toString(), email, true, 1, lvItemId));
			response.put("payLoad", msg.toJSON());
		    
			sendMessageToAll (tenantId, response.toString());
			
		} catch (Exception ex) {
			LogUtil.logException(ex, "sendDispositionToAll::EXCEPTION Invalid Message");
		}
	}
    
    /**
     * Sends a terminate for one item to one agent; any failure is dropped without logging.
     */
    public static void sendTerminateInteractionToAgent (Long tenantId, Long agentId, String agentEmail, String lvItemId) {
		
		LogUtil.logDebug( "Terminate Interaction to agent"); 
		
		try {
			JSONObject response = new JSONObject();
			ClientMessage msg = ToClientConverter.interactionTerminate (lvItemId, null);
			
			response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_INTERACTION_TERMINATE, agentId.toString(), agentEmail, false, 1, lvItemId));
			response.put("payLoad", msg.toJSON());
		    
			sendMessageToAgent (tenantId, agentId, response.toString());
		
		} catch (Exception ex) {
		}
	}
	
    /**
     * Broadcasts a disposition for the item to the tenant; a group id of 0 or less becomes "-1".
     */
    public static void sendDispositionToAll (Long tenantId, Long userId, String email, String lvItemId,
			Long lvDispGroupId) {
		
		try {
			String lvGroupId = lvDispGroupId > 0 ? Utilities.convertToJSONString(lvDispGroupId) : "-1";
			
			JSONObject response = new JSONObject();
			ClientMessage msg = ToClientConverter.setDisposition (lvItemId, lvGroupId);
			
			response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_SET_DISPOSITION, userId.toString(), email, true, 1, lvItemId));
			response.put("payLoad", msg.toJSON());
		    
			sendMessageToAll (tenantId, response.toString());
			
		} catch (Exception ex) {
			LogUtil.logException(ex, "sendDispositionToAll::EXCEPTION Invalid Message");
		}
	}
    
    /**
     * A numeric userId means an agent logout: the agent is logged out, Kafka gets an empty
     * ready-channel list, and a logout reply is sent. Any exception in that inner block, including
     * a failure in logoutAgent, falls through to chatLogout.
     */
    public static void handleLogout (Long tenantId, String email, String userId, JSONObject header, JSONObject body) {
        try {
            LogUtil.logDebug(String.format ("handleLogout:   user [%s] tenantId[%s] userId[%s]", email, tenantId.toString(), userId));
            
            try {
                Long lvUserId = Long.parseLong(userId);

                Agents.getInstance().logoutAgent(tenantId, lvUserId);
                
                // An empty channel list reports that the agent has no ready channels after logout.
                KafkaEventGenerator
                    .getInstance()
                        .sendAgentReadyChannelsUpdateEvent(
                            tenantId, 
                            IDConvertor.getInstance().getVCCUserId(tenantId, lvUserId), 
                            Collections.emptyList());

                sendLogoutMessageToAgent(tenantId, userId, email, "");

            } catch (Exception uE) {
                // not a numeric user id: this is a chat client logout
                chatLogout(tenantId, userId);
            }            
        } catch (Exception ex) {
            LogUtil.logException(ex, "handleLogout::EXCEPTION Invalid Message");
            // The String overload of sendMsgError parses userId again, so a non-numeric id only
            // logs a second exception.
            sendMsgError(tenantId, AGENT_EVENTS, MessageTypes.MSG_AGENT_LOGOUT, userId, email, false, 0, null);
        } 
    }
    
    /**
     * A chat client's logout ends its chat only while no agent has been assigned; assigned chats
     * are left for the agent.
     */
    private static void chatLogout (Long tenantId, String chatId) {
        
		try {
			LogUtil.logDebug(String.format ("chatLogout:   chatId [%s] tenantId[%s]", chatId, tenantId.toString()));

                        if (!ChatSessionsManager.isChatInteractionAssignedToAgent(tenantId, chatId)) {
                            ChatSessionsManager.dropChatInteraction( tenantId, chatId );
                            // Broadcasts the terminate with user -1 and group -1, then tells the
                            // ACD the chat item is terminated.
                            sendTerminateInteractionToAll (tenantId, -1L, "", chatId, -1L);
                            sendInteractionTerminateToACD(tenantId, chatId, GlobalVars.MEDIA_CHAT);               
                        }			
		} catch (Exception ex) {
			LogUtil.logException(ex, "chatLogout::EXCEPTION Invalid Message");
		}
    }
    
    /**
     * Sends an agent its logout confirmation; failures, including a non-numeric userId, are
     * dropped without logging.
     */
    private static void sendLogoutMessageToAgent (Long tenantId, String userId, String email, String login) {
        
		try {
			
			JSONObject response = new JSONObject();
			ClientMessage msg = ToClientConverter.logout (login);
			
			response.put("context", getHeader (tenantId, AGENT_EVENTS, MessageTypes.MSG_AGENT_LOGOUT, userId, email, false, 1, ""));			
			response.put("payLoad", msg.toJSON());
		    
			sendMessageToAgent( tenantId, Long.parseLong(userId), response.toString() );
			
		} catch (Exception ex) {}
    }
    
    public static void handleChangeStatus (Long tenantId, String email, String userId, JSONObject header, JSONObject body) {
		// Starts at 1 so the variable has a value if reading statusId fails.
		Long statusId = 1l;	
		try {  
			statusId = body.getLong("statusId");
			LogUtil.logDebug(String.format ("handleChangeStatus:   user [%s] statusId [%s]", email, statusId.toString()));
                        
                        Long lvAgentId = Long.parseLong(userId);
                        
                        Agent agent = Agents.getInstance ().getAgent (tenantId, lvAgentId, email, MessageTypes.MSG_AGENT_CHANGE_STATUS, AGENT_EVENTS);
                        if (agent == null) {
                            return;
                        }
                        
			// Status 0 marks the agent as ACD-logged-in and every other status clears that flag,
			// before the status itself changes.
			agent.setAcdLogin(statusId == 0);
			agent.changeStatus (statusId, true);
			
                        // With external routing the agent's offered items are requested again
                        // after every status change.
                        if(Tenants.isExternalRoutingEnabled(tenantId))
                        {
                                requestOfferedItemsFromACD(tenantId, email, userId);
                        }
		} catch (Exception ex) {
			LogUtil.logException(ex, "handleChangeStatus::EXCEPTION Invalid Message");
			sendMsgError(tenantId, AGENT_EVENTS, MessageTypes.MSG_AGENT_CHANGE_STATUS, userId, email, false, 0, null);
		}
    }

    public static void handleVCCChangeStatus (Long tenantId, String email, String userId, JSONObject header, JSONObject body) {
		Long lvVCCStatus = 1l;
		try {  
                        // A statusId of 0 makes the agent available on call; any other value makes
                        // it busy on call.
                        lvVCCStatus = body.getLong("statusId");
                        LogUtil.logDebug(String.format ("handleVCCChangeStatus:   user [%s] statusId [%s]", email, lvVCCStatus.toString()));
                        
                        Long lvAgentId = Long.parseLong (userId);
                        
                        Agent agent = Agents.getInstance ().getAgent (tenantId, lvAgentId, email, MessageTypes.MSG_AGENT_CHANGE_STATUS, AGENT_EVENTS);
                        if (agent == null) {
                            return;
                        }
                        
                        if (lvVCCStatus == 0) {
                            agent.vccAvailableOnCallStatus();
                        } else {
                            agent.vccBusyOnCallStatus();
                        }
		} catch (Exception ex) {
			LogUtil.logException(ex, "handleVCCChangeStatus::EXCEPTION Invalid Message");
			// Errors reply with the general change-status type, not the VCC status type.
			sendMsgError(tenantId, AGENT_EVENTS, MessageTypes.MSG_AGENT_CHANGE_STATUS, userId, email, false, 0, null);
		}
    }

    
    public static void handleRejectAIDInteraction (Long tenantId, String userId, JSONObject header, JSONObject body, int messageId) {
		
        String lvInteractionId = null;
        // Defaults to 0. The fields are read in a separate try, so processing goes on even when
        // they are missing, with interactionId left null.
        int lvReason = 0;
        
		try {
			lvInteractionId = body.getString("interactionId");
			lvReason = body.getInt("reason");
		} catch (Exception ex) {
            LogUtil.logException(ex, "handleRejectAIDInteraction::EXCEPTION Invalid Message");
		}
		
		try {
			LogUtil.logDebug(String.format ("handleRejectAIDInteraction: tenantId[%d] lvInteractionId[%s] userId[%s] - start", tenantId, lvInteractionId, userId));

                // A missing item stops processing without any reply.
                Interaction interaction = InteractionSearch.getItem(tenantId, lvInteractionId, false);
                
                // item exists?
                if (interaction == null) {
                    LogUtil.logDebug(String.format ("handleRejectAIDInteraction: tenantId[%d] lvInteractionId[%s] userId[%s] - Interaction Not Found", tenantId, lvInteractionId, userId));
                    return;
                }
                
                Long lvUserId = Long.parseLong(userId);
                
                // is it non-legacy item?
                if (!interaction.isLegacy()) {
                    // Non-legacy items come with a tenant-form user id, which is mapped to SCC
                    // form; legacy items use the id as given.
                    lvUserId = Tenants.getSCCUserId(tenantId, Long.parseLong(userId));
                }
                
        		Agent agent = Agents.getInstance ().getAgent(tenantId, lvUserId, "", messageId, INTERACTION_EVENTS);

        		if (agent == null) {
                    LogUtil.logDebug(String.format ("handleRejectAIDInteraction: tenantId[%d] lvInteractionId[%s] sccUserId[%s] - Agent Not Found", tenantId, lvInteractionId, lvUserId));
                    return;
        		}
        		
        		boolean isOnCall = agent.isBusyOnCall();
                        
        		LogUtil.logDebug(String.format ("handleRejectAIDInteraction: user[%d] itemId[%s] isOnCall[%s] reason[%d]", lvUserId, lvInteractionId, isOnCall, lvReason));
        		Long beforeStatus = agent.getCurrentStatus();
        		
        		Long changeStatusId = Statuses.STATUS_REFUSED_ITEM;
        		
        		// The status changes to refused only when the agent is not on a call and the
        		// reason is not 1. For example reason 1 skips the status change, but the ACD still
        		// receives the reject.
        		if (isOnCall == false && lvReason != 1) {
	        			agent.changeStatus (changeStatusId, true);        		
	        			
	        			// The VCC refuse message is sent only when the status really changed, so a
	        			// repeat refusal does not send it again.
	        			if (beforeStatus.longValue() != changeStatusId ) {
	        			    HandleChatMessages.sendVCCrefuseInteractionMessage(tenantId, agent.getId ());
	        			}
                }

        		// Always sent once the agent is found, carrying the reason code to the ACD.
        		Messaging.getInstance().sendACDMessage( agent.getTenantId(), ACDMessages.toJSONAgentOfferReject( agent.getTenantId(), lvInteractionId, agent.getId(), agent.getEmail(), lvReason ).toString() );

		} catch (Exception ex) {
			LogUtil.logException(ex, "handleRejectAIDInteraction::EXCEPTION Invalid Message");
			sendMsgError(tenantId, INTERACTION_EVENTS, messageId, userId, "", false, 0, lvInteractionId);
		}
    }
    
    /**
     * Sends a lock-failed error for the item to the picking agent; the same reply is tried again
     * if the first attempt throws.
     */
    public static void handleCherryPickItemFailed (Long tenantId, String interactionId, Long userId, String email) {
		try {
			LogUtil.logDebug(String.format ("handleCherryPickItemFailed: Cherry picking mode user [%s] itemId [%s]", email, interactionId) );
			sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_LOCK_INTERACTION, userId, email, false, 0, interactionId);
		} catch (Exception ex) {
			LogUtil.logException(ex, "handleCherryPickItemFailed::EXCEPTION Invalid Message");
			sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_LOCK_INTERACTION, userId, email, false, 0, interactionId);
		}
    }
    
    /**
     * Completes a cherry-pick accepted by the ACD: raises the agent's count, broadcasts the lock,
     * sends Kafka events, runs per-media accept work, then publishes the new status.
     */
    public static void handleCherryPickItemSuccess (Long tenantId, String interactionId, Long userId, int lvMediaType, String userEmail, Long lvProfileId) {
		try {			
                        // The item and user go into the logging context, since this path does not
                        // come through handleMessage.
                        LogUtil.add2Context("InteractionId", interactionId);
                        LogUtil.add2Context("UserId", userId.toString());

			LogUtil.logDebug( "ACDMessages::handleCherryPickItemSuccess() userEmail["+userEmail+"]" );
			
			Agent agent = Agents.getInstance().getAgent (tenantId, userId, userEmail, MessageTypes.MSG_AGENT_LOCK_INTERACTION, INTERACTION_EVENTS);			
			if (agent == null) return;
			
			LogUtil.logDebug( String.format ("handleCherryPickItemSuccess() Cherry picking mode user [%s] itemId [%s]", userEmail, interactionId) );
			
	    	// The count rises before the lock broadcast and the status update below, so the
	    	// published status reflects the new item.
	    	agent.increaseAssignedByMediatype (lvMediaType);
			lockInteractionSuccess (tenantId, interactionId, agent.getId(), agent.getName(), userEmail);

                // send asign events
                Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
                // All three Kafka events depend on finding the item; the accept work below runs
                // either way.
                if (interaction != null) {

                     
                    /**
                     * this agent ready channels
                     * should send notification
                     */
                    KafkaEventGenerator
                        .getInstance()
                            .sendAgentReadyChannelsUpdateEvent(
                                    agent.getTenantId(),
                                    IDConvertor.getInstance().getVCCUserId(agent.getTenantId(), agent.getId()),
                                    agent.getReadyChannel(null)
                            );

                    // The assigned event marks a non-transfer assignment with false, the opposite
                    // of the flag sent by the agent-to-agent transfer.
                    KafkaEventGenerator
                        .getInstance()
                            .sendInteractionAssignedEvent(
                                tenantId
                                , false
                                , interaction.getId()
                                , interaction.getMediaTypeString()
                                , IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId())
                                , IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId()))
                                , IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()));

                    KafkaEventGenerator
                            .getInstance()
                                    .sendInteractionExitQueueEvent(
                                        tenantId,
                                        interaction.getId(),
                                        interaction.getMediaTypeString(),
                                        IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                                        IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()));
                }
                
                	// Chat: for VCC tenants the profile is mapped to SCC form, and the given id is
                	// used if there is no mapping; other tenants use it directly.
                	if (lvMediaType == GlobalVars.MEDIA_CHAT) {
                            
                            if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                                Long sccProfileId = Tenants.getSCCProfileId(tenantId, lvProfileId);
                                if (sccProfileId != null) {
                                    sendChatAcceptToChatClient(tenantId, sccProfileId, interactionId, agent);
                                } else {
                                    sendChatAcceptToChatClient(tenantId, lvProfileId, interactionId, agent);                                                                  
                                }
                            } else {
                                sendChatAcceptToChatClient(tenantId, lvProfileId, interactionId, agent);                                                                  
                            }
                            
                	} else if (lvMediaType == GlobalVars.MEDIA_EMAIL) {
                            
	   		 	// Email: accept connectors run and a pushback timer starts for the interaction,
	   		 	// which may be null if the lookup above failed.
	   		 	ConnectorProcessor.processConnectors4AcceptedEmail(tenantId, agent, interactionId, null);
                                
                                // starting timer
                                Utilities.startAutoPushbackTimer4EmailInteraction(interaction);
                        } else {
	   		 	ConnectorProcessor.processConnectors4AcceptedSocial(tenantId, agent, interactionId, null);
				}

			// The status is recomputed after the accept work and then published to status-flow
			// users.
			Agents.getInstance ().updateCurrentStatusOfAgent (agent);
			LogUtil.logDebug( String.format ("handleCherryPickItemSuccess() - sendStatusToFlowUsers tenantId[%d] statusId[%d] userId[%d]", agent.getTenantId(), agent.getCurrentStatus(), agent.getId()));
			Agents.getInstance ().sendStatusToFlowUsers (agent.getTenantId(), agent.getCurrentStatus(), agent.getId());
		} catch (Exception ex) {
			LogUtil.logException(ex, "handleCherryPickItemSuccess() - EXCEPTION Invalid Message");
			// Failures send a lock error for the item to the agent.
			sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_LOCK_INTERACTION, userId, userEmail, false, 0, interactionId);
		}
    }
	
    public static void handleAcceptInteraction (Long tenantId, String userId, JSONObject header, JSONObject body) {

		try {
			// A missing interactionId is only logged; this method sends no error reply in any
			// case.
			String lvItemId = body.getString("interactionId");
			LogUtil.logDebug(String.format ("handleAcceptInteraction: tenantId[%d] lvInteractionId[%s] userId[%s] - start", tenantId, lvItemId, userId));

                // A missing item stops processing with only a log line.
                Interaction interaction = InteractionSearch.getItem(tenantId, lvItemId, false);
                
                // item exists?
                if (interaction == null) {
                    LogUtil.logDebug(String.format ("handleAcceptInteraction: tenantId[%d] lvInteractionId[%s] userId[%s] - Interaction Not Found", tenantId, lvItemId, userId));
                    return;
                }
                
                Long lvUserId = Long.parseLong(userId);
                
                // is it non-legacy item?
                if (!interaction.isLegacy()) {
                    // Non-legacy items bring a tenant-form user id, mapped here to the SCC id used
                    // by Agents.
                    lvUserId = Tenants.getSCCUserId(tenantId, Long.parseLong(userId));
                }
                
        		Agent agent = Agents.getInstance ().getAgent(tenantId, lvUserId, "", MessageTypes.MSG_AGENT_LOCK_INTERACTION, INTERACTION_EVENTS);

        		if (agent == null) {
                    LogUtil.logDebug(String.format ("handleAcceptInteraction: tenantId[%d] lvInteractionId[%s] sccUserId[%s] - Agent Not Found", tenantId, lvItemId, lvUserId));
                    return;
        		}
                
                int lvMediaType = interaction.getMediatype();
                // The distribution type decides the path: 2 takes the AID branch, and any other
                // value cherry-picks.
                int lvDistrType = agent.getDistrubutionType(lvMediaType);
                // The profile id is parsed from the interaction's string field; a non-numeric
                // value throws and is only logged.
                Long lvProfileId = Long.parseLong(interaction.getSCCProfileId());
        		
        		// AID distribution
        		if (lvDistrType == 2) {
        			// AID: the agent accepts an item the ACD already offered. For non-chat media
        			// the assigned time is set to now in seconds and stored before the accept
        			// connectors run; chat needs nothing more here.
        			LogUtil.logDebug( String.format( "handleAcceptInteraction: AID mode user [%s] itemId [%s]", lvUserId, lvItemId) );
        			ACDMessage acdMsg = ToACDConverter.acdOfferItemAccept (
         					agent.getTenantId(),  
         					lvItemId, agent.getId(), 
         					agent.getEmail());
        			
        			Messaging.getInstance ().sendACDMessage (agent.getTenantId(), acdMsg.toJSON().toString());
        			
            		if(lvMediaType != GlobalVars.MEDIA_CHAT)
            		{
                        interaction.setAssignedTime(System.currentTimeMillis() / 1000);
                        Interaction.updateAssignedTime(interaction.getTenantId(), interaction.getId(), interaction.getAssignedTime());
                                                
                        if (lvMediaType == GlobalVars.MEDIA_EMAIL) {
                            
                            ConnectorProcessor.processConnectors4AcceptedEmail(tenantId, agent, lvItemId, interaction);
                            
                        } else {
                            ConnectorProcessor.processConnectors4AcceptedSocial(tenantId, agent, lvItemId, interaction);
    					}
        			}
        			
        		} else {
                    // Cherry picking: a pick request goes to the ACD, whose result later comes
                    // back as success or failure; for chat the VCC status is set to 1 right away.
                    LogUtil.logDebug( String.format( "handleAcceptInteraction: Cherry picking mode user [%s] itemId [%s]", lvUserId, lvItemId) );
                    
        			ACDMessage acdMsg = ToACDConverter.cherryPickItem (agent.getTenantId(), lvItemId, agent.getId(), 
                            agent.getEmail(), lvMediaType, lvProfileId);         
            Messaging.getInstance().sendACDMessage( agent.getTenantId(), acdMsg.toJSON().toString() );
            
        			// if chat, we are informing VCC about the status
                    if (lvMediaType == GlobalVars.MEDIA_CHAT) {
                        HandleChatMessages.sendVCCStatusMessage(tenantId, agent.getId (), 1);
                    }

        		}
        	
		} catch (Exception ex) {
			LogUtil.logException(ex, "handleAcceptInteraction::EXCEPTION Invalid Message");
		}
    }
    
    
    /**
     * Tells the ACD an item is terminated, using group -1, profile -1, relevancy 1 and submedia 0.
     * Any failure is ignored.
     */
    public static void sendInteractionTerminateToACD (Long tenantId, String itemId, int mediaType) {        
    	try {
    		// encode and create
			ACDItem item = new ACDItem (
					itemId, 
					System.currentTimeMillis ()/1000, 
					ACDItem.getACDMediaType(mediaType), 
					-1L, 
					ACDItem.STATUS_TERMINATED, 
					"", 
					-1L, 1, 0);
			
			Messaging.getInstance().sendACDMessage (tenantId, item.toJSON ().toString());
			
		} catch (Exception ex) {}
    }
    
    /**
     * Runs when a requeue timer fires, or when a requeue message arrives: takes the item back from
     * an idle agent, queues it to its group again, records the requeue, and sends Kafka events.
     * Email and chat follow separate paths.
     */
    public static void systemInteractionReQueue (JSONObject body) {       
        
        // Defaults that the exception log below can print if parsing fails.
        String interactionId = "";
        int mediaType = GlobalVars.MEDIA_CHAT;
        Long groupId = -1L;
        Long userId = -1L;
        Long tenantId = -1L;
        Long profileId = -1L;

        try {
            interactionId = body.getString ("interactionId");
            mediaType = body.getInt("mediaType");
            
            // userId and tenantId are read with getLong; the task built in this file stores them
            // as JSON strings, which getLong accepts when they hold numbers.
            userId = body.getLong("userId");
            tenantId = body.getLong("tenantId");
            profileId = Utilities.getLongFromJSON (body, "profileId");
            
            // A missing item ends the requeue.
            Interaction item = InteractionSearch.getItemAlone(tenantId, interactionId, false);
    		if (item == null) {
        		LogUtil.logDebug (String.format ("systemInteractionReQueue: Item[%s] Not found", interactionId));    	
    			return;
    		}
    		
    		// The group comes from the item, not from the groupId field in the message.
    		groupId = item.getGroupId();
    		
            // A chat that is no longer active with this agent is not requeued.
            if (mediaType == GlobalVars.MEDIA_CHAT && !HandleChatMessages.isChatStillActiveWithAgent (tenantId, interactionId, userId)) {
            		LogUtil.logDebug (String.format ("systemInteractionReQueue: Chat[%s] is not active with agent[%d]", interactionId, userId));            	
            		return;
            }
            
            // An email no longer held by this agent is not requeued.
            if (mediaType == GlobalVars.MEDIA_EMAIL && !Utilities.isItemActiveWithAgent (tenantId, interactionId, userId)) {
	    		LogUtil.logDebug (String.format ("systemInteractionReQueue: Item[%s] is not active with agent[%d]", interactionId, userId));    	
				return;
            }
            
            
            if (mediaType == GlobalVars.MEDIA_EMAIL) {
                // An email the agent replied to after its assigned time is not requeued.
                if (Utilities.isItemReplyedByAgent (tenantId, interactionId, item.getAssignedTime ())) {
			LogUtil.logDebug( String.format ("systemInteractionReQueue: Item[%s] is replyed by agent", interactionId));    	
				return;
                }
		LogUtil.logDebug(String.format("systemInteractionReQueue: user[%d] interactionId[%s] mediaType[%d] groupId[%d]", userId, interactionId, mediaType, groupId));
            
	        // remove data
	        Agent agent = Agents.getInstance ().getAgent (tenantId, userId);        	        	
	        
	        if (agent != null) {

	            // A connected agent gives the item up with group 0; the tenant is told and the
	            // agent gets a terminate for the item.
	            agent.setWorkByAbandon (interactionId, mediaType, 0L);
	            	
	            sendWorkByAbandonSuccess(tenantId, userId, agent.getEmail(), interactionId);
	                        
                    // email so no reng for mediatype, but need to terminate it	            		                
                    JSONObject response = new JSONObject();
                    ClientMessage msg2 = ToClientConverter.interactionTerminate (interactionId, null);
					
					response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_INTERACTION_TERMINATE, userId.toString(), "", false, 1, interactionId));
					response.put("payLoad", msg2.toJSON());
				    
					sendMessageToAgent( tenantId, userId, response.toString() );
                    
		            Long beforeStatus = agent.getCurrentStatus();
		            // The agent moves to refused. The second argument is false only when its chat
		            // ACD type is cherry picking.
		            agent.changeStatus (Statuses.STATUS_REFUSED_ITEM, agent.agentSettings.getChatACDtype() != AgentSettings.ACD_CHERRY_PICKING);
		            // The VCC refuse message goes out only when the status really changed.
		            if (beforeStatus.longValue() != Statuses.STATUS_REFUSED_ITEM) HandleChatMessages.sendVCCrefuseInteractionMessage(tenantId, agent.getId ());  
	        } else {
	        	// With no connected agent, only the tracked email assignment is removed and the
	        	// abandon broadcast is sent with no email.
	        	Agents.removeEmailInteractionFromAgent (tenantId, userId, interactionId);
	        	sendWorkByAbandonSuccess(tenantId, userId, "", interactionId);
	        }
            
            // sending request to queue
            ACDItem acdItem = new ACDItem (
                    item.getId(), 
                    Long.valueOf(item.getDatePublished()), 
                    ACDItem.getACDMediaType (item.getMediatype()), 
                    groupId, 
                    ACDItem.STATUS_NEW, 
                    item.getId(), 
                    Long.valueOf(item.getSCCProfileId()), 
                    (int) item.getRelevancy(), item.getSubmediaType());
            
            // The email goes back to the item's group using its own publish date, profile and
            // relevancy.
            Messaging.getInstance().sendACDMessage (tenantId, acdItem.toJSON ().toString() );

        		// Email is offered to the group's cherry-picking users and the requeue is stored
        		// before the Kafka events.
        		sendTransferedInteractionToCherryPickingUsers (tenantId, interactionId, groupId, Agents.MEDIA_TYPE_EMAIL);            	
                        
                        Utilities.saveItemRequeue (tenantId, interactionId, userId, groupId, mediaType, profileId);
                        
                        if (item != null) {
                            // The event's target skill and current skill are both the item's group
                            // in VCC form.
                            KafkaEventGenerator
                                .getInstance()
                                    .sendInteractionTransferred2SkillEvent(tenantId
                                    , item.getId()
                                    , item.getMediaTypeString()
                                    , IDConvertor.getInstance().getVCCUserId(tenantId, userId)
                                    , IDConvertor.getInstance().getVCCSkillId(tenantId,item.getGroupId())
                                    , IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId()))
                                    , IDConvertor.getInstance().getVCCSkillId(tenantId, item.getGroupId()));
                        
                            KafkaEventGenerator
                                    .getInstance()
                                            .sendInteractionEnterQueueEvent(
                                            tenantId,
                                            item.getId(),
                                            item.getMediaTypeString(),
                                            IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId())),
                                            IDConvertor.getInstance().getVCCSkillId(tenantId, item.getGroupId()),
                                            item.getRelevancy());
                        }
            
            	// The email path ends here; the lines below handle only non-email media.
            	return;
            } else {
                if (item != null) {
                    // Non-email media send the transfer and enter-queue events before the agent's
                    // ownership is checked.
                    KafkaEventGenerator
                        .getInstance()
                            .sendInteractionTransferred2SkillEvent(
                                    tenantId
                                    ,item.getId()
                                    ,item.getMediaTypeString()
                                    ,IDConvertor.getInstance().getVCCUserId(tenantId, userId)
                                    ,IDConvertor.getInstance().getVCCSkillId(tenantId, item.getGroupId())
                                    ,IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId()))
                                    ,IDConvertor.getInstance().getVCCSkillId(tenantId, item.getGroupId()));
                
                    KafkaEventGenerator
                            .getInstance()
                                    .sendInteractionEnterQueueEvent(
                                            tenantId,
                                            item.getId(),
                                            item.getMediaTypeString(),
                                            IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId())),
                                            IDConvertor.getInstance().getVCCSkillId(tenantId, item.getGroupId()),
                                            item.getRelevancy());
                   
                }
            }

            LogUtil.logDebug( String.format ("systemInteractionReQueue: user[%d] interactionId[%s] mediaType[%d] groupId[%d]", userId, interactionId, mediaType, groupId) );
        	        	
	        // From here on the agent must be connected; without it the events above are all that
	        // happens.
	        Agent agent = Agents.getInstance ().getAgent (tenantId, userId);        	        	
	        if (agent == null) return;

	        LogUtil.logDebug( String.format ("systemInteractionReQueue::run() Remove Item[%s] from User[%s]", interactionId, agent.getEmail ()) );	        
	        
        	// Only a successful abandon (return value 1) goes on; any other result stops here with
        	// a log line.
        	if (agent.setWorkByAbandon (interactionId, mediaType, 0L) != 1) {
        		LogUtil.logDebug( String.format ("systemInteractionReQueue: Ask Dana...")  );	        
        		return;
        	}
	        	
        	sendWorkByAbandonSuccess(tenantId, userId, agent.getEmail(), interactionId);
        	
	        // Only chat goes further; other non-email media stop after the abandon broadcast.
	        if (mediaType != GlobalVars.MEDIA_CHAT) return;
	        
	        // The chat client gets a transfer-to-group notice naming the item's group.
	        JSONObject data = new JSONObject ();
    		JSONObject payloadJson = new JSONObject();
    		payloadJson.put("messageId", MessageTypes.MSG_AGENT_TRX_TO_GROUP);
    		payloadJson.put("status", 1);
    		payloadJson.put("interactionId", interactionId);
    		payloadJson.put("groupId", groupId);
    		payloadJson.put("groupName", Tenants.getGroupName (tenantId, groupId));
    		data.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_GROUP, userId.toString(), agent.getEmail(), false, 1, interactionId));
    		data.put("payLoad", payloadJson);
    		sendMessageToChatClient (tenantId, interactionId, data.toString());
    		
            Long beforeStatus = agent.getCurrentStatus();
            // As with email, the agent moves to refused, and VCC is told only when the status
            // really changed.
            agent.changeStatus (Statuses.STATUS_REFUSED_ITEM, agent.agentSettings.getChatACDtype() != AgentSettings.ACD_CHERRY_PICKING);
            if (beforeStatus.longValue() != Statuses.STATUS_REFUSED_ITEM) HandleChatMessages.sendVCCrefuseInteractionMessage(tenantId, agent.getId ());

            // All chat sessions and active users are cleared before the chat is offered to the
            // group's cherry-picking users.
            ChatSessionsManager.getInstance ().removeSessionFromAllUser (agent.getTenantId(), interactionId);
            HandleChatMessages.updateChatSpecificData(agent.getTenantId(), interactionId, 0, new JSONArray());
            sendTransferedInteractionToCherryPickingUsers (tenantId, interactionId, groupId, Agents.MEDIA_TYPE_CHAT);

            // sending request to queue
            ACDItem acdItem = new ACDItem (
                    interactionId, 
                    System.currentTimeMillis ()/1000, 
                    ACDItem.MEDIA_TYPE_CHAT, 
                    groupId, 
                    ACDItem.STATUS_NEW, 
                    interactionId, 
                    profileId, 1, item.getSubmediaType());
            // A new ACD chat item with relevancy 1 keeps the original publish date as its start
            // time.
            acdItem.setStartTime (Long.valueOf(item.getDatePublished()));

            try {
                // A failed ACD send is ignored, so the requeue is still recorded below.
                Messaging.getInstance().sendACDMessage (agent.getTenantId (), acdItem.toJSON ().toString());
            } catch (Exception ee) {}

            Utilities.saveItemRequeue (tenantId, interactionId, userId, groupId, mediaType, profileId);
            
		} catch (Exception ex) {
            LogUtil.logException(ex, String.format ("systemInteractionReQueue: EXCEPTION in processing tenantId[%s] userId[%s] interactionId[%s]", tenantId, userId, interactionId));
		}
	}
                
    
    /**
     * Sends the accept and welcome to the web chat client once an agent takes a chat, starts a
     * requeue timer when the profile asks for one, and copies the welcome to the owner.
     */
    public static void sendChatAcceptToChatClient (Long tenantId, Long lvProfileId, String lvItemId, Agent agent) {
    	if (agent == null) return;
    	
		// Any pending timer for this item is cancelled before a new one may be started below.
		Five9Timer.getInstance().cancelTimer (lvItemId);
		
		LogUtil.logDebug (String.format ("sendChatAcceptToChatClient:: Sending Chat welcome message interactionId[%s] profileId[%d] userId[%d]", lvItemId, lvProfileId, agent.getId ()));
		
		// A profile id of 0 or less is replaced by the one found from the interaction.
		if (lvProfileId <= 0) lvProfileId = Utilities.getProfileIdFromInteractionId (tenantId, lvItemId);
				
		Interaction acceptedItem = InteractionSearch.getItemAlone (tenantId, lvItemId, false);
		// Accept connectors run only for non-preview chats (getPreviewChat() == 0).
		if (acceptedItem != null && acceptedItem.getPreviewChat() == 0) {
                    ConnectorProcessor.processConnectors4AcceptedChat(tenantId, agent, lvItemId, null);
                }
		ProfileOptions profileOptions = new ProfileOptions(tenantId, lvProfileId);
								
		// A requeue timer starts only when requeue is enabled and both the idle time and the group
		// id are positive.
		if (profileOptions.isChatRequeueEnabled()) {
       		int waitTime = profileOptions.getChatRequeueIdleTime ();			
       		Long groupId = profileOptions.getGroupId();
       		
       		if (waitTime > 0 && groupId > 0) {
       			 try {
       				 // requeue task, fired when the chat stays idle
       				 JSONObject jobj = new JSONObject ();
       				 JSONObject jobj1 = new JSONObject ();			           				 
       				 // The same requeue task as in handleTransferToAgent, but userId is this
       				 // agent's SCC id.
       				 jobj1.put("msgType", MessageTypes.MSG_INTERACTION_REQUEUE_TASK);
       				 jobj.put ("header", jobj1);
       				 jobj.put ("action", 1);
       				 jobj.put ("interactionId", lvItemId);
       				 jobj.put ("userId", Utilities.convertToJSONString(agent.getId ()));
       				 jobj.put ("tenantId", Utilities.convertToJSONString(tenantId));
       				 jobj.put ("groupId", Utilities.convertToJSONString(groupId));		           				 
       				 jobj.put ("profileId", Utilities.convertToJSONString(lvProfileId));
       				 jobj.put("mediaType", GlobalVars.MEDIA_CHAT);
       				 
       				 Five9Task newTask = new Five9Task(Five9Timer.TIMER_MSG_REQUEUE, tenantId, jobj);
       				Five9Timer.getInstance().startTimer(lvItemId, newTask, Five9Timer.TIMER_MSG_REQUEUE, waitTime, true);
       				 
       			 }
       			 catch (Exception ex) {
       					 
       			 }
       			 
       		}
		}
		
		String welcomeMsgIn = null;
		
			Interaction newItem = InteractionSearch.getItemAlone(tenantId, lvItemId, false);
			if (newItem != null) {
				if (newItem.getPreviewChat() == 0) {
			   		// Non-preview chats use the agent's own welcome message, then the profile's.
			   		// Preview chats get none, so welcomeMsgIn stays null.
			   		welcomeMsgIn = agent.getChatWelcomeMessage();
			        			
					if (Utilities.isEmpty(welcomeMsgIn )) {
			        	            welcomeMsgIn = profileOptions.getWelcomeMessage();
					}
				}
			}
		
		// The message is authored under the tenant-form agent id for VCC tenants.
		Long lvTenantAgentId = agent.getId ();
	    	if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
            lvTenantAgentId =
                    Tenants.getVCCUserId(
                        tenantId,
                        agent.getId ());
	    	}
	    			
	// The active user list holds only this agent, in tenant form.
	ChatMessage chatMessage = new ChatMessage (lvItemId, UUID.randomUUID ().toString (), agent.getChatName (), 
	        1, welcomeMsgIn, 1, 
	        tenantId, lvTenantAgentId, 
	        new JSONArray ().put (lvTenantAgentId), null, null);
		
	// The accept is sent even when there is no welcome text.
	HandleChatMessages.sendChatMessageToClient (tenantId, lvItemId, chatMessage, MessageTypes.MSG_CHAT_AGENT_ACCEPT, agent.getId());
        // History and the owner copy are written only when there is welcome text.
        if (!Utilities.isEmpty(welcomeMsgIn)) HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
        HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 0, chatMessage.getActiveUsersList());
	    	
	// The owner id is in tenant form and is mapped back to SCC form for VCC tenants before
	// sending.
	Long lvTenantUserId = chatMessage.getMainUserId();
	if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
	    lvTenantUserId =
		Tenants.getSCCUserId(
                    tenantId, 
                    chatMessage.getMainUserId());
	}
        if (!Utilities.isEmpty(welcomeMsgIn)) HandleChatMessages.sendChatMessageToAgent(tenantId, chatMessage.getMainUserId(), lvItemId, chatMessage, MessageTypes.MSG_CHAT_AGENT_MESSAGE, lvTenantUserId);
    }
    
    
    /**
     * Entry point whose replay text is passed on to the client message.
     */
    public static void sendChatTerminateToChatClientFromMW (Long tenantId, Long lvProfileId, String lvItemId, Agent agent, int reason, String replay) {
    	sendChatTerminateToChatClientInternal (tenantId, lvProfileId, lvItemId, agent, reason, replay);
    }

    
    /**
     * The same terminate, with no replay text.
     */
    public static void sendChatTerminateToChatClient (Long tenantId, Long lvProfileId, String lvItemId, Agent agent, int reason) {
    	sendChatTerminateToChatClientInternal (tenantId, lvProfileId, lvItemId, agent, reason, null);
    }

    
    /**
     * Sends the agent's closing message to the web chat client and marks the chat data terminated.
     * Nothing happens without an agent.
     */
    private static void sendChatTerminateToChatClientInternal (Long tenantId, Long lvProfileId, String lvItemId, Agent agent, int reason, String replayMessage) {
    	if (agent == null) return;

	Interaction newItem = InteractionSearch.getItemAlone(tenantId, lvItemId, false);
	if (newItem != null) {
		// The ended event is sent only if the item exists; the closing message goes out either
		// way.
		KafkaEventGenerator
                    .getInstance()
                        .sendInteractionEndedEvent(tenantId
                            , lvItemId
                            , newItem.getMediaTypeString()
                            , IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId())
                            , IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(newItem.getSCCProfileId()))
                            , IDConvertor.getInstance().getVCCSkillId(tenantId, newItem.getGroupId()));
	}
        
    	// The closing text is the agent's own if set, otherwise the profile's, otherwise
    	// "Goodbye".
    	String terminateMessage = agent.getChatTerminateAgentMessage();
    	
		if (terminateMessage == null || terminateMessage.length() < 1) {
			ProfileOptions profileOptions = new ProfileOptions(tenantId, lvProfileId);
			terminateMessage = profileOptions.getTerminateMessage ();
		}
        
		// default message
    	if (terminateMessage == null || terminateMessage.length() < 1) terminateMessage = "Goodbye";
    	
    	
		Long lvTenantAgentId = agent.getId ();
	    	if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
            lvTenantAgentId =
                    Tenants.getVCCUserId(
                        tenantId,
                        agent.getId ());
	    	}
                
		// The message carries the reason, and no active-user list is given.
		ChatMessage chatMessage = new ChatMessage (lvItemId, UUID.randomUUID ().toString (), agent.getChatName (), 1, 
				terminateMessage, 
				reason, 
				tenantId, lvTenantAgentId, 
				null, null, null);
                
		int message_type = MessageTypes.MSG_CHAT_AGENT_TERMINATE;
		// Reason 2 is sent as a client-terminate; any other reason, for example 1, is sent as an
		// agent-terminate.
		if (reason == 2) message_type = MessageTypes.MSG_CHAT_CLIENT_TERMINATE;
		HandleChatMessages.sendChatMessageToClientMW (tenantId, lvItemId, chatMessage, message_type, agent.getId(), replayMessage);
		
		HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
	   	// Passing 1 with an empty user list marks the chat's specific data as terminated.
	   	HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 1, new JSONArray());
	    
    }

    
    /**
     * Ends a chat that no agent holds: the text comes from the profile or defaults to "Goodbye",
     * and is sent from "System" with author id -1.
     */
    public static void sendNoAgentChatTerminateToChatClient (Long tenantId, Long lvProfileId, String lvItemId, int reason) {
    	ProfileOptions profileOptions = new ProfileOptions(tenantId, lvProfileId);
		String terminateMessage = profileOptions.getTerminateMessage ();
		
		// default message
    	if (terminateMessage == null || terminateMessage.length() < 1) terminateMessage = "Goodbye";
    	
		ChatMessage chatMessage = 
		new ChatMessage (lvItemId, UUID.randomUUID ().toString (), "System", 1, 
				terminateMessage, 
				reason, 
				tenantId, -1L, 
				null, null, null);
	    	
		int message_type = MessageTypes.MSG_CHAT_AGENT_TERMINATE;
		// Reason 2 maps to a client-terminate type, and any other value to an agent-terminate.
		if (reason == 2) message_type = MessageTypes.MSG_CHAT_CLIENT_TERMINATE;
		HandleChatMessages.sendChatMessageToClient (tenantId, lvItemId, chatMessage, message_type, null);
		
		HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
	   	HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 1, new JSONArray());
	    
    }

    /**
     * Sends the profile's wait message to the web chat client as a system message with reason 3.
     * An empty or missing message sends nothing.
     */
    public static void handleDynamicWaitTime( Long tenantId,String interactionId, Long lvProfileId ) {
		String waitMessage;
		ProfileOptions profileOptions = new ProfileOptions(tenantId, lvProfileId);
		waitMessage = profileOptions.getWaitMessage ();
		
		if (waitMessage == null || waitMessage.length() < 1) return;
			 
		HandleChatMessages.sendChatMessageToClient (tenantId, interactionId, 
				new ChatMessage(interactionId, UUID.randomUUID ().toString (), "System Message", 1, 
				waitMessage, 
				3, 
				tenantId, null, 
				null, null, null), 
				MessageTypes.MSG_CHAT_DYNAMIC_WAIT_TIME, null);
	   
    }
    
    
    /**
     * Resends the agent's first page of items (at most 200) in chunks of 20. Each message carries
     * first, count and last flags so the UI can rebuild the list.
     */
    public static void refreshAgentItems (Long tenantId, Agent agent) {
        int pageSize = 200;
        int offset=0;

        try {
            LogUtil.logDebug (String.format ("refreshAgentItems:: tenantId[%d]  user[%s]", tenantId, agent.getEmail())  );

            Long sccUserId = agent.getId();
            
            List<Interaction> interactions = agent.getInteractions(offset, pageSize, null, 0, false);

            // A null list sends a single empty list flagged first, count 1 and last.
            if (interactions == null) {
                JSONObject itemsJSON = agent.itemsListJSON(0, new JSONArray());

                sendMessageToAgent(tenantId, sccUserId, sendInteractionsToAgent(tenantId, agent.getIdAsString(), agent.getEmail(), Boolean.FALSE, 1, itemsJSON, 1, 1, 1, MessageTypes.MSG_AGENT_GET_ITEMS, agent.wasFiltered()).toString());
                return;
            }
            
            // The items are copied into a queue so that each chunk can poll from it.
            LinkedBlockingQueue<Interaction> bQueue = new LinkedBlockingQueue<>();
            
            for (Interaction interaction : interactions) {
                bQueue.add(interaction);
            }
            
            JSONObject jsonObject = null;
            LogUtil.logDebug("total items on queue: " + bQueue.size());    
            JSONArray jsonArr = new JSONArray();
            int chunkSize = 20;
            int first = 1;
            int count = 1;
            int last = 0;
            
            // An empty list sends one empty message flagged last; the loop below then does
            // nothing.
            if (bQueue.size() == 0) {
                jsonArr = new JSONArray();
                last = 1;
                //sending empty list
                jsonObject = agent.itemsListJSON(0, jsonArr);
                String itemMessage = sendInteractionsToAgent(tenantId, agent.getIdAsString(), agent.getEmail(), Boolean.FALSE, 1, jsonObject, first, count, last, MessageTypes.MSG_AGENT_GET_ITEMS, agent.wasFiltered()).toString();
                LogUtil.logDebug(" sending Empty list of items to agent: "+agent.getId());
                sendMessageToAgent(tenantId, sccUserId, itemMessage);
            }
            // For example 45 items give chunks of 20 (first 1, count 1), 20 (first 0, count 2) and
            // 5 (count 3, last 1); last is set only once 20 or fewer remain.
            while (bQueue.size() > 0) {
                jsonArr = new JSONArray();
                if (bQueue.isEmpty()) return;
                chunkSize = 20;
                if (bQueue.size() <= 20) {
                    chunkSize = bQueue.size();
                    last = 1;
                }
                jsonObject = null;

                for (int size=0; size<chunkSize; size ++) {
                    Interaction interaction = bQueue.poll();
                    if (interaction != null) {
                        jsonArr.put(interaction.toJSON());
                    }

                }
                // Every chunk reports the total number of items, not the chunk's own size.
                jsonObject = agent.itemsListJSON(interactions.size(), jsonArr);
                String itemMessage = sendInteractionsToAgent(tenantId, agent.getIdAsString(), agent.getEmail(), Boolean.FALSE, 1, jsonObject, first, count, last, MessageTypes.MSG_AGENT_GET_ITEMS, agent.wasFiltered()).toString();
                LogUtil.logDebug(" sending "+chunkSize+" items");
                LogUtil.logDebug(" first "+first+" count "+count+" last "+last);
                sendMessageToAgent(tenantId, sccUserId, itemMessage);
	        first = 0;
	        count = count + 1;
            }
        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION:: refreshAgentItems");
            // Failures send a get-items error to the agent.
            sendMsgError (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_GET_ITEMS, agent.getIdAsString(), agent.getEmail(), false, 0, null);
        } 
    }
    
    public static void handleGetItems (Long tenantId, String email, String userId, JSONObject header, JSONObject body) { 		
            int mediaType = 0;
            int offset = 0;
            // Only the first page is read (offset 0), and its size comes from startup settings.
            int pageSize = StartupProperties.getInstance().getInteractionPageSize();
            // Upper bound, in bytes, for one chunk's serialised item array.
            long maxChunkSize = StartupProperties.getInstance().getMaxInteractionChunkSize();

            boolean minimalData = false;

            try {
                LogUtil.logDebug (String.format ("handleGetItems:: tenantId[%s]  user[%s]", tenantId.toString(), email)  );
                
                //external userId
                Long lvUserId = Long.parseLong(userId);
                
                JSONArray excludedIds = new JSONArray ();                
                // A null body asks for all media (mediaType 0). When body is present, mediaType is
                // required, while excludedInteractionIds and minimalData are optional.
                if (body != null) {
                    mediaType = body.getInt("mediaType");
                    
                    try {
                        excludedIds = body.getJSONArray ("excludedInteractionIds");                    
                    } catch (Exception ee) {}

                    try {
                        minimalData = body.getBoolean ("minimalData");                    
                    } catch (Exception ee) {}                    
                }

                // get agent                
                Agent agent = Agents.getInstance ().getAgent(tenantId, lvUserId, email, MessageTypes.MSG_AGENT_GET_ITEMS, INTERACTION_EVENTS);                
                if (agent == null) return;

                // get items cluster            
                List<Interaction> interactions = agent.getInteractions(offset, pageSize, excludedIds, mediaType, minimalData);

                LogUtil.logDebug("total interaction list size: " + (interactions != null ? interactions.size() : 0));

                // No items: a single empty list flagged first and last, with max_refresh_items
                // added if possible. The message type is 1150 for mediaType 0 and 1152 otherwise.
                if (interactions == null || interactions.size() == 0) {

                    JSONObject jsonObject = agent.itemsListJSON(0, new JSONArray());
                    
                    try {
                        jsonObject.put ("max_refresh_items", StartupProperties.getInstance().getMaxRefreshItems());
                    } catch (Exception ee) {
                        LogUtil.logWarning ("Unable to set max_refresh_items: " +ee.getLocalizedMessage());
                    }
                    
                    sendMessageToAgent(
                        tenantId, 
                        lvUserId, 
                        sendInteractionsToAgent(
                            tenantId, 
                            userId, 
                            email, 
                            Boolean.FALSE, 
                            1, 
                            jsonObject, 
                            1, 
                            1, 1, 
                            mediaType == 0 ? 1150 : 1152, 
                            agent.wasFiltered()).toString());
                    
                } else {
                    JSONArray jsonArr = new JSONArray();

                    // A single item is sent as one chunk flagged first and last.
                    if (interactions.size() == 1) {
                        LogUtil.logDebug("One item only");
                        jsonArr.put(interactions.get(0).toJSON());
                        sendInteractionChunkMessage(
                                tenantId, email, userId,
                                lvUserId, agent, jsonArr.length(),
                                jsonArr, 1, 1, 1,
                                mediaType);
                    } else {
                        LogUtil.logDebug("Multiple Items");
                        int count = 0;
                        Iterator<Interaction> it = interactions.iterator();
                        int last = 0;
                        while (it.hasNext()) {
                            Interaction interaction = it.next();
                            // The item is added before the size check, so a chunk can exceed
                            // maxChunkSize by one item. The final item always sends whatever is
                            // buffered.
                            last = !it.hasNext() ? 1 : 0;
                            jsonArr.put(interaction.toJSON ());
                            
                            // chunks are sent once they reach the max size or at the end
                            if (jsonArr.toString().getBytes().length < maxChunkSize && last == 0) {
                                continue;
                            }
                            
                            // count numbers the chunks from 1, and only chunk 1 is flagged first.
                            count++;
                            sendInteractionChunkMessage(
                                tenantId, email, userId,
                                lvUserId, agent, jsonArr.length(),
                                jsonArr, count, count == 1 ? 1 : 0, last, 
                                mediaType);
                            
                            // A new array starts after each send.
                            jsonArr = new JSONArray();
                        }
                    }
                }
            } catch (Exception ex) {
                LogUtil.logException(ex, "EXCEPTION:: handleGetItems");
                sendMsgError (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_GET_ITEMS, userId, email, false, 0, null);
            } 
    }
    
    
    private static void requestOfferedItemsFromACD (Long tenantId, String email, String userId) {
        try {
            
                LogUtil.logDebug (String.format ("requestOfferedItemsFromACD:: tenantId[%s]  user[%s]", tenantId.toString(), email)  );
            // Asks the ACD for the items it has offered to this agent.
            JSONObject requestItem = new JSONObject();
            requestItem.put("msgType", MessageTypes.ACD_GET_OFFER_ITEMS);
            requestItem.put("userEmail", email);
            requestItem.put("tenantId", tenantId);
            requestItem.put("userId", userId);
            Messaging.getInstance().sendACDMessage (tenantId, requestItem.toString());
            
        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION:: requestOfferedItemsFromACD");
            sendMsgError (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_GET_ITEMS, userId, email, false, 0, null);
        }    	
    }
    
    
    /**
     * Resends each offered item to the agent with its elapsed time. With external routing it also
     * reports item statuses to the interaction service: 1 for offered items with subMediaType 101,
     * and 2 for items already assigned to the agent.
     */
    public static void handleGetOfferedItems (Long tenantId, String email, String userId, JSONArray offeredItemIds, boolean internal) {
        try { 
            
                LogUtil.logDebug (String.format ("handleGetOfferedItems:: tenantId[%s]  user[%s]", tenantId.toString(), email)  );
            
            for (int i=0; i< offeredItemIds.length (); ++i) {
            	// Each entry must have itemId and timeElapsed; a missing field throws and triggers
            	// a get-items error reply.
            	ACDMessages.resendOfferedItemToAgent (tenantId, offeredItemIds.getJSONObject(i).getString("itemId"), email, Long.parseLong(userId), offeredItemIds.getJSONObject(i).getInt("timeElapsed"));
            }
            
            if(Tenants.isExternalRoutingEnabled(tenantId)) {
                JSONArray jsonItemIds = new JSONArray();
                for (int i=0; i< offeredItemIds.length (); ++i) {
                    if(offeredItemIds.getJSONObject(i).getInt ("subMediaType") == 101)
                    {
                        JSONObject itemStatus = new JSONObject();
                        itemStatus.put("interactionId", offeredItemIds.getJSONObject(i).getString("itemId"));
                        itemStatus.put("status", 1);
                        jsonItemIds.put(itemStatus);
                    }
                }
                for (String acceptedItemId : InteractionSearch.getAssignedItems(tenantId, Long.parseLong (userId))) {
                    JSONObject itemStatus = new JSONObject();
                    itemStatus.put("interactionId", acceptedItemId);
                    itemStatus.put("status", 2);
                    jsonItemIds.put(itemStatus);
                }
                // An empty list is dropped inside sendCheckStatus2InteractionService, so nothing
                // is sent then.
                sendCheckStatus2InteractionService(tenantId, jsonItemIds, Long.parseLong(userId));
            }
            
        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION:: handleGetOfferedItems");
            sendMsgError (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_GET_ITEMS, userId, email, false, 0, null);
        }    	
    }
    
    private static int sendInteractionChunkMessage(
            Long tenantId, String email, String sccUserId, Long userId, Agent agent, int count, JSONArray jsonArr, 
            int currentCount, int firstQueue, int lastQueue, int mediaType) {
        // itemsListJSON receives this chunk's length as the count.
        JSONObject jsonObject = agent.itemsListJSON(count,  jsonArr);
        // max_refresh_items is added only to the first chunk; failing to add it just logs a
        // warning.
        if (firstQueue == 1) {
            try {            
                jsonObject.put ("max_refresh_items", StartupProperties.getInstance().getMaxRefreshItems());
            } catch (Exception ee) {
                LogUtil.logWarning ("Unable to set max_refresh_items: " +ee.getLocalizedMessage());
            }
        }

        // Type 1150 is used for mediaType 0, and 1152 otherwise.
        String itemMessage = sendInteractionsToAgent(tenantId, sccUserId, email, false, 1, jsonObject, firstQueue, currentCount, lastQueue, mediaType == 0 ? 1150 : 1152, agent.wasFiltered()).toString();
        LogUtil.logDebug(" sending " + jsonObject.length() + " items");
        LogUtil.logDebug(" first " + firstQueue + " count " + currentCount + " last " + lastQueue);            
        sendMessageToAgent(tenantId, userId , itemMessage);
        return currentCount++;
    }
    
    
    public static JSONArray getNewChunk () {
        return new JSONArray();
    }
    
    public static JSONArray addToChunk (Interaction i, JSONArray chunk) {
        chunk.put (i.toJSON());
        
        return chunk;
    }
    
    /**
     * Serialised item size in UTF-8 bytes; -1 is returned if the encoding is refused.
     */
    public static long getInteractionByteSize (Interaction i) {
        long byteCount = -1;
        try {
            byteCount = i.toJSON ().toString ().getBytes ("UTF-8").length;                  
        } catch (UnsupportedEncodingException e) {
            LogUtil.logError("HandleAgentsMessages::getInteractionByteSize: UTF-8 not supported: " +e.getLocalizedMessage());
        }
        
        return byteCount;
    }
    
    
    /**
     * Wraps an item list in a reply. The header messageId is fixed at 1101, while the payload
     * carries messageType, and first, number, last and filtered are added to the header. Returns
     * null on failure.
     */
    public static JSONObject sendInteractionsToAgent (Long tenantId, String userId, String email
    		, boolean broadCast, int eventReason, JSONObject interactions, int first, int number, int last, int messageType, boolean filtered) {
    	
    	try {		
	        JSONObject response = new JSONObject();
	        ClientMessage msg = ToClientConverter.sendItems (interactions, messageType);
	        
	        JSONObject header = getHeader (tenantId, INTERACTION_EVENTS, 1101, userId, email, broadCast, eventReason, "");
	        header.put("first", first);
	        header.put("number", number);
	        header.put("last", last);
	        header.put("filtered", filtered);
			response.put("context", header);
			response.put("payLoad", msg.toJSON());				
			return response;
			
		} catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentMessages::sendInteractionsToAgent() - Exception: " +ex.getMessage());		}
		
		return null;
	}
    
    
    /**
     * Parses userId and delegates to the Long overload. A non-numeric id only logs the exception
     * and sends nothing.
     */
    public static void sendMsgError (Long tenantId, int objectId, int messageId, String userId, String email, boolean broadCast, int eventReason, String itemId) {
    	try {
	        sendMsgError (tenantId, objectId, messageId, Long.valueOf(Long.parseLong(userId)), email, broadCast, eventReason, itemId);
		} catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentMessages::sendMsgError() - Exception: " +ex.getMessage());		}
    }
    
    
    /**
     * Sends an error reply for messageId to one agent, with itemId as correlation id and
     * eventReason carrying the status.
     */
    public static void sendMsgError (Long lvTenantId, int objectId, int messageId, Long lvUserId, String email, boolean broadCast, int eventReason, String itemId) {
    	
    	try {		
	        JSONObject response = new JSONObject();
	        ClientMessage msg = ToClientConverter.error(messageId, itemId);
	        
	        response.put("context", getHeader (lvTenantId, objectId, messageId, lvUserId.toString(), email, broadCast, eventReason, itemId));
			response.put("payLoad", msg.toJSON());				
		
			sendMessageToAgent( lvTenantId, lvUserId, response.toString() );
			
		} catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentMessages::sendMsgError() - Exception: " +ex.getMessage());		}
    }
    
    /**
     * Transfer failure reply: status goes into both the payload and the header's eventReason, and
     * agentId falls back to "-1". interactionId is left out when itemId is null.
     */
    public static void sendTransferError (Long lvTenantId, int objectId, int messageId, Long lvUserId, String email, boolean broadCast, int status, String itemId, Long toUserId) {	
        try {		
            JSONObject response = new JSONObject();
            JSONObject payLoad = new JSONObject();

            payLoad.put ("status", status);
            payLoad.put("messageId", messageId);
            payLoad.put ("agentId", toUserId != null ? String.valueOf (toUserId) : "-1");

            if (itemId != null) {
                payLoad.put ("interactionId", itemId);
            }

            response.put("context", getHeader (lvTenantId, objectId, messageId, lvUserId.toString(), email, broadCast, status, itemId));
            response.put("payLoad", payLoad);				

            sendMessageToAgent( lvTenantId, lvUserId, response.toString() );
		} catch (Exception ex) {
                    LogUtil.logException(ex, "HandleAgentMessages::sendTransferError() - Exception: " +ex.getMessage());		}
    }

    /**
     * Broadcasts an error for an item to the whole tenant, with user "-1".
     */
    public static void sendMsgErrorToAll (Long lvTenantId, int objectId, int messageId, int eventReason, String itemId) {
    	try {		
			JSONObject response = new JSONObject();
			ClientMessage msg = ToClientConverter.error(messageId, itemId);
			
			response.put("context", getHeader (lvTenantId, objectId, messageId, "-1", "", true, eventReason, itemId));
			response.put("payLoad", msg.toJSON());		
			
			sendMessageToAll (lvTenantId, response.toString());
			
    	} catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentMessages::sendMsgErrorToAll() - Exception: " +ex.getMessage());		}
    }
    
    /**
     * A non-new session only refreshes the agent's active skills, with no reply. A new session
     * logs the agent in, sets it as non-ACD, and replies. userId is parsed before the try, so a
     * non-numeric id reaches handleMessage's catch.
     */
    public static void handleAgentLogin(Long tenantId, String email, String userId, JSONObject header, JSONObject body) {
        LogUtil.logDebug("HandleAgentsMessages::handleAgentLogin()");
        LogUtil.logDebug(" BODY -> " + body.toString());
        
        JSONArray groups = new JSONArray();
        // Defaults to 0, so a body without isNewSession takes the skills-update path.
        int isNewSession = 0;
        
        Long externalUserId = Long.parseLong (userId);
        
        try {            
            if (body.has("isNewSession")) {
                isNewSession = body.getInt("isNewSession");
            }

            // VCC tenants send tenant group ids, and each is mapped to SCC form; others use the
            // array as sent. A failure is logged and leaves groups empty or partly filled.
            if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                JSONArray groupArray = body.getJSONArray("groups");
                for (int ii=0; ii< groupArray.length (); ++ii) {                
                    groups.put (Tenants.getSCCGroupId (tenantId, Utilities.getLongFromJSON(groupArray, ii)));                
                }
            } else {
                groups = body.getJSONArray("groups");
            }
            
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentsMessages::handleAgentLogin() EXCEPTION setting groups");
        }

        if (isNewSession != 1) {
            Agents.getInstance().updateAgentActiveSkills(tenantId, externalUserId, groups);
            return;
        }
        
        String rnChatId = null;
        try {
            // The external user id is optional and stays null when absent or unreadable.
            if (body.has("externalUserId") && (body.get("externalUserId") != null)) {
                rnChatId = body.getString("externalUserId");
            }
        } catch (Exception ex) {}
        
        LogUtil.logDebug(String.format("handleLogin:  tenantId [%s] fromEmail [%s] userId[%s] ExternalUserId[%s] Groups[%s] isNewSession[%d]", tenantId.toString(), email, userId, rnChatId, groups.toString(), isNewSession));
        
        // login 
        int result = Agents.getInstance().loginAgentv_2(tenantId, externalUserId, rnChatId, groups);
        
        // Only 1 counts as success; any other result is sent back as the error's eventReason.
        if (result != 1) {
            
            LogUtil.logDebug(String.format("handleLogin: ERROR lvTenantName [%s]  userId [%s]   username [%s]", tenantId.toString(), userId.toString(), email));
            
            sendMsgError(tenantId, AGENT_EVENTS, MessageTypes.MSG_AGENT_LOGIN, userId, email, false, result, null);
            
            return;
        }
        
        // A lookup failure after a successful login stops without a reply.
        Agent agent = Agents.getInstance ().getAgent (tenantId, externalUserId, email, MessageTypes.MSG_AGENT_LOGIN, AGENT_EVENTS);
        if (agent == null) {
            return;
        }
        agent.setAcdLogin(false); // If we catch the login message, we are not ACD login

        LogUtil.logDebug(String.format("handleLogin: SUCCESS lvTenantName [%s]  user [%s] Inform ACD ", agent.getTenantName(), email));
        
        try { 
                JSONObject response = new JSONObject();
        
                response.put("context", getHeader(tenantId, AGENT_EVENTS, MessageTypes.MSG_AGENT_LOGIN, userId, email, false, 1, ""));
                response.put("payLoad", ToClientConverter.login().toJSON());
		
                sendMessageToAgent( tenantId, externalUserId, response.toString() );
		
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentMessages::handleAgentLogin() - Exception: " +ex.getMessage());		 
        }
    }
    
    /**
     * Summarises an outgoing message as tenant, correlation id, timestamp, event id, message id
     * and byte length. If the context cannot be parsed, the raw text with its byte count is
     * returned instead.
     */
    private static String toStringMsgContext (String msg) {
        String Response = null;
        int byteCount = msg.getBytes ().length;
        try
        {
            JSONObject  mObj = new JSONObject(msg); 
            
            JSONObject CX = (JSONObject)mObj.get("context");
            String TenantID = CX.getString ("tenantId");
            String CorID =  CX.getString ("correlationId");
            Long TStamp =  CX.getLong ("timeStamp");
            Integer EID =  CX.getInt ("eventId");
            Integer MID = CX.getInt ("messageId");
            
           Response =  String.format("TenantId: [%s], CorrelationID: [%s], Timestamp: [%s], EventID: [%s], MessageID: [%s], Byte Length: [%s]", TenantID ,CorID ,TStamp ,EID ,MID, byteCount);
        }
        catch  (JSONException exJson)
        {
            LogUtil.logWarning ("HandleAgentsMessages::toStringMsgContext:Cannot parse Message Context: " + msg);
            LogUtil.logException(exJson, "HandleAgentMessages::toStringMsgContext() - Exception: " +exJson.getMessage());
        }

        if(Response == null || Response.equals(""))
            return String.format ("Message Bytes: [%s]: [%s]", byteCount, msg);
        else
            return Response;
        
    }
    
    /**
     * Sends a message to one agent: the routing key is "TO_USER_TENANT." plus the tenant id (for
     * example tenant 42 gives "TO_USER_TENANT.42"), and the agent id is the recipient. Failures
     * are only logged.
     */
    static void sendMessageToAgent (Long lvTenantId , Long lvAgentId, String msg) {
        
    	try {
            String topic = "TO_USER_TENANT";
            String routingKey = String.format(topic + ".%s", lvTenantId);
            OutBoundMessage outMessage =
                    new OutBoundMessage (
                            lvTenantId.toString(), 
                            lvAgentId.toString(), 
                            routingKey, 
                            msg);

           MessageServiceHelper.basicSendWithRoutingKey(outMessage);
            
	} catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentMessages::sendMessageToAgent() - Exception: " +ex.getMessage());
	}
    }
    
    
    /**
     * Same routing as sendMessageToAgent, but the recipient is the interaction id, which is how
     * the web chat client is reached.
     */
    static void sendMessageToChatClient (Long lvTenantId , String itemId, String msg) {
        
    	try {

            String topic = "TO_USER_TENANT";
            String routingKey = String.format(topic + ".%s", lvTenantId);
            OutBoundMessage outMessage = new OutBoundMessage (lvTenantId.toString(), itemId,routingKey, msg);
            MessageServiceHelper.basicSendWithRoutingKey(outMessage);
            
	} catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentMessages::sendMessageToChatClient() - Exception: " +ex.getMessage());
	}
    }
    
    
    /**
     * Broadcasts to the tenant: the routing key is the tenant topic plus "." plus the tenant id,
     * the recipient is empty, and basicSend is used instead of the routing-key send.
     */
    static void sendMessageToAll (Long tenantId , String msg) {
        
    	try {
            String topic = "five9.TenantRequests";
            String routingKey = topic + "." + tenantId;
            OutBoundMessage broadMsg = new OutBoundMessage (tenantId.toString(), "", routingKey, msg);
            MessageServiceHelper.basicSend(broadMsg);
            
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentMessages::sendMessageToAll() - Exception: " +ex.getMessage());
	}
    }

    /**
     * Sends exactly like sendMessageToAll.
     */
    static void sendMessageToAllNoLogs (Long tenantId , String msg) {
        
    	try {
            String topic = "five9.TenantRequests";
            String routingKey = topic + "." + tenantId;
            OutBoundMessage broadMsg = new OutBoundMessage (tenantId.toString(), "", routingKey, msg);
            MessageServiceHelper.basicSend(broadMsg);
            
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentMessages::sendMessageToAllNoLogs() - Exception: " +ex.getMessage());
	}
    }




    /**
     * Broadcasts to the tenant that the item left its agent. The payload has no group id or name,
     * and the method always returns null.
     */
    public static JSONObject sendWorkByAbandonSuccess(Long tenantId, Long userId, String email, String lvItemId) {

            try {
                JSONObject response = new JSONObject();

                ClientMessage clientMessage = ToClientConverter.agentTransferToGroup (lvItemId, null, null);

                response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_TRX_TO_GROUP, userId.toString(), email, true, 1, lvItemId));
                response.put("payLoad", clientMessage.toJSON());

                sendMessageToAll( tenantId, response.toString() );

            } catch (Exception ex) {
                LogUtil.logException(ex, "HandleAgentMessages::sendWorkByAbandonSuccess() - Exception: " +ex.getMessage());		}

            return null;
    }

        /**
         * Builds the logout-success payload without sending it.
         */
        public static JSONObject logoutSuccess (Long tenantId, String userId, String email, boolean kill) {

                ClientMessage clientMessage = ToClientConverter.logoutSuccess (tenantId, userId, email, kill);

                return clientMessage.toJSON();
        }

        /**
         * Builds an association reply: relation holds the account count and type holds the account
         * array as a string. Returns null on failure.
         */
        public static JSONObject getAuthorAccountAssociationSuccess (Long tenantId, String email, String authorId, int accountsCount, String accountJSONArray, String errorText) {

            try {
                JSONObject json = new JSONObject();
                json.put("tenantId", tenantId);
                json.put("email", email);
                json.put("msgType", MessageTypes.MSG_GET_AUTHOR_ACCOUNT_ASSOCIATION);
                json.put("status", 1);
                json.put("itemId", authorId);
                json.put("relation", accountsCount);
                json.put("type", accountJSONArray);
                return json;
            } catch (Exception ex) {
                    LogUtil.logException(ex, "HandleAgentMessages::getAuthorAccountAssociationSuccess() - Exception: " +ex.getMessage());
                    return null;
            }
    }

        /**
         * Builds the author reply, wrapping the account object under "account". Returns null on
         * failure.
         */
        public static JSONObject getAuthorSuccessForAll (JSONObject account, String authot_id) {
            try {                
                
                JSONObject headerObject = new JSONObject();
                headerObject.put("msgType", MessageTypes.MSG_AGENT_GET_AUTHOR);
                headerObject.put("status", 1);
                headerObject.put("itemId", authot_id);
                
                headerObject.put ("account", account);
                
                return headerObject;
            } catch (Exception ex) {
                    LogUtil.logException(ex, "HandleAgentMessages::getAuthorSuccessForAll() - Exception: " +ex.getMessage());
                    return null;
            }
    }

        /**
         * Builds a keep-alive reply without sending it; returns null on failure.
         */
        public static JSONObject keepAliveOK (Long tenantId, int objectId, int messageId, String userId, String email, boolean broadCast, int eventReason) {

            try {
                JSONObject response = new JSONObject();
                ClientMessage clientMessage = ToClientConverter.keepAlive();

                response.put("context", getHeader (tenantId, objectId, messageId, userId, email, broadCast, eventReason, ""));
                response.put("payLoad", clientMessage.toJSON());

                return response;
            } catch (Exception ex) {
                LogUtil.logException(ex, "HandleAgentMessages::keepAliveOK() - Exception: " +ex.getMessage());
                return null;
            }
        }

        
        /**
         * Header variant whose eventReason is a string. Every variant sets tenant, event and
         * message ids, userName, a millisecond timestamp, broadCast, and a correlation id that
         * becomes "" when null.
         */
        public static JSONObject getHeader(
                Long lvTenantId, int lvObjectId, int lvMessageId, Long lvUserId, String lvUserName, boolean broadCast, String eventReason, String lvCorrelationId) {

            try {
                    JSONObject headerObject = new JSONObject();
                    headerObject.put("tenantId", Utilities.convertToJSONString(lvTenantId));
                    headerObject.put("eventId", lvObjectId);
                    headerObject.put("eventReason", eventReason);
                    headerObject.put("messageId", lvMessageId);
                    headerObject.put("userId", Utilities.convertToJSONString(lvUserId));
                    headerObject.put("userName", lvUserName);
                    headerObject.put("timeStamp", System.currentTimeMillis());
                    headerObject.put("correlationId", lvCorrelationId == null ? "" : lvCorrelationId);
                    headerObject.put("broadCast", broadCast);

                    return headerObject;
            } catch (Exception ex) {
                LogUtil.logException(ex, "Exception in HandleAgentMessages::getHeader1");
                return null;
            }

        }

        /**
         * Header variant with a Long user id converted to a JSON string and an int eventReason;
         * calls passing 0l as the user, as in the cherry-pick offers, resolve here.
         */
        public static JSONObject getHeader(Long lvTenantId, int lvObjectId, int lvMessageId, Long lvUserId, String lvUserName, boolean broadCast, int eventReason, String lvCorrelationId) {

            try {
                    JSONObject headerObject = new JSONObject();
                    headerObject.put("tenantId", Utilities.convertToJSONString(lvTenantId));
                    headerObject.put("eventId", lvObjectId);
                    headerObject.put("messageId", lvMessageId);
                    headerObject.put("userId", Utilities.convertToJSONString(lvUserId));
                    headerObject.put("userName", lvUserName);
                    headerObject.put("timeStamp", System.currentTimeMillis());
                    headerObject.put("eventReason", eventReason);
                    headerObject.put("correlationId", lvCorrelationId == null ? "" : lvCorrelationId);
                    headerObject.put("broadCast", broadCast);

                    return headerObject;
            } catch (Exception ex) {
                LogUtil.logException(ex, "Exception in HandleAgentMessages::getHeader2");
                return null;
            }

        }

        /**
         * Header variant that stores the user id string as given; most handlers call this one.
         */
        public static JSONObject getHeader(
                Long lvTenantId, int lvObjectId, int lvMessageId, String lvUserId, String lvUserName, boolean broadCast, int eventReason, String lvCorrelationId) {

            try {
                    JSONObject headerObject = new JSONObject();
                    headerObject.put("tenantId", Utilities.convertToJSONString(lvTenantId));
                    headerObject.put("eventId", lvObjectId);
                    headerObject.put("messageId", lvMessageId);
                    headerObject.put("userId", lvUserId);
                    headerObject.put("userName", lvUserName);
                    headerObject.put("timeStamp", System.currentTimeMillis());
                    headerObject.put("eventReason", eventReason);
                    headerObject.put("correlationId", lvCorrelationId == null ? "" : lvCorrelationId);
                    headerObject.put("broadCast", broadCast);

                    return headerObject;
            } catch (Exception ex) {
                LogUtil.logException(ex, "Exception in HandleAgentMessages::getHeader3");
                return null;
            }

        }
        
        /**
         * Broadcasts that an item is locked. The payload shows the owner in VCC form for VCC
         * tenants, while the header keeps the SCC id.
         */
        public static void lockInteractionSuccess(
                Long tenantId, String lvItemId, Long userId, String agentName, String email
                ) {
            
            try {
                String lvUserId;
                if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                    lvUserId = Utilities.convertToJSONString (Tenants.getVCCUserId(tenantId, userId));
                } else  {
                    lvUserId = Utilities.convertToJSONString(userId);
                }
                
                ClientMessage msg = ToClientConverter.lockInteraction(
                        lvItemId, lvUserId, agentName);
                JSONObject response = new JSONObject();
                response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_LOCK_INTERACTION, userId.toString(), email, true, 1, lvItemId));
                response.put("payLoad", msg.toJSON());

                sendMessageToAll( tenantId, response.toString() );

            } catch (Exception ex) {
                LogUtil.logException(ex, "EXCEPTION:: HandleAgentMessages::lockInteractionSuccess");
            }
        }
    
        
            /**
             * Sends a directly assigned item to one agent under AGENT_EVENTS, with the item id as
             * correlation id.
             */
            public static void sendAssignedInteractionToAgent(
                    Long tenantId, Interaction item, Long userId, String email
            ) {

                try {
                        JSONObject response = new JSONObject();
                        ClientMessage msg = ToClientConverter.directAssignItem(item);
                        response.put("context", getHeader (tenantId, AGENT_EVENTS, MessageTypes.MSG_DIRECT_ASSIGN_ITEM, item.getId(), email, false, 1, item.getId()));
                        response.put("payLoad", msg.toJSON());

                        HandleAgentsMessages.sendMessageToAgent (tenantId, userId, response.toString());

                } catch (Exception ex) {
                    LogUtil.logException(ex, "EXCEPTION:: HandleAgentMessages::sendAssignedInteractionToAgent");
                }
            }
        
         /**
          * Offers an item to the group's cherry-picking users after filtering them by their
          * settings. A missing item or group only logs.
          */
         public static void sendTransferedInteractionToCherryPickingUsers(
                Long tenantId, String interactionId, Long groupId, int mediaType) {
             
             try {
                Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);                 
                if (interaction == null) {
                    LogUtil.logDebug(String.format ("sendTransferedInteractionToCherryPickingUsers INVALID INTERACTION tenantId[%d] interactionId[%s] groupId[%d]"
                            , tenantId, interactionId, groupId));
                    return;
                }
                    
        		// sending interaction to all cherry picking users in group
        		List groupUsers = HandleChatMessages.getUsersFromGroup (tenantId, groupId);
	        		
                        if (groupUsers != null) {
                            groupUsers = Agents.getInstance().filterBySetting(tenantId, groupUsers, interaction);
                        }

        		if (groupUsers != null) {
        			JSONObject response = new JSONObject();
                	ClientMessage msg = ToClientConverter.cherryPickItem (interaction);
        	        
        			// The header uses user 0 because one message goes to many users.
        			response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_OFFER_CHERRY_PICKING_INTERACTION, 0l, "", false, 1, interactionId));
        			response.put("payLoad", msg.toJSON());
        		    
        			LogUtil.logDebug ("sendTransferedInteractionToCherryPickingUsers Sending to Cherry Picking users: "+groupUsers.size());        			
                                Agents.getInstance ().sendMessageToCherryPickUsers (tenantId, groupUsers, response, mediaType);
    	 			
        		} else {
        			LogUtil.logDebug (String.format ("sendTransferedInteractionToCherryPickingUsers group not found: "+groupId.toString()));            			
        		}
             } catch (Exception ee) {
                LogUtil.logException(ee, "sendTransferedInteractionToCherryPickingUsers EXCEPTION");
             }
         }
    
         /**
          * Reports the new email, queues it to the ACD for the given group, reports its entry to
          * the queue, then offers it to the group's cherry-picking users.
          */
         public static void offerEmailInteractionToCherryPickingUsers(
                Long tenantId, String interactionId, Long groupId) {
             
             try {
            	Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);                 
            	if (interaction == null) {
            		LogUtil.logDebug(String.format ("EmailServer::offerEmailInteractionToCherryPickingUsers INVALID INTERACTION tenantId[%s] interactionId[%s]", tenantId.toString(), interactionId));
					return;
            	}

				KafkaEventGenerator
					.getInstance()
						.sendInteractionCreatedEvent(
								tenantId,
								interaction.getId(),
								interaction.getMediaTypeString(),
								IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
								interaction.getGroupId(),
								interaction.getmAuthor());
				
                        // send ACD Offer
				ACDItem item = new ACDItem (
					interaction.getId(), 
					Long.valueOf(interaction.getDatePublished()), 
					ACDItem.getACDMediaType(interaction.getMediatype()), 
					groupId, 
					ACDItem.STATUS_NEW, 
					interaction.getId(), 
					Long.valueOf(interaction.getSCCProfileId()), 
					(int) interaction.getRelevancy(), interaction.getSubmediaType());
				
				// The ACD item uses the group from the call, while the Kafka events use the
				// interaction's own group.
				Messaging.getInstance().sendACDMessage( tenantId, item.toJSON ().toString());
		
				KafkaEventGenerator
					.getInstance()
						.sendInteractionEnterQueueEvent(
								tenantId, 
								interaction.getId(), 
								interaction.getMediaTypeString(), 
								IDConvertor.getInstance().getVCCCampaignId( tenantId, Long.valueOf(interaction.getSCCProfileId())),
								interaction.getGroupId(),
								interaction.getRelevancy());
        		// sending interactions arrived to all cherry picking users in group
        		List groupUsers = HandleChatMessages.getUsersFromGroup (tenantId, groupId);
	        		
					if (groupUsers != null) {
						groupUsers = Agents.getInstance().filterBySetting(tenantId, groupUsers, interaction);
					}

        		if (groupUsers != null) {
        			JSONObject response = new JSONObject();
	        	    ClientMessage msg = ToClientConverter.cherryPickItem (interaction);    	            
        	        
        			response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_OFFER_CHERRY_PICKING_INTERACTION, 0l, "", false, 1, interactionId));
        			response.put("payLoad", msg.toJSON());
        		    
        			LogUtil.logDebug (String.format ("HandleChatMessages::offerEmailInteractionToCherryPickingUsers Sending to Cherry Picking users [%d] ", groupUsers.size()));        			
                                Agents.getInstance ().sendMessageToCherryPickUsers (tenantId, groupUsers, response, Agents.MEDIA_TYPE_EMAIL);
        			
        		} else {
        			LogUtil.logDebug (String.format ("EmailServer::offerEmailInteractionToCherryPickingUsers group not found [%s]", groupId.toString()));            			
        		}
             } catch (Exception ee) {
                 LogUtil.logException(ee, "offerEmailInteractionToCherryPickingUsers::offerEmailInteractionToCherryPickingUsers EXCEPTION");
             }
         }
    
         /**
          * Same sequence as the email offer, except both Kafka events are sent before the ACD
          * item, which is always typed as an online work item.
          */
         public static void offerOnlineWorkitemInteractionToCherryPickingUsers(
                Long tenantId, String interactionId, Long groupId) {
             
             try {
            	Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);                 
            	if (interaction == null) {
            		LogUtil.logDebug(String.format ("HandleAgentsMessages::offerOnlineWorkitemInteractionToCherryPickingUsers INVALID INTERACTION tenantId[%s] interactionId[%s]", tenantId.toString(), interactionId));
					return;
            	}
                
        		KafkaEventGenerator
        			.getInstance()
        				.sendInteractionCreatedEvent(
        						tenantId,
        						interaction.getId(),
        						interaction.getMediaTypeString(),
        						IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
        						interaction.getGroupId(),
        						interaction.getmAuthor());

        		KafkaEventGenerator
    				.getInstance()
    					.sendInteractionEnterQueueEvent(
    							tenantId, 
    							interaction.getId(), 
    							interaction.getMediaTypeString(), 
    							IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
								interaction.getGroupId(),
								interaction.getRelevancy());
				
		// sending jobs
		ACDItem item = new ACDItem (
				interaction.getId(), 
				Long.valueOf(interaction.getDatePublished()), 
				ACDItem.MEDIA_TYPE_ONLINE_WORKITEM, 
				groupId, 
				ACDItem.STATUS_NEW, 
				interaction.getId(), 
				Long.valueOf(interaction.getSCCProfileId()), 
				(int) interaction.getRelevancy(), interaction.getSubmediaType());
		
		Messaging.getInstance().sendACDMessage( tenantId, item.toJSON ().toString() );

        	 	// sending interactions arrived to all cherry picking users in group
        		List groupUsers = HandleChatMessages.getUsersFromGroup (tenantId, groupId);
	        	   
				if (groupUsers != null) {
					groupUsers = Agents.getInstance().filterBySetting(tenantId, groupUsers, interaction);
				}

					if (groupUsers != null) {
						JSONObject response = new JSONObject();
						ClientMessage msg = ToClientConverter.cherryPickItem (interaction);    	            

						response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_OFFER_CHERRY_PICKING_INTERACTION, 0l, "", false, 1, interactionId));
						response.put("payLoad", msg.toJSON());

						LogUtil.logDebug (String.format ("HandleAgentsMessages::offerOnlineWorkitemInteractionToCherryPickingUsers Sending to Cherry Picking users[%d]", groupUsers.size()));      
						Agents.getInstance ().sendMessageToCherryPickUsers (tenantId, groupUsers, response, Agents.MEDIA_TYPE_ONLINE_WORKITEM);
							
                    } else {
						LogUtil.logDebug (String.format ("HandleAgentsMessages::offerOnlineWorkitemInteractionToCherryPickingUsers group not found [%s]", groupId.toString()));            			
        		}
             } catch (Exception ee) {
                 LogUtil.logException(ee, "HandleAgentsMessages::offerOnlineWorkitemInteractionToCherryPickingUsers EXCEPTION");
             }
         }
           
        
    
        /**
         * Reports an offer to the interaction service asynchronously. The URL is
         * <base>/interaction/orgs/<VCC tenant>/users/<VCC user>/workitems/<id>/offer, and the body
         * holds a timestamp in seconds.
         */
        public static void sendOfferInteraction2InteractionService(Long tenantId, String interactionId, Long userId, Long groupId, Long profileId, int mediaType) {
    
                LogUtil.logDebug(
                    String.format(
                        "HandleAgentsMessages::sendOfferInteraction2InteractionService() - " 
                        + "tenantId[%d] interactionId[%s] userId[%d] groupId[%d]"
                        , tenantId, interactionId, userId, groupId));
    
        	try {
        		JSONObject json = new JSONObject();
        		json.put("ts", System.currentTimeMillis()/1000);
    
        		String rootUrl = getIntrxSvcBaseUrl(tenantId, profileId, mediaType);
        		String url = rootUrl + "/interaction/orgs/"
        				+IDConvertor.getInstance().getVCCTenantId(tenantId)
        				+"/users/"+IDConvertor.getInstance().getVCCUserId(tenantId, userId)+"/workitems/"+interactionId
        				+"/offer";
    
                        LogUtil.logDebug("HandleAgentsMessages::sendOfferInteraction2InteractionService() - url: " +url);
    
        		ProcessorTask task = newIntSvcsTask(json, url);
    
        		// The task only queues the PATCH; the caller never learns the response.
        		executeTask(task, mediaType);
        	}
        	catch (Exception ex) {
                    LogUtil.logException(ex, "HandleAgentsMessages::sendOfferInteraction2InteractionService EXCEPTION");
        	}
        }
    
        /**
         * Same as the offer call, but with the /timeout path and the single-argument base URL
         * lookup.
         */
        public static void sendInteractionTimeout2InteractionService(Long tenantId, String interactionId, Long userId, int mediaType) {
    
                LogUtil.logDebug(
                    String.format(
                        "HandleAgentsMessages::sendInteractionTimeout2InteractionService() - "
                        + "tenantId[%d] interactionId[%s] userId[%d]"
                        , tenantId, interactionId, userId));
    
        	try {
        		JSONObject json = new JSONObject();
        		json.put("ts", System.currentTimeMillis()/1000);
    
        		String rootUrl = getIntrxSvcBaseUrl(tenantId);
        		String url = rootUrl + "/interaction/orgs/"
        		+IDConvertor.getInstance().getVCCTenantId(tenantId)
        		+"/users/"+IDConvertor.getInstance().getVCCUserId(tenantId, userId)+"/workitems/"+interactionId
        		+"/timeout";
    
                        LogUtil.logDebug("HandleAgentsMessages::sendInteractionTimeout2InteractionService() - url: " +url);
    
        	    ProcessorTask task = newIntSvcsTask(json, url);
    
        	    executeTask(task, mediaType);
        	}
        	catch (Exception ex) {
                    LogUtil.logException(ex, "HandleAgentsMessages::sendInteractionTimeout2InteractionService EXCEPTION");
        	}
        }
    
        /**
         * Sends the status list for one agent to the statuscheck endpoint. An empty list is logged
         * and not sent.
         */
        public static void sendCheckStatus2InteractionService(Long tenantId, JSONArray jsonArray, Long userId) {
    
            LogUtil.logDebug(
                    String.format(
                        "HandleAgentsMessages::sendCheckStatus2InteractionService() - "
                        + "tenantId[%d] userId[%d] items[%s]"
                        , tenantId, userId, jsonArray.toString()));
        	try {
                    if(jsonArray.length() == 0)
                    {
                        LogUtil.logDebug(
                            String.format(
                            "HandleAgentsMessages::sendCheckStatus2InteractionService() - "
                            + "tenantId[%d] userId[%d] Empty ---> not sent"
                            , tenantId, userId));
    
                        return;
                    }
        		JSONObject json = new JSONObject();
        		json.put("userId", IDConvertor.getInstance().getVCCUserId(tenantId, userId));
        		json.put("interactionStatusList", jsonArray );
        		
        		String rootUrl = getIntrxSvcBaseUrl(tenantId);
        		String url = rootUrl + "/interaction/orgs/"
        		+IDConvertor.getInstance().getVCCTenantId(tenantId)
        		+"/users/"+IDConvertor.getInstance().getVCCUserId(tenantId, userId)+"/workitems/statuscheck";

                        LogUtil.logDebug( "HandleAgentsMessages::sendCheckStatus2InteractionService() - url: " +url);
        		
            ProcessorTask task = newIntSvcsTask(json,url);
        		
        		// The media type argument does not change routing, since executeTask sends every
        		// value to executeOmniTask.
        		executeTask(task, 2000);
        	}
        	catch (Exception ex) {
                    LogUtil.logException(ex, "HandleAgentsMessages::sendCheckStatus2InteractionService EXCEPTION");
        	}
        }
    
        /**
         * Unlike the other interaction-service calls, this PATCH runs on the caller's thread. The
         * status code is only logged, and the client is closed by try-with-resources.
         */
        public static void sendAssignInteraction2InteractionService(Long tenantId, String interactionId, Long userId, Long groupId, Long profileId, int mediaType) {
    
                LogUtil.logDebug(
                    String.format(
                        "HandleAgentsMessages::sendAssignInteraction2InteractionService() - "
                        + "tenantId[%d] interactionId[%s] userId[%d] groupId[%d]"
                        , tenantId, interactionId, userId, groupId));
    
        	try {
        		JSONObject json = new JSONObject();
        		json.put("ts", System.currentTimeMillis()/1000);
    
        		String rootUrl = getIntrxSvcBaseUrl(tenantId, profileId, mediaType);
        		String url = rootUrl + "/interaction/orgs/"
        		+IDConvertor.getInstance().getVCCTenantId(tenantId)
        		+"/users/"+IDConvertor.getInstance().getVCCUserId(tenantId, userId)+"/workitems/"+interactionId
        		+"/assign";

                        LogUtil.logDebug( "HandleAgentsMessages::sendAssignInteraction2InteractionService() - url: " +url);
    
        		HttpPatch httpPatch = 
                                new HttpPatch(url);
        		httpPatch.setEntity(new StringEntity(json.toString()));
        		httpPatch.setHeader("accept", "application/json");
        		httpPatch.setHeader("content-type", "application/json");
                    
        		try (CloseableHttpClient lvClient = HttpClientBuilder.create().build()) {
        			HttpResponse lvResponse = lvClient.execute(httpPatch);

        			int lvStatusCode = lvResponse.getStatusLine().getStatusCode();

                        	LogUtil.logDebug( "HandleAgentsMessages::sendAssignInteraction2InteractionService() - lvStatusCode: " +lvStatusCode);
        		}
        	}
        	catch (Exception ex) {
                    LogUtil.logException(ex, "HandleAgentsMessages::sendAssignInteraction2InteractionService EXCEPTION");
        	}
        }

        // the configured service URL wins, otherwise the tenant's cluster URL is used
        private static String getIntrxSvcBaseUrl(Long tenantId, Long profileId, int mediaType) {
            String baseUrl = StartupProperties.getInstance().getSccInteractionServiceUrl();
            if (baseUrl == null || baseUrl.trim().isEmpty()) {
                baseUrl = Utilities.getInteractionSvcClusterUrl(tenantId);
            }
            return baseUrl;
        }

        /**
         * Resolves the base URL the same way as the three-argument overload.
         */
        private static String getIntrxSvcBaseUrl(Long tenantId) {
            String baseUrl = StartupProperties.getInstance().getSccInteractionServiceUrl();
            if (baseUrl == null || baseUrl.trim().isEmpty()) {
                baseUrl = Utilities.getInteractionSvcClusterUrl(tenantId);
            }
            return baseUrl;
        }
    
        // package for infrastructure routines    
        private static class ProcessorTask implements Runnable {
             /**
              * Request body and target URL, fixed when the task is built.
              */
             JSONObject json;
             String url;
    
             ProcessorTask(JSONObject json, String url) {
                this.json = json;
                this.url = url;
             }
    
             /**
              * Sends the PATCH on the task service thread. If the entity cannot be built the
              * request is still sent without a body; I/O failures are logged.
              */
             @Override
             public void run() {

                HttpPatch httpPatch = new HttpPatch(url);
                try {
                    httpPatch.setEntity(new StringEntity(json.toString()));

                } catch (UnsupportedEncodingException e) {
                    LogUtil.logException(e, String.format("EXCEPTION:: json issues - json[%s]",json.toString()));
                }
                httpPatch.setHeader("accept", "application/json");
                httpPatch.setHeader("content-type", "application/json");

                try (CloseableHttpClient lvClient = HttpClientBuilder.create().build()) {
                    HttpResponse lvResponse = lvClient.execute(httpPatch);

                    int lvStatusCode = lvResponse.getStatusLine().getStatusCode();

                    LogUtil.logDebug(
                            String.format (
                                "Intx Svcs task execution result - url[%s], lvStatusCode: [%d]"
                                , url, lvStatusCode));

                } catch (IOException e) {
                    LogUtil.logException(e, String.format("EXCEPTION:: problems sending to Intx Svcs - url[%s]",url));
                }
            }
        }
    
        /**
         * Only creates the task; executeTask submits it.
         */
        private static ProcessorTask newIntSvcsTask(JSONObject json, String url) {
    
        	return new ProcessorTask(json, url);
        }
    
        private static void executeTask(ProcessorTask task, int mediaType) {
        	
        	// every media type currently goes to the omni queue
        	switch(mediaType)
        	{
                    default: {
                       executeOmniTask(task);
                    }
        	}
        }
    
        /**
         * Submits the task to the shared task service and returns at once.
         */
        private static void executeOmniTask(ProcessorTask task) {

            TaskService.getInstance().execute(task);
        }

                    
        /**
         * Same sequence as the online work-item offer, with the item typed as an offline work item
         * and offered under the offline media type.
         */
        public static void offerOfflineWorkitemInteractionToCherryPickingUsers(
                Long tenantId, String interactionId, Long groupId) {
             
             try {
            	Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);                 
            	if (interaction == null) {
            		LogUtil.logDebug(String.format ("HandleAgentsMessages::offerOfflineWorkitemInteractionToCherryPickingUsers INVALID INTERACTION tenantId[%s] interactionId[%s]", tenantId.toString(), interactionId));
					return;
            	}
            	
        		KafkaEventGenerator
            		.getInstance()
                    	.sendInteractionCreatedEvent(
                        	tenantId,
				                	interaction.getId(),
    				                interaction.getMediaTypeString(),
				                	IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
    				                interaction.getGroupId(),
    				                interaction.getmAuthor());

                KafkaEventGenerator
                    .getInstance()
                        .sendInteractionEnterQueueEvent(
                         tenantId,
                         interaction.getId(),
                         interaction.getMediaTypeString(),
                         IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                         interaction.getGroupId(),
                         interaction.getRelevancy());

           		// sending jobs
           		ACDItem item = new ACDItem (
           				interaction.getId(), 
           				Long.valueOf(interaction.getDatePublished()), 
        				ACDItem.MEDIA_TYPE_OFFLINE_WORKITEM, 
        				groupId, 
        				ACDItem.STATUS_NEW, 
        				interaction.getId(), 
        				Long.valueOf(interaction.getSCCProfileId()), 
    						(int) interaction.getRelevancy(), interaction.getSubmediaType());
           		
           		Messaging.getInstance().sendACDMessage( tenantId, item.toJSON ().toString() );

				// sending interactions arrived to all cherry picking users in group
				List groupUsers = HandleChatMessages.getUsersFromGroup (tenantId, groupId);
					
					if (groupUsers != null) {
						groupUsers = Agents.getInstance().filterBySetting(tenantId, groupUsers, interaction);
					}

					if (groupUsers != null) {
						JSONObject response = new JSONObject();
						ClientMessage msg = ToClientConverter.cherryPickItem (interaction);    	            

						response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_OFFER_CHERRY_PICKING_INTERACTION, 0l, "", false, 1, interactionId));
						response.put("payLoad", msg.toJSON());

						LogUtil.logDebug (String.format ("HandleAgentsMessages::offerOfflineWorkitemInteractionToCherryPickingUsers Sending to Cherry Picking users[%d]", groupUsers.size()));      
						Agents.getInstance ().sendMessageToCherryPickUsers (tenantId, groupUsers, response, Agents.MEDIA_TYPE_OFFLINE_WORKITEM);
							
		    	 		} else {
			    	 			LogUtil.logDebug (String.format ("HandleAgentsMessages::offerOfflineWorkitemInteractionToCherryPickingUsers group not found [%s]", groupId.toString()));            			
			    	 		}
                                        } catch (Exception ee) {
                                            LogUtil.logException(ee, "HandleAgentsMessages::offerOfflineWorkitemInteractionToCherryPickingUsers EXCEPTION");
                                        }
        }

         /**
          * Reports the new social item and its entry to the queue, then offers it to
          * cherry-picking users; no ACD item is sent on this path.
          */
         public static void offerSocialInteractionToCherryPickingUsers(
                Long tenantId, String interactionId, Long groupId) {
             
             try {
            	Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);                 
            	if (interaction == null) {
            		LogUtil.logDebug(String.format ("HandleAgentsMessages::offerSocialInteractionToCherryPickingUsers INVALID INTERACTION tenantId[%s] interactionId[%s]", tenantId.toString(), interactionId));
					return;
            	}
            	
        		KafkaEventGenerator
            		.getInstance()
                    	.sendInteractionCreatedEvent(
                        	tenantId,
				                	interaction.getId(),
    				                interaction.getMediaTypeString(),
				                	IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
    				                interaction.getGroupId(),
    				                interaction.getmAuthor());

                KafkaEventGenerator
                    .getInstance()
                        .sendInteractionEnterQueueEvent(
                         tenantId,
                         interaction.getId(),
                         interaction.getMediaTypeString(),
                         IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                         interaction.getGroupId(),
                         interaction.getRelevancy());
            
        		// sending interactions arrived to all cherry picking users in group
        		List groupUsers = HandleChatMessages.getUsersFromGroup (tenantId, groupId);
	        		
				if (groupUsers != null) {
					groupUsers = Agents.getInstance().filterBySetting(tenantId, groupUsers, interaction);
				}

					if (groupUsers != null) {
						JSONObject response = new JSONObject();
					    ClientMessage msg = ToClientConverter.cherryPickItem (interaction);    	            
				        
						response.put("context", getHeader (tenantId, INTERACTION_EVENTS, MessageTypes.MSG_OFFER_CHERRY_PICKING_INTERACTION, 0l, "", false, 1, interactionId));
						response.put("payLoad", msg.toJSON());
						
						LogUtil.logDebug (String.format ("HandleAgentsMessages::offerSocialInteractionToCherryPickingUsers Sending to Cherry Picking users [%d] ", groupUsers.size()));        			
		                Agents.getInstance ().sendMessageToCherryPickUsers (tenantId, groupUsers, response, Agents.MEDIA_TYPE_SOCIAL);
							
		    	 		} else {
			    	 			LogUtil.logDebug (String.format ("HandleAgentsMessages::offerSocialInteractionToCherryPickingUsers group not found [%s]", groupId.toString()));            			
			    	 		}
                                        } catch (Exception ee) {
                                            LogUtil.logException(ee, "HandleAgentsMessages::offerSocialInteractionToCherryPickingUsers EXCEPTION");
                                        }
         }
         
         
        public static void handleSetSettings (Long tenantId, String email, String userId, JSONObject header, JSONObject body) {
		
		// Defaults for the settings. dispositionId, isSpam, isSentiment, clusterId, priority,
		// refreshRate, includeMine and profileId keep these values, since the body does not set
		// them.
		int isFifo = 1;
		String username = "";
		int includeMine = 1;
		Long dateRangeStart = 0L, dateRangeEnd = 0L;
		Long lockByUserId = -1l, lockByDate = -1L;
		int autoLock = 1;
		int sortInfluence = 0;
		
		Long profileId = -1l;
		int refreshRate = 0;
		
		Long dispositionId = -1l;
		int isSpam = -1;
		int isSentiment =  -2;
		long clusterId = -1L;
		int priority = -1;
		
		JSONArray spams = new JSONArray();		
		JSONArray clusters = new JSONArray ();
		JSONArray dispositions = new JSONArray();
		JSONArray profiles = new JSONArray();
		JSONArray priorities = new JSONArray();
		JSONArray sentiments = new JSONArray();
		
		// Each ACD type defaults to cherry picking; only the chat, email and social types are
		// required in the body.
		int chatACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int emailACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int socialACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int onlineWorkitemACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int offlineWorkitemACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int caseACDtype = AgentSettings.ACD_CHERRY_PICKING;
		int smsACDtype = AgentSettings.ACD_CHERRY_PICKING;
		
		int signatureEnabled = 0;
		String signature = "";
		
		try {
			// get parameters
			isFifo = body.getInt("isFIFO");
			dateRangeStart = body.getLong("dateRangeStart");
			dateRangeEnd = body.getLong("dateRangeEnd");
			try { username = body.getString("username"); } catch (Exception e) {}
			try { lockByUserId = Utilities.getLongFromJSON(body, "lockByUserId"); } catch (Exception e) {}
			lockByDate = body.getLong("lockByDate");
			autoLock = body.getInt("autoLock");
			sortInfluence = body.getInt("sortInfluence");
			dispositions = new JSONArray (body.getString("dispositions"));
			clusters = new JSONArray (body.getString("clusters"));
			profiles = new JSONArray (body.getString("profiles"));
			spams = new JSONArray (body.getString("spams"));
			priorities = new JSONArray (body.getString("priorities"));
			sentiments = new JSONArray (body.getString("sentiments"));
			
			chatACDtype = body.getInt("chatACDType");
			emailACDtype = body.getInt("emailACDType");
			socialACDtype = body.getInt("socialACDType");
			
			try { onlineWorkitemACDtype = body.getInt("onlineWorkitemACDType"); }  catch (Exception ex) {}
			try { caseACDtype = body.getInt("caseACDType"); }  catch (Exception ex) {}
			try { smsACDtype = body.getInt("smsACDType"); } catch (Exception ex) {}
			try { offlineWorkitemACDtype = body.getInt("offlineWorkitemACDType"); } catch (Exception ex) {}
			
			// If signatureEnabled is read but signature is missing, the parsed flag stays while
			// signature remains "".
			try {
				signatureEnabled = body.getInt("signatureEnabled");
				signature = body.getString("signature");
			} catch (Exception ex) { 
				LogUtil.logDebug("no signature sent");
			}
			
			if (username == null) username = "";
			
			LogUtil.logDebug(String.format ("handleSetSettings:   user [%s] priority[%d]", username, priority));
                        
                        Long lvAgentId = Long.parseLong(userId);
			
			Agent agent = Agents.getInstance ().getAgent (tenantId, lvAgentId, email, MessageTypes.MSG_AGENT_SET_SETTINGS, AGENT_EVENTS);
			if (agent == null) {
                            return;
                        }
			
    	    	AgentSettings settings = new AgentSettings();

    			// Any positive isFIFO turns on FIFO, and 0 or less turns it off.
    			if (isFifo > 0) {
    				settings.setFIFO(true);
    			} else {
    				settings.setFIFO(false);    	    			        	    			
    			}
    			
    			settings.setDispositionId(dispositionId);
    			settings.setClusterId(clusterId);
    			settings.setIsSpam(isSpam);
    			settings.setIsSentiment(isSentiment);
    			settings.setPriority(priority);
    			settings.setDateRangeStart(dateRangeStart);
    			settings.setDateRangeEnd(dateRangeEnd);
    			settings.setRefreshRate(refreshRate);
    			settings.setIncludeMine(includeMine);
    			settings.setUsername(username);
    			settings.setLockByDate(lockByDate);
    			settings.setUserId(agent.getId ());
    			settings.setAutoLock (autoLock);
    			settings.setSortInfluence (sortInfluence);
    			settings.setDispositions (dispositions);
    			settings.setClusters (clusters);
    			settings.setSpams(spams);
    			settings.setPriorities(priorities);
    			settings.setSentiments(sentiments);
    			
    			settings.setChatACDtype (chatACDtype);
    			settings.setEmailACDtype (emailACDtype);
    			settings.setSocialACDtype (socialACDtype);
			
    			settings.setOnlineWorkitemACDtype (onlineWorkitemACDtype);
    			settings.setOfflineWorkitemACDtype (offlineWorkitemACDtype);
    			settings.setCaseACDtype (caseACDtype);
    			settings.setSMSACDtype (smsACDtype);
    			
    			settings.setProfiles (profiles);
    			// Builds the profile array from the request-form ids first; for VCC tenants it is
    			// rebuilt below after mapping.
    			settings.buildProfilesArray (tenantId);
    			
    			settings.setProfileId(-1l);
    			settings.setLockByUserId(lockByUserId);
    			
    			settings.setSignatureEnabled(signatureEnabled);
    			settings.setSignature (signature);
				
    			// updating agent settings in db
    			Agents.updateUserSettingsInDB(
    					tenantId, 
    					lvAgentId, 
    					settings.isFIFO() ? 1 : 0,
    					settings.getDateRangeStart(),
    					settings.getDateRangeEnd(),
    					settings.getLockByUserId(),
    					settings.getLockByDate(),
    					settings.getAutoLock(),
    					settings.getSortInfluence(),
    					settings.getDispositions(),
    					settings.getClusters(),
    					settings.getProfiles(),
    					settings.getSpams(),
    					settings.getPriorities(),
    					settings.getSentiments(),
    					settings.getChatACDtype(),
    					settings.getEmailACDtype(),
    					settings.getSocialACDtype(),
    					settings.getOnlineWorkitemACDtype(),
    					settings.getOfflineWorkitemACDtype(),
    					settings.getCaseACDtype(),
    					settings.getSMSACDtype(),
    			settings.getSignatureEnabled(),
    			settings.getSignature());
    			
    			// Settings are written to the database before this mapping, so the database keeps
    			// request-form ids while the in-memory settings get SCC ids.
    			if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                	// profileId is still -1 here, so the mapped value comes from looking up -1.
                	settings.setProfileId(
                        Tenants.getSCCProfileId(
                            tenantId, 
                            profileId));
                	settings.setLockByUserId(
                			Tenants.getSCCUserId(
                					tenantId, 
                					lockByUserId));
                	
                	// translating profiles from tenant to scc
                	if (profiles != null && profiles.length () >0) {
                		// Each profile id is mapped to SCC form, then the profile array is
                		// rebuilt.
                		JSONArray profilesSCC = new JSONArray ();
                		for (int ii=0; ii< profiles.length (); ++ii) {
                			profilesSCC.put (Tenants.getSCCProfileId(tenantId, Utilities.getLongFromJSON (profiles, ii)));
                		}
                		settings.setProfiles (profilesSCC);
            	settings.buildProfilesArray (tenantId);
                	}
                }
                
                // The in-memory settings are replaced only after every field is mapped.
                agent.setSettings (settings);
				
                
                JSONObject response2 = new JSONObject();
		        ClientMessage msg = ToClientConverter.reply (MessageTypes.MSG_AGENT_SET_SETTINGS, null);
				
		        response2.put("context", getHeader (tenantId, AGENT_EVENTS, MessageTypes.MSG_AGENT_SET_SETTINGS, userId, email, false, 1, ""));
				response2.put("payLoad", msg.toJSON());
                
                sendMessageToAgent( tenantId, lvAgentId, response2.toString() );
                
                // refresh after we change settings
            	refreshAgentItems (tenantId, agent);
                
    	} catch (Exception ex) {
            LogUtil.logException(ex, "handleSetSettings: Invalid Message EXCEPTION");
            sendMsgError(tenantId, AGENT_EVENTS, MessageTypes.MSG_AGENT_SET_SETTINGS, userId, email, false, 0, "");
		}
    }
    
    
    public static void handleSetRNChatId (Long tenantId, String email, String userId, JSONObject header, JSONObject body) {
        LogUtil.logDebug(" HandleAgentsMessages::handleSetRNChatId");
        LogUtil.logDebug("   - BODY = "+body.toString ());
        
        // Both values are optional; when absent they stay null and -1 and are still stored.
        String rnId = null;
        Long rnChatId = -1L;

		
	try {
            // get parameters
            try {
                if (body.has("externalUserId")) { rnId = body.getString("externalUserId"); }
            } catch (Exception ex) {
            	// A present but unreadable value ends the request without a reply.
            	LogUtil.logDebug("   unable to get externalUserId");
            	return;
            }
            
            try {
                if (body.has("rightNowChatId")) { rnChatId = body.getLong("rightNowChatId"); }
            } catch (Exception ex) {
            	LogUtil.logDebug("   unable to get rightNowChatId");
            	return;
            }
            
            Long lvAgentId = Long.parseLong (userId);
            
            Agent agent = Agents.getInstance ().getAgent (tenantId, lvAgentId, email, MessageTypes.MSG_AGENT_SET_EXTERNAL_USERID, AGENT_EVENTS);
            if (agent == null) {
                return;
            }
            
    	    agent.setExternalUserId (rnId);
    	    agent.setRightNowChatId (rnChatId);
    	    
            // Both values are written to the agent in memory, then persisted with two separate
            // updates.
            Agents.getInstance ().updateRNSettingsForAgent(tenantId, lvAgentId, Agents.SQL_UPDATE_EXTERNAL_USERID, rnId);
            Agents.getInstance ().updateRNSettingsForAgent(tenantId, lvAgentId, Agents.SQL_UPDATE_RN_CHATID, rnChatId.toString ());
    	    
            JSONObject response2 = new JSONObject();
            ClientMessage msg = ToClientConverter.reply (MessageTypes.MSG_AGENT_SET_EXTERNAL_USERID, null);

            response2.put("context", getHeader (tenantId, AGENT_EVENTS, MessageTypes.MSG_AGENT_SET_EXTERNAL_USERID, userId, email, false, 1, ""));
            response2.put("payLoad", msg.toJSON());

            sendMessageToAgent( tenantId, lvAgentId, response2.toString() );            
		
        } catch (Exception ex) {
            LogUtil.logException(ex, "handleSetRNChatId: Invalid Message EXCEPTION");
            sendMsgError(tenantId, AGENT_EVENTS, MessageTypes.MSG_AGENT_SET_EXTERNAL_USERID, userId, email, false, 0, "");
		}
    }
    
    
    /**
     * Sends an agent's accept and welcome to the web chat client, broadcasts the assignment and
     * lock, and sets the VCC status to 1. Returns false for a null tenant or agent or on any
     * exception.
     */
    public static boolean handleRightNOWChatAgentAccept (Long tenantId, Long userProfileId, String itemId, Agent agent) {
        
        if (tenantId == null || agent == null) return false;
        
        try {

            // get welcome message
            LogUtil.logDebug(String.format( " handleRightNOWChatAgentAccept V90 :: trying to assign Chat [%s] to [%s]", itemId, agent.getEmail ()));
            LogUtil.logDebug(String.format( " agentRNchatid %s, agentRNid %s", agent.getRightNowChatId(), agent.getExternalUserId()));
            String welcomeMsgIn = agent.getChatWelcomeMessage();

            if (welcomeMsgIn == null) {
                // The profile's welcome is used only when the agent's is null; an empty agent
                // message is kept and then replaced by the default below.
                welcomeMsgIn = new ProfileOptions(tenantId, userProfileId).getWelcomeMessage();
            }

            Long lvTenantAgentId = agent.getId ();
            if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                lvTenantAgentId =
                        Tenants.getVCCUserId(
                            tenantId, 
                            agent.getId ());            
            }
        
	    // if still empty, set the default
            if (welcomeMsgIn == null || welcomeMsgIn.length() < 1) {
                // With no usable welcome text, "Hello" is sent.
                welcomeMsgIn = "Hello";
            }

            ChatMessage chatMessage = new ChatMessage (
                    itemId, 
                    UUID.randomUUID ().toString (), 
                    agent.getChatName (), 
                    1, 
                    welcomeMsgIn, 
                    1, 
                    tenantId, 
                    lvTenantAgentId, 
                    null, null, null);
            
            HandleChatMessages.sendChatMessageToClient (tenantId, itemId, chatMessage, MessageTypes.MSG_CHAT_AGENT_ACCEPT, agent.getId());
	    HandleChatMessages.updateChatData(chatMessage.getTenantId(), chatMessage.getId(), chatMessage);
	    // Chat data is marked active (0) with an empty user list.
	    HandleChatMessages.updateChatSpecificData(chatMessage.getTenantId(), chatMessage.getId(), 0, new JSONArray());
            
            // message assign
            
            JSONObject clientJSONData = new JSONObject ();
	    JSONObject bodyApd = new JSONObject ();
	    
	    // Assignment broadcast: header fields at the top level, the assignment in body, with wait
	    // time 0 and the assigned time in seconds.
	    clientJSONData.put("tenantId", Utilities.convertToJSONString(tenantId));
	    clientJSONData.put("email", agent.getEmail ());
	    clientJSONData.put("msgType", MessageTypes.MSG_CHAT_AGENT_ACCEPT);
	    clientJSONData.put("status", 18000);
	    
	    bodyApd.put("id", itemId);
	    bodyApd.put("userId", Utilities.convertToJSONString(agent.getId ()));
	    bodyApd.put("waitTime", 0);
	    bodyApd.put("lockByName", agent.getName ());
	    bodyApd.put("assignedTime", System.currentTimeMillis()/1000);
	    bodyApd.put("username", agent.getEmail ());
	    
	    clientJSONData.put("body", bodyApd);
	    
            sendMessageToAll (agent.getTenantId (), clientJSONData.toString ());            
            // A second broadcast carries the lock message built by workBySuccess.
            sendMessageToAll (agent.getTenantId (), workBySuccess (itemId, agent.getId (), agent.getName ()));
            
            LogUtil.logDebug( "sending status update to vcc status 1");
            HandleChatMessages.sendVCCStatusMessage(tenantId, agent.getId (), 1);
	    
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentsMessages::handleRightNOWChatAgentAccept() - Exception: " +ex.getMessage());
            return false;
	}
        
        return true;
    }
    
    
    /**
     * Builds the lock message as a string, with the item id, the owner id as a JSON string and the
     * owner's name. Returns null on failure.
     */
    public static String workBySuccess(String itemId, Long userId, String agentName) {

	try {			
	    JSONObject headerObject = new JSONObject ();
	    headerObject.put("msgType", MessageTypes.MSG_AGENT_LOCK_INTERACTION);
	    headerObject.put("status", 1);
	    
	    JSONObject bodyObject = new JSONObject ();
	    bodyObject.put("itemId", itemId);
            
            bodyObject.put("workById", Utilities.convertToJSONString(userId));	    
	    bodyObject.put("lockByName", agentName);
	    
	    headerObject.put ("body", bodyObject);
	    
            return headerObject.toString();
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleAgentsMessages::workBySuccess() - Exception: " +ex.getMessage());
	}
        
        return null;
    }
}
