/*
 * Derives a cost dimension's default value for one source record from JSON default-value rules.
 * getCalculateChainDefaultValue selects the rule array for the dimension's id. getDefaultValRule
 * turns each rule into a map of fixed value, property name and optional QFilter, and
 * getDefaultValue tries those rules in order against the source entity. The StringBuilder handed
 * to getDefaultValue carries back the winning rule's property name, which decides whether
 * getQFilterByPropName matches on id, name or number. getBaseDataPropDimValueDy then looks the
 * value up in the dimension's value entity and returns its number or name; every failure path ends
 * in null.
 */
package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalculateChainDefaultValueHelper {
    private static final Log LOGGER = LogFactory.getLog(CalculateChainDefaultValueHelper.class);

    /**
     * Returns null when the dimension has no rules, when no rule yields a value, when either
     * lookup throws (the exception is only logged), or when the value matches zero or several
     * records in the value entity.
     */
    public static String getCalculateChainDefaultValue(Long sourceId, String entityNumber, DynamicObject costDimensionDy, Map<Long, JSONArray> defaultValueMap){

        long costDimensionId = costDimensionDy.getLong("id");

        JSONArray defaultValArr = defaultValueMap.get(costDimensionId);
        if(defaultValArr == null || defaultValArr.size() == 0){
            return null;
        }
        List<Map<String,Object>> propFilterMapList = getDefaultValRule(defaultValArr,entityNumber);
        StringBuilder sb = new StringBuilder();
        Object resultValObj = null;
        try {
            // sb is filled by getDefaultValue and is read only after this call; it then holds "id"
            // or the objectproperties of the last rule tried.
            resultValObj = getDefaultValue(propFilterMapList, entityNumber ,sourceId ,sb);
        } catch (Exception e){
            LOGGER.info("CalculateChainDefaultValueHelper getDefaultValue error", e.getMessage());
        }
        LOGGER.info("CalculateChainDefaultValueHelper getDefaultValue resultValObj {}", resultValObj);
        if(resultValObj == null){
            return null;
        }

        String propName = sb.toString();
        String dimValue = null;

        try {
            dimValue = getBaseDataPropDimValueDy(resultValObj,propName,costDimensionDy);
        } catch (Exception e) {
            LOGGER.info("CalculateChainDefaultValueHelper getBaseDataPropDimValueDy error", e.getMessage());
        }

        LOGGER.info("GenerateCostSetUpDefaultValueHelper getBaseDataPropDimValueDy dimValue {}",dimValue);
        if(SWCStringUtils.isEmpty(dimValue)){
            return null;
        }
        return dimValue;
    }

    /**
     * Rules are tried in list order, and the first fixed value or non-null property value wins. A
     * rule without a filter returns its fixed value at once, or else reads propName from the
     * record whose id is sourceId. A rule with a filter counts only if sourceId is among the
     * records the filter returns. Example: rules [filter F, prop "name"] then [no filter, fixed
     * "X"] with sourceId 7: if record 7 fails F, the loop moves on and returns "X".
     */
    private static Object getDefaultValue(List<Map<String,Object>> propFilterMapList, String entityName, Long sourceId, StringBuilder sb){
        if(SWCStringUtils.isEmpty(entityName)){
            return null;
        }
        Object resultValObj = null;
        for (Map<String, Object> propFilterMap : propFilterMapList) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityName);

            String propName = (String) propFilterMap.get("propName");
            // Reset for each rule, so sb always names the rule being tried; an empty
            // objectproperties is recorded as "id".
            sb.setLength(0);
            sb.append(SWCStringUtils.isEmpty(propName) ? "id" : propName) ;


            String fixedValue = (String) propFilterMap.get("fixedValue");
            QFilter qFilter = (QFilter) propFilterMap.get("qFilter");

            String prop ;
            if(SWCStringUtils.isEmpty(propName) || "id".equals(propName)){
                prop = "id";
            }else{
                prop = "id," + propName;
            }
            DynamicObject sourceObj;

            if(qFilter == null){
                if(SWCStringUtils.isNotEmpty(fixedValue)){
                    return fixedValue;
                }else{
                    // With no filter, no fixed value and no property, the rule contributes
                    // nothing.
                    if(SWCStringUtils.isNotEmpty(propName)){
                        if(sourceId == null){
                            continue;
                        }
                        sourceObj = serviceHelper.queryOriginalOne(prop,sourceId);
                        resultValObj = sourceObj == null ? null : sourceObj.get(propName);
                    }

                }
            }else{
                if(sourceId == null){
                    continue;
                }
                // The filter runs over the whole entity and sourceId is then searched in the
                // result, so the filter acts as a condition on the source record.
                DynamicObject[] sourceObjArr = serviceHelper.queryOriginalArray(prop, new QFilter[]{qFilter});
                if(sourceObjArr.length == 0){
                    continue;
                }
                for (DynamicObject sourceObjTmp : sourceObjArr) {
                    if (sourceObjTmp.getLong("id") == sourceId.longValue()) {
                        sourceObj = sourceObjTmp;

                        // A fixed value is returned only when the source record passes the filter.
                        if (SWCStringUtils.isNotEmpty(fixedValue)) {
                            return fixedValue;
                        }else{
                            if(SWCStringUtils.isNotEmpty(propName)){
                                resultValObj = sourceObj.get(propName);
                                break;
                            }
                        }
                    }
                }
            }

            if(resultValObj != null){
                break;
            }

        }
        return resultValObj;
    }


    /**
     * Each JSON element becomes a map with fixedValue, propName and, only when
     * defaultvalruleentval is present, qFilter; an absent qFilter reads back as null and is
     * treated as "no filter". An empty entityNumber gives an empty list.
     */
    private static List<Map<String,Object>> getDefaultValRule(JSONArray defaultValArr, String entityNumber){
        List<Map<String,Object>> propFilterMapList = new ArrayList<>(defaultValArr.size());
        if(SWCStringUtils.isEmpty(entityNumber)){
            return propFilterMapList;
        }
        for (Object defaultValObj : defaultValArr) {
            // The first element that is not a JSONObject ends parsing, and later elements are
            // ignored.
            if(!(defaultValObj instanceof JSONObject)){
                break;
            }
            JSONObject defaultRuleObj = (JSONObject) defaultValObj;
            Map<String,Object> propFilterMap = new HashMap<>(3);
            propFilterMapList.add(propFilterMap);
            String fixedValueVal = defaultRuleObj.getString("fixedvalueval");

            propFilterMap.put("fixedValue",fixedValueVal);

            propFilterMap.put("propName",defaultRuleObj.getString("objectproperties"));

            JSONObject defaultValRuleEntObj = defaultRuleObj.getJSONObject("defaultvalruleentval");
            if(defaultValRuleEntObj == null){
                continue;
            }
            String filterCondition = defaultValRuleEntObj.getString("filterCondition");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // The filter JSON is resolved against the source entity's metadata, so its property
            // paths refer to that entity.
            QFilter qFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, filterCondition);
            propFilterMap.put("qFilter", qFilter);
        }

        return propFilterMapList;
    }


    /**
     * The value entity is the dimension's valuesource when valuetype is "1", and assistant data
     * details otherwise. Current-version, valid-status, enable and status conditions are added
     * only where the entity has those fields. A match is accepted only when exactly one record is
     * found.
     */
    private static String getBaseDataPropDimValueDy(Object resultValObj , String propName, DynamicObject costDimensionDy){
        String valueType = costDimensionDy.getString("valuetype");
        String entityNumber = "1".equals(valueType) ? costDimensionDy.getString("valuesource.number") : "bos_assistantdata_detail";
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();

        QFilter qFilter = getQFilterByPropName(resultValObj, propName);

        QFilter[] allFilter = {qFilter};
        if(dataEntityType.getProperty("iscurrentversion") != null) {
            allFilter = ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        }
        if(dataEntityType.getProperty("datastatus") != null) {
            allFilter = ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("datastatus", "not in", SWCHisBaseConstants.getInValidStatus())});
        }
        boolean enableDbFlag = isExistDbFlag(properties, "enable");
        String props = SWCHisBaseDataHelper.getSelectProperties(entityNumber);
        // enable = "1" is required only when enable appears as a comma-delimited token in the
        // select properties, has a non-empty alias, and the entity is not haos_adminorghr.
        if((props.contains(",enable,") || props.startsWith("enable,") || props.endsWith(",enable")) && !"haos_adminorghr".equals(entityNumber) && enableDbFlag) {
            allFilter = ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("enable", "=", "1")});
        }
        boolean statusDbFlag = isExistDbFlag(properties, "status");
        // status = "C" uses the same token and alias test, with no entity exception.
        if((props.contains(",status,") || props.startsWith("status,") || props.endsWith(",status")) && statusDbFlag) {
            allFilter = ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("status", "=", "C")});
        }

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityNumber);
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,number,name", allFilter);
        String dimValue = null;

        if(dynamicObjects.length == 1){
            DynamicObject dynamicObject = dynamicObjects[0];
            String displayProp = costDimensionDy.getString("displayproperty");
            // displayproperty "1" returns the number; any other value returns the name.
            dimValue = "1".equals(displayProp) ? dynamicObject.getString("number") : dynamicObject.getString("name");
        }else {
            if(dynamicObjects.length > 1){
                LOGGER.info("CalculateChainDefaultValueHelper getBaseDataPropDimValueDy result > 1");
            }else {
                LOGGER.info("CalculateChainDefaultValueHelper getBaseDataPropDimValueDy result not find");
            }
        }
        return dimValue;
    }

    /**
     * True only when the property exists and has a non-empty alias.
     */
    private static boolean isExistDbFlag(DataEntityPropertyCollection properties, String key){
        boolean isDbFlag = false;
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        if (iDataEntityProperty == null) {
            return isDbFlag;
        }else{
            String dbName = iDataEntityProperty.getAlias();
            if(SWCStringUtils.isNotEmpty(dbName)){
                isDbFlag = true;
                return isDbFlag;
            }
            return isDbFlag;
        }
    }

    /**
     * Picks the match field by substring: a path containing "name" matches on name, one containing
     * "number" matches on number, and anything else, including "id", matches on id as a Long.
     * Example: "employee.number" with value "A01" gives number = "A01", and "id" with value 42
     * gives id = 42L. A non-numeric value on an id branch throws NumberFormatException, which the
     * caller logs and turns into null.
     */
    private static QFilter getQFilterByPropName(Object resultValObj, String propName){
        String resultVal = String.valueOf(resultValObj);
        QFilter qFilter ;
        if(propName.isEmpty()){
            qFilter = new QFilter("id", "=", Long.valueOf(resultVal));
        }else if(propName.contains("name")){
            qFilter = new QFilter("name", "=", resultVal);
        }else if(propName.contains("number") || propName.contains("empnumber")) {
            qFilter = new QFilter("number", "=", resultVal);
        }else{
            qFilter = new QFilter("id", "=",  Long.valueOf(resultVal));
        }
        return qFilter;
    }

}
