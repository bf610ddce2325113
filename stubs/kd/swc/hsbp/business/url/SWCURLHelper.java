package kd.swc.hsbp.business.url;

/** Stand-in for the platform's SWCURLHelper; holds only what this module calls. */
public class SWCURLHelper {
}
