/*
 * Drives the web chat server end to end over the message bus and the database. A static setup
 * seeds one tenant with a group, three chat profiles, agents and login rows. It then opens queues
 * for the chat client ids, the two group agents, the tenant fanout and the ACD fanout, and starts
 * the server. Tests run in a fixed order and share chats: 99140010, 99140013 and 99140015 are
 * created early and reused later, so running one test alone or reordering them changes what they
 * find. Each test sends a request, waits for the matching answer on a queue, and checks the rows
 * it left.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renbelio.im.ServerHarness.answer;
import static org.renbelio.im.ServerHarness.listen;
import static org.renbelio.im.ServerHarness.listenUsers;
import static org.renbelio.im.ServerHarness.publish;
import static org.renbelio.im.ServerHarness.send;
import static org.renbelio.im.ServerHarness.sql;
import static org.renbelio.im.ServerHarness.stored;

import com.rabbitmq.client.BuiltinExchangeType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.InteractionServiceStandIn;

/**
 * The web chat: the chat client (userId = interaction id) and the agents (auto-logged in from their activelogins rows)
 * publish on five9.AgentRequests.<tenant>; answers are read on the client's and agents' keys, the tenant broadcast and
 * the ACD exchange. A chat gets its owner as the ACD's assignment leaves it: socialitems.workedById.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebChatJobsTest {

    /**
     * All ids share one prefix so cleanUp can remove them by tenant, group or id range.
     */
    private static final long TENANT = 991401L;
    private static final long GROUP = 99140000L;
    private static final long PROFILE = 99140001L;
    /**
     * Only OWNER and MATE are group users with maxChat -1. BUSY has maxChat 0 and an empty group
     * list, and UNKNOWN has no users row. All four lie inside the usersfilter range
     * 99140100..99140199 that cleanUp deletes.
     */
    private static final long OWNER = 99140101L, MATE = 99140102L, BUSY = 99140103L, UNKNOWN = 99140199L;

    /**
     * These queues are shared by every test and opened once in startServer. The helpers below pick
     * single messages out of them by message id and chat id.
     */
    private static LinkedBlockingQueue<JSONObject> client, owner, mate, all, acd;
    /**
     * Started with port 0; its real port is read back through port() for the SIS endpoint row and
     * for the direct request in test 3.
     */
    private static InteractionServiceStandIn interactionService;

    @BeforeAll
    static void startServer() throws Exception {
        // Clears rows left by an aborted earlier run, since every seed insert except
        // system_resources is a plain INSERT that would fail on a duplicate.
        cleanUp();
        interactionService = InteractionServiceStandIn.start(0);
        // The system_resources row is not tenant-scoped and cleanUp never deletes it, hence INSERT
        // IGNORE. The AVA profile gets no chatprofiles row. The SIS endpoint URL needs the
        // interaction service's port, so that service must start first.
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT INTO tenants (id, name, five9domainId) VALUES (" + TENANT + ", 'webchat', 0)",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + TENANT + ", 1, 2)",
            "INSERT INTO `groups` (id, tenantId, name) VALUES (" + GROUP + ", " + TENANT + ", 'Chat group')",
            "INSERT INTO profiles (id, tenantId, groupId, name) VALUES (" + PROFILE + ", " + TENANT + ", " + GROUP + ", 'webchat'),"
                + " (99140002, " + TENANT + ", " + GROUP + ", 'ivrchat'), (99140003, " + TENANT + ", " + GROUP + ", 'AVA')",
            "INSERT INTO chatprofiles (id, waitMessage, terminateMessage, ivrEnabled) VALUES (" + PROFILE + ", 'Please wait', 'Bye', 0),"
                + " (99140002, 'Please wait', 'Bye', 1)",
            "INSERT INTO users (id, tenantId, email, fname, lname, chatName, maxChat) VALUES (" + OWNER + ", " + TENANT + ", 'ann@webchat.test', 'Ann', 'A', 'Ann', -1),"
                + " (" + MATE + ", " + TENANT + ", 'bob@webchat.test', 'Bob', 'B', 'Bob', -1), (" + BUSY + ", " + TENANT + ", 'cy@webchat.test', 'Cy', 'C', 'Cy', 0),"
                + " (99140109, " + TENANT + ", 'ava@webchat.test', 'AVA', 'Bot', 'AVA', -1)",
            "INSERT INTO usersfilter (id) VALUES (" + OWNER + "), (" + MATE + "), (" + BUSY + ")",
            "INSERT INTO groupusers (groupId, userId) VALUES (" + GROUP + ", " + OWNER + "), (" + GROUP + ", " + MATE + ")",
            "INSERT INTO activelogins (userId, tenantId, `groups`) VALUES (" + OWNER + ", " + TENANT + ", '[{\"id\":" + GROUP + "}]'),"
                + " (" + MATE + ", " + TENANT + ", '[{\"id\":" + GROUP + "}]'), (" + BUSY + ", " + TENANT + ", '[]')",
            "INSERT INTO serviceendpoints (tenantId, serviceName, location, url) VALUES (" + TENANT + ", 'SIS', 'local', 'http://127.0.0.1:"
                + interactionService.port() + "')");
        // Every chat id a test uses must be listed here, because toClient reads only this queue.
        client = listenUsers(TENANT, 99140010, 99140011, 99140012, 99140013, 99140014, 99140015, 99140016, 99140017, 99140018);
        owner = listenUsers(TENANT, OWNER);
        mate = listenUsers(TENANT, MATE);
        // The listeners are opened before ServerHarness.start, so they are in place before the
        // server publishes anything.
        all = listen("five9.TenantRequests." + TENANT, BuiltinExchangeType.FANOUT);
        acd = listen("five9.ACDRequests_" + TENANT, BuiltinExchangeType.FANOUT);
        ServerHarness.start(TENANT);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server stops before the HTTP service it posts to, and the rows are removed last.
        ServerHarness.stop();
        interactionService.stop();
        cleanUp();
    }

    @Test
    @Order(1)
    void newChatIsStoredQueuedAndOfferedToTheGroupsCherryPickers() throws Exception {
        // Chat 99140010 is left unassigned here and is ended with no agent in test 9.
        newChat("99140010", "webchat");
        JSONObject created = toClient("99140010", 17001).getJSONObject("payLoad");
        assertEquals(1, created.getInt("status"));
        assertEquals(String.valueOf(PROFILE), created.getString("profileId"));
        assertEquals("Please wait", new JSONObject(created.getString("interaction")).getString("content"));
        assertEquals(1, toAcd("99140010").getInt("status"));
        // Both group agents must receive message 19506 whose JSON names this chat id.
        for (LinkedBlockingQueue<JSONObject> agent : java.util.List.of(owner, mate))
            answer(agent, m -> m.getJSONObject("context").getInt("messageId") == 19506 && m.toString().contains("\"id\":\"99140010\""));
        // a logged-in agent of a group whose id starts with this group's is not one of its users
        sql("INSERT INTO activelogins (userId, tenantId, `groups`) VALUES (99140104, " + TENANT + ", '[{\"id\":" + GROUP + "1}]')");
        // The extra login's group list is '[{"id":991400001}]', whose text contains 99140000. A
        // prefix or substring match would wrongly add user 99140104, so the set must stay exactly
        // OWNER and MATE.
        assertEquals(java.util.Set.of(OWNER, MATE), new java.util.HashSet<>(HandleChatMessages.getUsersFromGroup(TENANT, GROUP)));
        sql("DELETE FROM activelogins WHERE userId = 99140104");
        // Expects "99140000 0 1" joined by concat_ws: the chat's group, not terminated, and
        // exactly one author row for the client's email.
        assertEquals(GROUP + " 0 1", stored(GROUP + " 0 1", "SELECT concat_ws(' ', s.groupId, c.wasTerminated, (SELECT count(*) FROM author a WHERE a.email = 'carl@webchat.test'))"
                + " FROM socialitems s JOIN chatitems c ON c.id = s.id JOIN socialitemsdata d ON d.id = s.id WHERE s.id = '99140010'"));
    }

    @Test
    @Order(2)
    void newChatWithoutAuthorGetsTheErrorAnswer() throws Exception {
        // The body has no author object, so the client gets status 0 instead of 1.
        send(TENANT, 17001, "99140011", new JSONObject().put("interactionId", "99140011").put("profileName", "webchat"));
        assertEquals(0, toClient("99140011", 17001).getJSONObject("payLoad").getInt("status"));
    }

    @Test
    @Order(3)
    void ivrProfileChatIsPostedToTheInteractionServiceWhichHandsItBackAndARefusedPostFallsBackToTheQueue() throws Exception {
        // With ivrEnabled 1, the chat is posted to the interaction service. The 0 in the path
        // matches the domain id seeded on the tenants row.
        newChat("99140012", "ivrchat");
        String post = interactionService.requests.poll(15, TimeUnit.SECONDS);
        assertTrue(post.startsWith("POST /interaction/orgs/0/workitems/99140012/new {"), post);
        assertEquals("carl@webchat.test", new JSONObject(post.substring(post.indexOf('{'))).getString("fromEmail"));
        // the interaction service hands the stored chat back
        send(TENANT, 17001, "99140012", new JSONObject().put("interactionId", "99140012").put("msgSource", "IntrxSvc").put("groupId", String.valueOf(GROUP)));
        assertEquals(1, toClient("99140012", 17001).getJSONObject("payLoad").getInt("status"));
        toAcd("99140012");

        // the interaction service already holds a work item 99140013 (409): the chat falls back to the queue
        HttpURLConnection held = (HttpURLConnection) new URL("http://localhost:" + interactionService.port()
                + "/interaction/orgs/0/workitems/99140013/new").openConnection();
        held.setRequestMethod("POST");
        assertEquals(200, held.getResponseCode());
        interactionService.requests.clear();
        newChat("99140013", "ivrchat");
        // Although the post is refused, the client still gets status 1 and the chat still reaches
        // the ACD.
        assertTrue(interactionService.requests.poll(15, TimeUnit.SECONDS).startsWith("POST /interaction/orgs/0/workitems/99140013/new"));
        assertEquals(1, toClient("99140013", 17001).getJSONObject("payLoad").getInt("status"));
        toAcd("99140013");
    }

    @Test
    @Order(4)
    void avaChatIsAnsweredByTheAvaSession() throws Exception {
        // The AVA profile opens with message 18000 to the client. Replies to the client's 17002
        // messages come from user 99140109, and 17003 closes the session.
        newChat("99140014", "AVA");
        toClient("99140014", 18000);
        send(TENANT, 17002, "99140014", chatBody("99140014", "v1").put("content", "tenant:webchat"));
        JSONObject answer = toClient("99140014", 18001).getJSONObject("payLoad");
        assertEquals("99140109", answer.getString("userId"));
        // The expected text is exactly what the session returns for the content "tenant:webchat".
        assertEquals("Web Enabled 0 Freedom Enabled 0 ||  AC - 1 ||  :: ZK  -> null in  null",
                new JSONObject(answer.getString("interaction")).getString("content"));
        send(TENANT, 17003, "99140014", chatBody("99140014", "v2"));
        toClient("99140014", 17003);
    }

    @Test
    @Order(5)
    void addAgentsTakesTheReadyOnesIntoTheConferenceAndRefusesTheOthers() throws Exception {
        // Chat 99140015 is owned by OWNER here and reused by tests 6 and 7.
        assignedChat("99140015");
        // Of the three users to add, only MATE is a logged-in group user with room for chats.
        send(TENANT, 18008, OWNER, chatBody("99140015", "c1").put("users", ids(OWNER, MATE)).put("addUsers", ids(MATE, UNKNOWN, BUSY))
                .put("addUserNames", new JSONArray().put("Bob").put("X").put("Cy")));
        JSONObject result = answer(owner, m -> m.getJSONObject("context").getInt("messageId") == 18008).getJSONObject("payLoad");
        assertEquals("[\"99140102\"]", result.get("includedIds").toString());
        JSONArray excluded = result.getJSONArray("excludedIds"), reasons = result.getJSONArray("excludedReasons");
        // A map is compared because the order of the two excluded ids is not fixed. Each excluded
        // id stays paired with its own reason code at the same index.
        assertEquals(java.util.Map.of("99140199", -3, "99140103", -5), java.util.Map.of(excluded.getString(0), reasons.getInt(0), excluded.getString(1), reasons.getInt(1)));
        // The added agent gets 18008 and then 18011 naming the chat, and an itemsConferences row
        // is written for it.
        answer(mate, 18008);
        assertEquals("99140015", answer(mate, 18011).getJSONObject("payLoad").getString("interactionId"));
        toClient("99140015", 18008);
        assertEquals("1", stored("1", "SELECT count(*) FROM itemsConferences WHERE interactionId = '99140015' AND userId = " + MATE));

        // When no requested user can be added, the owner gets status 0 and a following 18020.
        send(TENANT, 18008, OWNER, chatBody("99140015", "c2").put("addUsers", ids(UNKNOWN)));
        assertEquals(0, answer(owner, m -> m.getJSONObject("context").getInt("messageId") == 18008).getJSONObject("payLoad").getInt("status"));
        answer(owner, 18020);
    }

    @Test
    @Order(6)
    void agentMessagesGoToTheClientTheOwnerAndTheConferenceAndRemovingAnAgentEndsItsSession() throws Exception {
        // The agent's text must reach the client with its own messageId, be echoed to the owner
        // and the conference, write one firstresponse row and be appended to fullData.
        send(TENANT, 18001, OWNER, chatBody("99140015", "a1").put("content", "Hello, I am Ann").put("users", ids(OWNER, MATE)));
        assertEquals("a1", new JSONObject(toClient("99140015", 18001).getJSONObject("payLoad").getString("interaction")).getString("messageId"));
        answer(owner, 18001);
        answer(mate, 18001);
        assertEquals("1 1", stored("1 1", "SELECT concat_ws(' ', (SELECT count(*) FROM firstresponse WHERE id = '99140015'),"
                + " (SELECT fullData LIKE '%Hello, I am Ann%' FROM socialitemsdata WHERE id = '99140015'))"));
        // Types 18005 and 18007 take the same path to the client and the conference member.
        for (int type : new int[] {18005, 18007}) {
            send(TENANT, type, OWNER, chatBody("99140015", "a" + type).put("users", ids(OWNER, MATE)));
            toClient("99140015", type);
            answer(mate, type);
        }
        // another agent still in the conference keeps its row
        sql("INSERT INTO itemsConferences (interactionId, userId, tenantId) VALUES ('99140015', " + BUSY + ", " + TENANT + ")");
        // Removing MATE must delete only MATE's conference row and keep BUSY's. Expected:
        // "99140103 [99140101]", with usernames left listing the owner alone.
        send(TENANT, 18009, OWNER, chatBody("99140015", "a2").put("users", ids(OWNER, MATE)).put("removeUsers", ids(MATE)));
        toClient("99140015", 18009);
        assertEquals(BUSY + " [99140101]", stored(BUSY + " [99140101]", "SELECT concat_ws(' ', (SELECT group_concat(userId) FROM itemsConferences WHERE interactionId = '99140015'),"
                + " (SELECT usernames FROM chatitems WHERE id = '99140015'))"));
    }

    @Test
    @Order(7)
    void clientMessagesAreRelayedToTheOwnerAndTheConference() throws Exception {
        // Each client message type must reach the owner with its own messageId, and reach the
        // conference member.
        for (int type : new int[] {17002, 17004, 17005}) {
            send(TENANT, type, "99140015", chatBody("99140015", "m" + type).put("content", "Where is my order?").put("users", ids(OWNER, MATE)));
            String id = new JSONObject(answer(owner, type).getJSONObject("payLoad").getString("interaction")).getString("messageId");
            assertEquals("m" + type, id);
            answer(mate, type);
        }
        // Only the 17002 message is written to fullData; 17004 must not be, and 17005 is not
        // checked.
        assertEquals("1", stored("1", "SELECT fullData LIKE '%\"m17002\"%' AND fullData NOT LIKE '%\"m17004\"%' FROM socialitemsdata WHERE id = '99140015'"));
    }

    @Test
    @Order(8)
    void agentEndsTheChat() throws Exception {
        assignedChat("99140016");
        // The profileId selects the chat profile, whose terminateMessage "Bye" is sent to the
        // client.
        send(TENANT, 18002, OWNER, chatBody("99140016", "e1").put("profileId", String.valueOf(PROFILE)).put("users", ids(OWNER, MATE)));
        answer(owner, 18002);
        answer(mate, 18002);
        assertEquals("Bye", new JSONObject(toClient("99140016", 18002).getJSONObject("payLoad").getString("interaction")).getString("content"));
        // Ending the chat sets wasTerminated to 1 and a nonzero resDate.
        assertEquals("1 1", stored("1 1", "SELECT concat_ws(' ', c.wasTerminated, s.resDate > 0) FROM chatitems c JOIN socialitems s ON s.id = c.id WHERE c.id = '99140016'"));
    }

    @Test
    @Order(9)
    void clientEndsTheChatWithNoAgentInPreviewOrWithItsAgentAndOnceOnly() throws Exception {
        // no agent yet: out of the ACD and the agents' lists, dropped
        send(TENANT, 17003, "99140010", chatBody("99140010", "t1").put("profileId", String.valueOf(PROFILE)));
        toClient("99140010", 17003);
        // The ACD gets status 3 here, against 1 when the chat was offered. The tenant broadcast
        // gets 19507, and the code -1000 is stored on the socialitems row.
        assertEquals(3, toAcd("99140010").getInt("status"));
        toAll("99140010", 19507);
        assertEquals("-1000", stored("-1000", "SELECT dispositionId FROM socialitems WHERE id = '99140010'"));

        // a preview chat offered to the agent and not engaged: the agent's disposition
        send(TENANT, 17001, "99140017", chatBody("99140017", null).put("profileName", "webchat").put("previewChat", 1)
                .put("author", new JSONObject().put("firstName", "Carl").put("lastName", "C").put("email", "carl@webchat.test")));
        toClient("99140017", 17001);
        assign("99140017");
        send(TENANT, 17003, "99140017", chatBody("99140017", "t2"));
        toAll("99140017", 19507);
        assertEquals("-1001", stored("-1001", "SELECT dispositionId FROM itemsdispositions WHERE id = '99140017'"));

        // with its agent: the terminate text to the client, the owner and the conference (from itemsConferences)
        assignedChat("99140018");
        // The 17003 body carries no users list, so MATE can only be reached through this
        // itemsConferences row.
        sql("INSERT INTO itemsConferences (interactionId, userId, tenantId) VALUES ('99140018', " + MATE + ", " + TENANT + ")");
        send(TENANT, 17003, "99140018", chatBody("99140018", "t3").put("profileId", String.valueOf(PROFILE)));
        assertEquals("Bye", new JSONObject(toClient("99140018", 17003).getJSONObject("payLoad").getString("interaction")).getString("content"));
        answer(owner, m -> m.getJSONObject("context").getInt("messageId") == 17003 && m.toString().contains("t3"));
        answer(mate, m -> m.getJSONObject("context").getInt("messageId") == 17003 && m.toString().contains("t3"));
        assertEquals("1 1", stored("1 1", "SELECT concat_ws(' ', c.wasTerminated, s.resDate > 0) FROM chatitems c JOIN socialitems s ON s.id = c.id WHERE c.id = '99140018'"));

        // already terminated: skipped, so the next answer the client gets is the one to a later request
        send(TENANT, 17003, "99140018", chatBody("99140018", "t4"));
        // No answer comes for t4, so the first client message correlated to 99140018 must be this
        // 17001 answer.
        send(TENANT, 17001, "99140018", new JSONObject().put("interactionId", "99140018").put("profileName", "webchat"));
        assertEquals(17001, answer(client, m -> m.getJSONObject("context").getString("correlationId").equals("99140018")).getJSONObject("context").getInt("messageId"));
    }

    @Test
    @Order(10)
    void idleChatIsRequeuedToItsGroup() throws Exception {
        // Reuses 99140013 from test 3; assignedChat skips creation because its socialitems row
        // already exists.
        assignedChat("99140013");
        // Published straight to the agent requests exchange with msgType 50000. The profile is
        // ivrchat's id, and the mediaType is 1000.
        publish("five9.AgentRequests." + TENANT, new JSONObject().put("header", new JSONObject().put("msgType", 50000)).put("interactionId", "99140013")
                .put("userId", String.valueOf(OWNER)).put("tenantId", String.valueOf(TENANT)).put("groupId", String.valueOf(GROUP))
                .put("profileId", "99140002").put("mediaType", 1000));
        // Requeueing sends 1751 on the tenant broadcast and to the client carrying the group id.
        // MATE is offered the chat, and the ACD gets status 1.
        toAll("99140013", 1751);
        assertEquals(GROUP, toClient("99140013", 1751).getJSONObject("payLoad").getLong("groupId"));
        answer(mate, m -> m.getJSONObject("context").getInt("messageId") == 19506 && m.toString().contains("\"id\":\"99140013\""));
        assertEquals(1, toAcd("99140013").getInt("status"));
        // Expects "-5000 0 1": the owner's new status id, workedById reset to 0, and one
        // itemrequeue row.
        assertEquals("-5000 0 1", stored("-5000 0 1", "SELECT concat_ws(' ', (SELECT currentStatusId FROM users WHERE id = " + OWNER + "),"
                + " (SELECT workedById FROM socialitems WHERE id = '99140013'), (SELECT count(*) FROM itemrequeue WHERE itemId = '99140013'))"));
    }

    /**
     * customFields is sent as a JSON string holding an array, not as a nested JSONArray.
     */
    private static void newChat(String chatId, String profile) throws Exception {
        send(TENANT, 17001, chatId, new JSONObject().put("interactionId", chatId).put("profileName", profile)
                .put("author", new JSONObject().put("firstName", "Carl").put("lastName", "Client").put("email", "carl@webchat.test"))
                .put("customFields", "[{\"key\":\"Question\",\"value\":\"Where is my order?\",\"isTitle\":1}]"));
    }

    /** A new chat that the owner works, as the ACD's assignment leaves it. */
    private static void assignedChat(String chatId) throws Exception {
        // A chat is created only when it has no socialitems row yet. Its 17001 answer is consumed
        // here so a later toClient for the same chat cannot match it.
        if (!"1".equals(ServerHarness.value("SELECT count(*) FROM socialitems WHERE id = '" + chatId + "'"))) {
            newChat(chatId, "webchat");
            toClient(chatId, 17001);
        }
        assign(chatId);
    }

    /**
     * Sets the owner the way the ACD's assignment would, without sending any message.
     */
    private static void assign(String chatId) throws Exception {
        sql("UPDATE socialitems SET workedById = " + OWNER + " WHERE id = '" + chatId + "'");
    }

    /**
     * org.json's put with a null value removes the key, so chatBody(id, null) sends no messageId.
     */
    private static JSONObject chatBody(String chatId, String messageId) {
        return new JSONObject().put("interactionId", chatId).put("messageId", messageId).put("ownerId", String.valueOf(OWNER));
    }

    /**
     * User ids go out as strings: ids(OWNER, MATE) gives ["99140101","99140102"].
     */
    private static JSONArray ids(long... users) {
        JSONArray array = new JSONArray();
        for (long user : users) array.put(String.valueOf(user));
        return array;
    }

    /**
     * Both the message id and the correlation id must match, because all nine chats share one
     * client queue.
     */
    private static JSONObject toClient(String chatId, int messageId) throws Exception {
        return answer(client, m -> m.getJSONObject("context").getInt("messageId") == messageId && m.getJSONObject("context").getString("correlationId").equals(chatId));
    }

    private static JSONObject toAll(String chatId, int messageId) throws Exception {
        // optString gives "" for broadcasts without an interactionId, so they fail the match
        // instead of throwing.
        return answer(all, m -> m.getJSONObject("context").getInt("messageId") == messageId && m.getJSONObject("payLoad").optString("interactionId").equals(chatId));
    }

    private static JSONObject toAcd(String chatId) throws Exception {
        // ACD messages are flat, with msgType and itemId at the top level and no context or
        // payLoad. The whole message is returned so callers can read its status.
        return answer(acd, m -> m.optInt("msgType") == 25001 && m.optString("itemId").equals(chatId));
    }

    private static void cleanUp() throws Exception {
        // Tenant-scoped tables are cleared by tenantId, chatprofiles by its two ids, usersfilter
        // by id range and groupusers by group. The system_resources row is left in place.
        String ofTenant = " WHERE tenantId = " + TENANT;
        sql("DELETE FROM tenants WHERE id = " + TENANT, "DELETE FROM tenant_resources" + ofTenant, "DELETE FROM `groups`" + ofTenant,
            "DELETE FROM profiles" + ofTenant, "DELETE FROM chatprofiles WHERE id IN (" + PROFILE + ", 99140002)", "DELETE FROM users" + ofTenant,
            "DELETE FROM usersfilter WHERE id BETWEEN 99140100 AND 99140199", "DELETE FROM groupusers WHERE groupId = " + GROUP,
            "DELETE FROM activelogins" + ofTenant, "DELETE FROM serviceendpoints" + ofTenant, "DELETE FROM socialitems" + ofTenant,
            "DELETE FROM socialitemsdata" + ofTenant, "DELETE FROM chatitems" + ofTenant, "DELETE FROM itemsConferences" + ofTenant,
            "DELETE FROM author" + ofTenant, "DELETE FROM firstresponse" + ofTenant, "DELETE FROM itemrequeue" + ofTenant,
            "DELETE FROM itemsdispositions" + ofTenant, "DELETE FROM agentstatushistory" + ofTenant);
    }
}
