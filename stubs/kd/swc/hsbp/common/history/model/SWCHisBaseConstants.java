package kd.swc.hsbp.common.history.model;

/** Stand-in for the platform's SWCHisBaseConstants; holds only what this module calls. */
public class SWCHisBaseConstants {
}
