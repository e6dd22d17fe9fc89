/*
 * Consumes asynchronous JSON messages about agent interactions and sends each one to a handler
 * chosen by the integer msgType in its header. The handlers cover dispositions, email replies, new
 * email submissions, email server terminations and the preview-chat offer events. handleMessage
 * parses the raw text, and handleMsg resets the logging context and switches on the type. Each
 * handler reads tenantId, userId and interactionId from header and body, finds the Interaction and
 * Agent, changes state through them, then publishes events and sends a reply or an error to the
 * agent on a per-tenant exchange. Exceptions are caught and logged at each level, and two helpers
 * write to the socialitems table directly.
 */
package com.syratec.ac.service;

import com.syratec.ac.service.type.Input4VccReportData;
import com.syratec.ac.service.type.OutBoundMessage;
import com.syratec.ac.util.JSONUtil;
import com.syratec.ac.util.LogUtil;
import com.syratec.ac.util.OdbcAccessUtil;
import com.syratec.ac.util.TranscriptUtil;
import com.re.common.ODBCAccess;

import org.renbelio.converters.ClientMessage;
import org.renbelio.converters.ToClientConverter;
import org.renbelio.im.Agent;
import org.renbelio.im.AgentSettings;
import org.renbelio.im.Agents;
import org.renbelio.im.ChatMessage;
import org.renbelio.im.ChatSessionsManager;
import org.renbelio.im.ConnectorProcessor;
import org.renbelio.im.DispositionHandler;
import org.renbelio.im.Five9DataManager;
import org.renbelio.im.Five9Timer;
import org.renbelio.im.GlobalVars;
import org.renbelio.im.HandleAgentsMessages;
import org.renbelio.im.HandleChatMessages;
import org.renbelio.im.IDConvertor;
import org.renbelio.im.Interaction;
import org.renbelio.im.InteractionSearch;
import org.renbelio.im.KafkaEventGenerator;
import org.renbelio.im.MessageTypes;
import org.renbelio.im.Messaging;
import org.renbelio.im.MessagingProxy;
import org.renbelio.im.ProfileOptions;
import org.renbelio.im.Tenants;
import org.renbelio.im.Utilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-message fields; every handler keeps its data in locals, so one shared instance
 * serves all messages and any lasting state lives in the collaborating singletons it calls.
 */
public final class HandleAsyncMessages  {
    /**
     * Event id placed in reply headers and passed to the agent lookup. It is a mutable static read
     * only by handleAgentSubmitEmail; the other handlers pass the literal 10000, so assigning a
     * new value here changes only the submit-email path.
     */
    public static int INTERACTION_EVENTS = 10000;

    /**
     * Prefix used on most log lines from this class, so its messages can be picked out of the
     * shared log.
     */
    public final static String ASYNC_MOD = "ASYNC_SVC" ;

    /**
     * Private so that the holder class below creates the single instance.
     */
    private HandleAsyncMessages() {

    }

    /**
     * Initialization-on-demand holder: the JVM initializes this nested class, and so builds
     * INSTANCE, only on the first getInstance call, and class initialization guarantees one
     * instance even under concurrent first calls.
     */
    private static class SingletonHolder {
        public static final HandleAsyncMessages INSTANCE = new HandleAsyncMessages();
    }

    public static HandleAsyncMessages getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Entry point for a raw message string. A message whose testAsyncTID is -1 is dropped before
     * dispatch; any other value, or no such key, proceeds. Every exception, including a failure to
     * parse the string itself, is logged with the raw text and swallowed, so the caller never sees
     * a failure.
     */
    public void handleMessage(String msg) {
        LogUtil.logDebug(String.format("%s Got New Message: [%s]\n", ASYNC_MOD, msg));
        try {
            JSONObject jo = new JSONObject(msg);
            Long testMsg = JSONUtil.getLong(jo, "testAsyncTID");
            if (testMsg != null) {
                if (testMsg == -1) { return; }
            }
            handleMsg(jo);
            LogUtil.logDebug(String.format("%s handleMessage: HANDLED", ASYNC_MOD));
        } catch(Exception e) {
            LogUtil.logException(e, String.format("%s - Exception in handling message[%s]", ASYNC_MOD, msg));
        }
    }

    /**
     * Dispatches a parsed message. A second marker, testTID of -1, also drops the message, but
     * this check runs inside the try, so the finally block still records a profile entry for it.
     * Only JSONException is caught here; any other runtime error propagates to handleMessage after
     * the finally block has run.
     */
    private void handleMsg(JSONObject jo) {
        int msgType = -1;
        // Start time handed to the flow profiler in the finally block, so the recorded duration
        // covers the header parsing plus the whole handler run.
        long pTm = System.currentTimeMillis();
        try {
            Long testMsg = JSONUtil.getLong(jo, "testTID");
            if (testMsg != null) {
                if (testMsg == -1) { return; }
            }
            JSONObject header = JSONUtil.getJSONObject(jo, "header");
            // getInt throws JSONException when msgType is missing or not numeric; that lands in
            // the catch below, msgType stays -1 in no useful way, and no handler runs.
            msgType = header.getInt("msgType");
            JSONObject body = JSONUtil.getJSONObject(jo, "body");
            String itemId = JSONUtil.getString(body, "interactionId");
            // Reset before InteractionId is added here and before any handler adds TenantId or
            // UserId, so values from the previously handled message do not carry into this one's
            // log lines.
            LogUtil.clearContext();
            if (itemId != null) {
                LogUtil.add2Context("InteractionId", itemId);
            }
            // A type with no matching case is only logged at debug level; no reply or error goes
            // back to any agent.
            switch (msgType) {
                case MessageTypes.MSG_AGENT_SET_DISPOSITION:
                    LogUtil.logDebug(String.format("%s - MSG_AGENT_SET_DISPOSITION", ASYNC_MOD));
                    handleSetDisposition(jo);
                    break;
                case MessageTypes.MSG_AGENT_ITEM_REPLY_TO_EMAIL:
                    LogUtil.logDebug(String.format("%s - MSG_AGENT_ITEM_REPLY_TO_EMAIL", ASYNC_MOD));
                    handleAgentReplyToEmail(jo);
                    break;
                case MessageTypes.MSG_PREVIEW_WITHDRAW_ITEM:
                    LogUtil.logDebug(String.format("%s - MSG_PREVIEW_WITHDRAW_ITEM", ASYNC_MOD));
                    handlePreviewChatWithdraw(jo);
                    break;
                case MessageTypes.MSG_PREVIEW_CUST_REJECT_ITEM:
                    LogUtil.logDebug(String.format("%s - MSG_PREVIEW_CUST_REJECT_ITEM", ASYNC_MOD));
                    handlePreviewChatOfferRejected(jo);
                    break;
                case MessageTypes.MSG_PREVIEW_CUST_ACCEPT_ITEM:
                    LogUtil.logDebug(String.format("%s - MSG_PREVIEW_CUST_ACCEPT_ITEM", ASYNC_MOD));
                    handlePreviewChatOfferAccepted(jo);
                    break;
                case MessageTypes.MSG_PREVIEW_CUST_UPDATE_CONTACT:
                    LogUtil.logDebug(String.format("%s - MSG_PREVIEW_CUST_UPDATE_CONTACT", ASYNC_MOD));
                    handlePreviewChatUpdateContact(jo);
                    break;
                case MessageTypes.MSG_PREVIEW_AGENT_ENGAGE:
                    LogUtil.logDebug(String.format("%s - MSG_PREVIEW_AGENT_ENGAGE", ASYNC_MOD));
                    handlePreviewChatOfferEngage(jo);
                    break;
                case MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL:
                    LogUtil.logDebug(String.format("%s - MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL", ASYNC_MOD));
                    handleAgentSubmitEmail(jo);
                    break;
                case MessageTypes.MSG_EMAIL_SERVER_TERMINATE:
                    LogUtil.logDebug(String.format("%s - MSG_EMAIL_SERVER_TERMINATE", ASYNC_MOD));
                    handleEmailServerMessageTerminate(jo);
                    break ;
                default:
                    LogUtil.logDebug(String.format("%s - Unknown Msg Type: %s", ASYNC_MOD, msgType));
                    break;
            }
        } catch(JSONException e) {
            LogUtil.logException(e, String.format("%s handleMsg - Exception in parsing message[%s]", ASYNC_MOD, jo));
        } finally {
            Utilities.logFlowProfile(Utilities.PROFILE_TYPE.ASYNC, pTm, jo);
        }
    }

    /**
     * Submits a new outbound email written by an agent. The steps run in this order: validate the
     * required keys, read the header identity, parse the body fields, map the profile id for VCC
     * tenants, look up the agent, call submitEmail, save a transcript, then reply to the agent
     * with success or error. A missing agent ends the method with no reply at all.
     */
    private void handleAgentSubmitEmail(JSONObject jo) {
        String lvTitle = null ;
        String lvInteractionId = null;
        String lvToAddresses = null;
        String lvReplyMsg = null;
        Long lvDispositionId = null;
        JSONArray lvFileNames = null;
        String lvAuthorName = null;
        String lvCCAddresses = null;
        String lvBCCAddresses = null;
        Long lvUserIdLong = -1L;
        String lvAuthorId = null;

        JSONObject header = JSONUtil.getJSONObject(jo, "header");
        JSONObject body = JSONUtil.getJSONObject(jo, "body");

        // Fails when header or body is absent or lacks tenantId, userId, email, toAddresses or
        // profileId; such messages are only logged and no error is sent back to the agent.
        if ( !validateJSONMsg(header, body) ) {
            LogUtil.logDebug(String.format("%s handleAgentSubmitEmail - Exception in header/body json, message not valid: message[%s]", ASYNC_MOD, jo));
            return;
        }

        // Read outside the try so the catch block can still address its error reply with them.
        // validateJSONMsg checked only that the keys exist, not their types.
        Long tenantId = JSONUtil.getLong(header, "tenantId");
        String email = JSONUtil.getString(header, "email");
        String userIdStr = JSONUtil.getString(header, "userId");
        LogUtil.add2Context("TenantId", tenantId.toString());
        LogUtil.add2Context("UserId", userIdStr);
        try {
            // userId is parsed first, so a failure on any later field sends the error reply to
            // this agent. If userId itself fails, lvUserIdLong stays -1.
            lvUserIdLong = Long.parseLong(userIdStr);
            // body.getString throws JSONException when replyMsg, authorName, toAddresses or title
            // is missing, and each case ends in the catch with an error reply. The cc, bcc and
            // authorId values go through JSONUtil instead of the throwing getter.
            lvReplyMsg = body.getString( "replyMsg" );
            // profileId is read as a string and parsed; a value such as "abc" throws
            // NumberFormatException, which the catch turns into an error reply. dispositionId is
            // parsed the same way but only when the key is present, otherwise it stays null.
            Long ProfileId = Long.parseLong(JSONUtil.getString(body, "profileId"));
            if (body.has("dispositionId")) {
                lvDispositionId = Long.parseLong(JSONUtil.getString(body, "dispositionId"));
            }
            lvAuthorName = body.getString("authorName");
            lvToAddresses = body.getString("toAddresses");
            lvCCAddresses = JSONUtil.getString(body, "ccAddresses");
            lvBCCAddresses = JSONUtil.getString(body, "bccAddresses");
            lvTitle = body.getString( "title" );
            // When both keys exist, filenames wins; fileUploads is read only when filenames is
            // absent.
            if (body.has("filenames")) {
                lvFileNames = JSONUtil.getJSONArray(body, "filenames");
            } else {
                lvFileNames = JSONUtil.getJSONArray(body, "fileUploads");
            }
            lvAuthorId = JSONUtil.getString(body, "authorId");
            // The unmapped id is kept because the transcript below is saved under the profile id
            // from the message, while submitEmail receives the id returned by
            // Tenants.getSCCProfileId for VCC tenants. For a tenant that is not VCC both variables
            // hold the same value.
            Long origProfileId = ProfileId;
            // for VCC find VCC profile id
            if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                ProfileId = Tenants.getSCCProfileId(tenantId, ProfileId);
            }
            LogUtil.logDebug(String.format("%s handleAgentSubmitEmail: user [%s]  toAddresses[%s] sccProfileId[%s] ",ASYNC_MOD, email, lvToAddresses,  ProfileId.toString()));
            // A null agent returns at once, so the sender receives neither a success reply nor an
            // error.
            Agent agent = Agents.getInstance().getAgent(tenantId, lvUserIdLong, email, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL, INTERACTION_EVENTS);
            if ( agent == null ) { return; }
            // Read only after the agent is found; if interactionId is missing the catch sends the
            // error reply with a null correlation id, which getHeader writes as an empty string.
            lvInteractionId = body.getString( "interactionId" );
            int nStatus = agent.submitEmail(lvInteractionId, lvReplyMsg, ProfileId, lvDispositionId, lvAuthorName, lvTitle, lvToAddresses, lvFileNames, lvCCAddresses, lvBCCAddresses, lvAuthorId);
            // Called whatever submitEmail returned, with closeAction false and the To addresses
            // passed as the customer email, so the transcript step is reached even when the submit
            // failed.
            processCustomerEmailTranscript(tenantId, origProfileId, lvInteractionId, email, lvToAddresses, false);

            // Only a status of exactly 1 counts as success; 0, a negative value or any other
            // number takes the error branch.
            if ( nStatus == 1 ){
                LogUtil.logDebug(String.format("%s handleAgentSubmitEmail: SUCCESS interactionId[%s] ", ASYNC_MOD, lvInteractionId));
                JSONObject jso = new JSONObject();
                ClientMessage ReplyMsg = ToClientConverter.reply(MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL, lvInteractionId);
                // The String overload of getHeader parses userIdStr back to a Long before building
                // the header. Success replies here pass reason 1, while error replies pass 0.
                jso.put("context", getHeader(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL, userIdStr, email, false, 1, lvInteractionId));
                jso.put("payLoad", ReplyMsg.toJSON());
                sendMessageToAgent(tenantId, lvUserIdLong, jso.toString());
            }  else {
                LogUtil.logDebug(String.format("%s handleAgentSubmitEmail:   ERROR interactionId[%s] ", ASYNC_MOD, lvInteractionId));
                sendMsgError( tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL, lvUserIdLong, email, false,0, lvInteractionId );
            }
        } catch (Exception e) {
            LogUtil.logException(e, String.format("%s handleAgentSubmitEmail - Exception due to invalid message", ASYNC_MOD));
            sendMsgError(tenantId, INTERACTION_EVENTS, MessageTypes.MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL, lvUserIdLong, email, false,0, lvInteractionId);
        }
    }

    /**
     * Sends a failure reply for message nMsgId to one agent: a ClientMessage error under "payLoad"
     * and a context header under "context", published on the tenant's exchange. Any exception, for
     * example from a null agentId, is swallowed without logging.
     */
    private void sendMsgError(Long tenantId, int  nEventType, int nMsgId, Long  agentId, String agentEmail, boolean broadCast, int reasonForEvent, String correlationId) {
        try {
            JSONObject jso = new JSONObject();
            ClientMessage ErrorMsg = ToClientConverter.error(nMsgId, correlationId);
            jso.put("context", getHeader(tenantId,nEventType, nMsgId, agentId.toString(), agentEmail,broadCast, reasonForEvent, correlationId));
            jso.put("payLoad", ErrorMsg.toJSON());
            sendMessageToAgent(tenantId, agentId, jso.toString());
        } catch(Exception e) {
        }
    }

    /**
     * Publishes to a per-tenant exchange. For example, tenantId 42 gives "TO_USER_TENANT.42",
     * and the user id travels inside OutBoundMessage. Send failures are logged, not rethrown.
     */
    private void sendMessageToAgent(Long tenantId, Long userId, String message) {
        String exchange = String.format("TO_USER_TENANT.%s", tenantId);
        try {
            OutBoundMessage outBndMsg = new OutBoundMessage(tenantId.toString(), userId.toString(), exchange, message);
            MessageServiceHelper.basicSendWithRoutingKey(outBndMsg);
        } catch(Exception e) {
            LogUtil.logException(e, String.format("Exception in sending message to agent:"));
        }
    }

    /**
     * Builds the context header that accompanies every reply: tenant and user ids converted for
     * JSON, event id, message id, the agent email as userName, the current epoch milliseconds, the
     * reason, the correlation id and the broadcast flag. A null correlationId becomes "" so the
     * key is always present. Any exception makes it return null.
     */
    private JSONObject getHeader(Long tenantId, int event, int msgId, Long agentId, String agentEmail, boolean broadCast, int reasonForEvent, String correlationId) {
        try {
            JSONObject header = new JSONObject();
            header.put("tenantId", Utilities.convertToJSONString(tenantId));
            header.put("eventId", event);
            header.put("messageId", msgId);
            header.put("userId", Utilities.convertToJSONString(agentId));
            header.put("userName", agentEmail);
            header.put("timeStamp", System.currentTimeMillis());
            header.put("eventReason", reasonForEvent);
            header.put("correlationId", correlationId == null?"":correlationId);
            header.put("broadCast", broadCast);
            return header;
        } catch(Exception e) {
        }
        return null;
    }
    /**
     * Parses agentId and delegates to the Long overload. A non-numeric id such as "u12" throws
     * NumberFormatException, which is swallowed, so null is returned; org.json's put with a null
     * value removes the key, so the reply then goes out with no "context" entry.
     */
    private JSONObject getHeader(Long tenantId, int event, int msgId, String agentId, String agentEmail, boolean broadCast, int reasonForEvent, String correlationId) {
        try {
            return getHeader(tenantId, event, msgId, Long.parseLong(agentId), agentEmail, broadCast, reasonForEvent, correlationId);
        } catch(Exception e) {
        }
        return null;
    }

    /**
     * Sends an agent's reply on an existing email interaction. It differs from
     * handleAgentSubmitEmail in three ways: cc and bcc are optional through their own try blocks,
     * the VCC profile mapping happens after the agent lookup, and on success it reads the
     * interaction to publish a reply-sent event and to cancel the email auto-pushback timer. The
     * success header comes from HandleAgentsMessages.getHeader rather than from this class's
     * overload.
     */
    private void handleAgentReplyToEmail(JSONObject jo) {
        String lvInteractionId = null;
        String lvReplyMsg = null;

        Long	lvProfileId = null;
        String	lvFromName;
        String	lvToEmail;
        String   lvCCEmail = null;
        String   lvBCCEmail = null;
        String	lvSubject;
        JSONArray	lvFileNames ;

        JSONObject header = JSONUtil.getJSONObject(jo, "header");
        JSONObject body = JSONUtil.getJSONObject(jo, "body");

        if ( !validateJSONMsg(header, body) ) {
            LogUtil.logDebug(String.format("%s handleAgentReplyToEmail - Exception in header/body json, message not valid: message[%s]", ASYNC_MOD, jo));
            return;
        }

        Long tenantId = JSONUtil.getLong(header, "tenantId");
        String email = JSONUtil.getString(header, "email");
        String userIdStr = JSONUtil.getString(header, "userId");
        LogUtil.add2Context("TenantId", tenantId.toString());
        LogUtil.add2Context("UserId", userIdStr);
        // Starts at -1 so the catch below still has a value to address the error reply to when
        // userIdStr cannot be parsed.
        Long userId = -1L;
        try {
            userId = Long.parseLong(userIdStr);
            lvInteractionId = body.getString( "interactionId" );
            lvReplyMsg = body.getString( "replyMsg" );
            // Utilities.getLongFromJSON supplies the profile id; the debug line below calls
            // toString on it, so a null here throws and ends in the error reply.
            lvProfileId = Utilities.getLongFromJSON(body, "profileId");
            lvFromName = body.getString("authorName");
            lvToEmail = body.getString("toAddresses");
            // A missing or unreadable ccAddresses is logged and left null while processing
            // continues; bccAddresses below is handled the same way.
            try {
                lvCCEmail = body.getString("ccAddresses");
            }
            catch (Exception e) {
                LogUtil.logException(e, String.format("%s - Exception in parsing field: ccAddresses", ASYNC_MOD));
            }
            try {
                lvBCCEmail = body.getString("bccAddresses");
            }
            catch (Exception e) {
                LogUtil.logException(e, String.format("%s - Exception in parsing field: bccAddresses", ASYNC_MOD));
            }
            lvSubject = body.getString( "title" );
            if (body.has("filenames")) {
                lvFileNames = JSONUtil.getJSONArray(body, "filenames");
            } else {
                lvFileNames = JSONUtil.getJSONArray(body, "fileUploads");
            }
            LogUtil.logDebug(String.format("%s handleAgentReplyToEmail:   user [%s] interactionId [%s]  toAddresses[%s] lvProfileId[%s] ", ASYNC_MOD, email, lvInteractionId, lvToEmail,  lvProfileId.toString()));
            Agent agent = Agents.getInstance().getAgent(tenantId, userId, email, MessageTypes.MSG_AGENT_ITEM_REPLY_TO_EMAIL, 10000);
            if ( agent == null ) { return; }
            Long ProfileId = lvProfileId;
            // for VCC find VCC profile id
            if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
                ProfileId = Tenants.getSCCProfileId(tenantId, lvProfileId);
            }
            // The header email is passed as the sender address, alongside the authorName from the
            // body, and the mapped ProfileId is used instead of lvProfileId.
            int nStatus = agent.replyToEmail( lvInteractionId, lvReplyMsg, ProfileId, lvFromName, email, lvSubject, lvToEmail, lvFileNames , lvCCEmail, lvBCCEmail);

            if ( nStatus == 1 ){
                LogUtil.logDebug(String.format("%s handleAgentReplyToEmail:   SUCCESS interactionId[%s] ", ASYNC_MOD, lvInteractionId));
                // Read after the reply succeeds so the event can carry the agent, profile and
                // group ids mapped through IDConvertor; when no item is found the event is skipped
                // but the success reply still goes to the agent.
                Interaction item = InteractionSearch.getItemAlone(tenantId, lvInteractionId, false);
                if (item != null) {
                    KafkaEventGenerator.getInstance().sendReply2EmailSentEvent(      tenantId, lvInteractionId,
                            IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId()),
                            IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId())),
                            IDConvertor.getInstance().getVCCSkillId(tenantId, item.getGroupId()));
                }
                Utilities.cancelAutoPushbackTimer4EmailInteraction(item);

                JSONObject jso = new JSONObject();
                ClientMessage ReplyMsg = ToClientConverter.reply(MessageTypes.MSG_AGENT_ITEM_REPLY_TO_EMAIL, lvInteractionId);
                jso.put("context", HandleAgentsMessages.getHeader(tenantId, 10000, MessageTypes.MSG_AGENT_ITEM_REPLY_TO_EMAIL, userIdStr, email, false, 1, lvInteractionId));
                jso.put("payLoad", ReplyMsg.toJSON());
                sendMessageToAgent(tenantId, userId, jso.toString());
            }  else {
                LogUtil.logDebug(String.format("%s handleAgentReplyToEmail:   ERROR interactionId[%s] ", ASYNC_MOD, lvInteractionId));
                sendMsgError( tenantId, 10000, MessageTypes.MSG_AGENT_ITEM_REPLY_TO_EMAIL, userId, email, false,0, lvInteractionId );
            }
        } catch (Exception e) {
            LogUtil.logException(e, String.format("%s handleAgentReplyToEmail - Exception due to invalid message", ASYNC_MOD));
            sendMsgError(tenantId, 10000, MessageTypes.MSG_AGENT_ITEM_REPLY_TO_EMAIL, userId, email, false,0, lvInteractionId);
        }
    }

    /**
     * Unwraps a disposition message with org.json's strict getters, which throw when header, body,
     * tenantId or userId is missing; the exception is logged and the detailed handler never runs.
     * userId stays a string because the detailed handler may remap it.
     */
    private void handleSetDisposition(JSONObject jo) {
        try {
            JSONObject header = jo.getJSONObject("header");
            Long tenantId = header.getLong( "tenantId" );
            String userId = header.getString("userId");
            JSONObject body = jo.getJSONObject("body");
            LogUtil.add2Context("TenantId", tenantId.toString());
            LogUtil.add2Context("UserId", userId);

            handleSetDisposition(tenantId, userId, header, body);
        } catch (Exception e) {
            LogUtil.logException(e, String.format("%s handleSetDisposition - Exception in parsing message:[%s] - exception message: %s", ASYNC_MOD, jo, e.getMessage()));
        }
    }

    /**
     * Unwraps a withdraw message; tenantId must be present and numeric or getLong throws and the
     * message is only logged. The next four methods follow the same pattern for the other preview
     * events and add only TenantId to the logging context.
     */
    private void handlePreviewChatWithdraw(JSONObject jo) {
        try {
            JSONObject header = jo.getJSONObject("header");
            Long tenantId = header.getLong( "tenantId" );
            JSONObject body = jo.getJSONObject("body");
            LogUtil.add2Context("TenantId", tenantId.toString());

            handlePreviewChatWithdraw(tenantId, body);
        } catch (Exception e) {
            LogUtil.logException(e, String.format("%s handlePreviewChatWithdraw - Exception in parsing message:[%s] - exception message: %s", ASYNC_MOD, jo, e.getMessage()));
        }
    }

    private void handlePreviewChatOfferRejected(JSONObject jo) {
        try {
            JSONObject header = jo.getJSONObject("header");
            Long tenantId = header.getLong( "tenantId" );
            JSONObject body = jo.getJSONObject("body");
            LogUtil.add2Context("TenantId", tenantId.toString());

            handlePreviewChatOfferRejected(tenantId, body);
        } catch (Exception e) {
            LogUtil.logException(e, String.format("%s handlePreviewChatOfferRejected - Exception in parsing message:[%s] - exception message: %s", ASYNC_MOD, jo, e.getMessage()));
        }
    }

    private void handlePreviewChatOfferAccepted(JSONObject jo) {
        try {
            JSONObject header = jo.getJSONObject("header");
            Long tenantId = header.getLong( "tenantId" );
            JSONObject body = jo.getJSONObject("body");
            LogUtil.add2Context("TenantId", tenantId.toString());

            handlePreviewChatOfferAccepted(tenantId, body);
        } catch (Exception e) {
            LogUtil.logException(e, String.format("%s handlePreviewChatOfferAccepted - Exception in parsing message:[%s] - exception message: %s", ASYNC_MOD, jo, e.getMessage()));
        }
    }

    private void handlePreviewChatOfferEngage(JSONObject jo) {
        try {
            JSONObject header = jo.getJSONObject("header");
            Long tenantId = header.getLong( "tenantId" );
            JSONObject body = jo.getJSONObject("body");
            LogUtil.add2Context("TenantId", tenantId.toString());

            handlePreviewChatOfferEngage(tenantId, body);
        } catch (Exception e) {
            LogUtil.logException(e, String.format("%s handlePreviewChatOfferEngage - Exception in parsing message:[%s] - exception message: %s", ASYNC_MOD, jo, e.getMessage()));
        }
    }

    private void handlePreviewChatUpdateContact(JSONObject jo) {
        try {
            JSONObject header = jo.getJSONObject("header");
            Long tenantId = header.getLong( "tenantId" );
            JSONObject body = jo.getJSONObject("body");
            LogUtil.add2Context("TenantId", tenantId.toString());

            handlePreviewChatUpdateContact(tenantId, body);
        } catch (Exception e) {
            LogUtil.logException(e, String.format("%s handlePreviewChatUpdateContact - Exception in parsing message:[%s] - exception message: %s", ASYNC_MOD, jo, e.getMessage()));
        }
    }

    /**
     * Closes a preview chat that the customer withdrew. The interaction's timer is cancelled
     * first, before the lookup, so it is cancelled even when the interaction is unknown or has an
     * "RN-" id, both of which end the method. The dispositioned event is published before the
     * agent lookup, so it goes out even when the agent cannot be found.
     */
    private void handlePreviewChatWithdraw(Long tenantId, JSONObject body) {
        String lvInteractionId = "";
        try {
            lvInteractionId = body.getString( "interactionId" );
            Five9Timer.getInstance().cancelTimer(lvInteractionId);
            LogUtil.logDebug(String.format("handlePreviewChatWithdraw: interactionId[%s]", lvInteractionId));

            Interaction item = InteractionSearch.getItem(tenantId, lvInteractionId, false);
            if (item == null || lvInteractionId.startsWith("RN-") ) {
                LogUtil.logDebug(String.format("handlePreviewChatWithdraw: interactionId[%s] not found or RN interaction", lvInteractionId));
                return;
            }
            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, DispositionHandler.DISPOSITION_PREVIEW_CHAT_WITHDRAW, lvInteractionId,  item.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCUserId(tenantId, item.getWorkedBySCCId()),
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId())),
                    item.getGroupId());

            // The agent looked up is the one recorded as working the item, and no email is
            // supplied for the lookup.
            Agent agent = Agents.getInstance().getAgent(tenantId, item.getWorkedBySCCId(), "", MessageTypes.MSG_AGENT_SET_DISPOSITION, 10000);

            if (agent == null) {
                LogUtil.logDebug(String.format("handlePreviewChatWithdraw: interactionId[%s] cannot retreive agent[%d]", lvInteractionId, item.getWorkedBySCCId()));
                return;
            }
            // Sets the withdraw disposition for chat media; the chat-data update that follows runs
            // whatever status comes back, with an empty JSONArray.
            int nStatus = agent.setDisposition(lvInteractionId, DispositionHandler.DISPOSITION_PREVIEW_CHAT_WITHDRAW, 1 , GlobalVars.MEDIA_CHAT);

            // make sure chat data is updated
            HandleChatMessages.updateChatSpecificData(tenantId, lvInteractionId, 1, new JSONArray());

            // On success the termination is broadcast, the agent's chat count is decremented, and
            // the agent's status is refreshed so it reflects the lower count. Response time is
            // recorded in epoch seconds by integer division, so 5123 ms becomes 5.
            if ( nStatus == 1 ){
                HandleAgentsMessages.sendTerminateInteractionToAll(tenantId, item.getWorkedBySCCId(), agent.getEmail(), lvInteractionId, DispositionHandler.DISPOSITION_PREVIEW_CHAT_WITHDRAW);
                agent.removeCount(GlobalVars.MEDIA_CHAT);
                Agents.getInstance().updateCurrentStatusOfAgent(agent);
                LogUtil.logDebug(String.format("handlePreviewChatWithdraw: interactionId[%s] disposition set as close for agentId[%d]", lvInteractionId, item.getWorkedBySCCId()));
                AgentSettings.insertResponseTime(lvInteractionId, agent.getTenantId(), System.currentTimeMillis() / 1000, agent.getId(), -1L);
            } else {
                LogUtil.logDebug(String.format("handlePreviewChatWithdraw: interactionId[%s] error setting disposition[%d]", lvInteractionId, DispositionHandler.DISPOSITION_PREVIEW_CHAT_WITHDRAW));
                // On failure only an error reply goes to the working agent; the count and status
                // are left unchanged.
                sendMsgError(tenantId, 10000, MessageTypes.MSG_AGENT_SET_DISPOSITION, item.getWorkedBySCCId(), agent.getEmail(), false, 0, lvInteractionId);
            }

        } catch (Exception e) {
            LogUtil.logException(e, String.format("handlePreviewChatWithdraw: Exception"));
        }
    }

    /**
     * Handles the customer rejecting a preview offer. Unlike withdraw, it records preview-offer
     * state 4 before the lookup and does not skip "RN-" ids. When the agent cannot be found it
     * still ends the interaction through sendInteractionTerminateToACD, a broadcast with user -1
     * and disposition -1, and a direct DispositionHandler.setDisposition with the rejected code.
     */
    private void handlePreviewChatOfferRejected(Long tenantId, JSONObject jo) {
        String lvInteractionId = "";
        try {
            lvInteractionId = jo.getString( "interactionId" );
            LogUtil.logDebug(String.format("handlePreviewChatOfferRejected: interactionId[%s]", lvInteractionId));
            Five9Timer.getInstance().cancelTimer(lvInteractionId);
            Utilities.updateItemPreviewOffer(tenantId, lvInteractionId, 4);
            Interaction item = InteractionSearch.getItem(tenantId, lvInteractionId, false);
            if (item == null) {
                LogUtil.logDebug(String.format("handlePreviewChatOfferRejected: interactionId[%s] not found", lvInteractionId));
                return;
            }
            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, DispositionHandler.DISPOSITION_PREVIEW_CHAT_REJECTED, lvInteractionId,  item.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCUserId(tenantId, item.getWorkedBySCCId()),
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId())),
                    item.getGroupId());
            Agent agent = Agents.getInstance().getAgent(tenantId, item.getWorkedBySCCId(), "", MessageTypes.MSG_AGENT_SET_DISPOSITION, 10000);
            if (agent == null) {
                LogUtil.logDebug(String.format("handlePreviewChatOfferRejected: interactionId[%s] cannot retreive agent[%d]", lvInteractionId, item.getWorkedBySCCId()));
                // even if agent is not found, terminate item
                HandleAgentsMessages.sendInteractionTerminateToACD(tenantId, lvInteractionId, GlobalVars.MEDIA_CHAT);
                HandleAgentsMessages.sendTerminateInteractionToAll(tenantId, -1L, "", lvInteractionId, -1L);
                DispositionHandler.setDisposition(tenantId, lvInteractionId, DispositionHandler.DISPOSITION_PREVIEW_CHAT_REJECTED, 1);
                return;
            }
            int nStatus = agent.setDisposition(lvInteractionId, DispositionHandler.DISPOSITION_PREVIEW_CHAT_REJECTED, 1 , GlobalVars.MEDIA_CHAT);

            // make sure chat data is updated
            HandleChatMessages.updateChatSpecificData(tenantId, lvInteractionId, 1, new JSONArray());

            // A failed setDisposition sends an error reply but, unlike withdraw, does not stop the
            // cleanup: the broadcast, count decrement, status refresh and response time below run
            // in both cases.
            if ( nStatus != 1 ){
                LogUtil.logDebug(String.format("handlePreviewChatOfferRejected: interactionId[%s] error setting disposition[%d]", lvInteractionId, DispositionHandler.DISPOSITION_PREVIEW_CHAT_REJECTED));
                sendMsgError(tenantId, 10000, MessageTypes.MSG_AGENT_SET_DISPOSITION, item.getWorkedBySCCId(), agent.getEmail(), false, 0, lvInteractionId);
            }
            HandleAgentsMessages.sendTerminateInteractionToAll(tenantId, item.getWorkedBySCCId(), agent.getEmail(), lvInteractionId, DispositionHandler.DISPOSITION_PREVIEW_CHAT_REJECTED);
            agent.removeCount(GlobalVars.MEDIA_CHAT);
            Agents.getInstance().updateCurrentStatusOfAgent(agent);
            LogUtil.logDebug(String.format("handlePreviewChatOfferRejected: interactionId[%s] disposition set as close for agentId[%d]", lvInteractionId, item.getWorkedBySCCId()));
            AgentSettings.insertResponseTime(lvInteractionId, agent.getTenantId(), System.currentTimeMillis() / 1000, agent.getId(), -1L);

        } catch (Exception e) {
            LogUtil.logException(e, String.format("handlePreviewChatOfferRejected: Exception"));
        }
    }


    /**
     * Handles the customer accepting a preview offer. It cancels the timer, records preview-offer
     * state 2, and runs the accepted-chat connectors for the working agent only when the profile
     * does not enable preview contact editing; with editing enabled,
     * handlePreviewChatUpdateContact is the handler that runs them. No disposition or event is
     * sent here.
     */
    private void handlePreviewChatOfferAccepted(Long tenantId, JSONObject jo) {
        String lvInteractionId = "";
        try {
            lvInteractionId = jo.getString( "interactionId" );
            LogUtil.logDebug(String.format("handlePreviewChatOfferAccepted: interactionId[%s]", lvInteractionId));
            Five9Timer.getInstance().cancelTimer(lvInteractionId);
            Utilities.updateItemPreviewOffer(tenantId, lvInteractionId, 2);
            Interaction item = InteractionSearch.getItemAlone(tenantId, lvInteractionId, false);
            if (item != null) {
                // The item's profile id is stored as a string and parsed here; a non-numeric value
                // throws, the connectors are skipped, and the exception is logged.
                ProfileOptions profileOptions = new ProfileOptions(tenantId, Long.parseLong(item.getSCCProfileId()));
                if (!profileOptions.isPreviewEditContactEnabled()) {
                    Agent agent = Agents.getInstance().getAgent(tenantId, item.getWorkedBySCCId());
                    if (agent != null) {
                        ConnectorProcessor.processConnectors4AcceptedChat(tenantId, agent, lvInteractionId, null);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e, String.format("handlePreviewChatOfferAccepted: Exception"));
        }

    }

    /**
     * Handles an agent engaging a preview offer: records preview-offer state 1 and, when
     * engageMessage is non-empty, stores it as a chat message under the given messageId, which is
     * read only in that case. engageMessage itself is required, and because the timer is cancelled
     * last, a missing key or any earlier failure means cancelTimer is never reached.
     */
    private void handlePreviewChatOfferEngage(Long tenantId, JSONObject jo) {
        String lvInteractionId = "";
        try {
            lvInteractionId = jo.getString( "interactionId" );
            LogUtil.logDebug(String.format("handlePreviewChatOfferEngage: interactionId[%s]", lvInteractionId));
            Utilities.updateItemPreviewOffer(tenantId, lvInteractionId, 1);
            String lvEngageMessage = jo.getString( "engageMessage" );
            if (!Utilities.isEmpty(lvEngageMessage)) {
                String lvMessageId = jo.getString( "messageId" );
                ChatMessage item = new ChatMessage(lvInteractionId, lvMessageId, null, 1, lvEngageMessage, 1, tenantId, 0L, null, null, null);
                HandleChatMessages.updateChatData(item.getTenantId(), item.getId(), item);
            }
            Five9Timer.getInstance().cancelTimer(lvInteractionId);
        } catch (Exception e) {
            LogUtil.logException(e, String.format("handlePreviewChatOfferEngage: Exception"));
        }

    }

    /**
     * Handles the customer updating contact details on a preview offer: records preview-offer
     * state 3 and runs the accepted-chat connectors for the working agent whatever the profile
     * options say. No timer is cancelled here.
     */
    private void handlePreviewChatUpdateContact(Long tenantId, JSONObject jo) {
        String lvInteractionId = "";
        try {
            lvInteractionId = jo.getString( "interactionId" );
            LogUtil.logDebug(String.format("handlePreviewChatUpdateContact: interactionId[%s]", lvInteractionId));
            Utilities.updateItemPreviewOffer(tenantId, lvInteractionId, 3);
            Interaction item = InteractionSearch.getItemAlone(tenantId, lvInteractionId, false);
            if (item != null) {
                Agent agent = Agents.getInstance().getAgent(tenantId, item.getWorkedBySCCId());
                if (agent != null) {
                    ConnectorProcessor.processConnectors4AcceptedChat(tenantId, agent, lvInteractionId, null);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e, String.format("handlePreviewChatUpdateContact: Exception"));
        }
    }

    /**
     * Applies an agent's disposition and, when isClose is 1, finishes the interaction. The steps
     * run in order: find the interaction, remap the user id for media types 4000 and 3000, find
     * the agent, read the disposition fields, call setDispositionFromMW, then either run the close
     * sequence or broadcast the disposition. A missing interaction or agent returns with only a
     * debug log.
     */
    private void handleSetDisposition(Long tenantId, String userId, JSONObject header, JSONObject body) {
        String lvInteractionId = "";
        Long lvDispositionId = 0L;
        int lvCloseTransaction = 0;
        int lvChatTerminateReason = 1;
        Long lvAgentDispositionId = -1L;
        String lvMsgFlowOrigin = null;

        try {
            lvInteractionId = body.getString( "interactionId" );
            LogUtil.logDebug(String.format("%s - handleSetDisposition: tenantId[%d] lvInteractionId[%s] userId[%s] - start", ASYNC_MOD, tenantId, lvInteractionId, userId));
            Interaction item = InteractionSearch.getItem(tenantId, lvInteractionId, false);
            if (item == null) {
                LogUtil.logDebug(String.format("%s - handleSetDisposition: tenantId[%d] lvInteractionId[%s] userId[%s] - Interaction Not Found", ASYNC_MOD, tenantId, lvInteractionId, userId));
                return;
            }
            // A non-numeric userId throws here, and the catch logs the full header and body.
            Long lvUserId = Long.parseLong(userId);
            // for social, the userId is TenantUser Id, so need to get corresponding SCC UserId
            if ((item.getMediatype() == 4000) || (item.getMediatype() == 3000)) {
                lvUserId = Tenants.getSCCUserId(tenantId, Long.parseLong(userId));
            }

            Agent agent = Agents.getInstance().getAgent(tenantId, lvUserId, "", MessageTypes.MSG_AGENT_SET_DISPOSITION, 10000);
            if ( agent == null ) {
                LogUtil.logDebug(String.format("%s - handleSetDisposition: tenantId[%d] lvInteractionId[%s] sccUserId[%d] - Agent Not Found", ASYNC_MOD, tenantId, lvInteractionId, lvUserId));
                return;
            }
            String lvAgentEmail = agent.getEmail();
            // dispositionId comes through getLongFromJSON, and isClose through getInt, which
            // throws when the key is absent. msgFlowSrc is optional: any failure reading it leaves
            // it null.
            lvDispositionId = Utilities.getLongFromJSON(body, "dispositionId");
            lvCloseTransaction = body.getInt( "isClose");
            try {
                lvMsgFlowOrigin = JSONUtil.getString(body, "msgFlowSrc");
            } catch (Exception e) {}

            // Media type and profile come from the stored item, not the message, so the close
            // handling below follows what the interaction actually is.
            int nMediatype = item.getMediatype();
            Long lvProfileId = Long.parseLong(item.getSCCProfileId());
            // An id starting with "RN-" that arrives with a disposition below 1, for example 0 or
            // -1, is recorded as DISPOSITION_DROPPED; other ids keep the value sent.
            if (lvInteractionId.startsWith("RN-") && lvDispositionId < 1){
                lvDispositionId = DispositionHandler.DISPOSITION_DROPPED;
            }
            LogUtil.logDebug(String.format("%s - Agent sets disposition: tenantId[%s] user[%d] interactionId[%s] lvDispositionId[%d] IsClosed[%d] mediaType[%d] profileId[%d]",
                    ASYNC_MOD, tenantId, lvUserId, lvInteractionId, lvDispositionId, lvCloseTransaction, nMediatype, lvProfileId));
            LogUtil.logDebug(String.format("%s - CURRENT STATUS OF THE AGENT %d", ASYNC_MOD , agent.getCurrentStatus()));
            // Only a return of 1 continues to the close or broadcast steps; anything else goes to
            // the error reply.
            int nStatus = agent.setDispositionFromMW(lvInteractionId, lvDispositionId, lvCloseTransaction, nMediatype, lvMsgFlowOrigin);

            if (nStatus == 1) {
                // if close transaction
                if ( lvCloseTransaction == 1 ) {
                    // if origin is from MW, no need to send back dispo
                    if (lvMsgFlowOrigin == null || !lvMsgFlowOrigin.equals("MW")) {
                        // The broadcast is skipped only when msgFlowSrc equals "MW" exactly; null,
                        // or a value such as "mw", still broadcasts.
                        HandleAgentsMessages.sendTerminateInteractionToAll(tenantId, lvUserId, lvAgentEmail, lvInteractionId, lvDispositionId);
                    }
                    if (lvAgentDispositionId <= 0){
                        LogUtil.logDebug(String.format("%s - System disposition as closed for tenantId[%s] interactionId[%s] mediaType[%d]", ASYNC_MOD, tenantId, lvInteractionId, nMediatype));
                    } else {
                        LogUtil.logDebug(String.format("%s - Agent disposition as closed for tenantId[%s] interactionId[%s] mediaType[%d]", ASYNC_MOD, tenantId, lvInteractionId, nMediatype));
                    }
                    // decrement the agent's interaction counter for this media type
                    agent.removeCount(nMediatype);
                    // chat specific processing
                    if (nMediatype == GlobalVars.MEDIA_CHAT) {

                        // For chat closes, response time is stored in epoch seconds first, then
                        // the session is removed for every user before the termination check and
                        // the transcript step.
                        AgentSettings.insertResponseTime(lvInteractionId, agent.getTenantId(), System.currentTimeMillis() / 1000, agent.getId(), -1L);

                        ChatSessionsManager.getInstance().removeSessionFromAllUser(tenantId, lvInteractionId);

                        // check if chat has been terminated and then send the termination if not sent yet
                        if (!HandleChatMessages.isChatAlreadyTerminated(tenantId, lvInteractionId)) {
                            LogUtil.logDebug(String.format("%s - Agent disposition for tenantId[%s] lvProfileId[%s] - terminating chat that has not been terminated", ASYNC_MOD, tenantId, lvProfileId));
                            HandleAgentsMessages.sendChatTerminateToChatClientFromMW(tenantId, lvProfileId, lvInteractionId, agent, lvChatTerminateReason, lvMsgFlowOrigin);
                        }
                        try {
                            LogUtil.logDebug(String.format("%s - Check and send chat transcript checking for tenantId[%s] chatId[%s] from[%s]", ASYNC_MOD, tenantId, lvInteractionId, lvAgentEmail));
                            // Ids starting with "RN-" skip the customer transcript, and a
                            // transcript failure is logged without stopping the event, status
                            // update and connectors that follow.
                            if (!lvInteractionId.startsWith("RN-") ){
                                HandleChatMessages.processCustomerChatTranscript( tenantId, lvProfileId, item, agent, lvAgentEmail );
                            }
                        } catch (Exception e) {
                            LogUtil.logException(e, String.format("%s - Failed to process and send chat transcript for tenantId[%s] chatId[%s] from[%s]", ASYNC_MOD, tenantId, lvInteractionId, lvAgentEmail));
                        }
                    } // chat
                    // email specific processing
                    if (nMediatype == GlobalVars.MEDIA_EMAIL) {
                        LogUtil.logDebug(String.format("%s - Check and send email transcript for tenantId[%s] profileId[%s] interactionId[%s] from[%s]", ASYNC_MOD, tenantId, lvProfileId, lvInteractionId, lvAgentEmail));
                        // Email closes save the transcript with closeAction true and an empty
                        // customer email, under the item's own profile id.
                        processCustomerEmailTranscript(tenantId, lvProfileId, lvInteractionId, lvAgentEmail,  "", true);
                    }
                    if (item != null) {
                        // The group id goes into the event as stored, as in the preview handlers,
                        // while handleEmailServerMessageTerminate maps it through getVCCSkillId.
                        KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, lvDispositionId, lvInteractionId, item.getMediaTypeString(),
                                IDConvertor.getInstance().getVCCUserId(tenantId, agent.getId()),
                                IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId())),
                                item.getGroupId());
                    }
                    LogUtil.logDebug(String.format("%s Updating current status of the agent for tenantId[%s] interactionId[%s] from[%s]", ASYNC_MOD , tenantId, lvInteractionId, lvAgentEmail));
                    // The status refresh comes after removeCount, so it reflects the decremented
                    // count, and before the connectors run.
                    Agents.getInstance().updateCurrentStatusOfAgent(agent);
                    // Chat and email each run their own closed connectors, types 4000 and 3000 run
                    // none, and every other media type runs the social connectors.
                    if (nMediatype == GlobalVars.MEDIA_CHAT) {
                        ConnectorProcessor.processConnectors4ClosedChat(tenantId, agent, lvInteractionId, null);
                    } else if (nMediatype == GlobalVars.MEDIA_EMAIL) {
                        ConnectorProcessor.processConnectors4ClosedEmail(tenantId, agent, lvInteractionId, null);
                    } else if ((item.getMediatype() == 4000) || (item.getMediatype() == 3000)) {
                    } else {
                        ConnectorProcessor.processConnectors4ClosedSocial(tenantId, agent, lvInteractionId, null);
                    }
                } // if close transaction
                else {  // disposition with no close transaction
                    // Without a close only the disposition is broadcast, again unless the message
                    // came from "MW"; counts, transcripts and events are left untouched.
                    if (lvMsgFlowOrigin == null || !lvMsgFlowOrigin.equals("MW")) {
                        HandleAgentsMessages.sendDispositionToAll(tenantId, lvUserId, lvAgentEmail, lvInteractionId, lvDispositionId);
                    }
                }
            } else {
                // The error reply is addressed to lvUserId, which for types 4000 and 3000 is the
                // remapped id rather than the header's userId.
                sendMsgError(tenantId, 10000, MessageTypes.MSG_AGENT_SET_DISPOSITION, lvUserId, lvAgentEmail, false, 0, lvInteractionId);
                return;
            }
        } catch (Exception e) {
            LogUtil.logException(e, String.format("%s handleSetDisposition - Exception in handling message for tenantId[%s] interactionId[%s]: header[%s], body[%s]",
                    ASYNC_MOD, tenantId, lvInteractionId, header.toString(), body.toString()));
        }
    }

    /**
     * Shared by the handlers here: closeAction is false after a new email submit and true when an
     * interaction closes. All work is delegated to TranscriptUtil.saveEmailTranscriptToFile.
     */
    public static void processCustomerEmailTranscript(Long tenantId, Long profileId, String interactionId, String agentEmail, String customerEmail, boolean closeAction) {
        // save to file
        TranscriptUtil.saveEmailTranscriptToFile(tenantId, interactionId, agentEmail, customerEmail, closeAction);
    }


    /**
     * Closes an email interaction on a termination sent by the email server, with no agent
     * involved: userId stays -1. The steps are: find the item, publish an ended event, set the
     * disposition, update the socialitems row, send report data for VCC tenants, and save a
     * "system" transcript for email items. It then publishes exit-queue and dispositioned events,
     * and an unknown item ends the method after a debug log.
     */
    public void handleEmailServerMessageTerminate(JSONObject jo) {
        long dispositionId = -1;
        String interactionId = null;
        Long tenantId = null;
        String fromEmail = null;

        try {
            JSONObject header = JSONUtil.getJSONObject(jo, "header");
            JSONObject body = JSONUtil.getJSONObject(jo, "body");
            tenantId = JSONUtil.getLong(header, "tenantId");
            interactionId = JSONUtil.getString(body, "interactionId");
            fromEmail = JSONUtil.getString(header, "email");
            Long lvDispositionId = JSONUtil.getLong(body, "dispositionId");
            // Only a non-null dispositionId replaces the default, so a body such as
            // {"interactionId":"x"} keeps -1 for the disposition and both events.
            if (lvDispositionId != null) {
                dispositionId = lvDispositionId.longValue() ;
            }
            long userId = -1L;

            // tenantId must be present; calling toString on a null tenant throws, and the catch
            // logs the fields read so far.
            LogUtil.add2Context("TenantId", tenantId.toString());
            LogUtil.logDebug(String.format("handleEmailServerMessageTerminate tenantId[%d] body[%s] ", tenantId, body.toString()));

            Interaction item = InteractionSearch.getItemAlone(tenantId, interactionId, false);
            if ( item == null ) {
                LogUtil.logDebug(String.format("handleEmailServerMessageTerminate tenantId[%d] interactionId[%s] fromEmail[%s] not found", tenantId, interactionId, fromEmail));
                return;
            }
            // The ended event carries the VCC user id mapped from -1, since no agent took part.
            KafkaEventGenerator.getInstance().sendInteractionEndedEvent(tenantId, interactionId, item.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCUserId(tenantId, userId),
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId())),
                    IDConvertor.getInstance().getVCCSkillId(tenantId, item.getGroupId()));
            DispositionHandler.setDisposition(tenantId, interactionId, dispositionId, 1);
            // Runs after the disposition is set; its own failures are logged inside it and do not
            // stop the report and events below.
            updateSI4Termination(tenantId, interactionId);
            // if its vcc, send data for report
            if ( MessagingProxy.getInstance().tenantIsVCC(tenantId) ) {
                // The report input has an empty To address and bNewEmail false, and it is handed
                // to ACServiceHelper.executeVccRpt together with the data manager instance.
                Input4VccReportData rptData = new Input4VccReportData();
                rptData.tenantName = Tenants.getTenantName(tenantId);
                rptData.tenantId = tenantId;
                rptData.itemId = interactionId;
                rptData.toEmail = "";
                rptData.bNewEmail = false;
                ACServiceHelper.executeVccRpt( Five9DataManager.getInstance(), rptData);
            }
            if (item.getMediatype() == GlobalVars.MEDIA_EMAIL) {
                // Saved with profile id -1, agent email "system", an empty customer email and
                // closeAction true.
                processCustomerEmailTranscript(tenantId, -1L, interactionId, "system",  "", true);
            }

            KafkaEventGenerator.getInstance().sendInteractionExitQueueEvent(tenantId,  item.getId(), item.getMediaTypeString(),
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId())),
                    IDConvertor.getInstance().getVCCSkillId(tenantId, item.getGroupId()));

            // This dispositioned event has a null user id and maps the group through
            // getVCCSkillId, unlike the agent-driven disposition paths.
            KafkaEventGenerator.getInstance().sendInteractionDispositionedEvent(tenantId, dispositionId, interactionId,  item.getMediaTypeString(),
                    null,
                    IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(item.getSCCProfileId())),
                    IDConvertor.getInstance().getVCCSkillId(tenantId, item.getGroupId()));

            LogUtil.logDebug(String.format("handleEmailServerMessageTerminate Email message terminate completed for tenantId[%d] interactionId[%s] fromEmail[%s] dispositionId[%d]", tenantId, interactionId, fromEmail, dispositionId));

        } catch (Exception e) {
            LogUtil.logException(e, String.format("handleEmailServerMessageTerminate EXCEPTION in handing tenantId[%d] interactionId[%s] fromEmail[%s] dispositionId[%d]", tenantId, interactionId, fromEmail, dispositionId));
        }
    }

    /**
     * Stamps resDate on the tenant's socialitems row for itemId with the current epoch seconds. It
     * returns false when no connection is available, when no row was updated (for example an
     * unknown itemId) or on an exception, and true otherwise. Once a connection is obtained it is
     * disconnected in finally on every path.
     */
    public boolean updateEmailSocialItems(Long tenantId, String itemId) {
        LogUtil.logDebug(String.format("HandleChatMessages.updateChatSocialItems" ));
        ODBCAccess oDBCAccess = OdbcAccessUtil.getSccOdbcAccess(tenantId, true);
        if (oDBCAccess == null) {
            return false;
        }

        try {
            final String sql = "UPDATE socialitems SET resDate = ? WHERE tenantId = ? AND id = ?";
            oDBCAccess.CreatePrepareStatement(sql);
            int nIndex = 0;
            // Placeholders are bound with a pre-incremented index starting at 1, so the binding
            // order must match the ? order in the SQL: resDate, tenantId, id.
            oDBCAccess.SetField(++nIndex, Long.valueOf(System.currentTimeMillis() / 1000));
            oDBCAccess.SetField(++nIndex, tenantId);
            oDBCAccess.SetField(++nIndex, itemId);
            int iRc = oDBCAccess.InsertUpdate();
            if (iRc <= 0) {
                return false;
            }
        } catch (Exception e) {
            LogUtil.logException(e, String.format("HandleChatMessages.updateChatSocialItems - EXCEPTION in updating socialitems"));
            return false;
        } finally {
            oDBCAccess.Disconnect();
        }
        return true;
    }

    /**
     * Re-queues a raw message for asynchronous handling; null, empty and whitespace-only strings
     * such as "  " are ignored. getBytes encodes with the platform default charset.
     */
    public void handleTransitionMessage(String msg) {
        if(msg!=null && msg.trim().length()>0)
            Messaging.getInstance().addToAsyncQueue(msg.getBytes());
    }

    /**
     * Checks presence only: true when header and body are non-null, header has tenantId, userId
     * and email, and body has toAddresses and profileId. Values are not type-checked, so
     * "profileId":"abc" passes here and fails later when parsed; both email handlers call it.
     */
    private boolean validateJSONMsg (JSONObject header, JSONObject body) {
        if ( header == null || body == null) {
            return false;
        }
        if ( !header.has("tenantId") || !header.has("userId") || !header.has("email")) {
            return false;
        }
        if ( !body.has("toAddresses") || !body.has("profileId")) {
            return false;
        }

        return true;
    }

    /**
     * Sets workedById to -5000 and assignedTime to -1 on the tenant's socialitems row for the
     * interaction. The update count is not checked and exceptions are only logged, so a missing
     * row or a failure does not stop the caller; the connection is disconnected in finally.
     */
    private void updateSI4Termination(long tenantId, String interactionId) {
        ODBCAccess oDBCAccess = OdbcAccessUtil.getSccOdbcAccess(tenantId, true);
        if (oDBCAccess == null) { return; }
        try {
            String sqlString = "UPDATE socialitems SET workedById=-5000, assignedTime=-1 " +
                    "where tenantId=? AND id=?";
            oDBCAccess.CreatePrepareStatement(sqlString);
            int nIndex = 0;
            oDBCAccess.SetField(++nIndex, Long.valueOf(tenantId));
            oDBCAccess.SetField(++nIndex, interactionId);
            oDBCAccess.InsertUpdate();
        }catch (Exception e) {
            LogUtil.logException(e, String.format("Exception in updating workedById for tenantId[%d] interactionId[%s]", tenantId, interactionId));
        } finally {
            oDBCAccess.Disconnect();
        }

    }

}
