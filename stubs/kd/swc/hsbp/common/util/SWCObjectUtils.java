package kd.swc.hsbp.common.util;

/** Stand-in for the platform's SWCObjectUtils; holds only what this module calls. */
public class SWCObjectUtils {
}
