package kd.swc.pcs.business.costallot.helper;

import kd.sdk.swc.pcs.service.api.ICostAllotBillService;

/** The module's own allocation bill extension: with no extension installed the bills stay as they are. */
public class CostAllotBillExtService implements ICostAllotBillService {
}
