// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.enums;

/** Stand-in for the platform's CalPayrollTaskStateEnum: states of a payroll calculation task. */
public enum CalPayrollTaskStateEnum {
    AUDIT("4"), APPROVALEDING("5"), APPROVALED("6"), APPROVALED_NOT_PASS("7");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
