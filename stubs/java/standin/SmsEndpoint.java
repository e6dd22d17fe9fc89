package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the outside SMS gateway that the setting smsendpoint names (Agent.sendSMS): it takes the
 * JSON POST {dest_addr, source_addr, message} on the endpoint's path, keeps and prints each SMS, answers
 * 200, and lists the SMS kept with GET on the same path. Run: java -cp ... standin.SmsEndpoint [url],
 * the url being the setting's (default http://localhost:8092/sms/send/id).
 */
public final class SmsEndpoint {
    public static final String URL = "http://localhost:8092/sms/send/id";

    private static final List<JSONObject> SENT = new CopyOnWriteArrayList<>();

    private SmsEndpoint() { }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : URL);
    }

    public static HttpServer start(String url) throws IOException {
        URI uri = URI.create(url);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(uri.getPath(), ex -> {
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject sms = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                SENT.add(sms);
                System.out.println("SMS " + sms);
                Http.answer(ex, 200, new JSONObject().put("status", "sent"));
            } else {
                Http.answer(ex, 200, new JSONArray(SENT));
            }
        });
        server.start();
        return server;
    }

    /** The SMS taken so far. */
    public static List<JSONObject> sent() {
        return SENT;
    }
}
