package kd.bos.entity.cache;

/** Stand-in for the platform's AppCache; holds only what this module calls. */
public class AppCache {
}
