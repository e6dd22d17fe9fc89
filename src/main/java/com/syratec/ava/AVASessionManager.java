/*
 * Keeps one AVASession per chat session id and routes session events to it. addAVASession creates
 * the session if needed and accepts the chat, newQuestionFromClient stores the message and
 * triggers the reply, and terminate ends the chat and forgets the session. The tenant id, profile
 * id and agent are loaded once in the constructor and shared by all sessions, and getInstance
 * lazily creates one shared manager.
 */
package com.syratec.ava;

import java.util.HashMap;
import java.util.Map;

import org.renbelio.im.Agent;
import org.renbelio.im.Agents;
import org.renbelio.im.ChatMessage;
import org.renbelio.im.Profiles;
import org.renbelio.im.Tenants;

public class AVASessionManager {

    private Map<String, AVASession> AVASessions = new HashMap<>();

    Long AVATenantId = 0L;
    Long AVAProfileId = 0L;
    Agent AVAAgent = null;


    private static AVASessionManager cInstance = null;


    public static AVASessionManager getInstance() {
        if (cInstance == null)
            cInstance = new AVASessionManager();
        return cInstance;
    }

    public AVASessionManager()
    {
        AVATenantId = Tenants.getAVATenantId();
        AVAProfileId = Profiles.getAVAProfileId();

        AVAAgent = Agents.getInstance().loadAVAAgent(AVATenantId);

    }

    public void addAVASession(String sessionId)
    {
        // With no agent loaded nothing is created, so isAVAChat stays false for this id.
        if (AVAAgent == null)
            return;

        AVASession avaSession;

        avaSession = AVASessions.get(sessionId);
        if (avaSession == null) {
            avaSession = new AVASession(sessionId, AVATenantId, AVAProfileId);

            AVASessions.put(sessionId, avaSession);
        }

        avaSession.acceptChat(AVATenantId, AVAProfileId, sessionId, AVAAgent);
    }

    public boolean isAVAChat(String sessionId)
    {
        return AVASessions.get(sessionId) != null;
    }

    public void newQuestionFromClient(String sessionId, ChatMessage chatMsg)
    {
        AVASession avaSession;

        avaSession = AVASessions.get(sessionId);
        // A question for an unknown id creates a session without accepting the chat, so acceptChat
        // never sets that session's agent id.
        if (avaSession == null) {
            avaSession = new AVASession(sessionId, AVATenantId, AVAProfileId);
            AVASessions.put(sessionId, avaSession);
        }

        avaSession.setCurrentChatMessage(chatMsg);
        avaSession.replyToCurrentMessage();

    }
    public void terminate(String sessionId) {
        AVASession avaSession;

        avaSession = AVASessions.get(sessionId);
        if (avaSession != null) {
            avaSession.terminate(AVAAgent);
            AVASessions.remove(sessionId);
        }
    }
}
