package kd.bos.permission.cache.util;

/** Stand-in for the platform's PermCommonUtil; holds only what this module calls. */
public class PermCommonUtil {
}
