package kd.bos.entity.cache;

import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Stand-in for the platform's AppCache: the same in-memory app caches as SWCAppCache. */
public class AppCache {

    public static ISWCAppCache get(String app) {
        return SWCAppCache.get(app);
    }
}
