package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.renbelio.im.ServerHarness.answer;
import static org.renbelio.im.ServerHarness.listen;
import static org.renbelio.im.ServerHarness.listenUsers;
import static org.renbelio.im.ServerHarness.send;
import static org.renbelio.im.ServerHarness.sql;
import static org.renbelio.im.ServerHarness.stored;
import static org.renbelio.im.ServerHarness.value;

import com.rabbitmq.client.BuiltinExchangeType;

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

import standin.RightNowEndpoint;

/**
 * Transfers to an agent (1752) and to a group (1751) as the agent console sends them: on a plain tenant with
 * RightNow incidents (the endpoint stand-in receives the updates), and on a VCC tenant, whose tenant database
 * (found through the VCC main database's rows) gets the transfer record.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TransferJobsTest {

    private static final long TENANT = 991201L, VCC_TENANT = 991202L;
    private static final long A = 99120101L, B = 99120102L, OFFLINE_NO_EMAIL = 99120103L, OFFLINE_AT_EMAIL_LIMIT = 99120104L;
    private static final long UNKNOWN = 99120199L, C = 99120111L, D = 99120112L;
    private static final String RN_EMAIL = "RN-99120001", EMAIL = "99120006", SOCIAL = "99120005", VCC_CHAT = "99120011";
    private static final int RN_PORT = 19912;

    private static RightNowEndpoint rightNow;
    private static LinkedBlockingQueue<JSONObject> toA, toB, toUnknown, toC, toD, toChatClient, toAll, toAcd, toVccAcd;

    @BeforeAll
    static void startServer() throws Exception {
        cleanUp();
        rightNow = RightNowEndpoint.start(RN_PORT);
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT INTO tenants (id, name, five9domainId, rnEndPoint, rnUsername, rnPassword) VALUES (" + TENANT + ", 'transfers', 0, "
                + "'http://127.0.0.1:" + RN_PORT + "', 'rnuser', 'rnpass'), (" + VCC_TENANT + ", 'vcctransfers', " + VCC_TENANT + ", NULL, NULL, NULL)",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + TENANT + ", 1, 2), (" + VCC_TENANT + ", 1, 2)",
            "INSERT INTO users (id, tenantId, email, fname, lname, maxChat, maxEmail, maxSocial, emailEnabled, externalUserId, five9userId) VALUES "
                + "(" + A + ", " + TENANT + ", 'a@t.test', 'A', 'A', 3, 3, 3, 1, '501', 0), (" + B + ", " + TENANT + ", 'b@t.test', 'B', 'B', 3, 3, 3, 1, '502', 0), "
                + "(" + OFFLINE_NO_EMAIL + ", " + TENANT + ", 'c@t.test', 'C', 'C', 3, 3, 3, 0, NULL, 0), "
                + "(" + OFFLINE_AT_EMAIL_LIMIT + ", " + TENANT + ", 'd@t.test', 'D', 'D', 3, 1, 3, 1, NULL, 0), "
                + "(" + C + ", " + VCC_TENANT + ", 'c@v.test', 'C', 'C', 3, 3, 3, 1, NULL, 5011), (" + D + ", " + VCC_TENANT + ", 'd@v.test', 'D', 'D', 3, 3, 3, 1, NULL, 5012)",
            "INSERT INTO usersfilter (id) VALUES (" + A + "), (" + B + "), (" + C + "), (" + D + ")",
            "INSERT INTO activelogins (userId, tenantId, `groups`) VALUES (" + A + ", " + TENANT + ", '[{\"id\":99120000}]')",
            "INSERT INTO `groups` (id, tenantId, name, five9id) VALUES (99120000, " + TENANT + ", 'Sales', 0), (99120010, " + VCC_TENANT + ", 'Support', 6010)",
            "INSERT INTO profiles (id, tenantId, groupId, name) VALUES (99120000, " + TENANT + ", 99120000, 'mail'), (99120010, " + VCC_TENANT + ", 99120010, 'chat')",
            "INSERT INTO socialitems (id, tenantId, profileId, groupId, workedById, mediatype, socialItemId, datePublished, startTime, assignedTime) VALUES "
                + "('" + RN_EMAIL + "', " + TENANT + ", 99120000, 99120000, " + A + ", 2000, '7001', 1700000000, 1700000000, 1700000100), "
                + "('99120004', " + TENANT + ", 99120000, 99120000, " + OFFLINE_AT_EMAIL_LIMIT + ", 2000, NULL, 1700000000, 1700000000, 0), "
                + "('" + SOCIAL + "', " + TENANT + ", 99120000, 99120000, " + A + ", 1, NULL, 1700000000, 1700000000, 0), "
                + "('" + EMAIL + "', " + TENANT + ", 99120000, 99120000, " + A + ", 2000, NULL, 1700000000, 1700000000, 0), "
                + "('" + VCC_CHAT + "', " + VCC_TENANT + ", 99120010, NULL, " + C + ", 1000, NULL, 1700000000, 1700000000, 0)",
            "INSERT INTO chatitems (Id, usernames) VALUES ('" + VCC_CHAT + "', '[5011]')",
            // the VCC main database's rows that lead to the tenant database VCCTENANT (account 1)
            "INSERT INTO VCC.account (id) VALUES (1)",
            "INSERT INTO VCC.tenant (id, account_fk, db_name, ds_name) VALUES (991202, 1, 'VCCTENANT', 'ds_local_991202')",
            "INSERT INTO VCC.partition_domains (partition_fk, domain_fk) VALUES (991202, " + VCC_TENANT + ")",
            "INSERT INTO VCC.domain (id, name, domain_host_fk) VALUES (" + VCC_TENANT + ", 'vcctransfers', 991202)",
            "INSERT INTO VCC.domain_host (id, host_fk) VALUES (991202, 991202)",
            "INSERT INTO VCC.host (id, provider_fk) VALUES (991202, 991202)",
            "INSERT INTO VCC.provider (id) VALUES (991202)",
            "INSERT INTO VCC.data_source (name, primary_db_server_fk) VALUES ('ds_local_991202', 991202)",
            "INSERT INTO VCC.db_server (id, host, port) VALUES (991202, '127.0.0.1', 3306)",
            "INSERT INTO VCC.extents (account_fk, flags) VALUES (1, 1 << 41)");
        toA = listenUsers(TENANT, A);
        toB = listenUsers(TENANT, B);
        toUnknown = listenUsers(TENANT, UNKNOWN);
        toC = listenUsers(VCC_TENANT, C);
        toD = listenUsers(VCC_TENANT, D);
        toChatClient = listenUsers(VCC_TENANT, Long.parseLong(VCC_CHAT));
        toAll = listen("five9.TenantRequests." + TENANT, BuiltinExchangeType.FANOUT);
        toAcd = listen("five9.ACDRequests_" + TENANT, BuiltinExchangeType.FANOUT);
        toVccAcd = listen("five9.ACDRequests_" + VCC_TENANT, BuiltinExchangeType.FANOUT);
        ServerHarness.start(TENANT, VCC_TENANT);
        login(TENANT, A, toA);
        login(TENANT, B, toB);
        login(VCC_TENANT, C, toC);
        login(VCC_TENANT, D, toD);
    }

    @AfterAll
    static void stop() throws Exception {
        ServerHarness.stop();
        rightNow.stop();
        cleanUp();
    }

    @Test
    @Order(1)
    void transferToAgentHandsTheRightNowEmailOverAndAssignsTheIncident() throws Exception {
        send(TENANT, 1752, A, new JSONObject().put("interactionId", RN_EMAIL).put("mediaType", 2000).put("toUserId", String.valueOf(B)).put("socialItemId", ""));
        assertEquals(1, answer(toA, 1752).getJSONObject("payLoad").getInt("status"));
        answer(toA, 19507);
        assertEquals(String.valueOf(A), answer(toB, 1753).getJSONObject("payLoad").getString("fromUserId"));
        assertEquals(B + " 1", stored(B + " 1", "SELECT concat_ws(' ', workedById, assignedTime > 1700000100) FROM socialitems WHERE id = '" + RN_EMAIL + "'"));
        assertEquals("PATCH /incidents/7001 rnuser:rnpass {\"assignedTo\":{\"account\":{\"id\":502}}}", rightNow.received.poll(15, TimeUnit.SECONDS));
    }

    @Test
    @Order(2)
    void transferToGroupRequeuesTheRightNowEmailAndSendsTheIncidentBackToQueue() throws Exception {
        send(TENANT, 1751, B, new JSONObject().put("interactionId", RN_EMAIL).put("mediaType", 2000).put("toGroupId", "99120000"));
        assertEquals("0", answer(toAll, 1751).getJSONObject("payLoad").getString("workById"));
        answer(toB, 19507);
        assertEquals(RN_EMAIL, answer(toA, 19506).getJSONObject("context").getString("correlationId"));
        JSONObject queued = answer(toAcd, msg -> msg.optInt("msgType") == 25001);
        assertEquals(RN_EMAIL + " 99120000", queued.getString("itemId") + " " + queued.getString("groupId"));
        assertEquals("0 99120000", stored("0 99120000", "SELECT concat_ws(' ', workedById, groupId) FROM socialitems WHERE id = '" + RN_EMAIL + "'"));
        assertEquals("PATCH /incidents/7001 rnuser:rnpass {\"assignedTo\":{\"account\":null}}", rightNow.received.poll(15, TimeUnit.SECONDS));
    }

    @Test
    @Order(3)
    void refusedTransfersAnswerTheirStatus() throws Exception {
        send(TENANT, 1752, UNKNOWN, new JSONObject().put("interactionId", EMAIL).put("mediaType", 2000).put("toUserId", String.valueOf(B)));
        assertEquals(0, answer(toUnknown, msg -> msg.getJSONObject("payLoad").has("agentId")).getJSONObject("payLoad").getInt("status"));
        send(TENANT, 1751, UNKNOWN, new JSONObject().put("interactionId", EMAIL).put("mediaType", 2000).put("toGroupId", "99120000"));
        assertEquals(0, answer(toUnknown, msg -> msg.getJSONObject("payLoad").has("agentId")).getJSONObject("payLoad").getInt("status"));
        assertEquals(-3, transferStatus(EMAIL, 1000, OFFLINE_NO_EMAIL));  // a chat needs a live target
        assertEquals(-4, transferStatus(EMAIL, 2000, OFFLINE_NO_EMAIL));
        assertEquals(-5, transferStatus(EMAIL, 2000, OFFLINE_AT_EMAIL_LIMIT));
        assertEquals(String.valueOf(A), stored(String.valueOf(A), "SELECT workedById FROM socialitems WHERE id = '" + EMAIL + "'"));
    }

    @Test
    @Order(4)
    void socialTransferToAnOfflineAgentIsCheckedAgainstTheSocialLimitNotTheEmailOne() throws Exception {
        assertEquals(1, transferStatus(SOCIAL, 1, OFFLINE_AT_EMAIL_LIMIT));
        assertEquals(String.valueOf(OFFLINE_AT_EMAIL_LIMIT), stored(String.valueOf(OFFLINE_AT_EMAIL_LIMIT), "SELECT workedById FROM socialitems WHERE id = '" + SOCIAL + "'"));
    }

    @Test
    @Order(5)
    void vccChatTransferToAgentTellsTheClientAndWritesTheTransferRecord() throws Exception {
        send(VCC_TENANT, 1752, UNKNOWN, new JSONObject().put("interactionId", VCC_CHAT).put("mediaType", 1000).put("toUserId", "5012"));  // refused: no record
        send(VCC_TENANT, 1752, C, new JSONObject().put("interactionId", VCC_CHAT).put("mediaType", 1000).put("toUserId", "5012"));
        assertEquals(1, answer(toC, 1752).getJSONObject("payLoad").getInt("status"));
        answer(toD, 1753);
        assertEquals("5012", answer(toChatClient, 1753).getJSONObject("payLoad").getString("toUserId"));
        assertEquals("[5012]", stored("[5012]", "SELECT usernames FROM chatitems WHERE Id = '" + VCC_CHAT + "'"));
        assertEquals("99120010 " + C + " " + D + " -1", stored("99120010 " + C + " " + D + " -1",
                "SELECT concat_ws(' ', profileId, fromUser, toUser, toGroup) FROM itemstransferences WHERE interactionId = '" + VCC_CHAT + "'"));
        assertEquals("42 " + C + " " + D + " -1", stored("42 " + C + " " + D + " -1", "SELECT concat_ws(' ', action_type, from_user_fk, to_user_fk, to_user_group_fk)"
                + " FROM VCCTENANT.account_1_multi_channel_action WHERE session_guid = '" + VCC_CHAT + "'"));
        assertEquals("1", value("SELECT count(*) FROM VCCTENANT.account_1_multi_channel_action WHERE session_guid = '" + VCC_CHAT + "'"));
    }

    @Test
    @Order(6)
    void vccChatTransferToGroupTellsTheClientTheGroupAndWritesTheTransferRecord() throws Exception {
        send(VCC_TENANT, 1751, D, new JSONObject().put("interactionId", VCC_CHAT).put("mediaType", 1000).put("toGroupId", "6010"));
        answer(toD, 19507);
        assertEquals("Support", answer(toChatClient, 1751).getJSONObject("payLoad").getString("groupName"));
        assertEquals("99120010", answer(toVccAcd, msg -> msg.optInt("msgType") == 25001).getString("groupId"));
        assertEquals("0 99120010", stored("0 99120010", "SELECT concat_ws(' ', workedById, groupId) FROM socialitems WHERE id = '" + VCC_CHAT + "'"));
        assertEquals("41 " + D + " -1 99120010", stored("41 " + D + " -1 99120010", "SELECT concat_ws(' ', action_type, from_user_fk, to_user_fk, to_user_group_fk)"
                + " FROM VCCTENANT.account_1_multi_channel_action WHERE session_guid = '" + VCC_CHAT + "' AND action_type = 41"));
    }

    private static int transferStatus(String item, int mediaType, long to) throws Exception {
        send(TENANT, 1752, A, new JSONObject().put("interactionId", item).put("mediaType", mediaType).put("toUserId", String.valueOf(to)));
        return answer(toA, 1752).getJSONObject("payLoad").getInt("status");
    }

    private static void login(long tenant, long user, LinkedBlockingQueue<JSONObject> answers) throws Exception {
        send(tenant, 1000, user, new JSONObject().put("groups", new JSONArray()).put("isNewSession", 1));
        assertEquals(1, answer(answers, 1000).getJSONObject("payLoad").getInt("status"));
    }

    private static void cleanUp() throws Exception {
        String tenants = TENANT + ", " + VCC_TENANT;
        sql("DELETE FROM tenants WHERE id IN (" + tenants + ")", "DELETE FROM tenant_resources WHERE tenantId IN (" + tenants + ")",
            "DELETE FROM users WHERE tenantId IN (" + tenants + ")", "DELETE FROM usersfilter WHERE id BETWEEN 99120100 AND 99120199",
            "DELETE FROM activelogins WHERE tenantId IN (" + tenants + ")", "DELETE FROM `groups` WHERE tenantId IN (" + tenants + ")",
            "DELETE FROM profiles WHERE tenantId IN (" + tenants + ")", "DELETE FROM socialitems WHERE tenantId IN (" + tenants + ")",
            "DELETE FROM chatitems WHERE Id = '" + VCC_CHAT + "'", "DELETE FROM itemstransferences WHERE tenantId IN (" + tenants + ")",
            "DELETE FROM agentstatushistory WHERE tenantId IN (" + tenants + ")",
            "DELETE FROM VCC.account WHERE id = 1", "DELETE FROM VCC.tenant WHERE id = 991202", "DELETE FROM VCC.partition_domains WHERE partition_fk = 991202",
            "DELETE FROM VCC.domain WHERE id = 991202", "DELETE FROM VCC.domain_host WHERE id = 991202", "DELETE FROM VCC.host WHERE id = 991202",
            "DELETE FROM VCC.provider WHERE id = 991202", "DELETE FROM VCC.data_source WHERE name = 'ds_local_991202'",
            "DELETE FROM VCC.db_server WHERE id = 991202", "DELETE FROM VCC.extents WHERE account_fk = 1",
            "DELETE FROM VCCTENANT.account_1_multi_channel_action WHERE session_guid = '" + VCC_CHAT + "'");
    }
}
