package kd.sdk.swc.pcs.service.api;

/** Stand-in for the platform's ICostAllotBillService; holds only what this module calls. */
public interface ICostAllotBillService {
}
