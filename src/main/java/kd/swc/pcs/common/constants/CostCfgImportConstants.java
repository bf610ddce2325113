package kd.swc.pcs.common.constants;

/**
 * Constants of the cost config import.
 */
public class CostCfgImportConstants {

    /** Merged import rows handled in one batch. */
    public static final int IMPORT_BATCH_SIZE = 100;

    /** Progress value of a finished import. */
    public static final String DOUBLE_HUNDRED = "100";
}
