package kd.swc.pcs.business.costallotbill.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Look-ups of the allocation bills. */
public class CostAllotBillHelper {

    /** The cost adaption (lcs_costadaption) of the given id, or null. */
    public static DynamicObject queryAdapterObj(Long costAdaptionId) {
        return new SWCDataServiceHelper("lcs_costadaption").queryOne(costAdaptionId);
    }
}
