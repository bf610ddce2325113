// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's SWCAppCache: one in-memory cache per app, shared by the process. */
public class SWCAppCache implements ISWCAppCache {

    private static final Map<String, SWCAppCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String app) {
        return CACHES.computeIfAbsent(app, k -> new SWCAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
