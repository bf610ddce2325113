package kd.swc.pcs.business.costcfg.dataimport.helper;


public class CostCfgImportLoggerHelper {
}
