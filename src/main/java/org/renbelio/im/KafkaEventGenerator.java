/*
 * Builds protobuf event envelopes for steps in an interaction's life and for changes to an agent's
 * ready channels, and hands them to a MessagePublisherManager. Each public send method first
 * checks a per-tenant enable flag that FdsEnabledConfiguration caches for 15 minutes, then fills a
 * typed event body and passes it to one of the two buildMessage overloads. These overloads add a
 * header with host name, data center, organisation id, a random event id and a timestamp, and wrap
 * the body in a protobuf Any. send then publishes the envelope under the interaction id or agent
 * id as key. Failures inside the build and send steps are logged and not rethrown to callers.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.syratec.contact.AuthorManagerEx;
import com.syratec.event.agent.AgentEventType;
import com.syratec.event.agent.AgentStateEvent;
import com.syratec.event.channel.Channel;
import com.syratec.event.envelope.F9Subsystem;
import com.syratec.event.envelope.Five9Event;
import com.syratec.event.envelope.Five9EventHeader;
import com.syratec.event.interaction.InteractionEvent;
import com.google.protobuf.Any;
import com.sococare.authorManager.Author;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * getInstance returns one shared instance whose publisher and flag cache serve every send method.
 */
public class KafkaEventGenerator {
    /**
     * Fifteen minutes in milliseconds (900,000); a cached enable flag older than this is loaded
     * again.
     */
    private static final long FDS_SETTINGS_EXPIRY_TIME = TimeUnit.MINUTES.toMillis(15L);
    /**
     * Resolved once when the instance is created and reused in every event header.
     */
    private String hostName = getHostName();
    private MessagePublisherManager publisherManager;
    private FdsEnabledConfiguration fdsEnabledConfig = new FdsEnabledConfiguration();
    /**
     * Position of the bit tested in the tenant's loaded flags to decide whether events are sent at
     * all.
     */
    public static final int DATASERVICES_ENABLED_FLAG = 58;
    private static final String UNKNOWN_HOST = "UNKNOWN_HOST";

    /**
     * Each construction creates its own publisher manager, so direct construction gives a
     * publisher separate from the shared instance's.
     */
    public KafkaEventGenerator() {
        LogUtil.logDebug("KafkaEventGenerator::KafkaEventGenerator loading.... ");
        this.publisherManager = new MessagePublisherManager();
    }

    /**
     * Every public send method returns early when this is false; the value comes from the
     * 15-minute cache.
     */
    private Boolean isDataServiceEnabled(long tenantId) {
        return fdsEnabledConfig.getFdsFlagBySccId(tenantId);
    }

    /**
     * With an author, contact details come from the contact that AuthorManagerEx returns, or from
     * the author itself when that lookup gives null; with no author, an empty Created body is
     * sent.
     */
    public void sendInteractionCreatedEvent(Long tenantId, String interactionId, String channel, Long campaignId, Long skillId, Author author) {
        if (!isDataServiceEnabled(tenantId)) return;
        InteractionEvent.Builder builder = null;
        try {
            if (author != null) {
                Author vccContact = AuthorManagerEx.getInstance().getVCCContact(tenantId, author.getId(), author.getVccContactId());
                if(vccContact == null) vccContact = author;
                Map mapOfFields = vccContact.getMapOfFields();
                InteractionEvent.Created created = InteractionEvent.Created.newBuilder()
                    .setContactId(vccContact.getVccContactId())
                    .setCustomerName((String) mapOfFields.get("first_name") + " " + (String) mapOfFields.get("last_name"))
                    .setCustomerEmail(mapOfFields.get("email") != null ? (String) mapOfFields.get("email") : "")
                    .build();
                builder = InteractionEvent.newBuilder().setCreated(created);
            } else {
                InteractionEvent.Created created = InteractionEvent.Created.newBuilder().build();
                builder = InteractionEvent.newBuilder().setCreated(created);
            }

        } catch (Exception e) {
            LogUtil.logException(e, "KafkaEventGenerator:: sendInteractionCreatedEvent - Exception");
        }
        // builder is still null when the contact block threw, so in that case nothing is built or
        // sent.
        if (builder != null) {
            // buildMessage returns null when the channel or header data cannot be resolved, and
            // the null check then drops the event.
            Five9Event message = buildMessage(builder, campaignId, interactionId, channel, tenantId);
            if (message != null) {
                try {
                    LogUtil.logDebug("KafkaEventGenerator::sendInteractionCreatedEvent message");
                    // send wraps publishing failures in DataServicesEventException, which is only
                    // logged here.
                    send(tenantId, interactionId, message);
                } catch (Exception e) {
                    LogUtil.logException(e, "KafkaEventGenerator:: sendInteractionCreatedEvent - Exception");
                }
            }
        }
    }

    public void sendInteractionAssignedEvent(Long tenantId, Boolean isAcd, String interactionId, String channel, Long agentId, Long campaignId, Long skillId) {
        if (!isDataServiceEnabled(tenantId)) return;
        // isAcd selects ACD mode when true and CHERRY_PICK when false.
        InteractionEvent.AssignedToAgent assignedToAgent = InteractionEvent.AssignedToAgent.newBuilder()
            .setMode(isAcd ? InteractionEvent.AcdMode.ACD : InteractionEvent.AcdMode.CHERRY_PICK)
            .setSkillId(skillId)
            .setAgentId(agentId)
            .build();
        // Every interaction send method repeats this pattern: the typed body, then buildMessage,
        // then send with the interaction id as key.
        Five9Event message = buildMessage(InteractionEvent.newBuilder().setAssignedToAgent(assignedToAgent), campaignId, interactionId, channel, tenantId);
        if (message != null) {
            try {
                LogUtil.logDebug("KafkaEventGenerator::sendInteractionAssignedEvent message");
                send(tenantId, interactionId, message);
            } catch (Exception e) {
                LogUtil.logException(e, "KafkaEventGenerator:: sendInteractionAssignedEvent - Exception");
            }
        }
    }

    public void sendInteractionFirstResponseEvent(Long tenantId, String interactionId, String channel, Long agentId, Long campaignId, Long skillId) {
        LogUtil.logDebug("KafkaEventGenerator::sendInteractionFirstResponseEvent() interactionId: " + interactionId);

        if (!isDataServiceEnabled(tenantId)) return;
        InteractionEvent.FirstResponse firstResponse = InteractionEvent.FirstResponse.newBuilder()
            .setSkillId(skillId)
            .setAgentId(agentId)
            .build();

        Five9Event message = buildMessage(InteractionEvent.newBuilder().setFirstResponse(firstResponse), campaignId, interactionId, channel, tenantId);
        if (message != null) {
            try {
                LogUtil.logDebug("KafkaEventGenerator::sendInteractionFirstResponseEvent message");
                send(tenantId, interactionId, message);
            } catch (Exception e) {
                LogUtil.logException(e, "KafkaEventGenerator:: sendInteractionFirstResponseEvent - Exception");
            }
        }
    }

    public void sendInteractionTransferred2SkillEvent(Long tenantId, String interactionId, String channel, Long agentId, Long transferedToSkillId,
                                                      Long campaignId, Long skillId) {
        if (!isDataServiceEnabled(tenantId)) return;
        InteractionEvent.TransferredToSkill transferedToSkill = InteractionEvent.TransferredToSkill.newBuilder()
            .setSkillId(skillId)
            .setAgentId(agentId)
            .setTransferToSkillId(transferedToSkillId)
            .build();

        Five9Event message = buildMessage(InteractionEvent.newBuilder().setTransferredToSkill(transferedToSkill), campaignId, interactionId, channel, tenantId);
        if (message != null) {
            try {
                LogUtil.logDebug("KafkaEventGenerator::sendInteractionTransferred2SkillEvent message");
                send(tenantId, interactionId, message);
            } catch (Exception e) {
                LogUtil.logException(e, "KafkaEventGenerator:: sendInteractionTransferred2SkillEvent - Exception");
            }
        }
    }

    public void sendInteractionEnterQueueEvent(Long tenantId, String interactionId, String channel, Long campaignId, Long skillId, double priority) {
        LogUtil.logDebug(String.format("KafkaEventGenerator::sendInteractionEnterQueueEvent() interactionId[%s] - skillId[%d]", interactionId, skillId));

        if (!isDataServiceEnabled(tenantId)) return;
        InteractionEvent.EnterQueue enterQueue = InteractionEvent.EnterQueue.newBuilder()
            .setSkillId(skillId)
            .setPriority((long) priority)
            .build();

        Five9Event message = buildMessage(InteractionEvent.newBuilder().setEnterQueue(enterQueue), campaignId, interactionId, channel, tenantId);
        if (message != null) {
            try {
                LogUtil.logDebug("KafkaEventGenerator::sendInteractionEnterQueueEvent message");
                send(tenantId, interactionId, message);
            } catch (Exception e) {
                LogUtil.logException(e, "KafkaEventGenerator:: sendInteractionEnterQueueEvent - Exception");
            }
        }
    }

    public void sendInteractionExitQueueEvent(Long tenantId, String interactionId, String channel, Long campaignId, Long skillId) {
        if (!isDataServiceEnabled(tenantId)) return;
        InteractionEvent.ExitQueue exitQueue = InteractionEvent.ExitQueue.newBuilder()
            .setSkillId(skillId)
            .build();

        Five9Event message = buildMessage(InteractionEvent.newBuilder().setExitQueue(exitQueue), campaignId, interactionId, channel, tenantId);
        if (message != null) {
            try {
                LogUtil.logDebug("KafkaEventGenerator::sendInteractionExitQueueEvent message");
                send(tenantId, interactionId, message);
            } catch (Exception e) {
                LogUtil.logException(e, "KafkaEventGenerator:: sendInteractionExitQueueEvent - Exception");
            }
        }
    }

    public void sendInteractionAbandonedEvent(Long tenantId, String interactionId, String channel, Long campaignId, Long skillId) {
        if (!isDataServiceEnabled(tenantId)) return;
        InteractionEvent.Abandoned abandoned = InteractionEvent.Abandoned.newBuilder()
            .setSkillId(skillId)
            .build();

        Five9Event message = buildMessage(InteractionEvent.newBuilder().setAbandoned(abandoned), campaignId, interactionId, channel, tenantId);
        if (message != null) {
            try {
                LogUtil.logDebug("KafkaEventGenerator::sendInteractionAbandonedEvent message");
                send(tenantId, interactionId, message);
            } catch (Exception e) {
                LogUtil.logException(e, "KafkaEventGenerator:: sendInteractionAbandonedEvent - Exception");
            }
        }
    }

    public void sendInteractionTransferred2AgentEvent(Long tenantId, String interactionId, String channel, Long agentId, Long transferedToAgentId,
                                                      Long campaignId, Long skillId) {
        if (!isDataServiceEnabled(tenantId)) return;
        InteractionEvent.TransferredToAgent transferredToAgent = InteractionEvent.TransferredToAgent.newBuilder()
            .setAgentId(agentId)
            .setSkillId(skillId)
            .setTransferToAgentId(transferedToAgentId)
            .build();

        Five9Event message = buildMessage(InteractionEvent.newBuilder().setTransferredToAgent(transferredToAgent), campaignId, interactionId, channel, tenantId);
        if (message != null) {
            try {
                LogUtil.logDebug("KafkaEventGenerator::sendInteractionTransferred2AgentEvent message");
                send(tenantId, interactionId, message);
            } catch (Exception e) {
                LogUtil.logException(e, "KafkaEventGenerator:: sendInteractionEndedEvent - Exception");
            }
        }
    }

    public void sendInteractionDispositionedEvent(Long tenantId, Long dispositionId, String interactionId, String channel, Long agentId, Long campaignId, Long skillId) {
        LogUtil.logDebug(String.format("KafkaEventGenerator::sendInteractionDispositionedEvent() interactionId[%s] - skillId[%d]", interactionId, skillId));

        if (!isDataServiceEnabled(tenantId)) return;

        // Built step by step so that agentId, unlike in the other events, can be left unset when
        // null.
        InteractionEvent.Builder builderInner = InteractionEvent.newBuilder();
        InteractionEvent.Dispositioned.Builder dispositioneBuilder = InteractionEvent.Dispositioned.newBuilder();
        dispositioneBuilder.setDispositionId(dispositionId).setSkillId(skillId);
        if (agentId != null) {
            dispositioneBuilder.setAgentId(agentId);
        }
        InteractionEvent.Dispositioned dispositioned = dispositioneBuilder.build();
        builderInner.setDispositioned(dispositioned);
        Five9Event message = buildMessage(builderInner, campaignId, interactionId, channel, tenantId);
        if (message != null) {
            try {
                LogUtil.logDebug("KafkaEventGenerator::sendInteractionDispositionedEvent message");
                send(tenantId, interactionId, message);
            } catch (Exception e) {
                LogUtil.logException(e, "KafkaEventGenerator:: sendInteractionDispositionedEvent - Exception");
            }
        }
    }

    public void sendInteractionEndedEvent(Long tenantId, String interactionId, String channel, Long agentId, Long campaignId, Long skillId) {
        LogUtil.logDebug(String.format("KafkaEventGenerator::sendInteractionEndedEvent() interactionId[%s] - skillId[%d]", interactionId, skillId));
        if (!isDataServiceEnabled(tenantId)) return;
        InteractionEvent.Ended ended = InteractionEvent.Ended.newBuilder()
            .setAgentId(agentId)
            .setSkillId(skillId)
            .build();
        Five9Event message = buildMessage(InteractionEvent.newBuilder().setEnded(ended), campaignId, interactionId, channel, tenantId);
        if (message != null) {
            try {
                LogUtil.logDebug("KafkaEventGenerator::sendInteractionEndedEvent message");
                send(tenantId, interactionId, message);
            } catch (Exception e) {
                LogUtil.logException(e, "KafkaEventGenerator:: sendInteractionEndedEvent - Exception");
            }
        }
    }

    public void sendReply2EmailSentEvent(Long tenantId, String interactionId, Long agentId, Long campaignId, Long skillId) {
        if (!isDataServiceEnabled(tenantId)) return;
        InteractionEvent.EmailSent emailSent = InteractionEvent.EmailSent.newBuilder()
            .setAgentId(agentId)
            .setSkillId(skillId)
            .build();
        // The channel is fixed to the name of the EMAIL enum value rather than taken from a
        // caller.
        Five9Event message = buildMessage(InteractionEvent.newBuilder().setEmailSent(emailSent), campaignId, interactionId, Channel.EMAIL.toString(), tenantId);
        if (message != null) {
            try {
                LogUtil.logDebug("KafkaEventGenerator::sendReply2EmailSentEvent message");
                send(tenantId, interactionId, message);
            } catch (Exception e) {
                LogUtil.logException(e, "KafkaEventGenerator:: sendReply2EmailSentEvent - Exception");
            }
        }
    }

    /**
     * Converts bytes to uppercase hex, two digits per byte. Masking with 255 makes a negative byte
     * positive (e.g. -1 becomes 255 and prints FF), and a value below 16 gets a leading zero (e.g.
     * 10 prints 0A). A null array yields the text <null>.
     */
    public static String createGUIDFromBytes(byte[] array) {
        if (array == null) {
            return "<null>";
        } else {
            StringBuilder sb = new StringBuilder();

            for(int i = 0; i < array.length; ++i) {
                int b = array[i] & 255;
                if (b < 16) {
                    sb.append('0');
                }

                sb.append(Integer.toHexString(b));
            }

            return sb.toString().toUpperCase();
        }
    }

    /**
     * Packs the 128 bits of a random UUID into 16 bytes, most significant half first, which gives
     * a 32-character hex id with no dashes.
     */
    public String createGUID() {
        UUID uuid = UUID.randomUUID();
        return createGUIDFromBytes(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
    }

    /**
     * Sets interaction id, campaign and channel on the caller's builder, then wraps the built
     * event in an envelope whose header holds the host, the data center, the organisation id, a
     * fresh event id and the current time in milliseconds. Any exception makes it return null,
     * which callers take as a signal not to send.
     */
    private Five9Event buildMessage(InteractionEvent.Builder builderInner, Long campaignId, String interactionId, String channel, Long tenantId) {
        Five9Event five9Event = null;
        try {
            InteractionEvent interactionEvent = builderInner.setInteractionId(interactionId).setCampaignId(campaignId)
                .setChannelValue(Channel.getDescriptor().findValueByName(channel.toUpperCase()).getNumber())
                .build();

            five9Event = Five9Event.newBuilder()
                .setHeader(Five9EventHeader.newBuilder()
                    .setHostName(hostName)
                    .setDataCenterId(getDataCenterId(tenantId))
                    .setOrgId(IDConvertor.getInstance().getVCCTenantId(tenantId))
                    .setEventId(createGUID())
                    .setUnixTimestamp(System.currentTimeMillis())
                    .setSubsystem(F9Subsystem.SCC_ACD)
                ).setBody(Any.pack(interactionEvent))
                .build();
        } catch (Exception e) {
            LogUtil.logException(e, "KafkaEventGenerator::buildMessage() - Exception");
        }
        return five9Event;
    }

    public void sendAgentReadyChannelsUpdateEvent(Long tenantId, Long agentId, List<String> readyChannels) {
        LogUtil.logDebug(String.format("KafkaEventGenerator::sendAgentReadyChannelsUpdateEvent() agentId[%d] - channels[%s]", agentId, readyChannels));

        if (!isDataServiceEnabled(tenantId)) return;

        // The key is the agent id as text, so these events are grouped by agent rather than by
        // interaction.
        Five9Event message = buildMessage(AgentStateEvent.newBuilder().setEventType(AgentEventType.AGENT_READY_TEXT_CHANNELS_CHANGED), tenantId, agentId, readyChannels);
        if (message != null) {
            try {
                LogUtil.logDebug("KafkaEventGenerator::sendAgentReadyChannelsUpdateEvent message");
                send(tenantId, String.valueOf(agentId), message);
            } catch (Exception e) {
                LogUtil.logException(e, "KafkaEventGenerator::sendAgentReadyChannelsUpdateEvent() - Exception");
            }
        }
    }

    /**
     * Each ready channel name is mapped to its Channel enum number, in list order. An empty list
     * gives an event with no ready channels; a null list or an unknown name ends in the catch and
     * a null result.
     */
    private Five9Event buildMessage(AgentStateEvent.Builder builderInner, Long tenantId, Long agentId, List<String> readyChannels) {
        Five9Event five9Event = null;
        try {
            builderInner.setAgentId(agentId);
            for(String channel : readyChannels){
                builderInner.addReadyChannelsValue(Channel.getDescriptor().findValueByName(channel.toUpperCase()).getNumber());
            }
            AgentStateEvent agentStateEvent = builderInner.build();

            five9Event = Five9Event.newBuilder()
                .setHeader(Five9EventHeader.newBuilder()
                    .setHostName(hostName)
                    .setDataCenterId(getDataCenterId(tenantId))
                    .setOrgId(IDConvertor.getInstance().getVCCTenantId(tenantId))
                    .setEventId(createGUID())
                    .setUnixTimestamp(System.currentTimeMillis())
                    .setSubsystem(F9Subsystem.SCC_ACD)
                ).setBody(Any.pack(agentStateEvent))
                .build();
        } catch (Exception e) {
            LogUtil.logException(e, "KafkaEventGenerator::buildMessage() AgentStateEvent - Exception");
        }
        return five9Event;
    }

    private void send(Long tenantId, String key, Five9Event event) throws DataServicesEventException {
        try {
            // Publishes under the converted tenant id and the tenant's data center, with the key
            // the caller chose.
            this.publisherManager.send(IDConvertor.getInstance().getVCCTenantId(tenantId), getDataCenterId(tenantId), key, event);
        } catch (Exception e) {
            LogUtil.logException(e, "org.renbelio.im.KafkaEventGenerator.send(Long, String, Five9Event)");
            // The original exception is kept as the cause of the wrapper.
            throw new DataServicesEventException(e);
        }
    }

    /**
     * publisherManager is set only in the constructor and never recreated, so call this only once
     * no more events will be sent through this instance.
     */
    public void close() {
        if (publisherManager != null) {
            publisherManager.close();
        }
    }

    /**
     * Runs from a field initializer, so a lookup failure only logs a warning and the headers get
     * UNKNOWN_HOST.
     */
    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LogUtil.logWarning("Could not determine server's hostname");
        }
        return UNKNOWN_HOST;
    }

    /**
     * Reads the tenant's connection info from MessagingProxy. When none is registered, it logs a
     * warning and returns 0, which then goes into headers and to the publisher unchanged.
     */
    private long getDataCenterId(Long tenantId) {
        TenantServers tenantConn = MessagingProxy.getInstance().getTenantConnections(tenantId);
        long datacenterId = 0;
        if (tenantConn != null) {
            datacenterId = tenantConn.getDataCenterId();
        } else {
            LogUtil.logWarning("Could not determine server's data center");
        }
        return datacenterId;
    }

    /**
     * A cache entry: one tenant's flag and the time in milliseconds when it was loaded; a
     * timestamp of 0 marks an entry that was never loaded.
     */
    private static class FdsConfElement {

        private boolean fdsEnabled;
        private long timestamp;

        public FdsConfElement(boolean fdsEnabled, long timestamp) {
            this.fdsEnabled = fdsEnabled;
            this.timestamp = timestamp;
        }
    }

    // Caches the per-tenant data services flag and reloads it once the entry has expired
    static class FdsEnabledConfiguration {
        /**
         * Keyed by the id the callers pass in; entries are created on first lookup, then updated
         * in place and never removed.
         */
        private ConcurrentHashMap<Long, FdsConfElement> fdsConfMap = new ConcurrentHashMap<>();

        /**
         * Example: a flag loaded at 1,000,000 ms is reused until now passes 1,900,000 ms, and is
         * then loaded again.
         */
        boolean getFdsFlagBySccId(long sccId) {
            FdsConfElement element = fdsConfMap.get(sccId);
            if (element == null) {
                // The placeholder has timestamp 0, which isExpired treats as expired, so a
                // tenant's first lookup loads its flag.
                element = new FdsConfElement(false, 0L);
                fdsConfMap.put(sccId, element);
            }
            long now = System.currentTimeMillis();
            if (isExpired(element.timestamp, now)) {
                Long tenantId = IDConvertor.getInstance().getVCCTenantId(sccId);
                // Returns false without setting the timestamp, so the next call tries the
                // conversion again.
                if(tenantId == null) return false;
                long flags = Five9DataManager.getInstance().loadFive9TExtentsFlags(tenantId);
                // The timestamp is set only after the flags have loaded, so a load that throws
                // leaves the entry expired.
                element.timestamp = now;
                element.fdsEnabled = FlagsUtil.isSet(flags, DATASERVICES_ENABLED_FLAG);
            }
            return element.fdsEnabled;
        }

        /**
         * An entry is expired when it was never loaded (0) or is more than
         * FDS_SETTINGS_EXPIRY_TIME old; an entry exactly 900,000 ms old still counts as fresh.
         */
        boolean isExpired(long entryTimestamp, long currentTimestamp) {
            boolean expired = false;
            if (entryTimestamp == 0L) {
                expired = true;
            } else {
                if ((entryTimestamp + FDS_SETTINGS_EXPIRY_TIME) < currentTimestamp) {
                    expired = true;
                }
            }
            return expired;
        }

    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, when getInstance first touches this class.
     */
    private static class SingletonHolder {
        public static final KafkaEventGenerator INSTANCE = new KafkaEventGenerator();

        private SingletonHolder() {
        }
    }

    public static KafkaEventGenerator getInstance() {
        return KafkaEventGenerator.SingletonHolder.INSTANCE;
    }

}
