package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's Graph API (https://graph.facebook.com/v2.5/...) as restfb calls it
 * (FacebookAccount, DirectFacebookThread, AuthorManager): POST {id}/feed (a post on a page or user),
 * {post}/comments (a comment), {conversation or user}/messages (a private message); GET {page}/feed
 * (since, limit, offset), {post}/comments, me/conversations, and any object by id ({user}/picture too).
 * The caller is the user or page whose id is the access token; users come into being when first named.
 * It keeps what it is sent in memory and prints each. It listens on localhost:443 over HTTPS with a key
 * pair that keytool makes at the first start in the working folder (stubs-graph.p12), and puts its
 * certificate into the trust store stubs-trust.p12 beside it. The server's JVM reaches it with
 * -Djdk.net.hosts.file=stubs-hosts (target/stubs-hosts, made from stubs/hosts by the build)
 * -Djavax.net.ssl.trustStore=stubs-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit. Run: java -cp ... standin.FacebookGraph
 */
public final class FacebookGraph {
    public static final String PASSWORD = "changeit";

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() % 1000000000L);
    private static final Map<String, JSONObject> OBJECTS = new ConcurrentHashMap<>();
    /** page or user id -> its feed's posts; post id -> its comments; conversation id -> its messages */
    private static final Map<String, List<JSONObject>> EDGES = new ConcurrentHashMap<>();

    private FacebookGraph() { }

    public static void main(String[] args) throws Exception {
        start(443);
    }

    public static HttpsServer start(int port) throws Exception {
        File keys = new File("stubs-graph.p12");
        if (!keys.exists()) {
            keytool("-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-alias", "graph", "-keyalg", "RSA",
                    "-dname", "CN=graph.facebook.com", "-ext", "SAN=dns:graph.facebook.com", "-validity", "365");
            keytool("-exportcert", "-keystore", keys.getPath(), "-alias", "graph", "-file", "stubs-graph.cer");
            new File("stubs-trust.p12").delete();
            keytool("-importcert", "-noprompt", "-keystore", "stubs-trust.p12", "-storetype", "PKCS12", "-alias", "graph",
                    "-file", "stubs-graph.cer");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", FacebookGraph::handle);
        server.start();
        return server;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storepass", PASSWORD));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("keytool failed: " + command);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().replaceFirst("^/v[0-9.]+", "").replaceFirst("^/", "").split("/");
        Map<String, String> params = Http.params(ex);
        String caller = params.get("access_token");
        if (caller == null || caller.isEmpty()) {
            Http.answer(ex, 400, error("An active access token must be used to query information about the current user.", 2500));
            return;
        }
        String id = "me".equals(path[0]) ? caller : path[0];
        String edge = path.length > 1 ? path[1] : null;
        if ("POST".equals(ex.getRequestMethod())) {
            JSONObject made = publish(caller, id, edge, params.get("message"));
            Http.answer(ex, made == null ? 400 : 200, made == null ? error("Unsupported post request.", 100) : new JSONObject().put("id", made.getString("id")));
        } else if (edge == null) {
            JSONObject object = OBJECTS.get(id);
            if (object == null && !id.contains("_") && !id.contains(".")) object = user(id);
            if (object != null && object.has("participants")) { // a conversation: its messages, newest first
                JSONArray newestFirst = new JSONArray();
                List<JSONObject> messages = edge(id);
                for (int i = messages.size() - 1; i >= 0; i--) newestFirst.put(messages.get(i));
                object = new JSONObject(object.toMap()).put("messages", new JSONObject().put("data", newestFirst));
            }
            Http.answer(ex, object == null ? 404 : 200, object == null ? error("Unsupported get request.", 100) : object);
        } else if ("picture".equals(edge)) {
            Http.answer(ex, 200, new JSONObject().put("data", user(id).getJSONObject("picture").getJSONObject("data")));
        } else if ("conversations".equals(edge)) {
            JSONArray data = new JSONArray();
            for (JSONObject conversation : OBJECTS.values())
                if (conversation.has("participants") && participants(conversation).contains(id)) data.put(conversation);
            Http.answer(ex, 200, new JSONObject().put("data", data));
        } else if ("feed".equals(edge) || "comments".equals(edge)) {
            long since = Long.parseLong(params.getOrDefault("since", "0"));
            int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(params.getOrDefault("limit", "25"));
            List<JSONObject> all = new ArrayList<>(EDGES.getOrDefault(id, List.of()));
            if ("feed".equals(edge)) Collections.reverse(all); // newest first
            JSONArray data = new JSONArray();
            for (JSONObject item : all)
                if (item.getLong("created") >= since && offset-- <= 0 && data.length() < limit) data.put(item);
            Http.answer(ex, 200, new JSONObject().put("data", data));
        } else {
            Http.answer(ex, 404, error("Unknown path components: /" + edge, 2500));
        }
    }

    /** A post on a feed, a comment on a post, a private message in a conversation (or to a user or page). */
    public static synchronized JSONObject publish(String from, String id, String edge, String message) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject item = new JSONObject().put("from", new JSONObject().put("id", from).put("name", from)).put("message", message)
                .put("created_time", date(now)).put("updated_time", date(now)).put("created", now);
        String target = id;
        if ("feed".equals(edge)) {
            item.put("id", id + "_" + IDS.incrementAndGet()).put("type", "status");
        } else if ("comments".equals(edge) && OBJECTS.containsKey(id)) {
            item.put("id", IDS.incrementAndGet() + "_" + IDS.incrementAndGet());
        } else if ("messages".equals(edge)) {
            JSONObject conversation = OBJECTS.get(id);
            if (conversation != null && !conversation.has("participants")) conversation = null; // a user or page: the conversation with it
            if (conversation == null && (id.startsWith("t_") || id.startsWith("m_") || id.contains("."))) return null;
            if (conversation == null) conversation = conversation(from, id);
            target = conversation.getString("id");
            item.put("id", "m_" + IDS.incrementAndGet());
            conversation.put("updated_time", date(now)).put("snippet", message);
        } else {
            return null;
        }
        OBJECTS.put(item.getString("id"), item);
        EDGES.computeIfAbsent(target, k -> new CopyOnWriteArrayList<>()).add(item);
        System.out.println("GRAPH " + edge + " of " + target + ": " + item);
        return item;
    }

    /** What has been posted, commented or messaged on the object (a feed, a post, a conversation). */
    public static List<JSONObject> edge(String id) {
        return EDGES.getOrDefault(id, List.of());
    }

    /** The conversation between the two, made when there is none. */
    private static JSONObject conversation(String one, String other) {
        for (JSONObject conversation : OBJECTS.values())
            if (conversation.has("participants") && participants(conversation).containsAll(List.of(one, other))) return conversation;
        String id = "t_" + IDS.incrementAndGet();
        JSONArray people = new JSONArray().put(user(one)).put(user(other));
        JSONObject conversation = new JSONObject().put("id", id).put("link", "/" + other + "/manager?tab=messages_inbox")
                .put("participants", new JSONObject().put("data", people)).put("senders", new JSONObject().put("data", people));
        OBJECTS.put(id, conversation);
        return conversation;
    }

    private static List<String> participants(JSONObject conversation) {
        List<String> ids = new ArrayList<>();
        for (Object p : conversation.getJSONObject("participants").getJSONArray("data")) ids.add(((JSONObject) p).getString("id"));
        return ids;
    }

    private static JSONObject user(String id) {
        return OBJECTS.computeIfAbsent(id, k -> new JSONObject().put("id", id).put("name", id)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://graph.facebook.com/" + id + "/picture"))));
    }

    private static String date(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    private static JSONObject error(String message, int code) {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
    }
}
