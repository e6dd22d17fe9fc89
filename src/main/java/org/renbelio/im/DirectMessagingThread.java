/*
 * Every 30 seconds, loads each registered user's private messages and expired notifications and
 * pushes each non-empty batch to the agent as a JSON message through HandleAgentsMessages. Users
 * are kept in a concurrent map keyed by user id, so addUser and removeUser can be called from
 * other threads while run iterates.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.sococare.data.UserNotificationManager;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectMessagingThread extends Thread {

    private volatile boolean alive = true;
    private static DirectMessagingThread cInstance = null;

    /**
     * run polls this queue with a 30-second timeout and discards the result, so an element placed
     * here ends the wait early.
     */
    private BlockingQueue<Long> waitQueue = new LinkedBlockingQueue<Long>();

    private Map<Long, DirectMessagingUser> mapOfActiveUsers;

    public static DirectMessagingThread getInstance() {
        if (cInstance == null) {
            cInstance = new DirectMessagingThread();
        }

        return cInstance;
    }

    DirectMessagingThread() {
        mapOfActiveUsers = new ConcurrentHashMap<Long, DirectMessagingUser>();
        alive = true;
    }

    /**
     * A second call with the same userId replaces the earlier entry.
     */
    public void addUser(Long tenantId, Long userId, String userName, String longName) {
        LogUtil.logDebug(String.format("DirectMessaging Thread Adding user [%s]", userName));
        DirectMessagingUser lu = new DirectMessagingUser(tenantId, userId, userName, longName);
        mapOfActiveUsers.put(userId, lu);
    }

    /**
     * Removes by userId; userName is not used.
     */
    public void removeUser(Long userId, String userName) {
        mapOfActiveUsers.remove(userId);
    }

    @Override
    public void run() {
        LogUtil.logDebug("DirectMessaging Thread Started...");

        while (alive) {
            try {
                waitQueue.poll(30L, TimeUnit.SECONDS);
                // The catch sits outside this loop, so an exception for one user skips the
                // remaining users until the next pass.
                for (Map.Entry<Long, DirectMessagingUser> entry : mapOfActiveUsers.entrySet()) {
                    LogUtil.logDebug(String.format("DirectMessaging Load message for [%s]", entry.getValue().userEmail));
                    JSONArray msgs =  entry.getValue().loadMessages();
                    if (msgs != null && msgs.length() > 0) {
                        sendDirectMessageToAgent(entry.getValue().getTenantId(), entry.getValue().getUserEmail(), entry.getKey(), msgs);
                    }

                    JSONArray notifications = UserNotificationManager.getListOfExpiredNotification(entry.getValue().getTenantId(), entry.getValue().getUserId());
                    if (notifications != null && notifications.length() > 0) {
                        sendNotificationsToAgent(entry.getValue().getTenantId(), entry.getValue().getUserEmail(), entry.getKey(), notifications);
                    }
                }
            } catch (Exception ex) {
                LogUtil.logException(ex, "EXCEPTION::DirectMessaging THREAD");
            }
        }

        LogUtil.logDebug("DirectMessaging Ended...");
    }

    /**
     * Wraps the array under "notifications" with status 1. agentName is used only for logging, and
     * failures are logged, not thrown.
     */
    public static void sendNotificationsToAgent(Long tenantId, String agentName, Long userId, JSONArray arr) {
        LogUtil.logDebug(String.format("sendNotificationsToAgent [%s]", agentName));
        try {
            JSONObject resp = new JSONObject();
            resp.put("msgType", MessageTypes.MSG_AGENT_EXPIRED_NOTIFICATIONS);
            resp.put("status", 1);
            resp.put("notifications", arr);

            HandleAgentsMessages.sendMessageToAgent(tenantId, userId, resp.toString());
        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION::sendNotificationsToAgent");
        }
    }

    /**
     * Works like sendNotificationsToAgent, but the array goes under "messages" and no status field
     * is set.
     */
    public static void sendDirectMessageToAgent(Long tenantId, String agentName, Long userId, JSONArray arr) {
        LogUtil.logDebug(String.format("sendDirectMessageToAgent [%s]", agentName));
        try {
            JSONObject resp = new JSONObject();
            resp.put("msgType", MessageTypes.MSG_PRIVATE_MESSAGES);
            resp.put("messages", arr);

            HandleAgentsMessages.sendMessageToAgent(tenantId, userId, resp.toString());
        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION::sendDirectMessageToAgent");
        }
    }
}
