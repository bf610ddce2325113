package kd.swc.pcs.business.costcfg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * Cost config rules on dimensions: which dimensions of a structure a cost config type shows
 * (pcs_costcfgtype, entry costdimensionentry with costdimension and showtype COST, PRIORITY or
 * DEFAULT) and the segment store records of cost config entries.
 */
public class CostCfgHelper {

    /** The entries of dimensionDyColl whose dimension the type shows for the show type. */
    public static DynamicObjectCollection getNeedShowDimensionColl(Long costCfgTypeId, String showType,
        DynamicObjectCollection dimensionDyColl) {
        DynamicObjectCollection result = new DynamicObjectCollection(dimensionDyColl.getDynamicObjectType(), null);
        DynamicObject typeDy = new SWCDataServiceHelper("pcs_costcfgtype").queryOne("id,costdimensionentry",
            new QFilter[] {new QFilter("id", "=", costCfgTypeId)});
        if (typeDy == null) {
            return result;
        }
        List<Long> shownDimIds = new ArrayList<>(16);
        for (DynamicObject entry : typeDy.getDynamicObjectCollection("costdimensionentry")) {
            if (showType.equals(entry.getString("showtype"))) {
                shownDimIds.add(entry.getLong("costdimension.id"));
            }
        }
        for (DynamicObject dimensionDy : dimensionDyColl) {
            if (shownDimIds.contains(dimensionDy.getLong("costdimension.id"))) {
                result.add(dimensionDy);
            }
        }
        return result;
    }

    /** The dimensions (costdimension records) of a structure in order, only those the type shows when one is given. */
    public static List<DynamicObject> getSortedDimensionList(Long costStruId, Long costCfgTypeId, String showType) {
        DynamicObjectCollection dimensionColl = CostCommonHelper.getCostStruDimById(costStruId);
        if (costCfgTypeId != null) {
            dimensionColl = getNeedShowDimensionColl(costCfgTypeId, showType, dimensionColl);
        }
        List<DynamicObject> dimensionList = new ArrayList<>(dimensionColl.size());
        for (DynamicObject dimensionDy : dimensionColl) {
            dimensionList.add(dimensionDy.getDynamicObject("costdimension"));
        }
        return dimensionList;
    }

    /** Dimension id to segment (storage set) number of a cost structure, in structure order. */
    public static Map<Long, String> getCostStruDimensionIdStorageNumberMap(Long costStruId) {
        Map<Long, String> map = new LinkedHashMap<>(16);
        for (DynamicObject dimensionDy : CostCommonHelper.getCostStruDimById(costStruId)) {
            map.put(dimensionDy.getLong("costdimension.id"), dimensionDy.getString("storageset.number"));
        }
        return map;
    }

    /** The segment store type of the type entries of a form: "2" priority items, "3" department defaults. */
    public static String getCostType(String billFormId) {
        return "pcs_costitemcfg".equals(billFormId) ? "2" : "3";
    }

    /**
     * Makes one segment store record per entry of the cost config (costCfg: costcfgentryentity,
     * costCfgType: costcfgtypeentryentity) from the entry's hidden dimension values
     * ({dimension id: "id||text"}), points the entry at it and adds it to segStoreList.
     */
    public static void fillCostSegmentInfo(String entryKind, String type, SWCDataServiceHelper segStoreHelper,
        DynamicObject costCfgDy, Map<Long, String> dimIdStorageNumberMap, DynamicObjectCollection segStoreList) {
        boolean isCostCfg = "costCfg".equals(entryKind);
        String hideKey = isCostCfg ? "hidekeyandvalue" : "hidetypekeyandvalue";
        String storeKey = isCostCfg ? "costsegstore" : "costtypesegstore";
        for (DynamicObject entryDy : costCfgDy.getDynamicObjectCollection(isCostCfg ? "costcfgentryentity" : "costcfgtypeentryentity")) {
            Object hide = entryDy.get(hideKey);
            JSONObject hideMap = hide == null ? new JSONObject() : hide instanceof JSONObject ? (JSONObject) hide : JSON.parseObject(hide.toString());
            DynamicObject segStoreDy = segStoreHelper.generateEmptyDynamicObject();
            long segStoreId = ORM.create().genLongId(segStoreDy.getDataEntityType());
            segStoreDy.set("id", segStoreId);
            segStoreDy.set("type", type);
            dimIdStorageNumberMap.forEach((dimId, number) -> segStoreDy.set("segment" + number, hideMap.getString(String.valueOf(dimId))));
            segStoreList.add(segStoreDy);
            entryDy.set(storeKey, segStoreId);
        }
    }
}
