package kd.swc.hsbp.common.util;

/** Stand-in for the platform's SWCDateUtils; holds only what this module calls. */
public class SWCDateUtils {
}
