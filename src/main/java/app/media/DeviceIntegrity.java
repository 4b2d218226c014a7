package app.media;

import android.content.Context;
import android.os.Build;

import com.ralnovik.lottogram.app.App;

import app.api.client.model.Device;
import app.api.request.ApiClient;
import app.core.util.text.StringUtils;
import app.userdata.DatabasePaths;
import app.util.WakeLockFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * What the app tells about this device, and the few requests that leave the app for the user's
 * own accounts.
 */
public final class DeviceIntegrity {

    private DeviceIntegrity() {
    }

    /**
     * SHA-256 of the build fingerprint, model and brand, in hex.
     */
    public static String getSafetyHash() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return StringUtils.encode(digest.digest((Build.FINGERPRINT + "|" + Build.MODEL + "|" + Build.BRAND)
                    .getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            App.reportException(e);
            return "";
        }
    }

    public static Device getDeviceInfo(Context context) {
        return new Device(Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT);
    }

    /**
     * Records the request where the app's backend reads it; the backend mails each address.
     */
    public static void sendPromotionMails(ArrayList<String> emails, String username, String url) {
        Map<String, Object> request = new HashMap<>();
        request.put("emails", emails);
        request.put("url", url);
        request.put("ts", System.currentTimeMillis());
        App.getFirebaseDatabase().child(DatabasePaths.promotionPath.build(username)).setValue(request);
    }

    public static void openProfile(String username, Context context) {
        WakeLockFactory.openUrl("https://www.instagram.com/" + username + "/", context);
    }

    /**
     * Where the signed-in user's copy of a listed post is kept.
     */
    public static File getTimelineMedia(String mediaId, ApiClient api, Context context) {
        return new File(context.getCacheDir(), "timeline" + File.separator + api.getAuth().getUserId()
                + File.separator + mediaId + ".json");
    }
}
