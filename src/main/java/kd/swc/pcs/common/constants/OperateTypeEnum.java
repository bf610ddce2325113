package kd.swc.pcs.common.constants;

/**
 * Kinds of operations recorded in pcs_operaterec.
 */
public enum OperateTypeEnum {

    /** A manual adjustment of cost allocation details. */
    COST_ADJUSTMENT("1");

    private final String code;

    OperateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
