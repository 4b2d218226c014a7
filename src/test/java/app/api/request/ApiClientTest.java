/*
 * Robolectric tests that run ApiClient against InstagramStandIn, which is started once before the
 * class and stopped after it. They cover sign-in and reuse of a saved session, how error bodies
 * and status codes map to InstagramException subclasses, the retry path after a server error, the
 * end of paging when a page holds only known items, and uploads that go on from the offset the
 * server reports. signIn is public so ShareVideoTest can sign in as the same host account.
 */
package app.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.gson.reflect.TypeToken;
import com.ralnovik.instagramapi.gson.SimpleJsonDeserializer;
import com.ralnovik.instagramapi.services.exception.Instagram2FARequiredException;
import com.ralnovik.instagramapi.services.exception.InstagramApiRejectedException;
import com.ralnovik.instagramapi.services.exception.InstagramBadRequestException;
import com.ralnovik.instagramapi.services.exception.InstagramBrowserOnlyChallengeException;
import com.ralnovik.instagramapi.services.exception.InstagramChallengeException.ChallengeType;
import com.ralnovik.instagramapi.services.exception.InstagramException;
import com.ralnovik.instagramapi.services.exception.InstagramIPBlockException;
import com.ralnovik.instagramapi.services.exception.InstagramIdentityVerificationException;
import com.ralnovik.instagramapi.services.exception.InstagramInvalidUsernameException;
import com.ralnovik.instagramapi.services.exception.InstagramLoginRequiredException;
import com.ralnovik.instagramapi.services.exception.InstagramMediaCommentsDisabledException;
import com.ralnovik.instagramapi.services.exception.InstagramNotFoundException;
import com.ralnovik.instagramapi.services.exception.InstagramSentryBlockException;
import com.ralnovik.instagramapi.services.exception.InstagramServerErrorException;
import com.ralnovik.instagramapi.services.exception.InstagramTooManyRequestsException;
import com.ralnovik.instagramapi.services.exception.InstagramWrongChallengeException;
import com.ralnovik.instagramapi.services.exception.InstagramWrongPasswordException;
import com.ralnovik.instagramapi.services.exception.WeirdFacebookLoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.api.callback.UploadCallback;
import app.api.client.model.ApiUser;
import app.api.model.BlockedEntry;
import app.api.model.FeedResponse;
import app.api.model.UploadResult;
import app.api.model.upload.MediaUpload;
import app.api.model.upload.MediaUpload.ShareTarget;
import app.api.model.upload.MediaUpload.UploadRequestBuilder.MediaKind;
import app.stub.InstagramStandIn;

/** ApiClient against the stand-in Instagram (stubs/app/stub; JVM flags and keystore: see README). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientTest {
    /**
     * The host account every sign-in here uses; the login test expects its user id to be 1001.
     */
    private static final String HOST_USERNAME = "giveaway.host";
    private static final String PASSWORD = "correct-horse";
    /**
     * Fetching this post's likers ends in a server error, which drives the retry test; the _1001
     * suffix is the host's user id, the same form ShareVideoTest checks on timeline ids.
     */
    private static final String UNAVAILABLE_POST = "3034000000000000104_1001";

    @BeforeClass
    public static void startStandIn() throws Exception {
        InstagramStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        InstagramStandIn.stop();
    }

    public static ApiClient signIn() {
        // Same credentials as the login test, but with no progress callback.
        return ApiClient.login(RequestConfig.create(new ApiClient.AuthPrint(HOST_USERNAME, PASSWORD), null), null, true);
    }

    @Test
    public void loginKeepsTheSessionAndAnUnknownUserIsMapped() {
        AtomicInteger progress = new AtomicInteger();
        ApiClient.AuthPrint auth = new ApiClient.AuthPrint(HOST_USERNAME, PASSWORD);
        // progress::incrementAndGet counts the callback's calls, and a plain password sign-in is
        // expected to make exactly one.
        ApiClient api = ApiClient.login(RequestConfig.create(auth, null), progress::incrementAndGet, true);
        assertEquals(1001, api.getAuth().getUserId());
        assertTrue(api.isLoggedIn());
        assertEquals(1, progress.get());
        // Login must leave the session cookie and the bearer authorization header on the AuthPrint
        // itself, since that object is what the JSON copy below carries.
        assertTrue(auth.getCookies().contains("sessionid="));
        assertTrue(auth.getHeaders().get("authorization").startsWith("Bearer IGT:2:"));
        assertTrue(api.getOwnProfile().getMediaCount() >= 7);

        // The session survives its JSON (as ChallengeDialog passes it) and signs in without the password.
        ApiClient.AuthPrint copy = SimpleJsonDeserializer.getInstance().parse(auth.toJson(), ApiClient.AuthPrint.class);
        // With the password cleared, only the saved cookies and headers can sign in, so success
        // shows the session was reused.
        copy.setPassword(null);
        assertTrue(ApiClient.login(RequestConfig.create(copy, null), null, true).isLoggedIn());

        try {
            // An unknown username must come out as InstagramInvalidUsernameException; any other
            // exception escapes and fails the test.
            ApiClient.login(RequestConfig.create(new ApiClient.AuthPrint("nobody.here", "x"), null), null, true);
            fail("unknown user signed in");
        } catch (InstagramInvalidUsernameException expected) {
        }
    }

    @Test
    public void errorBodiesMapToTheExceptionsTheCallersCatch() {
        // Each case pairs a status code with a body; several bodies have no error_type, so for
        // those the class has to follow from the message, other fields or the code alone.
        assertMaps(InstagramWrongPasswordException.class, 400, "{\"message\":\"The password you entered is incorrect.\",\"status\":\"fail\",\"error_type\":\"bad_password\"}");
        assertMaps(InstagramInvalidUsernameException.class, 400, "{\"message\":\"No such user\",\"status\":\"fail\",\"error_type\":\"invalid_user\"}");
        assertMaps(InstagramSentryBlockException.class, 400, "{\"message\":\"Sorry, there was a problem\",\"status\":\"fail\",\"error_type\":\"sentry_block\"}");
        assertMaps(InstagramIPBlockException.class, 400, "{\"message\":\"blocked\",\"status\":\"fail\",\"error_type\":\"ip_block\"}");
        assertMaps(Instagram2FARequiredException.class, 400, "{\"message\":\"\",\"two_factor_required\":true,\"two_factor_info\":{\"two_factor_identifier\":\"id1\",\"sms_two_factor_on\":true},\"status\":\"fail\",\"error_type\":\"two_factor_required\"}");
        assertMaps(InstagramWrongChallengeException.class, 400, "{\"message\":\"Please check the code\",\"status\":\"fail\",\"error_type\":\"invalid_security_code\"}");
        assertMaps(InstagramLoginRequiredException.class, 403, "{\"message\":\"login_required\",\"logout_reason\":2,\"status\":\"fail\"}");
        assertMaps(InstagramApiRejectedException.class, 400, "{\"message\":\"feedback_required\",\"spam\":true,\"status\":\"fail\"}");
        assertMaps(InstagramMediaCommentsDisabledException.class, 400, "{\"message\":\"Comments on this post have been limited\",\"status\":\"fail\",\"error_type\":\"comments_disabled\"}");
        assertMaps(InstagramNotFoundException.class, 404, "{\"message\":\"Media not found or unavailable\",\"status\":\"fail\"}");
        assertMaps(InstagramTooManyRequestsException.class, 429, "{\"message\":\"Please wait a few minutes before you try again.\",\"status\":\"fail\"}");
        // A body that is not JSON at all, with code 500, must still map to the server-error class
        // instead of failing to parse.
        assertMaps(InstagramServerErrorException.class, 500, "force executor to re-send request");
        assertMaps(WeirdFacebookLoginException.class, 400, "{\"message\":\"?\",\"status\":\"fail\",\"error_type\":\"fb_login_error\"}");
        // A 400 whose body has no error_type or other marker must end in the general bad-request
        // class.
        assertMaps(InstagramBadRequestException.class, 400, "{\"message\":\"Invalid parameters\",\"status\":\"fail\"}");

        // From the api_path /challenge/7/abc/ the id must come out as 7/abc, the part between the
        // prefix and the trailing slash.
        InstagramIdentityVerificationException identity = (InstagramIdentityVerificationException) InstagramException.fromResponse(
                "{\"message\":\"challenge_required\",\"challenge\":{\"api_path\":\"/challenge/7/abc/\"},\"error_type\":\"checkpoint_challenge_required\"}",
                400, "accounts/login/", null);
        assertEquals("7/abc", identity.getChallengeId());
        assertEquals(ChallengeType.VERIFY_IDENTITY, identity.getChallengeType());
        // A challenge given only as a web URL must become the browser-only kind and keep the whole
        // URL.
        InstagramBrowserOnlyChallengeException browser = InstagramBrowserOnlyChallengeException.create(
                "{\"message\":\"challenge_required\",\"challenge\":{\"url\":\"https://www.instagram.com/challenge/7/abc/\"}}", 400, null);
        assertEquals(ChallengeType.BROWSER_ONLY, browser.getChallengeType());
        assertEquals("https://www.instagram.com/challenge/7/abc/", browser.getChallengeUrl());
    }

    private static void assertMaps(Class<? extends InstagramException> expected, int code, String body) {
        InstagramException e = InstagramException.fromResponse(body, code, "some/path/", null);
        // The body doubles as the assertion message, so a failure shows which case broke.
        assertEquals(body, expected, e.getClass());
    }

    @Test
    public void serverErrorGoesThroughTheRetryAndEndsInTheDefaultResult() throws Exception {
        ApiClient api = signIn();
        // executeWithRetry sleeps 15-25 s after a failed try; interrupting that sleep ends it at once.
        final Thread caller = Thread.currentThread();
        final AtomicBoolean interrupted = new AtomicBoolean();
        // Polls the test thread every 20 ms for up to 60 s and interrupts it only while it is in a
        // timed wait inside executeWithRetry, so a timed wait anywhere else in the call is left
        // alone.
        Thread waker = new Thread(() -> {
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted()) {
                if (caller.getState() == Thread.State.TIMED_WAITING && sleepingInRetry(caller)) {
                    interrupted.set(true);
                    caller.interrupt();
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // The finally below interrupts this thread once the call returns, which ends
                    // the watcher.
                    return;
                }
            }
        });
        waker.start();
        long start = System.currentTimeMillis();
        Collection<ApiUser> likers;
        try {
            // The likers call is expected to give up after the interrupted wait and return an
            // empty collection instead of throwing.
            likers = api.getLikers(UNAVAILABLE_POST);
        } finally {
            // The watcher is stopped and joined before the assertions, so it can no longer
            // interrupt this thread.
            waker.interrupt();
            waker.join();
            // Clears any interrupt the watcher left, which would otherwise make the next sleep or
            // join on this thread throw.
            Thread.interrupted();
        }
        assertTrue("the retry never slept", interrupted.get());
        assertTrue(likers.isEmpty());
        // Under 14 s shows that the 15 to 25 s wait was cut short rather than served in full.
        assertTrue(System.currentTimeMillis() - start < 14000);
    }

    private static boolean sleepingInRetry(Thread t) {
        for (StackTraceElement e : t.getStackTrace()) {
            // Matched by class and method name, so renaming executeWithRetry or moving it out of
            // ApiRequestBase makes the test fail with "the retry never slept".
            if (e.getClassName().equals(ApiRequestBase.class.getName()) && e.getMethodName().equals("executeWithRetry")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fetchAllPagesStopsOnAPageOfRepeats() {
        // A client whose second page repeats the first: paging ends after that page.
        final AtomicInteger calls = new AtomicInteger();
        // Overrides only fetchBlockList, so paging needs no network; each call returns the same
        // two users with a new next_max_id, so the cursor alone would never end the paging.
        ApiClient repeating = new ApiClient(new ApiClient.AuthPrint(HOST_USERNAME, PASSWORD)) {
            @Override
            public FeedResponse<BlockedEntry> fetchBlockList(String maxId) {
                calls.incrementAndGet();
                return page("[{\"user_id\":1},{\"user_id\":2}]", "next-" + calls.get());
            }
        };
        // The first page adds users 1 and 2 and the second adds nothing new, so paging stops after
        // exactly two calls even though a next cursor is still given.
        Set<?> all = ApiRequestBase.fetchAllPages(1L, ApiRequestBase.ListType.BLOCK_LIST, 100, null, repeating);
        assertEquals(2, all.size());
        assertEquals(2, calls.get());
    }

    @SuppressWarnings("unchecked")
    private static FeedResponse<BlockedEntry> page(String items, String next) {
        // Builds the JSON of one block-list page; next_max_id is left out when next is null.
        String json = "{\"blocked_list\":" + items + (next == null ? "" : ",\"next_max_id\":\"" + next + "\"") + ",\"status\":\"ok\"}";
        // Parsed with the response Gson so the page is built the same way as parsed responses; the
        // cast is unchecked because the generic type is made at run time.
        return (FeedResponse<BlockedEntry>) SimpleJsonDeserializer.getResponseGson().fromJson(json,
                TypeToken.getParameterized(FeedResponse.class, BlockedEntry.class).getType());
    }

    @Test
    public void uploadsGoOnFromTheOffsetTheServerHolds() throws Exception {
        ApiClient api = signIn();
        File dir = Files.createTempDirectory("upload").toFile();
        File large = new File(dir, "large.mp4");
        File video = new File(dir, "video.mp4");
        // 4194304 + 1000 bytes needs exactly two chunks: a full 4 MiB one from offset 0 and the
        // last 1000 bytes from 4194304.
        Files.write(large.toPath(), new byte[4194304 + 1000]);
        Files.write(video.toPath(), new byte[40000]);
        MediaUpload media = MediaUpload.builder(MediaKind.VIDEO, ShareTarget.TIMELINE).width(720).height(896).build();
        List<Long> offsets = new ArrayList<>();
        UploadCallback<UploadResult, Exception> callback = new UploadCallback<UploadResult, Exception>() {
            @Override
            public void onBytesSent(long offset) {
                // Each entry is the offset a send goes on from, which the final assertion compares
                // in order.
                offsets.add(offset);
            }

            @Override
            public void onError(Exception error) {
                // Any upload error fails the test at once.
                fail(error.toString());
            }

            @Override
            public void onUploadFinished(UploadResult result) {
            }
        };
        // Over one 4 MiB chunk: the second chunk goes on from the first's end.
        api.uploadChunkedMedia(large, media, 510000000001L, null, callback);
        // Sent again under the same upload id, the server holds the whole file and reports its end.
        api.uploadSingleSegmentMedia(video, media, 510000000002L, null, callback);
        // Same upload id as the line before, so the server already holds all 40000 bytes; the
        // upload must go on from 40000 and not start again at 0.
        api.uploadSingleSegmentMedia(video, media, 510000000002L, null, callback);
        // Chunked upload gives 0 then 4194304, the first single upload 0, and the repeat 40000.
        assertEquals(Arrays.asList(0L, 4194304L, 0L, 40000L), offsets);
    }
}
