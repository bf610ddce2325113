// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.hr.hbp.bussiness.cert;

/**
 * Stand-in for the platform's licence (certificate) service. No licence can be had here, so it
 * always refuses: no licence group is found for any business object.
 */
public class HRCertCommonHelper {

    public static String getGroupIdByBizObjID(String appId, String bizObjId) {
        return null;
    }
}
