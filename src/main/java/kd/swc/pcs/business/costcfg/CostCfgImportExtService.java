package kd.swc.pcs.business.costcfg;

import kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgImportExtService;

/** The module's own import extension: with no extension installed the imported cost configs stay as they are. */
public class CostCfgImportExtService implements ICostCfgImportExtService {
}
