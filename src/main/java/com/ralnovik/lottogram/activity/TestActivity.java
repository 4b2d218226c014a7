package com.ralnovik.lottogram.activity;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Shows the device's media codecs, as logged when no video encoder fits.
 */
public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getCodecSummary());
        setContentView(text);
    }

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
