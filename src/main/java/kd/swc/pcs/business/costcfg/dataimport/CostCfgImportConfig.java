/*
 * Per-import counters and error stores that callers update from outside: there are no increment
 * methods, so a count changes only by reading it and setting the new value.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The state of one cost config import: its parameters, the rows handled, failed and saved, the errors logged by row and the error rows kept for the error file. */
public class CostCfgImportConfig {

    private CostCfgImportParamEntity costCfgImportParamEntity;
    private int dealRows;
    private int failRows;
    private int saveExcelRows;
    /**
     * Final with no setter: the getter hands out the live map that CostCfgImportLoggerHelper fills
     * in place by sheet row, and putRowEntryError may leave a row mapped to an empty list.
     */
    private final Map<Integer, List<String>> logCache = new HashMap<>(16);
    /**
     * Unlike logCache, this list can be swapped by the setter, so a reference taken earlier from
     * the getter may go stale.
     */
    private List<Map<String, Object>> errorList = new ArrayList<>(10);

    public CostCfgImportParamEntity getCostCfgImportParamEntity() {
        return costCfgImportParamEntity;
    }

    public void setCostCfgImportParamEntity(CostCfgImportParamEntity costCfgImportParamEntity) {
        this.costCfgImportParamEntity = costCfgImportParamEntity;
    }

    public int getDealRows() {
        return dealRows;
    }

    public void setDealRows(int dealRows) {
        this.dealRows = dealRows;
    }

    public int getFailRows() {
        return failRows;
    }

    public void setFailRows(int failRows) {
        this.failRows = failRows;
    }

    public int getSaveExcelRows() {
        return saveExcelRows;
    }

    public void setSaveExcelRows(int saveExcelRows) {
        this.saveExcelRows = saveExcelRows;
    }

    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }

    public List<Map<String, Object>> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<Map<String, Object>> errorList) {
        this.errorList = errorList;
    }
}
