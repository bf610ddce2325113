package kd.hr.hbp.common.util;

/** Stand-in for the platform's HRDynamicObjectUtils; holds only what this module calls. */
public class HRDynamicObjectUtils {
}
