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
import static org.renbelio.im.ServerHarness.value;

import com.rabbitmq.client.BuiltinExchangeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The agent's interaction list jobs: get items (1100) and the ACD's offered items (35005), accept (1102) with the
 * ACD's cherry-pick answers (25008, 25009) and the connectors they run, reject (19502) and the cherry-pick offers
 * (19506, 19508, 3000, 4000). The agent picks emails, chats, socials and online work items and gets offline work
 * items from the ACD (offlineWorkitemACDtype 2).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InteractionJobsTest {

    private static final long T = 991001L;
    private static final long AGENT = 99100101L;
    private static final String EMAIL = "99100010", CHAT = "99100011", SOCIAL = "99100012", ONLINE = "99100013",
            OFFLINE = "99100014", MINE = "99100015", CONFERENCE = "99100016", PREVIEW = "99100017";
    private static final long VCC_AGENT = 99100111L;   // work items (3000, 4000) name the agent by its VCC id (users.five9userId)
    private static final long T2 = 991002L, AGENT2 = 99100102L;   // a VCC tenant (five9domainId) and its agent
    private static final String VCC_CHAT = "99100040";
    private static final String ACD = "five9.AgentRequests_" + T;

    private static LinkedBlockingQueue<JSONObject> agent, chatClient, toAcd, toAll, vccStatuses;

    @BeforeAll
    static void startServer() throws Exception {
        cleanUp();
        String item = "INSERT INTO socialitems (id, tenantId, profileId, groupId, workedById, previewChat, title, mediatype, startTime, personId, source) VALUES ";
        String now = "UNIX_TIMESTAMP()";
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT INTO tenants (id, name, five9domainId, freedomEnabled) VALUES (" + T + ", 'items', 0, 1)",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + T + ", 1, 2)",
            "INSERT INTO users (id, tenantId, email, fname, lname, maxChat, maxEmail, maxSocial, maxOnlineWorkitem, maxOfflineWorkitem, five9userId)"
                + " VALUES (" + AGENT + ", " + T + ", 'agent@items.test', 'Ann', 'Agent', 5, 5, 5, 5, 5, " + VCC_AGENT + ")",
            "INSERT INTO usersfilter (id, offlineWorkitemACDtype) VALUES (" + AGENT + ", 2)",
            "INSERT INTO activelogins (userId, tenantId, `groups`) VALUES (" + AGENT + ", " + T + ", '[{\"id\":99100000}]')",
            "INSERT INTO `groups` (id, tenantId, name) VALUES (99100000, " + T + ", 'Support')",
            "INSERT INTO groupusers (groupId, userId) VALUES (99100000, " + AGENT + ")",
            "INSERT INTO profiles (id, tenantId, groupId, name, five9ProfileId) VALUES (99100001, " + T + ", 99100000, 'Support', 99100002)",
            "INSERT INTO mailaccounts (profileId, tenantId, replyEmailAddress) VALUES (99100001, " + T + ", 'support@items.test')",
            "INSERT INTO chatprofiles (id, welcomeMessage) VALUES (99100001, 'Hi, this is Ann')",
            item + "('" + EMAIL + "', " + T + ", 99100001, 99100000, 0, 0, 'my order', 2000, " + now + ", 'p-99100010', 'Email'),"
                + "('" + CHAT + "', " + T + ", 99100001, 99100000, 0, 0, 'hello', 1000, " + now + ", 'p-99100010', 'Chat'),"
                + "('" + SOCIAL + "', " + T + ", 99100001, 99100000, 0, 0, '@support help', 1, " + now + ", 'p-99100012', 'Twitter'),"
                + "('" + ONLINE + "', " + T + ", 99100001, 99100000, 0, 0, 'online', 3000, " + now + ", 'p-99100010', 'WorkItem'),"
                + "('" + OFFLINE + "', " + T + ", 99100001, 99100000, 0, 0, 'offline', 4000, " + now + ", 'p-99100010', 'WorkItem'),"
                + "('" + MINE + "', " + T + ", 99100001, 99100000, " + AGENT + ", 0, 'mine', 2000, " + now + ", 'p-99100010', 'Email'),"
                + "('" + CONFERENCE + "', " + T + ", 99100001, 99100000, 99100199, 0, 'conference', 1000, " + now + ", 'p-99100010', 'Chat'),"
                + "('" + PREVIEW + "', " + T + ", 99100001, 99100000, 99100199, 1, 'preview', 1000, " + now + ", 'p-99100010', 'Chat')",
            // eight more emails with long titles, so that the list takes more than one chunk
            "INSERT INTO socialitems (id, tenantId, profileId, groupId, workedById, title, mediatype, startTime, personId, source) SELECT 99100020 + seq, " + T
                + ", 99100001, 99100000, 0, REPEAT('x', 1000), 2000, " + now + ", 'p-99100010', 'Email' FROM seq_0_to_7",
            "INSERT INTO chatitems (Id, tenantId) VALUES ('" + CONFERENCE + "', " + T + ")",
            "INSERT INTO itemsConferences (interactionId, userId, tenantId) VALUES ('" + CONFERENCE + "', " + AGENT + ", " + T + ")",
            "INSERT INTO author (id, personId, tenantId, name, firstName, lastName, email) VALUES ('p-99100010', 'p-99100010', " + T
                + ", 'Carl', 'Carl', 'Customer', 'carl@example.test'), ('p-99100012', 'p-99100012', " + T + ", 'Tina', 'Tina', 'Tweeter', 'tina@example.test')",
            "INSERT INTO authoraccounts (id, personId, tenantId, type, imageURL) VALUES ('p-99100010', 'p-99100010', " + T + ", 'twitter', 'http://img.test/carl.png')",
            "INSERT INTO contacts (personId, five9domainId, five9Id) VALUES ('p-99100012', " + T + ", 99100099)",
            "INSERT INTO socialitemsreplies (id, parentId, tenantId, profileId, userId, title, replyText) VALUES ('99100030', '" + EMAIL + "', " + T
                + ", 99100001, " + AGENT + ", 'Re: my order', 'It ships today')",
            "INSERT INTO itemsAttributes (itemId, attributeId, attributeValue) VALUES ('" + EMAIL + "', '7', 'gold')",
            "INSERT INTO automatedrules (itemId, priority, posttag) VALUES ('" + SOCIAL + "', 1, 'complaint')",
            "INSERT INTO agentnextaction (itemId, action) VALUES ('" + SOCIAL + "', 'call back')",
            "INSERT INTO socialitemstags (socialitemId, autoTopic) VALUES ('" + SOCIAL + "', 99100031)",
            "INSERT INTO detectedclusters (id, tenantId, topPhrases, clusterName) VALUES (99100031, " + T + ", 'late:0.8|delivery:0.5', 'Late delivery')",
            // the VCC rows that lead ConnectorProcessor to the connectors of campaign 99100002 in the VCC tenant database
            "INSERT INTO VCC.domain (id, name) VALUES (99100000, 'items')",
            "INSERT INTO VCC.tenant (id, account_fk, db_name, ds_name) VALUES (99100000, 99100000, 'VCCTENANT', 'ds-items')",
            "INSERT INTO VCC.account (id) VALUES (99100000)",
            "INSERT INTO VCC.partition_domains (partition_fk, domain_fk) VALUES (99100000, 99100000)",
            "INSERT INTO VCC.extents (account_fk, flags) VALUES (99100000, 1 << 41)",
            "INSERT INTO VCC.data_source (name, primary_db_server_fk) VALUES ('ds-items', 99100000)",
            "INSERT INTO VCC.db_server (id, host, port) VALUES (99100000, '127.0.0.1', 3306)",
            "INSERT INTO VCCTENANT.connector (id, name, flags, url) VALUES (99100000, 'CRM', (1 << 34) | (1 << 38) | (1 << 42),"
                + " 'http://crm.test/find?mail=@Customer.email@&agent=@Agent.user_name@&item=@Call.session_id@')",
            "INSERT INTO VCCTENANT.pd_campaign_connectors (pd_campaign_fk, connector_fk) VALUES (99100002, 99100000)",
            "INSERT INTO tenants (id, name, five9domainId, freedomEnabled) VALUES (" + T2 + ", 'vcc', 991002, 1)",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + T2 + ", 1, 2)",
            "INSERT INTO users (id, tenantId, email, maxChat, five9userId) VALUES (" + AGENT2 + ", " + T2 + ", 'agent@vcc.test', 5, 99100112)",
            "INSERT INTO usersfilter (id) VALUES (" + AGENT2 + ")",
            "INSERT INTO profiles (id, tenantId, name) VALUES (99100003, " + T2 + ", 'VCC chat')",
            item + "('" + VCC_CHAT + "', " + T2 + ", 99100003, 0, 0, 0, 'hi', 1000, " + now + ", 'p-99100040', 'Chat')");
        agent = listenUsers(T, AGENT);
        chatClient = listenUsers(T, Long.parseLong(CHAT));
        toAcd = listen("five9.ACDRequests_" + T, BuiltinExchangeType.FANOUT);
        toAll = listen("five9.TenantRequests." + T, BuiltinExchangeType.FANOUT);
        vccStatuses = listen("five9.AGENT_STATUSES", BuiltinExchangeType.FANOUT);
        ServerHarness.start(T, T2);
        send(T2, 1000, AGENT2, "agent@vcc.test", new JSONObject().put("groups", new JSONArray()).put("isNewSession", 1));
        send(T, 1000, AGENT, "agent@items.test", new JSONObject().put("groups", new JSONArray().put("99100000")).put("isNewSession", 1));
        answer(agent, 1000);
        send(T, 1202, AGENT, new JSONObject().put("statusId", 0));
        assertEquals("0", stored("0", "SELECT currentStatusId FROM users WHERE id = " + AGENT));
    }

    @AfterAll
    static void stop() throws Exception {
        ServerHarness.stop();
        cleanUp();
    }

    @Test
    @Order(1)
    void getItemsSendsEveryItemOnceInChunksThenAsksTheAcdForTheOfferedOnes() throws Exception {
        send(T, 1100, AGENT, "agent@items.test", new JSONObject().put("mediaType", 0));
        Map<String, JSONObject> items = new HashMap<>();
        List<Integer> firsts = new ArrayList<>();
        JSONObject chunk;
        do {
            chunk = answer(agent, 1101);
            firsts.add(chunk.getJSONObject("context").getInt("first"));
            for (Object o : chunk.getJSONObject("payLoad").getJSONObject("body").getJSONArray("items")) {
                JSONObject item = (JSONObject) o;
                assertEquals(null, items.put(item.getString("id"), item), "sent twice: " + item.getString("id"));
            }
        } while (chunk.getJSONObject("context").getInt("last") == 0);
        assertTrue(firsts.size() > 1 && firsts.get(0) == 1 && !firsts.subList(1, firsts.size()).contains(1), firsts.toString());
        assertEquals(Set.of(EMAIL, CHAT, SOCIAL, ONLINE, MINE, CONFERENCE, "99100020", "99100021", "99100022", "99100023", "99100024",
                "99100025", "99100026", "99100027"), items.keySet());

        JSONObject email = items.get(EMAIL), social = items.get(SOCIAL);
        assertEquals("carl@example.test", email.getJSONObject("author").getString("email"));
        assertEquals("http://img.test/carl.png", email.getJSONObject("author").getString("imageURL"));
        assertEquals("gold", email.getJSONArray("attributes").getJSONObject(0).getString("valueId"));
        assertEquals("It ships today", email.getJSONArray("repliesList").getJSONObject(0).getString("replyData"));
        assertEquals("99100099", social.getJSONObject("author").getString("id"));   // the contact's VCC id
        assertEquals("tina@example.test", social.getJSONObject("author").getString("email"));
        assertEquals("complaint", social.getJSONArray("rules").getJSONObject(0).getString("tag"));
        assertEquals("call back", social.getJSONArray("NBAList").getJSONObject(0).getString("action"));
        assertEquals("Late delivery", social.getString("conversationName"));
        assertEquals(2, social.getJSONArray("conversationWordCloud").length());

        answer(toAcd, m -> m.optInt("msgType") == 25010 && "99100101".equals(m.optString("userId")));
    }

    @Test
    @Order(2)
    void theAcdsOfferedItemsAreOfferedAgainAsItemOrPreviewChat() throws Exception {
        publish(ACD, new JSONObject().put("msgType", 35005).put("tenantId", "" + T).put("userId", "" + AGENT).put("userEmail", "agent@items.test")
                .put("itemsList", new JSONArray().put(new JSONObject().put("itemId", EMAIL).put("timeElapsed", 5))
                        .put(new JSONObject().put("itemId", PREVIEW).put("timeElapsed", 7))));
        assertEquals(EMAIL, answer(agent, 19500).getJSONObject("context").getString("correlationId"));
        assertEquals(PREVIEW, answer(agent, 19600).getJSONObject("context").getString("correlationId"));
    }

    @Test
    @Order(3)
    void acceptCherryPicksThroughTheAcdOrTakesTheAcdOffer() throws Exception {
        send(T, 1102, AGENT, new JSONObject().put("interactionId", EMAIL));
        JSONObject pick = answer(toAcd, m -> m.optInt("msgType") == 25007);
        assertEquals(EMAIL + " 2000", pick.getString("itemId") + " " + pick.getInt("mediaType"));

        send(T, 19601, VCC_AGENT, new JSONObject().put("interactionId", OFFLINE));
        assertEquals(OFFLINE, answer(toAcd, m -> m.optInt("msgType") == 25005).getString("itemId"));
        assertEquals("1", stored("1", "SELECT assignedTime > 0 FROM socialitems WHERE id = '" + OFFLINE + "'"));
    }

    @Test
    @Order(4)
    void cherryPickSuccessLocksTheItemForAllCountsItAndRunsTheConnectors() throws Exception {
        publish(ACD, acdAnswer(25008, EMAIL).put("mediaType", 2000).put("profileId", "99100001"));
        JSONObject lock = answer(toAll, 1102).getJSONObject("payLoad");
        assertEquals(EMAIL + " 99100101 1", lock.getString("interactionId") + " " + lock.getString("workById") + " " + lock.getInt("status"));
        assertEquals("http://crm.test/find?mail=carl%40example.test&agent=agent%40items.test&item=" + EMAIL, answer(agent, m ->
                m.getJSONObject("context").getInt("messageId") == 101 && EMAIL.equals(m.getJSONObject("context").getString("correlationId")))
                .getJSONObject("payLoad").getString("url"));
        // the agent's own email (MINE) counted at login, now this one: two emails, status on email
        answer(toAcd, m -> m.optInt("msgType") == 25000 && m.getInt("currentEmails") == 2 && m.getInt("currentStatus") == -4000);
    }

    @Test
    @Order(5)
    void cherryPickSuccessOfAChatAcceptsItAtTheChatClient() throws Exception {
        publish(ACD, acdAnswer(25008, CHAT).put("mediaType", 1000).put("profileId", "99100001"));
        JSONObject accept = answer(chatClient, 18000).getJSONObject("payLoad");
        assertEquals("99100101", accept.getString("userId"));
        assertEquals("Hi, this is Ann", new JSONObject(accept.getString("interaction")).getString("content"));
    }

    @Test
    @Order(6)
    void cherryPickFailureIsTheAcceptErrorAnswer() throws Exception {
        publish(ACD, acdAnswer(25009, SOCIAL));
        JSONObject error = answer(agent, 1102).getJSONObject("payLoad");
        assertEquals(SOCIAL + " 0", error.getString("interactionId") + " " + error.getInt("status"));
    }

    @Test
    @Order(7)
    void rejectTellsTheAcdAndRefusesTheAgentUnlessTheReasonIsOne() throws Exception {
        String status = "SELECT currentStatusId FROM users WHERE id = " + AGENT, before = value(status);
        send(T, 19502, AGENT, new JSONObject().put("interactionId", SOCIAL).put("reason", 1));
        assertEquals(1, answer(toAcd, m -> m.optInt("msgType") == 25006).getInt("reason"));
        assertEquals(before, value(status));
        send(T, 19602, AGENT, new JSONObject().put("interactionId", SOCIAL).put("reason", 2));
        assertEquals(2, answer(toAcd, m -> m.optInt("msgType") == 25006).getInt("reason"));
        assertEquals("-5000", stored("-5000", status));
    }

    @Test
    @Order(8)
    void offersGoToTheCherryPickersOfTheGroupAndAllButSocialToTheAcd() throws Exception {
        send(T, 19508, AGENT, new JSONObject().put("interactionId", SOCIAL).put("groupId", "99100000"));
        send(T, 4000, AGENT, new JSONObject().put("interactionId", OFFLINE).put("groupId", "99100000"));
        send(T, 3000, AGENT, new JSONObject().put("interactionId", ONLINE).put("groupId", "99100000"));
        send(T, 19506, AGENT, new JSONObject().put("interactionId", EMAIL).put("groupId", "99100000"));
        List<String> offered = new ArrayList<>(), queued = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            offered.add(answer(agent, 19506).getJSONObject("context").getString("correlationId"));
            queued.add(answer(toAcd, m -> m.optInt("msgType") == 25001).getString("itemId"));
        }
        assertEquals(List.of(SOCIAL, ONLINE, EMAIL), offered);   // offline work items reach this agent from the ACD only
        assertEquals(List.of(OFFLINE, ONLINE, EMAIL), queued);
    }

    @Test
    @Order(9)
    void onVccTenantsTheChatPickAndTheRefusalAlsoGoToTheVccStatuses() throws Exception {
        send(T2, 1102, AGENT2, new JSONObject().put("interactionId", VCC_CHAT));
        assertEquals(1, answer(vccStatuses, 2307).getJSONObject("payLoad").getInt("statusId"));
        send(T2, 19502, AGENT2, new JSONObject().put("interactionId", VCC_CHAT).put("reason", 2));
        assertEquals(String.valueOf(AGENT2), answer(vccStatuses, 2308).getJSONObject("context").getString("userId"));
    }

    private static JSONObject acdAnswer(int msgType, String itemId) {
        return new JSONObject().put("msgType", msgType).put("tenantId", "" + T).put("itemId", itemId).put("userId", "" + AGENT)
                .put("userEmail", "agent@items.test");
    }

    private static void cleanUp() throws Exception {
        List<String> statements = new ArrayList<>();
        for (String table : new String[] {"tenants WHERE id", "tenant_resources WHERE tenantId", "users WHERE tenantId", "activelogins WHERE tenantId",
                "`groups` WHERE tenantId", "profiles WHERE tenantId", "mailaccounts WHERE tenantId", "socialitems WHERE tenantId",
                "itemsConferences WHERE tenantId", "author WHERE tenantId", "authoraccounts WHERE tenantId", "contacts WHERE five9domainId",
                "socialitemsreplies WHERE tenantId", "detectedclusters WHERE tenantId", "agentstatushistory WHERE tenantId", "chatitems WHERE tenantId"}) {
            statements.add("DELETE FROM " + table + " IN (" + T + ", " + T2 + ")");
        }
        for (String table : new String[] {"usersfilter WHERE id", "groupusers WHERE groupId", "chatprofiles WHERE id", "itemsAttributes WHERE itemId",
                "automatedrules WHERE itemId", "agentnextaction WHERE itemId", "socialitemstags WHERE socialitemId", "socialitemsdata WHERE id",
                "VCC.domain WHERE id", "VCC.tenant WHERE id", "VCC.account WHERE id", "VCC.partition_domains WHERE domain_fk",
                "VCC.extents WHERE account_fk", "VCC.db_server WHERE id", "VCCTENANT.connector WHERE id", "VCCTENANT.pd_campaign_connectors WHERE connector_fk"}) {
            statements.add("DELETE FROM " + table + " BETWEEN 99100000 AND 99109999");
        }
        statements.add("DELETE FROM VCC.data_source WHERE name = 'ds-items'");
        sql(statements.toArray(new String[0]));
    }
}
