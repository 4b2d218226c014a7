package app.api.client.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/** Cookie strings as a Cookie request header carries them ("a=1; b=2"). */
public final class CookieUtils {
    private CookieUtils() {
    }

    /** Joins name=value pairs with "; "; a later cookie of the same name wins. */
    public static String joinCookies(Collection<Cookie> cookies) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Cookie c : cookies) {
            map.put(c.name(), c.value());
        }
        return join(map);
    }

    /** Splits a "a=1; b=2" string into an ordered map. */
    public static Map<String, String> parse(String cookies) {
        Map<String, String> map = new LinkedHashMap<>();
        if (cookies == null) {
            return map;
        }
        for (String part : cookies.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0) {
                map.put(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
            }
        }
        return map;
    }

    public static String join(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** The value of one cookie in a joined string, or null. */
    public static String get(String cookies, String name) {
        return parse(cookies).get(name);
    }
}
