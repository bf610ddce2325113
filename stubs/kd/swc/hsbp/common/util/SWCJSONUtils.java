package kd.swc.hsbp.common.util;

/** Stand-in for the platform's SWCJSONUtils; holds only what this module calls. */
public class SWCJSONUtils {
}
