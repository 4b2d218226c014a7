/*
 * Talks to Instagram's private mobile API through Retrofit, with each client bound to one
 * AuthPrint session. Every request passes through SessionInterceptor, which adds the app headers,
 * the session's cookies and its stored auth headers, then merges any cookies the response sets
 * back into the session, so the session changes as calls run. signIn either reuses working cookies
 * or falls back to a password, a Facebook token or a challenge step, and completeLogin then
 * records the user and persists the session. Reads and posts go through the private get/post
 * helpers into executeWithRetry. Uploads send the files first and then make a signed configure
 * call.
 */
package app.api.request;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ralnovik.instagramapi.gson.SimpleJsonDeserializer;
import com.ralnovik.instagramapi.services.exception.InstagramBrowserOnlyChallengeException;
import com.ralnovik.instagramapi.services.exception.InstagramChallengeException.ChallengeType;
import com.ralnovik.instagramapi.services.exception.InstagramException;
import com.ralnovik.instagramapi.services.exception.InstagramIdentityVerificationException;
import com.ralnovik.instagramapi.services.exception.InstagramLoginRequiredException;
import com.ralnovik.instagramapi.services.exception.InstagramNotFoundException;
import com.ralnovik.lottogram.app.App;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import app.api.callback.UploadCallback;
import app.api.challenge.Challenge;
import app.api.client.model.ApiComment;
import app.api.client.model.ApiUser;
import app.api.client.model.Device;
import app.api.client.util.CookieUtils;
import app.api.model.ApiResponse;
import app.api.model.BlockedEntry;
import app.api.model.DirectThread;
import app.api.model.FeedResponse;
import app.api.model.Media;
import app.api.model.ProfileData;
import app.api.model.Responses;
import app.api.model.UploadResult;
import app.api.model.upload.MediaUpload;
import app.api.model.upload.MediaUpload.ShareTarget;
import app.api.model.upload.MediaUpload.UploadRequestBuilder.MediaKind;
import app.network.api.FormApi;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Instagram private API client (https://i.instagram.com/api/v1/) on ApiRequestBase. The session
 * (AuthPrint) is the caller's object: cookies and ig-set-* headers are kept in it.
 */
public class ApiClient extends ApiRequestBase {
    private static final String API_BASE = "https://i.instagram.com/api/v1/";
    private static final String APP_ID = "567067343352427";
    private static final String PREFS_SESSION_KEY = "session";

    /**
     * One shared base client; each ApiClient derives its own with newBuilder, so they share its
     * connection pool and timeouts while each adds its own session interceptor.
     */
    private static final OkHttpClient BASE_HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Holds the last upload id handed out by any client in the process, so ids stay unique and
     * increasing.
     */
    private static final AtomicLong lastUploadId = new AtomicLong();

    FormApi api;
    AuthPrint session;
    int requestCount;
    int errorCount;
    int badRequestCount;
    InstagramException lastError;
    long lastErrorTime;

    /**
     * Written by completeLogin and fetchCurrentUser and cleared by the clear methods; volatile
     * makes a write visible to reads on other threads. null makes getCurrentUser ask the server.
     */
    private volatile ProfileData currentUser;

    /** Package-private so tests in this package can stand in for single pages. */
    ApiClient(AuthPrint session) {
        // Passes null to the base and then points its client field at this instance, because Java
        // does not allow this as an argument to super.
        super(null);
        this.client = this;
        this.session = session;
        // Fills any missing guid, phone id, adid, waterfall or device id before the interceptor or
        // a request reads them.
        this.session.ensureIds();
        // The interceptor holds the same session object, so cookie updates from responses reach
        // this client's later calls and anyone else holding the session.
        OkHttpClient http = BASE_HTTP.newBuilder().addInterceptor(new SessionInterceptor(session)).build();
        this.api = new Retrofit.Builder()
                .baseUrl(API_BASE)
                .client(http)
                .addConverterFactory(GsonConverterFactory.create(SimpleJsonDeserializer.getGson()))
                .build()
                .create(FormApi.class);
    }

    /**
     * Signs in with config's session: with reuseSession, stored cookies that still work are kept;
     * otherwise the password signs in, after onProgress (may be null) runs.
     */
    public static ApiClient login(RequestConfig config, Runnable onProgress, boolean reuseSession) {
        // A failed sign-in throws from here, so no client is returned unless it is signed in.
        ApiClient c = new ApiClient(config.getAuth());
        c.signIn(onProgress, reuseSession);
        return c;
    }

    public static ApiClient withRetryPolicy(RequestConfig config, Object tag) {
        return login(config, null, true);
    }

    /** A client, not signed in, on the session last persisted on this device (or a blank one). */
    public static ApiClient newInstance() {
        AuthPrint stored = AuthPrint.loadPersisted();
        // With nothing stored, a new session is used that has no credentials and freshly generated
        // device ids.
        return new ApiClient(stored != null ? stored : new AuthPrint(null, null));
    }

    /**
     * Sends a challenge code on a new client over auth and returns it signed in. A wrong code
     * throws InstagramWrongChallengeException; a further challenge its InstagramChallengeException.
     */
    public static ApiClient startChallenge(AuthPrint auth, ChallengeType type, String challengeId, String code,
                                           String option) {
        ApiClient c = new ApiClient(auth);
        // Any exception from the step propagates, so the caller gets no client when the code is
        // wrong or another step follows.
        c.continueChallenge(type, challengeId, code, option);
        return c;
    }

    /** As startChallenge, on this client. */
    public void continueChallenge(ChallengeType type, String challengeId, String code, String option) {
        switch (type) {
            case TWO_FA:
                // Here challengeId is the two-factor identifier and option is the verification
                // method.
                twoFactorLogin(challengeId, code, option);
                break;
            case BROWSER_ONLY:
                // Thrown for any code, without calling the server.
                throw new InstagramBrowserOnlyChallengeException("this challenge needs the web page");
            case SUBMIT_PHONE:
                sendChallengeStep(challengeId, "phone_number", code);
                break;
            case VERIFY_IDENTITY:
            default:
                // Identity verification and any other type send the code as security_code.
                sendChallengeStep(challengeId, "security_code", code);
                break;
        }
    }

    /** Picks where an identity challenge's code is sent (0 SMS, 1 e-mail); returns the next step. */
    public Challenge resolveVerification(Challenge verificationData, int option) {
        Map<String, Object> form = new HashMap<>();
        // The option is sent as given, so values other than 0 and 1 reach the server unchanged.
        form.put("choice", String.valueOf(option));
        form.put("guid", session.getGuid());
        form.put("device_id", session.getDeviceId());
        if (verificationData.getChallengeContext() != null) {
            form.put("challenge_context", verificationData.getChallengeContext());
        }
        // challengePath normalizes the stored "/challenge/..." path; the returned step does not
        // get its path or context set by this method.
        return post(challengePath(verificationData.getApiPath()), form, Challenge.class);
    }

    /** The step of the identity challenge at apiPath ("challenge/{user_id}/{key}/"). */
    public Challenge getChallenge(String apiPath, String challengeContext) {
        String path = challengePath(apiPath);
        Map<String, Object> query = new HashMap<>();
        query.put("guid", session.getGuid());
        query.put("device_id", session.getDeviceId());
        if (challengeContext != null) {
            query.put("challenge_context", challengeContext);
        }
        Challenge challenge = get(path, query, Challenge.class);
        // Setting the path also parses the user id and key from it, e.g. "/challenge/5/abc/" gives
        // 5 and "abc".
        challenge.setApiPath("/" + path);
        challenge.setChallengeContext(challengeContext);
        return challenge;
    }

    /** Signs in again with the password after the server dropped the session. */
    public void relogin(boolean reuseSession, Object reason) {
        logger.warn("re-login of " + session + (reason == null ? "" : " because " + reason));
        // With reuseSession true, working cookies are kept and the password is used only if they
        // fail.
        signIn(null, reuseSession);
    }

    public boolean isLoggedIn() {
        // True only with a positive user id, a sign-in cookie or header, and no suspension; no
        // request is made.
        return session.isTapLoginReady();
    }

    /** Forgets the signed-in part of the session (sessionid, authorization), keeps the device. */
    public void clearLoginState() {
        currentUser = null;
        // Device ids, the csrf token and all other cookies stay, so a later signIn presents the
        // same device.
        session.dropLogin();
    }

    /** Forgets the whole session (cookies, headers, user id) and persists that. */
    public void clearSessionState() {
        currentUser = null;
        session.reset();
        // Credentials and device ids survive the reset; persisting writes the cleared session over
        // the stored one.
        session.persist();
    }

    /** Marks the session as refused (true) or usable again (false). */
    public void markRejected(boolean rejected, InstagramException cause) {
        session.setSuspended(rejected);
        // cause must not be null, because its class name is logged.
        logger.warn("session " + session + (rejected ? " rejected" : " usable") + ": " + cause.getClass().getSimpleName());
    }

    public AuthPrint getAuth() {
        return session;
    }

    /** The signed-in user as the login gave it (asked from the server when unknown). */
    public ProfileData getCurrentUser() {
        // Reads the volatile field once, so a concurrent clear cannot turn it null between the
        // check and the return.
        ProfileData user = currentUser;
        if (user == null) {
            user = fetchCurrentUser();
        }
        return user;
    }

    /** The signed-in user's full profile: e-mail and phone, and the counts. */
    public ProfileData getOwnProfile() {
        ProfileData profile = fetchCurrentUser();
        // All three counts being 0 is taken as a sparse answer, and users/{id}/info/ then fills
        // only the fields that are still empty.
        if (profile.getFollowers() == 0 && profile.getFollowing() == 0 && profile.getMediaCount() == 0) {
            profile.fillFrom(getUserInfo(profile.getUserId()));
        }
        return profile;
    }

    public ProfileData getUserInfo(long userId) {
        Responses.UserResponse r = get("users/" + userId + "/info/", null, Responses.UserResponse.class);
        // A missing user object in an otherwise accepted answer becomes a not-found error.
        if (r.getUser() == null) {
            throw new InstagramNotFoundException("no user " + userId);
        }
        return r.getUser();
    }

    private ProfileData fetchCurrentUser() {
        Map<String, Object> query = new HashMap<>();
        query.put("edit", "true");
        Responses.UserResponse r = get("accounts/current_user/", query, Responses.UserResponse.class);
        if (r.getUser() == null) {
            throw new InstagramException("accounts/current_user/ gave no user");
        }
        currentUser = r.getUser();
        // Only a missing id is filled; an id already on the session is not overwritten here.
        if (session.getUserId() <= 0) {
            session.setUserId(r.getUser().getUserId());
        }
        return r.getUser();
    }

    /** Up to about max users this account blocked. */
    @SuppressWarnings("unchecked")
    public List<BlockedEntry> getBlockList(int max) {
        // The result is a set, so entries that are equal by user id appear once. The unchecked
        // cast assumes BLOCK_LIST pages hold BlockedEntry items, and the copy keeps the set's
        // iteration order.
        Set<?> all = fetchAllPages(session.getUserId(), ListType.BLOCK_LIST, max, null, this);
        return new ArrayList<>((Set<BlockedEntry>) all);
    }

    public Collection<ApiUser> getLikers(String mediaId) {
        // One request with no cursor, so only the items of that single answer are returned.
        FeedResponse<ApiUser> r = feed(get("media/" + mediaId + "/likers/", null, FeedResponse.class, ApiUser.class));
        return r.getItems();
    }

    /** One page of a user's followers (userId null: the signed-in user). */
    public FeedResponse<ApiUser> getFollowersPage(Long userId, String maxId) {
        // A null userId means the session's own id, which may still be 0 before sign-in.
        return fetchFollowers(userId == null ? session.getUserId() : userId, maxId, null, null);
    }

    public FeedResponse<ApiUser> fetchFollowers(Long userId, String maxId, String connectorId, String rankToken) {
        Map<String, Object> query = new HashMap<>();
        putCursor(query, "max_id", maxId);
        // Without a rank token, every call sends a fresh random one, so pages fetched with null
        // tokens never share one.
        query.put("rank_token", rankToken != null ? rankToken : UUID.randomUUID().toString());
        query.put("search_surface", "follow_list_page");
        return feed(get("friendships/" + userId + "/followers/", query, FeedResponse.class, ApiUser.class));
    }

    /** One page of who a user follows; offset is how many were read already. */
    public FeedResponse<ApiUser> fetchFollowing(Long userId, int offset, String connectorId, String rankToken) {
        Map<String, Object> query = new HashMap<>();
        // The cursor here is a count: after 200 users have been read, offset 200 sends max_id
        // "200"; 0 or less sends no cursor and asks for the first page.
        if (offset > 0) {
            query.put("max_id", String.valueOf(offset));
        }
        // A null rank token is dropped by clean, so it is simply not sent.
        query.put("rank_token", rankToken);
        return feed(get("friendships/" + userId + "/following/", query, FeedResponse.class, ApiUser.class));
    }

    public FeedResponse<Media> fetchUserMedia(Long userId, String maxId) {
        Map<String, Object> query = new HashMap<>();
        putCursor(query, "max_id", maxId);
        return feed(get("feed/user/" + userId + "/", query, FeedResponse.class, Media.class));
    }

    /** One page of a post's comments, oldest first; minId is the previous page's getNextCursor(). */
    public FeedResponse<ApiComment> fetchComments(String mediaId, String minId) {
        Map<String, Object> query = new HashMap<>();
        query.put("can_support_threading", "true");
        putCursor(query, "min_id", minId);
        return feed(get("media/" + mediaId + "/comments/", query, FeedResponse.class, ApiComment.class));
    }

    public FeedResponse<DirectThread> fetchThreads(String folder, String cursor) {
        return inbox("direct_v2/inbox/", cursor, folder);
    }

    public FeedResponse<DirectThread> fetchPendingThreads(String cursor) {
        return inbox("direct_v2/pending_inbox/", cursor, null);
    }

    public FeedResponse<BlockedEntry> fetchBlockList(String maxId) {
        Map<String, Object> query = new HashMap<>();
        putCursor(query, "max_id", maxId);
        return feed(get("users/blocked_list/", query, FeedResponse.class, BlockedEntry.class));
    }

    /**
     * Reads an inbox answer and reshapes it into a FeedResponse, so inbox paging works like the
     * other lists.
     */
    private FeedResponse<DirectThread> inbox(String path, String cursor, String folder) {
        Map<String, Object> query = new HashMap<>();
        putCursor(query, "cursor", cursor);
        if (folder != null) {
            query.put("folder", folder);
        }
        query.put("persistentBadging", "true");
        Responses.InboxResponse r = get(path, query, Responses.InboxResponse.class);
        // A missing inbox or thread list becomes an empty page instead of an error.
        List<DirectThread> threads = r.getInbox() == null || r.getInbox().getThreads() == null
                ? new ArrayList<DirectThread>() : r.getInbox().getThreads();
        boolean older = r.getInbox() != null && r.getInbox().isHasOlder();
        // The oldest cursor serves as both max id and cursor of the page, but only while older
        // threads exist; otherwise both are null and hasMore is false.
        String next = older ? r.getInbox().getOldestCursor() : null;
        return new FeedResponse<>(threads, next, next, older);
    }

    /**
     * Uploads a video and its cover (or, for PHOTO, the picture in video) and shares it as media
     * says. callback gets each file's size once sent, then onUploadFinished or onError once.
     */
    public void upload(File video, File thumbnail, MediaUpload media, final UploadCallback<UploadResult, Exception> callback) {
        try {
            // One id names both the main file and its cover, which ties them together for the
            // configure call.
            long uploadId = nextUploadId();
            // The returned map supplies the waterfall id that the cover upload reuses.
            Map<String, Object> sent = uploadSingleSegmentMedia(video, media, uploadId, null, null);
            // Progress is reported once per whole file after it is sent, not per chunk.
            callback.onBytesSent(video.length());
            // A photo needs no cover, and a video with a null thumbnail skips it too.
            if (media.kind != MediaKind.PHOTO && thumbnail != null) {
                // The cover goes up as a photo for the same target, under the same upload id.
                uploadSingleSegmentMedia(thumbnail, media.asKind(MediaKind.PHOTO), uploadId,
                        (String) sent.get("X_fb_video_waterfall_id"), null);
                callback.onBytesSent(thumbnail.length());
            }
            // An exception from either upload or from configure skips the remaining steps and goes
            // to onError; one thrown inside onBytesSent or onUploadFinished ends up there too.
            callback.onUploadFinished(configure(media, uploadId));
        } catch (Exception e) {
            logger.error("upload failed", e);
            callback.onError(e);
        }
    }

    /** The current millis, but never the same id twice (two uploads may start together). */
    private static long nextUploadId() {
        long now = System.currentTimeMillis();
        // Two calls in the same millisecond get different ids: with now 1000 and last 1000 the
        // result is 1001, and a further call at 1000 gets 1002.
        return lastUploadId.updateAndGet(last -> Math.max(now, last + 1));
    }

    /**
     * Sends the signed configure call that turns the files uploaded under uploadId into a post or
     * story, and returns its pk and, for a timeline post, its id.
     */
    private UploadResult configure(MediaUpload media, long uploadId) {
        Map<String, Object> data = buildBaseParams();
        data.put("upload_id", String.valueOf(uploadId));
        data.put("device_id", session.getDeviceId());
        data.put("source_type", "4");
        data.put("caption", media.fullCaption());
        // The default zone's offset in seconds at this instant, daylight saving included; UTC+2
        // gives 7200.
        data.put("timezone_offset", String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000));
        Map<String, Object> device = new LinkedHashMap<>();
        // Falls back to the default device when the session has none, as the interceptor does for
        // the user agent.
        Device d = session.getDevice() != null ? session.getDevice() : Device.getDefault();
        device.put("manufacturer", d.getManufacturer());
        device.put("model", d.getModel());
        device.put("android_version", d.getAndroidVersion());
        data.put("device", device);
        // The source size is sent only when both sides are known.
        if (media.width > 0 && media.height > 0) {
            Map<String, Object> extra = new LinkedHashMap<>();
            extra.put("source_width", media.width);
            extra.put("source_height", media.height);
            data.put("extra", extra);
        }
        boolean video = media.kind == MediaKind.VIDEO;
        if (video) {
            // Seconds as a double: 2500 ms gives 2.5.
            double seconds = media.durationMs / 1000.0;
            data.put("length", seconds);
            Map<String, Object> clip = new LinkedHashMap<>();
            clip.put("length", seconds);
            clip.put("source_type", "4");
            data.put("clips", Collections.singletonList(clip));
            data.put("poster_frame_index", 0);
            data.put("audio_muted", false);
        }
        List<Map<String, Object>> tags = new ArrayList<>();
        for (long id : media.taggedUsers) {
            // Ids of 0 or below are dropped rather than sent.
            if (id > 0) {
                Map<String, Object> tag = new LinkedHashMap<>();
                tag.put("user_id", String.valueOf(id));
                tags.add(tag);
            }
        }
        String path;
        if (media.target == ShareTarget.STORY) {
            path = "media/configure_to_story/";
            data.put("configure_mode", "1");
            data.put("audience", "default");
            data.put("client_shared_at", String.valueOf(System.currentTimeMillis() / 1000));
            if (!tags.isEmpty()) {
                // Each story mention gets the same box, centred, half the width and a tenth of the
                // height.
                for (Map<String, Object> tag : tags) {
                    tag.put("x", 0.5);
                    tag.put("y", 0.5);
                    tag.put("width", 0.5);
                    tag.put("height", 0.1);
                    tag.put("rotation", 0.0);
                }
                // Sent as JSON text inside the form data, which is itself serialized to JSON by
                // signed().
                data.put("reel_mentions", SimpleJsonDeserializer.getGson().toJson(tags));
            }
            if (media.link != null) {
                Map<String, Object> link = new LinkedHashMap<>();
                link.put("webUri", media.link);
                Map<String, Object> cta = new LinkedHashMap<>();
                cta.put("links", Collections.singletonList(link));
                // Builds story_cta as the JSON text [{"links":[{"webUri":link}]}].
                data.put("story_cta", SimpleJsonDeserializer.getGson().toJson(Collections.singletonList(cta)));
            }
        } else {
            path = "media/configure/";
            if (!tags.isEmpty()) {
                for (Map<String, Object> tag : tags) {
                    // Timeline tags take a position pair instead of a box, all placed at the
                    // picture's centre.
                    tag.put("position", new double[]{0.5, 0.5});
                }
                Map<String, Object> usertags = new LinkedHashMap<>();
                usertags.put("in", tags);
                // Serialized as the text {"in":[...]}.
                data.put("usertags", SimpleJsonDeserializer.getGson().toJson(usertags));
            }
        }
        Map<String, Object> query = new HashMap<>();
        if (video) {
            query.put("video", "1");
        }
        Responses.ConfigureResponse r = executeWithRetry(api.postEncoded(path, emptyMap, query, signed(data)), false,
                Responses.ConfigureResponse.class, null);
        Media m = r.getMedia();
        if (m == null) {
            throw new InstagramException(path + " gave no media");
        }
        // Only a timeline post reports an id; a story result carries just the pk.
        return new UploadResult(m.getPk(), media.target == ShareTarget.TIMELINE ? m.getId() : null);
    }

    private void signIn(Runnable onProgress, boolean reuseSession) {
        // Cookie reuse is tried first; without a sign-in cookie or header, or with reuseSession
        // false, it goes straight to credentials.
        if (reuseSession && session.hasLoginCookie()) {
            if (session.getUserId() <= 0) {
                // The user id is recovered from the ds_user_id cookie when the session lacks one;
                // a value that does not parse is ignored.
                String dsUser = CookieUtils.get(session.getCookies(), "ds_user_id");
                if (dsUser != null) {
                    try {
                        session.setUserId(Long.parseLong(dsUser));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // Without any user id the cookies are not tested, and a credential sign-in follows.
            if (session.getUserId() > 0) {
                try {
                    // A successful profile fetch shows the cookies still work; the session is then
                    // marked unsuspended and saved.
                    fetchCurrentUser();
                    session.setSuspended(false);
                    session.persist();
                    return;
                } catch (InstagramLoginRequiredException e) {
                    logger.info("stored cookies of " + session + " no longer sign in");
                    // The dead sign-in cookie is dropped before the fallback, so it is not sent
                    // along with the password login.
                    clearLoginState();
                    if (isEmpty(session.getPassword()) && isEmpty(session.getFacebookToken())) {
                        // With neither a password nor a Facebook token there is nothing to fall
                        // back on, so the original error is rethrown.
                        throw e;
                    }
                }
            }
        }
        // onProgress runs only when a credential sign-in is about to start, never when cookies
        // were reused.
        if (onProgress != null) {
            onProgress.run();
        }
        // A Facebook token is used only when no password is set; when both are present, the
        // password wins.
        if (isEmpty(session.getPassword()) && !isEmpty(session.getFacebookToken())) {
            facebookLogin();
            return;
        }
        if (isEmpty(session.getUsername()) || isEmpty(session.getPassword())) {
            throw new InstagramLoginRequiredException("no username and password to sign in with");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("jazoest", jazoest(session.getPhoneId()));
        data.put("country_codes", "[{\"country_code\":\"1\",\"source\":[\"default\"]}]");
        data.put("phone_id", session.getPhoneId());
        // The envelope is the prefix, the current Unix seconds and the password, joined by colons.
        data.put("enc_password", "#PWD_INSTAGRAM:0:" + (System.currentTimeMillis() / 1000) + ":" + session.getPassword());
        // A session without a csrf token sends the literal "missing".
        data.put("_csrftoken", session.getCrsfToken() == null ? "missing" : session.getCrsfToken());
        data.put("username", session.getUsername());
        data.put("adid", session.getAdid());
        data.put("guid", session.getGuid());
        data.put("device_id", session.getDeviceId());
        data.put("google_tokens", "[]");
        data.put("login_attempt_count", "0");
        Responses.LoginResponse r = executeWithRetry(api.postEncoded("accounts/login/", emptyMap, emptyMap, signed(data)),
                false, Responses.LoginResponse.class, null);
        // completeLogin throws when the answer has no user with a positive id.
        completeLogin(r.getLoggedInUser(), "accounts/login/");
    }

    private void facebookLogin() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("fb_access_token", session.getFacebookToken());
        data.put("dryrun", "false");
        data.put("phone_id", session.getPhoneId());
        data.put("adid", session.getAdid());
        data.put("guid", session.getGuid());
        data.put("device_id", session.getDeviceId());
        data.put("waterfall_id", session.getWaterfall());
        Responses.LoginResponse r = executeWithRetry(api.postEncoded("fb/facebook_signup/", emptyMap, emptyMap, signed(data)),
                false, Responses.LoginResponse.class, null);
        completeLogin(r.getLoggedInUser(), "fb/facebook_signup/");
    }

    private void twoFactorLogin(String identifier, String code, String option) {
        Map<String, Object> data = new LinkedHashMap<>();
        // A null code or identifier is sent as an empty string rather than dropped.
        data.put("verification_code", code == null ? "" : code.trim());
        data.put("phone_id", session.getPhoneId());
        data.put("_csrftoken", session.getCrsfToken() == null ? "missing" : session.getCrsfToken());
        data.put("two_factor_identifier", identifier == null ? "" : identifier);
        data.put("username", session.getUsername() == null ? "" : session.getUsername());
        data.put("trust_this_device", "1");
        data.put("guid", session.getGuid());
        data.put("device_id", session.getDeviceId());
        data.put("waterfall_id", session.getWaterfall());
        // A missing or empty option, or one starting with "-", falls back to method "1": "-1"
        // gives "1", while "3" stays "3".
        data.put("verification_method", option == null || option.isEmpty() || option.startsWith("-") ? "1" : option);
        Responses.LoginResponse r = executeWithRetry(
                api.postEncoded("accounts/two_factor_login/", emptyMap, emptyMap, signed(data)), false,
                Responses.LoginResponse.class, null);
        completeLogin(r.getLoggedInUser(), "accounts/two_factor_login/");
    }

    /** Sends one field (security_code, phone_number) to the identity challenge challengeId. */
    private void sendChallengeStep(String challengeId, String field, String value) {
        String path = challengePath(challengeId);
        Map<String, Object> form = new HashMap<>();
        form.put(field, value == null ? "" : value.trim());
        form.put("guid", session.getGuid());
        form.put("device_id", session.getDeviceId());
        Responses.ChallengeResult r = post(path, form, Responses.ChallengeResult.class);
        // A code that finishes the challenge may return the user directly, which signs in at once.
        if (r.getLoggedInUser() != null) {
            completeLogin(r.getLoggedInUser(), path);
            return;
        }
        // A null status means no answer was decoded, and that is treated as a failure rather than
        // a passed step.
        if (r.getStatus() == null) {
            throw new InstagramException("no answer from " + path);
        }
        if ("close".equals(r.getAction()) || r.getStepName() == null) {
            // Challenge passed without a user in the answer: sign in again on this device.
            session.setSuspended(false);
            // Reuses the cookies the challenge answer just set; if they fail, the credential path
            // follows as in any sign-in.
            signIn(null, true);
            return;
        }
        // Another step follows (e.g. submit_phone): report it as a new challenge.
        r.setApiPath("/" + path);
        // The step is carried as the exception's JSON body and as its challenge object, with this
        // client passed along.
        InstagramIdentityVerificationException next = new InstagramIdentityVerificationException(
                "challenge_required", 200, SimpleJsonDeserializer.getResponseGson().toJson(r), path, this);
        next.setChallenge(r);
        throw next;
    }

    private void completeLogin(ProfileData user, String path) {
        // A zero or negative id counts as no user, so a partial answer cannot mark the session as
        // signed in.
        if (user == null || user.getUserId() <= 0) {
            throw new InstagramException("no signed-in user in the answer of " + path);
        }
        currentUser = user;
        session.setUserId(user.getUserId());
        // A username that is already set is not replaced by the server's.
        if (isEmpty(session.getUsername()) && user.getUsername() != null) {
            session.setUsername(user.getUsername());
        }
        session.setLoginTs(System.currentTimeMillis());
        session.setSuspended(false);
        // Persisting comes last, so the stored session already has the new user id and the cleared
        // suspension.
        session.persist();
        logger.info("signed in " + session + " id " + user.getUserId());
    }

    private <U extends ApiResponse<T>, T> U get(String path, Map<String, Object> query, Class<U> clazz) {
        return executeWithRetry(api.getQuery(path, emptyMap, clean(query)), false, clazz, null);
    }

    /**
     * Raw overload for list answers: itemType names the element class, which the base uses to
     * build the parameterized FeedResponse type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private ApiResponse get(String path, Map<String, Object> query, Class clazz, Type itemType) {
        return (ApiResponse) executeWithRetry(api.getQuery(path, emptyMap, clean(query)), false, clazz, itemType);
    }

    private <U extends ApiResponse<T>, T> U post(String path, Map<String, Object> form, Class<U> clazz) {
        return executeWithRetry(api.postEncoded(path, emptyMap, emptyMap, clean(form)), false, clazz, null);
    }

    @SuppressWarnings("unchecked")
    private static <T> FeedResponse<T> feed(ApiResponse<?> response) {
        // Unchecked: the caller must ask for the element type that matches the itemType it
        // requested.
        return (FeedResponse<T>) response;
    }

    /** Instagram's signed form: signed_body=SIGNATURE.{json}. */
    private static Map<String, Object> signed(Map<String, Object> data) {
        Map<String, Object> form = new HashMap<>();
        // The form has one field, made of the prefix and the Gson text of data.
        form.put("signed_body", "SIGNATURE." + SimpleJsonDeserializer.getGson().toJson(data));
        return form;
    }

    /** Retrofit refuses null values in header, query and field maps. */
    private static Map<String, Object> clean(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            // Returns the shared empty map for null or empty input, so nothing is copied.
            return emptyMap;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            // Entries with a null key or value are dropped, and insertion order is kept.
            if (e.getKey() != null && e.getValue() != null) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private static void putCursor(Map<String, Object> query, String name, String cursor) {
        // A null or empty cursor is left out, which asks for the first page.
        if (cursor != null && !cursor.isEmpty()) {
            query.put(name, cursor);
        }
    }

    /** "challenge/{user_id}/{key}/" from "/challenge/1/k/", "challenge/1/k" or "1/k". */
    private static String challengePath(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("no challenge id");
        }
        // Slashes are stripped at both ends, so "/challenge/1/k/" becomes "challenge/1/k". The
        // prefix is added only when absent, then one trailing slash, so "1/k" gives
        // "challenge/1/k/".
        String p = id.trim().replaceAll("^/+", "").replaceAll("/+$", "");
        if (!p.startsWith("challenge/")) {
            p = "challenge/" + p;
        }
        return p + "/";
    }

    /**
     * Adds up the UTF-16 code units of the phone id and prefixes "2": "ab" sums 97 + 98 = 195,
     * giving "2195"; a null id gives "20".
     */
    private static String jazoest(String phoneId) {
        int sum = 0;
        for (char c : (phoneId == null ? "" : phoneId).toCharArray()) {
            sum += c;
        }
        return "2" + sum;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Adds the app's headers, and on instagram.com the session's cookies and ig headers. */
    private static final class SessionInterceptor implements Interceptor {
        private final AuthPrint session;

        SessionInterceptor(AuthPrint session) {
            this.session = session;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = request.url();
            // header() replaces any same-named value the caller set, so these app headers take
            // precedence.
            Request.Builder b = request.newBuilder();
            // Read per request, so a device set on the session later takes effect at once.
            Device device = session.getDevice() != null ? session.getDevice() : Device.getDefault();
            b.header("User-Agent", device.getUserAgent());
            b.header("X-IG-App-ID", APP_ID);
            b.header("X-IG-Device-ID", session.getGuid());
            b.header("X-IG-Android-ID", session.getDeviceId());
            b.header("X-IG-Capabilities", "3brTvx0=");
            b.header("X-IG-Connection-Type", "WIFI");
            b.header("Accept-Language", Locale.getDefault().toLanguageTag());
            String cookies = session.getCookies();
            if (cookies != null && !cookies.isEmpty()) {
                // The joined cookie string goes out as one header, and only when it is non-empty.
                b.header("Cookie", cookies);
            }
            for (Map.Entry<String, String> h : session.getHeaders().entrySet()) {
                String name = h.getKey();
                String lower = name.toLowerCase(Locale.ROOT);
                // Only the authorization header, x-mid, ig-u-* headers and x-ig-www-claim are sent
                // back, matched ignoring case; an authorization key in any case is sent as
                // "Authorization".
                if (lower.equals("authorization") || lower.equals("x-mid") || lower.startsWith("ig-u-")
                        || lower.equals("x-ig-www-claim")) {
                    b.header(lower.equals("authorization") ? "Authorization" : name, h.getValue());
                }
            }
            if (session.getCrsfToken() != null) {
                b.header("X-CSRFToken", session.getCrsfToken());
            }
            Response response = chain.proceed(b.build());
            // Cookies are parsed against the original request URL, so domain and path rules apply
            // to it.
            List<Cookie> set = Cookie.parseAll(url, response.headers());
            if (!set.isEmpty()) {
                // Merged before the response is handed on, so the next request already carries
                // them.
                session.mergeCookies(set);
            }
            return response;
        }
    }

    /**
     * An Instagram session: credentials, device ids, cookies, csrf token and ig-set-* headers.
     * AccountSession extends it; toJson() round-trips through AccountSession.fromJson.
     */
    public static class AuthPrint implements Serializable {
        private String username;
        private String password;
        /**
         * Holds the csrf token; mergeCookies refreshes it from the csrftoken cookie.
         */
        private String token;
        private String cookies;
        private String phoneId;
        private String guid;
        private String deviceId;
        private String adid;
        private String facebookToken;
        private String waterfall;
        private long userId;
        private long loginTs;
        private Device device;
        /**
         * Holds the ig-set-* response headers without their prefix, as setHeaders stores them;
         * null until the first set.
         */
        private Map<String, String> headers;
        private boolean suspended;

        public AuthPrint(String username, String password) {
            this.username = username;
            this.password = password;
            // Random device ids are made here, so the first request already has them.
            ensureIds();
        }

        public AuthPrint(String username, String password, String token, String cookies, String phoneId, String guid,
                         String deviceId, String adid, String facebookToken, String waterfallid, long userId,
                         long loginTs, long lastLoginTs, String rankToken, Device device) {
            this.username = username;
            this.password = password;
            this.token = token;
            this.cookies = cookies;
            this.phoneId = phoneId;
            this.guid = guid;
            this.deviceId = deviceId;
            this.adid = adid;
            this.facebookToken = facebookToken;
            this.waterfall = waterfallid;
            this.userId = userId;
            this.loginTs = loginTs;
            this.device = device;
            ensureIds();
        }

        /** Fills the device ids a new session lacks. */
        synchronized void ensureIds() {
            // Each id is generated only when it is null, so existing ids are never replaced.
            if (guid == null) guid = UUID.randomUUID().toString();
            if (phoneId == null) phoneId = UUID.randomUUID().toString();
            if (adid == null) adid = UUID.randomUUID().toString();
            if (waterfall == null) waterfall = UUID.randomUUID().toString();
            if (deviceId == null) {
                // A device id is "android-" followed by 16 hex digits taken from a random UUID.
                deviceId = "android-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            }
        }

        /** The session stored by persist(), or null. */
        public static AuthPrint loadPersisted() {
            try {
                // Returns null when there is no app context, nothing was stored, or parsing fails,
                // so callers fall back to a new session.
                Context context = App.getContext();
                if (context == null) {
                    return null;
                }
                String json = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_SESSION_KEY, null);
                return json == null ? null : SimpleJsonDeserializer.getInstance().parse(json, AuthPrint.class);
            } catch (RuntimeException e) {
                logger.warn("no stored session: " + e);
                return null;
            }
        }

        public synchronized String toJson() {
            return SimpleJsonDeserializer.getInstance().toJsonString(this);
        }

        /** Keeps toJson() under "session" in the app's default preferences. */
        public void persist() {
            try {
                Context context = App.getContext();
                if (context != null) {
                    // SharedPreferences.apply writes asynchronously, so the write may not be on
                    // disk when this returns.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(PREFS_SESSION_KEY, toJson()).apply();
                }
            } catch (RuntimeException e) {
                // Failures are logged and swallowed, so a failed save does not interrupt a
                // sign-in.
                logger.warn("session not persisted: " + e);
            }
        }

        /** Keeps a response's ig-set-* headers (without the prefix); an empty value removes one. */
        public synchronized void setHeaders(Map<String, String> newHeaders) {
            if (newHeaders == null || newHeaders.isEmpty()) {
                return;
            }
            if (headers == null) {
                headers = new LinkedHashMap<>();
            }
            for (Map.Entry<String, String> e : newHeaders.entrySet()) {
                if (e.getKey() == null) {
                    continue;
                }
                // An empty value removes the header; for example, an empty authorization clears
                // the stored sign-in header.
                if (e.getValue() == null || e.getValue().isEmpty()) {
                    headers.remove(e.getKey());
                } else {
                    headers.put(e.getKey(), e.getValue());
                }
            }
        }

        public synchronized Map<String, String> getHeaders() {
            // Returns a copy, so the interceptor's loop is not disturbed by a concurrent
            // setHeaders.
            return headers == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(headers);
        }

        synchronized void mergeCookies(List<Cookie> set) {
            // Works on a parsed copy and joins it again; LinkedHashMap keeps a replaced cookie in
            // its original place.
            Map<String, String> map = CookieUtils.parse(cookies);
            long now = System.currentTimeMillis();
            for (Cookie c : set) {
                // A cookie whose expiry has passed, or whose value is empty or "\"\"", removes the
                // stored cookie of that name.
                if (c.expiresAt() < now || c.value().isEmpty() || c.value().equals("\"\"")) {
                    map.remove(c.name());
                } else {
                    map.put(c.name(), c.value());
                    if (c.name().equals("csrftoken")) {
                        // Keeps the csrf token in step with the cookie.
                        token = c.value();
                    } else if (c.name().equals("ds_user_id") && userId <= 0) {
                        try {
                            userId = Long.parseLong(c.value());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            cookies = CookieUtils.join(map);
        }

        /** Whether the session holds a sign-in (sessionid cookie or authorization header). */
        public synchronized boolean hasLoginCookie() {
            return CookieUtils.get(cookies, "sessionid") != null
                    || (headers != null && headers.containsKey("authorization") && headers.get("authorization").length() > 7);
        }

        synchronized void dropLogin() {
            Map<String, String> map = CookieUtils.parse(cookies);
            map.remove("sessionid");
            cookies = CookieUtils.join(map);
            if (headers != null) {
                headers.remove("authorization");
                // Both spellings are removed, since setHeaders stores keys as given.
                headers.remove("Authorization");
            }
        }

        synchronized void reset() {
            // Credentials, device ids and the device stay, so the same device can sign in again.
            cookies = null;
            token = null;
            headers = null;
            userId = 0;
            loginTs = 0;
            suspended = false;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        /** The csrf token (cookie csrftoken). */
        public synchronized String getCrsfToken() {
            return token;
        }

        /** The cookies as a Cookie header value ("a=1; b=2"). */
        public synchronized String getCookies() {
            return cookies;
        }

        public String getPhoneId() {
            return phoneId;
        }

        public String getGuid() {
            return guid;
        }

        /** The device uuid (_uuid of signed requests): the same as getGuid(). */
        public String getUuid() {
            return guid;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getAdid() {
            return adid;
        }

        public String getFacebookToken() {
            return facebookToken;
        }

        public void setFacebookToken(String facebookToken) {
            this.facebookToken = facebookToken;
        }

        public String getWaterfall() {
            return waterfall;
        }

        public void setWaterfall(String waterfall) {
            this.waterfall = waterfall;
        }

        public synchronized long getUserId() {
            return userId;
        }

        public synchronized void setUserId(long userId) {
            this.userId = userId;
        }

        public long getLoginTs() {
            return loginTs;
        }

        public void setLoginTs(long loginTs) {
            this.loginTs = loginTs;
        }

        public Device getDevice() {
            return device;
        }

        public void setDevice(Device device) {
            this.device = device;
        }

        /** Whether Instagram refused this session (a challenge is pending, or it was blocked). */
        public synchronized boolean isSuspended() {
            return suspended;
        }

        public synchronized void setSuspended(boolean suspended) {
            this.suspended = suspended;
        }

        /** Whether the stored cookies can sign in again without the password. */
        public synchronized boolean isTapLoginReady() {
            // Basis of isLoggedIn: a suspended session counts as not ready even with cookies
            // present.
            return userId > 0 && hasLoginCookie() && !suspended;
        }

        /** Same account: same username (ignoring case) and no two different user ids. */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AuthPrint)) {
                return false;
            }
            AuthPrint other = (AuthPrint) o;
            String a = username == null ? "" : username.toLowerCase(Locale.ROOT);
            String b = other.username == null ? "" : other.username.toLowerCase(Locale.ROOT);
            long ua = getUserId();
            long ub = other.getUserId();
            // An unknown id (0 or less) on either side matches any id, so a session that is not
            // yet signed in equals a signed-in one with the same name.
            return a.equals(b) && (ua <= 0 || ub <= 0 || ua == ub);
        }

        @Override
        public int hashCode() {
            // Uses only the lowercased name, so sessions that are equal always share a hash.
            return username == null ? 0 : username.toLowerCase(Locale.ROOT).hashCode();
        }

        @Override
        public String toString() {
            return username == null || username.isEmpty() ? "user:" + userId : username;
        }
    }
}
