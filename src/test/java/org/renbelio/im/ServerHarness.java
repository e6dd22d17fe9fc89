package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.fail;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * What the job tests share: the server started once per test class as its main does (from target/, beside
 * config/), the bus as the agent console, the chat client and the ACD use it, and the SCC database's rows.
 */
final class ServerHarness {
    static final String DB = "jdbc:mysql://127.0.0.1:3306/SCIM";

    private static Connection bus;
    private static Channel channel;

    private ServerHarness() { }

    /** Starts the server and waits until it has subscribed each tenant's request exchange. */
    static void start(long... tenants) throws Exception {
        RenbeLioIMServer.main(new String[0]);
        for (long tenant : tenants) awaitExchange("five9.AgentRequests." + tenant);
    }

    static void awaitExchange(String exchange) throws Exception {
        for (int i = 0; i < 150; i++) {
            try (Channel probe = bus().createChannel()) {
                probe.exchangeDeclarePassive(exchange);
                return;
            } catch (Exception notYet) {
                Thread.sleep(200);
            }
        }
        fail("the server never declared " + exchange);
    }

    static synchronized Connection bus() throws Exception {
        if (bus == null) {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri("amqp://guest:guest@localhost:5672");
            bus = factory.newConnection();
            channel = bus.createChannel();
        }
        return bus;
    }

    static void stop() throws Exception {
        if (bus != null) bus.close();
        bus = null;
    }

    /** The JSON messages published to the exchange under any of the keys (fanout: no key). */
    static LinkedBlockingQueue<JSONObject> listen(String exchange, BuiltinExchangeType type, String... keys) throws Exception {
        bus();
        LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        channel.exchangeDeclare(exchange, type, false);
        String queue = channel.queueDeclare().getQueue();
        if (keys.length == 0) channel.queueBind(queue, exchange, "");
        for (String key : keys) channel.queueBind(queue, exchange, key);
        channel.basicConsume(queue, true, (tag, delivery) ->
                received.add(new JSONObject(new String(delivery.getBody(), StandardCharsets.UTF_8))), tag -> { });
        return received;
    }

    /** What the server sends to these users (agents, or chat clients by interaction id) of the tenant. */
    static LinkedBlockingQueue<JSONObject> listenUsers(long tenant, long... users) throws Exception {
        String[] keys = new String[users.length];
        for (int i = 0; i < users.length; i++) keys[i] = "tenant." + tenant + "_user." + users[i];
        return listen("TO_USER_TENANT." + tenant, BuiltinExchangeType.DIRECT, keys);
    }

    /** A request as the agent console (or the chat client, userId = interaction id) sends it. */
    static void send(long tenant, int msgType, Object userId, JSONObject body) throws Exception {
        send(tenant, msgType, userId, null, body);
    }

    /** The same with the header's email, which some handlers read. */
    static void send(long tenant, int msgType, Object userId, String email, JSONObject body) throws Exception {
        JSONObject header = new JSONObject().put("msgType", msgType).put("tenantId", tenant).put("userId", String.valueOf(userId))
                .put("email", email);
        publish("five9.AgentRequests." + tenant, new JSONObject().put("header", header).put("body", body));
    }

    static void publish(String exchange, JSONObject message) throws Exception {
        bus();
        channel.basicPublish(exchange, "", null, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The next answer whose context carries the message id, skipping the others. */
    static JSONObject answer(LinkedBlockingQueue<JSONObject> from, int messageId) throws Exception {
        return answer(from, msg -> msg.has("context") && msg.getJSONObject("context").optInt("messageId") == messageId);
    }

    /** The next message that matches, skipping the others; fails after 15 s. */
    static JSONObject answer(LinkedBlockingQueue<JSONObject> from, Predicate<JSONObject> matching) throws Exception {
        return answerWithin(15, from, matching);
    }

    /** The same within the given seconds (for what the server's readers send on their own). */
    static JSONObject answerWithin(int seconds, LinkedBlockingQueue<JSONObject> from, Predicate<JSONObject> matching) throws Exception {
        JSONObject msg = within(from, matching, seconds * 1000L);
        if (msg == null) fail("no matching message in " + seconds + " s");
        return msg;
    }

    /** The query's value once it is the expected one (the answer may go out before the write), else its last value. */
    static String stored(String expected, String query) throws Exception {
        String value = null;
        for (int i = 0; i < 100 && !expected.equals(value = value(query)); i++) Thread.sleep(100);
        return value;
    }

    static String value(String query) throws Exception {
        try (java.sql.Connection db = DriverManager.getConnection(DB, "scc", "scc"); Statement st = db.createStatement();
             ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static void sql(String... statements) throws Exception {
        try (java.sql.Connection db = DriverManager.getConnection(DB, "scc", "scc"); Statement st = db.createStatement()) {
            for (String s : statements) st.executeUpdate(s);
        }
    }

    /** The next message that matches within the given time (for services that run on a longer period), else null. */
    static JSONObject within(LinkedBlockingQueue<JSONObject> from, Predicate<JSONObject> matching, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            JSONObject msg = from.poll(200, TimeUnit.MILLISECONDS);
            if (msg != null && matching.test(msg)) return msg;
        }
        return null;
    }
}
