package kd.swc.pcs.common.constants;


public class CostCfgImportConstants {
}
