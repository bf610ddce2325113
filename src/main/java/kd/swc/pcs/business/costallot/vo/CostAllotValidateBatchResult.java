package kd.swc.pcs.business.costallot.vo;


public class CostAllotValidateBatchResult {
}
