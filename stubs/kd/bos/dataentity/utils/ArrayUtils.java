package kd.bos.dataentity.utils;

/** Stand-in for the platform's ArrayUtils; holds only what this module calls. */
public class ArrayUtils {
}
