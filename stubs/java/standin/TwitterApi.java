/*
 * Serves a few Twitter REST 1.1 endpoints from in-memory maps on localhost and takes the caller
 * from the Authorization header's oauth_token.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Twitter's REST API 1.1 as twitter4j calls it (TwitterAccount, TwitterDirectMsgThread,
 * AuthorManager): statuses/update, direct_messages/new, direct_messages (the messages sent to the caller),
 * users/show and account/verify_credentials. The caller is the account whose screen name is the request's
 * OAuth access token (oauth_token of the Authorization header); accounts come into being when first named.
 * It keeps the tweets and direct messages in memory and prints each. Run: java -cp ... standin.TwitterApi
 * [port, default 8086]; the server reaches it with -Dtwitter4j.restBaseURL=http://localhost:8086/1.1/.
 */
public final class TwitterApi {
    public static final int PORT = 8086;

    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    private static final Map<String, JSONObject> USERS = new ConcurrentHashMap<>();
    private static final List<JSONObject> TWEETS = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> DIRECT_MESSAGES = new CopyOnWriteArrayList<>();

    private TwitterApi() { }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/1.1/", TwitterApi::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/1.1/".length());
        Map<String, String> params = Http.params(ex);
        Matcher token = TOKEN.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        // Only the presence of an oauth_token is checked here, unlike Twitter, which verifies the
        // OAuth signature; any token is taken as the caller's screen name.
        if (!token.find()) {
            Http.answer(ex, 401, error("Could not authenticate you.", 32));
            return;
        }
        JSONObject caller = user(token.group(1));
        switch (path) {
            case "account/verify_credentials.json" -> Http.answer(ex, 200, caller);
            case "users/show.json" -> {
                // An unknown screen name creates the account here, so only an unknown user_id
                // gives 404, unlike Twitter, which answers 404 for an unknown screen name.
                JSONObject user = params.containsKey("screen_name") ? user(params.get("screen_name")) : byId(params.get("user_id"));
                Http.answer(ex, user == null ? 404 : 200, user == null ? error("User not found.", 50) : user);
            }
            case "statuses/update.json" -> {
                JSONObject tweet = new JSONObject().put("id", IDS.incrementAndGet()).put("text", params.get("status"))
                        .put("created_at", date()).put("user", caller)
                        .put("in_reply_to_status_id", params.getOrDefault("in_reply_to_status_id", null));
                // Repeated status text is stored again, unlike Twitter, which rejects a duplicate
                // status.
                TWEETS.add(tweet);
                System.out.println("TWEET " + tweet);
                Http.answer(ex, 200, tweet);
            }
            case "direct_messages/new.json" -> {
                JSONObject to = params.containsKey("screen_name") ? user(params.get("screen_name")) : byId(params.get("user_id"));
                if (to == null) {
                    Http.answer(ex, 404, error("User not found.", 50));
                    return;
                }
                Http.answer(ex, 200, directMessage(caller.getString("screen_name"), to.getString("screen_name"), params.get("text")));
            }
            case "direct_messages.json" -> {
                JSONArray received = new JSONArray();
                for (JSONObject dm : DIRECT_MESSAGES)
                    if (dm.getLong("recipient_id") == caller.getLong("id")) received.put(dm);
                Http.answer(ex, 200, received);
            }
            default -> Http.answer(ex, 404, error("Sorry, that page does not exist.", 34));
        }
    }

    /** Sends a direct message from one account to another, as direct_messages/new does. */
    public static JSONObject directMessage(String from, String to, String text) {
        JSONObject sender = user(from), recipient = user(to);
        JSONObject dm = new JSONObject().put("id", IDS.incrementAndGet()).put("text", text).put("created_at", date())
                .put("sender_id", sender.getLong("id")).put("sender_screen_name", from).put("sender", sender)
                .put("recipient_id", recipient.getLong("id")).put("recipient_screen_name", to).put("recipient", recipient);
        DIRECT_MESSAGES.add(dm);
        System.out.println("DIRECT MESSAGE " + dm);
        return dm;
    }

    public static List<JSONObject> tweets() {
        return TWEETS;
    }

    public static List<JSONObject> directMessages() {
        return DIRECT_MESSAGES;
    }

    private static JSONObject user(String screenName) {
        return USERS.computeIfAbsent(screenName, name -> new JSONObject().put("id", IDS.incrementAndGet())
                .put("screen_name", name).put("name", name).put("created_at", date()));
    }

    private static JSONObject byId(String id) {
        return USERS.values().stream().filter(u -> String.valueOf(u.getLong("id")).equals(id)).findFirst().orElse(null);
    }

    private static String date() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
    }

    private static JSONObject error(String message, int code) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message).put("code", code)));
    }
}
