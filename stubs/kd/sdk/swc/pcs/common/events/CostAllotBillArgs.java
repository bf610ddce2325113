package kd.sdk.swc.pcs.common.events;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's CostAllotBillArgs: the allocation bills about to be saved and their details. */
public class CostAllotBillArgs {

    private final List<DynamicObject> costAllotBills;
    private final Map<String, List<Long>> billNumberAndDetailIds;

    public CostAllotBillArgs(List<DynamicObject> costAllotBills, Map<String, List<Long>> billNumberAndDetailIds) {
        this.costAllotBills = costAllotBills;
        this.billNumberAndDetailIds = billNumberAndDetailIds;
    }

    public List<DynamicObject> getCostAllotBills() {
        return costAllotBills;
    }

    public Map<String, List<Long>> getBillNumberAndDetailIds() {
        return billNumberAndDetailIds;
    }
}
