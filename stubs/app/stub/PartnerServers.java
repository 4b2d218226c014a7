// Stand-in for the app's partner servers: functions.example (POST /berlin?v=1: a Firebase custom
// token for a signed request) and attendees.example (POST /moscow: a post's listed attendee).
package app.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.security.RequestSigner;
import app.stub.StandInState.Post;

final class PartnerServers {
    /**
     * Every token is signed with this one fixed HMAC key. Genuine Firebase custom tokens are RS256
     * JWTs signed with a service account's private key, so Firebase Authentication itself would
     * reject the tokens made here.
     */
    private static final byte[] TOKEN_KEY = "stand-in-firebase-signing-key".getBytes(StandardCharsets.UTF_8);

    private final StandInState state;

    PartnerServers(StandInState state) {
        this.state = state;
    }

    /** {"d": "uid|...", "s": sign(d)} -> {"t": custom token, "n": new user?} or {"e": reason}. */
    void functions(HttpExchange exchange) throws IOException {
        Http http = new Http(exchange);
        if (!http.method.equals("POST") || !http.path.equals("/berlin") || !"1".equals(http.query.get("v"))) {
            http.sendJson(404, "{\"e\":\"not found\"}");
            return;
        }
        String d;
        String s;
        try {
            JsonObject o = JsonParser.parseString(new String(http.body, StandardCharsets.UTF_8)).getAsJsonObject();
            d = o.get("d").getAsString();
            s = o.get("s").getAsString();
        } catch (RuntimeException e) {
            http.sendJson(200, "{\"e\":\"bad request\"}");
            return;
        }
        String expected = RequestSigner.sign(d);
        if (expected == null || !expected.equals(s)) {
            http.sendJson(200, "{\"e\":\"bad signature\"}");
            return;
        }
        String uid = d.split("\\|", -1)[0];
        if (!uid.matches("\\d+") || Long.parseLong(uid) < 2) {
            http.sendJson(200, "{\"e\":\"bad user\"}");
            return;
        }
        boolean isNew;
        synchronized (state) {
            isNew = state.knownFirebaseUsers.add(uid);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("t", customToken(uid));
        answer.addProperty("n", isNew);
        http.sendJson(200, answer.toString());
    }

    /** Body "v=3&p=<key>&g=<shortcode>" -> the listed attendee's user id as text, or nothing. */
    void attendees(HttpExchange exchange) throws IOException {
        Http http = new Http(exchange);
        if (!http.method.equals("POST") || !http.path.equals("/moscow")) {
            InstagramStandIn.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> form = Http.parseForm(new String(http.body, StandardCharsets.UTF_8));
        if (!"3".equals(form.get("v")) || form.get("p") == null || form.get("p").isEmpty() || form.get("g") == null) {
            InstagramStandIn.send(exchange, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Post post = state.postByCode(form.get("g"));
        byte[] body = post == null || post.attendee == 0 ? new byte[0]
                : String.valueOf(post.attendee).getBytes(StandardCharsets.UTF_8);
        InstagramStandIn.send(exchange, 200, "text/plain; charset=utf-8", body);
    }

    /** A Firebase-style custom token: a HS256 JWT whose payload carries the uid. */
    private static String customToken(String uid) {
        long now = System.currentTimeMillis() / 1000;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(("{\"iss\":\"functions.example\",\"sub\":\"functions.example\","
                + "\"aud\":\"https://identitytoolkit.googleapis.com/google.identity.identitytoolkit.v1.IdentityToolkit\","
                + "\"iat\":" + now + ",\"exp\":" + (now + 3600) + ",\"uid\":\"" + uid + "\"}").getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_KEY, "HmacSHA256"));
            String sig = b64.encodeToString(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8)));
            return header + "." + payload + "." + sig;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
