package kd.swc.pcs.business.costallot.helper;


public class CostAllotBillExtService {
}
