package kd.sdk.swc.pcs.business.extpoint.costcfg;

/** Stand-in for the platform's ICostCfgImportExtService; holds only what this module calls. */
public interface ICostCfgImportExtService {
}
