package kd.swc.pcs.common.constants;

/**
 * Sizes used when cost data is exported or processed in pages.
 */
public class CostExportConstants {

    /** Rows per page when records are processed in sub-lists. */
    public static final int PAGE_SIZE = 1000;

    /** Rows an SXSSF workbook keeps in memory. */
    public static final int ROW_ACCESS_WINDOWS_SIZE = 500;
}
