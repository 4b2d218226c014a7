/*
 * Computes an HMAC-SHA256 of a message with one key fixed at class load, and returns the result as
 * a string produced by StringUtils.encode.
 */
package app.security;

import com.ralnovik.lottogram.app.App;

import app.core.util.text.StringUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.Charsets;

public class RequestSigner {
    private static final Mac mac;
    static {
        SecretKeySpec key = new SecretKeySpec(
                "HMAC_SECRET_PLACEHOLDER".getBytes(),
                "HmacSHA256");
        Mac local = null;
        try {
            local = Mac.getInstance("HmacSHA256");
            local.init(key);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            //unable to sign!
            App.reportException(e);
        }
        // Stays null when the algorithm or key is rejected; sign then fails, reports the error and
        // returns null.
        mac = local;
    }

    public static String sign(String message) {
        String value = null;
        try {
            // message.getBytes() uses the platform default charset, so the same text can sign
            // differently on platforms with different defaults.
            value = new String(StringUtils.encode(
                    mac.doFinal(message.getBytes())).getBytes(), Charsets.UTF_8);
        } catch (Exception e) {
            App.reportException(e);
        }
        return value;
    }
}
