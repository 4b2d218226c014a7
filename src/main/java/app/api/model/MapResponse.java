package app.api.model;

import java.util.Map;

/** An answer read as a plain map; only its status is kept. */
public class MapResponse extends ApiResponse<Map<String, Object>> {
    public MapResponse(Map<?, ?> map) {
        Object status = map == null ? null : map.get("status");
        if (status != null) {
            setStatus(status.toString());
        }
    }
}
