package kd.swc.hsbp.business.servicehelper;

/** Stand-in for the platform's SWCHisBaseDataHelper; holds only what this module calls. */
public class SWCHisBaseDataHelper {
}
