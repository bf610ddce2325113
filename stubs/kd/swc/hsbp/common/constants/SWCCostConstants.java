// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.constants;

/** Stand-in for the platform's SWCCostConstants: the ids of the cost source types. */
public class SWCCostConstants {

    public static final Long COST_TYPE_DEPT = 1010L;
    public static final Long COST_TYPE_EMP = 1020L;
    public static final Long COST_TYPE_ITEM = 1030L;
    public static final Long COST_TYPE_SALARYFILEITEM = 1040L;
}
