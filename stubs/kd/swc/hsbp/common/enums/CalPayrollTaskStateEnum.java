package kd.swc.hsbp.common.enums;

/** Stand-in for the platform's CalPayrollTaskStateEnum; holds only what this module calls. */
public enum CalPayrollTaskStateEnum {
}
