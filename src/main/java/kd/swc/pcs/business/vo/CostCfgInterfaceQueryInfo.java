/*
 * Holds what one call of the cost-config interface loads up front, so that its checks and saves
 * read from memory instead of querying again: the ids and records of the cost structure and cost
 * adapter, plus lookup maps and sets of records and keys. The class has no setters; callers change
 * its state only through the collections the getters return, and every caller holding the same
 * instance sees those changes. Build it empty with the no-argument constructor and fill the maps
 * through the getters, or pass every collection in at once with the full constructor.
 */
package kd.swc.pcs.business.vo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

/** What the cost-config interface loads once for a call: the structure and adapter, and the records the checks and saves look up. */
public class CostCfgInterfaceQueryInfo {

    /**
     * The two ids and their two records are set only by the full constructor; an instance made
     * with the no-argument constructor leaves all four null.
     */
    private Long costStruId;
    private Long costAdapterId;
    private DynamicObject costStruDy;
    private DynamicObject costAdapterDy;
    /**
     * Each collection starts empty, so an instance made with the no-argument constructor can be
     * filled through its getter without a null check.
     */
    private Map<Long, DynamicObject> orgMap = new HashMap<>(16);
    private Map<Long, DynamicObject> costAdapterMap = new HashMap<>(16);
    /**
     * The four nested maps are keyed first by the outer Long in their name and then by a record
     * id; a lookup must check the outer key before reading the inner map.
     */
    private Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap = new HashMap<>(16);
    private Map<Long, Map<Long, DynamicObject>> oriDBKeyAndCostCfgDyMap = new HashMap<>(16);
    private Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap = new HashMap<>(16);
    private Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap = new HashMap<>(16);
    /**
     * Keys already seen per outer id; a Set, so adding the same key twice keeps one entry.
     */
    private Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap = new HashMap<>(16);
    private Map<String, Long> costCfgExistKeyAndIdMap = new HashMap<>(16);
    private Set<Long> allCostCfgExistIdSet = new HashSet<>(16);

    /**
     * Leaves the ids and records null and keeps the empty collections created at the field
     * declarations.
     */
    public CostCfgInterfaceQueryInfo() {
    }

    /**
     * Stores each argument as given, replacing the empty defaults; a null passed here makes the
     * matching getter return null, and maps passed in stay shared with the caller.
     */
    public CostCfgInterfaceQueryInfo(Long costStruId, Long costAdapterId, DynamicObject costStruDy,
        DynamicObject costAdapterDy, Map<Long, DynamicObject> orgMap, Map<Long, DynamicObject> costAdapterMap,
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap,
        Map<Long, Map<Long, DynamicObject>> oriDBKeyAndCostCfgDyMap,
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap,
        Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap,
        Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap, Map<String, Long> costCfgExistKeyAndIdMap,
        Set<Long> allCostCfgExistIdSet) {
        this.costStruId = costStruId;
        this.costAdapterId = costAdapterId;
        this.costStruDy = costStruDy;
        this.costAdapterDy = costAdapterDy;
        this.orgMap = orgMap;
        this.costAdapterMap = costAdapterMap;
        this.sourceTypeAndCostIdDyMap = sourceTypeAndCostIdDyMap;
        this.oriDBKeyAndCostCfgDyMap = oriDBKeyAndCostCfgDyMap;
        this.sourceTypeAndActualIdDyMap = sourceTypeAndActualIdDyMap;
        this.entryDimDyColumnAndIdDyMap = entryDimDyColumnAndIdDyMap;
        this.sourceTypeAndCostCfgAddKeyMap = sourceTypeAndCostCfgAddKeyMap;
        this.costCfgExistKeyAndIdMap = costCfgExistKeyAndIdMap;
        this.allCostCfgExistIdSet = allCostCfgExistIdSet;
    }

    public Long getCostStruId() {
        return costStruId;
    }

    public Long getCostAdapterId() {
        return costAdapterId;
    }

    public DynamicObject getCostStruDy() {
        return costStruDy;
    }

    public DynamicObject getCostAdapterDy() {
        return costAdapterDy;
    }

    /**
     * Each getter returns the field itself, not a copy, so a put or add on the returned collection
     * changes this object's state.
     */
    public Map<Long, DynamicObject> getOrgMap() {
        return orgMap;
    }

    public Map<Long, DynamicObject> getCostAdapterMap() {
        return costAdapterMap;
    }

    public Map<Long, Map<Long, DynamicObject>> getSourceTypeAndCostIdDyMap() {
        return sourceTypeAndCostIdDyMap;
    }

    public Map<Long, Map<Long, DynamicObject>> getOriDBKeyAndCostCfgDyMap() {
        return oriDBKeyAndCostCfgDyMap;
    }

    public Map<Long, Map<Long, DynamicObject>> getSourceTypeAndActualIdDyMap() {
        return sourceTypeAndActualIdDyMap;
    }

    public Map<Long, Map<Long, DynamicObject>> getEntryDimDyColumnAndIdDyMap() {
        return entryDimDyColumnAndIdDyMap;
    }

    public Map<Long, Set<String>> getSourceTypeAndCostCfgAddKeyMap() {
        return sourceTypeAndCostCfgAddKeyMap;
    }

    public Map<String, Long> getCostCfgExistKeyAndIdMap() {
        return costCfgExistKeyAndIdMap;
    }

    public Set<Long> getAllCostCfgExistIdSet() {
        return allCostCfgExistIdSet;
    }
}
