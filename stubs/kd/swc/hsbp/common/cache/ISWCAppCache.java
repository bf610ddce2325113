// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.cache;

/** Stand-in for the platform's ISWCAppCache: a cache of one app. */
public interface ISWCAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
