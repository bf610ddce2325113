package kd.swc.hsbp.common.constants;

/** Stand-in for the platform's SWCCostConstants; holds only what this module calls. */
public class SWCCostConstants {
}
