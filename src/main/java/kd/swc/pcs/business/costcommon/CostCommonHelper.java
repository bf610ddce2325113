package kd.swc.pcs.business.costcommon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;

/**
 * Shared look-ups of the cost module: the dimensions of a cost structure, the source type of a
 * cost config form, the dynamic (segment) columns and small number checks.
 */
public class CostCommonHelper {

    private static final Map<String, Long> FORM_COST_TYPE = new HashMap<>(8);

    static {
        FORM_COST_TYPE.put("pcs_costdeptcfg", SWCCostConstants.COST_TYPE_DEPT);
        FORM_COST_TYPE.put("pcs_costempcfg", SWCCostConstants.COST_TYPE_EMP);
        FORM_COST_TYPE.put("pcs_costitemcfg", SWCCostConstants.COST_TYPE_ITEM);
        FORM_COST_TYPE.put("pcs_costsalaryitemcfg", SWCCostConstants.COST_TYPE_SALARYFILEITEM);
    }

    /** The dimension entries (costdimension, storageset, isrequired) of a cost structure, in order. */
    public static DynamicObjectCollection getCostStruDimById(Long costStruId) {
        DynamicObject costStruDy = new SWCDataServiceHelper("lcs_coststru").queryOne("id,dimensionentry",
            new QFilter[] {new QFilter("id", "=", costStruId)});
        return costStruDy == null ? new DynamicObjectCollection() : costStruDy.getDynamicObjectCollection("dimensionentry");
    }

    /** The cost source type of a cost config form; null for a form that has none. */
    public static Long getCostCfgTypeIdByFormId(String billFormId) {
        return FORM_COST_TYPE.get(billFormId);
    }

    /** Whether the entity has the property and stores it in the database. */
    public static boolean isExistDbFlag(DataEntityPropertyCollection properties, String propName) {
        IDataEntityProperty property = properties.get(propName);
        return property != null && !(property instanceof TextProp && ((TextProp) property).isDbIgnore());
    }

    /** Whether the text is empty or holds digits only. */
    public static boolean isNumber(String str) {
        return str == null || str.chars().allMatch(Character::isDigit);
    }

    /** Drops the trailing zeros of the decimals, and the dot when none is left: "12.50" gives "12.5". */
    public static String numberRemoveZero(String number) {
        if (number == null || number.indexOf('.') < 0) {
            return number;
        }
        return number.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** The type of the given records, or a new type when the list is empty. */
    public static DynamicObjectType getDynamicObjectType(List<DynamicObject> dynamicObjects) {
        return dynamicObjects.isEmpty() ? new DynamicObjectType("costdimension") : dynamicObjects.get(0).getDataEntityType();
    }

    /** Dimension id to segment (storage set) number of a cost structure, in structure order. */
    public static Map<String, String> queryCostStruMap(long costStruId) {
        return getBaseDataPropMap(getCostStruDimById(costStruId));
    }

    /** Dimension id to segment (storage set) number of the given dimension entries, in order. */
    public static Map<String, String> getBaseDataPropMap(DynamicObjectCollection dimensionEntryColl) {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (DynamicObject dimensionDy : dimensionEntryColl) {
            map.put(dimensionDy.getString("costdimension.id"), dimensionDy.getString("storageset.number"));
        }
        return map;
    }

    /** Adds a column "segmentN" captioned with the dimension name for each dimension entry. */
    public static void getDynamicColumnMap(Map<String, String> dynamicColumnMap, DynamicObjectCollection dimensionEntryColl) {
        for (DynamicObject dimensionDy : dimensionEntryColl) {
            dynamicColumnMap.put("segment" + dimensionDy.getString("storageset.number"),
                dimensionDy.getString("costdimension.name"));
        }
    }

    /** "segmentN" to dimension name of the dimensions of a cost structure that the form shows. */
    public static Map<String, String> queryCostStruSegmentAndDimNameMap(Long costStruId, String billFormId) {
        DynamicObjectCollection dimensionColl = getCostStruDimById(costStruId);
        Long costCfgTypeId = getCostCfgTypeIdByFormId(billFormId);
        if (costCfgTypeId != null) {
            dimensionColl = kd.swc.pcs.business.costcfg.CostCfgHelper.getNeedShowDimensionColl(costCfgTypeId, "COST", dimensionColl);
        }
        Map<String, String> map = new LinkedHashMap<>(16);
        for (DynamicObject dimensionDy : dimensionColl) {
            map.put(dimensionDy.getString("storageset.number"), dimensionDy.getString("costdimension.name"));
        }
        return map;
    }

    /**
     * Puts the value of each dimension of the constant (segment values "id" or "id||text") into valueMap
     * under "segmentN": the number or name of the base data found in baseDataValueMap, as the
     * dimension in allDimensionMap displays it, else the stored text.
     */
    public static void setDynamicColumnValue(Map<String, Object> valueMap, DynamicObject constDy,
        Map<String, DynamicObject> allDimensionMap, Iterator<Map.Entry<String, String>> iterator,
        Map<String, HashMap<String, DynamicObject>> baseDataValueMap) {
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String columnKey = "segment" + next.getValue();
            String segmentValue = constDy.getString(columnKey);
            int split = segmentValue == null ? -1 : segmentValue.indexOf("||");
            String text = split < 0 ? segmentValue : segmentValue.substring(split + 2);
            Map<String, DynamicObject> baseDataMap = baseDataValueMap.get(next.getKey());
            DynamicObject baseDataDy = segmentValue == null || baseDataMap == null ? null
                : baseDataMap.get(split < 0 ? segmentValue : segmentValue.substring(0, split));
            DynamicObject dimensionDy = allDimensionMap.get(next.getKey());
            if (baseDataDy != null && dimensionDy != null) {
                text = baseDataDy.getString("1".equals(dimensionDy.getString("displayproperty")) ? "number" : "name");
            }
            valueMap.put(columnKey, text);
        }
    }
}
