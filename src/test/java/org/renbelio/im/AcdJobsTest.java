package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.renbelio.im.ServerHarness.answer;
import static org.renbelio.im.ServerHarness.listen;
import static org.renbelio.im.ServerHarness.listenUsers;
import static org.renbelio.im.ServerHarness.publish;
import static org.renbelio.im.ServerHarness.sql;
import static org.renbelio.im.ServerHarness.stored;

import com.rabbitmq.client.BuiltinExchangeType;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.InteractionServiceStandIn;

/**
 * Plays the ACD and the RightNow chat server: publishes their messages on five9.AgentRequests_<tenant> and reads
 * what the server sends to the agents, the chat clients, the ACD, the tenant (ALL), the RightNow chat server and
 * the interaction service's stand-in. The two agents are logged in by the server's start (activelogins).
 */
class AcdJobsTest {

    private static final long TENANT = 991101L;
    private static final long AGENT = 99110101L;          // cherry-picks every media, RightNow chat id 7
    private static final long ACD_AGENT = 99110102L;      // emails by the ACD queue, no RightNow chat id
    private static final long GROUP = 99110000L;
    private static final String ACD_IN = "five9.AgentRequests_" + TENANT;

    private static InteractionServiceStandIn interactionService;
    private static LinkedBlockingQueue<JSONObject> agent;
    private static LinkedBlockingQueue<JSONObject> acdAgent;
    private static LinkedBlockingQueue<JSONObject> chatClient;
    private static LinkedBlockingQueue<JSONObject> acd;
    private static LinkedBlockingQueue<JSONObject> all;
    private static LinkedBlockingQueue<JSONObject> rightNow;

    @BeforeAll
    static void startServer() throws Exception {
        cleanUp();
        interactionService = InteractionServiceStandIn.start(0);
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT INTO tenants (id, name, five9domainId, freedomEnabled, externalRoutingEnabled) VALUES (" + TENANT + ", 'acd', 0, 1, 1)",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + TENANT + ", 1, 2)",
            "INSERT INTO serviceendpoints (tenantId, serviceName, location, url) VALUES (" + TENANT + ", 'SIS', 'local', 'http://localhost:"
                    + interactionService.port() + "')",
            "INSERT INTO users (id, tenantId, email, fname, lname, rightNowChatId) VALUES (" + AGENT + ", " + TENANT
                    + ", 'agent1@acd.test', 'Agent', 'One', 7), (" + ACD_AGENT + ", " + TENANT + ", 'agent2@acd.test', 'Agent', 'Two', -1)",
            "INSERT INTO usersfilter (id, emailACDtype) VALUES (" + AGENT + ", 1), (" + ACD_AGENT + ", 2)",
            "INSERT INTO activelogins (userId, tenantId, `groups`) VALUES (" + AGENT + ", " + TENANT + ", '[{\"id\":" + GROUP + "}]'), ("
                    + ACD_AGENT + ", " + TENANT + ", '[{\"id\":" + GROUP + "}]')",
            "INSERT INTO `groups` (id, tenantId, name) VALUES (" + GROUP + ", " + TENANT + ", 'acd group')",
            "INSERT INTO profiles (id, tenantId, groupId, name) VALUES (" + GROUP + ", " + TENANT + ", " + GROUP + ", 'acd profile')",
            "INSERT INTO mailaccounts (profileId, tenantId, enableAutoPushback, autoPushbackInterval, autoPushback4LoggedinUsers) VALUES ("
                    + GROUP + ", " + TENANT + ", 1, 1, 1)",
            "INSERT INTO chatprofiles (id, waitMessage, dynamicWaitMessage, welcomeMessage, enableChatRequeue, chatRequeueIdleTime) VALUES ("
                    + GROUP + ", 'Please wait', 'About <wait> to go', 'Welcome', 1, 1)",
            "INSERT INTO socialitems (id, tenantId, profileId, groupId, workedById, title, mediatype, submediaType, source, personId, startTime, datePublished) VALUES "
                    + item("99110001", 0, 2000, 0, "Email") + "," + item("99110002", 0, 1000, 0, "Chat") + ","
                    + item("99110003", 0, 3000, 0, "Workitem") + "," + item("99110006", 0, 2000, 0, "Email") + ","
                    + item("99110007", 0, 2000, 0, "Email") + ","
                    + item("99110008", AGENT, 1000, 101, "Chat"),
            "INSERT INTO chatitems (Id, tenantId, usernames) VALUES ('99110002', " + TENANT + ", '[]')");
        agent = listenUsers(TENANT, AGENT);
        acdAgent = listenUsers(TENANT, ACD_AGENT);
        chatClient = listenUsers(TENANT, 99110002L);
        acd = listen("five9.ACDRequests_" + TENANT, BuiltinExchangeType.FANOUT);
        all = listen("five9.TenantRequests." + TENANT, BuiltinExchangeType.FANOUT);
        rightNow = listen("five9.RN_CHATSERVER_90." + TENANT, BuiltinExchangeType.FANOUT);
        ServerHarness.start(TENANT);
    }

    @AfterAll
    static void stop() throws Exception {
        ServerHarness.stop();
        interactionService.stop();
        cleanUp();
    }

    @Test
    void offerGoesToTheAgentOrToTheInteractionService() throws Exception {
        acdMessage(35000, "99110001", AGENT);
        JSONObject offer = answer(agent, 19500);
        assertEquals("99110001", offer.getJSONObject("payLoad").getJSONObject("interaction").getString("id"));
        acdMessage(35000, "99110003", AGENT);
        request("PATCH /interaction/orgs/0/users/0/workitems/99110003/offer ");
    }

    @Test
    void assignMakesTheItemTheAgentsAndAcceptsAChat() throws Exception {
        acdMessage(35001, "99110001", AGENT);
        assertEquals("99110001", answer(agent, 19503).getJSONObject("payLoad").getString("interactionId"));
        answer(all, msg -> msg.has("context") && msg.getJSONObject("context").getInt("messageId") == 1102
                && "99110001".equals(msg.getJSONObject("payLoad").getString("interactionId")));
        assertEquals(String.valueOf(AGENT), stored(String.valueOf(AGENT), "SELECT workedById FROM socialitems WHERE id = '99110001'"));

        acdMessage(35001, "99110003", AGENT);
        request("PATCH /interaction/orgs/0/users/0/workitems/99110003/assign ");

        acdMessage(35001, "99110002", AGENT);
        assertEquals(String.valueOf(AGENT), answer(chatClient, 18000).getJSONObject("payLoad").getString("userId"));
        answer(agent, 18001);
        // the chat's requeue timer (chatRequeueIdleTime 1) posts 50000: the chat goes back to its group
        assertEquals("99110000", stored("99110000", "SELECT groupId FROM itemrequeue WHERE itemId = '99110002' AND mediaType = 1000"));
    }

    @Test
    void emailPushbackSendsTheItemBackToItsGroup() throws Exception {
        acdMessage(35001, "99110006", AGENT);
        answer(agent, 19503);
        // what the email's pushback timer posts on the tenant queue when it runs out
        publish("five9.AgentRequests." + TENANT, new JSONObject().put("header", new JSONObject().put("msgType", 50000))
                .put("action", 1).put("interactionId", "99110006").put("userId", AGENT).put("tenantId", TENANT)
                .put("groupId", GROUP).put("mediaType", 2000).put("profileId", String.valueOf(GROUP)));
        answer(acd, msg -> msg.getInt("msgType") == 25001 && "99110006".equals(msg.getString("itemId")));
        assertEquals("99110000 2000", stored("99110000 2000",
                "SELECT concat_ws(' ', profileId, mediaType) FROM itemrequeue WHERE itemId = '99110006'"));
    }

    @Test
    void refusedItemIsOfferedToTheGroupsCherryPickingUsersOnly() throws Exception {
        publish(ACD_IN, acd(35002, "99110007", ACD_AGENT).put("reason", 0));
        answer(agent, msg -> msg.getJSONObject("context").getInt("messageId") == 19506
                && "99110007".equals(msg.getJSONObject("context").getString("correlationId")));
        // the refusing agent takes emails from the ACD queue, not by cherry picking: its refusal comes with no offer before it
        JSONObject first = answer(acdAgent, msg -> "99110007".equals(msg.getJSONObject("context").getString("correlationId")));
        assertEquals(19504, first.getJSONObject("context").getInt("messageId"));
        assertEquals("-5000", stored("-5000", "SELECT currentStatusId FROM users WHERE id = " + ACD_AGENT));
    }

    @Test
    void syncAnswersTheAcdForEveryAgent() throws Exception {
        publish(ACD_IN, new JSONObject().put("msgType", 35003).put("tenantId", String.valueOf(TENANT)));
        answer(acd, msg -> msg.getInt("msgType") == 25000 && msg.getLong("id") == AGENT);
        answer(acd, msg -> msg.getInt("msgType") == 25000 && msg.getLong("id") == ACD_AGENT);
    }

    @Test
    void dynamicWaitTimeTellsTheChatClient() throws Exception {
        publish(ACD_IN, acd(35004, "99110002", AGENT).put("profileId", String.valueOf(GROUP)).put("waitTime", 130));
        JSONObject wait = answer(chatClient, msg -> msg.has("context") && msg.getJSONObject("context").getInt("messageId") == 17001);
        assertTrue(wait.getJSONObject("payLoad").getString("interaction").contains("About 3 minutes to go"), wait.toString());
    }

    @Test
    void timeoutAsksTheInteractionServiceForTheStatus() throws Exception {
        acdMessage(35006, "99110003", AGENT);
        request("PATCH /interaction/orgs/0/users/0/workitems/statuscheck {\"userId\":0,\"interactionStatusList\":[{\"interactionId\":\"99110003\",\"status\":1}]}");
        // the offered items' list, on a tenant with external routing: the agent's sub-media 101 items too
        publish(ACD_IN, acd(35005, "", AGENT).put("itemsList", new org.json.JSONArray()
                .put(new JSONObject().put("itemId", "99110003").put("timeElapsed", 5).put("subMediaType", 101))));
        request("PATCH /interaction/orgs/0/users/0/workitems/statuscheck {\"userId\":0,\"interactionStatusList\":[{\"interactionId\":\"99110003\",\"status\":1},"
                + "{\"interactionId\":\"99110008\",\"status\":2}]}");
    }

    @Test
    void rightNowChatIsQueuedAssignedAndEnded() throws Exception {
        publish(ACD_IN, rightNowChat("RN-99110004"));
        answer(acd, msg -> msg.getInt("msgType") == 25001 && "RN-99110004".equals(msg.getString("itemId")));
        answer(agent, msg -> msg.getJSONObject("context").getInt("messageId") == 19506
                && "RN-99110004".equals(msg.getJSONObject("context").getString("correlationId")));

        acdMessage(35001, "RN-99110004", ACD_AGENT);
        JSONObject error = answer(acdAgent, 19501);
        assertEquals(String.valueOf(ACD_AGENT), error.getJSONObject("context").getString("userId"));
        assertEquals(0, error.getJSONObject("payLoad").getInt("status"));

        acdMessage(35001, "RN-99110004", AGENT);
        JSONObject assigned = answer(rightNow, msg -> msg.getInt("msgType") == 45002);
        assertEquals("7", assigned.getString("agentId"));

        publish(ACD_IN, new JSONObject().put("msgType", 45003).put("tenantId", String.valueOf(TENANT)).put("interactionId", "RN-99110004")
                .put("messageId", 45003).put("broadcast", false));
        assertEquals(String.valueOf(AGENT), answer(agent, 45003).getJSONObject("context").getString("userId"));

        publish(ACD_IN, new JSONObject().put("msgType", 45001).put("tenantId", String.valueOf(TENANT)).put("interactionId", "RN-99110004"));
        assertEquals("1 -1000", stored("1 -1000", "SELECT concat_ws(' ', c.wasTerminated, s.dispositionId) FROM chatitems c"
                + " JOIN socialitems s ON s.id = c.Id WHERE c.Id = 'RN-99110004'"));
    }

    @Test
    void rightNowChatEndedBeforeAnyAgentIsDropped() throws Exception {
        publish(ACD_IN, rightNowChat("RN-99110005"));
        answer(acd, msg -> msg.getInt("msgType") == 25001 && "RN-99110005".equals(msg.getString("itemId")));
        publish(ACD_IN, new JSONObject().put("msgType", 45001).put("tenantId", String.valueOf(TENANT)).put("interactionId", "RN-99110005"));
        answer(all, msg -> msg.has("context") && msg.getJSONObject("context").getInt("messageId") == 19507
                && "RN-99110005".equals(msg.getJSONObject("payLoad").getString("interactionId")));
        answer(acd, msg -> msg.getInt("msgType") == 25001 && "RN-99110005".equals(msg.getString("itemId")) && msg.getInt("status") == 3);
        assertEquals("-1000", stored("-1000", "SELECT dispositionId FROM socialitems WHERE id = 'RN-99110005'"));
    }

    private static String item(String id, long workedBy, int media, int subMedia, String source) {
        return String.format("('%s', %d, %d, %d, %d, 'item %s', %d, %d, '%s', 'p%s', UNIX_TIMESTAMP(), UNIX_TIMESTAMP())", id, TENANT, GROUP, GROUP, workedBy, id, media, subMedia, source, id);
    }

    /** The ACD's message: ids as strings, as the handler reads them. */
    private static JSONObject acd(int msgType, String itemId, long userId) {
        return new JSONObject().put("msgType", msgType).put("tenantId", String.valueOf(TENANT)).put("itemId", itemId)
                .put("userId", String.valueOf(userId)).put("userEmail", userId == AGENT ? "agent1@acd.test" : "agent2@acd.test")
                .put("groupId", String.valueOf(GROUP)).put("profileId", String.valueOf(GROUP));
    }

    private static void acdMessage(int msgType, String itemId, long userId) throws Exception {
        publish(ACD_IN, acd(msgType, itemId, userId));
    }

    private static JSONObject rightNowChat(String id) {
        return new JSONObject().put("msgType", 45000).put("tenantId", String.valueOf(TENANT)).put("interactionId", id)
                .put("profileId", String.valueOf(GROUP)).put("emailAddress", "client@acd.test").put("chatId", "rn-" + id)
                .put("question", "Where is my order?").put("fname", "Cli").put("lname", "Ent");
    }

    /** Waits for the interaction service's stand-in to take a request that starts with the text. */
    private static void request(String start) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String request = interactionService.requests.poll(200, TimeUnit.MILLISECONDS);
            if (request != null && request.startsWith(start)) return;
        }
        fail("the interaction service got no " + start);
    }

    private static void cleanUp() throws Exception {
        String t = String.valueOf(TENANT);
        sql("DELETE FROM tenants WHERE id = " + t, "DELETE FROM tenant_resources WHERE tenantId = " + t,
            "DELETE FROM serviceendpoints WHERE tenantId = " + t, "DELETE FROM users WHERE tenantId = " + t,
            "DELETE FROM usersfilter WHERE id IN (" + AGENT + ", " + ACD_AGENT + ")", "DELETE FROM activelogins WHERE tenantId = " + t,
            "DELETE FROM `groups` WHERE tenantId = " + t, "DELETE FROM profiles WHERE tenantId = " + t,
            "DELETE FROM mailaccounts WHERE tenantId = " + t, "DELETE FROM chatprofiles WHERE id = " + GROUP,
            "DELETE FROM socialitems WHERE tenantId = " + t, "DELETE FROM socialitemsdata WHERE tenantId = " + t,
            "DELETE FROM chatitems WHERE tenantId = " + t, "DELETE FROM itemrequeue WHERE tenantId = " + t,
            "DELETE FROM agentstatushistory WHERE tenantId = " + t, "DELETE FROM author WHERE tenantId = " + t);
    }
}
