package kd.hr.hbp.bussiness.cert;

/** Stand-in for the platform's HRCertCommonHelper; holds only what this module calls. */
public class HRCertCommonHelper {
}
