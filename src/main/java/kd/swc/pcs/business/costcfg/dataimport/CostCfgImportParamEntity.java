/*
 * Plain holder passed through an import, with no logic of its own: every map and the list start
 * empty and non-null, getters return the live instances for callers to fill in place, and setters
 * swap in whole new ones. The linked maps keep the order entries were put in, which for the column
 * maps is the order callers add columns.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/** The parameters of a cost config import: the form, the adapter and structure, and the column maps of the sheet. */
public class CostCfgImportParamEntity {

    /**
     * Read by shown helpers: CostCfgHelper.getCostType gives "2" only for pcs_costitemcfg and "3"
     * for any other id, and CostCommonHelper.getCostCfgTypeIdByFormId returns null for forms
     * outside its four entries.
     */
    private String billFormId;
    private Long costAdaptionId;
    private String costAdaptionName;
    /**
     * A null value makes CostCfgHelper.getSortedDimensionList keep every dimension of the
     * structure instead of filtering by type.
     */
    private Long costCfgTypeId;
    /**
     * An id with no lcs_coststru record makes CostCommonHelper.getCostStruDimById return an empty
     * collection rather than fail.
     */
    private Long costStruId;
    private String showDimName;
    /**
     * Integer keys are sheet column indexes, the same keys as the cells in
     * ImportRowEntity.getData.
     */
    private Map<Integer, String> colIndexKeyMap = new LinkedHashMap<>(16);
    private Map<Integer, String> colIndexNameMap = new LinkedHashMap<>(16);
    private Map<String, String> colKeyNameMap = new LinkedHashMap<>(16);
    private Map<String, String> columnKeyAndColumnNameMap = new LinkedHashMap<>(16);
    private Map<String, DynamicObject> columnKeyAndDimensionDyMap = new LinkedHashMap<>(16);
    /**
     * Filled apart from columnKeyAndDimensionDyMap; nothing here keeps the two in step, so a
     * caller that changes one must update the other itself.
     */
    private Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap = new LinkedHashMap<>(16);
    /**
     * Only the outer map exists by default; each inner map must be created by the caller before
     * use.
     */
    private Map<String, Map<String, String>> columnKeyAndQueryMap = new LinkedHashMap<>(16);
    private Map<String, String> costTypeNameMap = new LinkedHashMap<>(16);
    /**
     * An ArrayList, so membership checks are linear and a key added twice stays twice.
     */
    private List<String> mustInputColumn = new ArrayList<>(10);

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public Long getCostAdaptionId() {
        return costAdaptionId;
    }

    public void setCostAdaptionId(Long costAdaptionId) {
        this.costAdaptionId = costAdaptionId;
    }

    public String getCostAdaptionName() {
        return costAdaptionName;
    }

    public void setCostAdaptionName(String costAdaptionName) {
        this.costAdaptionName = costAdaptionName;
    }

    public Long getCostCfgTypeId() {
        return costCfgTypeId;
    }

    public void setCostCfgTypeId(Long costCfgTypeId) {
        this.costCfgTypeId = costCfgTypeId;
    }

    public Long getCostStruId() {
        return costStruId;
    }

    public void setCostStruId(Long costStruId) {
        this.costStruId = costStruId;
    }

    public String getShowDimName() {
        return showDimName;
    }

    public void setShowDimName(String showDimName) {
        this.showDimName = showDimName;
    }

    public Map<Integer, String> getColIndexKeyMap() {
        return colIndexKeyMap;
    }

    /**
     * Replacing the map leaves any reference taken earlier from the getter pointing at the old
     * one.
     */
    public void setColIndexKeyMap(Map<Integer, String> colIndexKeyMap) {
        this.colIndexKeyMap = colIndexKeyMap;
    }

    public Map<Integer, String> getColIndexNameMap() {
        return colIndexNameMap;
    }

    public void setColIndexNameMap(Map<Integer, String> colIndexNameMap) {
        this.colIndexNameMap = colIndexNameMap;
    }

    public Map<String, String> getColKeyNameMap() {
        return colKeyNameMap;
    }

    public void setColKeyNameMap(Map<String, String> colKeyNameMap) {
        this.colKeyNameMap = colKeyNameMap;
    }

    public Map<String, String> getColumnKeyAndColumnNameMap() {
        return columnKeyAndColumnNameMap;
    }

    public void setColumnKeyAndColumnNameMap(Map<String, String> columnKeyAndColumnNameMap) {
        this.columnKeyAndColumnNameMap = columnKeyAndColumnNameMap;
    }

    public Map<String, DynamicObject> getColumnKeyAndDimensionDyMap() {
        return columnKeyAndDimensionDyMap;
    }

    public void setColumnKeyAndDimensionDyMap(Map<String, DynamicObject> columnKeyAndDimensionDyMap) {
        this.columnKeyAndDimensionDyMap = columnKeyAndDimensionDyMap;
    }

    public Map<String, DynamicObject> getNeedShowColumnKeyAndDimensionDyMap() {
        return needShowColumnKeyAndDimensionDyMap;
    }

    public void setNeedShowColumnKeyAndDimensionDyMap(Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap) {
        this.needShowColumnKeyAndDimensionDyMap = needShowColumnKeyAndDimensionDyMap;
    }

    public Map<String, Map<String, String>> getColumnKeyAndQueryMap() {
        return columnKeyAndQueryMap;
    }

    public void setColumnKeyAndQueryMap(Map<String, Map<String, String>> columnKeyAndQueryMap) {
        this.columnKeyAndQueryMap = columnKeyAndQueryMap;
    }

    public Map<String, String> getCostTypeNameMap() {
        return costTypeNameMap;
    }

    public void setCostTypeNameMap(Map<String, String> costTypeNameMap) {
        this.costTypeNameMap = costTypeNameMap;
    }

    public List<String> getMustInputColumn() {
        return mustInputColumn;
    }

    public void setMustInputColumn(List<String> mustInputColumn) {
        this.mustInputColumn = mustInputColumn;
    }
}
