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
 * The interaction service's events (55001-55011) for a VCC tenant, published on five9.AgentRequests.<t> as that
 * service does, answered on the ACD, tenant, agent-status and agent exchanges, with the SCC rows and the VCC tenant
 * database's report rows (found through the VCC main database) checked.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InteractionServiceEventsTest {
    private static final long TENANT = 991501, DOMAIN = 991511;
    private static final long AGENT = 99150101, VCC_AGENT = 99150181;    // ACD mode for chat and email
    private static final long PICKER = 99150102, VCC_PICKER = 99150182;  // cherry picking
    private static final long UNKNOWN_VCC_USER = 99150199;
    private static final String DATA = "VCCTENANT.account_991541_multi_channel_data", ACTION = "VCCTENANT.account_991541_multi_channel_action";
    private static final long MONDAY_8AM = 1796630400L;  // 2026-12-07 08:00 UTC

    private static LinkedBlockingQueue<JSONObject> acd, tenant, statuses, agents;
    private static InteractionServiceStandIn interactionService;

    @BeforeAll
    static void startServer() throws Exception {
        cleanUp();
        interactionService = InteractionServiceStandIn.start(0);
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT INTO tenants (id, name, five9domainId, five9accountid, five9partitionid) VALUES (" + TENANT + ", 'vcc15', " + DOMAIN + ", 991541, 991551)",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + TENANT + ", 1, 2)",
            "INSERT INTO users (id, tenantId, email, five9userId) VALUES (" + AGENT + ", " + TENANT + ", 'a1@vcc15.test', " + VCC_AGENT + "),"
                + " (" + PICKER + ", " + TENANT + ", 'a2@vcc15.test', " + VCC_PICKER + ")",
            "INSERT INTO usersfilter (id, chatACDtype, emailACDtype) VALUES (" + AGENT + ", 2, 2), (" + PICKER + ", 1, 1)",
            "INSERT INTO `groups` (id, tenantId, name, five9id) VALUES (99150001, " + TENANT + ", 'skill1', 99150011), (99150002, " + TENANT + ", 'skill2', 99150012)",
            "INSERT INTO profiles (id, tenantId, groupId, name, five9ProfileId) VALUES (99150011, " + TENANT + ", 99150001, 'campaign1', 99150021),"
                + " (99150012, " + TENANT + ", 99150002, 'campaign2', 99150022)",
            "INSERT INTO slahours (tenantId, weekday, startMinute, endMinute) VALUES (" + TENANT + ", 1, 540, 660)",  // Mondays 9-11
            "INSERT INTO serviceendpoints (tenantId, serviceName, location, url) VALUES (" + TENANT + ", 'SIS', 'local', 'http://127.0.0.1:"
                + interactionService.port() + "')",
            // the VCC main database's rows that lead to the VCC tenant database, and one connector of campaign 99150021
            "INSERT INTO VCC.account (id) VALUES (991541)", "INSERT INTO VCC.extents (account_fk, flags) VALUES (991541, 1 << 41)",
            "INSERT INTO VCC.tenant (id, account_fk, db_name, ds_name) VALUES (991551, 991541, 'VCCTENANT', 'local_ds15')",
            "INSERT INTO VCC.partition_domains (partition_fk, domain_fk) VALUES (991551, " + DOMAIN + ")",
            "INSERT INTO VCC.domain (id, name, domain_host_fk) VALUES (" + DOMAIN + ", 'vcc15', 991561)",
            "INSERT INTO VCC.domain_host (id, host_fk) VALUES (991561, 991571)", "INSERT INTO VCC.host (id, provider_fk) VALUES (991571, 991581)",
            "INSERT INTO VCC.provider (id) VALUES (991581)", "INSERT INTO VCC.data_source (name, primary_db_server_fk) VALUES ('local_ds15', 991591)",
            "INSERT INTO VCC.db_server (id, host, port) VALUES (991591, '127.0.0.1', 3306)",
            "INSERT INTO VCCTENANT.connector (id, name, flags, url) VALUES (991501, 'crm', 1 << 38, 'http://crm.test/?id=@Call.session_id@')",
            "INSERT INTO VCCTENANT.pd_campaign_connectors (connector_fk, pd_campaign_fk) VALUES (991501, 99150021)");
        // items: id, media, worked by, submedia
        item("99150100", 2000, 1, 0);
        item("99150101", 2000, 1, 0);
        item("99150102", 1000, 1, 0);
        item("99150103", 1000, 1, 0);
        item("99150104", 2000, AGENT, 0);
        item("99150105", 1000, 1, 0);
        item("99150106", 1000, 1, 0);
        item("99150107", 2000, 1, 0);
        item("99150108", 1000, AGENT, 0);
        item("99150109", 1000, AGENT, 0);
        item("99150110", 2000, 1, 0);
        item("99150111", 2000, 1, 0);
        item("99150112", 2000, AGENT, 0);
        item("99150113", 1000, 1, 101);
        sql("UPDATE socialitems SET startTime = " + MONDAY_8AM + ", assignedTime = " + (MONDAY_8AM + 7200) + " WHERE id = '99150104'");
        acd = listen("five9.ACDRequests_" + TENANT, BuiltinExchangeType.FANOUT);
        tenant = listen("five9.TenantRequests." + TENANT, BuiltinExchangeType.FANOUT);
        statuses = listen("five9.AGENT_STATUSES", BuiltinExchangeType.FANOUT);
        agents = listenUsers(TENANT, AGENT, PICKER);
        ServerHarness.start(TENANT);
        for (long[] user : new long[][] { { AGENT, 1 }, { PICKER, 2 } }) {
            send(TENANT, 1000, user[0], "a" + user[1] + "@vcc15.test", new JSONObject().put("groups", new JSONArray()).put("isNewSession", 1));
            assertEquals(1, answer(agents, msg -> msg.getJSONObject("context").getInt("messageId") == 1000
                    && msg.getJSONObject("context").getString("userId").equals(String.valueOf(user[0]))).getJSONObject("payLoad").getInt("status"));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        ServerHarness.stop();
        interactionService.stop();
        cleanUp();
    }

    @Test
    @Order(1)
    void startQueuesTheNewItemAtTheAcd() throws Exception {
        event(55001, VCC_AGENT, "99150100", null);
        JSONObject offer = acdMessage(25001, "99150100");
        assertEquals(1, offer.getInt("status"));
        assertEquals("99150001", offer.getString("groupId"));
    }

    @Test
    @Order(2)
    void acceptByAnAcdAgentStoresTheAssignedTimeAndSendsTheConnectors() throws Exception {
        event(55003, VCC_AGENT, "99150101", null);
        assertEquals(AGENT, acdMessage(25005, "99150101").getLong("userId"));
        JSONObject connector = answer(agents, msg -> msg.getJSONObject("context").getInt("messageId") == 101);
        assertEquals("http://crm.test/?id=99150101", connector.getJSONObject("payLoad").getString("url"));
        assertTrue(Long.parseLong(value("SELECT assignedTime FROM socialitems WHERE id = '99150101'")) > 0);
    }

    @Test
    @Order(3)
    void acceptByACherryPickerPicksTheChatAndTellsTheVcc() throws Exception {
        event(55003, VCC_PICKER, "99150102", null);
        assertEquals(PICKER, acdMessage(25007, "99150102").getLong("userId"));
        assertEquals(1, statusMessage(2307, PICKER).getJSONObject("payLoad").getInt("statusId"));
    }

    @Test
    @Order(4)
    void rejectsTellTheAcdEachTimeAndTheVccOnce() throws Exception {
        send(TENANT, 1202, PICKER, new JSONObject().put("statusId", 0));
        assertEquals("0", stored("0", "SELECT currentStatusId FROM users WHERE id = " + PICKER));
        statuses.clear();
        event(55005, VCC_PICKER, "99150103", null);
        statusMessage(2308, PICKER);
        acdMessage(25006, "99150103");
        event(55005, VCC_PICKER, "99150103", null);
        acdMessage(25006, "99150103");
        Thread.sleep(500);
        assertTrue(statuses.stream().noneMatch(msg -> msg.getJSONObject("context").getInt("messageId") == 2308));
    }

    @Test
    @Order(5)
    void disposeAndCloseByTheAgentClosesTheItemAndWritesTheVccReport() throws Exception {
        event(55006, VCC_AGENT, "99150104", new JSONObject().put("dispositionId", 7).put("isClose", 1));
        assertEquals(19507, tenantMessage(19507, "99150104").getJSONObject("payLoad").getInt("messageId"));
        assertEquals("7", stored("7", "SELECT dispositionId FROM socialitems WHERE id = '99150104'"));
        // queue time through SLADuration: started Monday 8:00, assigned 10:00, SLA hours Monday 9-11: one hour
        assertEquals("3 7 3600000 1", stored("3 7 3600000 1", "SELECT concat_ws(' ', media_type_fk, disposition_fk, queue_time,"
                + " handle_time = resolution_time AND handle_time >= 3600000) FROM " + DATA + " WHERE session_guid = '99150104'"));
    }

    @Test
    @Order(6)
    void disposeWithoutAgentClosesOrTellsEveryAgent() throws Exception {
        event(55006, UNKNOWN_VCC_USER, "99150105", new JSONObject().put("dispositionId", -1003).put("isClose", 1));
        tenantMessage(19507, "99150105");
        assertEquals("1", stored("1", "SELECT count(*) FROM firstresponse WHERE id = '99150105'"));
        event(55006, UNKNOWN_VCC_USER, "99150106", new JSONObject().put("dispositionId", 7).put("isClose", 0));
        assertEquals("7", tenantMessage(1101, "99150106").getJSONObject("payLoad").getString("dispositionId"));
    }

    @Test
    @Order(7)
    void endWithoutAgentDropsTheItemAndWritesTheVccReport() throws Exception {
        event(55007, -1L, "99150107", null);
        JSONObject terminate = acdMessage(25001, "99150107");
        assertEquals(3, terminate.getInt("status"));
        assertEquals(ACDItem.getACDMediaType(2000), terminate.getInt("mediaType"));  // the email's queue, not chat's
        tenantMessage(19507, "99150107");
        assertEquals("-1000", stored("-1000", "SELECT dispositionId FROM socialitems WHERE id = '99150107'"));
        assertEquals("-1000", stored("-1000", "SELECT disposition_fk FROM " + DATA + " WHERE session_guid = '99150107'"));
    }

    @Test
    @Order(8)
    void endWithTheAgentStoresTheResolutionDate() throws Exception {
        event(55007, VCC_AGENT, "99150108", null);
        assertEquals("1", stored("1", "SELECT resDate > 0 FROM socialitems WHERE id = '99150108'"));
    }

    @Test
    @Order(9)
    void transferToAgentGivesTheItemToTheOtherAgentAndWritesTheVccTransfer() throws Exception {
        event(55009, VCC_AGENT, "99150109", new JSONObject().put("toUserId", VCC_PICKER));
        assertEquals(String.valueOf(PICKER), stored(String.valueOf(PICKER), "SELECT workedById FROM socialitems WHERE id = '99150109'"));
        assertEquals("[" + VCC_PICKER + "]", stored("[" + VCC_PICKER + "]", "SELECT usernames FROM chatitems WHERE Id = '99150109'"));
        String transfer = "42 " + AGENT + " " + PICKER + " -1";
        assertEquals(transfer, stored(transfer, "SELECT concat_ws(' ', action_type, from_user_fk, to_user_fk, to_user_group_fk) FROM " + ACTION
                + " WHERE session_guid = '99150109'"));
    }

    @Test
    @Order(10)
    void transferToCampaignWithoutAgentRequeuesTheItemInTheCampaignsGroup() throws Exception {
        event(55010, UNKNOWN_VCC_USER, "99150110", new JSONObject().put("toCampaignName", "campaign2"));
        JSONObject terminate = acdMessage(25001, "99150110");
        assertEquals(3, terminate.getInt("status"));
        assertEquals(ACDItem.getACDMediaType(2000), terminate.getInt("mediaType"));
        assertEquals("99150002", acdMessage(25001, "99150110").getString("groupId"));
        assertEquals("41 99150002", stored("41 99150002", "SELECT concat_ws(' ', action_type, to_user_group_fk) FROM " + ACTION
                + " WHERE session_guid = '99150110'"));
    }

    @Test
    @Order(11)
    void statusCheckResponseAcceptsClosesOrReoffersEachItem() throws Exception {
        JSONArray list = new JSONArray().put(new JSONObject().put("interactionId", "99150111").put("status", 2))
                .put(new JSONObject().put("interactionId", "99150112").put("status", 1))
                .put(new JSONObject().put("interactionId", "99150113").put("status", 0));
        event(55011, VCC_AGENT, null, new JSONObject().put("interactionStatusList", list));
        acdMessage(25005, "99150111");
        tenantMessage(19507, "99150112");
        String reoffer = interactionService.requests.poll(15, TimeUnit.SECONDS);
        assertTrue(reoffer.startsWith("PATCH /interaction/orgs/" + DOMAIN + "/users/" + VCC_AGENT + "/workitems/99150113/offer "), reoffer);
    }

    private static void event(int type, long vccUser, String interactionId, JSONObject body) throws Exception {
        publish("five9.AgentRequests." + TENANT, new JSONObject().put("eventType", type).put("domainId", DOMAIN).put("userId", vccUser)
                .put("interactionId", interactionId).put("body", body));
    }

    private static JSONObject acdMessage(int msgType, String itemId) throws Exception {
        return answer(acd, msg -> msg.optInt("msgType") == msgType && itemId.equals(msg.optString("itemId")));
    }

    private static JSONObject tenantMessage(int messageId, String itemId) throws Exception {
        return answer(tenant, msg -> msg.has("context") && msg.getJSONObject("context").optInt("messageId") == messageId
                && itemId.equals(msg.getJSONObject("payLoad").optString("interactionId")));
    }

    private static JSONObject statusMessage(int messageId, long user) throws Exception {
        return answer(statuses, msg -> msg.getJSONObject("context").optInt("messageId") == messageId
                && msg.getJSONObject("context").optString("userId").equals(String.valueOf(user)));
    }

    private static void item(String id, int media, long workedBy, int submedia) throws Exception {
        sql("INSERT INTO socialitems (id, tenantId, profileId, groupId, workedById, mediatype, submediaType, startTime, datePublished, title)"
                + " VALUES ('" + id + "', " + TENANT + ", 99150011, 99150001, " + workedBy + ", " + media + ", " + submedia
                + ", UNIX_TIMESTAMP() - 60, UNIX_TIMESTAMP() - 60, 'item')",
            "INSERT INTO socialitemsdata (id, fullData) VALUES ('" + id + "', '{\"name\":\"Customer\"}')");
    }

    private static void cleanUp() throws Exception {
        String items = " LIKE '991501%'";
        sql("DELETE FROM tenants WHERE id = " + TENANT, "DELETE FROM tenant_resources WHERE tenantId = " + TENANT,
            "DELETE FROM users WHERE tenantId = " + TENANT, "DELETE FROM usersfilter WHERE id IN (" + AGENT + ", " + PICKER + ")",
            "DELETE FROM `groups` WHERE tenantId = " + TENANT, "DELETE FROM profiles WHERE tenantId = " + TENANT,
            "DELETE FROM slahours WHERE tenantId = " + TENANT, "DELETE FROM serviceendpoints WHERE tenantId = " + TENANT,
            "DELETE FROM agentstatushistory WHERE tenantId = " + TENANT, "DELETE FROM socialitems WHERE tenantId = " + TENANT,
            "DELETE FROM socialitemsdata WHERE id" + items, "DELETE FROM chatitems WHERE Id" + items, "DELETE FROM firstresponse WHERE id" + items,
            "DELETE FROM itemsdispositions WHERE id" + items, "DELETE FROM itemstransferences WHERE tenantId = " + TENANT,
            "DELETE FROM VCC.account WHERE id = 991541", "DELETE FROM VCC.extents WHERE account_fk = 991541",
            "DELETE FROM VCC.tenant WHERE id = 991551", "DELETE FROM VCC.partition_domains WHERE partition_fk = 991551",
            "DELETE FROM VCC.domain WHERE id = " + DOMAIN, "DELETE FROM VCC.domain_host WHERE id = 991561", "DELETE FROM VCC.host WHERE id = 991571",
            "DELETE FROM VCC.provider WHERE id = 991581", "DELETE FROM VCC.data_source WHERE name = 'local_ds15'",
            "DELETE FROM VCC.db_server WHERE id = 991591", "DELETE FROM VCCTENANT.connector WHERE id = 991501",
            "DELETE FROM VCCTENANT.pd_campaign_connectors WHERE connector_fk = 991501", "DELETE FROM VCCTENANT.text_disposition WHERE domain_fk = " + DOMAIN,
            "DELETE FROM " + DATA + " WHERE session_guid" + items, "DELETE FROM " + ACTION + " WHERE session_guid" + items);
    }
}
