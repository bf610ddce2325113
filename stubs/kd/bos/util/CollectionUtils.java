// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.util;

import java.util.Collection;
import java.util.Map;

/** Stand-in for the platform's CollectionUtils. */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
