// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's BaseDataHisHelper: the current version of a history record. */
public class BaseDataHisHelper {

    /** Records that are the current version ("iscurrentversion" true) and not deleted. */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", Boolean.TRUE);
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }
}
