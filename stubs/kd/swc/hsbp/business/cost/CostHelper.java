// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.business.cost;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's CostHelper: reads payroll group versions (entity
 * "hsas_payrollgrpv", field "org") from the store; the cost parameters are off.
 */
public class CostHelper {

    /** Payroll group version id to the id of its organisation. */
    public static Map<Long, Long> getOrgIdSetByPayrollGroupVIdSet(Set<Long> payrollGroupVIds) {
        Map<Long, Long> orgIds = new HashMap<>();
        for (DynamicObject grp : ORM.find("hsas_payrollgrpv", new QFilter[] {new QFilter("id", "in", payrollGroupVIds)}, null)) {
            orgIds.put(grp.getLong("id"), grp.getLong("org.id"));
        }
        return orgIds;
    }

    public static boolean isEnableCostOrgControl() {
        return false;
    }

    public static boolean isSkipCalZeroDetail() {
        return false;
    }
}
