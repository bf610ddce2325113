// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.business.util;

/** Stand-in for the platform's MultiLangHelper. */
public class MultiLangHelper {

    public static String getMultiLangSlightDelimiter() {
        return ", ";
    }
}
