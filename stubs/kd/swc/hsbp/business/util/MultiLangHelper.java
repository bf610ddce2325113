package kd.swc.hsbp.business.util;

/** Stand-in for the platform's MultiLangHelper; holds only what this module calls. */
public class MultiLangHelper {
}
