/*
 * Supports cost config import with static helpers that share no state. One helper loads existing
 * config records for a bill form, adapter and set of sources, keyed by a composite string built
 * from org, source type, adapter, optional creator object and source. Another reads one cost
 * attribute's split flag. A third builds, per import column, which entity the column is resolved
 * against and with which query type: fixed columns come from the bill form id, and dynamic
 * "segment" columns come from the cost structure linked to the adapter. The last joins dimension
 * names for display.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

public class CostCfgImportHelper {
    private static final Log LOGGER=LogFactory.getLog(CostCfgImportHelper.class);

    /**
     * 根据不同业务单据获取已存在的数据<BR>
     * @param billFormId 业务单据ID
     * @param costAdapterId 成本适配ID
     * @param sourceIdList 来源ID列表
     * @param salaryFileIdList 薪资档案ID列表
     * @return map key orgId、costTypeId和costAdapterId和creatorObj和sourceId 组装的一个key
     */
    public static Map<String ,DynamicObject> queryCostCfgDy(String billFormId, long costAdapterId,
                                                            List<Long> sourceIdList, List<Long> salaryFileIdList){
        // The source type comes from the bill form id and decides both the extra filter and which
        // key layout is built below.
        Long sourceTypeId= CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        QFilter qFilter=new QFilter("costadapter.id","=",costAdapterId);
        qFilter.and(new QFilter("sourcetype","=",sourceTypeId));
        // Only records whose source is in sourceIdList are returned.
        qFilter.and(new QFilter("source","in",sourceIdList));
        String props= SWCHisBaseDataHelper.getSelectProperties(billFormId);
        // Salary file item configs are also narrowed to the given salary files, and their key
        // includes the creator object.
        if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceTypeId)){
            // 档案工资项类型需要按creatorobj过滤
            qFilter.and(new QFilter("creatorobj.id","in", salaryFileIdList));
        }
        // The history filter goes onto the same filter after all business conditions, so
        // everything is combined in one query.
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        QFilter[] filters=new QFilter[]{qFilter};
        SWCDataServiceHelper helper=new SWCDataServiceHelper(billFormId);
        DynamicObject[] costCfgQueryDys = helper.query(props, filters);
        // The map is sized to the result count; when two rows build the same key, the later row
        // replaces the earlier one.
        Map<String ,DynamicObject> keyAndCostCfgDyMap=new HashMap<>(costCfgQueryDys.length);
        for (DynamicObject costCfgQueryDy : costCfgQueryDys) {
            StringBuilder sb=new StringBuilder();
            long sourceId=costCfgQueryDy.getLong("source.id");
            if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceTypeId)){
                long creatorObjId=costCfgQueryDy.getLong("creatorobj.id");
                long orgId=costCfgQueryDy.getLong("createorg.id");
                // Key layout is org_sourceType_adapter_creator_source: org 100, type 3, adapter 7,
                // creator 55 and source 9 give "100_3_7_55_9".
                sb.append(orgId).append('_')
                        .append(sourceTypeId).append('_')
                        .append(costAdapterId).append('_')
                        .append(creatorObjId).append('_')
                        .append(sourceId);
            } else if (SWCCostConstants.COST_TYPE_ITEM.equals(sourceTypeId)){
                String qualityNumber=costCfgQueryDy.getString("qualitynumber");
                // For item-type configs, rows with a non-empty qualitynumber are never put in the
                // map, so callers cannot find them by key.
                if (SWCStringUtils.isNotEmpty(qualityNumber)){
                    // 带qualitynumber的数据不放入结果
                    continue;
                }
                long orgId=costCfgQueryDy.getLong("createorg.id");
                // Same layout without the creator part: org 100, type 3, adapter 7 and source 9
                // give "100_3_7_9". The default branch below builds the identical key.
                sb.append(orgId).append('_')
                        .append(sourceTypeId).append('_')
                        .append(costAdapterId).append('_')
                        .append(sourceId);
            } else {
                long orgId=costCfgQueryDy.getLong("createorg.id");
                sb.append(orgId).append('_')
                        .append(sourceTypeId).append('_')
                        .append(costAdapterId).append('_')
                        .append(sourceId);
            }
            keyAndCostCfgDyMap.put(sb.toString(),costCfgQueryDy);
        }
        return keyAndCostCfgDyMap;
    }

    /**
     * 判断该成本属性是否允许拆分<br>
     * @param id 成本属性ID
     * @return 是否允许拆分结果
     */
    public static boolean queryIsAllowedSplitById(Long id){
        // Reads only the isallowedsplit field of the single cost attribute row whose id matches.
        SWCDataServiceHelper serviceHelper=new SWCDataServiceHelper("lcs_costbizobj");
        QFilter idFilter=new QFilter("id","=",id);
        DynamicObject queryResult = serviceHelper.queryOne("isallowedsplit", new QFilter[]{idFilter});
        return queryResult.getBoolean("isallowedsplit");
    }

    /**
     * 初始化查询数据库表、视图信息<BR>
     * @param billFormId 业务单据ID
     * @param costAdapterId 成本适配ID
     * @return key为列标识名 value为key为数据库表或视图名、value为 对应查询信息枚举类型编号
     */
    public static Map<String, Map<String ,String>> initQueryDbNameAndTypeMap(String billFormId,Long costAdapterId){
        // Each import column key maps to a one-entry map of entity name to query type string. A
        // bill form id not listed below gets no fixed columns, only the dynamic ones.
        Map<String, Map<String ,String>> columnKeyAndQueryMap=new HashMap<>(2);
        switch (billFormId) {
            case "pcs_costdeptcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "haos_adminorghr");
                break;
            case "pcs_costitemcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsbs_salaryitem");
                break;
            case "pcs_costempcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hrpi_employee");
                break;
            case "pcs_costpostcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hbpm_positionhr");
                break;
            case "pcs_costsalaryfilecfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsas_salaryfile");
                break;
            case "pcs_costsalaryitemcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsbs_salaryitem");
                // The salary item config needs a third fixed column, salaryFileNumber, in addition
                // to org and config number.
                addSalaryFileItemQueryMap(columnKeyAndQueryMap);
                break;
            case "pcs_costgroupcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsas_payrollgrp");
                break;
            case "pcs_costjobcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hbjm_jobhr");
                break;
            default:
                break;
        }
        //动态列的queryMap
        initDyColumnQueryMap(costAdapterId, columnKeyAndQueryMap);
        return columnKeyAndQueryMap;
    }

    private static void addSalaryFileItemQueryMap(Map<String, Map<String ,String>> columnKeyAndQueryMap) {
        Map<String ,String> billNameAndQueryType=new HashMap<>(1);
        billNameAndQueryType.put("hsas_salaryfile","1");
        columnKeyAndQueryMap.put("salaryFileNumber",billNameAndQueryType);
    }

    private static void initDyColumnQueryMap(Long costAdapterId, Map<String, Map<String ,String>> columnKeyAndQueryMap) {
        // The adapter is first resolved to its cost structure, whose dimension entries each yield
        // at most one column.
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdapterId);
        DynamicObjectCollection costStruDimColl = CostCommonHelper.getCostStruDimById(costStruId);
        for (DynamicObject dimensionDy : costStruDimColl) {
            String importProperty = dimensionDy.getString("costdimension.importproperty");
            String queryDbType;
            // Only importproperty "1" maps to query type "1"; any other value, null included,
            // gives "0".
            if ("1".equals(importProperty)){
                queryDbType="1";
            } else {
                queryDbType="0";
            }
            Map<String ,String> billNameAndQueryType=new HashMap<>(1);
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String storageSetNumber = dimensionDy.getString("storageset.number");
            // Value type "1" resolves against the base data entity named in valuesource.id, and
            // value type "2" against bos_assistantdata_detail. Any other value type adds no
            // column. Example: storage set number "3", value type "2" and import property "0"
            // yield "segment3" -> {bos_assistantdata_detail: "0"}.
            if ("1".equals(valueType)){
                String baseDataNumber = dimensionDy.getString("costdimension.valuesource.id");
                billNameAndQueryType.put(baseDataNumber,queryDbType);
                columnKeyAndQueryMap.put("segment"+storageSetNumber,billNameAndQueryType);
            } else if ("2".equals(valueType)){
                billNameAndQueryType.put("bos_assistantdata_detail",queryDbType);
                columnKeyAndQueryMap.put("segment"+storageSetNumber,billNameAndQueryType);
            }
        }
    }

    /**
     * Every fixed layout resolves orgNumber against bos_org and costCfgNumber against the given
     * entity, both with query type "1". The parameter is the resolving entity, not the bill form.
     */
    private static void setColKeyAndQueryMap(Map<String, Map<String ,String>> columnKeyAndQueryMap, String billFormId) {
        Map<String ,String> orgBillNameAndQueryType=new HashMap<>(1);
        orgBillNameAndQueryType.put("bos_org","1");
        columnKeyAndQueryMap.put("orgNumber",orgBillNameAndQueryType);
        Map<String ,String> costCfgBillNameAndQueryType=new HashMap<>(1);
        costCfgBillNameAndQueryType.put(billFormId,"1");
        columnKeyAndQueryMap.put("costCfgNumber",costCfgBillNameAndQueryType);
    }

    /**
     * 获取要显示的维度名称通过维度<BR>
     * @param needShowDimensionEntryColl 需要显示的维度
     * @return 维度名集合
     */
    public static String getShowDimNameByShowDim( DynamicObjectCollection needShowDimensionEntryColl){
        List<String> dimNameList= new ArrayList<>();
        for (DynamicObject dimensionDy : needShowDimensionEntryColl) {
            String costDimensionName = dimensionDy.getString("costdimension.name");
            dimNameList.add(costDimensionName);
        }
        // Names are joined with "、" in entry order, so names A and B give "A、B"; an empty
        // collection gives an empty string.
        return String.join("、", dimNameList);
    }

}
