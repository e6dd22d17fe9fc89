package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.renbelio.im.ServerHarness.answer;
import static org.renbelio.im.ServerHarness.listen;
import static org.renbelio.im.ServerHarness.listenUsers;
import static org.renbelio.im.ServerHarness.send;
import static org.renbelio.im.ServerHarness.sql;
import static org.renbelio.im.ServerHarness.stored;
import static org.renbelio.im.ServerHarness.within;

import com.rabbitmq.client.BuiltinExchangeType;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The rest of the agent's session: a plain tenant, a VCC tenant and a tenant assigned after the start.
 * Agent A2 is logged in at start (activelogins); W's email waits for its idle requeue.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentSessionJobsTest {

    private static final long PLAIN = 990901L, VCC = 990902L, LATE = 990903L;
    private static final long A1 = 99090101L, A2 = 99090102L, W = 99090103L, V1 = 99090111L, L1 = 99090121L, NOBODY = 99090199L;
    private static final String USERS = A1 + "," + A2 + "," + W + "," + V1 + "," + L1;

    private static LinkedBlockingQueue<JSONObject> agents, gamification, plainAcd, vccAcd, vccStatuses, wallboard;
    private static long gamificationStopped;

    @BeforeAll
    static void startServer() throws Exception {
        cleanUp();
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (2, '127.0.0.2', 0, 2, 0)",
            "INSERT INTO tenants (id, name, five9domainId) VALUES (" + PLAIN + ", 'plain9', 0), (" + VCC + ", 'vcc9', 990902), (" + LATE + ", 'late9', 0)",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + PLAIN + ", 1, 2), (" + VCC + ", 1, 2)",
            "INSERT INTO users (id, tenantId, email, five9userId) VALUES (" + A1 + ", " + PLAIN + ", 'a1@plain9.test', 0), (" + A2 + ", " + PLAIN
                + ", 'a2@plain9.test', 0), (" + W + ", " + PLAIN + ", 'w@plain9.test', 0), (" + V1 + ", " + VCC + ", 'v1@vcc9.test', 99090911), ("
                + L1 + ", " + LATE + ", 'l1@late9.test', 0)",
            "INSERT INTO usersfilter (id) VALUES (" + A1 + "), (" + A2 + "), (" + V1 + "), (" + L1 + ")",
            "INSERT INTO `groups` (id, tenantId, name, five9id) VALUES (99090001, " + PLAIN + ", 'Sales', 0), (99090000, " + VCC + ", 'Calls', 99090900)",
            "INSERT INTO profiles (id, tenantId, groupId, name) VALUES (99090002, " + PLAIN + ", 99090001, 'Main'), (99090004, " + PLAIN + ", 99090001, 'Mail')",
            "INSERT INTO dispositions (id, tenantId, disposition) VALUES (99090003, " + PLAIN + ", 'Solved')",
            "INSERT INTO socialitems (id, tenantId, groupId, profileId, mediatype, workedById, wasResponded, dispositionId, startTime, assignedTime, resDate) VALUES"
                + " ('99090010', " + PLAIN + ", 99090001, 99090002, 2000, 0, 0, 0, UNIX_TIMESTAMP(), 0, 0),"
                + " ('99090011', " + PLAIN + ", 99090001, 99090002, 1, " + A1 + ", 1, 99090003, UNIX_TIMESTAMP() - 500, UNIX_TIMESTAMP() - 400, UNIX_TIMESTAMP() - 100),"
                + " ('99090012', " + PLAIN + ", 99090001, 99090004, 2000, " + W + ", 0, 0, UNIX_TIMESTAMP() - 200, UNIX_TIMESTAMP() - 100, 0)",
            "INSERT INTO mailaccounts (tenantId, profileId, enableAutoPushback, autoPushbackInterval) VALUES (" + PLAIN + ", 99090004, 1, 1)",
            "INSERT INTO logins (userId, loginTime) VALUES (" + W + ", UNIX_TIMESTAMP() - 3600)",
            "INSERT INTO activelogins (userId, tenantId, `groups`) VALUES (" + A2 + ", " + PLAIN + ", '[{\"id\":99090001}]')");
        agents = listenUsers(PLAIN, A1, A2, NOBODY);
        gamification = listenUsers(PLAIN, A1);
        plainAcd = listen("five9.ACDRequests_" + PLAIN, BuiltinExchangeType.FANOUT);
        vccAcd = listen("five9.ACDRequests_" + VCC, BuiltinExchangeType.FANOUT);
        vccStatuses = listen("five9.AGENT_STATUSES", BuiltinExchangeType.FANOUT);
        wallboard = listen("five9.TenantRequests." + PLAIN, BuiltinExchangeType.FANOUT);
        ServerHarness.start(PLAIN, VCC);
    }

    @AfterAll
    static void stop() throws Exception {
        ServerHarness.stop();
        cleanUp();
    }

    private static int messageId(JSONObject msg) {
        return msg.has("context") ? msg.getJSONObject("context").getInt("messageId") : msg.optInt("msgType");
    }

    @Test
    @Order(1)
    void agentsOfActiveLoginsAreLoggedInAtStartAndIdleEmailsRequeued() throws Exception {
        assertEquals(String.valueOf(A2), answer(agents, 1000).getJSONObject("context").getString("userId"));
        JSONObject acd = answer(plainAcd, msg -> messageId(msg) == 25000 && msg.getLong("id") == A2);
        assertEquals(99090001L, acd.getJSONArray("groups").getLong(0));
        // W is not logged in: his email's idle timer (>= 10 s) posts 50000, which sends the item back to its group
        JSONObject requeue = answer(plainAcd, msg -> messageId(msg) == 25001);
        assertEquals("99090012", requeue.getString("itemId"));
    }

    @Test
    @Order(2)
    void gamificationSendsTheAgentsCountsAndHandleTimes() throws Exception {
        send(PLAIN, 1757, A1, new JSONObject());
        JSONObject totals = within(gamification, msg -> messageId(msg) == 200, 25000);
        assertNotNull(totals, "no AG 200 within the thread's period");
        JSONObject social = totals.getJSONArray("payLoad").getJSONObject(2);
        assertEquals("SOCIAL 1 300", social.getString("type") + " " + social.getInt("count") + " " + social.getLong("aht"));
        JSONObject solved = answer(gamification, msg -> messageId(msg) == 201).getJSONObject("payLoad").getJSONArray("totalDispositions").getJSONObject(0);
        assertEquals("Solved 1", solved.getString("name") + " " + solved.getInt("countMe"));
        send(PLAIN, 1758, A1, new JSONObject());
        gamificationStopped = System.currentTimeMillis();
    }

    @Test
    @Order(3)
    void wallboardSendsTheTenantsFigures() throws Exception {
        JSONObject board = answer(wallboard, msg -> messageId(msg) == 1111);
        assertEquals(10002, board.getJSONObject("context").getInt("eventId"));
        JSONObject totals = board.getJSONObject("payLoad").getJSONObject("totals");
        JSONObject sales = totals.getJSONArray("groups").getJSONObject(0);
        assertEquals("Sales 1", sales.getString("name") + " " + sales.getJSONObject("socialTotals").getInt("closed"));
        JSONObject main = IntStream.range(0, totals.getJSONArray("profiles").length()).mapToObj(totals.getJSONArray("profiles")::getJSONObject)
                .filter(p -> p.getString("name").equals("Main")).findFirst().orElseThrow();
        assertEquals(1, main.getJSONObject("emailTotals").getInt("inQueue"));
    }

    @Test
    @Order(4)
    void externalIdsAreStoredAndAnsweredAndAnUnknownAgentGetsTheError() throws Exception {
        send(PLAIN, 1000, A1, new JSONObject().put("groups", new JSONArray()).put("isNewSession", 1));
        answer(agents, 1000);
        send(PLAIN, 1005, A1, new JSONObject().put("externalUserId", "ext-1").put("rightNowChatId", 77));
        assertEquals(1, answer(agents, 1005).getJSONObject("payLoad").getInt("status"));
        assertEquals("ext-1 77", stored("ext-1 77", "SELECT concat_ws(' ', externalUserId, rightNowChatId) FROM users WHERE id = " + A1));
        send(PLAIN, 1005, NOBODY, new JSONObject().put("externalUserId", "ext-9"));
        JSONObject error = answer(agents, 1005);
        assertEquals(String.valueOf(NOBODY) + " 0", error.getJSONObject("context").getString("userId") + " " + error.getJSONObject("payLoad").getInt("status"));
    }

    @Test
    @Order(5)
    void statusFlowSendsEveryAgentsStatusThenTheChangesUntilStopped() throws Exception {
        send(PLAIN, 1755, A1, new JSONObject());
        JSONArray all = answer(agents, 1203).getJSONObject("payLoad").getJSONArray("agentsStatus");
        Set<Long> ids = IntStream.range(0, all.length()).mapToObj(i -> all.getJSONObject(i).getLong("userId")).collect(Collectors.toSet());
        assertEquals(Set.of(A1, A2), ids);
        send(PLAIN, 1202, A2, new JSONObject().put("statusId", 4));
        JSONObject change = answer(agents, 1203).getJSONObject("payLoad").getJSONArray("agentsStatus").getJSONObject(0);
        assertEquals(A2 + " 4", change.getLong("userId") + " " + change.getLong("statusId"));
        send(PLAIN, 1756, A1, new JSONObject());
        Thread.sleep(500);
        assertNoFlowMessageBeforeStatus(6);
    }

    /** A2 changes status; flow messages go out before A2's own answer (15), so none may come first. */
    private static void assertNoFlowMessageBeforeStatus(int status) throws Exception {
        send(PLAIN, 1202, A2, new JSONObject().put("statusId", status));
        JSONObject first = answer(agents, msg -> messageId(msg) == 1203 || messageId(msg) == 15
                && msg.getJSONObject("payLoad").getJSONObject("currentState").getInt("notReadyReasonCodeId") == status);
        assertEquals(15, messageId(first));
    }

    @Test
    @Order(6)
    void vccLoginCallStatusAndStatusFlowReachTheAcdAndLogoutStopsTheFlow() throws Exception {
        LinkedBlockingQueue<JSONObject> vccAgent = listenUsers(VCC, V1);
        LinkedBlockingQueue<JSONObject> leftInFlow = listenUsers(PLAIN, V1);
        send(VCC, 1000, V1, new JSONObject().put("groups", new JSONArray().put(99090900L)).put("isNewSession", 1));
        assertEquals(1, answer(vccAgent, 1000).getJSONObject("payLoad").getInt("status"));
        JSONObject login = answer(vccAcd, msg -> messageId(msg) == 25000);
        assertEquals(99090000L, login.getJSONArray("groups").getLong(0));
        JSONObject statuses = answer(vccStatuses, msg -> messageId(msg) == 2309 && msg.getJSONObject("context").getString("tenantId").equals(String.valueOf(VCC)));
        assertEquals("99090911", statuses.getJSONObject("payLoad").getJSONArray("statuses").getJSONObject(0).getString("userId"));
        Thread.sleep(300);
        vccAcd.clear();   // the login's own 25000s

        send(VCC, 2307, V1, new JSONObject().put("statusId", 1));
        assertEquals(99090911L, answer(vccAcd, msg -> messageId(msg) == 25000).getLong("five9id"));

        send(VCC, 1001, V1, new JSONObject());
        assertEquals(1, answer(vccAgent, 1001).getJSONObject("payLoad").getInt("status"));
        assertNoFlowMessageBeforeStatus(7);
        assertNull(within(leftInFlow, msg -> true, 500));
    }

    @Test
    @Order(7)
    void aTenantAssignedAfterTheStartIsServedAndOneMovedAwayIsNot() throws Exception {
        LinkedBlockingQueue<JSONObject> late = listenUsers(LATE, L1);
        sql("INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + LATE + ", 1, 2)",
            "UPDATE tenant_resources SET current_server = 2 WHERE tenantId = " + PLAIN);
        ServerHarness.awaitExchange("five9.AgentRequests." + LATE);   // the proxy re-reads tenant_resources every 10 s
        JSONObject login = null;
        for (int i = 0; i < 15 && login == null; i++) {
            send(LATE, 1000, L1, new JSONObject().put("groups", new JSONArray()).put("isNewSession", 1));
            login = within(late, msg -> messageId(msg) == 1000, 1000);
        }
        assertNotNull(login, "the tenant assigned after the start was never served");
        send(PLAIN, 1005, A1, new JSONObject().put("externalUserId", "moved"));
        assertNull(within(agents, msg -> messageId(msg) == 1005, 3000));
    }

    @Test
    @Order(8)
    void aStoppedGamificationAgentGetsNothingMore() throws Exception {
        long wait = gamificationStopped + 21000 - System.currentTimeMillis();
        JSONObject late = within(gamification, msg -> messageId(msg) == 200 && msg.getJSONObject("context").getLong("timeStamp") > gamificationStopped + 500,
                Math.max(wait, 0));
        assertNull(late);
    }

    private static void cleanUp() throws Exception {
        sql("DELETE FROM tenants WHERE id IN (" + PLAIN + "," + VCC + "," + LATE + ")",
            "DELETE FROM tenant_resources WHERE tenantId IN (" + PLAIN + "," + VCC + "," + LATE + ")",
            "DELETE FROM users WHERE id IN (" + USERS + ")", "DELETE FROM usersfilter WHERE id IN (" + USERS + ")",
            "DELETE FROM `groups` WHERE id IN (99090000, 99090001)", "DELETE FROM profiles WHERE id IN (99090002, 99090004)",
            "DELETE FROM dispositions WHERE id = 99090003", "DELETE FROM socialitems WHERE tenantId = " + PLAIN,
            "DELETE FROM mailaccounts WHERE profileId = 99090004", "DELETE FROM logins WHERE userId = " + W,
            "DELETE FROM activelogins WHERE userId IN (" + USERS + ")", "DELETE FROM agentstatushistory WHERE tenantId IN (" + PLAIN + "," + VCC + "," + LATE + ")");
    }
}
