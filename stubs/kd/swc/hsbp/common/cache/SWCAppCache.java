package kd.swc.hsbp.common.cache;

/** Stand-in for the platform's SWCAppCache; holds only what this module calls. */
public class SWCAppCache {
}
