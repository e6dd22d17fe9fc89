/*
 * Keeps one message publisher per domain and routes events to it, loading its configuration from
 * cluster property groups. `send` looks up or builds the domain's producer, refreshes its send
 * settings, sets the partition key and publishes. Every 15 minutes per producer, the top-level and
 * create settings are reloaded. If either differs from what the producer was built with, the old
 * producer is closed and replaced. Send settings are reloaded on their own 15-minute timer. Every
 * property group goes through `getClusterProperties`, which resolves the domain's cluster and
 * fills in the bootstrap servers placeholder.
 */
package org.renbelio.im;

import com.syratec.event.envelope.Five9Event;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessagePublisherManager {
    /**
     * Passed as the role id to both the domain and the provider cluster lookups.
     */
    private static final long DS_MESSAGING_CLUSTER_ROLE_ID = 70;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * 15 minutes is 900000 ms, and both the create-settings timer and the send-settings timer use
     * it.
     */
    private static final long CONFIG_UPDATE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(15);

    private static final String CLUSTER_PROPERTIES_GROUP = "SCC_ACD";

    private static final String CREATE_GROUP_REFERENCE = "create_grp";
    /**
     * Resolves to "message_publisher.create.SCC_ACD", which is used when the top-level settings
     * have no "create_grp" entry.
     */
    private static final String DEFAULT_CREATE_GROUP = "message_publisher.create." + CLUSTER_PROPERTIES_GROUP;

    private static final String SEND_GROUP_REFERENCE = "send_grp";
    private static final String DEFAULT_SEND_GROUP = "message_publisher.send." + CLUSTER_PROPERTIES_GROUP;

    public static final String TOPIC_NAME_PROPERTY = "topic.name";
    public static final String PARTITION_KEY_PROPERTY = "partition.key";
    private static final String ORG_ID_PROPERTY = "orgId";

    /**
     * Literal text searched for inside property values, braces included, and replaced with the
     * cluster's bootstrap server list.
     */
    private static final String BOOTSTRAP_SERVERS_PROPERTY = "{bootstrap.servers}";

    /**
     * Keyed by domain id; an entry is overwritten whenever a producer for that domain is created
     * or recreated.
     */
    Map<Long, SccKafkaProducer<String, Five9Event>> domainProducers = new HashMap<Long, SccKafkaProducer<String, Five9Event>>();

    public void send(Long domainId, Long dataCenterId, String partitionKey, Five9Event event) {
        SccKafkaProducer<String, Five9Event> publisher = getMessagePublisher(domainId, dataCenterId);
        // Null means the create settings were invalid; nothing was cached, so the next send for
        // this domain tries again.
        if (publisher == null) {
            LOGGER.error("Could not initiate message publisher! " + "The message is not sent.");
            return;
        }

        // Runs before the partition key is set because a reload replaces the whole send map, which
        // would drop a key set earlier.
        updateSendGroupSettingsFromDB(publisher, domainId, dataCenterId);
        try {
            // The key goes into the producer's shared send map and is overwritten on each call.
            publisher.updateSendProperty(PARTITION_KEY_PROPERTY, partitionKey);
            publisher.send(event);
        } catch (Exception ex) {
            LOGGER.fatal("Could not send event '" + event + "', for partition_key '" + partitionKey + "'", ex);
        }
    }

    void close() {
        for (SccKafkaProducer<String, Five9Event> producer : domainProducers.values()) {
            // A try per producer lets one failing close be logged without stopping the rest; the
            // map is left unchanged.
            try {
                producer.close();
            } catch (Exception e) {
                LOGGER.error("Failed to close message publisher", e);
            }
        }
    }

    private void updateSendGroupSettingsFromDB(SccKafkaProducer<String, Five9Event> publisher, Long domainId, Long dataCenterId) {
        long now = System.currentTimeMillis();
        long lastUpdate = publisher.getLastUpdateSendPropsTimestamp();
        // For example, if the last update was 600000 ms ago, that is under 900000, so the current
        // send settings are kept.
        if (now - lastUpdate < CONFIG_UPDATE_INTERVAL_MILLIS)
            return;

        // The time is recorded before validation, so invalid settings are not read again until
        // another full interval has passed.
        publisher.setLastUpdateSendPropsTimestamp(now);

        String clusterSendGroupName = publisher.getTopLevelSettings().getProperty(SEND_GROUP_REFERENCE, DEFAULT_SEND_GROUP);
        Properties clusterSendSettings = new Properties();
        clusterSendSettings.putAll(getClusterProperties(domainId, clusterSendGroupName, dataCenterId));
        // Written after the cluster properties, so the domain id replaces any "orgId" loaded from
        // the group.
        clusterSendSettings.put(ORG_ID_PROPERTY, String.valueOf(domainId));

        // The only required key is "topic.name"; without it the producer keeps its previous send
        // map.
        if (!isValidSendGroupSettings(clusterSendSettings)) {
            LOGGER.error("Invalid message publisher send settings read from DB, ignoring.");
            return;
        }
        publisher.setSendProperties(clusterSendSettings);
        LOGGER.debug("Updated message publisher send settings {} from DB: {}", domainId, clusterSendSettings);
    }

    private SccKafkaProducer<String, Five9Event> getMessagePublisher(Long domainId, Long dataCenterId) {
        // The first send for a domain builds its producer; later sends reuse the cached one,
        // subject to the reload timer.
        if (!domainProducers.containsKey(domainId)) {
            return createKafkaProducer(domainId, dataCenterId);
        }

        SccKafkaProducer<String, Five9Event> publisher = domainProducers.get(domainId);
        return getUpdatedProducer(publisher, domainId, dataCenterId);
    }

    // Reloads settings periodically and recreates the producer when they have changed.
    private SccKafkaProducer<String, Five9Event> getUpdatedProducer(SccKafkaProducer<String, Five9Event> publisher, Long domainId, Long dataCenterId) {
        long currTimestamp = System.currentTimeMillis();
        long timeLastUpdate = publisher.getLastUpdateTimestamp();
        if (currTimestamp - timeLastUpdate < CONFIG_UPDATE_INTERVAL_MILLIS)
            return publisher;

        Properties newTopLevelSettings = getTopLevelProperties(domainId, dataCenterId);
        Properties newCreateSettings = getClusterSettings(domainId, newTopLevelSettings, dataCenterId);

        // Stamped before validation, as with the send settings, so a bad read waits a full
        // interval before the next try.
        publisher.setLastUpdateTimestamp(currTimestamp);
        if (!isValidSettings(newCreateSettings)) {
            LOGGER.error("Invalid cluster settings read from DB, using old configuration.");
            return publisher;
        }

        // A change in either the create settings or the top-level settings forces a rebuild.
        if (!newCreateSettings.equals(publisher.getCreateSettings()) | !newTopLevelSettings.equals(publisher.getTopLevelSettings())) {
            try {
                publisher.close();
            } catch (Exception e) {
                LOGGER.fatal("Failed to close message publisher", e);
            }
            // The new producer replaces the map entry and its send-props timestamp is zero, so the
            // next send reloads its send settings.
            return createKafkaProducer(domainId, newTopLevelSettings, newCreateSettings);
        } else {
            return publisher;
        }
    }

    // Domain-specific group settings override the common group settings.
    private Properties getTopLevelProperties(Long domainId, Long dataCenterId) {
        Properties clusterTopSettings = new Properties();
        clusterTopSettings.putAll(getClusterProperties(domainId, CLUSTER_PROPERTIES_GROUP, dataCenterId));
        // For domain 42 this reads group "org.42.SCC_ACD", and its keys override the common
        // group's.
        clusterTopSettings.putAll(getClusterProperties(domainId, getDomainGroupName(domainId, CLUSTER_PROPERTIES_GROUP), dataCenterId));
        return clusterTopSettings;
    }

    private Properties getClusterSettings(Long domainId, Properties clusterTopSettings, Long dataCenterId) {
        // The top-level settings choose which group holds the create settings.
        String clusterCreateGroupName = clusterTopSettings.getProperty(CREATE_GROUP_REFERENCE, DEFAULT_CREATE_GROUP);
        Properties clusterSettings = new Properties();
        clusterSettings.putAll(getClusterProperties(domainId, clusterCreateGroupName, dataCenterId));
        return clusterSettings;
    }

    private SccKafkaProducer<String, Five9Event> createKafkaProducer(Long domainId, Long dataCenterId) {
        Properties clusterTopSettings = getTopLevelProperties(domainId, dataCenterId);
        Properties clusterSettings = getClusterSettings(domainId, clusterTopSettings, dataCenterId);
        if (!isValidSettings(clusterSettings)) {
            LOGGER.error("Invalid cluster settings read from DB, ignoring.");
            return null;
        }
        // An empty property set is rejected before a publisher is built from it.
        return createKafkaProducer(domainId, clusterTopSettings, clusterSettings);
    }

    private SccKafkaProducer<String, Five9Event> createKafkaProducer(
            Long domainId, Properties clusterTopSettings, Properties clusterSettings) {

        MessagePublisherKafkaProducer kp = new MessagePublisherKafkaProducer(clusterTopSettings, clusterSettings);
        // Caches the producer, replacing any earlier one for this domain.
        domainProducers.put(domainId, kp);
        LOGGER.info("Message publisher {} is created with settings={}", domainId, clusterSettings);
        return kp;
    }

    private Properties getClusterProperties(Long domainId, String groupName, Long dataCenterId) {
        // The cluster is resolved again on every call, so each group read repeats the lookup.
        long clusterId = getClusterIdByDomainId(domainId);
        String bootstrapServers = Five9DataManager.getInstance().getBootstrapServers(clusterId, dataCenterId);
        Properties clusterProperties = Five9DataManager.getInstance().loadClusterProperties(clusterId, dataCenterId, groupName);
        updateBootstrapServers(clusterProperties, bootstrapServers);
        return clusterProperties;
    }

    // Substitutes the bootstrap servers placeholder in property values.
    private static void updateBootstrapServers(Properties clusterProperties, String bootstrapServers) {
        // When the server string fails validation, placeholders stay in the values unchanged.
        if (!isValidBootstrapServersString(bootstrapServers)) {
            LOGGER.error("bootstrap servers setting is not valid: {}", bootstrapServers);
            return;
        }
        for (Map.Entry<Object, Object> entry : clusterProperties.entrySet()) {
            Object v = entry.getValue();
            if (v != null && v.toString().contains(BOOTSTRAP_SERVERS_PROPERTY)) {
                // For example, "{bootstrap.servers}" with servers "h1:9092,h2:9092" becomes
                // "h1:9092,h2:9092".
                entry.setValue(v.toString().replace(BOOTSTRAP_SERVERS_PROPERTY, bootstrapServers));
            }
        }
    }

    static boolean isValidBootstrapServersString(String bootstrapServers) {
        if (bootstrapServers == null) {
            LOGGER.error("bootstrap servers is null");
            return false;
        }
        if (bootstrapServers.isEmpty()) {
            LOGGER.error("bootstrap servers is empty");
            return false;
        }
        // Each comma-separated entry needs exactly one colon and a numeric port, so "h1:9092,h2:x"
        // fails on "x" and "h1:1:2" fails on its part count.
        for (String host : bootstrapServers.split(",")) {
            String[] splitHostPort = host.split(":");
            if (splitHostPort.length != 2) {
                LOGGER.error("host is not valid: " + host);
                return false;
            }
            try {
                Integer.valueOf(splitHostPort[1]);
            } catch (NumberFormatException ex) {
                LOGGER.fatal("port is not a valid number", ex);
                return false;
            }
        }
        return true;
    }

    // Falls back to the provider cluster when the domain has no cluster of its own.
    private long getClusterIdByDomainId(Long domainId) {
        long clusterId = Five9DataManager.getInstance().findDomainClusterByRoleAndDomain(domainId, DS_MESSAGING_CLUSTER_ROLE_ID);
        // Any id of zero or below counts as "no domain cluster".
        if (clusterId > 0) {
            return clusterId;
        } else {
            return Five9DataManager.getInstance().findProviderClusterByRoleAndDomain(domainId, DS_MESSAGING_CLUSTER_ROLE_ID);
        }
    }

    private static boolean isValidSendGroupSettings(Properties sendGroupSettings) {
        if (sendGroupSettings == null) {
            LOGGER.error("Message publisher settings is null");
            return false;
        }
        if (sendGroupSettings.get(TOPIC_NAME_PROPERTY) == null) {
            LOGGER.error("Invalid message publisher settings, required parameter '{}' is missing", TOPIC_NAME_PROPERTY);
            return false;
        }
        return true;
    }

    static boolean isValidSettings(Properties clusterSettings) {
        if (clusterSettings == null) {
            LOGGER.error("Cluster settings is null");
            return false;
        }
        // Empty is rejected as well as null, so a group that yields no properties counts as
        // invalid.
        if (clusterSettings.isEmpty()) {
            LOGGER.error("Cluster settings is empty");
            return false;
        }
        return true;
    }

    private String getDomainGroupName(Long domainId, String groupName) {
        return String.format("org.%d.%s", domainId, groupName);
    }
}
