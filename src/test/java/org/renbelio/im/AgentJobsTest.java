package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the server as its main does (from target/, beside config/), then plays the agent console:
 * publishes requests on five9.AgentRequests.<tenant> and reads the answers the server routes to the agent.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentJobsTest {

    private static final long TENANT = 990601L;
    private static final long AGENT = 99060101L;
    private static final long UNKNOWN_AGENT = 99060199L;
    private static final String DB = "jdbc:mysql://127.0.0.1:3306/SCIM";

    private static Connection bus;
    private static Channel channel;
    private static final LinkedBlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startServer() throws Exception {
        cleanUp();
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT INTO tenants (id, name, five9domainId) VALUES (" + TENANT + ", 'jobs', 0)",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + TENANT + ", 1, 2)",
            "INSERT INTO users (id, tenantId, email, fname, lname) VALUES (" + AGENT + ", " + TENANT + ", 'agent@jobs.test', 'A', 'B')",
            "INSERT INTO usersfilter (id) VALUES (" + AGENT + ")");

        RenbeLioIMServer.main(new String[0]);

        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://guest:guest@localhost:5672");
        bus = factory.newConnection();
        channel = bus.createChannel();
        String replies = "TO_USER_TENANT." + TENANT;
        channel.exchangeDeclare(replies, BuiltinExchangeType.DIRECT, false);
        String queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, replies, "tenant." + TENANT + "_user." + AGENT);
        channel.queueBind(queue, replies, "tenant." + TENANT + "_user." + UNKNOWN_AGENT);
        channel.basicConsume(queue, true, (tag, delivery) ->
                answers.add(new JSONObject(new String(delivery.getBody(), StandardCharsets.UTF_8))), tag -> { });

        // the server subscribes the tenant's request exchange once MessagingProxy has loaded the tenant
        for (int i = 0; i < 100; i++) {
            try (Channel probe = bus.createChannel()) {
                probe.exchangeDeclarePassive("five9.AgentRequests." + TENANT);
                return;
            } catch (Exception notYet) {
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (bus != null) bus.close();
        cleanUp();
    }

    @Test
    @Order(0)
    void startBringsUpEveryService() {
        Set<String> names = Thread.getAllStackTraces().keySet().stream().map(Thread::getName).collect(Collectors.toSet());
        assertTrue(names.containsAll(Set.of("MSG_RPOXY", "SOCR_SVC", "RNOP_SVC", "WB_SVC", "GAM_SVC", "DFB_SVC", "TDM_SVC")), names.toString());
    }

    @Test
    @Order(1)
    void loginIsAnsweredAndStored() throws Exception {
        send(1000, AGENT, new JSONObject().put("groups", new org.json.JSONArray()).put("isNewSession", 1));
        assertEquals(1, answer(1000).getJSONObject("payLoad").getInt("status"));
        assertEquals("1", stored("1", "SELECT currentStatusId FROM users WHERE id = " + AGENT));
        assertEquals("1", stored("1", "SELECT count(*) FROM agentstatushistory WHERE userId = " + AGENT + " AND statusId = 1"));
    }

    @Test
    @Order(2)
    void changeStatusIsAnsweredAndStored() throws Exception {
        send(1202, AGENT, new JSONObject().put("statusId", 5));
        // the status answer (15) of the login may still be on its way: wait for the one that carries 5
        answer(15, msg -> msg.getJSONObject("payLoad").getJSONObject("currentState").getInt("notReadyReasonCodeId") == 5);
        assertEquals("5", stored("5", "SELECT currentStatusId FROM users WHERE id = " + AGENT));
    }

    @Test
    @Order(3)
    void setSettingsIsAnsweredAndStored() throws Exception {
        JSONObject body = new JSONObject("{\"isFIFO\":0,\"dateRangeStart\":11,\"dateRangeEnd\":22,\"lockByUserId\":\"-1\",\"lockByDate\":33,\"autoLock\":0,"
                + "\"sortInfluence\":1,\"dispositions\":\"[]\",\"clusters\":\"[]\",\"profiles\":\"[]\",\"spams\":\"[]\","
                + "\"priorities\":\"[]\",\"sentiments\":\"[]\",\"chatACDType\":2,\"emailACDType\":2,\"socialACDType\":2,"
                + "\"onlineWorkitemACDType\":1,\"offlineWorkitemACDType\":2,\"caseACDType\":2,\"smsACDType\":3}");
        send(1004, AGENT, body);
        assertEquals(1, answer(1004).getJSONObject("payLoad").getInt("status"));
        assertEquals("0 11 1 2 3", stored("0 11 1 2 3", "SELECT concat_ws(' ', isFIFO, daterangeStart, onlineWorkitemACDtype, offlineWorkitemACDtype, smsACDtype)"
                + " FROM usersfilter WHERE id = " + AGENT));
    }

    @Test
    @Order(4)
    void logoutIsAnsweredAndStored() throws Exception {
        send(1001, AGENT, new JSONObject());
        assertEquals(1, answer(1001).getJSONObject("payLoad").getInt("status"));
        assertEquals("-1020", stored("-1020", "SELECT currentStatusId FROM users WHERE id = " + AGENT));
    }

    @Test
    @Order(5)
    void loginOfAnAgentTheTenantDoesNotHaveGetsTheErrorAnswer() throws Exception {
        send(1000, UNKNOWN_AGENT, new JSONObject().put("groups", new org.json.JSONArray()).put("isNewSession", 1));
        JSONObject error = answer(1000);
        assertEquals(String.valueOf(UNKNOWN_AGENT), error.getJSONObject("context").getString("userId"));
        assertEquals(0, error.getJSONObject("payLoad").getInt("status"));
    }

    private static void send(int msgType, long userId, JSONObject body) throws Exception {
        JSONObject header = new JSONObject().put("msgType", msgType).put("tenantId", TENANT)
                .put("userId", String.valueOf(userId)).put("email", "agent@jobs.test");
        byte[] bytes = new JSONObject().put("header", header).put("body", body).toString().getBytes(StandardCharsets.UTF_8);
        channel.basicPublish("five9.AgentRequests." + TENANT, "", null, bytes);
    }

    private static JSONObject answer(int messageId) throws Exception {
        return answer(messageId, msg -> true);
    }

    /** The next answer whose context carries the message id and that matches, skipping the others. */
    private static JSONObject answer(int messageId, java.util.function.Predicate<JSONObject> matching) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            JSONObject msg = answers.poll(500, TimeUnit.MILLISECONDS);
            if (msg != null && msg.getJSONObject("context").getInt("messageId") == messageId && matching.test(msg)) return msg;
        }
        assertNotNull(null, "no answer " + messageId);
        return null;
    }

    /** The query's value once it is the expected one (the answer may go out before the write), else its last value. */
    private static String stored(String expected, String query) throws Exception {
        String value = null;
        for (int i = 0; i < 50 && !expected.equals(value = value(query)); i++) Thread.sleep(100);
        return value;
    }

    private static String value(String query) throws Exception {
        try (java.sql.Connection db = DriverManager.getConnection(DB, "scc", "scc"); Statement st = db.createStatement();
             ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static void sql(String... statements) throws Exception {
        try (java.sql.Connection db = DriverManager.getConnection(DB, "scc", "scc"); Statement st = db.createStatement()) {
            for (String s : statements) st.executeUpdate(s);
        }
    }

    private static void cleanUp() throws Exception {
        sql("DELETE FROM tenants WHERE id = " + TENANT, "DELETE FROM tenant_resources WHERE tenantId = " + TENANT,
            "DELETE FROM users WHERE id = " + AGENT, "DELETE FROM usersfilter WHERE id = " + AGENT,
            "DELETE FROM agentstatushistory WHERE tenantId = " + TENANT);
    }
}
