package kd.swc.pcs.business.costallot;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** The bill split rule (pcs_splitbillrule) of a cost adaption. */
public class CostSplitHelper {

    /** The enabled split rule of the adaption, or null when it has none. */
    public static DynamicObject getSplitBillRuleByAdaptionId(Long costAdaptionId) {
        QFilter filter = new QFilter("costadaption.id", "=", costAdaptionId);
        filter.and(new QFilter("enable", "=", "1"));
        return new SWCDataServiceHelper("pcs_splitbillrule").queryOne("id", new QFilter[] {filter});
    }
}
