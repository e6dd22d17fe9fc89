package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renbelio.im.ServerHarness.answer;
import static org.renbelio.im.ServerHarness.listen;
import static org.renbelio.im.ServerHarness.listenUsers;
import static org.renbelio.im.ServerHarness.send;
import static org.renbelio.im.ServerHarness.sql;
import static org.renbelio.im.ServerHarness.stored;
import static org.renbelio.im.ServerHarness.value;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rabbitmq.client.BuiltinExchangeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.EwsStandIn;

/**
 * The jobs the server hands to its async queue (dispositions, preview chats, email replies and new emails, the
 * email server's end) and the email download, from main as the console and the email server send them; mail is
 * read from GreenMail (SMTP) and the EWS stand-in (Exchange).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AsyncJobsTest {
    private static final long TENANT = 991301L;
    private static final long AGENT = 99130101L;
    private static final long UNKNOWN_AGENT = 99130199L;
    private static final long SMTP_PROFILE = 99130000L, EWS_PROFILE = 99130001L, NO_MAIL_PROFILE = 99130002L;
    private static final Path FTP = Path.of(System.getProperty("java.io.tmpdir"), "ftp991301");
    /** Where the transcripts of items started at 1700000000 (2023-11-14 22:13 UTC) go. */
    private static final Path EMAIL_TRANSCRIPTS = FTP.resolve("user/text/transcript/D0/email/2023-11-14-22");
    private static final Path ATTACHMENTS = FTP.resolve("tenants/" + TENANT + "/emailAttachments");

    private static LinkedBlockingQueue<JSONObject> agent, all, acd, chatClient;
    private static GreenMail smtp;
    private static EwsStandIn exchange;

    @BeforeAll
    static void startServer() throws Exception {
        cleanUp();
        smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.setUser("mailer@async.test", "mailer", "secret");
        smtp.start();
        exchange = new EwsStandIn(18088);
        Files.createDirectories(ATTACHMENTS);
        Files.writeString(ATTACHMENTS.resolve("991300.txt"), "attached");
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT INTO sccconfig (messageBusPath, ftpPath, URLpath) VALUES ('amqp://guest:guest@localhost:5672/', '" + FTP + "', 'http://files.test')",
            "INSERT INTO tenants (id, name, five9domainId) VALUES (" + TENANT + ", 'async', 0)",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + TENANT + ", 1, 2)",
            "INSERT INTO users (id, tenantId, email, fname, lname) VALUES (" + AGENT + ", " + TENANT + ", 'agent@async.test', 'A', 'B')",
            "INSERT INTO usersfilter (id) VALUES (" + AGENT + ")",
            "INSERT INTO profiles (id, tenantId, name) VALUES (" + SMTP_PROFILE + ", " + TENANT + ", 'smtp'), (" + EWS_PROFILE + ", " + TENANT
                + ", 'ews'), (" + NO_MAIL_PROFILE + ", " + TENANT + ", 'none')",
            "INSERT INTO mailaccounts (profileId, tenantId, id, accountType, replyEmailAddress, smtpHost, smtpPort, smtpusername, smtppassword, timeout, connectiontimeout)"
                + " VALUES (" + SMTP_PROFILE + ", " + TENANT + ", 'smtp', 1, 'mailer@async.test', 'localhost', 3025, 'mailer', 'secret', 5000, 5000)",
            "INSERT INTO mailaccounts (profileId, tenantId, id, accountType, replyEmailAddress, host, username, password, timeout)"
                + " VALUES (" + EWS_PROFILE + ", " + TENANT + ", 'ews', 8, 'mailer@async.test', 'http://localhost:18088/EWS/Exchange.asmx', 'mailer', 'secret', 5000)",
            "INSERT INTO chatprofiles (id, terminateMessage, sendChatEmailAddresses) VALUES (" + SMTP_PROFILE + ", 'Bye from async', 'supervisor@async.test')",
            item("99130001", SMTP_PROFILE, AGENT, 2000), item("99130002", SMTP_PROFILE, AGENT, 1000), item("99130003", SMTP_PROFILE, AGENT, 2000),
            item("99130004", EWS_PROFILE, AGENT, 2000), item("99130005", NO_MAIL_PROFILE, AGENT, 2000), item("99130006", SMTP_PROFILE, AGENT, 2000),
            item("99130007", SMTP_PROFILE, AGENT, 1000), item("99130008", SMTP_PROFILE, 0, 1000), item("99130009", SMTP_PROFILE, AGENT, 1000),
            "INSERT INTO socialitemsdata (id, profileId, fullData, replyData) VALUES ('99130001', " + SMTP_PROFILE + ", 'the first mail', '[]'),"
                + " ('99130002', " + SMTP_PROFILE + ", '[{\"messageId\":\"client1\",\"content\":\"hi there\",\"displayName\":\"Cust\",\"timestamp\":1700000001}]', '[]'),"
                + " ('99130003', " + SMTP_PROFILE + ", 'a mail replied to', '[]'), ('99130006', " + SMTP_PROFILE + ", 'a mail the server ends', '[]'),"
                + " ('99130009', " + SMTP_PROFILE + ", '', '[]')");
        agent = listenUsers(TENANT, AGENT, UNKNOWN_AGENT);
        chatClient = listenUsers(TENANT, 99130002L);
        all = listen("five9.TenantRequests." + TENANT, BuiltinExchangeType.FANOUT);
        acd = listen("five9.ACDRequests_" + TENANT, BuiltinExchangeType.FANOUT);
        ServerHarness.start(TENANT);
    }

    private static String item(String id, long profile, long worker, int mediaType) {
        return "INSERT INTO socialitems (id, tenantId, profileId, workedById, mediatype, title, url, startTime, assignedTime, dispositionId) VALUES ('"
                + id + "', " + TENANT + ", " + profile + ", " + worker + ", " + mediaType + ", 'subject " + id + "', 'customer@async.test', 1700000000, 1700000000, -1)";
    }

    @AfterAll
    static void stop() throws Exception {
        ServerHarness.stop();
        smtp.stop();
        exchange.stop();
        cleanUp();
    }

    @Test
    @Order(1)
    void dispositionWithoutCloseIsStoredAndSentToAll() throws Exception {
        send(TENANT, 1101, AGENT, new JSONObject().put("interactionId", "99130001").put("dispositionId", "5").put("isClose", 0));
        assertEquals("99130001", answer(all, 1101).getJSONObject("payLoad").getString("interactionId"));
        assertEquals("5", stored("5", "SELECT dispositionId FROM socialitems WHERE id = '99130001'"));
        assertEquals("5", stored("5", "SELECT dispositionId FROM itemsdispositions WHERE id = '99130001'"));
    }

    @Test
    @Order(2)
    void closingAnEmailTerminatesItAndWritesItsTranscript() throws Exception {
        send(TENANT, 1101, AGENT, new JSONObject().put("interactionId", "99130001").put("dispositionId", "6").put("isClose", 1));
        assertEquals("99130001", answer(all, 19507).getJSONObject("payLoad").getString("interactionId"));
        assertEquals("6", stored("6", "SELECT dispositionId FROM socialitems WHERE id = '99130001'"));
        assertTrue(waitFor(EMAIL_TRANSCRIPTS.resolve("99130001.json")).contains("the first mail"));
    }

    @Test
    @Order(3)
    void closingAChatTerminatesTheClientAndMailsTheTranscript() throws Exception {
        send(TENANT, 1101, AGENT, new JSONObject().put("interactionId", "99130002").put("dispositionId", "6").put("isClose", 1));
        assertEquals("99130002", answer(all, 19507).getJSONObject("payLoad").getString("interactionId"));
        assertTrue(answer(chatClient, 18002).toString().contains("Bye from async"));
        assertEquals("1", stored("1", "SELECT count(*) FROM firstresponse WHERE id = '99130002'"));
        assertTrue(waitFor(FTP.resolve("user/text/transcript/D0/chat/2023-11-14-22/99130002.json")).contains("hi there"));
        MimeMessage mail = nextMail();
        assertEquals("supervisor@async.test", mail.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mail).contains("hi there"));
    }

    @Test
    @Order(4)
    void dispositionOfAnAgentTheTenantDoesNotHaveGetsTheErrorAnswer() throws Exception {
        send(TENANT, 1101, UNKNOWN_AGENT, new JSONObject().put("interactionId", "99130003").put("dispositionId", "5").put("isClose", 0));
        JSONObject error = answer(agent, 1101);
        assertEquals(String.valueOf(UNKNOWN_AGENT), error.getJSONObject("context").getString("userId"));
        assertEquals(0, error.getJSONObject("payLoad").getInt("status"));
    }

    @Test
    @Order(5)
    void replyOverSmtpIsMailedWithItsAttachmentAndStored() throws Exception {
        send(TENANT, 1121, AGENT, "agent@async.test", reply("99130003", SMTP_PROFILE).put("filenames", attachment("991300.txt", "note.txt")));
        assertEquals(1, answer(agent, 1121).getJSONObject("payLoad").getInt("status"));
        MimeMessage mail = nextMail();
        assertEquals("customer@async.test", mail.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getWholeMessage(mail).contains("note.txt"));
        assertEquals("the reply", stored("the reply", "SELECT replyText FROM socialitemsreplies WHERE parentId = '99130003'"));
        assertEquals("1", value("SELECT count(*) FROM topics JOIN socialitems ON topicThreadId = topicId WHERE id = '99130003'"));
    }

    @Test
    @Order(6)
    void replyOverExchangeIsSentThroughTheStandIn() throws Exception {
        send(TENANT, 1121, AGENT, "agent@async.test", reply("99130004", EWS_PROFILE).put("filenames", attachment("991300.txt", "note.txt")));
        assertEquals(1, answer(agent, 1121).getJSONObject("payLoad").getInt("status"));
        EwsStandIn.Mail mail = exchange.sent.poll(15, TimeUnit.SECONDS);
        assertEquals("[customer@async.test] Re: subject [note.txt]", mail.to + " " + mail.subject + " " + mail.attachments);
        assertEquals("the reply", stored("the reply", "SELECT replyText FROM socialitemsreplies WHERE parentId = '99130004'"));
    }

    @Test
    @Order(7)
    void replyThroughAProfileWithoutMailAccountGetsTheErrorAnswer() throws Exception {
        send(TENANT, 1121, AGENT, "agent@async.test", reply("99130005", NO_MAIL_PROFILE));
        assertEquals(0, answer(agent, 1121).getJSONObject("payLoad").getInt("status"));
    }

    @Test
    @Order(7)
    void newEmailOrReplyWithABadFieldGetsTheErrorAnswer() throws Exception {
        send(TENANT, 1123, AGENT, "agent@async.test", reply("99130011", SMTP_PROFILE).put("profileId", "x"));
        assertEquals(0, answer(agent, 1123).getJSONObject("payLoad").getInt("status"));
        JSONObject noTitle = reply("99130003", SMTP_PROFILE);
        noTitle.remove("title");
        send(TENANT, 1121, AGENT, "agent@async.test", noTitle);
        assertEquals(0, answer(agent, 1121).getJSONObject("payLoad").getInt("status"));
    }

    @Test
    @Order(8)
    void replyWhoseAttachmentIsStillUploadingGoesOutOnALaterPass() throws Exception {
        Files.writeString(ATTACHMENTS.resolve("991301.txt"), "half");
        send(TENANT, 1121, AGENT, "agent@async.test", reply("99130003", SMTP_PROFILE).put("filenames", attachment("991301.txt", "late.txt")));
        assertEquals(1, answer(agent, 1121).getJSONObject("payLoad").getInt("status"));
        Thread.sleep(500);
        assertEquals(0, smtp.getReceivedMessages().length);
        Files.writeString(ATTACHMENTS.resolve("991301.txt"), "complete");
        assertTrue(GreenMailUtil.getWholeMessage(nextMail()).contains("late.txt"));
        Thread.sleep(500);
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    @Order(9)
    void newEmailCreatesTheItemSendsItAndWritesItsTranscript() throws Exception {
        send(TENANT, 1123, AGENT, "agent@async.test", reply("99130010", SMTP_PROFILE));
        assertEquals(1, answer(agent, 1123).getJSONObject("payLoad").getInt("status"));
        assertEquals("1", stored("1", "SELECT count(*) FROM socialitemsdata WHERE id = '99130010' AND fullData LIKE '%the reply%'"));
        assertEquals("2000", value("SELECT mediatype FROM socialitems WHERE id = '99130010'"));
        assertEquals("customer@async.test", nextMail().getAllRecipients()[0].toString());
    }

    @Test
    @Order(10)
    void previewChatWithdrawAndRejectCloseTheChat() throws Exception {
        send(TENANT, 19606, AGENT, new JSONObject().put("interactionId", "99130007"));
        assertEquals("99130007", answer(all, 19507).getJSONObject("payLoad").getString("interactionId"));
        send(TENANT, 19607, AGENT, new JSONObject().put("interactionId", "99130008"));
        JSONObject terminated = answer(acd, msg -> "99130008".equals(msg.optString("itemId")));
        assertEquals(3, terminated.getInt("status"));
        assertTrue(Math.abs(terminated.getLong("startTime") - System.currentTimeMillis() / 1000) < 60);
        assertEquals("4", stored("4", "SELECT previewOffer FROM socialitems WHERE id = '99130008'"));
    }

    @Test
    @Order(11)
    void previewChatAcceptUpdateAndEngageAreStored() throws Exception {
        send(TENANT, 19610, AGENT, new JSONObject().put("interactionId", "99130009").put("engageMessage", "hello customer").put("messageId", "agent1"));
        assertEquals("1", stored("1", "SELECT previewOffer FROM socialitems WHERE id = '99130009'"));
        assertEquals("1", stored("1", "SELECT count(*) FROM socialitemsdata WHERE id = '99130009' AND fullData LIKE '%hello customer%'"));
        send(TENANT, 19609, AGENT, new JSONObject().put("interactionId", "99130009"));
        assertEquals("2", stored("2", "SELECT previewOffer FROM socialitems WHERE id = '99130009'"));
        send(TENANT, 19608, AGENT, new JSONObject().put("interactionId", "99130009"));
        assertEquals("3", stored("3", "SELECT previewOffer FROM socialitems WHERE id = '99130009'"));
    }

    @Test
    @Order(12)
    void emailServerEndDisposesTheItemAndWritesItsTranscript() throws Exception {
        send(TENANT, 50005, -1, new JSONObject().put("interactionId", "99130006").put("dispositionId", "7"));
        assertEquals("-5000 -1", stored("-5000 -1", "SELECT concat_ws(' ', workedById, assignedTime) FROM socialitems WHERE id = '99130006'"));
        assertTrue(waitFor(EMAIL_TRANSCRIPTS.resolve("99130006.json")).contains("a mail the server ends"));
    }

    @Test
    @Order(13)
    void emailDownloadAnswersTheExportsUrl() throws Exception {
        send(TENANT, 7009, AGENT, "agent@async.test", new JSONObject().put("interactionId", "99130003"));
        String url = answer(agent, 7009).getJSONObject("payLoad").getString("url");
        assertEquals("http://files.test/user/text/transcript/D0/email/2023-11-14-22/99130003.json", url);
        assertTrue(Files.readString(EMAIL_TRANSCRIPTS.resolve("99130003.json")).contains("the reply"));
    }

    private static JSONObject reply(String item, long profile) {
        return new JSONObject().put("interactionId", item).put("replyMsg", "the reply").put("profileId", String.valueOf(profile)).put("authorName", "Agent A")
                .put("toAddresses", "customer@async.test").put("ccAddresses", "").put("bccAddresses", "").put("title", "Re: subject");
    }

    /** The console's file list: uploaded files of 8 bytes under the tenant's attachment folder. */
    private static String attachment(String diskFile, String name) {
        return new JSONArray().put(new JSONObject().put("tenantId", TENANT).put("userId", AGENT).put("diskFileName", diskFile)
                .put("origFileName", name).put("fileSize", 8)).toString();
    }

    /** The next mail GreenMail receives; it is then taken off its store. */
    private static MimeMessage nextMail() throws Exception {
        assertTrue(smtp.waitForIncomingEmail(15000, 1), "no mail");
        MimeMessage mail = smtp.getReceivedMessages()[0];
        smtp.purgeEmailFromAllMailboxes();
        return mail;
    }

    private static String waitFor(Path file) throws Exception {
        for (int i = 0; i < 100 && !Files.exists(file); i++) Thread.sleep(100);
        return Files.readString(file);
    }

    private static void cleanUp() throws Exception {
        sql("DELETE FROM sccconfig WHERE ftpPath = '" + FTP + "'", "DELETE FROM tenants WHERE id = " + TENANT,
            "DELETE FROM tenant_resources WHERE tenantId = " + TENANT, "DELETE FROM users WHERE id = " + AGENT,
            "DELETE FROM usersfilter WHERE id = " + AGENT, "DELETE FROM profiles WHERE tenantId = " + TENANT,
            "DELETE FROM mailaccounts WHERE tenantId = " + TENANT, "DELETE FROM chatprofiles WHERE id = " + SMTP_PROFILE,
            "DELETE FROM socialitems WHERE tenantId = " + TENANT, "DELETE FROM socialitemsdata WHERE id LIKE '991300%'",
            "DELETE FROM socialitemsreplies WHERE tenantId = " + TENANT, "DELETE FROM itemsdispositions WHERE tenantId = " + TENANT,
            "DELETE FROM firstresponse WHERE tenantId = " + TENANT, "DELETE FROM topics WHERE tenantId = " + TENANT, "DELETE FROM chatitems WHERE id LIKE '991300%'",
            "DELETE FROM agentstatushistory WHERE tenantId = " + TENANT);
        org.apache.commons.io.FileUtils.deleteDirectory(FTP.toFile());
    }
}
