// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

/** Stand-in for the platform's SWCConstants. */
public class SWCConstants {

    public static final DBRoute SWC_ROUETE = DBRoute.of("swc");
}
