package kd.swc.hsbp.business.servicehelper;

/** Stand-in for the platform's SWCPermissionServiceHelper; holds only what this module calls. */
public class SWCPermissionServiceHelper {
}
