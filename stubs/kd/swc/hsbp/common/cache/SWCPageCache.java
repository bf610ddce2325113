package kd.swc.hsbp.common.cache;

/** Stand-in for the platform's SWCPageCache; holds only what this module calls. */
public class SWCPageCache {
}
