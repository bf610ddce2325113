/*
 * Builds the ordered map of export column keys to localized captions for cost configuration bills,
 * together with query helpers used around the export. getExportColumnMap adds, in order, the
 * organization number, the bill-specific number and name columns, the fixed date, type and
 * proportion columns, and finally one column per cost segment. It resolves the segments through
 * queryCostStruByAdapter and CostCommonHelper. The remaining methods are independent lookups: they
 * load cost segments by id, count the rows to export, and map employees to their current
 * position-organization relation.
 */
package kd.swc.pcs.business.costcfg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

public class CostCfgExportHelper {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    public static final String SWC_PCS_BUSINESS = "swc-pcs-business";

    /**
     * 获取导出字段
     * @param billFormId
     * @param costAdapterId
     * @return
     */
    public static Map<String,String> getExportColumnMap(String billFormId, Long costAdapterId) {
        // A LinkedHashMap keeps insertion order, so the order of the put calls below is the column
        // order of the export.
        LinkedHashMap<String,String> entryHeadMap = new LinkedHashMap<>(16);

        // 导出组织字段
        entryHeadMap.put("orgNumber", ResManager.loadKDString("人力成本管理组织.编码","CostCfgExportHelper_36",SWC_PCS_BUSINESS,new Object[0]));

        // 根据单据明细显示字段
        addFixExportColumnByBillName(billFormId, entryHeadMap);

        // 导出字段
        addFixExportColumn(entryHeadMap, billFormId);

        // 导出动态列字段
        addDynamicsExportColumn(costAdapterId, entryHeadMap, billFormId);
        // The caller receives the same mutable map that the helpers filled.
        return entryHeadMap;
    }

    /**
     * 添加固定字段
     * @param entryHeadMap
     * @param billFormId
     */
    private static void addFixExportColumn(LinkedHashMap<String, String> entryHeadMap, String billFormId) {
        // bsed and proportion are added for every bill, while costCfgType sits between them only
        // for the department and item bills.
        entryHeadMap.put("bsed", ResManager.loadKDString("生效日期","CostCfgExportHelper_38",SWC_PCS_BUSINESS,new Object[0]));

        if("pcs_costdeptcfg".equals(billFormId) || "pcs_costitemcfg".equals(billFormId)){
            entryHeadMap.put("costCfgType", ResManager.loadKDString("成本设置类型","CostCfgExportHelper_37",SWC_PCS_BUSINESS,new Object[0]));
        }

        entryHeadMap.put("proportion", ResManager.loadKDString("百分比(%)","CostCfgExportHelper_26",SWC_PCS_BUSINESS,new Object[0]));
    }

    /**
     * 添加动态字段
     * @param costAdapterId
     * @param entryHeadMap
     * @param billFormId
     */
    private static void addDynamicsExportColumn(Long costAdapterId, LinkedHashMap<String, String> entryHeadMap, String billFormId) {
        // A null or zero adapter id adds no segment columns. A missing adaption makes
        // queryCostStruByAdapter return 0L, which is still passed on as the structure id.
        if(costAdapterId == null || costAdapterId == 0L){
            return;
        }
        Long costStruId = queryCostStruByAdapter(costAdapterId);
        Map<String, String> segmentAndDimNameMap = CostCommonHelper.queryCostStruSegmentAndDimNameMap(costStruId, billFormId);
        Iterator<Map.Entry<String, String>> iterator = segmentAndDimNameMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            String value = next.getValue();
            // Keys are the segment keys prefixed with "segment", so key "3" becomes "segment3".
            // They are added in the iteration order of the returned map, and an equal key replaces
            // the earlier caption.
            entryHeadMap.put("segment" + key, value);
        }
    }

    /**
     * 根据单据显示名称固定字段
     * @param billFormId
     * @param map
     */
    public static void addFixExportColumnByBillName(String billFormId, LinkedHashMap<String, String> map) {
        // A null billFormId makes the string switch throw NullPointerException. Unknown bill ids
        // add no columns, and pcs_costsalaryitemcfg is the only bill that adds four columns.
        switch (billFormId){
            case "pcs_costsalaryfilecfg":
                map.put("costCfgNumber", ResManager.loadKDString("薪资档案编号","CostCfgExportHelper_18",SWC_PCS_BUSINESS,new Object[0]));
                map.put("costCfgName", ResManager.loadKDString("姓名","CostCfgExportHelper_10",SWC_PCS_BUSINESS,new Object[0]));
                break;
            case "pcs_costempcfg":
                map.put("costCfgNumber", ResManager.loadKDString("工号","CostCfgExportHelper_25",SWC_PCS_BUSINESS,new Object[0]));
                map.put("costCfgName", ResManager.loadKDString("姓名","CostCfgExportHelper_10",SWC_PCS_BUSINESS,new Object[0]));
                break;
            case "pcs_costitemcfg":
                map.put("costCfgNumber", ResManager.loadKDString("薪酬项目.编码","CostCfgExportHelper_28",SWC_PCS_BUSINESS,new Object[0]));
                map.put("costCfgName", ResManager.loadKDString("薪酬项目.名称","CostCfgExportHelper_29",SWC_PCS_BUSINESS,new Object[0]));
                break;
            case "pcs_costsalaryitemcfg":
                map.put("salaryFileNumber", ResManager.loadKDString("薪资档案编号","CostCfgExportHelper_18",SWC_PCS_BUSINESS,new Object[0]));
                map.put("personName", ResManager.loadKDString("姓名","CostCfgExportHelper_10",SWC_PCS_BUSINESS,new Object[0]));
                map.put("costCfgNumber", ResManager.loadKDString("薪酬项目.编码","CostCfgExportHelper_28",SWC_PCS_BUSINESS,new Object[0]));
                map.put("costCfgName", ResManager.loadKDString("薪酬项目.名称","CostCfgExportHelper_29",SWC_PCS_BUSINESS,new Object[0]));
                break;
            case "pcs_costpostcfg":
                map.put("costCfgNumber", ResManager.loadKDString("岗位.编码","CostCfgExportHelper_31",SWC_PCS_BUSINESS,new Object[0]));
                map.put("costCfgName", ResManager.loadKDString("岗位.名称","CostCfgExportHelper_30",SWC_PCS_BUSINESS,new Object[0]));
                break;
            case "pcs_costdeptcfg":
                map.put("costCfgNumber", ResManager.loadKDString("组织.编码","CostCfgExportHelper_27",SWC_PCS_BUSINESS,new Object[0]));
                map.put("costCfgName", ResManager.loadKDString("组织.名称","CostCfgExportHelper_39",SWC_PCS_BUSINESS,new Object[0]));
                break;
            case "pcs_costgroupcfg":
                map.put("costCfgNumber", ResManager.loadKDString("薪资核算组.编码","CostCfgExportHelper_32",SWC_PCS_BUSINESS,new Object[0]));
                map.put("costCfgName", ResManager.loadKDString("薪资核算组.名称","CostCfgExportHelper_33",SWC_PCS_BUSINESS,new Object[0]));
                break;
            case "pcs_costjobcfg":
                map.put("costCfgNumber", ResManager.loadKDString("职位.编码","CostCfgExportHelper_34",SWC_PCS_BUSINESS,new Object[0]));
                map.put("costCfgName", ResManager.loadKDString("职位.名称","CostCfgExportHelper_35",SWC_PCS_BUSINESS,new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * 查询成本段
     */
    public static Map<Long, DynamicObject> getCostSegmentMap(List<Long> costSegmentIds){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsegstore");
        // Ids with no matching record are simply absent from the returned map; the map is sized to
        // the number of records found.
        DynamicObject[] costSegmentQueryResult = helper.query(costSegmentIds.toArray());
        Map<Long,DynamicObject> costSegmentIdMap = new HashMap<>(costSegmentQueryResult.length);
        for (DynamicObject costSegmentDy : costSegmentQueryResult) {
            long costSegmentId = costSegmentDy.getLong("id");
            costSegmentIdMap.put(costSegmentId, costSegmentDy);
        }

        return costSegmentIdMap;
    }

    /**
     * 根据来源类型和过滤条件计算导出总条数
     * @param billFormId
     * @param sourceTypeId
     * @param filters
     */
    public static int getExportTotalSize(String billFormId, Long sourceTypeId, List<QFilter> filters) {
        // Every extra filter is joined with AND onto the source type condition; a null or empty
        // list counts by source type alone.
        QFilter sourceIdQFilter = new QFilter("sourcetype.id","=", sourceTypeId);
        if(!CollectionUtils.isEmpty(filters)){
            for(QFilter filter : filters){
                sourceIdQFilter.and(filter);
            }
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(billFormId);
        return serviceHelper.count(new QFilter[]{sourceIdQFilter});
    }

    /**
     * 根据成本适配信息id查询成本结构id
     * @param costAdapterId
     * @return
     */
    public static Long queryCostStruByAdapter(Long costAdapterId){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", "=", costAdapterId);
        DynamicObject costAdaptionDy = serviceHelper.queryOne("id,coststru", new QFilter[]{idFilter});
        // Returns 0L rather than null when no adaption record has this id.
        return costAdaptionDy == null ? 0L : costAdaptionDy.getLong("coststru.id");
    }

    /**
     * 获取人员和人职任职经历的关联关系
     * @param sourceIdList
     * @param costCfgTypeId
     * @return
     */
    public static Map<Long,Long> getEmpAndPosOrgRelMap(List<Long> sourceIdList,Long costCfgTypeId){
        //获取人员和人职任职经历的关联关系
        Map<Long,Long> empIdAndRelMap = new HashMap<>(16);
        // Only the employee cost type is resolved; every other type gets an empty map. A null
        // costCfgTypeId throws NullPointerException when it is unboxed.
        if(SWCCostConstants.COST_TYPE_EMP.longValue() == costCfgTypeId.longValue()){
            SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
            QFilter empFilter = new QFilter("employee.id", "in", sourceIdList);
            // Limits the relation records to the current history version.
            QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
            empFilter.and(hisCurrFilter);
            DynamicObject[] queryResultArray = empHelper.query("id,employee", new QFilter[]{empFilter});
            for(DynamicObject queryResult : queryResultArray){
                long empPosOrgRelId = queryResult.getLong("id");
                long employeeId = queryResult.getLong("employee.id");
                // If an employee still has several relation records, the last one read replaces
                // the earlier ones.
                empIdAndRelMap.put(employeeId, empPosOrgRelId);
            }
        }
        return empIdAndRelMap;
    }


}
