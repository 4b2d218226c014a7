/*
 * Renders request bodies as text for logging. Form fields are joined as name=value pairs and any
 * other body gives an empty string. JSON password values are masked unless secrets are requested,
 * and the output is cut to 2000 characters plus "...".
 */
package app.api.http.util;

import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Request bodies as text for the log. */
public final class RequestFormatter {
    private static final int MAX = 2000;
    /**
     * Captures a quoted key ending in "password" together with its colon, so the replacement keeps
     * them and swaps only the string value for ***.
     */
    private static final Pattern JSON_SECRET = Pattern.compile("(\"[a-z_]*password\"\\s*:\\s*\")[^\"]*\"");

    private RequestFormatter() {
    }

    public static boolean hasBody(Request request) {
        return request != null && request.body() != null;
    }

    /**
     * A form body as "name=value&..." (decoded); other bodies as "". Unless showSecrets, password
     * values inside signed_body are masked.
     */
    public static String formatParams(RequestBody body, boolean showSecrets) {
        if (!(body instanceof FormBody)) {
            return "";
        }
        FormBody form = (FormBody) body;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (i > 0) {
                sb.append('&');
            }
            // Values are appended as FormBody decodes them, not percent-encoded.
            sb.append(form.name(i)).append('=').append(form.value(i));
        }
        return finish(sb.toString(), showSecrets);
    }

    private static String finish(String s, boolean showSecrets) {
        if (!showSecrets) {
            s = JSON_SECRET.matcher(s).replaceAll("$1***\"");
        }
        return s.length() > MAX ? s.substring(0, MAX) + "..." : s;
    }
}
