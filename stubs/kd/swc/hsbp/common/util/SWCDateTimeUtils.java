package kd.swc.hsbp.common.util;

/** Stand-in for the platform's SWCDateTimeUtils; holds only what this module calls. */
public class SWCDateTimeUtils {
}
