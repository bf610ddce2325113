package kd.sdk.swc.pcs.common.events;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's CostCfgEvent: the cost configs an import is about to save. */
public class CostCfgEvent {

    private List<DynamicObject> costCfgColl;

    public CostCfgEvent(List<DynamicObject> costCfgColl) {
        this.costCfgColl = costCfgColl;
    }

    public List<DynamicObject> getCostCfgColl() {
        return costCfgColl;
    }

    public void setCostCfgColl(List<DynamicObject> costCfgColl) {
        this.costCfgColl = costCfgColl;
    }
}
