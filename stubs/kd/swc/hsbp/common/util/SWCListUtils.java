// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.util;

import java.util.List;

/** Stand-in for the platform's SWCListUtils. */
public class SWCListUtils {

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
