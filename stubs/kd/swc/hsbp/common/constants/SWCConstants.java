package kd.swc.hsbp.common.constants;

/** Stand-in for the platform's SWCConstants; holds only what this module calls. */
public class SWCConstants {
}
