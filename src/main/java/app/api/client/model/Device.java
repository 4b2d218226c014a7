/*
 * Describes the Android device the client presents and builds the user-agent string from it. The
 * public constructor replaces a null or empty manufacturer or model with "unknown". The private
 * no-arg constructor supplies fixed defaults and is what getDefault returns. dpi and resolution
 * are fixed field values with no setter.
 */
package app.api.client.model;

import java.io.Serializable;
import java.util.Locale;

/** The phone the client says it is: goes into the Instagram user agent. */
public class Device implements Serializable {
    private static final String APP_VERSION = "269.0.0.18.75";
    private static final String APP_VERSION_CODE = "314665256";

    private String manufacturer;
    private String model;
    private int androidVersion;
    private String dpi = "420dpi";
    private String resolution = "1080x2340";

    private Device() {
        this("samsung", "SM-G991B", 30);
    }

    public Device(String manufacturer, String model, int androidVersion) {
        this.manufacturer = manufacturer == null || manufacturer.isEmpty() ? "unknown" : manufacturer;
        this.model = model == null || model.isEmpty() ? "unknown" : model;
        this.androidVersion = androidVersion;
    }

    public static Device getDefault() {
        return new Device();
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public int getAndroidVersion() {
        return androidVersion;
    }

    /** Android release number for an SDK level (30 -> "11"). */
    private static String release(int sdk) {
        // From SDK 29 on, the release is the level minus 19, so 29 gives "10" and 33 gives "14";
        // every level below 23 maps to "5.1".
        if (sdk >= 29) {
            return String.valueOf(sdk - 19);
        }
        switch (sdk) {
            case 28: return "9";
            case 27: return "8.1.0";
            case 26: return "8.0.0";
            case 25: return "7.1.1";
            case 24: return "7.0";
            case 23: return "6.0";
            default: return "5.1";
        }
    }

    /** The user agent Instagram's Android app sends from this device. */
    public String getUserAgent() {
        // Semicolons separate the agent's fields, so they are stripped from manufacturer and
        // model; the cleaned model fills three slots in a row.
        String m = model.replace(";", "");
        return String.format(Locale.US, "Instagram %s Android (%d/%s; %s; %s; %s; %s; %s; %s; en_US; %s)",
                APP_VERSION, androidVersion, release(androidVersion), dpi, resolution,
                manufacturer.replace(";", ""), m, m, m, APP_VERSION_CODE);
    }
}
