/*
 * Keeps one shared thread that starts and stops per-tenant message subscriptions, sends outbound
 * tenant messages and prunes stale chat first-response entries. startListeningToQueue subscribes
 * two inbound topics per tenant, each with its own listener queue. It records those queues and the
 * second subscription id in maps keyed by tenant id, registers the tenant with WallboardThread and
 * caches its Tenant. stopListeningToQueue undoes those steps for the same tenant. run repeats a
 * prune pass every 30 minutes until cleanUpServices clears alive.
 */
package org.renbelio.im;

import com.syratec.ac.chat.ChatFirstResponseInfo;
import com.syratec.ac.chat.RefreshPolicy;
import com.syratec.ac.service.ACServiceHelper;
import com.syratec.ac.service.ListenerType;
import com.syratec.ac.service.MessageServiceHelper;
import com.syratec.ac.service.QueueListener;
import com.syratec.ac.service.type.InBoundMessage;
import com.syratec.ac.service.type.OutBoundMessage;
import com.syratec.ac.util.LogUtil;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.core.pojos.MessageBean;

public final class Messaging extends Thread {
    /**
     * Outbound prefix: sendACDMessage appends the tenant id, so tenant 42 publishes to this prefix
     * followed by 42.
     */
    public static String ACD_MESSAGES = "five9.ACDRequests_";
    /**
     * Inbound prefixes differ in their last character (underscore versus dot), so each tenant gets
     * two separate topics.
     */
    private String AGENT_MESSAGES = "five9.AgentRequests_";
    private String AGENT_WEB_MESSAGES = "five9.AgentRequests.";

    /**
     * Holds the listener of the first subscription; its presence for a tenant is what
     * startListeningToQueue checks to treat the tenant as already subscribed.
     */
    private Map<Long, LinkedBlockingQueue<MessageBean>> acdQueues;
    private Map<Long, LinkedBlockingQueue<MessageBean>> webAgentMessages;
    /**
     * Needed because stopListeningToQueue gets only the first subscription id from its caller.
     */
    private Map<Long, String> webAgentSubscribeIds;
    /**
     * Tenant cache; addToAsyncQueue drops data while it is empty.
     */
    private Map<Long, Tenant> mapOfTenants;

    private LinkedBlockingQueue<MessageBean> asyncQueue;

    private RefreshPolicy refreshPolicy = null;

    /**
     * Volatile because cleanUpServices writes it from another thread while run reads it.
     */
    private volatile boolean alive;
 
    /**
     * The holder class is loaded on the first getInstance call, which gives lazy, thread-safe
     * creation of the instance.
     */
    private static class SingletonHolder {
        public static final Messaging INSTANCE = new Messaging();
    }

    public static Messaging getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Messaging()  {
        setName("AC_GC");
        acdQueues = new ConcurrentHashMap<Long, LinkedBlockingQueue<MessageBean>>();
        webAgentMessages = new ConcurrentHashMap<Long, LinkedBlockingQueue<MessageBean>>();
        webAgentSubscribeIds = new ConcurrentHashMap<Long, String>();
        mapOfTenants = new ConcurrentHashMap<Long, Tenant>();
        // Tenant id -1L marks this queue as shared, not bound to any tenant.
        asyncQueue = ACServiceHelper.newQueueInstance(-1L, ListenerType.ASYNC);

        refreshPolicy = new RefreshPolicy();

        alive = true;
    }

    /**
     * Always reloads and overwrites the cache entry; a null load leaves any existing entry in
     * place.
     */
    private void AddTenant(Long tenantId) {
        Tenant tenant = Tenants.loadTenant(tenantId);
        if (tenant != null) {
            mapOfTenants.put(tenantId, tenant);
        }
    }

    /**
     * Cache first, then load on a miss; null loads are not cached, so an unknown tenant triggers a
     * load on every call.
     */
    public Tenant getTenant(Long tenantId) {
        Tenant tenant = mapOfTenants.get(tenantId);
        if (tenant != null) {
            return tenant;
        }

        tenant = Tenants.loadTenant(tenantId);
        if (tenant != null) {
            mapOfTenants.put(tenantId, tenant);
            return tenant;
        }

        return null;
    }

    /**
     * Steps run in order inside one try, so an exception from any step skips the ones after it and
     * is only logged.
     */
    public void stopListeningToQueue(Long tenantId, String subscribeId) {
        try {
            LogUtil.logDebug(String.format("Messaging::STOP receving messages for tenantId[%s] [%s]", tenantId.toString(), subscribeId));
            acdQueues.remove(tenantId);
            webAgentMessages.remove(tenantId);
            WallboardThread.getInstance().removeTenant(tenantId);
        
            MessageServiceHelper.stopSubscribe(subscribeId);

            // The web agent subscription is stopped by its own id, kept in webAgentSubscribeIds from
            // startListeningToQueue; that map entry itself is not removed here.
            String webAgentSubscribeId = webAgentSubscribeIds.get(tenantId);
            if (webAgentSubscribeId != null) {
                MessageServiceHelper.stopSubscribe(webAgentSubscribeId);
            }
        } catch (Exception e) {
            LogUtil.logException(e, String.format("stopListeningToQueue::EXCEPTION for tenantId[%s] [%s]", tenantId.toString(), subscribeId));
        }
    }

    /**
     * Returns the first subscription id, or null when the tenant already has an ACD queue or setup
     * fails. The wallboard registration happens before that check, so it runs on every call.
     */
    public String startListeningToQueue(Long tenantId) {
        String subscribeId = null;
        try {
            LogUtil.logDebug(String.format("Messaging::START receving messages for tenantId[%s]", tenantId));
            WallboardThread.getInstance().addTenant(tenantId);

            LinkedBlockingQueue<MessageBean> queue = acdQueues.get(tenantId);
            if (queue != null) return null;

            QueueListener listener = ACServiceHelper.newQueueInstance(tenantId, ListenerType.ACD);
            String topic = AGENT_MESSAGES + tenantId;

            subscribeId = MessageServiceHelper.basicSubscribe(new InBoundMessage(tenantId.toString(), topic, listener));
            // Stored only after basicSubscribe returned, so a failed subscribe leaves no marker
            // and a later call can retry.
            acdQueues.put(tenantId, listener);

            LogUtil.logDebug(String.format("Messaging:: published tenant for receving messages [%s]", topic));

            topic = AGENT_WEB_MESSAGES + tenantId;
            listener = ACServiceHelper.newQueueInstance(tenantId, ListenerType.WEBAGENT);

            String webAgentSubscribeId = MessageServiceHelper.basicSubscribe(new InBoundMessage(tenantId.toString(), topic, listener));
            webAgentMessages.put(tenantId, listener);
            LogUtil.logDebug(String.format("Messaging:: published tenant for receving FREEDOM Agent messages [%s]", topic));
            webAgentSubscribeIds.put(tenantId, webAgentSubscribeId);
            AddTenant(tenantId);
            return subscribeId;
        } catch (Exception e) {
            LogUtil.logException(e, String.format("startListeningToQueue::EXCEPTION for tenantId[%s]", tenantId));            
            // Rolls back only when the first subscription succeeded; stopListeningToQueue also
            // clears both maps and the wallboard entry.
            if (subscribeId != null) {
                stopListeningToQueue(tenantId, subscribeId);
            }
        }

        return null;
    }

    /**
     * A null message is dropped, and send failures are logged, not thrown.
     */
    public void sendACDMessage(Long tenantId, String message) {
        if (message == null) return;

        try {
            MessageServiceHelper.basicSend(new OutBoundMessage(tenantId.toString(), "", ACD_MESSAGES + tenantId, message));
        } catch (Exception e) {
            LogUtil.logException(e, "sendACDMessage::Sending message EXCEPTION");
        }
    }

    public void sendRightNowAssignAgentMessage(Long tenantId, String message) {
        if (message == null) return;

        try {
            MessageServiceHelper.basicSend(new OutBoundMessage(tenantId.toString(), "", "five9.RN_CHATSERVER_90." + tenantId, message));
        } catch (Exception e) {
            LogUtil.logException(e, "sendRightNowAssignAgentMessage::Sending message EXCEPTION");
        }
    }

    /**
     * Clearing alive ends run only once its current sleep finishes, up to 30 minutes later,
     * because the thread is not interrupted here.
     */
    public void cleanUpServices() {
        try {
            alive = false;
            ACServiceHelper.cleanUp();
        } catch (Exception e) {
            LogUtil.logException(e, "Execption in cleaning services upon shutting down AgentConsole:");
        }
    }
 
    /**
     * Data is dropped until at least one tenant is cached, and also when it is null or empty.
     */
    public void addToAsyncQueue(byte[] data) {
        if (mapOfTenants.size() <= 0) return;
        if (data == null || data.length == 0) return;
        asyncQueue.add(new MessageBean(-1L, data));
    }

    /**
     * Goes to the tenant's web agent queue; data for a tenant with no such queue is silently
     * dropped.
     */
    public void sendBackToTenantQueue(Long tenantId, byte[] data) {
        if (data == null || data.length == 0) return;

        LinkedBlockingQueue<MessageBean> queue = webAgentMessages.get(tenantId);
        if (queue != null) {
            ACServiceHelper.addMsgToQueue(queue, new MessageBean(-1L, data));
        }
    }

    @Override
    public void run() {
        // Prunes before sleeping, so the first pass runs at start. An interrupt is logged and the
        // loop goes on, since only alive ends it.
        while(alive){
            refreshChatFRInfo(System.currentTimeMillis());

            try {
                Thread.sleep(30*60*1000); /* sleep for 30 minutes*/
            } catch (InterruptedException ie) {
                LogUtil.logException(ie, "Messaging instance gets interrupted while in sleep mode.");
            }
	    }
    }

    /**
     * Runs only when RefreshPolicy allows it, and returns early on a null or empty list.
     */
    private void refreshChatFRInfo(long now){
	    if (refreshPolicy.isTimeToRefreshFR(now)) {
	        Map<?, ChatFirstResponseInfo> map = ChatSessionsManager.getInstance().getFirstResponseList();
	        if (map == null || map.size() == 0) return;

	        LogUtil.logDebug("Performing agentconsole cleanup for chat FirstResponse list...");
            Collection<ChatFirstResponseInfo> c = map.values();
            for (ChatFirstResponseInfo info : c) {
		        // Entries older than 30 minutes (1,800,000 ms) are removed: TS 1,000,000 with now
		        // 2,900,000 gives 2,800,000 < 2,900,000, so that entry goes.
		        if (now > info.getTS() + 30*60*1000) {
                    map.remove(info.getChatId());
		        }
	        }
	    }
    }
}
