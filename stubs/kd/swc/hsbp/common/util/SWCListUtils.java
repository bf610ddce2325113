package kd.swc.hsbp.common.util;

/** Stand-in for the platform's SWCListUtils; holds only what this module calls. */
public class SWCListUtils {
}
