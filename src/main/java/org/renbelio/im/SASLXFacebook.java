/*
 * Logs a Smack XMPP connection in with X-FACEBOOK-PLATFORM in two steps: authenticate stores the
 * key and token and sends an auth element with no initial data, then challengeReceived decodes the
 * base64 challenge, reads method and nonce and sends the base64 answer. The stored apiKey and
 * accessToken carry state between the two calls, so authenticate must run first.
 */
package org.renbelio.im;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The X-FACEBOOK-PLATFORM SASL mechanism of the Facebook chat server. Login passes the
 * application id as the user name and the user's access token as the password. The client
 * opens with an empty auth; the server's challenge carries method and nonce as URL-encoded
 * pairs, and the client answers with them plus access_token, api_key, call_id and v.
 */
public class SASLXFacebook extends SASLMechanism {

    private String apiKey = "";
    private String accessToken = "";

    public SASLXFacebook(SASLAuthentication saslAuthentication) {
        super(saslAuthentication);
    }

    @Override
    protected String getName() {
        return "X-FACEBOOK-PLATFORM";
    }

    @Override
    public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
        this.apiKey = apiKey;
        this.accessToken = accessToken;
        this.authenticationId = apiKey;
        this.password = accessToken;
        this.hostname = host;
        getSASLAuthentication().send(new AuthMechanism(getName(), null));
    }

    @Override
    public void challengeReceived(String challenge) throws IOException {
        // A null challenge is treated as empty; it then parses to no pairs and fails the method
        // and nonce check below.
        byte[] decoded = challenge == null ? new byte[0] : StringUtils.decodeBase64(challenge);
        if (decoded == null) {
            throw new IOException("X-FACEBOOK-PLATFORM: challenge is not valid base64");
        }
        Map<String, String> parameters = parseChallenge(new String(decoded, "UTF-8"));
        String method = parameters.get("method");
        String nonce = parameters.get("nonce");
        // Without both values no valid answer can be built, so authentication stops with an
        // IOException instead of sending a partial one.
        if (method == null || nonce == null) {
            throw new IOException("X-FACEBOOK-PLATFORM: challenge without method or nonce");
        }
        // Each value is URL-encoded so an & or = inside it cannot split the pair list; call_id and
        // v are fixed.
        String response = "method=" + encode(method)
                + "&nonce=" + encode(nonce)
                + "&access_token=" + encode(accessToken)
                + "&api_key=" + encode(apiKey)
                + "&call_id=0"
                + "&v=1.0";
        getSASLAuthentication().send(new Response(StringUtils.encodeBase64(response.getBytes("UTF-8"), false)));
    }

    private static Map<String, String> parseChallenge(String challenge) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<String, String>();
        for (String pair : challenge.split("&")) {
            int eq = pair.indexOf('=');
            // Skips pairs with no '=' or an empty key, such as the empty piece between "&&"; a
            // repeated key keeps its last value.
            if (eq <= 0) {
                continue;
            }
            parameters.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return parameters;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // Null becomes "", so a missing key or token sends an empty value instead of throwing.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
