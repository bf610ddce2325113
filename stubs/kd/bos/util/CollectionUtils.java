// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.util;

/** Stand-in for the platform's CollectionUtils: the same checks as the ORM's one. */
public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
