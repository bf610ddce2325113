// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.dataentity.utils;

import java.util.Arrays;

/** Stand-in for the platform's ArrayUtils. */
public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** A new array holding the first array's items, then the second's. */
    public static <T> T[] addAll(T[] first, T[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
