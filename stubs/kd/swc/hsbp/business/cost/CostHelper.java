package kd.swc.hsbp.business.cost;

/** Stand-in for the platform's CostHelper; holds only what this module calls. */
public class CostHelper {
}
