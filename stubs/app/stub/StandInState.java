// Stand-in for Instagram's (and its partner servers') stored data: stubs/instagram-data.json plus
// what clients change while the stand-in runs (sessions, challenges, uploads). In memory only.
package app.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.common.instagram.api.Shortcodes;
import app.core.util.text.StringUtils;

final class StandInState {
    static final class User {
        long pk;
        String username;
        String password;
        String fullName;
        String email;
        String countryCode;
        String phoneNumber;
        String biography;
        int followingCount;
        List<Long> followers = new ArrayList<>();
        List<Long> blocked = new ArrayList<>();
        /** "sms", "phone", "browser" or null. */
        String challengeType;
        String challengeCode;
        String challengePhone;
        String challengeEmail;
        String twoFactorCode;
        String twoFactorPhone;
        /** Devices that passed this account's challenge or two-factor step. */
        Set<String> trustedDevices = new HashSet<>();
        List<Post> stories = new ArrayList<>();
    }

    static final class Comment {
        String pk;
        long userPk;
        String text;
        long createdAt;
        List<Comment> replies = new ArrayList<>();
    }

    static final class Post {
        long pk;
        long ownerPk;
        String code;
        long takenAt;
        String caption;
        boolean commentsDisabled;
        boolean unavailable;
        int carousel;
        long attendee;
        /** When set, the picture is the uploaded cover of that upload id. */
        String uploadImage;
        List<Long> likers = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();

        String id() {
            return pk + "_" + ownerPk;
        }
    }

    static final class Challenge {
        String key;
        long userPk;
        String deviceId;
        String type;
        String step = "select_verify_method";
        String context;
    }

    static final class Upload {
        long userPk;
        byte[] video;
        byte[] photo;
        String photoType = "image/jpeg";
    }

    final int feedPageSize;
    final int commentsPageSize;
    final int blockListPageSize;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, User> usersByName = new HashMap<>();
    final List<Post> posts = new ArrayList<>();
    /** session token -> user pk */
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, Challenge> challenges = new HashMap<>();
    /** two_factor_identifier -> {user pk, device id} */
    final Map<String, String[]> twoFactor = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    /** rupload entity name -> bytes received */
    final Map<String, Long> entityOffsets = new HashMap<>();
    /** Firebase user ids the functions server has given a token. */
    final Set<String> knownFirebaseUsers = new HashSet<>();

    private final SecureRandom random = new SecureRandom();
    private long nextPk = 3100000000000000000L;

    private StandInState(JsonObject data) {
        feedPageSize = intOr(data, "feed_page_size", 3);
        commentsPageSize = intOr(data, "comments_page_size", 4);
        blockListPageSize = intOr(data, "block_list_page_size", 3);
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.pk = o.get("pk").getAsLong();
            u.username = str(o, "username");
            u.password = str(o, "password");
            u.fullName = str(o, "full_name");
            u.email = str(o, "email");
            u.countryCode = str(o, "country_code");
            u.phoneNumber = str(o, "phone_number");
            u.biography = str(o, "biography");
            u.followingCount = intOr(o, "following_count", 0);
            u.followers.addAll(longs(o, "followers"));
            u.blocked.addAll(longs(o, "blocked"));
            if (o.has("challenge")) {
                JsonObject c = o.getAsJsonObject("challenge");
                u.challengeType = str(c, "type");
                u.challengeCode = str(c, "code");
                u.challengePhone = str(c, "phone");
                u.challengeEmail = str(c, "email");
            }
            if (o.has("two_factor")) {
                JsonObject t = o.getAsJsonObject("two_factor");
                u.twoFactorCode = str(t, "code");
                u.twoFactorPhone = str(t, "phone");
            }
            users.put(u.pk, u);
            usersByName.put(u.username.toLowerCase(), u);
        }
        int postIndex = 0;
        for (JsonElement e : data.getAsJsonArray("posts")) {
            JsonObject o = e.getAsJsonObject();
            Post p = new Post();
            p.pk = o.get("pk").getAsLong();
            p.ownerPk = o.get("owner").getAsLong();
            p.code = Shortcodes.encode(p.pk);
            p.takenAt = o.get("taken_at").getAsLong();
            p.caption = str(o, "caption");
            p.commentsDisabled = o.has("comments_disabled") && o.get("comments_disabled").getAsBoolean();
            p.unavailable = o.has("unavailable") && o.get("unavailable").getAsBoolean();
            p.carousel = intOr(o, "carousel", 0);
            p.attendee = o.has("attendee") ? o.get("attendee").getAsLong() : 0;
            p.likers.addAll(longs(o, "likers"));
            if (o.has("comments")) {
                int i = 0;
                for (JsonElement ce : o.getAsJsonArray("comments")) {
                    JsonObject co = ce.getAsJsonObject();
                    long pk = 18000000000000000L + postIndex * 1000L + i * 10L;
                    Comment c = comment(co, pk, p.takenAt + 60L * (i + 1));
                    int r = 0;
                    if (co.has("replies")) {
                        for (JsonElement re : co.getAsJsonArray("replies")) {
                            c.replies.add(comment(re.getAsJsonObject(), pk + r + 1, c.createdAt + 30L * (r + 1)));
                            r++;
                        }
                    }
                    p.comments.add(c);
                    i++;
                }
            }
            posts.add(p);
            postIndex++;
        }
    }

    static StandInState load(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return new StandInState(JsonParser.parseString(text).getAsJsonObject());
    }

    private static Comment comment(JsonObject o, long pk, long createdAt) {
        Comment c = new Comment();
        c.pk = String.valueOf(pk);
        c.userPk = o.get("user").getAsLong();
        c.text = str(o, "text");
        c.createdAt = createdAt;
        return c;
    }

    synchronized String newToken() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return StringUtils.encode(b);
    }

    synchronized String newSession(long userPk) {
        String token = userPk + "%3A" + newToken();
        sessions.put(token, userPk);
        return token;
    }

    synchronized User sessionUser(String token) {
        Long pk = token == null ? null : sessions.get(token);
        return pk == null ? null : users.get(pk);
    }

    synchronized User user(long pk) {
        return users.get(pk);
    }

    synchronized User userByName(String username) {
        return username == null ? null : usersByName.get(username.trim().toLowerCase());
    }

    /** The user's timeline posts, newest first. */
    synchronized List<Post> postsOf(long userPk) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts) {
            if (p.ownerPk == userPk) {
                list.add(p);
            }
        }
        Collections.sort(list, (a, b) -> a.takenAt != b.takenAt ? Long.compare(b.takenAt, a.takenAt) : Long.compare(b.pk, a.pk));
        return list;
    }

    /** A post by "pk" or "pk_owner". */
    synchronized Post post(String id) {
        String pkText = id.contains("_") ? id.substring(0, id.indexOf('_')) : id;
        try {
            long pk = Long.parseLong(pkText);
            for (Post p : posts) {
                if (p.pk == pk) {
                    return p;
                }
            }
            for (User u : users.values()) {
                for (Post p : u.stories) {
                    if (p.pk == pk) {
                        return p;
                    }
                }
            }
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    synchronized Post postByCode(String code) {
        for (Post p : posts) {
            if (p.code.equals(code)) {
                return p;
            }
        }
        return null;
    }

    synchronized Post newPost(long ownerPk, String caption, String uploadId, boolean story) {
        Post p = new Post();
        p.pk = nextPk++;
        p.ownerPk = ownerPk;
        p.code = Shortcodes.encode(p.pk);
        p.takenAt = System.currentTimeMillis() / 1000;
        p.caption = caption;
        p.uploadImage = uploadId;
        if (story) {
            users.get(ownerPk).stories.add(p);
        } else {
            posts.add(p);
        }
        return p;
    }

    synchronized Upload upload(String uploadId, long userPk) {
        Upload u = uploads.get(uploadId);
        if (u == null) {
            u = new Upload();
            u.userPk = userPk;
            uploads.put(uploadId, u);
        }
        return u;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int intOr(JsonObject o, String key, int def) {
        return o.has(key) ? o.get(key).getAsInt() : def;
    }

    private static List<Long> longs(JsonObject o, String key) {
        List<Long> list = new ArrayList<>();
        if (o.has(key)) {
            JsonArray a = o.getAsJsonArray(key);
            for (JsonElement e : a) {
                list.add(e.getAsLong());
            }
        }
        return list;
    }
}
