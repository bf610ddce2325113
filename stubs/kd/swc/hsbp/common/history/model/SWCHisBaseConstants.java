// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the platform's SWCHisBaseConstants. */
public class SWCHisBaseConstants {

    /** Data statuses of history records that are no longer valid. */
    public static List<String> getInValidStatus() {
        return Arrays.asList("-1", "-2");
    }
}
