package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renbelio.im.ServerHarness.answer;
import static org.renbelio.im.ServerHarness.listenUsers;
import static org.renbelio.im.ServerHarness.send;
import static org.renbelio.im.ServerHarness.sql;
import static org.renbelio.im.ServerHarness.stored;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A tenant whose row names the ZooKeeper hosts of a SolrCloud with the contacts collection: the contact paths of
 * new chats, get items and the chat transcript go through Solr.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContactsSolrTest {
    private static final long TENANT = 991701L, AGENT = 99170101L, PROFILE = 99170001L, GROUP = 99170002L;
    private static final long CHAT1 = 99170011L, CHAT2 = 99170012L, EMAIL = 99170013L, CHAT3 = 99170014L;
    private static final String FTP = "/tmp/contacts-solr-test";

    private static MiniSolrCloudCluster solr;
    private static GreenMail smtp;
    private static LinkedBlockingQueue<JSONObject> clients;

    @BeforeAll
    static void startServer() throws Exception {
        solr = ContactsSolrCloud.start(new File(".."));
        smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.setUser("chat@solr.test", "mailer", "secret");
        smtp.start();
        cleanUp();
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT INTO tenants (id, name, five9domainId, contactsZooKeeperHosts) VALUES (" + TENANT + ", 'solr', 0, '"
                + solr.getZkServer().getZkAddress() + "')",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + TENANT + ", 1, 2)",
            "INSERT INTO users (id, tenantId, email, fname, lname) VALUES (" + AGENT + ", " + TENANT + ", 'agent@solr.test', 'A', 'B')",
            "INSERT INTO usersfilter (id) VALUES (" + AGENT + ")",
            "INSERT INTO `groups` (id, tenantId, name) VALUES (" + GROUP + ", " + TENANT + ", 'support')",
            "INSERT INTO profiles (id, tenantId, groupId, name) VALUES (" + PROFILE + ", " + TENANT + ", " + GROUP + ", 'webchat')",
            "INSERT INTO chatprofiles (id, waitMessage, sendChatToCustomer) VALUES (" + PROFILE + ", 'Please wait', 1)",
            "INSERT INTO sccconfig (messageBusPath, ftpPath) VALUES ('amqp://guest:guest@localhost:5672/', '" + FTP + "')",
            "INSERT INTO mailaccounts (profileId, tenantId, id, accountType, replyEmailAddress, smtpHost, smtpPort, smtpusername, smtppassword,"
                + " timeout, connectiontimeout) VALUES (" + PROFILE + ", " + TENANT + ", 'smtp', 1, 'chat@solr.test', 'localhost', 3025, 'mailer', 'secret', 5000, 5000)");
        clients = listenUsers(TENANT, CHAT1, CHAT2);
        ServerHarness.start(TENANT);
    }

    @AfterAll
    static void stop() throws Exception {
        ServerHarness.stop();
        cleanUp();
        if (solr != null) solr.shutdown();
        if (smtp != null) smtp.stop();
    }

    @Test
    @Order(1)
    void newChatCreatesItsContactInSolrAndTheNextChatOfTheAuthorFindsIt() throws Exception {
        newChat(CHAT1);
        SolrDocumentList contacts = solr.getSolrClient().query("contacts", new SolrQuery("email:carol@solr.test")).getResults();
        assertEquals(1, contacts.getNumFound());
        String contactId = (String) contacts.get(0).getFirstValue("id");
        assertEquals(String.valueOf(TENANT), contacts.get(0).getFirstValue("domain_id"));
        assertEquals(contactId, stored(contactId, "SELECT personId FROM socialitems WHERE id = '" + CHAT1 + "'"));

        newChat(CHAT2);
        assertEquals(contactId, stored(contactId, "SELECT personId FROM socialitems WHERE id = '" + CHAT2 + "'"));
        assertEquals(1, solr.getSolrClient().query("contacts", new SolrQuery("email:carol@solr.test")).getResults().getNumFound());
    }

    @Test
    @Order(2)
    void getItemsReadsEachItemsContactFromSolrAndKeepsItBesideAnItemWhoseContactIsNowhere() throws Exception {
        SolrInputDocument contact = new SolrInputDocument();
        contact.addField("id", "solr-only-contact");
        contact.addField("domain_id", String.valueOf(TENANT));
        contact.addField("first_name", "Dora");
        contact.addField("email", "dora@solr.test");
        solr.getSolrClient().add("contacts", contact);
        solr.getSolrClient().commit("contacts");
        sql("INSERT INTO socialitems (id, tenantId, profileId, groupId, workedById, mediatype, personId, title, startTime, source) VALUES ('"
                + EMAIL + "', " + TENANT + ", " + PROFILE + ", " + GROUP + ", " + AGENT + ", 1, 'solr-only-contact', 'hello', 1, 'EMAIL'),"
                + " ('99170015', " + TENANT + ", " + PROFILE + ", " + GROUP + ", " + AGENT + ", 1, 'unknown-contact', 'hi', 1, 'EMAIL')");
        LinkedBlockingQueue<JSONObject> agent = listenUsers(TENANT, AGENT);
        send(TENANT, 1000, AGENT, "agent@solr.test", new JSONObject().put("groups", new JSONArray()).put("isNewSession", 1));
        answer(agent, 1000);
        send(TENANT, 1100, AGENT, "agent@solr.test", new JSONObject().put("mediaType", 0));
        JSONArray items = answer(agent, 1101).getJSONObject("payLoad").getJSONObject("body").getJSONArray("items");
        JSONObject item = items.getJSONObject(0).getString("id").equals(String.valueOf(EMAIL)) ? items.getJSONObject(0) : items.getJSONObject(1);
        assertEquals("solr-only-contact", item.getJSONObject("contact").getString("id"));
        assertEquals("Dora", item.getJSONObject("author").getString("firstName"));
    }

    @Test
    @Order(3)
    void closingAChatOfAnAnonymousContactMailsTheTranscriptToTheContactsEmailInSolr() throws Exception {
        SolrInputDocument contact = new SolrInputDocument();
        contact.addField("id", "anonymous-contact");
        contact.addField("domain_id", String.valueOf(TENANT));
        contact.addField("email", "known@solr.test");
        solr.getSolrClient().add("contacts", contact);
        solr.getSolrClient().commit("contacts");
        sql("INSERT INTO socialitems (id, tenantId, profileId, groupId, workedById, mediatype, personId, title, startTime, source) VALUES ('"
                + CHAT3 + "', " + TENANT + ", " + PROFILE + ", " + GROUP + ", " + AGENT + ", 1000, 'anonymous-contact', 'hi', 1700000000, 'CHAT')",
            "INSERT INTO socialitemsdata (id, tenantId, profileId, fullData, replyData) VALUES ('" + CHAT3 + "', " + TENANT + ", " + PROFILE
                + ", '[{\"messageId\":\"c1\",\"content\":\"hi there\",\"displayName\":\"Cust\",\"timestamp\":1700000001}]',"
                + " '[{\"key\":\"Email\",\"value\":\"someone@anonymous.com\"}]')");
        send(TENANT, 1101, AGENT, new JSONObject().put("interactionId", String.valueOf(CHAT3)).put("dispositionId", "6").put("isClose", 1));
        assertTrue(smtp.waitForIncomingEmail(15000, 1), "no transcript mail");
        assertEquals("known@solr.test", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    private static void newChat(long chat) throws Exception {
        JSONObject author = new JSONObject().put("name", "Carol Doe").put("firstName", "Carol").put("lastName", "Doe")
                .put("email", "carol@solr.test");
        send(TENANT, 17001, chat, new JSONObject().put("interactionId", String.valueOf(chat)).put("profileName", "webchat")
                .put("author", author));
        JSONObject accepted = answer(clients, msg -> msg.getJSONObject("context").getInt("messageId") == 17001
                && msg.getJSONObject("context").getString("userId").equals(String.valueOf(chat)));
        assertNotNull(accepted.getJSONObject("payLoad"));
    }

    private static void cleanUp() throws Exception {
        sql("DELETE FROM tenants WHERE id = " + TENANT, "DELETE FROM tenant_resources WHERE tenantId = " + TENANT,
            "DELETE FROM users WHERE id = " + AGENT, "DELETE FROM usersfilter WHERE id = " + AGENT,
            "DELETE FROM `groups` WHERE id = " + GROUP, "DELETE FROM profiles WHERE id = " + PROFILE,
            "DELETE FROM chatprofiles WHERE id = " + PROFILE, "DELETE FROM socialitems WHERE tenantId = " + TENANT,
            "DELETE FROM author WHERE tenantId = " + TENANT, "DELETE FROM socialitemsdata WHERE tenantId = " + TENANT,
            "DELETE FROM chatitems WHERE tenantId = " + TENANT, "DELETE FROM sccconfig WHERE ftpPath = '" + FTP + "'",
            "DELETE FROM mailaccounts WHERE tenantId = " + TENANT, "DELETE FROM itemsdispositions WHERE tenantId = " + TENANT,
            "DELETE FROM firstresponse WHERE tenantId = " + TENANT, "DELETE FROM agentstatushistory WHERE tenantId = " + TENANT);
        org.apache.commons.io.FileUtils.deleteDirectory(new File(FTP));
    }
}
