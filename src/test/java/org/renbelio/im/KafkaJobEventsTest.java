/*
 * Runs the server end to end through ServerHarness against the same MySQL and a KRaft broker from
 * KafkaEventGeneratorTest.startBroker, then checks the records its publisher wrote. setUp starts
 * the broker and creates the topic before the rows, because the cluster member row takes its host
 * and port from the broker's address, and starts the harness last so it finds the rows in place.
 * The test sends a login, answers the user listen request, sets status 0 and publishes an
 * interaction request, then reads the partition from its beginning. tearDown stops the harness
 * before removing rows and stopping the broker.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renbelio.im.ServerHarness.answer;
import static org.renbelio.im.ServerHarness.listenUsers;
import static org.renbelio.im.ServerHarness.publish;
import static org.renbelio.im.ServerHarness.send;
import static org.renbelio.im.ServerHarness.sql;
import static org.renbelio.im.ServerHarness.stored;

import com.syratec.event.agent.AgentStateEvent;
import com.syratec.event.channel.Channel;
import com.syratec.event.envelope.Five9Event;
import com.syratec.event.interaction.InteractionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A VCC tenant whose data-services flag (bit 58 of the VCC extents flags) is on, with the messaging cluster rows in
 * the VCC main database pointing at a KRaft broker started as KafkaEventGeneratorTest does: a login, a status change
 * and an interaction start, sent over the bus to the server started from main, publish their events to the broker.
 */
class KafkaJobEventsTest {
    /**
     * TENANT and DOMAIN are the SCIM tenant and its domain; PARTITION, ACCOUNT and CLUSTER are the
     * VCC rows that give that domain its flags and messaging cluster.
     */
    private static final long TENANT = 991502, DOMAIN = 991512, ACCOUNT = 991542, PARTITION = 991552, CLUSTER = 991521;
    /**
     * AGENT is the users row id; VCC_AGENT is the VCC-side id stored in that row, sent as userId
     * in the published request and expected as the key of agent state records.
     */
    private static final long AGENT = 99150103, VCC_AGENT = 99150183;
    /**
     * ITEM is the socialitems id, the interaction id in the published request and the key of
     * interaction records.
     */
    private static final String TOPIC = "scc-acd-events-15", ITEM = "99150200";

    @BeforeAll
    static void setUp() throws Exception {
        KafkaEventGeneratorTest.startBroker();
        try (Admin admin = Admin.create(Map.<String, Object>of("bootstrap.servers", KafkaEventGeneratorTest.bootstrapServers))) {
            admin.createTopics(List.of(new NewTopic(TOPIC, 1, (short) 1))).all().get();
        }
        // Removes leftovers from an earlier run before inserting.
        cleanUp();
        String[] hostPort = KafkaEventGeneratorTest.bootstrapServers.split(":");
        // system_resources row 1 is inserted with IGNORE so an existing row is kept; its vcc_dc_id
        // 0 is the data center used for the cluster rows, and MySQL computes the extents flags as
        // 1 shifted by the same flag number KafkaEventGeneratorTest uses.
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT INTO tenants (id, name, five9domainId) VALUES (" + TENANT + ", 'kafka15', " + DOMAIN + ")",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + TENANT + ", 1, 2)",
            "INSERT INTO users (id, tenantId, email, five9userId) VALUES (" + AGENT + ", " + TENANT + ", 'a3@kafka15.test', " + VCC_AGENT + ")",
            "INSERT INTO usersfilter (id) VALUES (" + AGENT + ")",
            "INSERT INTO `groups` (id, tenantId, name, five9id) VALUES (99150003, " + TENANT + ", 'skill3', 99150013)",
            "INSERT INTO profiles (id, tenantId, groupId, name, five9ProfileId) VALUES (99150013, " + TENANT + ", 99150003, 'campaign3', 99150023)",
            "INSERT INTO socialitems (id, tenantId, profileId, groupId, workedById, mediatype, startTime, datePublished)"
                + " VALUES ('" + ITEM + "', " + TENANT + ", 99150013, 99150003, 1, 2000, UNIX_TIMESTAMP(), UNIX_TIMESTAMP())",
            "INSERT INTO VCC.extents (account_fk, flags) VALUES (" + ACCOUNT + ", 1 << " + KafkaEventGenerator.DATASERVICES_ENABLED_FLAG + ")",
            "INSERT INTO VCC.tenant (id, account_fk) VALUES (" + PARTITION + ", " + ACCOUNT + ")",
            "INSERT INTO VCC.partition_domains (partition_fk, domain_fk) VALUES (" + PARTITION + ", " + DOMAIN + ")",
            "INSERT INTO VCC.cluster (id, cluster_role_fk) VALUES (" + CLUSTER + ", 70)",
            "INSERT INTO VCC.domain_clusters (domain_fk, cluster_fk) VALUES (" + DOMAIN + ", " + CLUSTER + ")",
            // data center 0: system_resources.vcc_dc_id of this server
            "INSERT INTO VCC.cluster_member (cluster_fk, data_center_fk, host, port, state) VALUES (" + CLUSTER + ", 0, '" + hostPort[0] + "', "
                + hostPort[1] + ", 'enabled')",
            "INSERT INTO VCC.cluster_properties (cluster_fk, data_center_fk, grp, name, value) VALUES (" + CLUSTER
                + ", 0, 'message_publisher.create.SCC_ACD', 'bootstrap.servers', '{bootstrap.servers}'), (" + CLUSTER
                + ", 0, 'message_publisher.send.SCC_ACD', 'topic.name', '" + TOPIC + "')");
        // Started after every row exists, for TENANT only.
        ServerHarness.start(TENANT);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The server is stopped first so it no longer reads the rows or writes to the broker
        // removed below.
        ServerHarness.stop();
        cleanUp();
        KafkaEventGeneratorTest.broker.shutdown();
        KafkaEventGeneratorTest.broker.awaitShutdown();
        FileUtils.deleteQuietly(KafkaEventGeneratorTest.logDir);
    }

    @Test
    void loginStatusChangeAndInteractionStartPublishTheirEvents() throws Exception {
        // The login carries the agent's email, an empty group list and isNewSession 1.
        send(TENANT, 1000, AGENT, "a3@kafka15.test", new JSONObject().put("groups", new JSONArray()).put("isNewSession", 1));
        answer(listenUsers(TENANT, AGENT), 1000);
        send(TENANT, 1202, AGENT, new JSONObject().put("statusId", 0));
        // The status must be stored in the users row before the interaction request is published.
        assertEquals("0", stored("0", "SELECT currentStatusId FROM users WHERE id = " + AGENT));
        // The request names DOMAIN, VCC_AGENT and ITEM, matching the socialitems row seeded in
        // setUp.
        publish("five9.AgentRequests." + TENANT, new JSONObject().put("eventType", 55001).put("domainId", DOMAIN).put("userId", VCC_AGENT)
                .put("interactionId", ITEM));

        List<AgentStateEvent> agentEvents = new ArrayList<>();
        List<InteractionEvent> itemEvents = new ArrayList<>();
        TopicPartition partition = new TopicPartition(TOPIC, 0);
        Properties props = new Properties();
        props.put("bootstrap.servers", KafkaEventGeneratorTest.bootstrapServers);
        try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new ByteArrayDeserializer())) {
            consumer.assign(Collections.singletonList(partition));
            // The topic was created fresh in setUp, so reading from the beginning sees only
            // records from this run.
            consumer.seekToBeginning(Collections.singletonList(partition));
            // Ends once two interaction events arrive or after 30 seconds; agent events read by
            // then are all the checks below see.
            for (long end = System.currentTimeMillis() + 30000; itemEvents.size() < 2 && System.currentTimeMillis() < end; ) {
                for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    Five9Event event = Five9Event.parseFrom(record.value());
                    // Every record on the topic, whatever its key, must carry DOMAIN as its org
                    // id.
                    assertEquals(DOMAIN, event.getHeader().getOrgId());
                    // Records with other keys are parsed and checked above but not collected.
                    if (record.key().equals(String.valueOf(VCC_AGENT))) agentEvents.add(event.getBody().unpack(AgentStateEvent.class));
                    if (record.key().equals(ITEM)) itemEvents.add(event.getBody().unpack(InteractionEvent.class));
                }
            }
        }
        // login: not ready (status 1), no channel; status 0: ready for chat and email
        assertTrue(agentEvents.get(0).getReadyChannelsList().isEmpty());
        // The last agent event read must list both chat and email as ready channels.
        assertTrue(agentEvents.get(agentEvents.size() - 1).getReadyChannelsList().containsAll(List.of(Channel.CHAT, Channel.EMAIL)));
        assertEquals(2, itemEvents.size());
        assertTrue(itemEvents.get(0).hasCreated());
        // 99150013 is the value seeded as the groups row's five9id and also the profile's id;
        // 99150023 is the profile's five9ProfileId.
        assertEquals(99150013, itemEvents.get(1).getEnterQueue().getSkillId());
        assertEquals(99150023, itemEvents.get(1).getCampaignId());
    }

    private static void cleanUp() throws Exception {
        // Besides the seeded rows, also deletes agentstatushistory rows for the tenant, which
        // setUp does not insert.
        sql("DELETE FROM tenants WHERE id = " + TENANT, "DELETE FROM tenant_resources WHERE tenantId = " + TENANT,
            "DELETE FROM users WHERE id = " + AGENT, "DELETE FROM usersfilter WHERE id = " + AGENT,
            "DELETE FROM `groups` WHERE tenantId = " + TENANT, "DELETE FROM profiles WHERE tenantId = " + TENANT,
            "DELETE FROM socialitems WHERE tenantId = " + TENANT, "DELETE FROM agentstatushistory WHERE tenantId = " + TENANT,
            "DELETE FROM VCC.extents WHERE account_fk = " + ACCOUNT, "DELETE FROM VCC.tenant WHERE id = " + PARTITION,
            "DELETE FROM VCC.partition_domains WHERE partition_fk = " + PARTITION, "DELETE FROM VCC.cluster WHERE id = " + CLUSTER,
            "DELETE FROM VCC.domain_clusters WHERE cluster_fk = " + CLUSTER, "DELETE FROM VCC.cluster_member WHERE cluster_fk = " + CLUSTER,
            "DELETE FROM VCC.cluster_properties WHERE cluster_fk = " + CLUSTER);
    }
}
