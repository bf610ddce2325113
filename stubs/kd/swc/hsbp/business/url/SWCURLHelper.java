// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.business.url;

/** Stand-in for the platform's SWCURLHelper: the URL is handed back as it is. */
public class SWCURLHelper {

    public static String getSafeUrl(String app, String formId, String url) {
        return url;
    }
}
