/*
 * Robolectric test of the video share path: a LottogramService encodes cached JPEG frames through
 * a shadow H.264 encoder, and a StoryTimelineUploader subclass records each finished upload while
 * its listener collects progress values and the outcome. setUp builds the service, registers the
 * two sound resources with the shadow extractor and writes 40 frames of rising grey into a cache
 * folder. Each test installs its own encoder, calls share and then runs the main looper until
 * exactly one outcome arrives. The cases are a full story and timeline upload, an encoder that
 * throws, and a story thumbnail that cannot be written.
 */
package app.media;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel41;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.app.App;
import com.ralnovik.lottogram.domain.Comment;
import com.ralnovik.lottogram.service.LottogramService;
import com.squareup.picasso.PicassoProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;

import app.api.model.UploadResult;
import app.api.request.ApiClient;
import app.api.request.ApiClientTest;
import app.stub.InstagramStandIn;

/** The Share button's path, encodeVideo -> VideoEncoder -> StoryTimelineUploader -> uploads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareVideoTest {
    /**
     * Filled by onProgress; the first test checks how many values it gets and how they rise.
     */
    private final List<Float> progress = new ArrayList<>();
    /**
     * Receives the result or the exception; awaitOutcome requires exactly one entry.
     */
    private final List<Object> outcome = new ArrayList<>();
    private final List<UploadResult> uploads = Collections.synchronizedList(new ArrayList<>());
    private Context service;
    private File frames;

    @BeforeClass
    public static void startStandIn() throws Exception {
        InstagramStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        InstagramStandIn.stop();
    }

    /** The device's extractor gets the sounds' audio tracks; the cache gets the frames WinnerDialog records. */
    @Before
    public void setUp() throws Exception {
        // Built before share, which reaches it through LottogramService.getInstance(); its context
        // also supplies the cache folder and resources.
        service = Robolectric.buildService(LottogramService.class).create().get();
        Robolectric.setupContentProvider(PicassoProvider.class);
        giveSounds(service);
        frames = new File(service.getCacheDir(), "3034000000000000101");
        frames.mkdirs();
        // One 100x140 bitmap serves all 40 frames, each erased to grey level 20 + 5*i, so 20 for
        // the first and 215 for the last.
        Bitmap frame = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            frame.eraseColor(Color.rgb(20 + 5 * i, 20 + 5 * i, 20 + 5 * i));
            // The first 30 names start with a and the last 10 with b, and the number grows by 60
            // per frame, so name order matches the order the frames were made, which the first
            // test checks at the encoder.
            try (FileOutputStream out = new FileOutputStream(new File(frames, (i < 30 ? "a" : "b") + (1765000000000L + 60 * i) + ".jpg"))) {
                frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        }
    }

    /** The device's extractor gets the sounds' audio tracks. */
    public static void giveSounds(Context context) throws Exception {
        // Robolectric keys a descriptor by its identity: key the sounds by their offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "res.apk@" + offset);
        // Each sound's bytes are registered as a mono 22050 Hz AAC track under the key its
        // descriptor maps to, so the extractor finds an audio track for both.
        for (int sound : new int[]{R.raw.drums, R.raw.tadam}) {
            try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(sound)) {
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1), afd.createInputStream().readAllBytes());
            }
        }
    }

    /** What the device's encoder makes of a frame: output that fits its buffer. */
    public static final ShadowMediaCodec.CodecConfig.Codec DEFLATE = (in, out) -> {
        // A BEST_SPEED deflate shrinks the raw frame enough to fit the 1 << 16 byte output size
        // given in addEncoder.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(in);
        deflater.finish();
        deflater.deflate(out);
        // end frees the deflater's native memory; a new one is made for every frame.
        deflater.end();
    };

    /** An H.264 encoder taking NV12 up to level 4.1, as a device lists it. */
    public static void addEncoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = AVCProfileHigh;
        level.level = AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.device.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920))
                        .setColorFormats(new int[]{COLOR_FormatYUV420SemiPlanar})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}).build()).build());
        // Input buffers hold one 720x1280 NV12 frame, 720*1280*3/2 = 1382400 bytes; the first test
        // uses that size to pick out story frames.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(720 * 1280 * 3 / 2, 1 << 16, codec));
    }

    /** What WinnerDialog.shareTicket does with 720-wide frames of a 100x140 screen. */
    private boolean share(ApiClient api) {
        // The winning comment, parsed from compact JSON; its username is passed to encodeVideo.
        Comment winner = Comment.fromJson("{\"i\":\"9\",\"ui\":2003,\"u\":\"carla_s\",\"t\":\"Fingers crossed\"}");
        StoryTimelineUploader uploader = new StoryTimelineUploader(service, winner, frames.getPath(), new StoryTimelineUploader.Listener() {
            @Override
            public void onProgress(float value) {
                progress.add(value);
            }

            @Override
            public void onShareStarted() {
            }

            @Override
            public void onEncodeFinished() {
            }

            @Override
            public void onFailure(Exception exception) {
                outcome.add(exception);
            }

            @Override
            public void onUploadSuccess(UploadResult result) {
                outcome.add(result);
            }
        }, api, frames.list().length) {
            // Records each finished upload, story first, before the normal handling runs.
            @Override
            public void onUploadFinished(UploadResult result) {
                uploads.add(result);
                super.onUploadFinished(result);
            }
        };
        // A height of 720*140/100 = 1008 keeps the 100x140 screen's ratio at 720 wide; the
        // returned flag is what each test asserts before waiting.
        return LottogramService.getInstance().encodeVideo(winner.getUsername(), frames, 720, 720 * 140 / 100, uploader);
    }

    private Object awaitOutcome() throws InterruptedException {
        // Runs the main looper every 20 ms so posted callbacks are delivered, failing after 60 s
        // with no outcome.
        for (long end = System.currentTimeMillis() + 60000; outcome.isEmpty(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A short pause and one more idle let any second callback arrive, so the size check below
        // can catch it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle(); // and nothing more comes
        assertEquals(outcome.toString(), 1, outcome.size());
        return outcome.get(0);
    }

    @Test
    public void uploadsTheStoryAndTheTimelineVideo() throws Exception {
        List<Integer> storyLuma = Collections.synchronizedList(new ArrayList<>());
        addEncoder((in, out) -> { // notes a story frame's luma inside the recorded frame, then deflates it
            // Only inputs of exactly one 720x1280 NV12 frame are sampled; other sizes, such as the
            // 720x1008 timeline frames, are just deflated.
            if (in.remaining() == 720 * 1280 * 3 / 2) {
                // Reads the luma byte at row 200, column 50; & 0xff turns it into 0 to 255.
                storyLuma.add(in.get(in.position() + 200 * 720 + 50) & 0xff);
            }
            DEFLATE.process(in, out);
        });
        ApiClient api = ApiClientTest.signIn();
        assertTrue(share(api));

        UploadResult timeline = (UploadResult) awaitOutcome();
        // The timeline id is the media pk with the host user id 1001 appended, and it must be the
        // newest item among the host's media.
        assertEquals(timeline.getPk() + "_1001", timeline.getTimelineId());
        assertEquals(timeline.getTimelineId(), api.fetchUserMedia(1001L, null).getItems().get(0).getId());
        // Two uploads: first the story, which has no timeline id, then the timeline video.
        assertEquals(2, uploads.size());
        assertNull(uploads.get(0).getTimelineId()); // the story
        File movies = new File(((App) service.getApplicationContext()).getMoviesFolderPath());
        assertTrue(new File(movies, "timeline").length() > 0);
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type, so this shows the story was written
        // as MP4.
        assertEquals("ftyp", new String(Files.readAllBytes(new File(movies, "story").toPath()), 4, 4));
        // The frame folder must be gone once sharing is done.
        assertFalse(frames.exists());
        // Each of the 40 story frames must be brighter than the one before, following the grey
        // levels written in setUp.
        for (int i = 1; i < 40; i++) {
            assertTrue("frames in the order taken: " + storyLuma, storyLuma.get(i) > storyLuma.get(i - 1));
        }
        // Exactly 80 values at or below 50 are expected; the next line also needs the first below
        // the 80th and some value above 50.
        assertEquals(80, progress.stream().filter(p -> p <= 50).count());
        assertTrue(progress.toString(), progress.get(0) < progress.get(79) && Collections.max(progress) > 50);
    }

    @Test
    public void anEncoderFailureReachesOnFailure() throws Exception {
        addEncoder((in, out) -> {
            // Every frame throws, so the exception's message must reach onFailure unchanged.
            throw new IllegalStateException("encoder stopped");
        });
        // A null client is passed, and share must still return true before the failure arrives
        // through onFailure.
        assertTrue(share(null));
        assertEquals("encoder stopped", ((Exception) awaitOutcome()).getMessage());
    }

    @Test
    public void aStoryThumbnailThatCannotBeWrittenReachesOnFailure() throws Exception {
        addEncoder(DEFLATE);
        // A folder at story.jpg's path makes writing the thumbnail fail with
        // FileNotFoundException, which must arrive as the outcome.
        assertTrue(new File(service.getCacheDir(), "story.jpg").mkdirs()); // a folder holds its name
        assertTrue(share(ApiClientTest.signIn()));
        assertTrue(awaitOutcome() instanceof FileNotFoundException);
    }
}
