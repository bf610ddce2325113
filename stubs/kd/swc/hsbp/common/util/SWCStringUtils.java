package kd.swc.hsbp.common.util;

/** Stand-in for the platform's SWCStringUtils; holds only what this module calls. */
public class SWCStringUtils {
}
