package kd.swc.hsbp.common.util;

/** Stand-in for the platform's SWCNumberGenerater; holds only what this module calls. */
public class SWCNumberGenerater {
}
