package kd.swc.pcs.business.costcommon;


public class CostExportCommonHelper {
}
