package app.api.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An answer read as a plain map (numbers come as Double, objects as maps). */
public class MapResponse extends ApiResponse<Map<String, Object>> {
    private final Map<String, Object> map;

    public MapResponse() {
        this(Collections.<String, Object>emptyMap());
    }

    @SuppressWarnings("unchecked")
    public MapResponse(Map map) {
        this.map = map == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(map);
        Object status = this.map.get("status");
        if (status != null) {
            setStatus(status.toString());
        }
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public Object get(String key) {
        return map.get(key);
    }
}
