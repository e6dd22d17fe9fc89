package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renbelio.im.ServerHarness.answer;
import static org.renbelio.im.ServerHarness.answerWithin;
import static org.renbelio.im.ServerHarness.listenUsers;
import static org.renbelio.im.ServerHarness.send;
import static org.renbelio.im.ServerHarness.sql;
import static org.renbelio.im.ServerHarness.stored;
import static org.renbelio.im.ServerHarness.value;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.FacebookChat;
import standin.FacebookGraph;
import standin.SmsEndpoint;
import standin.TwitterApi;

/**
 * The social jobs against the stand-ins of the networks (stubs/): the two readers of start() (they make a
 * pass right after the start, so the stand-ins hold a customer's post, private message and direct message
 * before it), then the agent's replies and new items over the bus.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocialJobsTest {

    private static final long TENANT = 991601L;
    private static final long AGENT = 99160101L;
    private static final long GROUP = 99160000L;
    private static final long PROFILE = 99160001L;
    private static final String PAGE = "acmepage16", BRAND = "acme16", CUSTOMER = "customer16";

    private static LinkedBlockingQueue<JSONObject> answers, twitterOffers, facebookOffers;
    private static JSONObject customerPost, customerDirectMessage;

    @BeforeAll
    static void startServer() throws Exception {
        cleanUp();
        sql("INSERT IGNORE INTO system_resources (id, host, port, resource_type, vcc_dc_id) VALUES (1, '127.0.0.1', 0, 2, 0)",
            "INSERT INTO tenants (id, name, five9domainId) VALUES (" + TENANT + ", 'social', 0)",
            "INSERT INTO tenant_resources (tenantId, current_server, resource_type) VALUES (" + TENANT + ", 1, 2)",
            "INSERT INTO users (id, tenantId, email, fname, lname) VALUES (" + AGENT + ", " + TENANT + ", 'agent@social.test', 'A', 'B')",
            "INSERT INTO usersfilter (id) VALUES (" + AGENT + ")",  // socialACDtype 1: cherry picking
            "INSERT INTO activelogins (userId, tenantId, `groups`) VALUES (" + AGENT + ", " + TENANT + ", '[{\"id\":" + GROUP + "}]')",
            "INSERT INTO `groups` (id, tenantId, name) VALUES (" + GROUP + ", " + TENANT + ", 'social')",
            "INSERT INTO groupusers (groupId, userId) VALUES (" + GROUP + ", " + AGENT + ")",
            "INSERT INTO socialappskeys (twitterKey, twitterSecret, facebookKey, facebookSecret) VALUES ('key16', 'secret16', 'fb16', 'fbsecret16')",
            "INSERT INTO profiles (id, tenantId, groupId, name, twitterAccesstoken, twitterAccessTokenSecrect, enableTwitter, loadSocialIn90,"
                + " fanpageEnabled, facebookAccesstoken, fbHandleName, fbUserId, fbFanPageAccessToken, facebookFanPageDirectMessages) VALUES ("
                + PROFILE + ", " + TENANT + ", " + GROUP + ", 'acme', '" + BRAND + "', 'brandsecret', 1, 1, 1, '" + PAGE + "', '" + PAGE + "', '"
                + PAGE + "', '" + PAGE + "', 1)");
        TwitterApi.start(TwitterApi.PORT);
        FacebookGraph.start(443);
        FacebookChat.start(FacebookChat.PORT);
        SmsEndpoint.start(SmsEndpoint.URL);
        customerPost = FacebookGraph.publish(CUSTOMER, PAGE, "feed", "My order never came");
        FacebookGraph.publish(CUSTOMER, PAGE, "messages", "My address changed");
        customerDirectMessage = TwitterApi.directMessage(CUSTOMER, BRAND, "Where is my parcel?");
        answers = listenUsers(TENANT, AGENT);
        twitterOffers = listenUsers(TENANT, AGENT);
        facebookOffers = listenUsers(TENANT, AGENT);
        ServerHarness.start(TENANT);
    }

    @AfterAll
    static void stop() throws Exception {
        ServerHarness.stop();
        cleanUp();
    }

    @Test
    @Order(1)
    void twitterReaderStoresTheDirectMessagesOffersThemAndLooksUpTheirAuthors() throws Exception {
        String item = itemOf(String.valueOf(customerDirectMessage.getLong("id")));
        assertEquals(item, offered(twitterOffers, item, 20));
        assertEquals("Where is my parcel?", value("SELECT fullData FROM socialitemsdata WHERE id = '" + item + "'"));
        assertEquals("1", stored("1", "SELECT count(*) FROM authoraccounts WHERE tenantId = " + TENANT + " AND type = 'Twitter' AND fullname = '" + CUSTOMER + "'"));
    }

    @Test
    @Order(2)
    void facebookReaderStoresPostsAndPrivateMessagesOffersThemAndMarksTheProfile() throws Exception {
        String message = itemOf("m_%"), post = itemOf(customerPost.getString("id"));
        assertEquals(message, offered(facebookOffers, message, 30));
        assertEquals(post, offered(facebookOffers, post, 20));
        assertEquals("My order never came", value("SELECT fullData FROM socialitemsdata WHERE id = '" + post + "'"));
        assertEquals("1 1", stored("1 1", "SELECT concat_ws(' ', fbLastCheck > 0, fbLastDirectMessage > 0) FROM profiles WHERE id = " + PROFILE));
        assertEquals("2", stored("2", "SELECT count(*) FROM authoraccounts WHERE tenantId = " + TENANT + " AND type = 'Facebook' AND user = '" + CUSTOMER + "'"));
    }

    @Test
    @Order(3)
    void saveReplyToHistoryStoresTheReplyTopicAndFirstResponse() throws Exception {
        String item = itemOf(customerPost.getString("id"));
        send(TENANT, 1122, AGENT, reply(item, "We are on it"));
        assertEquals(1, answer(answers, 1122).getJSONObject("payLoad").getInt("status"));
        assertEquals("We are on it", stored("We are on it", "SELECT replyText FROM socialitemsreplies WHERE parentId = '" + item + "'"));
        assertEquals("1", stored("1", "SELECT count(*) FROM firstresponse WHERE id = '" + item + "' AND userId = " + AGENT));
        assertEquals("1", value("SELECT count(*) FROM socialitems JOIN topics ON topicId = topicThreadId WHERE id = '" + item + "'"));
    }

    @Test
    @Order(4)
    void replyToSocialSendsByMediaAndSavesTheHistory() throws Exception {
        String tweet = itemOf(String.valueOf(customerDirectMessage.getLong("id"))), post = itemOf(customerPost.getString("id"));
        String conversation = value("SELECT parentId FROM socialitems WHERE tenantId = " + TENANT + " AND socialItemId LIKE 'm_%'");
        replied(reply(tweet, "Tweet reply").put("mediaType", 24).put("url", "https://twitter.com/" + CUSTOMER + "/status/" + customerDirectMessage.getLong("id")));
        replied(reply(tweet, "DM reply").put("mediaType", 31).put("url", "https://twitter.com/" + CUSTOMER));
        replied(reply(post, "Comment reply").put("mediaType", 7).put("url", "http://facebook.com/" + customerPost.getString("id")));
        replied(reply(post, "Private reply").put("mediaType", 47).put("parentId", conversation).put("url", "https://www.facebook.com/" + PAGE));
        replied(reply(post, "SMS reply").put("mediaType", 6000).put("profileId", "15550100").put("authorId", "15550199"));

        JSONObject tweeted = last(TwitterApi.tweets());
        assertEquals("Tweet reply " + customerDirectMessage.getLong("id"), tweeted.getString("text") + " " + tweeted.get("in_reply_to_status_id"));
        assertEquals("DM reply " + CUSTOMER, last(TwitterApi.directMessages()).getString("text") + " " + last(TwitterApi.directMessages()).getString("recipient_screen_name"));
        assertEquals("Comment reply " + PAGE, last(FacebookGraph.edge(customerPost.getString("id"))).getString("message") + " " + last(FacebookGraph.edge(customerPost.getString("id"))).getJSONObject("from").getString("id"));
        assertEquals("Private reply", last(FacebookGraph.edge(conversation)).getString("message"));
        assertEquals("15550199 15550100 SMS reply", String.join(" ", last(SmsEndpoint.sent()).getString("dest_addr"),
                String.valueOf(last(SmsEndpoint.sent()).get("source_addr")), last(SmsEndpoint.sent()).getString("message")));
        String history = "Comment reply,DM reply,Private reply,Tweet reply";  // none for the SMS
        assertEquals(history, stored(history, "SELECT group_concat(replyText ORDER BY replyText) FROM socialitemsreplies WHERE tenantId = " + TENANT
                + " AND replyText LIKE '% reply'"));
    }

    @Test
    @Order(5)
    void replyToAnUnknownMediaIsRefused() throws Exception {
        send(TENANT, 1120, AGENT, reply("any", "x").put("mediaType", 99));
        assertEquals(0, answer(answers, 1120).getJSONObject("payLoad").getInt("status"));
    }

    @Test
    @Order(6)
    void newTweetIsPostedAndBecomesAnItem() throws Exception {
        send(TENANT, 1126, AGENT, newItem("A new tweet", BRAND));
        assertNewItem(1124, "A new tweet", "Twitter");
        assertEquals("A new tweet " + BRAND, last(TwitterApi.tweets()).getString("text") + " " + last(TwitterApi.tweets()).getJSONObject("user").getString("screen_name"));
    }

    @Test
    @Order(7)
    void newTwitterDirectMessageIsSentAndBecomesAnItem() throws Exception {
        send(TENANT, 1124, AGENT, newItem("A new DM", CUSTOMER));
        assertNewItem(1126, "A new DM", "Twitter Direct");
        assertEquals("A new DM " + CUSTOMER, last(TwitterApi.directMessages()).getString("text") + " " + last(TwitterApi.directMessages()).getString("recipient_screen_name"));
    }

    @Test
    @Order(8)
    void newFacebookPostIsPublishedAndBecomesAnItem() throws Exception {
        send(TENANT, 1125, AGENT, newItem("A new post", PAGE));
        assertNewItem(1125, "A new post", "Facebook");
        assertEquals("A new post", last(FacebookGraph.edge(PAGE)).getString("message"));
    }

    @Test
    @Order(9)
    void newFacebookPrivateMessageGoesToTheRecipientOverChatAndBecomesAnItem() throws Exception {
        send(TENANT, 1127, AGENT, newItem("A new private message", CUSTOMER));
        assertNewItem(1125, "A new private message", "Facebook PM");
        JSONObject chat = last(FacebookChat.messages());
        assertEquals(PAGE + " " + CUSTOMER + " A new private message fb16", chat.getString("from") + " " + chat.getString("to") + " " + chat.getString("body")
                + " " + chat.optString("appId"));
    }

    private static JSONObject reply(String item, String text) {
        return new JSONObject().put("interactionId", item).put("replyMsg", text).put("profileId", String.valueOf(PROFILE))
                .put("authorName", "Agent B").put("socialItemId", "1").put("authorId", CUSTOMER).put("url", "");
    }

    private static void replied(JSONObject body) throws Exception {
        send(TENANT, 1120, AGENT, body);
        assertEquals(1, answer(answers, 1120).getJSONObject("payLoad").getInt("status"), body.toString());
    }

    private static JSONObject newItem(String text, String handle) {
        return new JSONObject().put("replyMsg", text).put("profileId", String.valueOf(PROFILE)).put("authorName", "Agent B")
                .put("authorId", handle).put("authorHandle", handle);
    }

    private static void assertNewItem(int answerId, String text, String source) throws Exception {
        JSONObject payLoad = answerWithin(25, answers, msg -> msg.getJSONObject("context").getInt("messageId") == answerId).getJSONObject("payLoad");
        assertEquals(1, payLoad.getInt("status"));
        String item = payLoad.getString("interactionId");
        assertEquals(source + " " + AGENT + " " + text, stored(source + " " + AGENT + " " + text, "SELECT concat_ws(' ', source, workedById, fullData)"
                + " FROM socialitems JOIN socialitemsdata USING (id) WHERE id = '" + item + "'"));
    }

    /** The item the reader stored for the network's id, waiting for it. */
    private static String itemOf(String socialItemId) throws Exception {
        String query = "SELECT id FROM socialitems WHERE tenantId = " + TENANT + " AND socialItemId LIKE '" + socialItemId + "'";
        for (int i = 0; i < 300 && value(query) == null; i++) Thread.sleep(100);
        return value(query);
    }

    /** The item of the 19506 offer that names it. */
    private static String offered(LinkedBlockingQueue<JSONObject> offers, String item, int seconds) throws Exception {
        JSONObject offer = answerWithin(seconds, offers, msg -> msg.getJSONObject("context").getInt("messageId") == 19506
                && item.equals(msg.getJSONObject("context").getString("correlationId")));
        assertTrue(offer.getJSONObject("payLoad").has("interaction"));
        return offer.getJSONObject("context").getString("correlationId");
    }

    private static JSONObject last(List<JSONObject> kept) {
        return kept.get(kept.size() - 1);
    }

    private static void cleanUp() throws Exception {
        String items = "(SELECT id FROM socialitems WHERE tenantId = " + TENANT + ")";
        sql("DELETE FROM tenants WHERE id = " + TENANT, "DELETE FROM tenant_resources WHERE tenantId = " + TENANT,
            "DELETE FROM users WHERE id = " + AGENT, "DELETE FROM usersfilter WHERE id = " + AGENT,
            "DELETE FROM activelogins WHERE tenantId = " + TENANT, "DELETE FROM `groups` WHERE id = " + GROUP,
            "DELETE FROM groupusers WHERE groupId = " + GROUP, "DELETE FROM socialappskeys WHERE twitterKey = 'key16'",
            "DELETE FROM profiles WHERE id = " + PROFILE, "DELETE FROM topics WHERE tenantId = " + TENANT,
            "DELETE FROM socialitemsdata WHERE tenantId = " + TENANT, "DELETE FROM socialitemsreplies WHERE tenantId = " + TENANT,
            "DELETE FROM firstresponse WHERE tenantId = " + TENANT, "DELETE FROM author WHERE tenantId = " + TENANT,
            "DELETE FROM authoraccounts WHERE tenantId = " + TENANT, "DELETE FROM agentstatushistory WHERE tenantId = " + TENANT,
            "DELETE FROM facebookattachments WHERE id IN " + items, "DELETE FROM socialitems WHERE tenantId = " + TENANT);
    }
}
