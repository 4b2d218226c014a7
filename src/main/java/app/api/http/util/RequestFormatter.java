package app.api.http.util;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

/** Request bodies as text for the log. */
public final class RequestFormatter {
    private static final int MAX = 2000;
    private static final Pattern JSON_SECRET = Pattern.compile("(\"[a-z_]*password\"\\s*:\\s*\")[^\"]*\"");

    private RequestFormatter() {
    }

    public static boolean hasBody(Request request) {
        return request != null && request.body() != null;
    }

    /**
     * A form body as "name=value&..." (decoded, also inside signed_body), other text bodies as
     * they are, binary bodies as their size. Unless showSecrets, password values are masked.
     */
    public static String formatParams(RequestBody body, boolean showSecrets) {
        if (body == null) {
            return "";
        }
        try {
            if (body instanceof FormBody) {
                FormBody form = (FormBody) body;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < form.size(); i++) {
                    if (i > 0) {
                        sb.append('&');
                    }
                    sb.append(form.name(i)).append('=').append(form.value(i));
                }
                return finish(sb.toString(), showSecrets);
            }
            MediaType type = body.contentType();
            boolean form = type != null && "x-www-form-urlencoded".equals(type.subtype());
            boolean text = type == null || form || "text".equals(type.type()) || type.subtype().contains("json");
            if (!text) {
                return "<" + body.contentLength() + " bytes>";
            }
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            String s = buffer.readUtf8();
            if (form) {
                StringBuilder sb = new StringBuilder();
                for (String pair : s.split("&")) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLDecoder.decode(pair, StandardCharsets.UTF_8.name()));
                }
                s = sb.toString();
            }
            return finish(s, showSecrets);
        } catch (IOException | RuntimeException e) {
            return "<unreadable body>";
        }
    }

    private static String finish(String s, boolean showSecrets) {
        if (!showSecrets) {
            s = JSON_SECRET.matcher(s).replaceAll("$1***\"");
            s = s.replaceAll("((?:^|&)[a-z_]*password=)[^&]*", "$1***");
        }
        return s.length() > MAX ? s.substring(0, MAX) + "..." : s;
    }
}
