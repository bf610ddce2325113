package kd.hr.hbp.business.service.diff;

/** Stand-in for the platform's HRPluginProxy; holds only what this module calls. */
public class HRPluginProxy {
}
