package kd.swc.pcs.business.vo;


public class CostCfgInterfaceQueryInfo {
}
