/*
 * Encodes frames to a file in a fixed call order: findFormat or configureFormat builds the format,
 * create opens the encoder and muxer, start begins encoding, optional muxAudio calls queue audio,
 * queueFrame is called per frame, and signalStop finishes. Each queued frame pushes input and then
 * drain, which moves ready output into the muxer. drain and muxAudio share the pending audio
 * lists, the track numbers and the muxing flag, and both synchronize on the encoder to guard them.
 * The listener hears progress per frame and then either completion or an error.
 */
package app.media;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes bitmaps into an H.264 MP4 with the device's encoder, with audio samples copied in from
 * an extractor. The muxer starts once the encoder tells its output format, so audio handed in
 * before that waits in memory; the audio track is added then, when there is audio.
 */
public class VideoEncoder {
    /**
     * Wait per dequeue call: 10,000 us, or 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    private final File file;
    private final MediaFormat format;
    private final MediaCodec codec;
    private final MediaMuxer muxer;
    /**
     * Parallel with pendingInfos, sample i pairing with timing i; both fill only before the muxer
     * starts and empty when it does.
     */
    private final List<ByteBuffer> pendingSamples = new ArrayList<>();
    private final List<MediaCodec.BufferInfo> pendingInfos = new ArrayList<>();
    /**
     * Reused for every output buffer drain reads.
     */
    private final MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
    private Listener listener;
    private MediaFormat audioFormat;
    private boolean realtime;
    private long startNanos;
    /**
     * Stays -1 until the muxer starts, and stays -1 after that when no audio was pending at that
     * moment.
     */
    private int audioTrack = -1;
    private int videoTrack = -1;
    /**
     * Set in drain once the muxer starts; muxAudio reads it under the same lock to choose between
     * writing and holding a sample.
     */
    private boolean muxing;
    private boolean ended;
    /**
     * Frames queued so far; it gives the non-realtime timestamps and the end-of-stream timestamp.
     */
    private int frameCount;

    private VideoEncoder(String path, MediaFormat format, int orientation) throws IOException {
        this.file = new File(path);
        this.format = format;
        // The encoder is chosen by the format's MIME type.
        codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // MediaMuxer takes the orientation hint, in degrees, only before it starts, so it is set
        // here.
        muxer.setOrientationHint(orientation);
    }

    /**
     * The format of the first H.264 encoder that takes width x height in YUV420 semi-planar, or
     * null when none does.
     */
    public static MediaFormat findFormat(int width, int height, int bitRate, int frameRate, int iFrameInterval) {
        // REGULAR_CODECS lists the codecs usable for normal playback and recording.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    continue;
                }
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                boolean semiPlanar = false;
                // Only the semi-planar layout is accepted, because toSemiPlanar produces exactly
                // that input.
                for (int color : caps.colorFormats) {
                    semiPlanar |= color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                }
                // Missing video capabilities are taken as accepting any size.
                if (semiPlanar && (caps.getVideoCapabilities() == null
                        || caps.getVideoCapabilities().isSizeSupported(width, height))) {
                    return configureFormat(type, width, height, bitRate, frameRate, iFrameInterval,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                }
            }
        }
        return null;
    }

    public static MediaFormat configureFormat(String mime, int width, int height, int bitRate, int frameRate,
                                              int iFrameInterval, int colorFormat) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        return format;
    }

    public static VideoEncoder create(String path, MediaFormat format, int orientation) throws IOException {
        return new VideoEncoder(path, format, orientation);
    }

    /**
     * With realtime, frames are stamped with the time they arrive; otherwise one frame period
     * apart.
     */
    public void start(boolean realtime, MediaFormat audioFormat, Listener listener) {
        this.realtime = realtime;
        this.listener = listener;
        this.audioFormat = audioFormat;
        codec.start();
        // Realtime timestamps count from this moment.
        startNanos = System.nanoTime();
    }

    /**
     * Copies the extractor's samples from its position on, placed from startUs, until
     * durationUs has passed. Returns the time of the last sample copied. Call it before the
     * first frame: once the muxer runs, audio goes only to an audio track it already has.
     */
    public synchronized long muxAudio(MediaExtractor extractor, long startUs, long durationUs) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
        long first = -1;
        long end = startUs;
        int size;
        while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
            long sampleTime = extractor.getSampleTime();
            // The first sample's time is the base, so output times run from startUs whatever the
            // source's own offset is.
            if (first < 0) {
                first = sampleTime;
            }
            // Stops at the first sample more than durationUs after the first: with the first at
            // 2,000,000 and a duration of 1,000,000, a sample at 3,000,001 ends the loop.
            if (sampleTime - first > durationUs) {
                break;
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // With startUs 500,000, first 2,000,000 and a sample at 2,040,000, the sample is
            // placed at 540,000.
            end = startUs + sampleTime - first;
            // Only the key-frame flag is kept from the extractor's flags.
            info.set(0, size, end, extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
            // The sample is at the buffer's start whatever position the extractor leaves.
            ByteBuffer copy = ByteBuffer.wrap(Arrays.copyOf(buffer.array(), size));
            // Clearing lets the next read start at position 0 again.
            buffer.clear();
            // Once the muxer runs, samples go straight to the audio track; when it started without
            // one, they are not written.
            if (muxing) {
                if (audioTrack >= 0) {
                    muxer.writeSampleData(audioTrack, copy, info);
                }
            } else {
                pendingSamples.add(copy);
                pendingInfos.add(info);
            }
            extractor.advance();
        }
        // Returns startUs when no sample was read.
        return end;
    }

    public void queueFrame(Bitmap frame) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // A frame of another size is scaled to the encoder's size before conversion.
        byte[] yuv = toSemiPlanar(frame.getWidth() == width && frame.getHeight() == height ? frame
                : Bitmap.createScaledBitmap(frame, width, height, true), width, height);
        // Realtime uses microseconds since start(); otherwise frameCount / frameRate seconds, so
        // frame 45 at 30 fps gets 1,500,000 us.
        long pts = realtime ? (System.nanoTime() - startNanos) / 1000
                : frameCount * 1000000L / format.getInteger(MediaFormat.KEY_FRAME_RATE);
        queue(yuv, pts, 0);
        // The counter rises after queueing, so the first frame gets pts 0 and the listener sees
        // counts from 1.
        listener.onProgress(++frameCount);
    }

    /**
     * Ends the stream, writes out what the encoder still holds and closes the file.
     */
    public void signalStop() {
        try {
            // End-of-stream goes in as an empty input stamped one frame period after the last
            // frame.
            queue(new byte[0], frameCount * 1000000L / format.getInteger(MediaFormat.KEY_FRAME_RATE),
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Loops until the end-of-stream buffer comes out of the encoder; only then are the
            // codec and muxer stopped and released.
            while (!drain()) {
                Thread.yield();
            }
            codec.stop();
            codec.release();
            muxer.stop();
            muxer.release();
            listener.onComplete(new EncodeResult(file, format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT), frameCount));
        } catch (RuntimeException e) {
            listener.onEncodeError(e);
        }
    }

    private void queue(byte[] data, long pts, int flags) {
        int index;
        // While no input buffer is free, draining output lets the encoder free one.
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain();
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        input.put(data);
        codec.queueInputBuffer(index, 0, data.length, pts, flags);
        // Draining after every input keeps the encoder's output queue from filling up.
        drain();
    }

    /**
     * Moves encoded output to the muxer; true once the end of the stream came out (here or in an
     * earlier call).
     */
    private synchronized boolean drain() {
        int index;
        // Leaves when nothing is ready within the timeout or after end of stream; other negative
        // codes just go round again.
        while (!ended && (index = codec.dequeueOutputBuffer(outInfo, TIMEOUT_US)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Tracks can be added only before the muxer starts, so audio is added here beside
                // video, and only when audio is pending.
                videoTrack = muxer.addTrack(codec.getOutputFormat());
                audioTrack = pendingSamples.isEmpty() ? -1 : muxer.addTrack(audioFormat);
                muxer.start();
                muxing = true;
                // Held audio goes out in the order it was handed in.
                for (int i = 0; i < pendingSamples.size() && audioTrack >= 0; i++) {
                    muxer.writeSampleData(audioTrack, pendingSamples.get(i), pendingInfos.get(i));
                }
                pendingSamples.clear();
                pendingInfos.clear();
            } else if (index >= 0) {
                // Codec-config buffers are skipped because the track format already carries that
                // data; empty buffers, such as the end-of-stream one, are not written either.
                if ((outInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && outInfo.size > 0 && muxing) {
                    muxer.writeSampleData(videoTrack, codec.getOutputBuffer(index), outInfo);
                }
                codec.releaseOutputBuffer(index, false);
                // The flag comes from the buffer just released, so the loop ends on the
                // end-of-stream buffer.
                ended = (outInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
        return ended;
    }

    /**
     * NV12: the luma plane, then one interleaved U,V pair for each 2x2 block.
     */
    private static byte[] toSemiPlanar(Bitmap frame, int width, int height) {
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        // NV12 needs width*height luma bytes plus half that for chroma: 640x480 gives 307,200 +
        // 153,600 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 luma: adding 128 rounds and >> 8 divides by 256. White
                // (255,255,255) gives (220*255 + 128) >> 8 = 219, plus 16 = 235.
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block rather than averaged
                // over it.
                if (j % 2 == 0 && i % 2 == 0) {
                    // U is written first, then V, which is the NV12 order.
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /**
     * onProgress runs on whichever thread calls queueFrame; onComplete or onEncodeError runs on
     * the thread calling signalStop.
     */
    public interface Listener {
        void onProgress(int frame);

        void onEncodeError(Exception exception);

        void onComplete(EncodeResult result);
    }

    public static class EncodeResult {
        public final File file;
        public final int width;
        public final int height;
        public final int frameCount;

        EncodeResult(File file, int width, int height, int frameCount) {
            this.file = file;
            this.width = width;
            this.height = height;
            this.frameCount = frameCount;
        }

        public File getFile() {
            return file;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFrameCount() {
            return frameCount;
        }
    }
}
