package kd.swc.hsbp.common.util;

/** Stand-in for the platform's SWCMServiceUtils; holds only what this module calls. */
public class SWCMServiceUtils {
}
