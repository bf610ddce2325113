package kd.swc.hsbp.business.historynew;

/** Stand-in for the platform's BaseDataHisHelper; holds only what this module calls. */
public class BaseDataHisHelper {
}
