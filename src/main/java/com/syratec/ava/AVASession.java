/*
 * Holds the state of one automated chat session and answers each incoming chat message by matching
 * keywords in its text. replyToCurrentMessage reads the message set by setCurrentChatMessage and
 * picks one branch of a keyword chain. It sends one or more answers back through
 * HandleChatMessages, reusing that same message object as the reply. A tenant given as
 * tenant:{name} and an agent given as agent:{name} are remembered in lastTenant and lastUser for
 * later commands, so a tenant must be named before the tenant and agent checks can run.
 */
package com.syratec.ava;

import com.syratec.ac.util.LogUtil;

import org.renbelio.im.Agent;
import org.renbelio.im.ChatMessage;
import org.renbelio.im.HandleAgentsMessages;
import org.renbelio.im.HandleChatMessages;
import org.renbelio.im.MessageTypes;

public class AVASession {
    private String id;
    private String customerName;
    private ChatMessage lastQuestion;
    private String answer;
    /**
     * Start empty, not null, so the isEmpty checks in replyToCurrentMessage can tell that no
     * tenant or agent has been named yet in this session.
     */
    private String lastTenant = "";
    private String lastUser   = "";
    /**
     * Set by replyToCurrentMessage to the incoming message itself; sendMessage and the final send
     * both overwrite its content and send it back.
     */
    private ChatMessage chatReply = null;
    private ChatMessage currentChatMessage;

    long tenantId;
    long profileId;
    /**
     * Set only by acceptChat; until then it keeps Java's default of 0, and every reply is sent
     * with this value.
     */
    long AVAUserId;

    public AVASession(String sessionId, long AVATenantId, long AVAProfileId) {
        id = sessionId;
        tenantId = AVATenantId;
        profileId = AVAProfileId;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public void setCustomerName(String name)
    {
        this.customerName = name;
    }

    public ChatMessage getLastQuestion()
    {
        return lastQuestion;
    }

    public void setLastQuestion(ChatMessage question)
    {
        this.lastQuestion = question;
    }

    public String getAnswer()
    {
        return answer;
    }

    public void setAnswer(String answer)
    {
        this.answer = answer;
    }

    public String getLastUser()
    {
        return lastUser;
    }

    public void setLastUser(String lastUser)
    {
        this.lastUser = lastUser;
    }

    public ChatMessage getCurrentChatMessage()
    {
        return currentChatMessage;
    }

    public void setCurrentChatMessage(ChatMessage chatMsg)
    {
        this.currentChatMessage = chatMsg;
    }

    /**
     * Any exception is logged and swallowed, so one failed send does not stop the later sends of a
     * multi-line answer.
     */
    public void sendMessage(String answer)
    {
        try {
            chatReply.updateContent(answer);
            HandleChatMessages.sendChatMessageToClient(tenantId, id, chatReply,
                    MessageTypes.MSG_CHAT_AGENT_MESSAGE, AVAUserId);

        } catch (Exception ex) {
            LogUtil.logException(ex, "AVASession::sendMessage() - Exception: " + ex.getMessage());
        }
    }

    /**
     * Takes only the first branch whose keyword the text contains, so order matters: a message
     * holding both "info" and "tenant:" takes the info branch. String.contains makes matching
     * case-sensitive and finds keywords anywhere in the text. Branches that send several lines
     * call sendMessage for each and return early, while the single-answer branches fall through to
     * the send at the end.
     */
    public void replyToCurrentMessage()
    {
        AVAUtils autils = new AVAUtils();

        // The incoming message object itself becomes the reply, so after this call
        // currentChatMessage holds the last answer sent rather than the question.
        chatReply = currentChatMessage;
        answer = "";

        if (chatReply == null) {
            LogUtil.logDebug("chat is null");
            return;
        }

        String txt = chatReply.getContent();

        // Simple way of filtering questions.
        if (txt.contains("hello!") || txt.contains("hi!") || txt.contains("hola!"))
        {
            answer = " How can I help you today? ";
            sendMessage(answer);

            answer = "  I'm a beta for now, so I can only reply to questions like 'Please give me some info', 'zookeeper' or 'activelogins'";
            sendMessage(answer);
            answer = "  You can type help! if you want to see the list of commands ";
            sendMessage(answer);

            return;
        }
        else if (txt.contains("thanks!") || txt.contains("bye!")) {
            answer = "Thank you!!";
        }
        else if (txt.contains("info")) {
             answer = " Please give me the tenant I should check as tenant:{tenant_name}";
        }
        else if (txt.contains("activelogins")) {
            // Needs a tenant remembered from an earlier tenant: message; otherwise it asks for
            // one.
            if (lastTenant.isEmpty())
                answer = " Please give me the tenant I should check";
            else
                answer = autils.getActiveLogins(lastTenant);
        }
        else if (txt.contains("help!"))
        {
            answer = "This is what I can do for now:";
            sendMessage(answer);
            answer = " - info";
            sendMessage(answer);
            answer = " - activelogins";
            sendMessage(answer);
            answer = " - zookeeper";
            sendMessage(answer);
            answer = " - check tenant!";
            sendMessage(answer);
            answer = " - check agent!";
            sendMessage(answer);
            return;
        }
        else if (txt.contains("zookeeper")) {
            if (lastTenant.isEmpty())
                answer = " Please give me the tenant I should check as tenant:{tenant_name}";
            else
                answer = autils.getTenantZK(lastTenant);
        }
        else if (txt.contains("tenant:")) {
            // Takes everything after the last colon, so "tenant:acme" gives "acme"; the name is
            // stored in lastTenant only after both lookups return.
            String tname = txt.substring(txt.toString().lastIndexOf(':')+1);
            String info = autils.getTenantInformation(tname);
            answer = info + " :: ZK " + autils.getTenantZK(tname);
            lastTenant = tname;
        }
        else if (txt.contains("agent:")) {
            String agent = txt.substring(txt.toString().lastIndexOf(':')+1);
            if (lastTenant.isEmpty()) {
                answer = " Please give me the tenant I should check as tenant:{tenant_name}";
                sendMessage(answer);
                return;
            }
            answer = autils.getAgentInfo(lastTenant, agent);
            lastUser = agent;
        }
        else if (txt.contains("check agent!")) {
            // Needs both an agent and a tenant remembered, and asks for the agent first, then the
            // tenant.
            if (lastUser.isEmpty()) {
                answer = " Please give me the agent I should check as agent:{agent_email}";
                sendMessage(answer);
            } else if (lastTenant.isEmpty()) {
                answer = " Please give me the tenant I should check as tenant:{tenant_name}";
                sendMessage(answer);
            } else {
                // Each label is sent as its own message, followed by the value it introduces.
                answer = autils.getAgentLogedIn(lastTenant, lastUser);
                sendMessage(answer);
                answer = "Distribution mode:";
                sendMessage(answer);
                answer = autils.getDistributionMode(lastTenant, lastUser);
                sendMessage(answer);
                answer = "Max Number of interactions:";
                sendMessage(answer);
                answer = autils.getMaxInteractions(lastTenant, lastUser);
                sendMessage(answer);
                answer = "Interactions count:";
                sendMessage(answer);
                answer = autils.getInteractionsCount(lastTenant, lastUser);
                sendMessage(answer);
            }
            return;
        }
        else if (txt.contains("check tenant!")) {
            if (lastTenant.isEmpty()) {
                answer = " Please give me the tenant I should check as tenant:{tenant_name}";
                sendMessage(answer);
            } else {
                answer = autils.getTenantInformation(lastTenant);
                sendMessage(answer);
                answer = "The profiles and groups you have for EMAIL are:";
                sendMessage(answer);
                answer = autils.checkEmailProfiles(lastTenant);
                sendMessage(answer);
                answer = "The emails you are getting are from the groups:";
                sendMessage(answer);
                answer = autils.getLastEmails(lastTenant);
                sendMessage(answer);
                answer = "The chats you are getting are from the groups:";
                sendMessage(answer);
                answer = autils.getLastChats(lastTenant);
                sendMessage(answer);
                answer = "Based on those grous, the profiles you have configured are:";
                sendMessage(answer);
                answer = autils.checkChatProfiles(lastTenant);
                sendMessage(answer);
             }
            return;
        }
        else {
                answer = " Sorry I did not understand your question, please type help! if you need some help";
        }

        // Unlike sendMessage, this send has no try block, so an exception here reaches the caller.
        chatReply.updateContent(answer);
        HandleChatMessages.sendChatMessageToClient(tenantId, id, chatReply,
                MessageTypes.MSG_CHAT_AGENT_MESSAGE, AVAUserId);
    }

    /**
     * Records the agent's id for later replies before telling the client the chat was accepted;
     * the tenant and profile passed in are used here instead of the fields.
     */
    public void acceptChat(Long tenantId, Long profileId, String sessionId, Agent AVAAgent)
    {
        AVAUserId = AVAAgent.getId();
        HandleAgentsMessages.sendChatAcceptToChatClient(tenantId, profileId, sessionId, AVAAgent);
    }

    public void terminate(Agent AVAAgent)
    {
        HandleAgentsMessages.sendChatTerminateToChatClient(tenantId, profileId,
                id, AVAAgent, 2);
    }

}
