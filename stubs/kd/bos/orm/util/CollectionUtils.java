package kd.bos.orm.util;

/** Stand-in for the platform's CollectionUtils; holds only what this module calls. */
public class CollectionUtils {
}
