/*
 * Refreshes derived reference values on payroll cost configuration records, for scheduled or
 * upgrade tasks. One path counts and pages the bills of one cost-configuration type for each cost
 * adaption, then hands PAGE_SIZE slices to CostCfgUpdateHelper. A second path relinks
 * pcs_costempcfg records to the employee's current primary position relation, starting either from
 * relation rows or from configuration rows. Both relink variants skip employees in the conflict
 * set from getEmpRelConflictSet, so callers fetch that set first and pass it to every batch. A
 * third path rebuilds the dot-joined segment id value and its MD5 for pcs_costsetupconst records,
 * grouped by cost structure.
 */
package kd.swc.pcs.business.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.common.constants.CostExportConstants;

/**
 * 人员与部岗职位快照关系表数据后参数修改基础参数类
 */
public class CostCfgUpdateService {
    private static final Log logger = LogFactory.getLog(CostCfgUpdateService.class);

    /**
     * Bills up to this count are read in a single load; larger counts are read in pages of this
     * many rows.
     */
    public static final Integer BATCH_SIZE = 10000;

    /**
     * 单一归集维度刷值 -- 单据维度
     */
    public void updateCostCfgDimValueByType(String billFormId, DynamicObject[] costAdaptionQueryArray) {
        // The source type id depends only on the form id, so it is resolved once and shared by
        // every adaption in the loop.
        Long costCfgTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        for (DynamicObject costAdaptionDy : costAdaptionQueryArray) {
            String selectField = SWCHisBaseDataHelper.getSelectProperties(billFormId);
            // 成本适用范围Id
            long costAdaptionId = costAdaptionDy.getLong("id");
            SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper(billFormId);
            // 根据成本适用范围和sourceType查询需要刷新关联的单据字段的对象
            QFilter costCfgFilter = new QFilter("sourcetype.id", "=", costCfgTypeId);
            costCfgFilter.and(new QFilter("costadapter.id", "=", costAdaptionId));
            // The count decides between one load and paged loads; zero means nothing for this
            // adaption is touched.
            int costCfgCount = costCfgHelper.count(new QFilter[]{costCfgFilter});
            // 为空不需要修改关联人员关系Id
            if (costCfgCount <= 0) {
                logger.info("CostCfgUpdateService updateCostCfgDimValueByType costCfgQueryArray is empty!");
            } else {
                if (costCfgCount > BATCH_SIZE) {
                    // Example: 25,000 matching bills gives ceil(2.5) = 3 pages of up to 10,000,
                    // ordered by id so the pages follow a stable order.
                    int totalPages = (int)Math.ceil(costCfgCount * 1.0 / BATCH_SIZE);
                    for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                        DynamicObject[] costCfgQueryResultArray = BusinessDataServiceHelper.load(billFormId, selectField, new QFilter[]{costCfgFilter}, "id asc", pageIndex, BATCH_SIZE);
                        updateCostCfgDimValueBatch(billFormId, costAdaptionId, costCfgQueryResultArray);
                    }
               } else {
                    DynamicObject[] costCfgQueryResultArray = BusinessDataServiceHelper.load(billFormId, selectField, new QFilter[]{costCfgFilter}, "id asc");
                    updateCostCfgDimValueBatch(billFormId, costAdaptionId, costCfgQueryResultArray);
                }
            }
       }
    }

    private void updateCostCfgDimValueBatch(String billFormId, long costAdaptionId, DynamicObject[] costCfgQueryResultArray) {
       // A null load result ends the batch quietly; an empty array yields no partitions and so no
       // helper calls.
       if (null == costCfgQueryResultArray) {
           return;
       }
       List<DynamicObject> costCfgQueryResultList = Arrays.asList(costCfgQueryResultArray);
       // 以PAGE_SIZE为单位，截取list
       List<List<DynamicObject>> partitionList = Lists.partition(costCfgQueryResultList, CostExportConstants.PAGE_SIZE);
       for (List<DynamicObject> subPartitionList : partitionList) {
           CostCfgUpdateHelper.updateCostCfgDimValue(billFormId, costAdaptionId, subPartitionList);
       }
    }

    /**
     * 获取关联人员关系冲突的人员数据
     */
    public Set<Long> getEmpRelConflictSet() {
        // One timestamp is bound to both placeholders, so start and end dates are checked against
        // the same instant.
        Date date = new Date();
        List<Date> paramList = new ArrayList<>(2);
        paramList.add(date);
        paramList.add(date);
        // Selects employees with more than one current-version primary relation that is active
        // now, has business status 1 and a data status outside the three excluded ones. For these
        // employees a single relation cannot be picked.
        String checkSql = "select femployeeid "
                + " from t_hrpi_empposorgrel "
                + "where fiscurrentversion = '1' " + "and fbusinessstatus = '1' " +
                "and fdatastatus not in ('-1','-2','-4') "
                + "and fisprimary = '1' "
                + "and fstartdate <= ? "
                + "and fenddate >= ? "
                + "group by femployeeid "
                + "having count(femployeeid) > 1";
        // The set is empty when no employee qualifies, and callers then skip nobody.
        Set<Long> conflictSet = new HashSet<>(10);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = SWCDbUtil.queryDataSet("getEmpRelConflictSet", DBRoute.of("hr"), checkSql, paramList.toArray());) {
            if (dataSet.hasNext()) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    conflictSet.add(row.getLong("femployeeid"));
                }
            }
        }
        return conflictSet;
    }

    /**
     * 获取人员信息 -- 根据上次任务时间和当前时间过滤
     *
     * @param taskLastDate-上次执行定时任务的记录时间
     */
    public QFilter getEmpPosOrgRelFilterForDate(Date taskLastDate) {
        // 获取当前时间
        Date date = new Date();
        // Keeps only the current history version of primary relations that are active at this
        // moment and have business status 1.
        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        QFilter empRelFilter = new QFilter("isprimary", "=", "1");
        empRelFilter.and(hisCurrFilter);
        empRelFilter.and(new QFilter("startdate", "<=", date));
        empRelFilter.and(new QFilter("enddate", ">=", date));
        empRelFilter.and(new QFilter("businessstatus", "=", "1"));
        // A null last-run time drops the modification condition, so every active primary relation
        // matches.
        if (taskLastDate != null) {
            empRelFilter.and(new QFilter("modifytime", ">=", taskLastDate));
        }
        return empRelFilter;
    }

    /**
     * 获取人员编号集合和id--获取人员信息
     *
     * @param costEmpCfgSourceIdList 核算人员配置中人员标识集合
     */
    public QFilter getEmpPosOrgRelFilterForId(List<Long> costEmpCfgSourceIdList) {
        // Same conditions as getEmpPosOrgRelFilterForDate, but narrowed by employee id instead of
        // by modification time.
        Date date = new Date();
        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        QFilter empRelFilter = new QFilter("isprimary", "=", "1");
        empRelFilter.and(hisCurrFilter);
        empRelFilter.and(new QFilter("startdate", "<=", date));
        empRelFilter.and(new QFilter("enddate", ">=", date));
        empRelFilter.and(new QFilter("businessstatus", "=", "1"));

        empRelFilter.and(new QFilter("employee", "in", costEmpCfgSourceIdList));
        return empRelFilter;
    }

    /**
     * 更新核算人员配置关联人员关系值 -- 从关联人员关系过来
     * 多员非主，没有任职关系的也不需要修改关联员工关系
     *
     * @param conflictSet          关联员工关系中存在多员主的员工
     * @param subPartitionList    人员任职关系列表
     */
    public void updateCostEmpCfgRelValueFromRel(Set<Long> conflictSet, List<DynamicObject> subPartitionList) {
        if (CollectionUtils.isEmpty(subPartitionList)) {
            logger.info("CostCfgUpdateService updateCostEmpCfgRelValue subpartitionList is empty");
            return;
        }
        // Maps employee id to relation id; if one employee appears twice, the later row wins,
        // which is why conflicting employees are skipped downstream.
        Map<Long, Long> empIdAndRelMap = new HashMap<>(16);
        for (DynamicObject empPosOrgRelDy : subPartitionList) {
            long employeeId = empPosOrgRelDy.getLong("employee.id");
            // Rows without an employee (id 0) cannot be matched to a configuration and are left
            // out of the map.
            if (employeeId != 0) {
                long empPosOrgRelId = empPosOrgRelDy.getLong("id");
                empIdAndRelMap.put(employeeId, empPosOrgRelId);
            }
        }
        // Failures are logged and swallowed, so the caller gets no error and can go on to its next
        // batch.
        try {
            updateCostEmpCfgBatchFromRel(conflictSet, subPartitionList, empIdAndRelMap);
        } catch (Exception exception) {
            logger.error("CostCfgUpdateService updateCostEmpCfgRelValue is Error!", exception);
        }
    }

    /**
     * 更新核算人员配置关联人员关系值批量处理方法
     */
    public void updateCostEmpCfgBatchFromRel(Set<Long> conflictSet, List<DynamicObject> subRelPartitionList, Map<Long, Long> empIdAndRelMap) {
        // There is nothing to do without relation rows or without a usable employee-to-relation
        // map.
        if (CollectionUtils.isEmpty(subRelPartitionList) || CollectionUtils.isEmpty(empIdAndRelMap)) {
            return;
        }
        List<Long> empIdList = new ArrayList<>(10);
        for (DynamicObject empPosOrgRelDy : subRelPartitionList) {
            long employeeId = empPosOrgRelDy.getLong("employee.id");
            if(employeeId !=0) {

                empIdList.add(employeeId);
            }
        }
        // 根据员工IdList获取核算人员配置对象
        QFilter sourceIdFilter = new QFilter("source.id", "in", empIdList);
            SWCDataServiceHelper costEmpCfgHelper = new SWCDataServiceHelper("pcs_costempcfg");
            String selectField = SWCHisBaseDataHelper.getSelectProperties("pcs_costempcfg");
            // 获取核算人员配置数据
            DynamicObject[] costEmpCfgQueryArray = costEmpCfgHelper.query(selectField, new QFilter[]{sourceIdFilter});
            // 核算人员配置数据修改后关联人员关系Id的集合
            if (costEmpCfgQueryArray == null || costEmpCfgQueryArray.length == 0) {
                logger.info("CostCfgUpdateService updateCostEmpCfgBatch costEmpCfgQueryArray is empty");
                return;
            }
            List<DynamicObject> updateCostEmpCfgDyList = new ArrayList<>(10);
            for (DynamicObject costEmpCfgDy : costEmpCfgQueryArray) {
                long sourceId = costEmpCfgDy.getLong("source.id");
                if (sourceId != 0 ) {
                    //跳过冲突人员
                    if ( !CollectionUtils.isEmpty(conflictSet) && conflictSet.contains(sourceId)) {
                        logger.info("CostCfgUpdateService conflictSet sourceId : {}", sourceId);
                        continue;
                    }
                    // 近一次未修改的关联的关联人员关系Id
                    long oldEmpPosOrgRelId = costEmpCfgDy.getLong("empposorgrel.id");
                    // 根据人员标识的主键id获取员工任职关系的主键id
                    Long newEmpPosOrgRelId = empIdAndRelMap.get(sourceId);
                    // newEmpPosOrgRelId is unboxed against the primitive old id, so this compares
                    // values. Old 100 and new 100 is skipped, while new 200 is written. A missing
                    // or zero new id leaves the old link as it is.
                    if (newEmpPosOrgRelId != null && newEmpPosOrgRelId != 0L && newEmpPosOrgRelId != oldEmpPosOrgRelId) {
                        // 刷新核算人员配置关联人员关系字段
                        costEmpCfgDy.set("empposorgrel", newEmpPosOrgRelId);
                        // 添加到修改的集合中
                        updateCostEmpCfgDyList.add(costEmpCfgDy);
                    }
                }
            }
            // 核算人员配置数据更新
            if (CollectionUtils.isEmpty(updateCostEmpCfgDyList)) {
                logger.info("CostCfgUpdateService updateCostEmpCfgDyList is  empty");
                return;
            }
            // Only the configurations whose link changed are saved.
            costEmpCfgHelper.save(updateCostEmpCfgDyList.toArray(new DynamicObject[0]));
            logger.info("CostCfgUpdateService updateCostEmpCfgDyList size : {}", updateCostEmpCfgDyList.size());

    }

    /**
     * 核算人员配置更新关联人员关系值批量处理方法
     */
    public void updateCostEmpCfgBatchFromCost(Set<Long> conflictSet, List<DynamicObject> costEmpCfgQueryArray, Map<Long, Long> empIdAndRelMap) {
        if (CollectionUtils.isEmpty(costEmpCfgQueryArray) || CollectionUtils.isEmpty(empIdAndRelMap)) {
            return;
        }
        // 核算人员配置数据修改后关联人员关系Id的集合
        List<DynamicObject> updateCostEmpCfgDyList = new ArrayList<>(10);
        for (DynamicObject costEmpCfgDy : costEmpCfgQueryArray) {
            long sourceId = costEmpCfgDy.getLong("source.id");
            // Configurations without a source employee cannot be looked up in the map.
            if (sourceId == 0) {
                continue;
            }
            //跳过冲突人员
            if (!CollectionUtils.isEmpty(conflictSet) && conflictSet.contains(sourceId)) {
                logger.info("CostCfgUpdateService updateCostEmpCfgBatchFromCost conflictSet sourceId : {}", sourceId);
                continue;
            }
            // The current link is read before the conflict-free comparison below, which works
            // exactly as in updateCostEmpCfgBatchFromRel.
            long oldEmpPosOrgRelId = costEmpCfgDy.getLong("empposorgrel.id");
            // 根据人员标识的主键id获取员工任职关系的主键id
            Long newEmpPosOrgRelId = empIdAndRelMap.get(sourceId);
            if (newEmpPosOrgRelId != null && newEmpPosOrgRelId != 0L
                    && newEmpPosOrgRelId != oldEmpPosOrgRelId) {
                // 刷新核算人员配置关联人员关系字段
                costEmpCfgDy.set("empposorgrel", newEmpPosOrgRelId);
                updateCostEmpCfgDyList.add(costEmpCfgDy);
            }
        }
        // 核算人员配置数据更新
        if (CollectionUtils.isEmpty(updateCostEmpCfgDyList)) {
            logger.info("CostCfgUpdateService updateCostEmpCfgBatchFromCost updateCostEmpCfgDyList is  empty");
            return;
        }
        // The helper is created only once there is something to save.
        SWCDataServiceHelper costEmpCfgHelper = new SWCDataServiceHelper("pcs_costempcfg");
        costEmpCfgHelper.save(updateCostEmpCfgDyList.toArray(new DynamicObject[0]));
        logger.info("CostCfgUpdateService updateCostEmpCfgBatchFromCost updateCostEmpCfgDyList size : {}", updateCostEmpCfgDyList.size());
    }

    /**
     * 更新核算人员配置关联人员关系值 -- 从核算人员配置过来
     *
     * @param subCostCfgPartitionList 核算人员配置列表
     */
    public void updateCostEmpCfgRelValueFromCost(Set<Long> conflictSet, List<DynamicObject> subCostCfgPartitionList) {
        // 核算人员配置列表中人员标识的Id集合
        List<Long> costEmpCfgSourceIdList = new ArrayList<>(10);
        // Collects source employee ids and drops records without one; if none remain, no relation
        // query is made.
        for (DynamicObject costEmpCfgDy : subCostCfgPartitionList) {
            long sourceId = costEmpCfgDy.getLong("source.id");
            if (sourceId == 0) {
                continue;
            }
            costEmpCfgSourceIdList.add(sourceId);
        }
        if (CollectionUtils.isEmpty(costEmpCfgSourceIdList)) {
            return;
        }
        QFilter empRelFilter = getEmpPosOrgRelFilterForId(costEmpCfgSourceIdList);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
        // 查询结果中只需获取员工信息
        DynamicObject[] empPosOrgRelResult = empHelper.query("employee", new QFilter[]{empRelFilter});
        // 员工Id及员工任职关系（一对一的关系）
        Map<Long, Long> empIdAndRelMap = new HashMap<>(16);
        for (DynamicObject empPosOrgRelDy : empPosOrgRelResult) {
            // 修改的下一版本数据的关联人员关系Id
            long employeeId = empPosOrgRelDy.getLong("employee.id");
            if(employeeId != 0) {
                long empPosOrgRelId = empPosOrgRelDy.getLong("id");
                // When an employee has several matching relations the last one wins; the conflict
                // set keeps such employees from being written.
                empIdAndRelMap.put(employeeId, empPosOrgRelId);
            }
        }
        // Passes the configuration objects themselves, so the batch method sets empposorgrel on
        // the same instances it then saves.
        updateCostEmpCfgBatchFromCost(conflictSet, subCostCfgPartitionList, empIdAndRelMap);
    }

    /**
     * 定时任务补充校验批量修改常量设置维度值
     */
    public void batchUpdateConstSegmentIdVal(DynamicObject[] setUpConstQueryArray) {
       logger.info("CostConstIdValUpdateTask batchUpdateConstSegmentIdVal is begin!");
       // An empty page returns before any grouping or lookup.
       if (setUpConstQueryArray.length ==0) {
           return;
       }
       // segmentidval 为 null,空字符串,空格的数据
       Map<Long, List<DynamicObject>> costStruIdAndSetUpConstMap = getCostStruIdAndSetUpConstMap(setUpConstQueryArray);
       Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = costStruIdAndSetUpConstMap.entrySet()
               .iterator();
       // while遍历
       while(iterator.hasNext()) {
           Map.Entry<Long, List<DynamicObject>> next = iterator.next();
           Long costStruId = next.getKey();
           List<DynamicObject> setUpConstList = next.getValue();
           if (CollectionUtils.isEmpty(setUpConstList)) {
               continue;
           }
           logger.info("CostConstIdValUpdateTask costStruId : {}, setUpConstList size : {}", costStruId, setUpConstList.size());
           // 以PAGE_SIZE为单位，截取list
           List<List<DynamicObject>> setUpConstPartitionList = Lists.partition(setUpConstList, CostExportConstants.PAGE_SIZE);
           for (List<DynamicObject> subSetUpConstPartitionList : setUpConstPartitionList) {
               // 根据维度对象填充维度使用值 -- 分段值
               batchSubUpdateIdValByCostStruId(costStruId, subSetUpConstPartitionList);
           }
       }
        logger.info("CostConstIdValUpdateTask batchUpdateConstSegmentIdVal is end!");
    }

    /**
     * 根据项目编码填充项目的分段值
     *
     * @param costStruId                  核算要素结构
     */
    private void batchSubUpdateIdValByCostStruId(Long costStruId, List<DynamicObject> subSetUpConstPartitionList) {
        if (CollectionUtils.isEmpty(subSetUpConstPartitionList)) {
            return;
        }
        // 常量设置修改后列表
        List<DynamicObject> updateSetUpConstList = new ArrayList<>(10);
        for (DynamicObject setUpConstDy : subSetUpConstPartitionList) {
            // 获取要素结构获取多条核算要素维度, 核算类别ID
            DynamicObjectCollection dimensionDyColl = CostCommonHelper.getCostStruDimById(costStruId);
            StringBuilder sb = new StringBuilder();
            // 维度
            for (DynamicObject dimensionEntryDy : dimensionDyColl) {
                // 获取成本模型维度编号
                String storageSetNumber = dimensionEntryDy.getString("storageset.number");
                // 每个汇总维度取值
                String segmentValue = setUpConstDy.getString("segment" + storageSetNumber);
                // Empty or "0" values become a blank placeholder, so each position in the joined
                // value stays aligned with its dimension.
                if (SWCStringUtils.isEmpty(segmentValue) || "0".equals(segmentValue)) {
                    sb.append(' ').append('.');
                    continue;
                }
                sb.append(segmentValue).append('.');
            }
            // 成本常量维度组合值，使用‘.’隔开
            String costSetUpConstSegmentIdVal = sb.toString();
            // Example: dimensions 1 and 3, with segment1 = 1001 and segment3 = 0, build "1001. ."
            // and segmentidval becomes "1001. " after the last dot is cut. The MD5 is taken over
            // the string that still has the trailing dot. A structure with no dimensions builds an
            // empty string, and its record is not counted as changed.
            if (SWCStringUtils.isNotEmpty(costSetUpConstSegmentIdVal)) {
                String idVal = costSetUpConstSegmentIdVal.substring(0, sb.toString().length() - 1);
                setUpConstDy.set("segmentidval", idVal);
                // 成本常量维度组合值，使用‘.’隔开 MD5处理后的值
                String md5str = SWCStringUtils.getMD5str(costSetUpConstSegmentIdVal);
                setUpConstDy.set("segmentvalmd5", md5str);
                updateSetUpConstList.add(setUpConstDy);
            }
        }
        // 数据更新
        if (!CollectionUtils.isEmpty(updateSetUpConstList)) {
            // The saved array is built from the whole slice, and the save runs only when at least
            // one record was rebuilt.
            DynamicObject[] setUpConstArray = subSetUpConstPartitionList.toArray(new DynamicObject[0]);
            SWCDataServiceHelper setUpConstHelper = new SWCDataServiceHelper("pcs_costsetupconst");
            setUpConstHelper.save(setUpConstArray);
            logger.info("CostConstIdValUpdateTask  updateSetUpConstList size ={0}", updateSetUpConstList.size());
        }
    }

    /**
     * Groups records by cost structure id in input order, and a record without a cost structure
     * falls under key 0. A stored list always holds at least one element, so the empty check
     * creates a list only on the first record for a key. Putting the same list back each time
     * changes nothing.
     */
    private Map<Long, List<DynamicObject>> getCostStruIdAndSetUpConstMap(DynamicObject[] setUpConstQueryArray){
        Map<Long, List<DynamicObject>> costStruIdAndSetUpConstListMap = new HashMap<>(16);
        for (DynamicObject setUpConstQueryDy : setUpConstQueryArray) {
            long costStruId = setUpConstQueryDy.getLong("coststru.id");
            List<DynamicObject> setUpConstList = costStruIdAndSetUpConstListMap.get(costStruId);
            if (CollectionUtils.isEmpty(setUpConstList)) {
                setUpConstList = new ArrayList<>();
            }
            setUpConstList.add(setUpConstQueryDy);
            costStruIdAndSetUpConstListMap.put(costStruId, setUpConstList);
        }
        return costStruIdAndSetUpConstListMap;
    }
}
