package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for Facebook's chat server (XMPP on chat.facebook.com:5222) as Smack 3 talks to it for
 * FacebookMessage: the stream, SASL with the X-FACEBOOK-PLATFORM exchange that SASLXFacebook answers (a
 * challenge of method and nonce; the answer must carry them back with an access token), the stream restart,
 * resource binding and session, empty results for other queries, and the message stanzas, each kept with
 * its sender (the access token the login gave) and the application id the login named, and printed (each
 * login's application id too). It listens on localhost:5222; the server's JVM reaches it by the name
 * chat.facebook.com through -Djdk.net.hosts.file=stubs-hosts (target/stubs-hosts, made from stubs/hosts by the build).
 * Run: java -cp ... standin.FacebookChat
 */
public final class FacebookChat {
    public static final int PORT = 5222;

    private static final Pattern ELEMENT = Pattern.compile("^<([a-zA-Z:]+)");
    private static final List<JSONObject> MESSAGES = new CopyOnWriteArrayList<>();

    private FacebookChat() { }

    public static void main(String[] args) throws IOException {
        start(PORT);
    }

    public static ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "xmpp-standin-client").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "xmpp-standin");
        accept.start();
        return server;
    }

    /** The messages taken so far: from (the sender's access token), to, body, appId. */
    public static List<JSONObject> messages() {
        return MESSAGES;
    }

    private static void serve(Socket socket) {
        try (socket; Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            StringBuilder buffer = new StringBuilder();
            char[] chunk = new char[4096];
            String nonce = UUID.randomUUID().toString(), user = null, appId = null;
            int read;
            while ((read = in.read(chunk)) > 0) {
                buffer.append(chunk, 0, read);
                String stanza;
                while ((stanza = next(buffer)) != null) {
                    Matcher name = ELEMENT.matcher(stanza);
                    String element = name.find() ? name.group(1) : "";
                    String reply = "";
                    if (stanza.startsWith("</stream:stream")) {
                        return;
                    } else if (element.equals("stream:stream")) {
                        reply = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                                + " id='" + UUID.randomUUID() + "' from='chat.facebook.com' version='1.0'><stream:features>"
                                + (user == null
                                ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>X-FACEBOOK-PLATFORM</mechanism></mechanisms>"
                                : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
                                + "</stream:features>";
                    } else if (element.equals("auth")) {
                        String challenge = "version=1&method=auth.xmpp_login&nonce=" + nonce;
                        reply = "<challenge xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                                + Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8)) + "</challenge>";
                    } else if (element.equals("response")) {
                        Map<String, String> answer = new HashMap<>();
                        Http.parse(new String(Base64.getMimeDecoder().decode(text(stanza)), StandardCharsets.UTF_8), answer);
                        boolean ok = "auth.xmpp_login".equals(answer.get("method")) && nonce.equals(answer.get("nonce"))
                                && answer.get("api_key") != null && !answer.getOrDefault("access_token", "").isEmpty();
                        user = ok ? answer.get("access_token") : null;
                        appId = answer.get("api_key");
                        System.out.println("CHAT LOGIN app id " + appId + (ok ? "" : " refused"));
                        reply = ok ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
                                : "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>";
                    } else if (element.equals("iq") && user != null) {
                        String id = attribute(stanza, "id");
                        reply = stanza.contains("urn:ietf:params:xml:ns:xmpp-bind")
                                ? "<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>-" + user
                                + "@chat.facebook.com/Application</jid></bind></iq>"
                                : "<iq type='result' id='" + id + "'/>";
                    } else if (element.equals("message") && user != null) {
                        String to = attribute(stanza, "to");
                        JSONObject message = new JSONObject().put("from", user).put("to", to == null ? "" : to.replaceFirst("@.*", ""))
                                .put("body", unescape(between(stanza, "<body>", "</body>"))).put("appId", appId);
                        MESSAGES.add(message);
                        System.out.println("CHAT MESSAGE " + message);
                    }
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException gone) {
            // the client went away
        }
    }

    /** The next whole top-level piece of the stream at the buffer's start (taken off it), or null. */
    private static String next(StringBuilder buffer) {
        while (buffer.length() > 0 && Character.isWhitespace(buffer.charAt(0))) buffer.deleteCharAt(0);
        int close = buffer.indexOf(">");
        if (buffer.length() == 0 || close < 0) return null;
        String start = buffer.substring(0, close + 1);
        Matcher name = ELEMENT.matcher(start);
        int end;
        if (start.startsWith("<?") || start.startsWith("</") || start.endsWith("/>") || start.startsWith("<stream:stream")) {
            end = close + 1;
        } else if (name.find()) {
            int closing = buffer.indexOf("</" + name.group(1) + ">");
            if (closing < 0) return null;
            end = closing + name.group(1).length() + 3;
        } else {
            end = close + 1;
        }
        String piece = buffer.substring(0, end);
        buffer.delete(0, end);
        return piece.startsWith("<?") ? next(buffer) : piece;
    }

    private static String attribute(String stanza, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=[\"']([^\"']*)[\"']").matcher(stanza.substring(0, stanza.indexOf('>')));
        return m.find() ? m.group(1) : null;
    }

    private static String text(String element) {
        int open = element.indexOf('>'), close = element.lastIndexOf("</");
        return element.endsWith("/>") || close < open ? "" : element.substring(open + 1, close).trim();
    }

    private static String between(String s, String from, String to) {
        int a = s.indexOf(from), b = s.indexOf(to);
        return a < 0 || b < a ? "" : s.substring(a + from.length(), b);
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
