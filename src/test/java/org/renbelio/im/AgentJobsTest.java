package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renbelio.im.ServerHarness.answer;
import static org.renbelio.im.ServerHarness.listenUsers;
import static org.renbelio.im.ServerHarness.send;
import static org.renbelio.im.ServerHarness.sql;
import static org.renbelio.im.ServerHarness.stored;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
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

    private static LinkedBlockingQueue<JSONObject> answers;

    @BeforeAll
    static void startServer() throws Exception {
        cleanUp();
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT INTO tenants (id, name, five9domainId) VALUES (" + TENANT + ", 'jobs', 0)",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + TENANT + ", 1, 2)",
            "INSERT INTO users (id, tenantId, email, fname, lname) VALUES (" + AGENT + ", " + TENANT + ", 'agent@jobs.test', 'A', 'B')",
            "INSERT INTO usersfilter (id) VALUES (" + AGENT + ")");
        answers = listenUsers(TENANT, AGENT, UNKNOWN_AGENT);
        ServerHarness.start(TENANT);
    }

    @AfterAll
    static void stop() throws Exception {
        ServerHarness.stop();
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
        send(TENANT, 1000, AGENT, "agent@jobs.test", new JSONObject().put("groups", new org.json.JSONArray()).put("isNewSession", 1));
        assertEquals(1, answer(answers, 1000).getJSONObject("payLoad").getInt("status"));
        assertEquals("1", stored("1", "SELECT currentStatusId FROM users WHERE id = " + AGENT));
        assertEquals("1", stored("1", "SELECT count(*) FROM agentstatushistory WHERE userId = " + AGENT + " AND statusId = 1"));
    }

    @Test
    @Order(2)
    void changeStatusIsAnsweredAndStored() throws Exception {
        send(TENANT, 1202, AGENT, new JSONObject().put("statusId", 5));
        // the status answer (15) of the login may still be on its way: wait for the one that carries 5
        answer(answers, msg -> msg.getJSONObject("context").getInt("messageId") == 15 && msg.getJSONObject("payLoad").getJSONObject("currentState").getInt("notReadyReasonCodeId") == 5);
        assertEquals("5", stored("5", "SELECT currentStatusId FROM users WHERE id = " + AGENT));
    }

    @Test
    @Order(3)
    void setSettingsIsAnsweredAndStored() throws Exception {
        JSONObject body = new JSONObject("{\"isFIFO\":0,\"dateRangeStart\":11,\"dateRangeEnd\":22,\"lockByUserId\":\"-1\",\"lockByDate\":33,\"autoLock\":0,"
                + "\"sortInfluence\":1,\"dispositions\":\"[]\",\"clusters\":\"[]\",\"profiles\":\"[]\",\"spams\":\"[]\","
                + "\"priorities\":\"[]\",\"sentiments\":\"[]\",\"chatACDType\":2,\"emailACDType\":2,\"socialACDType\":2,"
                + "\"onlineWorkitemACDType\":1,\"offlineWorkitemACDType\":2,\"caseACDType\":2,\"smsACDType\":3}");
        send(TENANT, 1004, AGENT, body);
        assertEquals(1, answer(answers, 1004).getJSONObject("payLoad").getInt("status"));
        assertEquals("0 11 1 2 3", stored("0 11 1 2 3", "SELECT concat_ws(' ', isFIFO, daterangeStart, onlineWorkitemACDtype, offlineWorkitemACDtype, smsACDtype)"
                + " FROM usersfilter WHERE id = " + AGENT));
    }

    @Test
    @Order(4)
    void logoutIsAnsweredAndStored() throws Exception {
        send(TENANT, 1001, AGENT, new JSONObject());
        assertEquals(1, answer(answers, 1001).getJSONObject("payLoad").getInt("status"));
        assertEquals("-1020", stored("-1020", "SELECT currentStatusId FROM users WHERE id = " + AGENT));
    }

    @Test
    @Order(5)
    void loginOfAnAgentTheTenantDoesNotHaveGetsTheErrorAnswer() throws Exception {
        send(TENANT, 1000, UNKNOWN_AGENT, new JSONObject().put("groups", new org.json.JSONArray()).put("isNewSession", 1));
        JSONObject error = answer(answers, 1000);
        assertEquals(String.valueOf(UNKNOWN_AGENT), error.getJSONObject("context").getString("userId"));
        assertEquals(0, error.getJSONObject("payLoad").getInt("status"));
    }

    private static void cleanUp() throws Exception {
        sql("DELETE FROM tenants WHERE id = " + TENANT, "DELETE FROM tenant_resources WHERE tenantId = " + TENANT,
            "DELETE FROM users WHERE id = " + AGENT, "DELETE FROM usersfilter WHERE id = " + AGENT,
            "DELETE FROM agentstatushistory WHERE tenantId = " + TENANT);
    }
}
