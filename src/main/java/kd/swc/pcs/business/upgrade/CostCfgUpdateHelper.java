/*
 * Refreshes the display text stored in cost segment records ("id||value" strings) and in the
 * structure config values of cost config bills, after the number or name of the referenced base
 * data has changed. updateCostCfgDimValue collects the segment store ids used by the given bills,
 * loads those segments and the cost structure behind the adaption rule, then batch-loads the base
 * data each dimension points to. Inside one transaction it first rewrites outdated segment values
 * and saves them, then rebuilds the dot-joined config value on bill entries whose segment changed
 * and saves those bills. Three small query helpers for adaption rules, employee cost configs and a
 * schedule's last completed run sit alongside.
 */
package kd.swc.pcs.business.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @Description 更新核算项目,核算创建器维度值
 */
public class CostCfgUpdateHelper {

    private final static Log logger = LogFactory.getLog(CostCfgUpdateHelper.class);

    /**
     * 更新核算项目,核算创建器维度值
     * @param billFormId 单据实体标识
     * @param costAdaptionId 适配规则ID
     * @param subCostCfgPartitionList 子分区规则对应的核算项目单据集合
     */
    public static void updateCostCfgDimValue(String billFormId, long costAdaptionId,
                                             List<DynamicObject> subCostCfgPartitionList) {
        // Ids come from the general entry and, for pcs_costitemcfg and pcs_costdeptcfg, also from
        // the type entry; zero ids are dropped, and duplicates stay in the list.
        List<Long> segStoreIdList = getSegStoreIdList(billFormId, subCostCfgPartitionList);
        logger.info("CostCfgUpdateHelper getSegStoreIdList size : {}", segStoreIdList.size());

        // 查询核算属性数据
        Map<String, DynamicObject> constIdAndDyModifyMap =
            CostSetUpHelper.querySegmentObjByIdList(segStoreIdList);
        Collection<DynamicObject> constDyColl = constIdAndDyModifyMap.values();

        // With no segment records found there is nothing to compare, and the method returns before
        // any transaction is opened.
        if (CollectionUtils.isEmpty(constDyColl)) {
            logger.info("CostCfgUpdateHelper constDyColl is empty, billFormId:{}, costAdaptionId:{}", billFormId,
                costAdaptionId);
            return;
        }

        // 用于比较是否更新数据的核算属性基础数据
        Map<String, DynamicObject> constIdAndDyCompareMap =
            CostSetUpHelper.querySegmentObjByIdList(segStoreIdList);

        // 查询核算结构
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdaptionId);
        // Without a cost structure there are no dimensions to map segments to, so nothing is
        // updated.
        if (costStruId == null || costStruId == 0) {
            logger.info("CostCfgUpdateHelper costStruId is null, billFormId:{}, costAdaptionId:{}", billFormId,
                costAdaptionId);
            return;
        }
        DynamicObjectCollection dimensionDyColl = CostCommonHelper.getCostStruDimById(costStruId);
        // 查询维度实际值
        Map<Long, List<Long>> dimIdAndDbValueMap = initDimIdAndDbValueMap(constDyColl, dimensionDyColl);
        Map<Long, Map<Long, DynamicObject>> dimIdAndIdDyMap = initDimIdAndIdDyMap(dimensionDyColl, dimIdAndDbValueMap);

        // Both saves, segment stores first and then bills, run in this one transaction, so a
        // failure in the bill step also undoes the segment save.
        TXHandle txHandle = TX.required();
        try {
            // 更新核算属性
            Set<Long> updateSegStoreSet = new HashSet<>(16);
            updateCostCfgSegStore(updateSegStoreSet, dimensionDyColl, constDyColl, dimIdAndIdDyMap);

            // No segment value changed, so no segment was saved and the bills need no rebuild;
            // finally still closes the handle.
            if (CollectionUtils.isEmpty(updateSegStoreSet)) {
                logger.info("CostCfgUpdateHelper updateSegStoreSet is empty, billFormId:{}, costAdaptionId:{}", billFormId,
                    costAdaptionId);
                return;
            }
            // 更新核算项目
            updateCostCfgValue(billFormId, updateSegStoreSet, dimensionDyColl, subCostCfgPartitionList,
                dimIdAndIdDyMap, constIdAndDyCompareMap);
            logger.info("CostCfgUpdateHelper updateSegStoreSet size : {}, billFormId:{}, costAdaptionId:{}",
                updateSegStoreSet.size(), billFormId, costAdaptionId);
        } catch (Exception e) {
            // The exception is logged and rethrown after marking rollback, so callers can tell a
            // failed run from an empty one.
            txHandle.markRollback();
            logger.error("CostCfgUpdateHelper updateCostCfgValue error", e);
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Builds the dimension lists the bill entries display, lets isSetCostStruCfgValue rewrite
     * entries whose segment id is in updateSegStoreSet, and saves only the bills where at least
     * one entry actually changed.
     */
    private static void updateCostCfgValue(String billFormId, Set<Long> updateSegStoreSet,
                                           DynamicObjectCollection dimensionDyColl, List<DynamicObject> subCostCfgPartitionList,
                                           Map<Long, Map<Long, DynamicObject>> dimIdAndIdDyMap, Map<String, DynamicObject> constIdAndDyCompareMap) {
        List<DynamicObject> updateCostCfgList = new ArrayList<>(10);
        Long costCfgTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        // 核算结构维度集合
        DynamicObjectCollection needShowDimensionEntryColl = CostCfgHelper.getNeedShowDimensionColl(costCfgTypeId,
            "COST", dimensionDyColl);
        // 费用科目、核算范围核算类型相关字段使用的维度
        DynamicObjectCollection typeNeedShowDimensionColl = null;
        // Type entries use a different dimension set per form: PRIORITY for pcs_costitemcfg,
        // DEFAULT for pcs_costdeptcfg; for any other form the list stays null and type entries are
        // never checked.
        if ("pcs_costitemcfg".equals(billFormId)) {
            typeNeedShowDimensionColl = CostCfgHelper.getNeedShowDimensionColl(costCfgTypeId,
                "PRIORITY", dimensionDyColl);
        } else if ("pcs_costdeptcfg".equals(billFormId)) {
            typeNeedShowDimensionColl = CostCfgHelper.getNeedShowDimensionColl(costCfgTypeId,
                "DEFAULT", dimensionDyColl);
        }

        for (DynamicObject costCfgQueryDy : subCostCfgPartitionList) {
            // 普用域
            boolean flag = isSetCostStruCfgValue("costcfgentryentity", "costsegstore.id",
                "coststrucfgvalue", updateSegStoreSet, costCfgQueryDy,
                needShowDimensionEntryColl, dimIdAndIdDyMap, constIdAndDyCompareMap);
            // 费用科目、核算范围核算类型相关字段使用的维度
            boolean typeFlag = false;
            // Both calls always run for these forms; a bill is kept if either entry collection
            // changed.
            if ("pcs_costitemcfg".equals(billFormId) ||
                "pcs_costdeptcfg".equals(billFormId)) {
                typeFlag = isSetCostStruCfgValue("costcfgtypeentryentity", "costtypesegstore.id",
                    "coststrutypecfgvalue", updateSegStoreSet, costCfgQueryDy,
                    typeNeedShowDimensionColl, dimIdAndIdDyMap, constIdAndDyCompareMap);
            }
            if (flag || typeFlag) {
                updateCostCfgList.add(costCfgQueryDy);
            }
        }

        // Bills whose entries all matched already are left out, so the save touches only changed
        // documents.
        if (!CollectionUtils.isEmpty(updateCostCfgList)) {
            SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper(billFormId);
            DynamicObject[] updateCostCfgArray = updateCostCfgList.toArray(new DynamicObject[0]);
            costCfgHelper.save(updateCostCfgArray);
        }
    }

    /**
     * 设置核算项目核算结构配置值
     * @param entryEntityKey 核算结构维度分录标识
     * @param segStoreIdKey 核算属性标识
     * @param costStruCfgValueKey 核算结构配置值标识
     * @param updateSegStoreSet 需要更新的核算属性ID
     * @param costCfgQueryDy 分区后应用到的核算项目单据
     * @param showDimensionEntryColl 显示的核算维度
     * @param dimIdAndIdDyMap 维度的基础数据实际值
     * @param constIdAndDyCompareMap 核算属性的最新版本值
     */
    private static boolean isSetCostStruCfgValue(String entryEntityKey, String segStoreIdKey,
                                                 String costStruCfgValueKey, Set<Long> updateSegStoreSet,
                                                 DynamicObject costCfgQueryDy,
                                                 DynamicObjectCollection showDimensionEntryColl,
                                                 Map<Long, Map<Long, DynamicObject>> dimIdAndIdDyMap,
                                                 Map<String, DynamicObject> constIdAndDyCompareMap) {
        // With no dimensions to show there is no value to rebuild, and the bill is reported
        // unchanged.
        if (CollectionUtils.isEmpty(showDimensionEntryColl)) {
            return false;
        }
        // 是否需要更新核算项目
        boolean isAddFlag = false;
        DynamicObjectCollection costCfgEntryColl = costCfgQueryDy.getDynamicObjectCollection(entryEntityKey);
        // 遍历核算项目核算结构配置分录
        for (DynamicObject costCfgEntryDy : costCfgEntryColl) {
            // An entry without a segment reads as 0, which is never in updateSegStoreSet, so it is
            // skipped.
            long segStoreId = costCfgEntryDy.getLong(segStoreIdKey);
            if (updateSegStoreSet.contains(segStoreId)) {
                DynamicObject compareConstDy = constIdAndDyCompareMap.get(String.valueOf(segStoreId));
                // 核算结构配置值字段拼接
                StringBuilder sb = new StringBuilder();
                boolean flag = false;
                for (DynamicObject needShowDimensionEntryDy : showDimensionEntryColl) {
                    long dimId = needShowDimensionEntryDy.getLong("id");
                    Map<Long, DynamicObject> baseDataIdAndIdDyMap = dimIdAndIdDyMap.get(dimId);
                    if (CollectionUtils.isEmpty(baseDataIdAndIdDyMap)) {
                        sb.append(' ').append('.');
                        continue;
                    }
                    String idStr = "";
                    String oldValue = "";
                    String storageSetNumber = needShowDimensionEntryDy.getString("storageset.number");
                    // The segment column is "segment" plus the dimension's storage number, so
                    // storage number "3" reads segment3. Example: "1001||Sales" gives idStr "1001"
                    // and oldValue "Sales"; a value without "||", or starting with it, leaves
                    // idStr empty and the dimension becomes a blank part.
                    String segmentValue = compareConstDy.getString("segment" + storageSetNumber);
                    if (segmentValue != null && segmentValue.indexOf("||") > 0) {
                        int length = segmentValue.length();
                        idStr = segmentValue.substring(0, segmentValue.indexOf("||"));
                        oldValue = segmentValue.substring(segmentValue.indexOf("||") + 2, length);
                    }
                    Long baseDataId = convertId(idStr);
                    if (baseDataId == null || baseDataId == 0) {
                        sb.append(' ').append('.');
                        continue;
                    }
                    DynamicObject baseDataDy = baseDataIdAndIdDyMap.get(baseDataId);
                    String newValue = " ";
                    if (baseDataDy == null) {
                        sb.append(' ').append('.');
                    } else {
                        String displayProperty = needShowDimensionEntryDy.getString("costdimension.displayproperty");
                        // "1" selects the number, anything else the name; this must match the
                        // field initDimIdAndIdDyMap queried, or the value read here would be
                        // missing.
                        if ("1".equals(displayProperty)) {
                            newValue = baseDataDy.getString("number");
                        } else {
                            newValue = baseDataDy.getString("name");
                        }
                        sb.append(newValue).append('.');
                    }
                    // flag marks this entry for rewriting, while isAddFlag marks the whole bill
                    // for saving; one differing dimension is enough for both.
                    if (SWCStringUtils.isNotEmpty(newValue) && !SWCStringUtils.equals(oldValue, newValue)) {
                        flag = true;
                        isAddFlag = true;
                    }
                }
                // Entries with no differing dimension keep their stored value even if their
                // segment was updated.
                if (flag) {
                    String valResult = sb.toString();
                    if (SWCStringUtils.isNotEmpty(valResult)) {
                        // Drops the trailing '.' that the loop appends after the last part.
                        String costStruCfgValue = valResult.substring(0, sb.toString().length() - 1);
                        costCfgEntryDy.set(costStruCfgValueKey, costStruCfgValue);
                    }
                }
            }
        }
        return isAddFlag;
    }

    /**
     * 更新核算属性
     * @param updateSegStoreSet 需要更新的核算属性ID
     * @param dimensionDyColl 核算结构维度集合
     * @param constDyColl 核算属性数据
     * @param dimIdAndIdDyMap 维度的基础数据实际值
     */
    private static void updateCostCfgSegStore(Set<Long> updateSegStoreSet, DynamicObjectCollection dimensionDyColl,
                                              Collection<DynamicObject> constDyColl, Map<Long, Map<Long, DynamicObject>> dimIdAndIdDyMap) {
        // 遍历核算属性
        for (DynamicObject constDy : constDyColl) {
            long constId = constDy.getLong("id");
            // 遍历核算结构维度
            for (DynamicObject needShowDimensionEntryDy : dimensionDyColl) {
                long dimId = needShowDimensionEntryDy.getLong("id");
                Map<Long, DynamicObject> baseDataIdAndIdDyMap = dimIdAndIdDyMap.get(dimId);
                if (CollectionUtils.isEmpty(baseDataIdAndIdDyMap)) {
                    continue;
                }
                String idStr = "";
                String oldValue = "";
                String storageSetNumber = needShowDimensionEntryDy.getString("storageset.number");
                String segmentValue = constDy.getString("segment" + storageSetNumber);
                if (segmentValue != null && segmentValue.indexOf("||") > 0) {
                    int length = segmentValue.length();
                    idStr = segmentValue.substring(0, segmentValue.indexOf("||"));
                    oldValue = segmentValue.substring(segmentValue.indexOf("||") + 2, length);
                }
                Long baseDataId = convertId(idStr);
                // convertId never returns null; 0 stands for an empty, blank or non-numeric id,
                // and such columns are left untouched.
                if (baseDataId == null || baseDataId == 0) {
                    continue;
                }
                DynamicObject baseDataDy = baseDataIdAndIdDyMap.get(baseDataId);
                String newValue = " ";
                if (baseDataDy != null) {
                    String displayProperty = needShowDimensionEntryDy.getString("costdimension.displayproperty");
                    if ("1".equals(displayProperty)) {
                        newValue = baseDataDy.getString("number");
                    } else {
                        newValue = baseDataDy.getString("name");
                    }
                }
                if (SWCStringUtils.isNotEmpty(newValue) && !SWCStringUtils.equals(oldValue, newValue)) {
                    // Example: stored "1001||Sales", base data 1001 now named "Sales Dept", gives
                    // "1001||Sales Dept", and the segment id joins the update set.
                    constDy.set("segment" + storageSetNumber, baseDataId + "||" + newValue);
                    updateSegStoreSet.add(constId);
                }
            }
        }
        // Once any segment changed, every loaded segment object is saved, changed or not.
        if (!CollectionUtils.isEmpty(updateSegStoreSet)) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsegstore");
            DynamicObject[] constDyArray = constDyColl.toArray(new DynamicObject[0]);
            serviceHelper.save(constDyArray);
        }
    }

    /**
     * 初始化核算维度ID和名称或编码数据
     * @param needShowDimensionEntryColl 核算结构维度集合
     * @param dimIdAndDbValueMap 维度的实际值
     */
    private static Map<Long, Map<Long, DynamicObject>> initDimIdAndIdDyMap(DynamicObjectCollection needShowDimensionEntryColl,
                                                                           Map<Long, List<Long>> dimIdAndDbValueMap) {
        Map<Long, Map<Long, DynamicObject>> dimIdAndIdDyMap = new HashMap<>(16);
        for (DynamicObject needShowDimensionEntryDy : needShowDimensionEntryColl) {
            String valueType = needShowDimensionEntryDy.getString("costdimension.valuetype");
            String billNumber = "";
            // Value type "1" reads from the entity named by the dimension's value source; "2"
            // reads from bos_assistantdata_detail; other types leave the entity name empty.
            if ("1".equals(valueType)) {
                billNumber = needShowDimensionEntryDy.getString("costdimension.valuesource.id");
            } else if ("2".equals(valueType)) {
                billNumber = "bos_assistantdata_detail";
            }
            String displayProperty = needShowDimensionEntryDy.getString("costdimension.displayproperty");
            String field;
            // Only the field that will be displayed is queried, chosen by the same "1" rule used
            // when comparing.
            if ("1".equals(displayProperty)) {
                field = "number";
            } else {
                field = "name";
            }
            Map<Long, DynamicObject> dataIdAndDyMap = new HashMap<>(16);
            long dimId = needShowDimensionEntryDy.getLong("id");
            List<Long> dbValueList = dimIdAndDbValueMap.get(dimId);
            // Dimensions with no referenced ids skip the query and keep an empty map.
            if (!CollectionUtils.isEmpty(dbValueList)) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper(billNumber);
                QFilter filter = new QFilter("id", "in", dbValueList);
                DynamicObject[] queryResult = helper.query(field, new QFilter[]{filter});
                for (DynamicObject queryDy : queryResult) {
                    long id = queryDy.getLong("id");
                    dataIdAndDyMap.put(id, queryDy);
                }
            }
            dimIdAndIdDyMap.put(dimId, dataIdAndDyMap);
        }
        return dimIdAndIdDyMap;
    }

    /**
     * 初始化核算维度ID和实际值
     * @param constDyColl 核算属性数据集合
     * @param needShowDimensionEntryColl 核算结构维度集合
     */
    private static Map<Long, List<Long>> initDimIdAndDbValueMap(Collection<DynamicObject> constDyColl,
                                                                DynamicObjectCollection needShowDimensionEntryColl) {
        Map<Long, List<Long>> dimIdAndDbValueMap = new HashMap<>(16);
        for (DynamicObject constDy : constDyColl) {
            for (DynamicObject needShowDimensionEntryDy : needShowDimensionEntryColl) {
                String storageSetNumber = needShowDimensionEntryDy.getString("storageset.number");
                String costSetUpConstVal = constDy.getString("segment" + storageSetNumber);
                String baseDataIdStr = getSegmentValue(costSetUpConstVal);
                Long baseDataId = convertId(baseDataIdStr);
                long dimId = needShowDimensionEntryDy.getLong("id");
                List<Long> baseDataIdList = dimIdAndDbValueMap.get(dimId);
                if (SWCListUtils.isEmpty(baseDataIdList)) {
                    baseDataIdList = new ArrayList<>();
                }
                // Empty, blank or unparsable ids convert to 0 and are not collected.
                if (baseDataId == null || baseDataId == 0) {
                    // 为空时不处理
                } else {
                    baseDataIdList.add(baseDataId);
                }
                dimIdAndDbValueMap.put(dimId, baseDataIdList);
            }
        }
        return dimIdAndDbValueMap;
    }

    /**
     * Returns the text before the first "||": "1001||Sales" gives "1001". Null, text without "||",
     * or text starting with "||" give "".
     */
    private static String getSegmentValue(String costSetUpConstVal) {
        String baseDataIdStr = "";
        if (costSetUpConstVal != null && costSetUpConstVal.indexOf("||") > 0) {
            baseDataIdStr = costSetUpConstVal.substring(0, costSetUpConstVal.indexOf("||"));
        }
        return baseDataIdStr;
    }

    /**
     * 获取需要更新的核算属性ID
     * @param subCostCfgPartitionList 子分区规则对应的核算项目单
     */
    private static List<Long> getSegStoreIdList(String billFormId, List<DynamicObject> subCostCfgPartitionList) {
        List<Long> segStoreIdList = new ArrayList<>(10);
        for (DynamicObject costCfgDy : subCostCfgPartitionList) {
            addSegStoreIdList("costcfgentryentity",
                "costsegstore.id", segStoreIdList, costCfgDy);
            if ("pcs_costitemcfg".equals(billFormId)
                || "pcs_costdeptcfg".equals(billFormId)) {
                addSegStoreIdList("costcfgtypeentryentity",
                    "costtypesegstore.id", segStoreIdList, costCfgDy);
            }

        }
        return segStoreIdList;
    }

    private static void addSegStoreIdList(String entryEntityKey, String segStoreKey,
                                          List<Long> segStoreIdList, DynamicObject costCfgDy) {
        DynamicObjectCollection costCfgEntryColl = costCfgDy.getDynamicObjectCollection(entryEntityKey);
        // 遍历核算项目核算结构配置分录
        for (DynamicObject costCfgEntryDy : costCfgEntryColl) {
            long costSegStoreId = costCfgEntryDy.getLong(segStoreKey);
            // Entries without a segment reference read as 0 and are skipped.
            if (costSegStoreId != 0) {
                segStoreIdList.add(costSegStoreId);
            }
        }
    }

    /**
     * Returns 0, never null, for empty input, a single space, or text Long.valueOf cannot parse; a
     * parse failure is logged rather than thrown.
     */
    private static Long convertId(String costSetUpConstVal) {
        Long id = 0L;
        if (StringUtils.isNotEmpty(costSetUpConstVal)
            && !StringUtils.equals(costSetUpConstVal, " ")) {
            try {
                id = Long.valueOf(costSetUpConstVal);
            } catch (NumberFormatException e) {
                logger.error("CostCfgDimValueUpdateTask convertId error : ", e.getMessage());
            }
        }
        return id;
    }

    /**
     * Loads every lcs_costadaption record whose status is "C", with no paging.
     */
    public static DynamicObject[] getAuditCostAdaptionResult() {
        SWCDataServiceHelper costAdaptionHelper =
            new SWCDataServiceHelper("lcs_costadaption");
        QFilter costAdaptionFilter = new QFilter("status", "=", "C");
        return costAdaptionHelper.query(new QFilter[]{costAdaptionFilter});
    }

    /**
     * Counts pcs_costempcfg records whose source type id equals SWCCostConstants.COST_TYPE_EMP.
     */
    public static int getCostEmpCfgCount(){
        SWCDataServiceHelper costEmpCfgHelper = new SWCDataServiceHelper("pcs_costempcfg");
        QFilter filter = new QFilter("sourcetype.id", "=", SWCCostConstants.COST_TYPE_EMP);
        return costEmpCfgHelper.count(new QFilter[]{filter});
    }

    /**
     * Reads, through raw SQL on the basedata route, the run time of the newest COMPLETED run of
     * one fixed schedule id; returns null when no such run exists.
     */
    public static Date getTaskLastDate() {
        String queryTaskLastDateSql = "select top 1 fruntime from t_sch_task where fscheduleid = '4G59YV8MDGU7' and fstatus = 'COMPLETED' order by fruntime desc";
        Date taskLastDate = null;
        // try-with-resources closes the DataSet even if reading fails; "top 1" leaves at most one
        // row, so the loop assigns once at most.
        try (DataSet dataSet = SWCDbUtil.queryDataSet("queryTaskLastRecord", DBRoute.basedata, queryTaskLastDateSql,
                new Object[0])) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                taskLastDate = row.getDate("fruntime");
            }
        }
        return taskLastDate;
    }
}
