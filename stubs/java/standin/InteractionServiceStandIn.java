package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the interaction service, an outside server that can't be had here. A small HTTP server on
 * localhost that takes the requests the agent-console server makes of it (HandleAgentsMessages,
 * HandleChatMessages.dispatchNewChat2IntrxSvc):
 *   POST  /interaction/orgs/{org}/workitems/{id}/new                      a new work item
 *   PATCH /interaction/orgs/{org}/users/{user}/workitems/{id}/offer       offered to the user
 *   PATCH /interaction/orgs/{org}/users/{user}/workitems/{id}/assign      assigned to the user
 *   PATCH /interaction/orgs/{org}/users/{user}/workitems/{id}/timeout     the user's offer timed out
 *   PATCH /interaction/orgs/{org}/users/{user}/workitems/statuscheck      statuses of the listed items
 * It keeps each work item's state in memory, answers 200 (statuscheck: the states it knows, 0 for unknown),
 * 409 to a new work item whose id it already holds, 404 to any other path, and prints every request (method, path, body); {@link #requests} keeps them too.
 * Run: java -cp "classes:$(cat cp.txt)" standin.InteractionServiceStandIn <port>
 */
public final class InteractionServiceStandIn {
    private static final Pattern NEW = Pattern.compile("/interaction/orgs/[^/]+/workitems/([^/]+)/new");
    private static final Pattern ITEM = Pattern.compile("/interaction/orgs/[^/]+/users/[^/]+/workitems/([^/]+)/(offer|assign|timeout)");
    private static final Pattern STATUS_CHECK = Pattern.compile("/interaction/orgs/[^/]+/users/[^/]+/workitems/statuscheck");
    // the status values of the status check (HandleInteractionServiceEvents.StatusCheckState)
    private static final Map<String, Integer> STATUS = Map.of("new", 1, "offer", 1, "assign", 2, "timeout", 1);

    /** Every request taken, as "METHOD path body". */
    public final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final HttpServer server;

    private InteractionServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on the port (0: any free port). */
    public static InteractionServiceStandIn start(int port) throws IOException {
        InteractionServiceStandIn standIn = new InteractionServiceStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = method + " " + path + " " + body;
        System.out.println("InteractionServiceStandIn: " + request);
        requests.add(request);

        int status = 200;
        String answer = "{}";
        Matcher m;
        if ("POST".equals(method) && (m = NEW.matcher(path)).matches()) {
            status = states.putIfAbsent(m.group(1), "new") == null ? 200 : 409;
        } else if ("PATCH".equals(method) && (m = ITEM.matcher(path)).matches()) {
            states.put(m.group(1), m.group(2));
        } else if ("PATCH".equals(method) && STATUS_CHECK.matcher(path).matches()) {
            JSONArray list = new JSONObject(body).getJSONArray("interactionStatusList");
            JSONArray known = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                String id = list.getJSONObject(i).getString("interactionId");
                known.put(new JSONObject().put("interactionId", id).put("status", STATUS.getOrDefault(states.getOrDefault(id, ""), 0)));
            }
            answer = new JSONObject().put("interactionStatusList", known).toString();
        } else {
            status = 404;
        }
        Http.answer(exchange, status, answer);
    }

    public static void main(String[] args) throws IOException {
        InteractionServiceStandIn standIn = start(Integer.parseInt(args[0]));
        System.out.println("InteractionServiceStandIn: listening on localhost:" + standIn.port());
    }
}
