/*
 * Routes interaction lifecycle events, each given as a numeric type plus a JSON payload, to one
 * private handler per type. The handlers update agent state and notify the queue server, other
 * users, chat clients and connectors, and they emit analytics events. handleEvent maps the
 * payload's domain id to a tenant, sets the log context and picks the handler in a switch;
 * canHandleEvent lets callers check the same eight types first. The handlers share no fields of
 * this class and work through singletons and static helpers such as Agents, Messaging and
 * IDConvertor. Disposal runs from the dispose event or the status check response into
 * disposeInteraction, which then closes with or without a loaded agent.
 */
package org.renbelio.im;

import com.syratec.ac.service.ACServiceHelper;
import com.syratec.ac.service.type.Input4VccReportData;
import com.syratec.ac.service.type.Input4VccTransferData;
import com.syratec.ac.util.JSONUtil;
import com.syratec.ac.util.LogUtil;
import com.syratec.ac.util.TranscriptUtil;

import java.util.Arrays;
import java.util.List;

import org.renbelio.converters.ACDMessage;
import org.renbelio.converters.ToACDConverter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility holder: the class is final and its constructor private, so its members are only reached
 * statically.
 */
final public class HandleInteractionServiceEvents {

    /**
     * Holds the int codes that handleStatusCheckResponse compares against each entry's "status"
     * field; any code other than these four takes that switch's default branch.
     */
    public class StatusCheckState {
	/**
	 * Code 0 is acted on only for interactions whose submedia type is 101; for every other
	 * submedia type it is ignored.
	 */
	public static final int STATUS_UNKNOWN = 0;
	/**
	 * Code 1: ignored when the worked-by id is 1, otherwise the interaction is closed.
	 */
	public static final int STATUS_NEW = 1;
	/**
	 * Code 2: triggers an implicit accept only when the worked-by id is 1.
	 */
	public static final int STATUS_ASSIGNED = 2;
	/**
	 * Code 3: always leads to a close, preceded by an implicit accept when the worked-by id is 1.
	 */
	public static final int STATUS_TERMINATED = 3;
    }
    
    // MT interaction service events
    final static List<Integer> eventTypes = Arrays.asList(
        MTEventDefinition.EVENT_INTERACTION_ACCEPT,
        MTEventDefinition.EVENT_INTERACTION_TRANSFER_TO_AGENT,
        MTEventDefinition.EVENT_INTERACTION_TRANSFER_TO_CAMPAIGN,
        MTEventDefinition.EVENT_INTERACTION_REJECT,
        MTEventDefinition.EVENT_INTERACTION_DISPOSE,
        MTEventDefinition.EVENT_INTERACTION_END,
        MTEventDefinition.EVENT_INTERACTION_START,
        MTEventDefinition.EVENT_INTERACTION_STATUS_CHECK_RESP);

    /**
     * Never called, so no instance can be created.
     */
    private HandleInteractionServiceEvents() {
    }

    /**
     * Returns true for exactly the eight types listed in eventTypes, and each of them has a case
     * in handleEvent's switch. A type that returns false would still pass through handleEvent's
     * tenant lookup and logging, but no handler would run for it.
     */
    public static boolean canHandleEvent(int typeId) {
        // The int is boxed to an Integer and contains() compares with equals, so the match is by
        // value.
        return (eventTypes.contains(typeId));
    }

    /**
     * Entry point. It reads the common ids from the top level of the payload, resolves the tenant
     * and dispatches to the handler for typeId. Handler failures are logged and never rethrown, so
     * callers always see a normal return. A completion line with the elapsed time is logged only
     * for events that get past the tenant check.
     */
    public static void handleEvent(int typeId, JSONObject jso) {

        // Taken before the tenant lookup. The early return below happens outside the try, so an
        // unresolved tenant produces neither a handler run nor the completion log.
        long startTime = System.currentTimeMillis();

        // A missing interactionId becomes null, and missing domainId or userId become -1.
        String interactionId = JSONUtil.getString(jso, "interactionId", null, true);
        Long domainId = JSONUtil.getLong(jso, "domainId", -1L, true);
        Long userId = JSONUtil.getLong(jso, "userId", -1L, true);

        // A null result means the domain has no tenant mapping. The event is dropped with only a
        // warning, and no error report is sent.
        Long tenantId = IDConvertor.getInstance().getSCCTenantId(domainId);

        if (tenantId == null) {
            LogUtil.logWarning("HandleInteractionServiceEvents::handleEvent() - cannot find tenantId for domainId: " + domainId);
            return;
        }

        // Set before any handler runs, so every log line the handler writes carries tenant,
        // interaction and user. handleStatusCheckResponse later overwrites InteractionId for each
        // list entry.
        LogUtil.add2Context("TenantId", tenantId.toString());
        LogUtil.add2Context("InteractionId", interactionId);
        LogUtil.add2Context("UserId", userId.toString());

        LogUtil.logInfo("HandleInteractionServiceEvents::handleEvent() - eventType: " + typeId);
        try {

            // There is no default case, so a type outside the eight cases does nothing here but
            // still gets the completion log.
            switch (typeId) {
                case MTEventDefinition.EVENT_INTERACTION_START:
                    handleNewInteraction(tenantId, interactionId);
                    break;

                case MTEventDefinition.EVENT_INTERACTION_TRANSFER_TO_AGENT:
                    handleTransfer2Agent(tenantId, interactionId, userId, jso);
                    break;

                case MTEventDefinition.EVENT_INTERACTION_TRANSFER_TO_CAMPAIGN:
                    handleTransfer2Campaign(tenantId, interactionId, userId, jso);
                    break;

                case MTEventDefinition.EVENT_INTERACTION_ACCEPT:
                    handleAcceptInteraction(tenantId, interactionId, userId);
                    break;

                case MTEventDefinition.EVENT_INTERACTION_REJECT:
                    handleRejectInteraction(tenantId, interactionId, userId, jso);
                    break;

                case MTEventDefinition.EVENT_INTERACTION_DISPOSE:
                    handleDisposeInteraction(tenantId, interactionId, userId, jso);
                    break;

                case MTEventDefinition.EVENT_INTERACTION_END:
                    handleEndInteraction(tenantId, interactionId, userId);
                    break;

                case MTEventDefinition.EVENT_INTERACTION_STATUS_CHECK_RESP:
                    handleStatusCheckResponse(tenantId, userId, jso);
                    break;

            }

        } catch (Exception ex) {
            // Catches whatever escapes a handler. Most handlers also catch internally, so this is
            // a last guard that keeps the caller from seeing an exception.
            LogUtil.logException(ex, "HandleInteractionServiceEvents::handleEvent() - Exception: " + ex.getMessage());
        } finally {
            // Runs whether or not the handler threw. For example, a start of 1000 ms and an end of
            // 1042 ms give elapsedTime=42.
            long endTime = System.currentTimeMillis();
            long eslapsedTime = endTime - startTime;

            // The resulting line reads "...handleEvent() - Completed elapsedTime=42 -
            // eventType=<typeId>".
            StringBuilder msg = new StringBuilder();
            msg.append("HandleInteractionServiceEvents::handleEvent() - Completed");
            msg.append(" elapsedTime=").append(eslapsedTime);
            msg.append(" - eventType=").append(typeId);

            LogUtil.logInfo(msg.toString());
        }

    }

    // Handle interaction created
    private static void handleNewInteraction(Long tenantId, String interactionId) {
        // Publishes a newly started interaction: it loads the record, emits the created and
        // enter-queue events, then offers the item to the queue server. A missing record or any
        // failure is reported through sendRequestError with user id -1, since no agent acts on a
        // start event.
        try {
            LogUtil.logInfo("HandleInteractionServiceEvents::handleNewInteraction() - Interaction start");

            // A null result stops processing before any event is emitted.
            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            if (interaction == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleNewInteraction() - Interaction not found");
                // -1 stands for "no user" because a start event carries no acting agent.
                sendRequestError(tenantId, interactionId, -1L, MTEventDefinition.EVENT_INTERACTION_START);
                return;
            }

            // Generate interaction created kafka event
            KafkaEventGenerator.getInstance().sendInteractionCreatedEvent(tenantId,
                    interaction.getId(),
                    interaction.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                    IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()),
                    interaction.getmAuthor());

            // Generate interaction enter queue kafka event
            KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId,
                    interaction.getId(),
                    interaction.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                    IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()),
                    interaction.getRelevancy());

            // Send new item to Queue Server
            ACDItem acdItem = new ACDItem(interaction.getId(), Long.valueOf(interaction.getDatePublished()), ACDItem.getACDMediaType(interaction.getMediatype()),
                    interaction.getGroupId(), ACDItem.STATUS_NEW, interaction.getId(),
                    Long.valueOf(interaction.getSCCProfileId()), (int) interaction.getRelevancy(), interaction.getSubmediaType());

            // Sent after both analytics events. If building or sending the queue item fails, those
            // events have already gone out and only the error log and report follow. The item is
            // built with STATUS_NEW and the interaction's relevancy truncated to int.
            Messaging.getInstance().sendACDMessage(tenantId, acdItem.toJSON().toString());

        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleInteractionServiceEvents::handleNewInteraction() - Exception: " + ex.getMessage());
            sendRequestError(tenantId, interactionId, -1L, MTEventDefinition.EVENT_INTERACTION_START);
        }
    }

    // Handle accept interaction
    private static void handleAcceptInteraction(Long tenantId, String interactionId, Long userId) {
        // Handles an agent accepting an interaction, whether from the accept event or implicitly
        // from the status check response. The agent's distribution type for this media type picks
        // the branch: the value 2 sends an offer-accept to the queue server, and any other value
        // sends a cherry-pick request. In both branches the agent's current status is updated at
        // the end.
        try {
            LogUtil.logInfo("HandleInteractionServiceEvents::handleAcceptInteraction() - Interaction start");

            // A missing interaction ends here silently, without sendRequestError, unlike the
            // missing-agent case below.
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);
            if (interaction == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleAcceptInteraction() - Interaction not found");
                return;
            }

            // Converts the event's user id into the internal id used by Agents. Error reports
            // still pass the original userId.
            Long sccUserId = Tenants.getSCCUserId(tenantId, userId);
            LogUtil.logInfo("HandleInteractionServiceEvents::handleAcceptInteraction() - SCCUserId: " + sccUserId);

            // Only agents held by Agents are found here. A null result is reported as an accept
            // error and nothing is sent to the queue server.
            Agent agent = Agents.getInstance().getAgent(tenantId, sccUserId);
            if (agent == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleAcceptInteraction() - SCC User not found");
                sendRequestError(tenantId, interactionId, userId, MTEventDefinition.EVENT_INTERACTION_ACCEPT);
                return;
            }

            // Check here if user distrubution type is ACD
            int mediaType = interaction.getMediatype();
            // The distribution setting is per media type, so the same agent can be in one mode for
            // chat and the other for email.
            int distributionType = agent.getDistrubutionType(mediaType);
            Long profileId = Long.valueOf(interaction.getSCCProfileId());

            // Only 2 selects the offer-accept path; every other value, including 0, falls to the
            // cherry-pick branch.
            if (distributionType == 2) {
                LogUtil.logInfo("HandleInteractionServiceEvents::handleAcceptInteraction() - SCCUserId: " + sccUserId + " is on ACD Mode for mediatype: " + mediaType);

                // Send to queue server that user accepted
                ACDMessage acdMsg = ToACDConverter.acdOfferItemAccept(agent.getTenantId(), interactionId, agent.getId(), agent.getEmail());
                // Sent under the agent's tenant id rather than the event's tenantId; the two are
                // expected to match.
                Messaging.getInstance().sendACDMessage(agent.getTenantId(), acdMsg.toJSON().toString());

                // Chat items get no assigned-time update and no connector call on this path. Email
                // goes to the email connectors, and every other non-chat media type goes to the
                // social connectors.
                if (mediaType != GlobalVars.MEDIA_CHAT) {
                    // If not chat then update the AssignedTime
                    interaction.setAssignedTime(System.currentTimeMillis() / 1000);
                    // Persists the same assigned time by tenant and id, so later loads of the
                    // record see it.
                    Interaction.updateAssignedTime(interaction.getTenantId(), interaction.getId(), interaction.getAssignedTime());

                    if (mediaType == GlobalVars.MEDIA_EMAIL) {

                        // This method sends to connectors that email is accepted
                        ConnectorProcessor.processConnectors4AcceptedEmail(tenantId, agent, interactionId, interaction);

                    } else {

                        // This method sends to connectors that social item is accepted
                        ConnectorProcessor.processConnectors4AcceptedSocial(tenantId, agent, interactionId, interaction);
                    }
                }

            } else {
                // Cherry picking: the agent pulls the item rather than accepting an offer.
                LogUtil.logInfo("HandleInteractionServiceEvents::handleAcceptInteraction() - SCC UserId: " + sccUserId + " is on Cherry Picking Mode for mediatype: " + mediaType);
                // Send to queue server to cherry pick item
                ACDMessage acdMsg = ToACDConverter.cherryPickItem(agent.getTenantId(), interactionId, agent.getId(),
                        agent.getEmail(), mediaType, profileId);
                // Unlike the offer-accept message, the cherry-pick request carries the media type
                // and profile id, so the queue server can place the item.
                Messaging.getInstance().sendACDMessage(agent.getTenantId(), acdMsg.toJSON().toString());

                // Only chat triggers the extra status message, sent with the value 1.
                if (mediaType == GlobalVars.MEDIA_CHAT) {
                    // Send MB Evt Agent Pulling Item for Chat - to VCC
                    HandleChatMessages.sendVCCStatusMessage(tenantId, agent.getId(), 1);
                }
            }

            // Update agent current status
            Agents.getInstance().updateCurrentStatusOfAgent(agent);
        } catch (Exception ex) {
            // Any failure after loading, including from the queue send or connector calls, is
            // logged and reported as an accept error with the original user id.
            LogUtil.logException(ex, "HandleInteractionServiceEvents::handleAcceptInteraction() - Exception: " + ex.getMessage());
            sendRequestError(tenantId, interactionId, userId, MTEventDefinition.EVENT_INTERACTION_ACCEPT);
        }
    }

    // Handle reject interaction
    private static void handleRejectInteraction(Long tenantId, String interactionId, Long userId, JSONObject jso) {
        // Handles an agent rejecting an offered interaction. Unless the agent is on a call or the
        // reason is 1, the agent is moved to the refused-item status. A refusal message goes out
        // only when the agent was not already in that status. The reject is always forwarded to
        // the queue server once the agent is found.
        try {
            LogUtil.logInfo("HandleInteractionServiceEvents::handleRejectInteraction() - Interaction start");

            // A missing interaction returns silently, and the reject is then not forwarded.
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);
            if (interaction == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleRejectInteraction() - Interaction not found");
                return;
            }

            // A missing reason defaults to 0, which counts as "not 1" and so can set the refused
            // status.
            int reason = JSONUtil.getInt(jso, "reason", 0, true);

            Long sccUserId = Tenants.getSCCUserId(tenantId, userId);
            LogUtil.logInfo("HandleInteractionServiceEvents::handleRejectInteraction() - SCCUserId: " + sccUserId + " - reason: " + reason);

            Agent agent = Agents.getInstance().getAgent(tenantId, sccUserId);
            if (agent == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleRejectInteraction() - SCC User not found");
                sendRequestError(tenantId, interactionId, userId, MTEventDefinition.EVENT_INTERACTION_REJECT);
                return;
            }

            // Read before any status change. An agent busy on a call keeps its status whatever the
            // reason.
            boolean isOnCall = agent.isBusyOnCall();
            LogUtil.logInfo("HandleInteractionServiceEvents::handleRejectInteraction() - SCCUserId: " + sccUserId + " - isOnCall: " + isOnCall);

            // Captured before changeStatus so the check below compares the status the agent had
            // when the reject arrived, not the one just set.
            Long currentStatus = agent.getCurrentStatus();

            // Examples: reason 1 with the agent free leaves the status alone, and reason 0 with
            // the agent free moves it to refused. Any reason with the agent on a call leaves the
            // status alone.
            if (!isOnCall && reason != 1) {
                agent.changeStatus(Statuses.STATUS_REFUSED_ITEM, true);

                if (currentStatus != Statuses.STATUS_REFUSED_ITEM) {
                    // Send MB Evt Agent Refused Interaction for this profile - This message is sent once
                    HandleChatMessages.sendVCCrefuseInteractionMessage(tenantId, agent.getId());
                }
            }

            // Send to queue server
            JSONObject acdMsg = ACDMessages.toJSONAgentOfferReject(agent.getTenantId(), interactionId, agent.getId(),
                    agent.getEmail(), reason);

            // Forwarded in every case that reaches this point, whether or not the status changed.
            Messaging.getInstance().sendACDMessage(agent.getTenantId(), acdMsg.toString());

        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleInteractionServiceEvents::handleRejectInteraction() - Exception: " + ex.getMessage());
            sendRequestError(tenantId, interactionId, userId, MTEventDefinition.EVENT_INTERACTION_REJECT);
        }
    }

    // Handle disposition interaction
    private static void handleDisposeInteraction(Long tenantId, String interactionId, Long userId, JSONObject jso) {
        // Unpacks the disposition request from the payload's "body" object and delegates. A
        // missing dispositionId becomes -1 and a missing isClose becomes 0, which records the
        // disposition without closing.
        try {
            LogUtil.logInfo("HandleInteractionServiceEvents::handleDisposeInteraction() - Interaction start");

            JSONObject body = JSONUtil.getJSONObject(jso, "body");
            Long dispositionId = JSONUtil.getLong(body, "dispositionId", -1L, true);
            int isClose = JSONUtil.getInt(body, "isClose", 0, true);

            // disposeInteraction catches its own exceptions, so this catch mostly covers reading
            // the body.
            disposeInteraction(tenantId, interactionId, userId, dispositionId, isClose);

        } catch (Exception ex) {
            // A failure is reported as a dispose error with the event's original user id.
            LogUtil.logException(ex, "HandleInteractionServiceEvents::handleDisposeInteraction() - Exception: " + ex.getMessage());
            sendRequestError(tenantId, interactionId, userId, MTEventDefinition.EVENT_INTERACTION_DISPOSE);
        }
    }

    // Handle disposition of interaction
    private static void disposeInteraction(Long tenantId, String interactionId, Long userId, Long dispositionId, int isClose) {
        // Records a disposition and, when isClose is 1, closes the interaction. It serves both the
        // dispose event and handleStatusCheckResponse, which always passes -1003 with isClose 1.
        // If no agent is loaded, the raw disposition is handed to the no-agent close or broadcast.
        // With an agent, the mapped disposition must be accepted by setDispositionFromMW before
        // anything else happens.
        try {
            LogUtil.logInfo("HandleInteractionServiceEvents::disposeInteraction() - Interaction start");
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);
            if (interaction == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::disposeInteraction() - Interaction not found");
                // Unlike accept and reject, a missing interaction here is reported as a dispose
                // error.
                sendRequestError(tenantId, interactionId, userId, MTEventDefinition.EVENT_INTERACTION_DISPOSE);
                return;
            }

            Long sccUserId = Tenants.getSCCUserId(tenantId, userId);
            LogUtil.logInfo("HandleInteractionServiceEvents::disposeInteraction() - SCCUserId: " + sccUserId);

            // If user not on the server we will save the disposition if door is handled
            Agent agent = Agents.getInstance().getAgent(tenantId, sccUserId);
            // The user may exist without being held by Agents. That case is handled without an
            // Agent object and returns before the mapping below.
            if (agent == null) {

                LogUtil.logWarning("HandleInteractionServiceEvents::disposeInteraction() - SCC User not found");

                // Only 1 closes the interaction; any other value broadcasts. On this branch the
                // broadcast gets the raw id and an empty email, so a dispositionId of -1 is sent
                // as -1.
                if (isClose == 1) {
                    closeNoAgentInteraction(interaction, sccUserId, dispositionId);
                } else {
                    // send dispositin to all agent whose workby is this interaction
                    HandleAgentsMessages.sendDispositionToAll(tenantId, sccUserId, "", interactionId, dispositionId);
                }

                // Required: everything below dereferences agent.
                return;
            }

            String userEmail = agent.getEmail();
            // Stays null on this path and is passed unchanged to setDispositionFromMW and
            // closeInteraction.
            String cancelledEmail = null;

            int mediaType = interaction.getMediatype();
            // Used only in the log line below.
            Long profileId = Long.valueOf(interaction.getSCCProfileId());

            // Disposition ids of 1 or more pass through unchanged and any id below 1 is replaced
            // by DISPOSITION_DROPPED, so 7 stays 7, and -1 becomes DISPOSITION_DROPPED. The same
            // rule is applied again in closeNoAgentInteraction, so both close paths send the same
            // value for the same input.
            Long dispositionToSend = dispositionId < 1 ? DispositionHandler.DISPOSITION_DROPPED : dispositionId;

            LogUtil.logInfo("HandleInteractionServiceEvents::disposeInteraction() - Agent sets dispositionId: " + dispositionToSend
                    + " - IsClosed: " + isClose + " - mediatype: " + mediaType + " - profileId: " + profileId
                    + " - Agent Status: " + agent.getCurrentStatus());

            // The mapped disposition is recorded on the agent first. Any result other than 1
            // reports an error and returns, so the interaction is then neither closed nor
            // broadcast.
            int dispositionUpdate = agent.setDispositionFromMW(interactionId, dispositionToSend, isClose, mediaType, cancelledEmail);

            if (dispositionUpdate != 1) {
                sendRequestError(tenantId, interactionId, userId, MTEventDefinition.EVENT_INTERACTION_DISPOSE);
                return;
            }

            // Close and broadcast are exclusive; closeInteraction sends its own termination
            // broadcast.
            if (isClose == 1) {
                closeInteraction(interaction, agent, dispositionToSend, cancelledEmail);
            } else { // send disposition to all users
                // The broadcast carries the agent's email and the mapped disposition.
                HandleAgentsMessages.sendDispositionToAll(tenantId, sccUserId, userEmail, interactionId, dispositionToSend);
            }
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleInteractionServiceEvents::disposeInteraction() - Exception: " + ex.getMessage());
            sendRequestError(tenantId, interactionId, userId, MTEventDefinition.EVENT_INTERACTION_DISPOSE);
        }
    }

    // Close interaction
    private static void closeInteraction(Interaction interaction, Agent agent, Long dispositionId, String cancelledEmail) {
        // Closes an interaction owned by a loaded agent, in this order: broadcast termination,
        // lower the agent's per-media count, do chat cleanup and transcript or email transcript,
        // emit the disposition event, then update the agent's status. Tenant and profile come from
        // the interaction record.
        try {

            // Taken from the record rather than the event, so every call below uses the
            // interaction's own tenant.
            Long interactionTenantId = Long.valueOf(interaction.getTenantId());
            Long profileId = Long.valueOf(interaction.getSCCProfileId());

            LogUtil.logInfo("HandleInteractionServiceEvents::closeInteraction() - start");

            // Send doors to other users that interaction has been terminated
            HandleAgentsMessages.sendTerminateInteractionToAll(interactionTenantId, agent.getId(), agent.getEmail(), interaction.getId(), dispositionId);

            // Lowered before the status update at the end, so that update runs with the reduced
            // count.
            agent.removeCount(interaction.getMediatype());

            // Chat-only steps: record the response time, drop cached sessions, end the chat client
            // if still open, and send the transcript.
            if (interaction.getMediatype() == GlobalVars.MEDIA_CHAT) {

                // The time is in whole seconds (millis divided by 1000).
                AgentSettings.insertResponseTime(interaction.getId(), interactionTenantId, System.currentTimeMillis() / 1000, agent.getId(), profileId);

                // Clean up session from user cache map
                ChatSessionsManager.getInstance().removeSessionFromAllUser(agent.getTenantId(), interaction.getId());

                // Prevents a second termination message to the chat client when the chat is
                // already marked terminated.
                if (!HandleChatMessages.isChatAlreadyTerminated(interactionTenantId, interaction.getId())) {
                    LogUtil.logInfo("HandleInteractionServiceEvents::closeInteraction() - terminating chat that has not been terminated");
                    // Chat has not been terminated - send termination message to chat client
                    HandleAgentsMessages.sendChatTerminateToChatClientFromMW(interactionTenantId, profileId, interaction.getId(), agent,
                            1, cancelledEmail);
                }

                // The transcript is processed for chats whether or not the chat was terminated
                // just above.
                LogUtil.logInfo("HandleInteractionServiceEvents::closeInteraction() - Check and send chat transcript");
                // Process chat transcript
                HandleChatMessages.processCustomerChatTranscript(interactionTenantId,
                        profileId,
                        interaction,
                        agent,
                        agent.getEmail());
            }

            // A separate if rather than else-if, so it is evaluated even after the chat branch
            // ran; the media type cannot match both.
            if (interaction.getMediatype() == GlobalVars.MEDIA_EMAIL) {
                LogUtil.logInfo("HandleInteractionServiceEvents::closeInteraction() - Check and send email transcript");
                // Save email transcript
                TranscriptUtil.saveEmailTranscriptToFile(interactionTenantId, interaction.getId(), agent.getEmail(), "", true);
            }

            // Generate interaction disposition kafka event
            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(
                    interactionTenantId,
                    dispositionId,
                    interaction.getId(),
                    interaction.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCUserId(interactionTenantId, agent.getId()),
                    IDConvertor.getInstance().getVCCCampaignId(interactionTenantId, Long.valueOf(interaction.getSCCProfileId())),
                    interaction.getGroupId());

            // Update status of agent
            Agents.getInstance().updateCurrentStatusOfAgent(agent);

        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleInteractionServiceEvents::closeInteraction() - Exception: " + ex.getMessage());
            // The agent's internal id is reported as the user id, unlike the handlers that pass
            // the event's original userId.
            sendRequestError(Long.valueOf(interaction.getTenantId()), interaction.getId(), agent.getId(), MTEventDefinition.EVENT_INTERACTION_DISPOSE);
        }
    }

    // Close interaction that has no agent assigned
    private static void closeNoAgentInteraction(Interaction interaction, Long sccUserId, Long dispositionId) {
        // Closes an interaction whose disposing user is not held by Agents. The user is loaded
        // from the database only for a positive id; without it the transcript and the agent-side
        // disposition record are skipped. The broadcast, chat cleanup, email transcript and
        // disposition event happen either way.
        try {

            Long interactionTenantId = Long.valueOf(interaction.getTenantId());
            // Needed by the chat response-time, client-termination and transcript calls below.
            Long profileId = Long.valueOf(interaction.getSCCProfileId());

            LogUtil.logInfo("HandleInteractionServiceEvents::closeNoAgentInteraction() - start");

            // Send doors to other users that interaction has been terminated
            HandleAgentsMessages.sendTerminateInteractionToAll(interactionTenantId, sccUserId, "", interaction.getId(), dispositionId);

            // Stays null when the id is 0 or negative, for example -1, which also skips every
            // agent-dependent step below.
            Agent agent = null;

            // Load the agent from the database if a user id is given
            if (sccUserId > 0) {
                // A loaded agent is used only for the transcript and setDispositionFromMW; its
                // count and status are not touched here.
                agent = Agents.getInstance().loadUserFromDatabase(interactionTenantId, sccUserId);
            }

            if (interaction.getMediatype() == GlobalVars.MEDIA_CHAT) {

                // Recorded with sccUserId as given, which can be -1 when no user is involved.
                AgentSettings.insertResponseTime(interaction.getId(), interactionTenantId, System.currentTimeMillis() / 1000, sccUserId, profileId);

                // Clean up session from user cache map
                ChatSessionsManager.getInstance().removeSessionFromAllUser(interactionTenantId, interaction.getId());

                // Same guard as in closeInteraction. The terminate code here is 3, while
                // handleEndInteraction's no-agent path uses 2.
                if (!HandleChatMessages.isChatAlreadyTerminated(interactionTenantId, interaction.getId())) {
                    LogUtil.logInfo("HandleInteractionServiceEvents::closeNoAgentInteraction() - terminating chat that has not been terminated");
                    // Send chat terminate to chat client
                    HandleAgentsMessages.sendNoAgentChatTerminateToChatClient(interactionTenantId, profileId, interaction.getId(),
                            3);
                }

                LogUtil.logInfo("HandleInteractionServiceEvents::closeNoAgentInteraction() - Check and send chat transcript");
                // The transcript needs an agent and its email, so with no loaded agent no chat
                // transcript is sent.
                if (agent != null) {
                    // Generate and send chat transcript
                    HandleChatMessages.processCustomerChatTranscript(interactionTenantId,
                            profileId,
                            interaction,
                            agent,
                            agent.getEmail());
                }
            }

            if (interaction.getMediatype() == GlobalVars.MEDIA_EMAIL) {
                LogUtil.logInfo("HandleInteractionServiceEvents::closeNoAgentInteraction() - Check and send email transcript");
                // Save email transcript
                TranscriptUtil.saveEmailTranscriptToFile(interactionTenantId, interaction.getId(), "", "", true);
            }

            if (agent != null) {
                // Same mapping as in disposeInteraction: 5 is kept and -1 becomes
                // DISPOSITION_DROPPED. The parameter is reassigned here, so the kafka event below
                // carries the mapped id only when an agent was loaded and the raw id otherwise.
                dispositionId = dispositionId < 1 ? DispositionHandler.DISPOSITION_DROPPED : dispositionId;
                LogUtil.logInfo("HandleInteractionServiceEvents::closeNoAgentInteraction() - dispositionId: " + dispositionId
                        + " - mediatype: " + interaction.getMediatype() + " - profileId: " + profileId);

                // Closes on the agent's side with isClose fixed at 1 and a null cancelled email.
                // Its return value is not checked here, whereas disposeInteraction stops on any
                // result other than 1.
                agent.setDispositionFromMW(interaction.getId(), dispositionId, 1, interaction.getMediatype(), null);
            }

            // Generate interaction disposition kafka event
            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(
                    interactionTenantId,
                    dispositionId,
                    interaction.getId(),
                    interaction.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCUserId(interactionTenantId, sccUserId),
                    IDConvertor.getInstance().getVCCCampaignId(interactionTenantId, Long.valueOf(interaction.getSCCProfileId())),
                    interaction.getGroupId());

        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleInteractionServiceEvents::closeNoAgentInteraction() - Exception: " + ex.getMessage());
            // Reported as a dispose error under the interaction's tenant and the given user id.
            sendRequestError(Long.valueOf(interaction.getTenantId()), interaction.getId(), sccUserId, MTEventDefinition.EVENT_INTERACTION_DISPOSE);
        }
    }

    // Handle transfer to agent
    private static void handleTransfer2Agent(Long tenantId, String interactionId, Long userId, JSONObject jso) {
        // Reassigns an interaction from the requesting agent to another user. toUserId stays in
        // the external id space and is converted for internal calls. It lowers the source agent's
        // count, moves the worked-by owner, emits transferred and assigned events, pushes both
        // users' statuses, rewrites chat participants and runs the external transfer. Failures are
        // only logged, and no error report is sent.
        try {
            LogUtil.logInfo("HandleInteractionServiceEvents::handleTransfer2Agent() - Interaction start");

            // The result is used below without a null check; a missing record throws and ends in
            // the catch.
            Interaction interaction = InteractionSearch.getItem(tenantId, interactionId, false);

            JSONObject body = JSONUtil.getJSONObject(jso, "body");
            // This overload takes no fourth argument, unlike the other getLong calls in this
            // class.
            Long toUserId = JSONUtil.getLong(body, "toUserId", -1L);

            // Long compared to the primitive -1L unboxes, so this is a value comparison. A missing
            // target ends the transfer before any state changes.
            if (toUserId == -1L) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleTransfer2Agent() - toVCCUserId not found");
                return;
            }

            // The requesting user is resolved the same way as in accept and reject.
            Long sccUserId = Tenants.getSCCUserId(tenantId, userId);
            LogUtil.logInfo("HandleInteractionServiceEvents::handleTransfer2Agent() - SCCUserId: " + sccUserId);

            Agent fromAgent = Agents.getInstance().getAgent(tenantId, sccUserId);
            if (fromAgent == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleTransfer2Agent() - SCC User not found");
                // Only this path reports an error; a missing target above returns with just a
                // warning.
                sendRequestError(tenantId, interactionId, userId, MTEventDefinition.EVENT_INTERACTION_TRANSFER_TO_AGENT);
                return;
            }

            // The target's internal id, used for worked-by, status and transfer data, while the
            // events keep toUserId.
            Long toSCCUserId = Tenants.getSCCUserId(tenantId, toUserId);

            // Update interaction id - workbyId
            fromAgent.removeCount(interaction.getMediatype());
            // Lowers the source agent's count before the owner moves to the target, so the source
            // no longer counts this item.
            Agent.setWorkBy(tenantId, interactionId, toSCCUserId, true, interaction.getMediatype(), 0L);

            // generate interaction transferred to agent kafka event
            KafkaEventGenerator.getInstance().sendInteractionTransferred2AgentEvent(
                    tenantId,
                    interaction.getId(),
                    interaction.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCUserId(tenantId, fromAgent.getId()),
                    toUserId,
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                    interaction.getGroupId());

            // Send interaction assigned
            KafkaEventGenerator.getInstance().sendInteractionAssignedEvent(
                    tenantId,
                    true,
                    interaction.getId(),
                    interaction.getMediaTypeString(),
                    toUserId,
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                    interaction.getGroupId());

            // Stores the target's external id as text on the loaded object, e.g. 42 becomes "42".
            interaction.setUsernames(toUserId.toString());

            // Update other agent status
            LogUtil.logInfo("HandleInteractionServiceEvents::handleTransfer2Agent() - sendStatusToFlowUsers statusId: "
                    + fromAgent.getCurrentStatus());
            // The source agent's own current status is re-broadcast, since it lost an item.
            Agents.getInstance().sendStatusToFlowUsers(fromAgent.getTenantId(), fromAgent.getCurrentStatus(), fromAgent.getId());

            LogUtil.logInfo("HandleInteractionServiceEvents::handleTransfer2Agent() - sendStatusToFlowUsers statusId: "
                    + Statuses.STATUS_BUSY);
            // The target is announced as busy without reading its actual status.
            Agents.getInstance().sendStatusToFlowUsers(fromAgent.getTenantId(), Statuses.STATUS_BUSY, toSCCUserId);

            // Recomputes the source agent's status after the count change above.
            Agents.getInstance().updateCurrentStatusOfAgent(fromAgent);

            // Replaces the participant list with a single entry holding the target's external id.
            // It is called for every media type, not only chat.
            HandleChatMessages.updateChatSpecificData(tenantId, interactionId, 0, new JSONArray().put(toUserId));

            // -1 for the group marks an agent-to-agent transfer.
            InteractionTranfer it = new InteractionTranfer(
                    interactionId,
                    sccUserId,
                    toSCCUserId,
                    -1L,
                    tenantId,
                    Long.valueOf(interaction.getSCCProfileId()),
                    interaction.getMediatype(),
                    -1L);

            // Mirrors the values in it; toGroupId -1 plus the transfer-to-agent action select the
            // agent path.
            Input4VccTransferData transferData = new Input4VccTransferData();

            transferData.it = it;
            transferData.tenantName = Tenants.getTenantName(tenantId);
            transferData.tenantId = tenantId;
            transferData.itemId = interactionId;
            transferData.mediaType = interaction.getMediatype();
            transferData.fromUser = sccUserId;
            transferData.toUserId = toSCCUserId;
            transferData.toGroupId = -1L;
            transferData.actionType = Five9DataManager.ACTION_TRANSFER_TO_AGENT;

            // Transfer interaction to agent
            ACServiceHelper.executeVccTransfer(Five9DataManager.getInstance(), transferData);
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleInteractionServiceEvents::handleTransfer2Agent() - Exception: " + ex.getMessage());
        }
    }

    // Handle no agent assigned
    private static void handleNoAgentTransfer2Campaign(Long tenantId, Interaction interaction, Long groupId, Long vccSkillId) {
        // Requeues an interaction to another group when the requesting user is not held by Agents.
        // It removes the item from the queue server, emits exit-queue, transferred-to-skill (with
        // user -1) and enter-queue events, clears chat state, re-offers the item under groupId and
        // runs a group transfer with no from or to user. Failures are only logged.
        try {
            LogUtil.logInfo("HandleInteractionServiceEvents::handleNoAgentTransfer2Campaign() - Interaction start");

            // Send delete to queue server
            HandleAgentsMessages.sendInteractionTerminateToACD(tenantId, interaction.getId(), interaction.getMediatype());

            // Generate interaction exit queue kafka event
            KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId,
                    interaction.getId(),
                    interaction.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                    IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()));

            // Generate interaction transferred to skill kafka event
            KafkaEventGenerator.getInstance().sendInteractionTransferred2SkillEvent(tenantId,
                    interaction.getId(),
                    interaction.getMediaTypeString(),
                    -1L,
                    vccSkillId,
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                    IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()));

            // Generate interaction enter queue kafka event
            KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId,
                    interaction.getId(),
                    interaction.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                    vccSkillId,
                    interaction.getRelevancy());

            // For chats, cached sessions are dropped and the participant list reset to empty, so
            // no agent keeps the chat open.
            if (interaction.getMediatype() == GlobalVars.MEDIA_CHAT) {
                // Clean up session from all user cache map
                ChatSessionsManager.getInstance().removeSessionFromAllUser(tenantId, interaction.getId());

                // Reset chat spec fields
                HandleChatMessages.updateChatSpecificData(tenantId, interaction.getId(), 0, new JSONArray());
            }

            // Reached only after the cleanup above, so the item re-enters the queue with no
            // session or participants left.
            LogUtil.logInfo("HandleInteractionServiceEvents::handleNoAgentTransfer2Campaign() - Reenter new queue");

            // Send offer item to queue server
            ACDItem acdItem = new ACDItem(interaction.getId(), Long.valueOf(interaction.getDatePublished()), ACDItem.getACDMediaType(interaction.getMediatype()),
                    groupId, ACDItem.STATUS_NEW, interaction.getId(), Long.valueOf(interaction.getSCCProfileId()),
                    1, interaction.getSubmediaType());

            // Relevancy is fixed at 1 here, whereas the start handler uses the interaction's own
            // relevancy.
            Messaging.getInstance().sendACDMessage(tenantId, acdItem.toJSON().toString());

            // Both user ids are -1 because the transfer has no known source or target agent, only
            // a group.
            InteractionTranfer it = new InteractionTranfer(
                    interaction.getId(),
                    -1L,
                    -1L,
                    groupId,
                    tenantId,
                    Long.valueOf(interaction.getSCCProfileId()),
                    interaction.getMediatype(),
                    -1L);

            // -1 user ids plus toGroupId and the transfer-to-group action select the group path.
            Input4VccTransferData transferData = new Input4VccTransferData();

            transferData.it = it;
            transferData.tenantName = Tenants.getTenantName(tenantId);
            transferData.tenantId = tenantId;
            transferData.itemId = interaction.getId();
            transferData.mediaType = interaction.getMediatype();
            transferData.fromUser = -1L;
            transferData.toUserId = -1L;
            transferData.toGroupId = groupId;
            transferData.actionType = Five9DataManager.ACTION_TRANSFER_TO_GROUP;

            // Transfer interaction to campaign
            ACServiceHelper.executeVccTransfer(Five9DataManager.getInstance(), transferData);
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleInteractionServiceEvents::handleNoAgentTransfer2Campaign() - Exception: " + ex.getMessage());
        }
    }

    // Handle transfer to campaign
    private static void handleTransfer2Campaign(Long tenantId, String interactionId, Long userId, JSONObject jso) {
        // Moves an interaction to the default group of the campaign named in the payload. If the
        // requesting user is not held by Agents, handleNoAgentTransfer2Campaign does the work.
        // Otherwise it emits the skill-transfer and enter-queue events, releases the agent's hold
        // on the item, updates the agent's status, clears chat state, re-offers the item to the
        // queue server and runs the group transfer.
        try {
            LogUtil.logInfo("HandleInteractionServiceEvents::handleTransfer2Campaign() - Interaction start");

            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            if (interaction == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleTransfer2Campaign() - Interaction not found");
                return;
            }

            JSONObject body = JSONUtil.getJSONObject(jso, "body");
            // A missing "toCampaignName" gives null and ends the transfer with a warning, without
            // an error report.
            String toCampaignName = JSONUtil.getString(body, "toCampaignName", null);

            if (toCampaignName == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleTransfer2Campaign() - profileName not found");
                return;
            }

            // -1 means the campaign has no default group. The Long is compared by value against
            // the primitive -1L.
            Long toGroupId = Utilities.getDefaultGroupId4Profile(tenantId, toCampaignName);
            if (toGroupId == -1L) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleTransfer2Campaign() - default groupId not found for profile: " + toCampaignName);
                return;
            }

            // Computed once and used by both the agent and no-agent paths.
            Long vccSkillId = IDConvertor.getInstance().getVCCSkillId(tenantId, toGroupId);

            Long sccUserId = Tenants.getSCCUserId(tenantId, userId);
            LogUtil.logInfo("HandleInteractionServiceEvents::handleTransfer2Campaign() - SCCUserId: " + sccUserId);

            Agent agent = Agents.getInstance().getAgent(tenantId, sccUserId);

            if (agent == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleTransfer2Campaign() - SCC User not found");
                // The no-agent path also sends a terminate to the queue server before re-offering,
                // which the agent path below does not.
                handleNoAgentTransfer2Campaign(tenantId, interaction, toGroupId, vccSkillId);

                return;
            }

            // generate interaction transferred to skill kafka event
            KafkaEventGenerator.getInstance().sendInteractionTransferred2SkillEvent(tenantId, interaction.getId(),
                    interaction.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId()),
                    vccSkillId,
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                    IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()));

            // Generate interaction enter queue kafka event
            KafkaEventGenerator.getInstance().sendInteractionEnterQueueEvent(tenantId, interaction.getId(),
                    interaction.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                    vccSkillId,
                    interaction.getRelevancy());

            // Set visibility to group Id
            if (agent.setWorkByAbandon(interactionId, interaction.getMediatype(), toGroupId) != 1) {
                // Any result other than 1 stops the transfer before the status update, chat
                // cleanup and re-offer; the two events above have already been emitted.
                LogUtil.logWarning("HandleInteractionServiceEvents::handleTransfer2Campaign() - setWorkByAbandon() Error");
                // Only this failure and unexpected exceptions in the no-agent path are reported;
                // the earlier lookups return silently.
                sendRequestError(tenantId, interactionId, userId, MTEventDefinition.EVENT_INTERACTION_TRANSFER_TO_CAMPAIGN);
                return;
            }

            // Runs after setWorkByAbandon so the status reflects the released item.
            LogUtil.logInfo("HandleInteractionServiceEvents::handleTransfer2Campaign() - Update agent status");

            // Set agent status
            Agents.getInstance().updateCurrentStatusOfAgent(agent);

            if (interaction.getMediatype() == GlobalVars.MEDIA_CHAT) {
                // Clean up session from all user cache map
                ChatSessionsManager.getInstance().removeSessionFromAllUser(agent.getTenantId(), interactionId);
                // Reset chat spec fields
                HandleChatMessages.updateChatSpecificData(agent.getTenantId(), interactionId, 0, new JSONArray());
            }

            // Send offer item to queue server
            ACDItem acdItem = new ACDItem(interaction.getId(), Long.valueOf(interaction.getDatePublished()), ACDItem.getACDMediaType(interaction.getMediatype()),
                    toGroupId, ACDItem.STATUS_NEW, interaction.getId(), Long.valueOf(interaction.getSCCProfileId()), 1, interaction.getSubmediaType());

            // Re-offered under the target group with relevancy fixed at 1.
            Messaging.getInstance().sendACDMessage(tenantId, acdItem.toJSON().toString());

            // From-user is the requesting agent, no target user, and toGroupId as destination.
            InteractionTranfer it = new InteractionTranfer(
                    interactionId,
                    sccUserId,
                    -1L,
                    toGroupId,
                    tenantId,
                    Long.valueOf(interaction.getSCCProfileId()),
                    interaction.getMediatype(),
                    -1L);

            // Group transfer: toUserId -1 and the transfer-to-group action.
            Input4VccTransferData transferData = new Input4VccTransferData();

            transferData.it = it;
            transferData.tenantName = Tenants.getTenantName(tenantId);
            transferData.tenantId = tenantId;
            transferData.itemId = interactionId;
            transferData.mediaType = interaction.getMediatype();
            transferData.fromUser = sccUserId;
            transferData.toUserId = -1L;
            transferData.toGroupId = toGroupId;
            transferData.actionType = Five9DataManager.ACTION_TRANSFER_TO_GROUP;

            // Transfer interaction to campaign
            ACServiceHelper.executeVccTransfer(Five9DataManager.getInstance(), transferData);
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleInteractionServiceEvents::handleTransfer2Campaign() - Exception: " + ex.getMessage());
        }
    }

    // Handle terminate interaction
    private static void handleEndInteraction(Long tenantId, String interactionId, Long userId) {
        // Ends an interaction unless it is already marked terminated. It emits the ended event for
        // the worked-by user, then checks whether that user is held by Agents. With no such agent
        // the item counts as abandoned: it is dequeued, terminated for everyone, dropped-disposed,
        // reported where the tenant uses VCC, and the exit-queue, abandoned and dispositioned
        // events are emitted. With an agent, only the social items are updated.
        try {
            LogUtil.logInfo("HandleInteractionServiceEvents::handleEndInteraction() - Interaction start");

            // Check here if chat is alreaady terminated - if so then return
            if (HandleChatMessages.isChatAlreadyTerminated(tenantId, interactionId)) {
                LogUtil.logInfo("HandleInteractionServiceEvents::handleEndInteraction() - Interaction already terminated");
                return;
            }

            // Get interaction from database
            Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            if (interaction == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleEndInteraction() - Interaction not found");
                return;
            }

            // The worked-by owner from the record, not the event's userId, decides both the
            // event's user and the agent lookup.
            Long interactionUserId = interaction.getWorkedBySCCId();
            Long profileId = Long.valueOf(interaction.getSCCProfileId());

            // Generate interaction end kafka event
            KafkaEventGenerator.getInstance().sendInteractionEndedEvent(tenantId,
                    interactionId,
                    interaction.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCUserId(tenantId, interactionUserId),
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, profileId),
                    IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()));

            // Looked up by the worked-by id, so the agent who ended the event does not matter
            // here.
            Agent agent = Agents.getInstance().getAgent(tenantId, interactionUserId);

            if (agent == null) {
                LogUtil.logWarning("HandleInteractionServiceEvents::handleEndInteraction() - No agent is assigned to this intearction - remove from queue");

                // Remove the abandoned item from the queue server
                HandleAgentsMessages.sendInteractionTerminateToACD(tenantId, interactionId, interaction.getMediatype());
                // Send terminate message to all users
                HandleAgentsMessages.sendTerminateInteractionToAll(tenantId, -1L, "", interactionId, -1L);
                // Send termination to chat client
                HandleAgentsMessages.sendNoAgentChatTerminateToChatClient(tenantId, profileId, interactionId,
                        2);
                // Delete first response flag - to prevent memory growth
                ChatSessionsManager.getInstance().removeFirstResponseFlag(interactionId);

                // set dispoition to drop
                DispositionHandler.setDisposition(tenantId, interactionId, DispositionHandler.DISPOSITION_DROPPED, 1);

                // Only tenants for which tenantIsVCC returns true get the report.
                if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                    // Handle VCC
                    Input4VccReportData reportData = new Input4VccReportData();

                    reportData.tenantName = Tenants.getTenantName(tenantId);
                    reportData.tenantId = tenantId;
                    reportData.itemId = interactionId;
                    // No target email and no new email for an abandoned item.
                    reportData.toEmail = "";
                    reportData.bNewEmail = false;

                    ACServiceHelper.executeVccRpt(Five9DataManager.getInstance(), reportData);
                }

                // generate interaction exit queue kafka event
                KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId,
                        interaction.getId(),
                        interaction.getMediaTypeString(),
                        IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                        IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()));

                // generate interaction abandoned kafka event
                KafkaEventGenerator.getInstance().sendInteractionAbandonedEvent(tenantId,
                        interaction.getId(),
                        interaction.getMediaTypeString(),
                        IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                        IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()));

                // Send Dropped Disposition
                KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId,
                        DispositionHandler.DISPOSITION_DROPPED,
                        interactionId,
                        interaction.getMediaTypeString(),
                        null,
                        IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId())),
                        IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getGroupId()));

            } else {
                // With an agent present nothing is dequeued or disposed here.
                HandleChatMessages.updateChatSocialItems(tenantId, interactionId);
            }
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleInteractionServiceEvents::handleEndInteraction() - Exception: " + ex.getMessage());
        }
    }

    /**
     * Handles the status check response: applies the reported status of each
     * interaction in the list.
     */
    private static void handleStatusCheckResponse(Long tenantId, Long userId, JSONObject jso) {
        // Applies a batch of status reports from the payload's body.interactionStatusList. For
        // each entry, the status code and the record's worked-by id choose to accept, close,
        // re-offer or ignore. Closing always goes through disposeInteraction with -1003 and
        // isClose 1. The try surrounds the whole loop, so an exception on one entry abandons the
        // remaining entries.
        try {
            LogUtil.logInfo("HandleInteractionServiceEvents::handleStatusCheckResponse() - start - textEvent: " + jso.toString());

            JSONObject jsoStatusList = JSONUtil.getJSONObject(jso, "body");
            // org.json throws if the key is missing or not an array, which ends the method in the
            // catch below.
            JSONArray jsonStatusArray = jsoStatusList.getJSONArray("interactionStatusList");

            for (int i = 0; i < jsonStatusArray.length(); i++) {
                // getString and getInt throw on a missing key, ending the loop for all later
                // entries.
                String interactionId = jsonStatusArray.getJSONObject(i).getString("interactionId");

                int status = jsonStatusArray.getJSONObject(i).getInt("status");

                // Overwrites the context set by handleEvent; after the loop it holds the last
                // entry's id.
                LogUtil.add2Context("InteractionId", interactionId);

                LogUtil.logInfo("HandleInteractionServiceEvents::handleStatusCheckResponse() - Status: " + status);

                // Entries whose interaction is not found are skipped without an error.
                Interaction interaction = InteractionSearch.getItemAlone(tenantId, interactionId, false);
                if (interaction == null) {
                    continue;
                }

                switch (status) {
                    case StatusCheckState.STATUS_ASSIGNED:
                        // Worked-by id 1 is the case that triggers the implicit accept, performed
                        // with the event's userId.
                        if (interaction.getWorkedBySCCId() == 1L) {
                            LogUtil.logInfo("HandleInteractionServiceEvents::handleStatusCheckResponse() - STATUS_ASSIGNED and WorkedbyId 1 - Implicitly accept interaction by user");
                            handleAcceptInteraction(tenantId, interactionId, userId);
                        } else {
                            LogUtil.logInfo("HandleInteractionServiceEvents::handleStatusCheckResponse() - STATUS_ASSIGNED and WorkedbyId > 1 - already assigned - Ignore");
                        }
                        // Required: without it, control would fall through into the NEW case.
                        break;

                    case StatusCheckState.STATUS_NEW:
                        // Worked-by id 1 with NEW is left alone; any other worked-by id is closed.
                        if (interaction.getWorkedBySCCId() == 1L) {
                            LogUtil.logInfo("HandleInteractionServiceEvents::handleStatusCheckResponse() - STATUS_NEW and WorkedbyId 1 - Ignore");
                        } else {
                            LogUtil.logInfo("HandleInteractionServiceEvents::handleStatusCheckResponse() - STATUS_NEW and WorkedbyId > 1 - not suppose to happen - close item");
                            // A NEW status with a worked-by id other than 1 is closed with
                            // disposition -1003 and isClose 1. -1003 is below 1, so the
                            // disposition mapping stores it as DISPOSITION_DROPPED.
                            disposeInteraction(tenantId, interactionId, userId, -1003L, 1);
                        }
                        break;

                    case StatusCheckState.STATUS_TERMINATED:
                        // Accept runs before dispose so that disposeInteraction finds the
                        // interaction accepted by this user.
                        if (interaction.getWorkedBySCCId() == 1L) {
                            LogUtil.logInfo("HandleInteractionServiceEvents::handleStatusCheckResponse() - STATUS_TERMINATED and WorkedbyId 1 - Implicitly accept and close interaction");
                            handleAcceptInteraction(tenantId, interactionId, userId);
                            disposeInteraction(tenantId, interactionId, userId, -1003L, 1);
                        } else {
                            LogUtil.logInfo("HandleInteractionServiceEvents::handleStatusCheckResponse() - STATUS_TERMINATED - if Open Close the interaction as Closed in Salesforce");
                            // Other worked-by ids are closed directly, with no accept first.
                            disposeInteraction(tenantId, interactionId, userId, -1003L, 1);
                        }
                        break;

                    case StatusCheckState.STATUS_UNKNOWN:
                        // Only submedia type 101 is acted on; for any other submedia type an
                        // UNKNOWN entry does nothing.
                        if (interaction.getSubmediaType() == 101) {
                            if (interaction.getWorkedBySCCId() == 1L) {
                                LogUtil.logInfo("HandleInteractionServiceEvents::handleStatusCheckResponse() - STATUS_UNKNOWN - and WorkedbyId 1 - Implicitly re-offer interaction the agent");
                                // Offers the item to the event's user again, passing an empty
                                // string for the fourth argument.
                                ACDMessages.handleOfferItemToAgent(tenantId, interactionId, userId, "", interaction.getGroupId(), Long.valueOf(interaction.getSCCProfileId()));
                            } else {
                                LogUtil.logInfo("HandleInteractionServiceEvents::handleStatusCheckResponse() - STATUS_UNKNOWN - if Open Close the interaction as Closed in Salesforce");
                                disposeInteraction(tenantId, interactionId, userId, -1003L, 1);
                            }
                        }
                        break;

                    default:
                        // Reached for any code outside 0 to 3, e.g. 7, and again only submedia
                        // type 101 is closed.
                        if (interaction.getSubmediaType() == 101) {
                            LogUtil.logInfo("HandleInteractionServiceEvents::handleStatusCheckResponse() - unknown - if Open Close the interaction as Closed in Salesforce");
                            disposeInteraction(tenantId, interactionId, userId, -1003L, 1);
                        }
                }
            }
        } catch (Exception e) {
            // Entries processed before the failure keep their effects, and the remaining ones are
            // not processed.
            LogUtil.logException(e, "HandleInteractionServiceEvents::handleStatusCheckResponse() - Exception: " + e.getMessage());
        }
    }

    /**
     * Records a failed request as an info log line naming the event type, e.g.
     * "...sendRequestError() - eventType:<n>". The log call is wrapped in its own try, so a
     * failure here cannot escape into the caller's catch block.
     */
    private static void sendRequestError(Long tenantId, String interactionId, Long userId, int eventTypeId) {
        try {
            LogUtil.logInfo("HandleInteractionServiceEvents::sendRequestError() - eventType:" + eventTypeId);
        } catch (Exception ex) {
            LogUtil.logException(ex, "HandleInteractionServiceEvents::sendRequestError() - Exception: " + ex.getMessage());
        }
    }

}
