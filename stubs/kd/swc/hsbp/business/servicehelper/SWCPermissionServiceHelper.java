package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's data permission service: no data rule is set up, so nothing is narrowed. */
public class SWCPermissionServiceHelper {

    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityName, String permItemId) {
        return new ArrayList<>();
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityName, String propName,
        String permItemId) {
        return null;
    }
}
