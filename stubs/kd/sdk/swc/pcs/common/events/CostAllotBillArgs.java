package kd.sdk.swc.pcs.common.events;

/** Stand-in for the platform's CostAllotBillArgs; holds only what this module calls. */
public class CostAllotBillArgs {
}
