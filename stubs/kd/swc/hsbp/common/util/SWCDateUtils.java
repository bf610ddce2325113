// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.util;

import java.util.Date;

/** Stand-in for the platform's SWCDateUtils. */
public class SWCDateUtils {

    public static boolean isEqual(Date a, Date b) {
        return a != null && b != null && a.getTime() == b.getTime();
    }
}
