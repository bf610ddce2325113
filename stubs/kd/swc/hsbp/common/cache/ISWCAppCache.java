package kd.swc.hsbp.common.cache;

/** Stand-in for the platform's ISWCAppCache; holds only what this module calls. */
public interface ISWCAppCache {
}
