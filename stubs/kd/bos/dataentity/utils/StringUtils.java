package kd.bos.dataentity.utils;

/** Stand-in for the platform's StringUtils; holds only what this module calls. */
public class StringUtils {
}
