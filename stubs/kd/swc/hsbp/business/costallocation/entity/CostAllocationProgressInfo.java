package kd.swc.hsbp.business.costallocation.entity;

/** Stand-in for the platform's CostAllocationProgressInfo; holds only what this module calls. */
public class CostAllocationProgressInfo {
}
