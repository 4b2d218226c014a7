package app.api.http.util;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

/** Request bodies as text for the log. */
public final class RequestFormatter {
    private static final int MAX = 2000;

    private RequestFormatter() {
    }

    public static boolean hasBody(Request request) {
        return request != null && request.body() != null;
    }

    /**
     * A form body as "name=value&..." (decoded), other text bodies as they are, binary bodies as
     * their size. With hidePasswords, values of fields whose name has "password" are masked.
     */
    public static String formatParams(RequestBody body, boolean hidePasswords) {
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
                    String name = form.name(i);
                    String value = form.value(i);
                    if (hidePasswords && name.toLowerCase().contains("password")) {
                        value = "***";
                    }
                    sb.append(name).append('=').append(value);
                }
                return cut(sb.toString());
            }
            MediaType type = body.contentType();
            boolean text = type == null || "text".equals(type.type())
                    || (type.subtype() != null && (type.subtype().contains("json")
                    || type.subtype().contains("x-www-form-urlencoded")));
            if (!text) {
                return "<" + body.contentLength() + " bytes>";
            }
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            return cut(buffer.readUtf8());
        } catch (IOException | RuntimeException e) {
            return "<unreadable body>";
        }
    }

    private static String cut(String s) {
        return s.length() > MAX ? s.substring(0, MAX) + "..." : s;
    }
}
