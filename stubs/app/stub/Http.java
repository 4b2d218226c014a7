// Stand-in servers' request reading: query, form fields, Instagram's signed_body, cookies and the
// signed-in session of a request, and the session cookies and JSON of an answer (helper of
// stubs/app/stub; stands in for no server itself).
package app.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.api.client.util.CookieUtils;
import app.stub.StandInState.User;

final class Http {
    private static final String COOKIE_ATTRS = "; Domain=.instagram.com; Path=/; Secure";

    final HttpExchange exchange;
    final String method;
    final String path;
    final Map<String, String> query;
    final byte[] body;
    private Map<String, String> form;

    Http(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getRawPath();
        this.query = parseForm(exchange.getRequestURI().getRawQuery());
        this.body = exchange.getRequestBody().readAllBytes();
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String cookie(String name) {
        List<String> all = exchange.getRequestHeaders().get("Cookie");
        return all == null ? null : CookieUtils.get(String.join(";", all), name);
    }

    /** Form fields; the fields of signed_body=SIGNATURE.{json} are added as text. */
    Map<String, String> form() {
        if (form == null) {
            String type = header("Content-Type");
            form = new LinkedHashMap<>();
            if (type != null && type.contains("x-www-form-urlencoded")) {
                form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String signed = form.get("signed_body");
            if (signed != null && signed.indexOf('.') > 0) {
                putJson(form, signed.substring(signed.indexOf('.') + 1));
            }
        }
        return form;
    }

    /** A field of the form (or signed body), else of the query. */
    String param(String name) {
        String v = form().get(name);
        return v != null ? v : query.get(name);
    }

    /**
     * The session token: the sessionid cookie, or the sessionid inside
     * "Authorization: Bearer IGT:2:base64({...})".
     */
    String sessionToken() {
        String auth = header("Authorization");
        if (auth != null && auth.startsWith("Bearer IGT:2:")) {
            try {
                String json = new String(Base64.getDecoder().decode(auth.substring("Bearer IGT:2:".length())),
                        StandardCharsets.UTF_8);
                JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                if (o.has("sessionid")) {
                    return o.get("sessionid").getAsString();
                }
            } catch (RuntimeException ignored) {
            }
        }
        return cookie("sessionid");
    }

    /** Sets the cookie name=value on .instagram.com; extra is appended to its attributes. */
    void setCookie(String name, String value, String extra) {
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + COOKIE_ATTRS + extra);
    }

    /** A new session for user and its cookies (sessionid, ds_user_id, csrftoken); returns its token. */
    String setSessionCookies(StandInState state, User user) {
        String token = state.newSession(user.pk);
        setCookie("sessionid", token, "; HttpOnly; Max-Age=31536000");
        setCookie("ds_user_id", String.valueOf(user.pk), "; Max-Age=7776000");
        setCookie("csrftoken", state.newToken(), "; Max-Age=31449600");
        return token;
    }

    void sendJson(int status, String json) throws IOException {
        InstagramStandIn.send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void putJson(Map<String, String> into, String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                    JsonElement v = f.getValue();
                    into.put(f.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
