package kd.swc.pcs.business.costallotbill.helper;


public class CostAllotBillHelper {
}
