// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's SWCObjectUtils. */
public class SWCObjectUtils {

    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L
            && !(value instanceof java.math.BigDecimal));
    }

    public static boolean isEmpty(DynamicObject value) {
        return value == null;
    }
}
