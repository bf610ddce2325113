package kd.swc.pcs.business.costcfg;


public class CostCfgHelper {
}
