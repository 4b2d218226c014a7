// Stand-in for Instagram's private API on i.instagram.com: /api/v1/, the /rupload_igvideo/ and
// /rupload_igphoto/ uploads and /stub-img/ pictures, answered in Instagram's JSON from StandInState.
package app.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.stub.StandInState.Challenge;
import app.stub.StandInState.Comment;
import app.stub.StandInState.Post;
import app.stub.StandInState.Upload;
import app.stub.StandInState.User;

final class PrivateApi {
    private static final String IMG = "https://i.instagram.com/stub-img/";
    private static final Pattern CHALLENGE = Pattern.compile("challenge/(\\d+)/([^/]+)/");

    private final StandInState state;
    private final List<String> messages;

    PrivateApi(StandInState state, List<String> messages) {
        this.state = state;
        this.messages = messages;
    }

    void handle(HttpExchange exchange) throws IOException {
        Http http = new Http(exchange);
        String path = http.path;
        if (path.startsWith("/stub-img/")) {
            image(http, path.substring("/stub-img/".length()));
        } else if (path.startsWith("/rupload_igvideo/") || path.startsWith("/rupload_igphoto/")) {
            rupload(http, path.startsWith("/rupload_igvideo/"), path.substring(path.indexOf('/', 1) + 1));
        } else if (path.startsWith("/api/v1/")) {
            api(http, path.substring("/api/v1/".length()));
        } else {
            fail(http, 404, "Page not found", null);
        }
    }

    // ------------------------------------------------------------------ /api/v1/

    private void api(Http http, String p) throws IOException {
        if (p.equals("zr/token/result/")) {
            ok(http, new JsonObject());
            return;
        }
        if (p.equals("accounts/login/") && http.method.equals("POST")) {
            login(http);
            return;
        }
        if (p.equals("accounts/two_factor_login/") && http.method.equals("POST")) {
            twoFactorLogin(http);
            return;
        }
        if (p.equals("fb/facebook_signup/")) {
            // Facebook sign-up always fails here with fb_login_error, whereas Instagram offers it.
            fail(http, 400, "Facebook sign-in is not available on this server.", "fb_login_error");
            return;
        }
        Matcher challenge = CHALLENGE.matcher(p);
        if (challenge.matches()) {
            challenge(http, Long.parseLong(challenge.group(1)), challenge.group(2));
            return;
        }
        User me = state.sessionUser(http.sessionToken());
        if (me == null) {
            fail(http, 403, "login_required", null);
            return;
        }
        String[] parts = p.split("/");
        if (p.equals("accounts/current_user/")) {
            JsonObject o = new JsonObject();
            o.add("user", userJson(me, true));
            ok(http, o);
        } else if (parts.length == 3 && parts[0].equals("users") && parts[2].equals("info")) {
            User u = userOr404(http, parts[1]);
            if (u != null) {
                JsonObject o = new JsonObject();
                o.add("user", userJson(u, u.pk == me.pk));
                ok(http, o);
            }
        } else if (parts.length == 3 && parts[0].equals("feed") && parts[1].equals("user")) {
            User u = userOr404(http, parts[2]);
            if (u != null) {
                feed(http, u);
            }
        } else if (parts.length == 3 && parts[0].equals("media") && parts[2].equals("likers")) {
            Post post = postOr404(http, parts[1]);
            if (post != null) {
                likers(http, post);
            }
        } else if (parts.length == 3 && parts[0].equals("media") && parts[2].equals("comments")) {
            Post post = postOr404(http, parts[1]);
            if (post != null) {
                comments(http, post);
            }
        } else if (p.equals("users/blocked_list/")) {
            blockList(http, me);
        } else if ((p.equals("media/configure/") || p.equals("media/configure_to_story/")) && http.method.equals("POST")) {
            configure(http, me, p.equals("media/configure_to_story/"));
        } else {
            fail(http, 404, "Page not found", null);
        }
    }

    // ------------------------------------------------------------------ sign-in

    private void login(Http http) throws IOException {
        User user = state.userByName(http.param("username"));
        if (user == null) {
            fail(http, 400, "The username you entered doesn't appear to belong to an account. Please check your username and try again.",
                    "invalid_user");
            return;
        }
        // enc_password is "#PWD_INSTAGRAM:0:<time>:<password>".
        String enc = http.param("enc_password");
        String[] pieces = enc == null ? new String[0] : enc.split(":", 4);
        String password = pieces.length == 4 ? pieces[3] : null;
        if (user.password == null || !user.password.equals(password)) {
            fail(http, 400, "The password you entered is incorrect. Please try again.", "bad_password");
            return;
        }
        String device = http.param("device_id");
        boolean trusted;
        synchronized (state) {
            trusted = user.trustedDevices.contains(device);
        }
        if (user.twoFactorCode != null && !trusted) {
            String identifier = state.newToken();
            synchronized (state) {
                state.twoFactor.put(identifier, new String[]{String.valueOf(user.pk), device});
            }
            // No SMS is sent. The text only goes to the log and to the list that
            // InstagramStandIn.sentMessages() returns, where tests can read the code.
            String sms = "SMS to " + user.twoFactorPhone + ": Code " + user.twoFactorCode + " is your Instagram login code";
            InstagramStandIn.log(sms);
            messages.add(sms);
            JsonObject info = new JsonObject();
            info.addProperty("sms_two_factor_on", true);
            info.addProperty("totp_two_factor_on", false);
            info.addProperty("obfuscated_phone_number", user.twoFactorPhone);
            info.addProperty("two_factor_identifier", identifier);
            JsonObject o = error("", "two_factor_required");
            o.addProperty("two_factor_required", true);
            o.add("two_factor_info", info);
            http.sendJson(400, o.toString());
            return;
        }
        if (user.challengeType != null && !trusted) {
            Challenge c = null;
            synchronized (state) {
                for (Challenge existing : state.challenges.values()) {
                    if (existing.userPk == user.pk && existing.deviceId.equals(device)) {
                        c = existing;
                    }
                }
                if (c != null) {
                    // A new sign-in attempt starts the pending challenge over.
                    c.step = "select_verify_method";
                } else {
                    c = new Challenge();
                    c.key = state.newToken().substring(0, 10);
                    c.userPk = user.pk;
                    c.deviceId = device;
                    c.type = user.challengeType;
                    c.context = Base64.getEncoder().encodeToString(("{\"step\":\"login\",\"key\":\"" + c.key + "\"}")
                            .getBytes(StandardCharsets.UTF_8));
                    state.challenges.put(c.key, c);
                }
            }
            http.sendJson(400, challengeRequired(c, true).toString());
            return;
        }
        loginSuccess(http, user, null);
    }

    private void twoFactorLogin(Http http) throws IOException {
        String identifier = http.param("two_factor_identifier");
        String[] entry;
        synchronized (state) {
            entry = identifier == null ? null : state.twoFactor.get(identifier);
        }
        if (entry == null) {
            fail(http, 400, "This two-factor login has expired. Please sign in again.", "invalid_nonce");
            return;
        }
        User user = state.user(Long.parseLong(entry[0]));
        if (!user.twoFactorCode.equals(http.param("verification_code"))) {
            fail(http, 400, "Please check the security code and try again.", "sms_code_validation_code_invalid");
            return;
        }
        synchronized (state) {
            state.twoFactor.remove(identifier);
            if ("1".equals(http.param("trust_this_device"))) {
                user.trustedDevices.add(entry[1]);
                user.trustedDevices.add(http.param("device_id"));
            }
        }
        loginSuccess(http, user, null);
    }

    private void challenge(Http http, long userPk, String key) throws IOException {
        Challenge c;
        synchronized (state) {
            c = state.challenges.get(key);
        }
        if (c == null || c.userPk != userPk) {
            fail(http, 404, "This challenge is not found or no longer available", null);
            return;
        }
        if ("browser".equals(c.type)) {
            http.sendJson(400, challengeRequired(c, false).toString());
            return;
        }
        User user = state.user(userPk);
        if (http.method.equals("GET")) {
            ok(http, c.step.equals("verify_code") ? verifyStep(user) : selectStep(c, user));
            return;
        }
        String choice = http.param("choice");
        String code = http.param("security_code");
        if (code != null) {
            if (!c.step.equals("verify_code")) {
                fail(http, 400, "Choose where to get the security code first.", null);
            } else if (!code.equals(user.challengeCode)) {
                fail(http, 400, "Please check the code we sent you and try again.", "invalid_security_code");
            } else {
                synchronized (state) {
                    state.challenges.remove(key);
                    user.trustedDevices.add(c.deviceId);
                    user.trustedDevices.add(http.param("device_id"));
                }
                loginSuccess(http, user, "close");
            }
        } else if (choice != null) {
            boolean email = choice.equals("1");
            c.step = "verify_code";
            String to = email ? user.challengeEmail : user.challengePhone;
            String code6 = user.challengeCode;
            // No e-mail or SMS goes out here either. The code is only logged and added to the
            // shared message list.
            String text = (email ? "E-mail to " : "SMS to ") + to + ": Code " + code6.substring(0, 3) + " " + code6.substring(3)
                    + " is your Instagram security code. Don't share it.";
            InstagramStandIn.log(text);
            messages.add(text);
            ok(http, verifyStep(user));
        } else {
            fail(http, 400, "Send a choice or a security_code.", null);
        }
    }

    private JsonObject challengeRequired(Challenge c, boolean nativeFlow) {
        String apiPath = "/challenge/" + c.userPk + "/" + c.key + "/";
        JsonObject ch = new JsonObject();
        ch.addProperty("url", (nativeFlow ? "https://i.instagram.com" : "https://www.instagram.com") + apiPath);
        ch.addProperty("api_path", apiPath);
        ch.addProperty("challenge_context", c.context);
        JsonObject o = error("challenge_required", "checkpoint_challenge_required");
        o.add("challenge", ch);
        return o;
    }

    private JsonObject selectStep(Challenge c, User user) {
        JsonObject data = new JsonObject();
        data.addProperty("choice", "0");
        if (user.challengePhone != null) {
            data.addProperty("phone_number", user.challengePhone);
        }
        if (user.challengeEmail != null) {
            data.addProperty("email", user.challengeEmail);
        }
        JsonObject o = new JsonObject();
        // An account with nothing to send a code to is first asked to add a phone number.
        o.addProperty("step_name", "phone".equals(c.type) ? "submit_phone" : "select_verify_method");
        o.add("step_data", data);
        o.addProperty("user_id", user.pk);
        o.addProperty("challenge_context", c.context);
        return o;
    }

    private static JsonObject verifyStep(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("step_name", "verify_code");
        o.addProperty("user_id", user.pk);
        return o;
    }

    private void loginSuccess(Http http, User user, String action) throws IOException {
        String token = http.setSessionCookies(state, user);
        String mid = "Z" + state.newToken().substring(0, 12);
        http.setCookie("mid", mid, "; Max-Age=63072000");
        HttpExchange ex = http.exchange;
        String auth = "{\"ds_user_id\":\"" + user.pk + "\",\"sessionid\":\"" + token + "\",\"should_use_header_over_cookies\":true}";
        ex.getResponseHeaders().add("ig-set-authorization",
                "Bearer IGT:2:" + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        ex.getResponseHeaders().add("ig-set-ig-u-ds-user-id", String.valueOf(user.pk));
        ex.getResponseHeaders().add("ig-set-x-mid", mid);
        JsonObject o = new JsonObject();
        o.add("logged_in_user", userJson(user, true));
        if (action != null) {
            o.addProperty("action", action);
        }
        ok(http, o);
    }

    // ------------------------------------------------------------------ lists

    private void feed(Http http, User owner) throws IOException {
        List<Post> posts = state.postsOf(owner.pk);
        String maxId = http.query.get("max_id");
        int start = 0;
        if (maxId != null) {
            for (int i = 0; i < posts.size(); i++) {
                if (posts.get(i).id().equals(maxId)) {
                    start = i + 1;
                }
            }
        }
        JsonObject o = new JsonObject();
        int end = page(o, "items", posts, start, state.feedPageSize, this::mediaJson);
        boolean more = end < posts.size();
        o.addProperty("more_available", more);
        if (more) {
            o.addProperty("next_max_id", posts.get(end - 1).id());
        }
        ok(http, o);
    }

    private void likers(Http http, Post post) throws IOException {
        JsonArray users = new JsonArray();
        synchronized (state) {
            for (long pk : post.likers) {
                users.add(userJson(state.user(pk), false));
            }
        }
        JsonObject o = new JsonObject();
        o.add("users", users);
        ok(http, o);
    }

    private void comments(Http http, Post post) throws IOException {
        if (post.commentsDisabled) {
            fail(http, 400, "Comments on this post have been limited", "comments_disabled");
            return;
        }
        int start = 0;
        String minId = http.query.get("min_id");
        if (minId != null) {
            try {
                start = Integer.parseInt(JsonParser.parseString(minId).getAsJsonObject().get("server_cursor").getAsString());
            } catch (RuntimeException e) {
                fail(http, 400, "Invalid min_id", null);
                return;
            }
        }
        JsonObject o = new JsonObject();
        int end = page(o, "comments", post.comments, start, state.commentsPageSize, this::commentJson);
        boolean more = end < post.comments.size();
        o.addProperty("has_more_headload_comments", more);
        o.addProperty("has_more_comments", false);
        if (more) {
            o.addProperty("next_min_id", "{\"server_cursor\":\"" + end + "\",\"is_server_cursor_inverse\":false}");
        }
        ok(http, o);
    }

    private void blockList(Http http, User me) throws IOException {
        idPage(http, me.blocked, state.blockListPageSize, "blocked_list", pk -> {
            JsonObject o = new JsonObject();
            o.addProperty("user_id", pk);
            return o;
        });
    }

    private interface ToJson<T> {
        JsonObject apply(T item);
    }

    /** Puts up to size items of all from start (clamped to the list) under name; returns where the page ends. */
    private static <T> int page(JsonObject o, String name, List<T> all, int start, int size, ToJson<T> toJson) {
        start = Math.max(0, Math.min(start, all.size()));
        int end = Math.min(all.size(), start + size);
        JsonArray list = new JsonArray();
        for (T item : all.subList(start, end)) {
            list.add(toJson.apply(item));
        }
        o.add(name, list);
        return end;
    }

    /** A page of ids at offset max_id; next_max_id is the next offset (absent on the last page). */
    private void idPage(Http http, List<Long> ids, int size, String name, ToJson<Long> toJson) throws IOException {
        int start = 0;
        try {
            if (http.query.get("max_id") != null) {
                start = Integer.parseInt(http.query.get("max_id"));
            }
        } catch (NumberFormatException e) {
            fail(http, 400, "Invalid max_id", null);
            return;
        }
        JsonObject o = new JsonObject();
        int end = page(o, name, ids, start, size, toJson);
        boolean more = end < ids.size();
        if (more) {
            o.addProperty("next_max_id", String.valueOf(end));
        }
        ok(http, o);
    }

    // ------------------------------------------------------------------ uploads

    private void rupload(Http http, boolean video, String entityName) throws IOException {
        User me = state.sessionUser(http.sessionToken());
        if (me == null) {
            fail(http, 403, "login_required", null);
            return;
        }
        if (http.method.equals("GET")) {
            long offset;
            synchronized (state) {
                offset = state.entityOffsets.getOrDefault(entityName, 0L);
            }
            JsonObject o = new JsonObject();
            o.addProperty("offset", offset);
            ok(http, o);
            return;
        }
        String paramsText = http.header("X-Instagram-Rupload-Params");
        JsonObject params;
        try {
            params = JsonParser.parseString(paramsText).getAsJsonObject();
        } catch (RuntimeException e) {
            fail(http, 400, "Missing or invalid X-Instagram-Rupload-Params", null);
            return;
        }
        String uploadId = params.has("upload_id") ? params.get("upload_id").getAsString() : null;
        long length = parseLong(http.header("X-Entity-Length"), -1);
        long offset = parseLong(http.header("Offset"), 0);
        if (uploadId == null || length < 0) {
            fail(http, 400, "upload_id and X-Entity-Length are required", null);
            return;
        }
        if (offset + http.body.length > length) {
            fail(http, 400, "Entity length mismatch: got " + (offset + http.body.length) + " of " + length + " bytes", null);
            return;
        }
        String mediaType = params.has("media_type") ? params.get("media_type").getAsString() : (video ? "2" : "1");
        synchronized (state) {
            // A chunk or a resumed upload goes on from the offset the entity has reached.
            state.entityOffsets.put(entityName, offset + http.body.length);
            Upload u = state.upload(uploadId, me.pk);
            if (u.userPk != me.pk) {
                fail(http, 403, "upload_id belongs to another user", null);
                return;
            }
            byte[] data = http.body;
            if (offset > 0) {
                byte[] had = video || mediaType.equals("2") ? u.video : u.photo;
                data = Arrays.copyOf(had == null ? new byte[0] : had, (int) offset + http.body.length);
                System.arraycopy(http.body, 0, data, (int) offset, http.body.length);
            }
            if (video || mediaType.equals("2")) {
                u.video = data;
            } else {
                u.photo = data;
                String type = http.header("X-Entity-Type");
                u.photoType = type == null ? "image/jpeg" : type;
            }
        }
        ok(http, new JsonObject());
    }

    private void configure(Http http, User me, boolean story) throws IOException {
        String uploadId = http.param("upload_id");
        boolean video = "1".equals(http.query.get("video"));
        Upload u;
        synchronized (state) {
            u = uploadId == null ? null : state.uploads.get(uploadId);
        }
        if (u == null || u.userPk != me.pk || (video && u.video == null) || (!video && u.photo == null && u.video == null)) {
            fail(http, 400, "Uploaded media not found for upload_id " + uploadId, "upload_missing");
            return;
        }
        Post post = state.newPost(me.pk, http.param("caption"), u.photo != null ? uploadId : null, story);
        JsonObject o = new JsonObject();
        o.add("media", mediaJson(post));
        ok(http, o);
    }

    // ------------------------------------------------------------------ pictures

    private void image(Http http, String name) throws IOException {
        if (name.startsWith("upload-")) {
            String id = name.substring("upload-".length()).replaceAll("\\..*$", "");
            Upload u;
            synchronized (state) {
                u = state.uploads.get(id);
            }
            if (u != null && u.photo != null) {
                InstagramStandIn.send(http.exchange, 200, u.photoType, u.photo);
                return;
            }
        }
        Matcher m = Pattern.compile(".*-(\\d+)\\.png").matcher(name);
        int size = m.matches() ? Math.min(1080, Integer.parseInt(m.group(1))) : 150;
        if (name.startsWith("user-")) {
            size = 150;
        }
        InstagramStandIn.send(http.exchange, 200, "image/png", Png.placeholder(name, size, size));
    }

    // ------------------------------------------------------------------ JSON

    private JsonObject userJson(User u, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("pk", u.pk);
        o.addProperty("username", u.username);
        o.addProperty("full_name", u.fullName == null ? "" : u.fullName);
        o.addProperty("profile_pic_url", IMG + "user-" + u.pk + ".png");
        if (full) {
            o.addProperty("biography", u.biography == null ? "" : u.biography);
            o.addProperty("follower_count", u.followers.size());
            o.addProperty("following_count", u.followingCount);
            o.addProperty("media_count", state.postsOf(u.pk).size());
            if (u.email != null) {
                o.addProperty("email", u.email);
            }
            if (u.phoneNumber != null) {
                o.addProperty("phone_number", u.phoneNumber);
                o.addProperty("country_code", u.countryCode);
            }
        }
        return o;
    }

    private JsonObject mediaJson(Post p) {
        JsonObject o = new JsonObject();
        o.addProperty("taken_at", p.takenAt);
        o.addProperty("pk", p.pk);
        o.addProperty("id", p.id());
        o.addProperty("code", p.code);
        o.addProperty("like_count", p.likers.size());
        o.addProperty("comment_count", p.comments.size());
        if (p.caption != null) {
            JsonObject caption = new JsonObject();
            caption.addProperty("text", p.caption);
            o.add("caption", caption);
        } else {
            o.add("caption", JsonNull.INSTANCE);
        }
        if (p.carousel > 0) {
            JsonArray items = new JsonArray();
            for (int i = 0; i < p.carousel; i++) {
                JsonObject item = new JsonObject();
                item.addProperty("id", (p.pk + i + 1) + "_" + p.ownerPk);
                item.addProperty("pk", p.pk + i + 1);
                item.add("image_versions2", candidates("carousel-" + p.pk + "-" + i));
                items.add(item);
            }
            o.add("carousel_media", items);
        } else if (p.uploadImage != null) {
            JsonObject set = new JsonObject();
            JsonArray list = new JsonArray();
            JsonObject c = new JsonObject();
            c.addProperty("height", 1280);
            c.addProperty("url", IMG + "upload-" + p.uploadImage + ".jpg");
            list.add(c);
            set.add("candidates", list);
            o.add("image_versions2", set);
        } else {
            o.add("image_versions2", candidates("post-" + p.pk));
        }
        return o;
    }

    private static JsonObject candidates(String base) {
        JsonArray list = new JsonArray();
        for (int size : new int[]{1080, 320, 150}) {
            JsonObject c = new JsonObject();
            c.addProperty("height", size);
            c.addProperty("url", IMG + base + "-" + size + ".png");
            list.add(c);
        }
        JsonObject set = new JsonObject();
        set.add("candidates", list);
        return set;
    }

    private JsonObject commentJson(Comment c) {
        User u = state.user(c.userPk);
        JsonObject o = new JsonObject();
        o.addProperty("pk", c.pk);
        o.addProperty("text", c.text);
        o.addProperty("created_at", c.createdAt);
        o.add("user", userJson(u, false));
        o.addProperty("child_comment_count", c.replies.size());
        return o;
    }

    // ------------------------------------------------------------------ helpers

    /** The user, or null after answering 404. */
    private User userOr404(Http http, String id) throws IOException {
        User user = null;
        try {
            user = state.user(Long.parseLong(id));
        } catch (NumberFormatException ignored) {
        }
        if (user == null) {
            fail(http, 404, "User not found", null);
        }
        return user;
    }

    /** The post, or null after answering 404 (unknown) or 503 (marked unavailable in the data). */
    private Post postOr404(Http http, String id) throws IOException {
        Post post = state.post(id);
        if (post == null) {
            fail(http, 404, "Media not found or unavailable", null);
            return null;
        }
        if (post.unavailable) {
            fail(http, 503, "Please try again later. The media is temporarily unavailable.", null);
            return null;
        }
        return post;
    }

    private static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JsonObject error(String message, String errorType) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.addProperty("status", "fail");
        if (errorType != null) {
            o.addProperty("error_type", errorType);
        }
        return o;
    }

    private static void fail(Http http, int status, String message, String errorType) throws IOException {
        http.sendJson(status, error(message, errorType).toString());
    }

    private static void ok(Http http, JsonObject o) throws IOException {
        o.addProperty("status", "ok");
        http.sendJson(200, o.toString());
    }
}
