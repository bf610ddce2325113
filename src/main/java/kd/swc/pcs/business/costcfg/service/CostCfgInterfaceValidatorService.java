/*
 * Filters a batch of cost configuration records, each given as a field map, down to those that
 * pass validation against lookup data prepared in a CostCfgInterfaceQueryInfo. getCheckPassData
 * sends each record through validator, which calls the checks in a fixed order and stops at the
 * first failure, so a rejected record carries one message written into its own success and message
 * entries. The checks build on each other: required fields first, then value lookups, then the add
 * or update existence rules, then dimension, entry, date and percentage rules. Two sets created
 * per batch, plus the existing-id set taken from the query info, carry state from one record to
 * the next, so a duplicate inside the same batch is rejected and the outcome depends on record
 * order.
 */
package kd.swc.pcs.business.costcfg.service;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostCfgInterfaceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.vo.CostCfgInterfaceQueryInfo;

import org.apache.commons.collections.MapUtils;

/**
 * Holds no instance fields; per-batch state lives in locals of getCheckPassData or in the sets
 * obtained from the query info, and is passed down to the checks as parameters.
 */
public class CostCfgInterfaceValidatorService {

    /**
     * 必填入参字段
     */
    private static List<String> MUST_INPUT_FIELDS =  new ArrayList<>(10);
    static {
        // Fields every record must carry; the order here is the order in which missing labels
        // appear in the error message, and each key needs a label in getKeyAndNameMap or the
        // message would show null for it. The id field is not listed, so records without an id are
        // allowed and resolved by the add and update paths.
        MUST_INPUT_FIELDS.add("operate");
        MUST_INPUT_FIELDS.add("source");
        MUST_INPUT_FIELDS.add("sourcetype");
        MUST_INPUT_FIELDS.add("org");
        MUST_INPUT_FIELDS.add("costadapter");
        MUST_INPUT_FIELDS.add("bsed");
    }

    /**
     * Returns the passing records, in input order, as the same map objects; failing records are
     * left out of the result but are changed in place to success=false plus a message, so the
     * caller can report them from its own list. With no cost structure id the dimension collection
     * stays empty and the shown-dimension lookups receive an empty collection.
     */
    public List<Map<String, Object>> getCheckPassData(List<Map<String, Object>> data, CostCfgInterfaceQueryInfo queryInfo) {

        // 当前方案维度
        DynamicObjectCollection dimensionDyColl = new DynamicObjectCollection();
        Long costStruId = queryInfo.getCostStruId();
        if(!SWCObjectUtils.isEmpty(costStruId)){
            dimensionDyColl = CostCommonHelper.getCostStruDimById(costStruId);
        }

        // 第1步：批量查询数据
        // 成本对象类型下所有核算对象id
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap = queryInfo.getSourceTypeAndCostIdDyMap();
        // 成本对象类型下已存在的新增
        Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap = queryInfo.getSourceTypeAndCostCfgAddKeyMap();
        // 成本配置id
        Set<Long> costCfgExistsIds = queryInfo.getAllCostCfgExistIdSet();
        // 组织
        Map<Long, DynamicObject> orgMap = queryInfo.getOrgMap();
        // 成本维度方案
        Map<Long, DynamicObject> costAdapterMap = queryInfo.getCostAdapterMap();
        // 已存在的源数据
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap = queryInfo.getSourceTypeAndActualIdDyMap();
        // 根据4个字段分组组装key对应成本配置id
        Map<String, Long> costCfgExistKeyAndIdMap = queryInfo.getCostCfgExistKeyAndIdMap();
        // 该成本维度方案下的维度、维度成员数据
        Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap = queryInfo.getEntryDimDyColumnAndIdDyMap();

        // 第2步：独立校验
        // 临时缓存，新增key，更新的ID
        Set<String> addCostCfgKeySet = new HashSet<>(16);
        // Together with addCostCfgKeySet these hold what earlier records of this batch have
        // claimed: four-part keys of accepted adds and ids of accepted updates.
        Set<Long> updateExistId = new HashSet<>(16);
        List<Map<String, Object>> successList = new ArrayList<>(data.size());

        // Records are checked in list order, and the sets above grow as records pass, so of two
        // conflicting records the first is accepted and the later one is rejected.
        for (Map<String, Object> record : data) {
            // 不需要考虑传入数据分组的问题
            if (validator(dimensionDyColl, addCostCfgKeySet, updateExistId, record, sourceTypeAndCostIdDyMap, sourceTypeAndCostCfgAddKeyMap,
                    costCfgExistsIds, orgMap, costAdapterMap, sourceTypeAndActualIdDyMap,
                    costCfgExistKeyAndIdMap, entryDimDyColumnAndIdDyMap)) {
                successList.add(record);
            }
        }
        return successList;
    }

    /**
     * Returns false at the first failed check, so only one error message is ever written to a
     * record. checkValueLegal relies on the required fields being present, and the dimension and
     * entry checks rely on the source type already being known as department or employee.
     */
    private boolean validator(DynamicObjectCollection dimensionDyColl, Set<String> addCostCfgKeySet, Set<Long> updateExistId, Map<String, Object> record,
                              Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap,
                              Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap, Set<Long> costCfgExistsIds,
                              Map<Long, DynamicObject> orgMap, Map<Long, DynamicObject> costAdapterMap,
                              Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap, Map<String, Long> costCfgExistKeyAndIdMap,
                              Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap){

        boolean mustInputFlag =  checkMustInput(record);
        if(!mustInputFlag){
            return false;
        }

        boolean isValueLegalFlag = checkValueLegal(record, orgMap,
                costAdapterMap, sourceTypeAndActualIdDyMap,entryDimDyColumnAndIdDyMap
        );
        if(!isValueLegalFlag){
            return false;
        }

        // checkIsExist claims the batch key or id as soon as it passes, so a record that then
        // fails a later check still blocks a later record with the same key or id in this batch.
        boolean isExistFlag = checkIsExist(addCostCfgKeySet, updateExistId, costCfgExistsIds, record,
                sourceTypeAndCostCfgAddKeyMap, sourceTypeAndCostIdDyMap,
                costCfgExistKeyAndIdMap, orgMap, costAdapterMap, sourceTypeAndActualIdDyMap);
        if(!isExistFlag){
            return false;
        }

        // 校验过了必填、取消选中的维度组合数据不存在，继续判断维度必填数据不能为空
        boolean mustInputColumnDyFlag = validatorDyMustInputColumn(record, dimensionDyColl);
        if(!mustInputColumnDyFlag){
            return false;
        }

        // Runs after the dimension check, so an employee record with no cost setting entries
        // passes the per-entry loop there without iterating and is rejected here instead.
        boolean costTypeFlag = validatorCostCfgEntryType(record);
        if(!costTypeFlag){
            return false;
        }

        boolean dateFlag = validatorDate(record);
        if(!dateFlag){
            return false;
        }

        boolean proportionFlag = validatorProportion(record);
        if(!proportionFlag){
            return false;
        }

        return true;
    }

    /**
     * Applies the operate code: "1" adds, "2" updates, anything else fails. For adds, uniqueness
     * is by the key org_sourcetype_costadapter_source; e.g. org 100, source type 1, adapter 200
     * and source 300 give "100_1_200_300", which fails if that key is in the stored set for source
     * type 1 or was added earlier in this batch.
     */
    private boolean checkIsExist(Set<String> addCostCfgKeySet, Set<Long> updateExistId, Set<Long> costCfgExistsIds,
                                 Map<String, Object> record, Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap,
                                 Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap, Map<String, Long> costCfgExistKeyAndIdMap,
                                 Map<Long, DynamicObject> orgMap, Map<Long, DynamicObject> costAdapterMap,
                                 Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap) {

        // 成本维度方案
        Long costAdapterId = MapUtils.getLong(record, "costadapter");
        // 成本对象类型
        Long sourceTypeId = MapUtils.getLong(record, "sourcetype");
        // 操作类型
        String operateType = MapUtils.getString(record, "operate");
        // 成本对象数据源
        Long sourceId = MapUtils.getLong(record, "source");
        // 人力成本管理组织
        Long orgId = MapUtils.getLong(record, "org");
        // 主键Id
        Long id = MapUtils.getLong(record, "id");

        // An id of 0 is treated the same as no id at all.
        boolean pkIdNonNull = false;
        if(id!=null && id!= 0L){
            pkIdNonNull = true;
        }

        String addCostCfgKey = "";
        String errorMessage = "";
        if ("1".equals(operateType)) {
            // 新增时，数据库已存在的key，本次正在新增的key，组织、成本对象类型、成本维度方案、成本对象确定唯一一条数据
            Set<String> costCfgAddKeySet = sourceTypeAndCostCfgAddKeyMap.get(sourceTypeId);
            boolean isExistDbFlag = false;
            addCostCfgKey = orgId + "_" +sourceTypeId + "_" + costAdapterId + "_" + sourceId;
            // 数据库已存在数据
            if(!CollectionUtils.isEmpty(costCfgAddKeySet)
                    && costCfgAddKeySet.contains(addCostCfgKey)){
                isExistDbFlag =true;
            }
            // The key is rejected whether the clash is with stored data or with an earlier record
            // of this batch; the same "already exists" text is used for both.
            if(isExistDbFlag || addCostCfgKeySet.contains(addCostCfgKey)){

                DynamicObject orgDy = orgMap.get(orgId);
                String orgName = orgDy==null?"":orgDy.getString("name");

                DynamicObject costAdapterDy = costAdapterMap.get(costAdapterId);
                String costAdapterName = costAdapterDy==null?"":costAdapterDy.getString("name");

                // Names come from the same per-type source lookup that checkValueLegal used to
                // confirm the source exists. For a department the message shows its name, for an
                // employee the person's name and number; for any other case the message stays
                // empty but the record still fails.
                Map<Long, DynamicObject> actualIdDyMap = sourceTypeAndActualIdDyMap.get(sourceTypeId);

                if(!CollectionUtils.isEmpty(actualIdDyMap)){
                    DynamicObject dynamicObject =  actualIdDyMap.get(sourceId);
                    if(dynamicObject!=null){
                        // 部门
                        if(SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)){
                            String errorName = dynamicObject.getString("name");
                            errorMessage =ResManager.loadKDString("{0}：“{1}”在“{2}”下已存在数据。", "CostCfgInterfaceValidatorService_8", "swc-pcs-business",
                                    new Object[] {errorName,orgName,costAdapterName});
                        }
                        // 员工
                        else if(SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)){
                            String sourceName = dynamicObject.getString("person.name");
                            String sourceNumber = dynamicObject.getString("person.number");
                            String errorName = sourceName+'（'+sourceNumber+'）';
                            errorMessage =ResManager.loadKDString("{0}：“{1}”在“{2}”下已存在数据。", "CostCfgInterfaceValidatorService_18", "swc-pcs-business",
                                    new Object[] {errorName,orgName,costAdapterName});
                        }
                    }
                }

                addErrorMessage(record, errorMessage);
                return false;
            }
            else{
                // With a new key, a supplied id must also be new; it fails when already in the
                // existing-id set, which also holds ids taken by earlier adds of this batch.
                if(pkIdNonNull){
                    if(costCfgExistsIds.contains(id)){
                        errorMessage =ResManager.loadKDString("主键已存在。", "CostCfgInterfaceValidatorService_9", "swc-pcs-business",
                                new Object[] {});
                        addErrorMessage(record, errorMessage);
                        return false;
                    }
                }
            }
        }else if("2".equals(operateType)){
            // No batch key is recorded for updates; update duplicates are tracked by id inside
            // validatorUpdate instead.
            boolean isSuccess = validatorUpdate(costAdapterId, sourceTypeId, sourceId, orgId, id, updateExistId,
                    costCfgExistsIds, record,sourceTypeAndCostIdDyMap, costCfgExistKeyAndIdMap );
            if(!isSuccess){
                return false;
            }
        }
        else {
            // Any other code, such as "3" or a padded " 1", is rejected.
            errorMessage =ResManager.loadKDString("“操作类型”不正确。", "CostCfgInterfaceValidatorService_11", "swc-pcs-business",
                    new Object[] {});
            addErrorMessage(record, errorMessage);
            return false;
        }
        // 校验通过
        // 新增时，要将本次校验通过的数据得数据对比
        if ("1".equals(operateType)) {
            // Claims the key and id now, before the remaining checks in validator run, so later
            // records of this batch with the same key or id are rejected even if this one fails
            // afterwards.
            addCostCfgKeySet.add(addCostCfgKey);
            if(pkIdNonNull){
                costCfgExistsIds.add(id);
            }
        }

        return true;
    }

    /**
     * 操作类型=修改，校验参数是否合法
     */
    private boolean validatorUpdate(Long costAdapterId, Long sourceTypeId, Long sourceId, Long orgId, Long id,
                                    Set<Long> updateExistId, Set<Long> costCfgExistsIds, Map<String, Object> record,
                                    Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap,
                                    Map<String, Long> costCfgExistKeyAndIdMap ) {

        // The message prepared here by source type is the fallback used whenever the record cannot
        // be resolved to a stored configuration. Both the id and the no-id path end by loading the
        // stored row and requiring its org, source type, adapter and source to equal the record's,
        // so an update is accepted only when those four values match.
        String errorMessage = "";
        if(SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)){
            errorMessage =ResManager.loadKDString("根据人力成本维度方案与组织未匹配到唯一一条数据。", "CostCfgInterfaceValidatorService_24", "swc-pcs-business",
                    new Object[] {});
        }
        else if(SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)){
            errorMessage =ResManager.loadKDString("根据人力成本维度方案与人员未匹配到唯一一条数据。", "CostCfgInterfaceValidatorService_25", "swc-pcs-business",
                    new Object[] {});
        }

        boolean pkIdNonNull = false;
        if(id!=null && id!= 0L){
            pkIdNonNull = true;
        }
        /**
         * 获取主键：
         * 有id 的情况，判断id是否合理
         * 无id 的情况，获取数据库的id，判断id是否合理
         */
        String existCostCfgKey = orgId + "_" +sourceTypeId + "_" + costAdapterId + "_" + sourceId;
        // With an id, it must be among the stored configurations of the record's source type;
        // otherwise the message tells apart an id that is in the existing-id set under other
        // values from one that does not exist at all.
        if(pkIdNonNull){
            Map<Long, DynamicObject> costCfgIdDyMap = sourceTypeAndCostIdDyMap.get(sourceTypeId);
            DynamicObject dynamicObject = costCfgIdDyMap.get(id);
            if(dynamicObject == null){
                // 追加一层id是否存在限制的判断
                // 先查询数据是否合理
                if(costCfgExistsIds.contains(id)){
                    errorMessage =ResManager.loadKDString("“成本对象类型”、“人力成本维度方案”、“对象”字段值与根据“主键id”获取数据不一致，无法修改。", "CostCfgInterfaceValidatorService_38", "swc-pcs-business",
                            new Object[] {});
                }
                // 判断id是否合理
                else{
                    errorMessage =ResManager.loadKDString("主键id不存在。", "CostCfgInterfaceValidatorService_39", "swc-pcs-business",
                            new Object[] {});
                }
                addErrorMessage(record, errorMessage);
                return false;
            }
        }
        else{
            // 根据参数，获取主键id
            id = costCfgExistKeyAndIdMap.get(existCostCfgKey);
            // Without an id, the four-part key finds the stored id; the id is written back into
            // the record so whatever consumes the passed records sees the resolved id.
            if (SWCObjectUtils.isEmpty(id)) {
                addErrorMessage(record, errorMessage);
                return false;
            }
            record.put("id",id);
        }
        // 走到这里，id一定会存在
        // 判断数据是否一致，刚校验是否存在：根据id获取数据库数据
        Map<Long, DynamicObject> costCfgIdDyMap = sourceTypeAndCostIdDyMap.get(sourceTypeId);
        // Reached with an id from either path; the row is fetched again from the same per-type
        // map.
        DynamicObject costCfgDy = costCfgIdDyMap.get(id);
        if (costCfgDy == null) {
            addErrorMessage(record, errorMessage);
            return false;
        }

        // 成本维度方案、成本对象类型、成本对象数据源 确定唯一数据，都已查询出来，对比前端传入与数据库记录是否一致
        long dbOrgId = costCfgDy.getLong("createorg.id");
        long dbCostAdapterId = costCfgDy.getLong("costadapter.id");
        long dbSourceId = costCfgDy.getLong("source.id");
        long dbSourceTypeId = costCfgDy.getLong("sourcetype.id");

        String dbExistCostCfgKey = dbOrgId + "_" +dbSourceTypeId + "_" + dbCostAdapterId + "_" + dbSourceId;
        if(!SWCStringUtils.equals(dbExistCostCfgKey, existCostCfgKey)){
            errorMessage =ResManager.loadKDString("“成本对象类型”、“人力成本维度方案”、“对象”字段值与根据“主键id”获取数据不一致，无法修改。", "CostCfgInterfaceValidatorService_38", "swc-pcs-business",
                    new Object[] {});
            addErrorMessage(record, errorMessage);
            return false;
        }
        /**
         * 1. 校验成本主表组织是否被修改，如果修改，更新失败
         * 2. 校验重复，操作类型为修改时，该组织下只允许修改一条数据
         */
        Long dbCreateOrgId = costCfgDy.getLong("createorg.id");
        // Compares with Long.equals, so the org values are compared by value and not by reference.
        if (!dbCreateOrgId.equals(orgId)) {
            errorMessage =ResManager.loadKDString("人力成本管理组织不允许修改。", "CostCfgInterfaceValidatorService_19", "swc-pcs-business",
                    new Object[] {});
            addErrorMessage(record, errorMessage);
            return false;
        }

        // 校验重复：操作类型为修改时，该组织下只允许修改一条数据
        if(updateExistId.contains(id)){
            // The first update to an id in the batch is accepted and recorded; any later record
            // resolving to the same id, whether given directly or found by key, is rejected.
            errorMessage =ResManager.loadKDString("人力成本维度方案下该组织存在重复数据，无法更新。", "CostCfgInterfaceValidatorService_26", "swc-pcs-business",
                    new Object[] {});
            addErrorMessage(record, errorMessage);
            return false;
        }
        else{
            updateExistId.add(id);
        }
        return true;
    }

    /**
     * Checks every required field before reporting, so one message lists all missing ones; e.g.
     * missing org and bsed gives their labels joined by ”、“ inside the template, producing
     * “人力成本管理组织”、“生效日期”入参不能为空。 Emptiness is judged by SWCObjectUtils.isEmpty.
     */
    private boolean checkMustInput(Map<String, Object> record) {

        // 用来存放 key value
        Map<String, String> keyAndNameMap = getKeyAndNameMap();

        List<String> notPassFields = new ArrayList<>(10);
        boolean isPass = true;
        for (String field : MUST_INPUT_FIELDS){
            if(SWCObjectUtils.isEmpty(record.get(field))){
                isPass = false;
                // 只拿出表头
                String fieldName = keyAndNameMap.get(field);
                notPassFields.add(fieldName);
            }
        }

        if(!isPass){
            String message =
                    MessageFormat.format(ResManager.loadKDString("“{0}”入参不能为空。","CostCfgInterfaceValidatorService_2", "swc-pcs-business", new Object[0]),notPassFields.stream().collect(Collectors.joining("”、“")));
            addErrorMessage(record, message);
        }
        return isPass;
    }

    /**
     * Maps each required key to its localized label, loading the labels again on each call instead
     * of caching them.
     */
    private Map<String, String> getKeyAndNameMap() {
        Map<String, String> keyAndNameMap = new HashMap<>(16);

        String operateName = ResManager.loadKDString("操作类型", "CostCfgInterfaceValidatorService_32", "swc-pcs-business", new Object[0]);
        keyAndNameMap.put("operate", operateName);

        String sourceName = ResManager.loadKDString("成本对象数据源", "CostCfgInterfaceValidatorService_33", "swc-pcs-business", new Object[0]);
        keyAndNameMap.put("source", sourceName);

        String sourceTypeName = ResManager.loadKDString("成本对象", "CostCfgInterfaceValidatorService_34", "swc-pcs-business", new Object[0]);
        keyAndNameMap.put("sourcetype", sourceTypeName);

        String orgName = ResManager.loadKDString("人力成本管理组织", "CostCfgInterfaceValidatorService_35", "swc-pcs-business", new Object[0]);
        keyAndNameMap.put("org", orgName);

        String costAdapterName = ResManager.loadKDString("成本维度方案", "CostCfgInterfaceValidatorService_36", "swc-pcs-business", new Object[0]);
        keyAndNameMap.put("costadapter", costAdapterName);

        String bsedName = ResManager.loadKDString("生效日期", "CostCfgInterfaceValidatorService_37", "swc-pcs-business", new Object[0]);
        keyAndNameMap.put("bsed", bsedName);

        return keyAndNameMap;
    }

    /**
     * 校验主表字段值是否合法
     * 成本配置分录值是否合法
     */
    private boolean checkValueLegal(Map<String, Object> record, Map<Long, DynamicObject> orgMap,
                                    Map<Long, DynamicObject> costAdapterMap, Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap,
                                    Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {

        // Checks run in order and the first failure stops: the source type must be department or
        // employee, org and adapter must be in the preloaded maps, the source must be in the map
        // for its type, then the id string goes to CostCommonHelper.isNumber and, when not empty,
        // must be at most 19 characters.
        Long orgId = MapUtils.getLong(record, "org");
        Long costAdapterId = MapUtils.getLong(record, "costadapter");
        Long sourceTypeId = MapUtils.getLong(record, "sourcetype");
        Long sourceId = MapUtils.getLong(record, "source");
        String idStr = MapUtils.getString(record, "id");

        // 成本对象类型是否在范围内
        String errorMessage = "";
        // A null or any other source type id fails here; every later check depends on it being one
        // of these two.
        if (!SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId) && !SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)) {
            errorMessage =
                    ResManager.loadKDString("“成本对象”字段值不可用。", "CostCfgInterfaceValidatorService_4", "swc-pcs-business", new Object[] {});
            addErrorMessage(record, errorMessage);
            return false;
        }

        // id是否存在
        if (!orgMap.containsKey(orgId)) {
            errorMessage =
                    ResManager.loadKDString("“人力成本管理组织”字段值不存在。", "CostCfgInterfaceValidatorService_6", "swc-pcs-business", new Object[] {});
            addErrorMessage(record, errorMessage);
            return false;
        }

        // id是否存在
        if (!costAdapterMap.containsKey(costAdapterId)) {
            errorMessage = ResManager.loadKDString("“人力成本维度方案”字段值不存在。", "CostCfgInterfaceValidatorService_7",
                    "swc-pcs-business", new Object[] {});
            addErrorMessage(record, errorMessage);
            return false;
        }
        // 根据成本对象类型获取成本对象
        Map<Long, DynamicObject> sourceTypeDbMap = sourceTypeAndActualIdDyMap.get(sourceTypeId);

        // sourceIsNotExist returns true when the source is missing, so true means failure here; an
        // absent or empty map for the source type also fails.
        if (sourceIsNotExist(sourceId, sourceTypeDbMap)) {
            errorMessage =
                    ResManager.loadKDString("“成本对象数据源”字段值不存在。", "CostCfgInterfaceValidatorService_5", "swc-pcs-business", new Object[] {});
            addErrorMessage(record, errorMessage);
            return false;
        }
        boolean numberFlag = CostCommonHelper.isNumber(idStr);
        if(!numberFlag){
            errorMessage =ResManager.loadKDString("入参“主键id”格式错误，请输入长整型。", "CostCfgInterfaceValidatorService_27", "swc-pcs-business", new Object[] {});
            addErrorMessage(record, errorMessage);
            return false;
        }
        // 如果主键不为空，判断其长度
        // 长整型最大只支持19位
        if(SWCStringUtils.isNotEmpty(idStr) && idStr.length() > 19){
            // Nineteen characters is the digit count of Long.MAX_VALUE, so a longer string cannot
            // fit in a long.
            errorMessage =ResManager.loadKDString("“主键id”字段长度超过上限，请调整。", "CostCfgInterfaceValidatorService_30", "swc-pcs-business", new Object[] {});
            addErrorMessage(record, errorMessage);
            return false;
        }
        /**
         * 成本配置分录是否存在
         */
        if(!checkEntryColumnDy(record, entryDimDyColumnAndIdDyMap)
                || !checkEntryTypeColumnDy(record, entryDimDyColumnAndIdDyMap)){
            // Cost setting entries are checked first; because of ||, fallback entries are checked
            // only when those pass.
            return false;
        }

        return true;
    }

    /**
     * An absent or empty entry list passes here; whether entries are required at all is decided in
     * validatorCostCfgEntryType.
     */
    private boolean checkEntryColumnDy(Map<String, Object> record, Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {
        List<Map<String, Object>> costCfgEntryList = CostCfgInterfaceHelper.getCostCfgEntryList(record);
        if(CollectionUtils.isEmpty(costCfgEntryList)){
            return true;
        }
        for (Map<String, Object> costCfgEntryMap : costCfgEntryList) {
            Map<String, Object> costStruCfgValue = CostCfgInterfaceHelper.getCostStruCfgValue(costCfgEntryMap);
            if(!checkEntryDyIsExist("1", costStruCfgValue, record, entryDimDyColumnAndIdDyMap)){
                return false;
            }
        }
        return true;
    }

    /**
     * Only department records have their fallback entries checked; for employees this always
     * passes.
     */
    private boolean checkEntryTypeColumnDy(Map<String, Object> record, Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {
        Long sourceTypeId = MapUtils.getLong(record, "sourcetype");
        if(SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)){
            List<Map<String, Object>> costCfgEntryList = CostCfgInterfaceHelper.getCostCfgTypeEntryList(record);
            if(CollectionUtils.isEmpty(costCfgEntryList)){
                return true;
            }
            for (Map<String, Object> costCfgEntryMap : costCfgEntryList) {
                Map<String, Object> costStruCfgValue = CostCfgInterfaceHelper.getCostStruTypeCfgValue(costCfgEntryMap);
                if(!checkEntryDyIsExist("2", costStruCfgValue, record, entryDimDyColumnAndIdDyMap)){
                    return false;
                }
            }
        }
        return true;
    }

    // 维护成本设置值是否存在，公用方法
    private boolean checkEntryDyIsExist(String type, Map<String, Object> costStruCfgValue,
                                        Map<String, Object> record, Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {
        /**
         * 维度数据为空时：
         * 成本对象为员工，校验不通过
         * 其他情况不需要校验是否存在
         */
        if(costStruCfgValue==null || costStruCfgValue.size()<=0){
            // An empty value map fails only for employees and passes for departments; the type "2"
            // caller is reached only for departments.
            Long sourceTypeId = MapUtils.getLong(record, "sourcetype");

            if(SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)){
                String errorMessage =
                        ResManager.loadKDString("“成本维度组合值”入参不能为空。", "CostCfgInterfaceValidatorService_31", "swc-pcs-business", new Object[] {});
                addErrorMessage(record, errorMessage);
                return false;
            }
            else{
                return  true;
            }
        }
        // Keys are dimension ids and values are member ids, parsed with Long.valueOf, so a
        // non-numeric key, or a non-numeric value for a dimension that has members, throws
        // NumberFormatException uncaught here and in getCheckPassData. Null values are skipped;
        // e.g. {"5": "88"} fails when dimension 5 has members but none with id 88.
        for (Iterator<Map.Entry<String, Object>> iterator = costStruCfgValue.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Object> next = iterator.next();
            // 维度id，使用String
            String dimId = next.getKey();
            Object valueObj = next.getValue();
            if(valueObj==null){
                continue;
            }
            String errorMessage ="";
            if("1".equals(type)){
                errorMessage = ResManager.loadKDString("“成本维度组合值”字段值“{0}”不存在。", "CostCfgInterfaceValidatorService_28", "swc-pcs-business",
                        new Object[] {valueObj});
            }
            // type == 2
            else {
                errorMessage = ResManager.loadKDString("“兜底成本维度组合值”字段值“{0}”不存在。", "CostCfgInterfaceValidatorService_29", "swc-pcs-business",
                        new Object[] {valueObj});
            }
            // 维度是根据维度表获取的，详细数据来源是人力成本维度方案下的值
            String valueStr = String.valueOf(valueObj);
            // A dimension id missing from the preloaded map is handled like a dimension with no
            // members, where only an empty string value passes; an empty value passes for a
            // dimension with members too.
            Map<Long, DynamicObject> entryDimIdAndDyMap = entryDimDyColumnAndIdDyMap.get(Long.valueOf(dimId));
            if(!CollectionUtils.isEmpty(entryDimIdAndDyMap) && SWCStringUtils.isNotEmpty(valueStr)){
                DynamicObject dynamicObject = entryDimIdAndDyMap.get(Long.valueOf(valueStr));
                if(dynamicObject==null){
                    addErrorMessage(record, errorMessage);
                    return false;
                }
            }
            // 维度下没有成员数据时，值不为空则校验不通过
            else{
                // 为空时跳过
                if(SWCStringUtils.isEmpty(valueStr)){
                    continue;
                }
                // 不为空时返回false
                else{
                    addErrorMessage(record, errorMessage);
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Returns true when the source is missing: the type's map is null or empty, or it does not
     * contain sourceId.
     */
    private boolean sourceIsNotExist(Long sourceId, Map<Long, DynamicObject> sourceTypeDbMap) {
        // 分组后的字典为空
        if (CollectionUtils.isEmpty(sourceTypeDbMap)) {
            return true;
        }
        // 分组后的字典不为空，当前传入的对象id数据在字典里不存在
        return !CollectionUtils.isEmpty(sourceTypeDbMap) && !sourceTypeDbMap.containsKey(sourceId);
    }

    /**
     * 校验填写：
     * 成本设置分录至少填写一个可维护的维度值
     * 成本对象为部门时，兜底设置的必填维度不能为空
     */
    private boolean validatorDyMustInputColumn(Map<String, Object> record, DynamicObjectCollection dimensionDyColl) {
        // Shown dimensions come from CostCfgHelper for the "COST" scope of this source type; an
        // entry passes when any one shown dimension has a non-empty value, e.g. with shown
        // dimensions 5 and 6 the values {"5": "", "6": "12"} pass, while {"7": "12"} fails because
        // 7 is not shown.
        List<Map<String, Object>> entryList = CostCfgInterfaceHelper.getCostCfgEntryList(record);
        // 成本维度方案，成本维度方案是否填写根据操作类型和数据库数据前面校验已确定是，不必重复校验
        Long sourceTypeId = MapUtils.getLong(record, "sourcetype");
        // 当前单据所配置的成本对象下，成本设置下操作可显示的维度
        DynamicObjectCollection needShowDimensionColl = CostCfgHelper.getNeedShowDimensionColl(sourceTypeId,
                "COST", dimensionDyColl);
        // 当前成本对象为员工时，必须有可维护的维度
        if(SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)){
            if(CollectionUtils.isEmpty(needShowDimensionColl)){
                String errorMessage = ResManager.loadKDString("没有可维护的维度。","CostCfgInterfaceValidatorService_22", "swc-pcs-business", new Object[0]);
                addErrorMessage(record, errorMessage);
                return false;
            }
        }

        // 当前成本对象为部门时，在没有可维护的维度时，如果分录存在，校验失败
        if(SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)){
            // A department may have no shown dimensions only if it also sends no cost setting
            // entries.
            if(CollectionUtils.isEmpty(needShowDimensionColl)&&!CollectionUtils.isEmpty(entryList)){
                String errorMessage = ResManager.loadKDString("没有可维护的维度。","CostCfgInterfaceValidatorService_22", "swc-pcs-business", new Object[0]);
                addErrorMessage(record, errorMessage);
                return false;
            }
        }

        // Values are looked up by the dimension id as a string, matching the string keys that
        // checkEntryDyIsExist parses.
        for (Map<String, Object> entryMap : entryList) {
            Map<String, Object> costStruCfgValue = CostCfgInterfaceHelper.getCostStruCfgValue(entryMap);
            boolean isFillValueFlag = false;
            for (DynamicObject needShowDimensionDy : needShowDimensionColl) {
                long dimId = needShowDimensionDy.getLong("costdimension.id");
                Object dimValueObj = costStruCfgValue.get(String.valueOf(dimId));
                if(!SWCObjectUtils.isEmpty(dimValueObj)){
                    isFillValueFlag = true;
                    break;
                }
            }
            if(!isFillValueFlag){
                String errorMessage = ResManager.loadKDString("请至少填写一个人力成本维度值。","CostCfgInterfaceValidatorService_23", "swc-pcs-business", new Object[0]);
                addErrorMessage(record, errorMessage);
                return false;
            }
        }

        // 成本对象是部门，校验部门兜底设置的必填维度
        if(SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)){
            // 优先级下显示的维度
            DynamicObjectCollection needShowDimensionTypeColl = CostCfgHelper.getNeedShowDimensionColl(sourceTypeId,
                    "PRIORITY", dimensionDyColl);
            // 先找到必填维度
            List<Long> requiredInputDimIdList = new ArrayList<>(10);
            // Only dimensions flagged isrequired in the "PRIORITY" scope are enforced on fallback
            // entries; when none are flagged the method returns before reading those entries.
            for (Iterator<DynamicObject> iterator = needShowDimensionTypeColl.iterator(); iterator.hasNext();) {
                DynamicObject dimensionDy = iterator.next();
                boolean isRequired = dimensionDy.getBoolean("isrequired");
                long dimId = dimensionDy.getLong("costdimension.id");
                if(isRequired){
                    requiredInputDimIdList.add(dimId);
                }
            }
            //优先级下显示的维度未设置必填
            if(CollectionUtils.isEmpty(requiredInputDimIdList)){
                return true;
            }
            List<Map<String, Object>> costCfgTypeEntryList = CostCfgInterfaceHelper.getCostCfgTypeEntryList(record);

            // 逐条检查分录，数据不全时，直接反馈错误结果，不再继续检查
            for (Map<String, Object> entryMap : costCfgTypeEntryList) {
                Map<String, Object> costStruCfgValue = CostCfgInterfaceHelper.getCostStruTypeCfgValue(entryMap);

                // 逐个检查必填值，数据不全时，直接反馈错误结果，不再继续检查
                for (Long dimId : requiredInputDimIdList) {
                    // The message names the dimension by its id, not by a label; e.g. required
                    // dimension 5 left empty in any fallback entry gives 维度“5”不能为空。
                    String dimIdStr = String.valueOf(dimId);
                    Object dimValueObj = costStruCfgValue.get(dimIdStr);
                    if(SWCObjectUtils.isEmpty(dimValueObj)){
                        String errorMessage = ResManager.loadKDString("维度“{0}”不能为空。","CostCfgInterfaceValidatorService_12", "swc-pcs-business", new Object[]{dimIdStr});
                        addErrorMessage(record, errorMessage);
                        return false;
                    }
                }
            }

        }

        return true;
    }

    /**
     * Only employees must send at least one cost setting entry; departments may send none.
     */
    private boolean validatorCostCfgEntryType(Map<String, Object> record) {
        Long sourceType = MapUtils.getLong(record, "sourcetype");
        // 对象类型为员工时，校验分录
        if(SWCCostConstants.COST_TYPE_EMP.equals(sourceType)){
            List<Map<String, Object>> costCfgEntryList = CostCfgInterfaceHelper.getCostCfgEntryList(record);
            if(CollectionUtils.isEmpty(costCfgEntryList)){
                String errorMessage = ResManager.loadKDString("请填写成本设置。","CostCfgInterfaceValidatorService_21", "swc-pcs-business", new Object[0]);
                addErrorMessage(record, errorMessage);
                return false;
            }
        }
        return true;
    }

    /**
     * A Date or Long is accepted as it is; a String must parse with the pattern yyyy-MM-dd via
     * SWCDateTimeUtils.parseDate, and any other type, such as an Integer, fails. The parsed value
     * is discarded, so the record keeps its original string.
     */
    private boolean validatorDate(Map<String, Object> record) {
        Object bsedObj = MapUtils.getObject(record, "bsed");
        // 日期为Date或Long时通过，否则校验是否是字符串格式，能否转为日期
        if(!(bsedObj instanceof Date) && !(bsedObj instanceof Long)){
            String errorMessage = ResManager.loadKDString("生效日期格式为yyyy-mm-dd，请确认调整。","CostCfgInterfaceValidatorService_14", "swc-pcs-business", new Object[0]);
            if(!(bsedObj instanceof String)){
                addErrorMessage(record, errorMessage);
                return false;
            }
            else {
                String bsedStr = String.valueOf(bsedObj);
                try {
                    SWCDateTimeUtils.parseDate(bsedStr, "yyyy-MM-dd");
                } catch (ParseException e) {
                    addErrorMessage(record, errorMessage);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each cost setting entry needs calcostproportion. The result of
     * CostCommonHelper.numberRemoveZero may have at most two digits after the dot, and the value,
     * parsed from the original text as a BigDecimal, must lie in (0, 100]: 100 passes, while 0 and
     * 100.5 fail.
     */
    private boolean validatorProportion(Map<String, Object> record) {

        List<Map<String, Object>> entryList = CostCfgInterfaceHelper.getCostCfgEntryList(record);
        for (Map<String, Object> entryMap : entryList) {
            try{
                Object proportionObj = entryMap.get("calcostproportion");
                if(proportionObj==null){
                    String message = ResManager.loadKDString("“成本设置百分比”入参不能为空。","CostCfgInterfaceValidatorService_20", "swc-pcs-business", new Object[0]);
                    addErrorMessage(record, message);
                    return false;
                }
                String proportionStr = String.valueOf(proportionObj);
                String result = CostCommonHelper.numberRemoveZero(proportionStr);
                if(result.contains(".")){
                    // 取小数位数
                    int length = result.length();
                    // Counts the characters after the first dot; e.g. a result of "12.345" has
                    // three and fails.
                    String substring = result.substring(result.indexOf('.') + 1, length);
                    if(substring.length()>2){
                        String errorMessage =ResManager.loadKDString("“百分比”只能输入2位小数的数值。", "CostCfgInterfaceValidatorService_42", "swc-pcs-business",
                                new Object[] {});
                        addErrorMessage(record, errorMessage);
                        return false;
                    }
                }

                // compareTo ignores scale, so 100.00 compares equal to 100 and passes the upper
                // bound.
                BigDecimal proportion = new BigDecimal(proportionStr);
                // 百分比范围(0,100]
                if(proportion.compareTo(BigDecimal.ZERO)>0
                        &&proportion.compareTo(new BigDecimal(100))<=0){
                    continue;
                }
                else {
                    String errorMessage =ResManager.loadKDString("百分比超出数值范围(0,100]。", "CostCfgInterfaceValidatorService_41", "swc-pcs-business",
                            new Object[] {});
                    addErrorMessage(record, errorMessage);
                    return false;
                }

            }catch (Exception e){
                // Any exception in the block ends here, e.g. a NumberFormatException from new
                // BigDecimal("abc"), and is reported with the two-decimal text under its own
                // resource key.
                String errorMessage =ResManager.loadKDString("“百分比”只能输入2位小数的数值。", "CostCfgInterfaceValidatorService_40", "swc-pcs-business",
                        new Object[] {});
                addErrorMessage(record, errorMessage);
                return false;
            }
        }

        return true;
    }

    /**
     * Overwrites any earlier success or message on the record; every caller returns false right
     * after, so each record holds the message of its first failed check.
     */
    private void addErrorMessage(Map<String, Object> record, String message) {
        record.put("success", Boolean.FALSE);
        record.put("message", message);
    }
}
