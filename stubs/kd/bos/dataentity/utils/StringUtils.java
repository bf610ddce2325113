// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.dataentity.utils;

/** Stand-in for the platform's StringUtils. */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
