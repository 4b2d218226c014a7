// Stand-in for www.instagram.com: sign-in and web-only challenge pages. A passed sign-in or
// challenge sets the same session cookies the app's API calls accept.
package app.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.stub.StandInState.Challenge;
import app.stub.StandInState.User;

final class WebSite {
    private static final Pattern CHALLENGE = Pattern.compile("/challenge/(\\d+)/([^/]+)/?");

    private final StandInState state;

    WebSite(StandInState state) {
        this.state = state;
    }

    void handle(HttpExchange exchange) throws IOException {
        Http http = new Http(exchange);
        String path = http.path;
        User me = state.sessionUser(http.cookie("sessionid"));
        Matcher m;
        if (path.equals("/accounts/login/") && http.method.equals("GET")) {
            if (http.cookie("csrftoken") == null) {
                http.setCookie("csrftoken", state.newToken(), "");
            }
            html(http, 200, "Login • Instagram",
                    "<form method=\"post\" action=\"/accounts/login/\">"
                            + "<input name=\"username\" placeholder=\"Phone number, username, or email\">"
                            + "<input name=\"password\" type=\"password\" placeholder=\"Password\">"
                            + "<button type=\"submit\">Log in</button></form>");
        } else if (path.equals("/accounts/login/") && http.method.equals("POST")) {
            login(http);
        } else if (path.equals("/")) {
            if (me == null) {
                redirect(http, "/accounts/login/");
            } else {
                html(http, 200, "Instagram", "<p id=\"signed-in\">Signed in as @" + esc(me.username) + "</p>");
            }
        } else if ((m = CHALLENGE.matcher(path)).matches()) {
            challenge(http, Long.parseLong(m.group(1)), m.group(2));
        } else {
            html(http, 404, "Page not found • Instagram", "<p>Sorry, this page isn't available.</p>");
        }
    }

    private void login(Http http) throws IOException {
        User user = state.userByName(http.param("username"));
        String password = http.param("password");
        boolean ok = user != null && user.password != null && user.password.equals(password);
        if (ok && user.twoFactorCode != null) {
            http.sendJson(400, "{\"message\":\"two_factor_required\",\"two_factor_required\":true,\"status\":\"fail\"}");
            return;
        }
        if (ok && user.challengeType != null) {
            Challenge c = new Challenge();
            synchronized (state) {
                c.key = state.newToken().substring(0, 10);
                c.userPk = user.pk;
                c.deviceId = "web";
                c.type = "browser";
                c.context = "web";
                state.challenges.put(c.key, c);
            }
            redirect(http, "/challenge/" + user.pk + "/" + c.key + "/");
            return;
        }
        if (!ok) {
            html(http, 200, "Login • Instagram", "<p id=\"error\">Sorry, your password was incorrect.</p>"
                    + "<a href=\"/accounts/login/\">Try again</a>");
            return;
        }
        http.setSessionCookies(state, user);
        redirect(http, "/");
    }

    private void challenge(Http http, long userPk, String key) throws IOException {
        Challenge c;
        synchronized (state) {
            c = state.challenges.get(key);
        }
        if (c == null || c.userPk != userPk) {
            html(http, 404, "Page not found • Instagram", "<p>This challenge is no longer available.</p>");
            return;
        }
        User user = state.user(userPk);
        if (http.method.equals("GET")) {
            html(http, 200, "Confirm it's you • Instagram",
                    "<p>We noticed an unusual login attempt on @" + esc(user.username) + ".</p>"
                            + "<form method=\"post\"><button name=\"choice\" value=\"0\" type=\"submit\">This was me</button></form>");
            return;
        }
        synchronized (state) {
            state.challenges.remove(key);
            user.trustedDevices.add(c.deviceId);
        }
        http.setSessionCookies(state, user);
        redirect(http, "/");
    }

    private static void redirect(Http http, String to) throws IOException {
        http.exchange.getResponseHeaders().set("Location", "https://www.instagram.com" + to);
        InstagramStandIn.send(http.exchange, 302, "text/html; charset=utf-8", new byte[0]);
    }

    private static void html(Http http, int status, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
        InstagramStandIn.send(http.exchange, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
