package kd.sdk.swc.pcs.business.extpoint.costcfg;

import kd.sdk.swc.pcs.common.events.CostCfgEvent;

/** Stand-in for the platform's extension point that may change imported cost configs before they are saved. */
public interface ICostCfgImportExtService {

    default void setCostCfgImportValue(CostCfgEvent event) {
    }
}
