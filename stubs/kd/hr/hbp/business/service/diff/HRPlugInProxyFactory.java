package kd.hr.hbp.business.service.diff;

/** Stand-in for the platform's HRPlugInProxyFactory; holds only what this module calls. */
public class HRPlugInProxyFactory {
}
