package kd.sdk.swc.pcs.service.api;

import kd.sdk.swc.pcs.common.events.CostAllotBillArgs;

/** Stand-in for the platform's extension point that may set fields of allocation bills before they are saved. */
public interface ICostAllotBillService {

    default void setCostAllotBillFields(CostAllotBillArgs args) {
    }
}
