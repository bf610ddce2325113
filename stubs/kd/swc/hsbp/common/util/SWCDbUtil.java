// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the platform's SWCDbUtil: hands queries on to DB. */
public class SWCDbUtil {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }
}
