/*
 * Parses JSON messages from the ACD queue, filters them, and dispatches each one by msgType to a
 * handler. handleACDMessages drops test messages and tenants that fail isFreedomTenant before
 * calling any handler. Handlers tag the log context with InteractionId and UserId, which the
 * dispatcher clears after a dispatch that does not throw. Legacy interactions get VCC messages
 * built by ToClientConverter and wrapped in a context/payLoad envelope for the agent; other
 * interactions are forwarded to the interaction service through HandleAgentsMessages. Assignment
 * and refusal also update agent state and status, publish events, notify chat clients and re-offer
 * refused items to cherry-picking users.
 */
package org.renbelio.im;

import com.syratec.ac.util.JSONUtil;
import com.syratec.ac.util.LogUtil;

import java.util.List;
import java.util.UUID;

import org.renbelio.converters.ClientMessage;
import org.renbelio.converters.ToClientConverter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ACDMessages.java
 * @brief class with methods to process ACD messages received from the ACD queue
 */
public final class ACDMessages {
    /**
	 * handleACDMessages
	 * @brief method to process the different ACD messages
	 * @param jsonMsg json string with ACD message data. It must be a valid JSON string
	 */
	public  static void handleACDMessages(String jsonMsg) {
        // The start time is taken before parsing so that the profile written in the finally block
        // covers the whole handling, including early returns and failures.
        long tTime = System.currentTimeMillis();
        int msgType = 0;
        Long tenantId = 0L;
        // Declared outside the try so the finally block can pass it to logFlowProfile. It stays
        // null when the input is null or the JSON fails to parse, so the profile call must accept
        // a null object.
        JSONObject oJson = null;
        try {
            // A null message is ignored, but the finally block still runs and records a profile
            // entry with a null object.
            if (jsonMsg == null) {
                return;
            }
            LogUtil.logDebug("ACDMessages::handleACDMessages() Got new message from ACD queue: " + jsonMsg);

            oJson = new JSONObject(jsonMsg);

            // A message whose testTID is -1 is discarded before msgType is read. When testTID is
            // absent or has any other value, processing goes on normally.
            Long testTID = JSONUtil.getLong(oJson,"testTID");
            if ( testTID != null && testTID.longValue() == -1L )
            	return;

            // getInt and getLong throw a JSONException when the key is missing or not numeric. The
            // catch below logs that exception and no handler runs.
            msgType = oJson.getInt("msgType");

            tenantId = oJson.getLong("tenantId");

            // Messages for tenants that fail isFreedomTenant are logged at debug level and dropped
            // before any handler runs.
            if ( ! Tenants.isFreedomTenant(tenantId))
            {
            	LogUtil.logDebug("ACDMessages::handleACDMessages() Is not freedom, ignore");
            	return;
            }

            // Each case reads its own fields. A missing string or int field makes getString or
            // getInt throw, which skips the handler and the context cleanup below and lands in the
            // catch block.
            switch (msgType) {
                case MessageTypes.ACD_FROM_OFFER_ITEM_TO_AGENT:
                    LogUtil.logDebug("ACDMessages::handleACDMessages() AID MSG: ACD_OFFER_ITEM_TO_AGENT");

                    handleOfferItemToAgent(Utilities.getLongFromJSON(oJson, "tenantId"),
                                       oJson.getString("itemId"),
                                       Utilities.getLongFromJSON(oJson, "userId"),
                                       oJson.getString("userEmail"),
                                       Utilities.getLongFromJSON(oJson, "groupId"),
                                       Utilities.getLongFromJSON(oJson, "profileId"));
                    break;

                case MessageTypes.ACD_FROM_ASSIGN_ITEM_TO_AGENT:
                    LogUtil.logDebug("ACDMessages::handleACDMessages() AID MSG: ACD_ASSIGN_ITEM_TO_AGENT");

                    handleAssignItemToAgent(Utilities.getLongFromJSON(oJson, "tenantId"),
                                       oJson.getString("itemId"),
                                       Utilities.getLongFromJSON(oJson, "userId"),
                                       oJson.getString("userEmail"),
                                       oJson);
                    break;

                case MessageTypes.ACD_FROM_REFUSE_ITEM_TO_AGENT:
                    LogUtil.logDebug("ACDMessages::handleACDMessages() AID MSG: ACD_FROM_REFUSE_ITEM_TO_AGENT");

                    handleRefuseItemToAgent(Utilities.getLongFromJSON(oJson, "tenantId"),
                                       oJson.getString("itemId"),
                                       Utilities.getLongFromJSON(oJson, "userId"),
                                       oJson.getString("userEmail"),
                                       oJson.getInt("reason"));
                    break;

                case MessageTypes.ACD_FROM_SYNC_AGENTS_STATUS:
                    handleSyncAgents(Utilities.getLongFromJSON(oJson, "tenantId"));
                    break;

                case MessageTypes.ACD_FROM_ESTIMATED_WAIT_TIME:
                    LogUtil.logDebug("ACDMessages::handleACDMessages() AID MSG: ACD_FROM_ESTIMATED_WAIT_TIME");

                    handleDynamicWaitTime(Utilities.getLongFromJSON(oJson, "tenantId"),
                                      oJson.getString("itemId"),
                                      Utilities.getLongFromJSON(oJson, "profileId"),
                                      oJson.getLong("waitTime"));
                    break;

                 case MessageTypes.ACD_FROM_GET_OFFER_ITEMS:

                	 LogUtil.logDebug("ACDMessages::handleACDMessages() AID MSG: ACD_FROM_GET_OFFER_ITEMS");
                	 // Here userId is read as a string with getString, while the other cases read
                	 // it through Utilities.getLongFromJSON. The final false argument is forwarded
                	 // unchanged.
                	 HandleAgentsMessages.handleGetOfferedItems(Utilities.getLongFromJSON(oJson, "tenantId"),
                             oJson.getString("userEmail"),
                             oJson.getString("userId"),
                             oJson.getJSONArray("itemsList"), false);
                	 break;

                  case MessageTypes.ACD_FROM_INTERACTION_TIMEOUT:

                 	 LogUtil.logDebug("ACDMessages::handleACDMessages() AID MSG: ACD_FROM_INTERACTION_TIMEOUT");
                 	 handleInteractionTimeout(Utilities.getLongFromJSON(oJson, "tenantId"),
                              oJson.getString("itemId"),
                              Utilities.getLongFromJSON(oJson, "userId"));
                 	 break;

                 case MessageTypes.RN_CHATSERVER_NEW_CHAT_REQUEST:

                	 LogUtil.logDebug("ACDMessages::handleACDMessages() RN_CHATSERVER_NEW_CHAT_REQUEST");
                	 // The RN chat server cases hand the whole parsed object to
                	 // HandleChatMessages, which reads the fields it needs itself.
                	 HandleChatMessages.handleRNChatRequest(oJson);
                    break;
                case MessageTypes.RN_CHATSERVER_CHAT_TERMINATE:

                	LogUtil.logDebug("ACDMessages::handleACDMessages() RN_CHATSERVER_CHAT_TERMINATE");
                	HandleChatMessages.handleRNChatClientTerminate(oJson);
                    break;
                case MessageTypes.RN_CHATSERVER_ERROR_MESSAGE:

                   	 LogUtil.logDebug("ACDMessages::handleACDMessages() RN_CHATSERVER_ERROR_MESSAGE");
                   	 HandleChatMessages.handleRNChatErrorMessage(oJson);
                        break;

                case MessageTypes.ACD_CHERRY_PICK_ITEM_SUCCESS:

                    LogUtil.logDebug("ACDMessages::handleACDMessages() ACD_CHERRY_PICK_ITEM_SUCCESS");
                    HandleAgentsMessages.handleCherryPickItemSuccess(Utilities.getLongFromJSON(oJson,"tenantId"),
                                                                  oJson.getString("itemId"),
                                                                  Utilities.getLongFromJSON(oJson,"userId"),
                                                                  oJson.getInt("mediaType"),
                                                                  oJson.getString("userEmail"),
                                                                  Utilities.getLongFromJSON(oJson,"profileId"));
                    break;

               case MessageTypes.ACD_CHERRY_PICK_ITEM_FAILED:

                   LogUtil.logDebug("ACDMessages::handleACDMessages() ACD_CHERRY_PICK_ITEM_FAILED");
                   HandleAgentsMessages.handleCherryPickItemFailed(Utilities.getLongFromJSON(oJson,"tenantId"),
                                                                 oJson.getString("itemId"),
                                                                 Utilities.getLongFromJSON(oJson,"userId"),
                                                                 oJson.getString("userEmail"));
                   break;

                default:
                    // Unknown message types are logged as errors and otherwise ignored, so the
                    // queue consumer keeps running.
                    LogUtil.logError("ACDMessages::handleACDMessages() unknown AID message: " + msgType);
                    break;
            }

            // Removes the log-context keys that the handlers add. Most handlers here catch their
            // own exceptions, so this step is skipped mainly when field extraction above throws,
            // or when handleDynamicWaitTime throws, since it has no catch of its own.
            LogUtil.removeFromContext("InteractionId");
            LogUtil.removeFromContext("UserId");
        }
        catch (Exception ex) {
            LogUtil.logException(ex, "ACDMessages::handleACDMessages() - Exception: " + ex.getMessage());
        } finally {

            // Runs on every path, including the early returns for null input, test messages and
            // tenants that are filtered out.
            Utilities.logFlowProfile(Utilities.PROFILE_TYPE.ACD, tTime, oJson );
        }
    }

	/**
	 * handleDynamicWaitTime
	 * @brief ACD request to send the wait message to the users
	 * @param tenantId
	 * @param interactionId
	 * @param profileId
	 * @param waitTime
	 */
    public static void handleDynamicWaitTime(Long tenantId, String interactionId, Long profileId, Long waitTime) {
        // No try/catch here, so a failure in this method propagates to the catch in
        // handleACDMessages when it is called from there.
        String message = null;

        // Both message texts come from the profile options for this tenant and profile pair.
        ProfileOptions profile = new ProfileOptions(tenantId, profileId);

        // A wait over 60 uses the dynamic message, which can hold a <wait> placeholder. A wait of
        // 60 or less uses the plain wait message, which is sent as is.
        if (waitTime > 60) {
            message = profile.getDynamicWaitMessage();
        } else {
            message = profile.getWaitMessage();
        }

        // If the chosen message is null or empty, no system message is sent to the client.
        if(message == null || message.length() < 1) {
            return;
        }

        if (waitTime > 60) {
            // Rounds up to whole minutes, treating waitTime as seconds. For example, 125 gives 125
            // / 60 = 2, and 125 % 60 = 5 > 0 adds 1, so the text is "3 minutes". A value of 120
            // gives exactly "2 minutes".
            long minutes = (waitTime / 60) + ((waitTime % 60) > 0 ? 1 : 0);
            String minutesText = "";
            if (minutes > 1) {
                minutesText = minutes + " minutes";
            }
            else {
                minutesText = minutes + " minute";
            }

            // String.replace swaps every occurrence of the placeholder. A message without <wait>
            // is sent unchanged.
            message = message.replace("<wait>", minutesText);
        }

        LogUtil.logDebug(String.format("ACDMessages::handleDynamicWaitTime() [%s] - interactionId[%s] - waittime[%d]",
                                         message,
                                         interactionId,
                                         waitTime));

        // Each system message gets a fresh random UUID as its message id. It is sent as text from
        // the server under the sender name "System Message".
        ChatMessage chatMessage = new ChatMessage(interactionId,
                                                  UUID.randomUUID().toString(),
                                                  "System Message",
                                                  ChatMessage.TYPE_TEXT,
                                                  message,
                                                  ChatMessage.FROM_SERVER, tenantId, 0L, null, null, null);

        // The constant 17001 and the null final argument are passed unchanged to
        // sendChatMessageToClient.
        HandleChatMessages.sendChatMessageToClient(tenantId, interactionId, chatMessage, 17001, null);
    }

	/**
	 * handleOfferItemToAgent
	 * @brief ACD request to the VCC to offer a new item to an agent
	 * @param tenantId
	 * @param interactionId
	 * @param userId
	 * @param userEmail
	 * @param groupId
	 * @param profileId
	 */
    public static void  handleOfferItemToAgent(Long tenantId, String interactionId, Long userId, String userEmail,
    		Long groupId, Long profileId) {
        try {
            // Returns without logging when any required identifier is missing. groupId and
            // profileId may be null and are passed on as they are.
            if (tenantId == null || interactionId == null || userId == null || userEmail == null) {
                return;
            }

            // These context keys tag every log line written during this handling.
            // handleACDMessages removes them once the dispatch returns.
            LogUtil.add2Context("InteractionId", interactionId);
            LogUtil.add2Context("UserId", userId.toString());

            LogUtil.logDebug("ACDMessages::handleOfferItemToAgent userEmail[%s]" + userEmail);

            // Looks the interaction up without the extra lookup option (false). An unknown
            // interaction ends the offer with only a debug log.
            Interaction item = InteractionSearch.getItem(tenantId, interactionId, false);

            if (item == null) {
                LogUtil.logDebug("ACDMessages::handleOfferItemToAgent INVALID INTERACTION");
                return;
            }

            // Items that are not legacy are offered through the interaction service, and the
            // method returns. The group remapping and the VCC message below apply only to legacy
            // items.
            if ( ! item.isLegacy()) {

            	HandleAgentsMessages.sendOfferInteraction2InteractionService(tenantId, interactionId, userId, groupId,
            			profileId, item.getMediatype());
            	return;
            }


            // Replaces the item's group with the VCC group id mapped from the ACD groupId. The
            // offer message built next reads it from this same item object.
            item.setGroupId(Tenants.getVCCGroupId(tenantId, groupId));

            // The default offer type switches to the preview variant when the item is flagged as a
            // preview chat (getPreviewChat() == 1).
            int vccMsgType = MessageTypes.MSG_AID_OFFER_ITEM;

            if (item.getPreviewChat() == 1)
            {
            	vccMsgType = MessageTypes.MSG_PREVIEW_OFFER_ITEM; // Send preview chat
            }

            JSONObject responseJson = new JSONObject();
            // Elapsed time is 0 because this is a fresh offer. resendOfferedItemToAgent passes the
            // real elapsed time instead.
            ClientMessage clientMsg = ToClientConverter.offerItem(item, vccMsgType, 0);

            // The agent message is an envelope with a "context" header, carrying the tenant, event
            // class, message type, user and item id, and a "payLoad" with the converted client
            // message.
            responseJson.put("context", HandleAgentsMessages.getHeader(tenantId,
                                                   HandleAgentsMessages.INTERACTION_EVENTS,
                                                   vccMsgType,
                                                   userId,
                                                   userEmail,
                                                   false,
                                                   1,
                                                   item.getId()));

            responseJson.put("payLoad", clientMsg.toJSON());

            // The envelope is serialized to a string and delivered to this specific agent's
            // connection.
            HandleAgentsMessages.sendMessageToAgent(tenantId, userId, responseJson.toString());
        } catch (Exception ex) {
            LogUtil.logException(ex, "ACDMessages::handleOfferItemToAgent() - Exception: " + ex.getMessage());
        }
    }

    /**
     * resendOfferedItemToAgent
     * @brief Internal request from the VCC to renew the offer message to an user
     * @param tenantId
     * @param interactionId
     * @param userEmail
     * @param userId
     * @param timeElapsed
     */
    public static void resendOfferedItemToAgent(Long tenantId, String interactionId, String userEmail, Long userId, int timeElapsed) {
        try {
            // All four identifiers are required; if any is null, the method returns silently.
            if (tenantId == null || interactionId == null || userEmail == null || userId == null) {
                return;
            }

            LogUtil.add2Context("InteractionId", interactionId);
            LogUtil.add2Context("UserId", userId.toString());

            LogUtil.logDebug(String.format("ACDMessages::resendOfferedItemToAgent userEmail[%s] userId[%d] timeElapsed[%d]",
                                             userEmail, userId, timeElapsed));

            // Unlike handleOfferItemToAgent, this path does not branch on isLegacy and does not
            // remap the group id. It rebuilds the offer from the stored item.
            Interaction item = InteractionSearch.getItem(tenantId, interactionId, false);
            if (item == null) {
                LogUtil.logDebug("ACDMessages::handleOfferItemToAgent INVALID INTERACTION");
                return;
            }

            int vccMsgType = MessageTypes.MSG_AID_OFFER_ITEM;

            if (item.getPreviewChat() == 1)
            {
            	vccMsgType = MessageTypes.MSG_PREVIEW_OFFER_ITEM; // Send preview chat
            }

            JSONObject responseJson = new JSONObject();
            // timeElapsed is passed into the offer so the client can show how long the offer has
            // already been pending.
            ClientMessage clientMsg = ToClientConverter.offerItem(item, vccMsgType, timeElapsed);

            responseJson.put("context", HandleAgentsMessages.getHeader(tenantId,
                                                   HandleAgentsMessages.INTERACTION_EVENTS,
                                                   vccMsgType,
                                                   userId,
                                                   userEmail,
                                                   false,
                                                   1,
                                                   item.getId()));

            responseJson.put("payLoad", clientMsg.toJSON());

            HandleAgentsMessages.sendMessageToAgent(tenantId, userId, responseJson.toString());
        } catch (Exception ex) {
            LogUtil.logException(ex, "ACDMessages::resendOfferedItemToAgent() - Exception: " + ex.getMessage());
        }
    }

    /**
     * offerAssignedItemToAgent
     * @brief offer to an user an item already assigned to this user. It is immediate.
     * This can happen when the item was lost because the ACD refused it and later the item was assigned.
     * @param tenantId
     * @param interactionId
     * @param userEmail
     * @param userId
     */
    public static void offerAssignedItemToAgent(Long tenantId, String interactionId, String userEmail, Long userId) {
        try {
            // userId is not part of this guard. If it is null, the toString call below throws, the
            // catch logs it, and nothing is sent.
            if (tenantId == null || interactionId == null || userEmail == null) {
                return;
            }

            LogUtil.add2Context("InteractionId", interactionId);
            LogUtil.add2Context("UserId", userId.toString());

            LogUtil.logDebug("ACDMessages::offerAssignedItemToAgent userEmail[%s]" + userEmail);

            Interaction item = InteractionSearch.getItem(tenantId, interactionId, false);
            if (item == null) {
                LogUtil.logDebug("ACDMessages::handleOfferItemToAgent INVALID INTERACTION");
                return;
            }

            JSONObject responseJson = new JSONObject();
            // A direct-assign message is always sent with type MSG_DIRECT_ASSIGN_ITEM. The
            // preview-chat variants used by the offer paths are not chosen here.
            ClientMessage clientMsg = ToClientConverter.directAssignItem(item);

            responseJson.put("context", HandleAgentsMessages.getHeader(tenantId,
                                                   HandleAgentsMessages.INTERACTION_EVENTS,
                                                   MessageTypes.MSG_DIRECT_ASSIGN_ITEM,
                                                   userId,
                                                   userEmail,
                                                   false,
                                                   1,
                                                   item.getId()));

            responseJson.put("payLoad", clientMsg.toJSON());

            // Delivered immediately as an assignment rather than an offer; no accept step is built
            // into this message.
            HandleAgentsMessages.sendMessageToAgent(tenantId, userId, responseJson.toString());
        } catch (Exception ex) {
            LogUtil.logException(ex, "ACDMessages::offerAssignedItemToAgent() - Exception: " + ex.getMessage());
        }
    }

    /**
     * handleAssignItemToAgent
     * @brief ACD sent an assignment request for one item to a user
     * @param tenantId
     * @param interactionId
     * @param userId
     * @param userEmail
     * @param oJsonWhole
     */
    public static void handleAssignItemToAgent(Long tenantId, String interactionId, Long userId,
                                               String userEmail, JSONObject oJsonWhole) {
        try {
            // No null guard here. A null userId or a missing interaction makes a call throw, and
            // the catch at the end logs the exception.
            LogUtil.add2Context("InteractionId", interactionId);
            LogUtil.add2Context("UserId", userId.toString());

            LogUtil.logDebug("ACDMessages::handleAssignItemToAgent userEmail[%s]" + userEmail);

            Interaction item = InteractionSearch.getItem(tenantId, interactionId, false);

            if (item == null) {
                LogUtil.logDebug("ACDMessages::handleOfferItemToAgent INVALID INTERACTION");
                return;
            }

            // Chat items whose id starts with "RN-" need a valid RN chat id on the agent. A
            // negative id sends error 19501 to the agent and returns before any work state is
            // recorded. If the agent is not found, assignment continues.
            if (item.getMediatype() == GlobalVars.MEDIA_CHAT && interactionId.startsWith("RN-") == true) {
                // Get RightNow chat agent Id
                Agent agent = Agents.getInstance().getAgent(tenantId, userId, "", -1, HandleAgentsMessages.AGENT_EVENTS);
                if (agent != null) {
                    LogUtil.logDebug(String.format("ACDMessages::handleAssignItemToAgent() RightNow Item RN - RNChatAgentId[%s] - ExternalUserId [%s] - RNAItemId[%s]",
                                                    agent.getRightNowChatId(),
                                                    agent.getExternalUserId(),
                                                    interactionId));
                    if (agent.getRightNowChatId() < 0) {
                        LogUtil.logError("ACDMessages::handleAssignItemToAgent() - THE RIGHTNOW AGENT ID IS NOT CORRECT!!!!!");
                        HandleAgentsMessages.sendMsgError(tenantId, HandleAgentsMessages.INTERACTION_EVENTS, 19501,
                        		userId, userEmail, false, 0, interactionId);
                    	return;
                    }
                }
            }

            // groupId defaults to -1 when the field is absent from the original ACD message.
            Long groupId = JSONUtil.getLong(oJsonWhole,"groupId", -1L);

            // Records the user as working on the interaction. The return value is kept so the
            // per-media assigned counter is raised only when it returns 0.
            int workByReturn = Agent.setWorkBy(tenantId, interactionId, userId, true, item.getMediatype(), groupId);
            // Keeps the in-memory item consistent with the worked-by record just stored.
            item.setWorkedBySCCId(userId);

            // As in the offer path, items that are not legacy are assigned through the interaction
            // service with the original message's profileId. Only legacy items get the VCC assign
            // message.
            if (! item.isLegacy() ) {

            	HandleAgentsMessages.sendAssignInteraction2InteractionService(tenantId, interactionId, userId, groupId,
            			Utilities.getLongFromJSON(oJsonWhole, "profileId"), item.getMediatype());

            }
            else
            {

	            int vccMsgType = MessageTypes.MSG_AID_ASSIGN_ITEM;

	            if (item.getPreviewChat() == 1)
	            {
	            	vccMsgType = MessageTypes.MSG_PREVIEW_ASSIGN_ITEM; // Send preview
	            }

	            JSONObject responseJson = new JSONObject();
	            // Built from the interaction id and message type alone. Unlike the offer paths, no
	            // item content is sent.
	            ClientMessage clientMsg = ToClientConverter.acdAssignItem(interactionId, vccMsgType);

	            responseJson.put("context", HandleAgentsMessages.getHeader(tenantId,
	                                                   HandleAgentsMessages.INTERACTION_EVENTS,
	                                                   vccMsgType,
	                                                   userId,
	                                                   userEmail,
	                                                   false,
	                                                   1,
	                                                   item.getId()));

	            responseJson.put("payLoad", clientMsg.toJSON());

	            HandleAgentsMessages.sendMessageToAgent(tenantId, userId, responseJson.toString());
            }

            // The agent is looked up again here, so everything below, including events, counters
            // and status, is skipped when the agent is not known.
            Agent agent = Agents.getInstance().getAgent(tenantId, userId, "", -1,
                                                        HandleAgentsMessages.AGENT_EVENTS);
            if (agent != null) {

                // Counts the new assignment against the item's media type only when setWorkBy
                // reported 0.
                if(workByReturn == 0) {
                    agent.increaseAssignedByMediatype(item.getMediatype());
                }

                // Publish the agent's updated ready channels
                KafkaEventGenerator.getInstance().sendAgentReadyChannelsUpdateEvent(agent.getTenantId(),
                                                                                    IDConvertor.getInstance().
                                               getVCCUserId(agent.getTenantId(),agent.getId()),
                                               agent.getReadyChannel(null));
                // Reports the interaction lock to the agent side with the agent's display name.
                HandleAgentsMessages.lockInteractionSuccess(tenantId, interactionId, userId, agent.getName(),
                		userEmail);

                if (item != null) {

                    // Two events are published in order: the item assigned to the agent, then the
                    // item leaving its queue. Both carry the VCC campaign id mapped from the
                    // item's profile id and the item's group.
                    KafkaEventGenerator.getInstance().sendInteractionAssignedEvent(tenantId,
                                                                                   true,
                                                                                   item.getId(),
                                                                                   item.getMediaTypeString(),
                                                                                   IDConvertor.getInstance().
                                                                                   getVCCUserId(tenantId,
                                                                                                agent.getId()),
                                                                                   IDConvertor.getInstance().
                                                                                   getVCCCampaignId(tenantId,
                                                                                                    Long.valueOf(item.getSCCProfileId())),
                                                                                   item.getGroupId());

                    KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId,
                                                                                    item.getId(),
                                                                                    item.getMediaTypeString(),
                                                                                    IDConvertor.getInstance().
                                                                                    getVCCCampaignId(tenantId,
                                                                                                     Long.valueOf(item.getSCCProfileId())),
                                                                                    item.getGroupId());

                    // Started after the assignment events. The called helper decides whether it
                    // applies to the item.
                    Utilities.startAutoPushbackTimer4EmailInteraction(item);
                }

                // Assign item with external server
                if (item.getMediatype() == GlobalVars.MEDIA_EMAIL) {
                    String itemSocialId = JSONUtil.getString(oJsonWhole,"socialItemId",null);
                    agent.assignItemToRightNowServer(interactionId, itemSocialId);
                }

                // Chat items get an accept notification to the client, except for submedia type
                // 101. profileId falls back to -1 when absent.
                if (item.getMediatype() == GlobalVars.MEDIA_CHAT && item.getSubmediaType() != 101 ) {
                    Long profileId = JSONUtil.getLong(oJsonWhole,"profileId",-1L);

                    // Items with the "RN-" prefix first send an assign message naming the agent's
                    // RN chat id to the RN server, then run the accept flow. Other chat items send
                    // the accept straight to the chat client.
                    if (interactionId.startsWith("RN-") == true) {

                        /// Send Chat Assign event to RightNow
                        JSONObject oJson = new JSONObject();
                        oJson.put("msgType", MessageTypes.RN_ASSIGN_AGENT_TO_INTERACTION);
                        oJson.put("interactionId", interactionId);
                        oJson.put("agentId",String.valueOf(agent.getRightNowChatId()));

                        Messaging.getInstance().sendRightNowAssignAgentMessage(tenantId, oJson.toString());

                        // Send Chat accept event message and enable text chat to the user
                        HandleAgentsMessages.handleRightNOWChatAgentAccept(tenantId,profileId, interactionId, agent);
                    }
                    else {
                        HandleAgentsMessages.sendChatAcceptToChatClient(tenantId, profileId, interactionId, agent);
                    }
                }

                // The agent's status is recomputed after the assignment so that the status
                // broadcast next carries the updated value.
                Agents.getInstance().updateCurrentStatusOfAgent(agent);

                LogUtil.logDebug(String.format("ACDMessages::handleAssignItemToAgent() - sendStatusToFlowUsers statusId[%d] userId[%d]",
                		agent.getCurrentStatus(), agent.getId()));

                // Sends the agent's current status to users who follow this tenant's agent status.
                Agents.getInstance().sendStatusToFlowUsers(agent.getTenantId(), agent.getCurrentStatus(), agent.getId());


            }
        } catch (Exception ex) {
            LogUtil.logException(ex, "ACDMessages::handleAsssignItemToAgent() - Exception: " + ex.getMessage());
        }
    }

    /**
     * sendRejectedInteractionToCherryPickingUsers
     * @brief method to dispatch a rejected item by an agent to the ASM handled users. These users can cherry pick
     * the item.
     * @param tenantId
     * @param item
     */
    public static void sendRejectedInteractionToCherryPickingUsers(Long tenantId, Interaction item) {
        try {
            // item must not be null; a null item throws here and is logged by the catch.
            // handleRefuseItemToAgent only calls this method with a found item.
            LogUtil.add2Context("InteractionId", item.getId());
            LogUtil.logDebug("ACDMessages::sendRejectedInteractionToCherryPickingUsers() Sending item to Cherry Picking users");

            // Candidates are the members of the item's group, narrowed by the per-user settings
            // check for this item.
            List usersV = HandleChatMessages.getUsersFromGroup(tenantId, item.getGroupId());

            if ( usersV != null)
        	{
            	usersV = Agents.getInstance().filterBySetting(tenantId, usersV, item );
        	}

            // A null list from either the group lookup or the filter means no broadcast. An empty
            // list still builds the message and passes it on with size 0.
            if ( usersV != null )
            {
	            JSONObject responseJson = new JSONObject();
	            ClientMessage clientMsg = ToClientConverter.cherryPickItem(item);

	            // The header carries user id 0 and an empty email because the same message goes to
	            // every selected user rather than to one agent.
	            responseJson.put("context", HandleAgentsMessages.getHeader(tenantId,
	                                                   HandleAgentsMessages.INTERACTION_EVENTS,
	                                                   MessageTypes.MSG_OFFER_CHERRY_PICKING_INTERACTION, 0L,
	                                                   "",
	                                                   false,
	                                                   1, item.getId()));
	            responseJson.put("payLoad", clientMsg.toJSON());

	            LogUtil.logDebug("ACDMessages::sendRejectedInteractionToCherryPickingUsers() Sending item to Cherry Picking users: " + usersV.size());
	            // Agents.MEDIA_TYPE_* of the item: social (below 1000) 1, chat 2, email 3, ... SMS (6000) 7
	            Agents.getInstance().sendMessageToCherryPickUsers(tenantId, usersV, responseJson, item.getMediatype() / 1000 + 1);
            }
            else
            {
            	LogUtil.logDebug("ACDMessages::sendRejectedInteractionToCherryPickingUsers() group not found: " + item.getGroupId());

            }
        } catch (Exception ex) {
            LogUtil.logException(ex, "ACDMessages::sendRejectedInteractionToCherryPickingUsers() - Exception: " + ex.getMessage());
        }
    }

    /**
     * handleRefuseItemToAgent
     * @brief ACD request to the VCC in order to manage the rejection of an item by a given user
     * @param tenantId
     * @param interactionId
     * @param userId
     * @param userEmail
     * @param reason
     */
    public static void handleRefuseItemToAgent(Long tenantId, String interactionId,
                                               Long userId, String userEmail, int reason) {

        try {
            // tenantId, interactionId and userId are required. userEmail may be null and is only
            // logged and placed in the header.
            if (tenantId == null || interactionId == null || userId == null ) {
                return;
            }

            LogUtil.add2Context("InteractionId", interactionId);
            LogUtil.add2Context("UserId", userId.toString());

            LogUtil.logDebug(String.format("ACDMessages::handleRefuseItemToAgent() userEmail[%s] reason[%d]",
                                             userEmail, reason));

            // The item may be missing. The reject is still sent to the agent, but the preview
            // check and the cherry-pick broadcast apply only when it is found.
            Interaction item = InteractionSearch.getItem(tenantId, interactionId,false);

            int vccMsgType = MessageTypes.MSG_AID_REJECT_ITEM;

            if (item != null)
        	{
	            if (item.getPreviewChat() == 1)
	            {
	            	vccMsgType = MessageTypes.MSG_PREVIEW_REJECT_ITEM; // Send preview chat
	            }

	            // The refused item is offered to the group's cherry-picking users before the
	            // reject reaches the refusing agent.
	            sendRejectedInteractionToCherryPickingUsers(tenantId, item);
        	}

            JSONObject responseJson = new JSONObject();
            ClientMessage clientMsg = ToClientConverter.acdRejectItem(interactionId, vccMsgType);

            responseJson.put("context", HandleAgentsMessages.getHeader(tenantId,
                                                   HandleAgentsMessages.INTERACTION_EVENTS,
                                                   vccMsgType,
                                                   userId,
                                                   userEmail,
                                                   false,
                                                   1,
                                                   item != null ? item.getId() : interactionId));

            responseJson.put("payLoad", clientMsg.toJSON());

            HandleAgentsMessages.sendMessageToAgent(tenantId, userId, responseJson.toString());

            Agent agent = Agents.getInstance().getAgent(tenantId, userId, "", -1,
                                                        HandleAgentsMessages.AGENT_EVENTS);
            // Status is changed only for a known agent who is not busy on a call, and only when
            // reason is not 1. Any other reason value moves the agent to STATUS_REFUSED_ITEM.
            if (agent != null) {
                //AGENT NOT ON CALL
                boolean isOnCall = agent.isBusyOnCall();
                LogUtil.logDebug("ACDMessages::handleRefuseItemToAgent() isOnCall: " + isOnCall);

                // handle status here
                if (!isOnCall) {
                    if (reason != 1) {

                        // The previous status is captured first so that the refuse notice goes out
                        // only on the change into STATUS_REFUSED_ITEM. An agent already in that
                        // status is set again but is not notified again.
                        Long currentStatus = agent.getCurrentStatus();
                        agent.changeStatus(Statuses.STATUS_REFUSED_ITEM, true);

                        if (currentStatus.longValue() != Statuses.STATUS_REFUSED_ITEM) {
                            HandleChatMessages.sendVCCrefuseInteractionMessage(tenantId, agent.getId());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.logException(ex, "ACDMessages::handleRefuseItemToAgent() - Exception: " + ex.getMessage());
        }
    }

    /**
     * handleInteractionTimeout
     * @brief Internal ACD event received by the VCC (ACD timeout inside an interaction)
     * In this case we ask the interaction service for the interaction status. Depending on the return result, we will
     * apply the timeout of an item or not (the interaction may be still with this agent from the IS perspective)
     * @param tenantId
     * @param interactionId
     * @param userId
     */
    public static void handleInteractionTimeout(Long tenantId, String interactionId, Long userId) {

        try {
            // All three identifiers are required; if any is null, the method returns silently.
            if (tenantId == null || interactionId == null || userId == null ) {
                return;
            }

            LogUtil.add2Context("InteractionId", interactionId);
            LogUtil.add2Context("UserId", userId.toString());

            LogUtil.logDebug("ACDMessages::handleInteractionTimeout()");

            // The timeout itself is not applied here. A one-element array, [{"interactionId": id,
            // "status": 1}], is sent to the interaction service, whose answer decides what happens
            // next.
            JSONArray oJSONA = new JSONArray();
            JSONObject oJsonWhole = new JSONObject();

            oJsonWhole.put("interactionId", interactionId);
            oJsonWhole.put("status", 1);

            oJSONA.put(oJsonWhole);

            HandleAgentsMessages.sendCheckStatus2InteractionService(tenantId, oJSONA, userId);
        } catch (Exception ex) {
            LogUtil.logException(ex, "ACDMessages::handleInteractionTimeout() - Exception: " + ex.getMessage());
        }
    }

    /**
     * handleSyncAgents
     * @brief ACD sent an event to sync all the freedom agents
     * @param tenantId
     */
    public static void handleSyncAgents(Long tenantId) {
        try {
            // A null tenant is ignored. Otherwise the whole agent sync for the tenant is delegated
            // to Agents.
            if (tenantId == null) {
                return;
            }

            LogUtil.logDebug("ACDMessages::handleSyncAgents()");

            // Exceptions from the sync are logged here and not passed back to handleACDMessages.
            Agents.getInstance().syncAgentsWithACD(tenantId);
        } catch (Exception ex) {
            LogUtil.logException(ex, "ACDMessages::handleSyncAgents() - Exception: " + ex.getMessage());
        }
    }

    /**
     * toJSONAgentOfferReject
     * @param tenantId
     * @param interactionId
     * @param userId
     * @param userEmail
     * @param reason
     * @return the offer rejection message, or null on error
     */
    public static JSONObject toJSONAgentOfferReject(Long tenantId, String interactionId,
                                                    Long userId, String userEmail, int reason) {
        // Builds an ACD_OFFER_ITEM_REJECT message using the same field names that
        // handleACDMessages reads: tenantId, itemId, userId, userEmail and reason.
        try {
            JSONObject oJson = new JSONObject();
            oJson.put("msgType", MessageTypes.ACD_OFFER_ITEM_REJECT);
            oJson.put("tenantId", tenantId);
            oJson.put("itemId", interactionId);
            oJson.put("userId", userId);
            oJson.put("userEmail", userEmail);
            oJson.put("reason", reason);
            return oJson;
        } catch (Exception ex) {
            // Any failure while building is logged and null is returned, so callers must check for
            // null before sending.
            LogUtil.logException(ex, "ACDMessages::toJSONAgentOfferReject() - Exception: " + ex.getMessage());
            return null;
        }
    }
}
