package com.ralnovik.lottogram.activity;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Arrays;

/**
 * The device's media codecs, as logged when no video encoder fits.
 */
public class CodecSummary {

    /**
     * One line a codec: name, encoder or decoder, and its types.
     */
    public static String getCodecSummary() {
        StringBuilder summary = new StringBuilder();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            summary.append(info.getName()).append(info.isEncoder() ? " encoder " : " decoder ")
                    .append(Arrays.toString(info.getSupportedTypes())).append('\n');
        }
        return summary.toString();
    }
}
