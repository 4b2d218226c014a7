// Stand-in for www.instagram.com: sign-in, web-only challenge, post and profile pages. A passed
// sign-in or challenge sets the same session cookies the app's API calls accept.
package app.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.stub.StandInState.Challenge;
import app.stub.StandInState.Post;
import app.stub.StandInState.User;

final class WebSite {
    private static final Pattern CHALLENGE = Pattern.compile("/challenge/(\\d+)/([^/]+)/?");
    private static final Pattern APPROVE = Pattern.compile("/accounts/two_factor/approve/([A-Za-z0-9]+)/?");
    private static final Pattern POST = Pattern.compile("/p/([A-Za-z0-9_-]+)/?");
    private static final Pattern PROFILE = Pattern.compile("/([A-Za-z0-9._]+)/?");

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
                exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + state.newToken() + "; Domain=.instagram.com; Path=/; Secure");
            }
            html(http, 200, "Login • Instagram",
                    "<form method=\"post\" action=\"/accounts/login/\">"
                            + "<input name=\"username\" placeholder=\"Phone number, username, or email\">"
                            + "<input name=\"password\" type=\"password\" placeholder=\"Password\">"
                            + "<button type=\"submit\">Log in</button></form>");
        } else if ((path.equals("/accounts/login/") || path.equals("/accounts/login/ajax/")) && http.method.equals("POST")) {
            login(http, path.endsWith("/ajax/"));
        } else if (path.equals("/")) {
            if (me == null) {
                redirect(http, "/accounts/login/");
            } else {
                html(http, 200, "Instagram", "<p id=\"signed-in\">Signed in as @" + esc(me.username) + "</p>");
            }
        } else if ((m = APPROVE.matcher(path)).matches()) {
            approveTwoFactor(http, m.group(1));
        } else if ((m = CHALLENGE.matcher(path)).matches()) {
            challenge(http, Long.parseLong(m.group(1)), m.group(2));
        } else if ((m = POST.matcher(path)).matches()) {
            Post p = state.postByCode(m.group(1));
            if (p == null) {
                html(http, 404, "Page not found • Instagram", "<p>Sorry, this page isn't available.</p>");
            } else {
                User owner = state.user(p.ownerPk);
                html(http, 200, "@" + esc(owner.username) + " on Instagram",
                        "<img src=\"" + PrivateApi.IMG + "post-" + p.pk + "-320.png\" alt=\"post\">"
                                + "<p class=\"caption\">" + esc(p.caption == null ? "" : p.caption) + "</p>"
                                + "<p class=\"counts\">" + p.likers.size() + " likes, " + p.comments.size() + " comments</p>");
            }
        } else if ((m = PROFILE.matcher(path)).matches() && state.userByName(m.group(1)) != null) {
            User u = state.userByName(m.group(1));
            html(http, 200, esc(u.fullName) + " (@" + esc(u.username) + ") • Instagram",
                    "<h1>@" + esc(u.username) + "</h1><p>" + state.postsOf(u.pk).size() + " posts</p>");
        } else {
            html(http, 404, "Page not found • Instagram", "<p>Sorry, this page isn't available.</p>");
        }
    }

    private void login(Http http, boolean ajax) throws IOException {
        User user = state.userByName(http.param("username"));
        String password = http.param("password");
        String enc = http.param("enc_password");
        if (password == null && enc != null) {
            String[] pieces = enc.split(":", 4);
            password = pieces.length == 4 ? pieces[3] : null;
        }
        boolean ok = user != null && user.password != null && user.password.equals(password);
        if (ok && user.twoFactorCode != null) {
            json(http, 400, "{\"message\":\"two_factor_required\",\"two_factor_required\":true,\"status\":\"fail\"}");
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
            String url = "/challenge/" + user.pk + "/" + c.key + "/";
            if (ajax) {
                json(http, 400, "{\"message\":\"checkpoint_required\",\"checkpoint_url\":\"" + url + "\",\"lock\":false,\"status\":\"fail\"}");
            } else {
                redirect(http, url);
            }
            return;
        }
        if (!ok) {
            if (ajax) {
                json(http, 200, "{\"authenticated\":false,\"user\":" + (user != null) + ",\"status\":\"ok\"}");
            } else {
                html(http, 200, "Login • Instagram", "<p id=\"error\">Sorry, your password was incorrect.</p>"
                        + "<a href=\"/accounts/login/\">Try again</a>");
            }
            return;
        }
        setSessionCookies(http, user);
        if (ajax) {
            json(http, 200, "{\"authenticated\":true,\"user\":true,\"userId\":\"" + user.pk + "\",\"status\":\"ok\"}");
        } else {
            redirect(http, "/");
        }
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
        setSessionCookies(http, user);
        redirect(http, "/");
    }

    /**
     * "Was this you?" of a pending two-factor sign-in (what the account owner approves from
     * another device): approving trusts the device that tried, so its next sign-in passes.
     */
    private void approveTwoFactor(Http http, String identifier) throws IOException {
        String[] entry;
        synchronized (state) {
            entry = state.twoFactor.get(identifier);
        }
        if (entry == null) {
            html(http, 404, "Page not found • Instagram", "<p>This login request is no longer pending.</p>");
            return;
        }
        User user = state.user(Long.parseLong(entry[0]));
        if (http.method.equals("GET")) {
            html(http, 200, "Approve login • Instagram", "<p>Someone is trying to log in as @" + esc(user.username)
                    + ".</p><form method=\"post\"><button type=\"submit\">This was me</button></form>");
            return;
        }
        synchronized (state) {
            state.twoFactor.remove(identifier);
            user.trustedDevices.add(entry[1]);
        }
        html(http, 200, "Login approved • Instagram", "<p id=\"approved\">Login approved.</p>");
    }

    private void setSessionCookies(Http http, User user) {
        String token = state.newSession(user.pk);
        String attrs = "; Domain=.instagram.com; Path=/; Secure";
        http.exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + token + attrs + "; HttpOnly; Max-Age=31536000");
        http.exchange.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + user.pk + attrs + "; Max-Age=7776000");
        http.exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + state.newToken() + attrs + "; Max-Age=31449600");
    }

    private static void redirect(Http http, String to) throws IOException {
        http.exchange.getResponseHeaders().set("Location", "https://www.instagram.com" + to);
        InstagramStandIn.send(http.exchange, 302, "text/html; charset=utf-8", new byte[0]);
    }

    private static void json(Http http, int status, String body) throws IOException {
        InstagramStandIn.send(http.exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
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
