/*
 * Starts an embedded single-node KRaft broker, seeds MySQL rows in the SCIM and VCC schemas so
 * that one tenant has data services on and another has them off, then drives KafkaEventGenerator
 * and reads the topic back with a plain consumer. setUp must keep its order: the broker first,
 * because insertRows writes the broker's host and port into the cluster member row, then the rows,
 * then TenantAccessManager and the MessagingProxy tenant map, all before any generator is built.
 * Each test records the partition's end offset before it sends and reads only from there, so
 * records from the other test do not count. tearDown undoes the setup in reverse.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.re.common.TenantAccessManager;
import com.syratec.event.agent.AgentEventType;
import com.syratec.event.agent.AgentStateEvent;
import com.syratec.event.channel.Channel;
import com.syratec.event.envelope.F9Subsystem;
import com.syratec.event.envelope.Five9Event;
import com.syratec.event.envelope.Five9EventHeader;
import com.syratec.event.interaction.InteractionEvent;
import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Events built by KafkaEventGenerator go through MessagePublisherManager, whose cluster settings
 * come from the VCC database, to a single-node KRaft broker started here, and are read back.
 */
class KafkaEventGeneratorTest {
    /**
     * Both schemas are on one local MySQL server and are opened with the same credentials by
     * insertRows and deleteRows.
     */
    private static final String SCC_URL = "jdbc:mysql://127.0.0.1:3306/SCIM";
    private static final String VCC_URL = "jdbc:mysql://127.0.0.1:3306/VCC";
    /**
     * Created with a single partition, so every offset lookup and read in this class goes through
     * PARTITION_0.
     */
    private static final String TOPIC = "scc-acd-events-test";

    /**
     * Ids of the enabled tenant: TENANT is the SCIM tenants id, DOMAIN its domain, PARTITION the
     * VCC tenant row linked to that domain, and ACCOUNT the extents row that holds its flags.
     */
    private static final long TENANT = 990201, DOMAIN = 990211, PARTITION = 990251, ACCOUNT = 990241;
    // A tenant whose data services flag is off, on the same messaging cluster.
    private static final long OFF_TENANT = 990202, OFF_DOMAIN = 990212, OFF_PARTITION = 990252, OFF_ACCOUNT = 990242;
    /**
     * CLUSTER is the one messaging cluster both domains map to; its member and property rows are
     * keyed by DATA_CENTER, which is also put in the tenant map and expected back as the header's
     * data center id.
     */
    private static final long CLUSTER = 990221, DATA_CENTER = 990231, MESSAGING_ROLE = 70;
    /**
     * Passed to the generator and expected back inside the event bodies; AGENT, as a decimal
     * string, is also the record key of the agent state event.
     */
    private static final long AGENT = 4401, CAMPAIGN = 4402, SKILL = 4403;

    /**
     * logDir, broker and bootstrapServers are package-visible because KafkaJobEventsTest calls
     * startBroker and then shuts down and deletes through them; each startBroker call overwrites
     * all three.
     */
    static File logDir;
    static KafkaRaftServer broker;
    static String bootstrapServers;
    private static final TopicPartition PARTITION_0 = new TopicPartition(TOPIC, 0);

    @BeforeAll
    static void setUp() throws Exception {
        // The broker must be up before insertRows, which splits bootstrapServers into the cluster
        // member's host and port.
        startBroker();
        try (Admin admin = Admin.create(Collections.<String, Object>singletonMap("bootstrap.servers", bootstrapServers))) {
            // all().get() blocks until creation completes, so the topic exists before any test
            // asks for its end offset.
            admin.createTopics(Collections.singletonList(new NewTopic(TOPIC, 1, (short) 1))).all().get();
        }
        // Clears rows left by an earlier run that stopped before tearDown, so the inserts start
        // with no rows holding these ids.
        deleteRows();
        insertRows();

        // Configured as RenbeLioIMServer.start does; run() loads the data source in this thread,
        // since the shared thread may already have been started by another test.
        StartupProperties props = StartupProperties.getInstance("../config/config.properties");
        TenantAccessManager.getInstance().setConfigDataSourceInformation(props.getPrimary_connection(),
                props.getSecondary_connection(), props.getPrimary_user(), props.getPrimary_password());
        TenantAccessManager.getInstance().run();
        // What MessagingProxy.loadTenants keeps for a VCC tenant served from DATA_CENTER.
        MessagingProxy.getInstance().mapOfTenantServers.put(TENANT, new TenantServers(TENANT, DOMAIN, DATA_CENTER, 1, true));
        // Built with the same arguments as the enabled tenant except its own ids, so the two
        // tenants differ only in their VCC extents flags.
        MessagingProxy.getInstance().mapOfTenantServers.put(OFF_TENANT, new TenantServers(OFF_TENANT, OFF_DOMAIN, DATA_CENTER, 1, true));
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Only these two keys are removed from the shared singleton map, leaving entries put there
        // by other code.
        MessagingProxy.getInstance().mapOfTenantServers.remove(TENANT);
        MessagingProxy.getInstance().mapOfTenantServers.remove(OFF_TENANT);
        deleteRows();
        // broker is still null if startBroker failed before assigning it.
        if (broker != null) {
            broker.shutdown();
            // Waits for the broker to stop writing before its log directory is deleted.
            broker.awaitShutdown();
        }
        // deleteQuietly does not throw, so a failed deletion cannot fail the test class.
        FileUtils.deleteQuietly(logDir);
    }

    @Test
    void interactionAndAgentStateEventsArriveAsBuilt() throws Exception {
        // Reading from this offset ignores records written by the other test, whichever order
        // JUnit runs them in.
        long start = endOffset();
        // before and after bracket the sends, so the header timestamp can be checked against this
        // window.
        long before = System.currentTimeMillis();
        KafkaEventGenerator generator = new KafkaEventGenerator();
        generator.sendInteractionAssignedEvent(TENANT, true, "INTX-1", "chat", AGENT, CAMPAIGN, SKILL);
        List<String> readyChannels = new ArrayList<String>();
        readyChannels.add("chat");
        readyChannels.add("email");
        generator.sendAgentReadyChannelsUpdateEvent(TENANT, AGENT, readyChannels);
        // readFrom stops at the end offset it sees when it starts, so both records must be on the
        // broker once close returns.
        generator.close();
        long after = System.currentTimeMillis();

        // Records are keyed by record key, so two records with the same key would collapse into
        // one and the size check below would fail.
        Map<String, Five9Event> byKey = readFrom(start);
        assertEquals(2, byKey.size());

        // Expected body built by hand: the string "chat" must become Channel.CHAT, and the skill
        // and agent sit under assignedToAgent with mode ACD.
        InteractionEvent interaction = InteractionEvent.newBuilder()
            .setInteractionId("INTX-1")
            .setChannel(Channel.CHAT)
            .setCampaignId(CAMPAIGN)
            .setAssignedToAgent(InteractionEvent.AssignedToAgent.newBuilder()
                .setMode(InteractionEvent.AcdMode.ACD).setSkillId(SKILL).setAgentId(AGENT))
            .build();
        // The interaction event's record key is its interaction id.
        assertSameEvent(interaction, byKey.get("INTX-1"), before, after);
        // unpack throws unless the Any's type names InteractionEvent, so this also checks the
        // body's type.
        assertEquals(interaction, byKey.get("INTX-1").getBody().unpack(InteractionEvent.class));

        // Ready channels are expected in the order given to the generator: chat, then email.
        AgentStateEvent agentState = AgentStateEvent.newBuilder()
            .setEventType(AgentEventType.AGENT_READY_TEXT_CHANNELS_CHANGED)
            .setAgentId(AGENT)
            .addReadyChannels(Channel.CHAT)
            .addReadyChannels(Channel.EMAIL)
            .build();
        assertSameEvent(agentState, byKey.get(String.valueOf(AGENT)), before, after);
        assertEquals(agentState, byKey.get(String.valueOf(AGENT)).getBody().unpack(AgentStateEvent.class));
    }

    @Test
    void tenantWithDataServicesOffPublishesNothing() throws Exception {
        // Both tenants share the cluster, data center and topic, so only the extents flag
        // separates their outcomes.
        long start = endOffset();
        KafkaEventGenerator generator = new KafkaEventGenerator();
        generator.sendInteractionAssignedEvent(OFF_TENANT, false, "INTX-OFF", "email", AGENT, CAMPAIGN, SKILL);
        // A send for the enabled tenant in the same run shows the broker path works, so the
        // missing INTX-OFF record comes from the flag and not from nothing being published.
        generator.sendInteractionAssignedEvent(TENANT, false, "INTX-ON", "email", AGENT, CAMPAIGN, SKILL);
        generator.close();

        Map<String, Five9Event> byKey = readFrom(start);
        assertTrue(byKey.containsKey("INTX-ON"));
        assertFalse(byKey.containsKey("INTX-OFF"));
    }

    /**
     * The event id and timestamp are made at send time; every other header field and the body must
     * be exactly what the program builds for the tenant.
     */
    private static void assertSameEvent(Message body, Five9Event received, long before, long after) throws Exception {
        assertNotNull(received);
        Five9EventHeader header = received.getHeader();
        // The event id must be 32 uppercase hexadecimal characters; the actual id is the failure
        // message.
        assertTrue(header.getEventId().matches("[0-9A-F]{32}"), header.getEventId());
        // The header timestamp is in milliseconds, compared with the System.currentTimeMillis
        // window taken around the sends.
        assertTrue(header.getUnixTimestamp() >= before && header.getUnixTimestamp() <= after);
        // Copies the event id and timestamp from the received header, so the equality below checks
        // only the rest: local host name, DATA_CENTER, DOMAIN as org id, the SCC_ACD subsystem and
        // the packed body.
        Five9Event expected = Five9Event.newBuilder()
            .setHeader(Five9EventHeader.newBuilder()
                .setHostName(InetAddress.getLocalHost().getHostName())
                .setDataCenterId(DATA_CENTER)
                .setOrgId(DOMAIN)
                .setEventId(header.getEventId())
                .setUnixTimestamp(header.getUnixTimestamp())
                .setSubsystem(F9Subsystem.SCC_ACD))
            .setBody(Any.pack(body))
            .build();
        assertEquals(expected, received);
    }

    private static long endOffset() {
        try (KafkaConsumer<String, byte[]> consumer = newConsumer()) {
            // A fresh consumer with no group; endOffsets gives the offset one past the last
            // record, 0 on an empty partition.
            return consumer.endOffsets(Collections.singletonList(PARTITION_0)).get(PARTITION_0);
        }
    }

    /**
     * Reads the records from the given offset to the current end, each parsed as a Five9Event and
     * keyed by its partition key.
     */
    private static Map<String, Five9Event> readFrom(long start) throws Exception {
        Map<String, Five9Event> byKey = new HashMap<String, Five9Event>();
        try (KafkaConsumer<String, byte[]> consumer = newConsumer()) {
            // The end is fixed before reading, so records written after this point are not read.
            long end = consumer.endOffsets(Collections.singletonList(PARTITION_0)).get(PARTITION_0);
            consumer.assign(Collections.singletonList(PARTITION_0));
            // assign and seek, not subscribe, because the consumer has no group.id.
            consumer.seek(PARTITION_0, start);
            long deadline = System.currentTimeMillis() + 30000;
            // Stops at the fixed end or after 30 seconds; on timeout the map is returned partly
            // filled and the tests' size and key checks fail.
            while (consumer.position(PARTITION_0) < end && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    // A later record with the same key replaces an earlier one.
                    byKey.put(record.key(), Five9Event.parseFrom(record.value()));
                }
            }
        }
        return byKey;
    }

    private static KafkaConsumer<String, byte[]> newConsumer() {
        Properties props = new Properties();
        // No group.id is set, so no offsets are committed and the consumer can only be assigned
        // partitions directly.
        props.put("bootstrap.servers", bootstrapServers);
        return new KafkaConsumer<String, byte[]>(props, new StringDeserializer(), new ByteArrayDeserializer());
    }

    /**
     * One combined broker and controller node on free localhost ports, its log directory formatted
     * first as "kafka-storage format" does.
     */
    static void startBroker() throws Exception {
        int port = freePort();
        int controllerPort = freePort();
        logDir = Files.createTempDirectory("kraft-test").toFile();
        Properties props = new Properties();
        // One process in both roles; the voter set is this node alone, reached on the controller
        // port.
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        props.put("controller.quorum.voters", "1@localhost:" + controllerPort);
        props.put("listeners", "PLAINTEXT://localhost:" + port + ",CONTROLLER://localhost:" + controllerPort);
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        props.put("log.dirs", logDir.getAbsolutePath());
        // Internal topics default to a replication factor of three, which a single broker cannot
        // meet.
        props.put("offsets.topic.replication.factor", "1");
        props.put("transaction.state.log.replication.factor", "1");
        props.put("transaction.state.log.min.isr", "1");
        // KafkaRaftServer will not start on an unformatted directory; the node id and controller
        // listener name given here must match props, and a random cluster id is written into
        // logDir.
        new Formatter()
            .setClusterId(Uuid.randomUuid().toString())
            .setNodeId(1)
            .setControllerListenerName("CONTROLLER")
            .setMetadataLogDirectory(logDir.getAbsolutePath())
            .setDirectories(Collections.singletonList(logDir.getAbsolutePath()))
            .setReleaseVersion(MetadataVersion.LATEST_PRODUCTION)
            .run();
        broker = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
        broker.startup();
        // Set only after startup, in the host:port form that insertRows and KafkaJobEventsTest
        // split on ':'.
        bootstrapServers = "localhost:" + port;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the operating system pick a free port; the socket is closed so the broker
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void insertRows() throws Exception {
        try (Connection c = DriverManager.getConnection(SCC_URL, "scc", "scc")) {
            // Each pair is a SCIM tenant id and its domain, inserted with deletionTime 0.
            for (long[] t : new long[][] { { TENANT, DOMAIN }, { OFF_TENANT, OFF_DOMAIN } }) {
                update(c, "INSERT INTO tenants (id, five9domainId, deletionTime) VALUES (?, ?, 0)", t[0], t[1]);
            }
        }
        try (Connection c = DriverManager.getConnection(VCC_URL, "scc", "scc")) {
            // Flag 58 turns data services on for the first tenant only.
            update(c, "INSERT INTO extents (account_fk, flags) VALUES (?, ?)", ACCOUNT, 1L << KafkaEventGenerator.DATASERVICES_ENABLED_FLAG);
            // Flags 0 leave data services off for the second tenant.
            update(c, "INSERT INTO extents (account_fk, flags) VALUES (?, ?)", OFF_ACCOUNT, 0L);
            // The chain from domain to flags runs partition_domains to the VCC tenant row, then
            // its account_fk to extents.
            update(c, "INSERT INTO tenant (id, account_fk) VALUES (?, ?)", PARTITION, ACCOUNT);
            update(c, "INSERT INTO tenant (id, account_fk) VALUES (?, ?)", OFF_PARTITION, OFF_ACCOUNT);
            update(c, "INSERT INTO partition_domains (partition_fk, domain_fk) VALUES (?, ?)", PARTITION, DOMAIN);
            update(c, "INSERT INTO partition_domains (partition_fk, domain_fk) VALUES (?, ?)", OFF_PARTITION, OFF_DOMAIN);

            // Both domains are linked to this one cluster through domain_clusters.
            update(c, "INSERT INTO cluster (id, cluster_role_fk) VALUES (?, ?)", CLUSTER, MESSAGING_ROLE);
            update(c, "INSERT INTO domain_clusters (domain_fk, cluster_fk) VALUES (?, ?)", DOMAIN, CLUSTER);
            update(c, "INSERT INTO domain_clusters (domain_fk, cluster_fk) VALUES (?, ?)", OFF_DOMAIN, CLUSTER);
            String[] hostPort = bootstrapServers.split(":");
            update(c, "INSERT INTO cluster_member (cluster_fk, data_center_fk, host, port, state) VALUES (?, ?, ?, ?, 'enabled')",
                CLUSTER, DATA_CENTER, hostPort[0], Integer.valueOf(hostPort[1]));
            // Two properties for the cluster in DATA_CENTER: bootstrap.servers under the create
            // group and topic.name under the send group, the latter naming TOPIC, the topic the
            // tests read.
            update(c, "INSERT INTO cluster_properties (cluster_fk, data_center_fk, grp, name, value) VALUES (?, ?, ?, ?, ?)",
                CLUSTER, DATA_CENTER, "message_publisher.create.SCC_ACD", "bootstrap.servers", "{bootstrap.servers}");
            update(c, "INSERT INTO cluster_properties (cluster_fk, data_center_fk, grp, name, value) VALUES (?, ?, ?, ?, ?)",
                CLUSTER, DATA_CENTER, "message_publisher.send.SCC_ACD", "topic.name", TOPIC);
        }
    }

    /**
     * Deletes by the same keys insertRows uses; runs both before the inserts and in tearDown.
     */
    private static void deleteRows() throws Exception {
        try (Connection c = DriverManager.getConnection(SCC_URL, "scc", "scc")) {
            update(c, "DELETE FROM tenants WHERE id IN (?, ?)", TENANT, OFF_TENANT);
        }
        try (Connection c = DriverManager.getConnection(VCC_URL, "scc", "scc")) {
            update(c, "DELETE FROM extents WHERE account_fk IN (?, ?)", ACCOUNT, OFF_ACCOUNT);
            update(c, "DELETE FROM tenant WHERE id IN (?, ?)", PARTITION, OFF_PARTITION);
            update(c, "DELETE FROM partition_domains WHERE partition_fk IN (?, ?)", PARTITION, OFF_PARTITION);
            update(c, "DELETE FROM cluster WHERE id = ?", CLUSTER);
            update(c, "DELETE FROM domain_clusters WHERE cluster_fk = ?", CLUSTER);
            update(c, "DELETE FROM cluster_member WHERE cluster_fk = ?", CLUSTER);
            update(c, "DELETE FROM cluster_properties WHERE cluster_fk = ?", CLUSTER);
        }
    }

    /**
     * Binds values in order to the ? placeholders starting at 1; setObject lets long, Integer and
     * String values mix in one call.
     */
    private static void update(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }
}
