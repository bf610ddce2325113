/*
 * Builds cost allocation bills from cost allocation detail records and saves both in one new
 * transaction. Details are read in batches of 20000, either by explicit ids or by a filter query.
 * Each detail goes to one bill: a single shared bill when the split-bill rule gives no dimensions
 * and no posting date source, otherwise one bill per split key built from dimension segment values
 * and a posting date. Entry amounts are summed per merge key across all batches in instance
 * fields. Then the bills are saved first, and the details get the saved bill ids and are saved
 * after. The maps are never cleared, so one instance serves one build only.
 */
package kd.swc.pcs.business.costallot.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.pcs.common.events.CostAllotBillArgs;
import kd.sdk.swc.pcs.service.api.ICostAllotBillService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCNumberGenerater;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostBuildAllotBillHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotBillExtService;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CostBuildAllotBillService {
    /**
     * The instance maps below carry state from the first batch through to the final save, so
     * methods that fill them must run before saveAllotDetail reads them.
     */
    private static final Log LOGGER = LogFactory.getLog(CostBuildAllotBillService.class);
    //splitKey：分割值的拼接  val:分摊单
    private Map<String, DynamicObject> dimensionsRefAllotBillMap = new HashMap<>(16);
    //mergeKey:分割值与成本项目的拼接 val：分摊单据明细信息
    private Map<String, Map<String, Object>> mergeAllotDetailDataMap = new HashMap<>(16);
    //key:单据编号  val:分摊单
    private Map<String, DynamicObject> billNoRefCostBillObjMap = new HashMap<>(16);
    //不启用拆分分摊单规则生成的分摊单
    private DynamicObject notSplitCostAllotBillObj;
    /**
     * Current allocation org taken from the filter map; createCostAllotBillObj writes it into
     * every new bill's org, so it must be set before any bill is created.
     */
    private Long orgId;
    //key:splitKey  val:该splitKey对应的成本核算组织
    private Map<String, Long> splitKeyAndCostDimOrgIdMap = new HashMap<>(16);
    //key:splitKey val:该splitKey对应的成本设置id
    private Map<String, List<Long>> splitKeyAndConstIdListMap = new HashMap<>(16);
    /**
     * Bill number to the ids of the details assigned to that bill, filled in doBuildAllotBill and
     * handed to the extension service before the bills are saved.
     */
    private Map<String, List<Long>> allotBillNumberAndDetailsMap = new HashMap<>(16);

    /**
     * Counts the details first and returns early with a localized errorMsg when there are none, so
     * no transaction is opened for an empty run.
     */
    public Map<String, Object> buildAllotBillNew(Map<String, Object> filterMap, List<Long> allotDetailIds) {
        Map<String, Object> returnMap = new HashMap<>(16);
        LOGGER.info("create allotbill start ");
        int costAllotDetailSize = getCostAllotDetailSize(filterMap, allotDetailIds);
        LOGGER.info("create allotbill end ,total size:{}", costAllotDetailSize);
        long t1 = System.currentTimeMillis();
        returnMap.put("totalCount", costAllotDetailSize);
        if (costAllotDetailSize < 1) {
            String errorMsg = ResManager
                .loadKDString("当前条件下没有可生成分配单的分摊明细，请修改条件后重试。", "CostBuildAllotBillService_0", "swc-pcs-business",
                    new Object[0]);
            returnMap.put("errorMsg", errorMsg);
            return returnMap;
        }
        // Holds every batch read, so the same DynamicObject arrays that received allotbillno
        // during building are saved again later with their bill ids.
        List<DynamicObject[]> queryResults = new ArrayList<>(costAllotDetailSize);
        batchProcessAllotDetails(filterMap, allotDetailIds, costAllotDetailSize, queryResults);
        // Building happens outside the transaction; only the bill save and the detail saves share
        // this new transaction.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Bills must be saved before the details, because doSave maps each detail's
            // allotbillno to an id that only exists in the save result.
            Object[] allotBillObjArr = saveAllotDetail();
            List<Long> allotBillIds = new ArrayList<>(allotBillObjArr.length);
            for (Object allotBill : allotBillObjArr) {
                if (allotBill instanceof DynamicObject) {
                    allotBillIds.add(((DynamicObject) allotBill).getLong("id"));
                }
            }
            returnMap.put("allotbillids", allotBillIds);
            for (DynamicObject[] costAllotDetailArr : queryResults) {
                doSave(costAllotDetailArr, allotBillObjArr);
            }
        } catch (Exception e) {
            LOGGER.error("create allotbill error:{}", e.getMessage());
            txHandle.markRollback();
            // The rolled-back bills are not handed back; the caller gets the error instead.
            returnMap.remove("allotbillids");
            returnMap.put("errorMsg", e.getMessage());
        } finally {
            txHandle.close();
        }
        long t2 = System.currentTimeMillis();
        LOGGER.info("create allotbill end,total time:{}ms", t2 - t1);
        return returnMap;
    }

    /**
     * With explicit ids the count is just their number and no count query runs; otherwise the
     * helper counts by the filter map.
     */
    private int getCostAllotDetailSize(Map<String, Object> filterMap, List<Long> allotDetailIds) {
        return CollectionUtils.isNotEmpty(allotDetailIds) ? allotDetailIds.size() : CostBuildAllotBillHelper
            .getCostAllotDetailSize(filterMap);
    }

    /**
     * Reads the split rule and adapter, decides between split and single-bill mode, then feeds
     * each batch of details to doBuildAllotBill and keeps the batch in queryResults.
     */
    private void batchProcessAllotDetails(Map<String, Object> filterMap, List<Long> allotDetailIds,
        int costAllotDetailSize, List<DynamicObject[]> queryResults) {
        Long costAdaptionId = (Long) filterMap.get("costadaption");
        Long splitBillRuleId = (Long) filterMap.get("splitbillrule");
        //是否已启用拆分分摊单规则
        boolean isSplit = true;
        List<Long> splitDimensionIdList = new ArrayList<>(10);
        long costDimAccountOrgId = 0L;
        String postingDateSource = "";

        // Without a rule id (null or not positive), the dimension list stays empty and the source
        // stays empty, which leads to single-bill mode below.
        if (splitBillRuleId != null && splitBillRuleId > 0) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_splitbillrule");
            //拆分单规则对象
            DynamicObject splitBillRule = serviceHelper.queryOne(splitBillRuleId);
            //值源维度分录 Id
            splitDimensionIdList = CostBuildAllotBillHelper.getSplitDimensionIds(splitBillRule);
            costDimAccountOrgId = splitBillRule.getLong("costdimension.id");
            postingDateSource = splitBillRule.getString("postingdatesource");
        }

        DynamicObject costAdapterObj = CostAllotBillHelper.queryAdapterObj(costAdaptionId);
        Long costStruId = costAdapterObj.getLong("coststru.id");
        // Set before the shared bill is created on the next lines, since createCostAllotBillObj
        // reads orgId.
        this.orgId = MapUtils.getLong(filterMap, "org");

        //未启用拆分分摊单规则 生成一张分摊单
        if (splitDimensionIdList.isEmpty() && SWCStringUtils.isEmpty(postingDateSource)) {
            isSplit = false;
            this.notSplitCostAllotBillObj = createCostAllotBillObj(costAdaptionId);
        }

        //值源维度
        Map<Long, DynamicObject> dimensionIdRefDyMap = CostBuildAllotBillHelper
            .queryDimensionIdRefStoragesetMap(costStruId);

        if (CollectionUtils.isNotEmpty(allotDetailIds)) {
            // Explicit ids are read in slices of 20000 so that no single query carries more ids
            // than that.
            List<List<Long>> splitIds = Lists.partition(allotDetailIds, 20000);
            for (List<Long> subIds : splitIds) {
                DynamicObject[] costAllotDetailArr = CostBuildAllotBillHelper.getCostAllotDetailArrByIds(subIds);
                queryResults.add(costAllotDetailArr);
                doBuildAllotBill(costAllotDetailArr, dimensionIdRefDyMap, splitDimensionIdList, costAdaptionId, isSplit,
                    costDimAccountOrgId, postingDateSource);
            }
        } else {
            // Page count is size / 20000 + 1; for example 45000 details give pages 0, 1 and 2, and
            // exactly 40000 also gives three pages, the last read returning nothing extra.
            int pageCount = (costAllotDetailSize / 20000 + 1);
            for (int i = 0; i < pageCount; i++) {
                LOGGER.info("CostBuildAllotBillService getCostAllotDetailArr begin");
                DynamicObject[] costAllotDetailArr = CostBuildAllotBillHelper.getCostAllotDetailArr(filterMap, i);
                queryResults.add(costAllotDetailArr);
                LOGGER.info("CostBuildAllotBillService getCostAllotDetailArr end");
                doBuildAllotBill(costAllotDetailArr, dimensionIdRefDyMap, splitDimensionIdList, costAdaptionId, isSplit,
                    costDimAccountOrgId, postingDateSource);
                LOGGER.info("CostBuildAllotBillService doBuildAllotBill end");
            }
        }
    }

    /**
     * 生成分配单
     * @return
     */
    public Map<String, Object> buildAllotBill(Map<String, Object> filterMap) {
        // Renames the caller's keys to the ones buildAllotBillNew expects (costadaptionid to
        // costadaption, hrorg to org and so on) and sets checkperm to "1". The id list is passed
        // as null, so details are always found through the filter map, with allotDetailIdList
        // carried only inside it.
        Map<String, Object> filterMapNew = new HashMap<>(16);
        filterMapNew.put("costadaption", filterMap.get("costadaptionid"));
        filterMapNew.put("splitbillrule", filterMap.get("splitbillruleid"));
        filterMapNew.put("caltaskaccord", filterMap.get("caltaskaccord"));
        filterMapNew.put("startdate", filterMap.get("startdate"));
        filterMapNew.put("enddate", filterMap.get("enddate"));
        filterMapNew.put("caltasks", filterMap.get("caltaskidlist"));
        filterMapNew.put("allotDetailIdList", filterMap.get("allotDetailIdList"));
        filterMapNew.put("checkperm", "1");
        filterMapNew.put("org", filterMap.get("hrorg"));
        return buildAllotBillNew(filterMapNew, null);
    }

    /**
     * For each detail, picks or creates its bill, adds its entry amounts into
     * mergeAllotDetailDataMap, marks the detail as generated with the bill number, and records it
     * under that bill number. Called once per batch, so the maps grow across batches.
     */
    public void doBuildAllotBill(DynamicObject[] costAllotDetailArr, Map<Long, DynamicObject> dimensionIdRefDyMap,
        List<Long> splitDimensionIdList, Long costAdaptionId, boolean isSplit, long costDimAccountOrgId,
        String postingDateSource) {
        for (DynamicObject costAllot : costAllotDetailArr) {
            DynamicObject costAllotBillObj;
            if (isSplit) { //已启用拆分单规则 分摊单集合
                String splitKey = getSplitKey(costAllot, dimensionIdRefDyMap, splitDimensionIdList, postingDateSource);
                // Details with an equal split key share one bill; the bill is created and
                // described only for the first detail of each key.
                costAllotBillObj = dimensionsRefAllotBillMap.get(splitKey);
                if (costAllotBillObj == null) {
                    costAllotBillObj = createCostAllotBillObj(costAdaptionId);
                    setAllotBillInfoBySplitRule(costDimAccountOrgId, postingDateSource, splitKey, costAllot,
                        costAllotBillObj, splitDimensionIdList, dimensionIdRefDyMap);
                    dimensionsRefAllotBillMap.put(splitKey, costAllotBillObj);
                }
            } else {
                // In single-bill mode every detail reuses the same bill, and its posting date and
                // account org are reset to the creation time and orgId on every detail.
                costAllotBillObj = notSplitCostAllotBillObj;
                Date createTime = costAllotBillObj.getDate("createtime");
                costAllotBillObj.set("postingdate", createTime);
                costAllotBillObj.set("accountorg", orgId);
            }
            // Read before the loop so the detail-id list is keyed by the bill this detail was
            // given.
            String billNo = costAllotBillObj.getString("billno");
            String costSetupConstId = costAllot.getString("costsetupconst.id");
            String segmentValMd5 = costAllot.getString("costsetupconst.segmentvalmd5");
            String costSetupConstVal = costAllot.getString("costsetupconstval");
            Date startDate = costAllot.getDate("startdate");
            Date endDate = costAllot.getDate("enddate");
            Date payDate = costAllot.getDate("paydate");

            String startDateStr;
            String endDateStr;
            String payDateStr;
            // If formatting fails, all three date strings become empty, so the merge key falls
            // back to item and segment md5 only, e.g. "item_md5___".
            try {
                startDateStr = SWCDateTimeUtils.format(startDate, "yyyy-MM-dd");
                endDateStr = SWCDateTimeUtils.format(endDate, "yyyy-MM-dd");
                payDateStr = SWCDateTimeUtils.format(payDate, "yyyy-MM-dd");
            } catch (Exception e) {
                LOGGER.error("data convert to String error:{}", e.getMessage());
                startDateStr = "";
                endDateStr = "";
                payDateStr = "";
            }
            DynamicObjectCollection costAllotDetailEntryColl = costAllot
                .getDynamicObjectCollection("pcs_allotdetailentry");

            //分录明细信息
            for (DynamicObject costAllotDetailEntry : costAllotDetailEntryColl) {
                String costItemId = costAllotDetailEntry.getString("costitem.id");
                BigDecimal assuAmount = costAllotDetailEntry.getBigDecimal("assuamount");
                // Merge key joins cost item id, segment value md5 and the three formatted dates
                // with "_"; entries matching on all five are summed into one bill entry, across
                // batches too.
                String mergeKey = String
                    .join("_", costItemId, segmentValMd5, startDateStr, endDateStr, payDateStr);
                Map<String, Object> mergedAllotDetailInfoMap = mergeAllotDetailDataMap.get(mergeKey);
                if (mergedAllotDetailInfoMap == null) {
                    mergedAllotDetailInfoMap = new HashMap<>(16);
                    mergeAllotDetailDataMap.put(mergeKey, mergedAllotDetailInfoMap);
                    // A new merge slot starts at zero so the addition below works the same for the
                    // first and later hits.
                    mergedAllotDetailInfoMap.put("assuAmount", BigDecimal.ZERO);
                }
                mergedAllotDetailInfoMap.put("allotBillObj", costAllotBillObj);
                mergedAllotDetailInfoMap.put("costItemId", Long.valueOf(costItemId));
                // A detail without a cost setup const id is stored with id 0.
                mergedAllotDetailInfoMap
                    .put("costSetupConstId", Long.valueOf(costSetupConstId == null ? "0" : costSetupConstId));
                mergedAllotDetailInfoMap.put("costSetupConstVal", costSetupConstVal);
                // Accumulates the entry amount; e.g. entries of 100 and 50 with the same merge key
                // end up as one value of 150.
                mergedAllotDetailInfoMap
                    .put("assuAmount", assuAmount.add((BigDecimal) mergedAllotDetailInfoMap.get("assuAmount")));
                mergedAllotDetailInfoMap.put("startDate", startDate);
                mergedAllotDetailInfoMap.put("endDate", endDate);
                mergedAllotDetailInfoMap.put("payDate", payDate);
            }
            costAllot.set("allotbillstatus", "B");//已生成
            costAllot.set("allotbillno", costAllotBillObj.getString("billno"));
            long costAllotDetailId = costAllot.getLong("id");
            List<Long> detailsList = allotBillNumberAndDetailsMap.get(billNo);
            // Keeps one growing list per bill number, created on the first detail of that bill.
            if (CollectionUtils.isEmpty(detailsList)) {
                detailsList = new ArrayList<>();
            }
            detailsList.add(costAllotDetailId);
            allotBillNumberAndDetailsMap.put(billNo, detailsList);
        }
        // Runs after every batch over all split bills gathered so far, so account org and split
        // condition value are set again each time; it does nothing in single-bill mode because the
        // split map stays empty then.
        setAccountOrgAndSplitValue(postingDateSource, costDimAccountOrgId, splitDimensionIdList, dimensionIdRefDyMap);
    }

    /**
     * 设置核算组织 拆分条件值 默认为拆分条件名称
     * @param postingDateSource 拆分单规则上薪资日期
     * @param costDimAccountOrgId
     * @param splitDimensionIdList
     * @param dimensionIdRefDyMap
     */
    private void setAccountOrgAndSplitValue(String postingDateSource, long costDimAccountOrgId,
        List<Long> splitDimensionIdList, Map<Long, DynamicObject> dimensionIdRefDyMap) {
        // Only orgs marked as accounting can become a bill's accountorg; the set is queried once
        // per call for all candidate orgs.
        Set<Long> accountingOrgIdSet = collectAccountingOrgIdSet();

        //收集拆分分摊单对应的参数设置  拆分条件值根据核算组织上参数设置的值源维度来设置
        List<Long> costSetUpConstIdList = collectCostSetUpConstIdList();
        //key:参数设置 id
        Map<String, DynamicObject> setUpConstIdAndDyMap = CostSetUpHelper
            .querySetUpConstObjByIdList(costSetUpConstIdList);

        //key:值源实体  val:对应值源实体 id 集合
        Map<String, List<Long>> entityNumberAndValueIdMap = collectEntityNumberAndValueIdMap(splitDimensionIdList,
            dimensionIdRefDyMap, setUpConstIdAndDyMap);

        //key:值源实体entitynumber val:对应值源实体的数据集合
        Map<String, Map<Long, DynamicObject>> segmentEntityNumberValueMap = queryResult(entityNumberAndValueIdMap);
        // Each split bill gets its account org and its split condition value from data keyed by
        // its own split key.
        Iterator<Map.Entry<String, DynamicObject>> iterator = dimensionsRefAllotBillMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> next = iterator.next();
            String splitKey = next.getKey();
            DynamicObject allotBillDy = next.getValue();
            //设置核算组织
            setAccountOrgId(splitKey, costDimAccountOrgId, allotBillDy, accountingOrgIdSet);
            //设置拆分条件值
            setSplitConditionValue(splitKey, postingDateSource, allotBillDy, splitDimensionIdList, dimensionIdRefDyMap,
                setUpConstIdAndDyMap, segmentEntityNumberValueMap);
        }
    }

    /**
     * 设置分摊单上 核算组织
     * @param key splitKey
     * @param costDimAccountOrgId 拆分单规则中值源维度id
     * @param allotBillDy 当前分摊单数据
     * @param accountingOrgIdSet 核算组织id
     */
    private void setAccountOrgId(String key, long costDimAccountOrgId, DynamicObject allotBillDy,
        Set<Long> accountingOrgIdSet) {
        // With no accounting orgs found, every bill keeps whatever accountorg it already has.
        if (CollectionUtils.isEmpty(accountingOrgIdSet)) {
            return;
        }
        //若值源维度为空，默认使用当前分配核算组织（orgId），否则需再核算组织分录中管理组织对应的核算组织
        if (costDimAccountOrgId == 0) {
            if (accountingOrgIdSet.contains(orgId)) {
                allotBillDy.set("accountorg", orgId);
            }
        } else {
            // The org id was parsed from the detail's segment value in setCostDimAccountOrgId; a
            // split key with no entry yields null, which the set does not contain.
            Long costDimOrgId = splitKeyAndCostDimOrgIdMap.get(key);
            //如果值源维度对应的核算组织已启用核算，则设置为该值
            if (accountingOrgIdSet.contains(costDimOrgId)) {
                allotBillDy.set("accountorg", costDimOrgId);
            }
        }
    }

    /**
     * 获取所有分摊单上设置的核算组织并且过滤出已启用核算的核算组织id
     * @return
     */
    private Set<Long> collectAccountingOrgIdSet() {
        // Candidates are all orgs gathered per split key plus the current org when it is not zero;
        // an empty candidate list returns an empty set without a query.
        Set<Long> accountingOrgIdSet = new HashSet<>(16);

        //核算组织id集合
        Collection<Long> costDimOrgIdCollValues = splitKeyAndCostDimOrgIdMap.values();
        List<Long> accountingOrgIdList = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(costDimOrgIdCollValues)) {
            accountingOrgIdList.addAll(costDimOrgIdCollValues);
        }
        if (orgId != 0) {
            accountingOrgIdList.add(orgId);
        }
        if (CollectionUtils.isEmpty(accountingOrgIdList)) {
            return accountingOrgIdSet;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        QFilter qFilter = new QFilter("id", "in", accountingOrgIdList);
        // Only fisaccounting is asked for; an org whose flag is true is kept by its id.
        DynamicObject[] queryResultArray = helper.query("fisaccounting", new QFilter[] { qFilter });
        for (DynamicObject orgDy : queryResultArray) {
            boolean isAccounting = orgDy.getBoolean("fisaccounting");
            if (isAccounting) {
                long id = orgDy.getLong("id");
                accountingOrgIdSet.add(id);
            }
        }
        return accountingOrgIdSet;
    }

    /**
     * 收集拆分分摊单对应的参数设置Id
     * @return
     */
    private List<Long> collectCostSetUpConstIdList() {
        // Flattens the per-split-key lists into one list, skipping empty lists; duplicates are
        // kept.
        List<Long> costSetUpConstIdList = new ArrayList<>(10);
        Collection<List<Long>> constIdCollValues = splitKeyAndConstIdListMap.values();
        if (CollectionUtils.isEmpty(constIdCollValues)) {
            return costSetUpConstIdList;
        }
        for (List<Long> constIdList : constIdCollValues) {
            if (CollectionUtils.isNotEmpty(constIdList)) {
                costSetUpConstIdList.addAll(constIdList);
            }
        }
        return costSetUpConstIdList;
    }

    /**
     * 收集值源实体及实体对应的值Id
     * @param splitDimensionIdList 值源维度id
     * @param dimensionIdRefAndDyMap 值源维度存储设置
     * @param setUpConstIdAndDyMap 参数设置
     * @return key:值源实体  val:对应值源实体 id 集合
     */
    private Map<String, List<Long>> collectEntityNumberAndValueIdMap(List<Long> splitDimensionIdList,
        Map<Long, DynamicObject> dimensionIdRefAndDyMap, Map<String, DynamicObject> setUpConstIdAndDyMap) {
        // For every const and every split dimension, reads the const's segment field named by the
        // dimension's storage set number and groups the ids by value source entity, so each entity
        // is queried once later.
        Map<String, List<Long>> entityNumberAndValueIdMap = new HashMap<>(16);
        Iterator<Map.Entry<String, DynamicObject>> iterator = setUpConstIdAndDyMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> next = iterator.next();
            DynamicObject constDy = next.getValue();
            for (Long dimId : splitDimensionIdList) {
                DynamicObject dimensionDy = dimensionIdRefAndDyMap.get(dimId);
                String index = dimensionDy.getString("storageset.number");
                String dataId = constDy.getString("segment" + index);
                // Empty segment values and values equal to "1" are skipped and never queried.
                if (SWCStringUtils.isEmpty(dataId) || "1".equals(dataId)) {
                    continue;
                }
                String valueSource = getValueSource(dimensionDy);
                // Dimensions whose value type is neither "1" nor "2" have no value source and are
                // skipped.
                if (SWCStringUtils.isEmpty(valueSource)) {
                    continue;
                }
                List<Long> dataIds = entityNumberAndValueIdMap.get(valueSource);
                if (dataIds == null) {
                    dataIds = new ArrayList<>(10);
                }
                //收集值源实体对应的值id
                dataIds.add(Long.parseLong(dataId));
                entityNumberAndValueIdMap.put(valueSource, dataIds);
            }
        }
        return entityNumberAndValueIdMap;
    }

    /**
     * 根据值源实体及对应对应的值Id 查询对应的值信息
     * @param entityNumberAndValueIdMap
     * @return
     */
    private Map<String, Map<Long, DynamicObject>> queryResult(Map<String, List<Long>> entityNumberAndValueIdMap) {
        // Runs one query per value source entity and indexes the rows by id; a null input gives an
        // empty map.
        Map<String, Map<Long, DynamicObject>> segmentValMap = new HashMap<>(16);
        if (entityNumberAndValueIdMap == null) {
            return segmentValMap;
        }
        for (Map.Entry<String, List<Long>> entry : entityNumberAndValueIdMap.entrySet()) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entry.getKey());
            DynamicObject[] dataDyArr = serviceHelper.query(entry.getValue().toArray());
            Map<Long, DynamicObject> dataMap = Arrays.stream(dataDyArr)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));
            segmentValMap.put(entry.getKey(), dataMap);
        }
        return segmentValMap;
    }

    /**
     * 设置拆分条件值
     * @param splitKey
     * @param postingDateSource
     * @param allotBillDy
     * @param splitDimensionIdList
     * @param dimensionIdRefDyMap
     * @param setUpConstIdAndDyMap
     * @param segmentEntityNumberValueMap
     */
    private void setSplitConditionValue(String splitKey, String postingDateSource, DynamicObject allotBillDy,
        List<Long> splitDimensionIdList, Map<Long, DynamicObject> dimensionIdRefDyMap,
        Map<String, DynamicObject> setUpConstIdAndDyMap,
        Map<String, Map<Long, DynamicObject>> segmentEntityNumberValueMap) {
        //同一批次具有相同拆分key值，因此参数设置的值也相同，取第一个拿来获取拆分条件值
        List<Long> constIdList = splitKeyAndConstIdListMap.get(splitKey);
        // A split key without a recorded const leaves the bill's split condition value unset.
        if (CollectionUtils.isEmpty(constIdList)) {
            return;
        }

        Long constId = constIdList.get(0);
        StringBuilder sb = new StringBuilder();
        // Each dimension adds its display value and a "."; a value that cannot be resolved is
        // written as a single space, so positions stay aligned with the split condition names.
        for (Long dimId : splitDimensionIdList) {
            DynamicObject dimensionDy = dimensionIdRefDyMap.get(dimId);
            String index = dimensionDy.getString("storageset.number");
            String entityNumber = getValueSource(dimensionDy);
            Map<Long, DynamicObject> segmentValueMap = segmentEntityNumberValueMap.get(entityNumber);
            String value = " ";
            if (segmentValueMap != null) {
                value = getSplitConditionValue(index, constId, dimensionDy, setUpConstIdAndDyMap, segmentValueMap);
            }
            sb.append(value).append(".");
        }
        String postingDateFormat = "";
        if (SWCStringUtils.isNotEmpty(postingDateSource)) {
            Date postingDate = allotBillDy.getDate("postingdate");
            postingDateFormat = SWCDateTimeUtils.format(postingDate, "yyyy-MM-dd");
        }
        String splitConditionValue = "";
        String appendResult = sb.toString();
        // Combines the parts; e.g. values "A" and "B" give "A.B." and, without a posting date, the
        // trailing "." is cut to "A.B"; with a date the result is "A.B." followed by the
        // yyyy-MM-dd date; with no dimensions it is the date alone.
        if (SWCStringUtils.isEmpty(appendResult)) {
            splitConditionValue = SWCStringUtils.isEmpty(postingDateFormat) ? "" : postingDateFormat;
        } else if (SWCStringUtils.isEmpty(postingDateFormat)) {
            if (SWCStringUtils.isNotEmpty(appendResult) && appendResult.length() > 1) {
                splitConditionValue = appendResult.substring(0, appendResult.length() - 1);
            }
        } else {
            splitConditionValue = appendResult + postingDateFormat;
        }
        allotBillDy.set("splitconditionvalue", splitConditionValue);
    }

    private String getSplitConditionValue(String index, Long constId, DynamicObject dimensionDy,
        Map<String, DynamicObject> setUpConstIdAndDyMap, Map<Long, DynamicObject> segmentValueMap) {
        // Each missing step (no map, no const, empty segment, no matching row) returns a single
        // space rather than null.
        String value = " ";
        if (setUpConstIdAndDyMap == null) {
            return value;
        }
        DynamicObject costSetUpConst = setUpConstIdAndDyMap.get(String.valueOf(constId));
        if (costSetUpConst == null) {
            return value;
        }
        String segmentVal = costSetUpConst.getString("segment" + index);
        if (SWCStringUtils.isEmpty(segmentVal)) {
            return value;
        }
        // The segment value is parsed as a long to look up the row loaded by queryResult.
        DynamicObject dynamicObject = segmentValueMap.get(Long.valueOf(segmentVal));
        if (dynamicObject == null) {
            return value;
        }

        String displayProperty = dimensionDy.getString("costdimension.displayproperty");
        // Display property "1" shows the row's number; any other value shows its name.
        if ("1".equals(displayProperty)) {
            value = dynamicObject.getString("number");
        } else {
            value = dynamicObject.getString("name");
        }
        return value;
    }

    /**
     * 值源维度获取值源实体
     * @param dimensionDy
     * @return
     */
    private String getValueSource(DynamicObject dimensionDy) {
        // Value type "1" uses the dimension's own value source entity, "2" uses the assistant data
        // detail entity, and any other type returns an empty string.
        String valuesource = "";
        String valueType = dimensionDy.getString("costdimension.valuetype");
        if ("1".equals(valueType)) {
            valuesource = dimensionDy.getString("costdimension.valuesource.number");
        } else if ("2".equals(valueType)) {
            //辅助资料基础资料使用bos_assistantdata_detail作为值源实体
            valuesource = "bos_assistantdata_detail";
        }
        return valuesource;
    }

    /**
     * Turns each merged slot into a bill entry and attaches it to its bill, summing amountsum per
     * bill number, then sorts entries, lets the extension fill bill fields, and saves all bills at
     * once.
     */
    private Object[] saveAllotDetail() {
        for (Map.Entry<String, Map<String, Object>> mergeAllotDetailDataEntry : mergeAllotDetailDataMap.entrySet()) {
            Map<String, Object> mergedAllotDetailInfoMap = mergeAllotDetailDataEntry.getValue();
            DynamicObject allotBillObj = (DynamicObject) mergedAllotDetailInfoMap.get("allotBillObj");
            String billNo = allotBillObj.getString("billno");

            DynamicObject costAllotBillEntryObj = generateCostAllotBillEntryObj(mergedAllotDetailInfoMap);
            // The first slot for a bill sets amountsum to its own amount; later slots add to it,
            // e.g. 100 then 50 give 150.
            DynamicObject repeatAllotBillObj = billNoRefCostBillObjMap.get(billNo);
            if (repeatAllotBillObj == null) {
                billNoRefCostBillObjMap.put(billNo, allotBillObj);
                allotBillObj.set("amountsum", mergedAllotDetailInfoMap.get("assuAmount"));
                allotBillObj.getDynamicObjectCollection("entryentity").add(costAllotBillEntryObj);
            } else {
                BigDecimal amountSum = repeatAllotBillObj.getBigDecimal("amountsum");
                repeatAllotBillObj.set("amountsum", amountSum.add((BigDecimal) mergedAllotDetailInfoMap.get("assuAmount")));
                repeatAllotBillObj.getDynamicObjectCollection("entryentity").add(costAllotBillEntryObj);
            }
        }
        // Only bills that received at least one entry are in this map, so a bill with no merged
        // entries is not saved.
        Collection<DynamicObject> costAllotBillColl = billNoRefCostBillObjMap.values();
        sortAllotBillColl(costAllotBillColl);

        // 商业扩展--处理分配单上填值
        ICostAllotBillService extService = new CostAllotBillExtService();
        // The extension gets the bill list and the bill-number-to-detail-ids map before saving, so
        // fields it sets are saved with the bills.
        CostAllotBillArgs args =
            new CostAllotBillArgs(costAllotBillColl.stream().collect(Collectors.toList()), allotBillNumberAndDetailsMap);
        HRPluginProxy<ICostAllotBillService> hrPluginProxy = HRPlugInProxyFactory
            .create(extService, ICostAllotBillService.class,
                "kd.sdk.swc.pcs.service.api.ICostAllotBillService#setCostAllotBillFields", null);
        hrPluginProxy.callReplaceIfPresent(given -> {
            given.setCostAllotBillFields(args);
            return null;
        });

        SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("pcs_allotbill");
        // The returned array is the source of bill ids for both the result map and the detail
        // updates.
        Object[] allotbillObjArr = allotBillService.save(costAllotBillColl.toArray(new DynamicObject[0]));

        return allotbillObjArr;
    }

    /**
     * Fills each detail's allotbill id from the saved bills and then saves the batch inside the
     * caller's transaction.
     */
    private void doSave(DynamicObject[] costAllotDetailArr, Object[] allotbillObjArr) {
        SWCDataServiceHelper allotDetailService = new SWCDataServiceHelper("pcs_allotdetail");
        setAllotBillId(costAllotDetailArr, allotbillObjArr);
        allotDetailService.save(costAllotDetailArr);
    }

    /**
     * 分配单按照成本项目排序
     * @param costAllotBillColl
     */
    private void sortAllotBillColl(Collection<DynamicObject> costAllotBillColl) {
        // Sorts the entries of every bill in place before the save.
        for (DynamicObject costAllotBill : costAllotBillColl) {
            DynamicObjectCollection allotBillEntry = costAllotBill.getDynamicObjectCollection("entryentity");
            sortItemName(allotBillEntry);
        }
    }

    /**
     * Orders entries by ascending cost item id and logs each comparison.
     */
    private void sortItemName(DynamicObjectCollection allotBillEntry) {
        Collections.sort(allotBillEntry, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                LOGGER.info("CostBuildAllotBillService sortItemName costitem1={},costitem2={}",
                    o1.getLong("costitem"), o2.getLong("costitem"));
                return Long.compare(o1.getLong("costitem"), o2.getLong("costitem"));
            }
        });

    }

    /**
     * Builds bill number to id from the saved objects, skipping any element that is not a
     * DynamicObject.
     */
    private void setAllotBillId(DynamicObject[] costAllotDetailArr, Object[] allotbillObjArr) {
        Map<String, Long> billNoRefbillIdMap = new HashMap<>(allotbillObjArr.length);
        for (Object obj : allotbillObjArr) {
            if (obj instanceof DynamicObject) {
                DynamicObject allotbillObj = (DynamicObject) obj;
                String billNo = allotbillObj.getString("billno");
                Long billId = allotbillObj.getLong("id");
                billNoRefbillIdMap.put(billNo, billId);
            }
        }

        // A detail whose bill number is not among the saved bills gets a null allotbill.
        for (DynamicObject costAllotDetail : costAllotDetailArr) {
            String allotbillNo = costAllotDetail.getString("allotbillno");
            Long allotBillId = billNoRefbillIdMap.get(allotbillNo);
            costAllotDetail.set("allotbill", allotBillId);
        }
    }

    /**
     * Copies one merged slot into a new bill entry, including the summed amount and the dates of
     * the last detail that hit the slot.
     */
    private DynamicObject generateCostAllotBillEntryObj(Map<String, Object> mergedAllotDetailInfoMap) {
        SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("pcs_allotbill");
        DynamicObject costAllotBillEntryObj = allotBillService.generateEmptyEntryDynamicObject("entryentity");
        costAllotBillEntryObj.set("costitem", mergedAllotDetailInfoMap.get("costItemId"));
        costAllotBillEntryObj.set("costsetupconst", mergedAllotDetailInfoMap.get("costSetupConstId"));
        costAllotBillEntryObj.set("costSetupConstVal", mergedAllotDetailInfoMap.get("costSetupConstVal"));
        costAllotBillEntryObj.set("assuamount", mergedAllotDetailInfoMap.get("assuAmount"));
        costAllotBillEntryObj.set("startdate", mergedAllotDetailInfoMap.get("startDate"));
        costAllotBillEntryObj.set("enddate", mergedAllotDetailInfoMap.get("endDate"));
        costAllotBillEntryObj.set("paydate", mergedAllotDetailInfoMap.get("payDate"));
        return costAllotBillEntryObj;
    }

    /**
     * 生成分配单
     * @param costAdaptionId 成本适配器
     * @return
     */
    public DynamicObject createCostAllotBillObj(Long costAdaptionId) {
        // Reads the adapter again for its currency, sets creation data, status fields, adapter,
        // org and a generated barcode, and only then asks the code rule for a bill number.
        SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("pcs_allotbill");
        DynamicObject allotBillDyobj = allotBillService.generateEmptyDynamicObject();

        DynamicObject costAdapterObj = CostAllotBillHelper.queryAdapterObj(costAdaptionId);
        long currencyId = costAdapterObj.getLong("currency.id");
        allotBillDyobj.set("createtime", new Date());
        allotBillDyobj.set("creator", RequestContext.get().getCurrUserId());
        allotBillDyobj.set("billstatus", "A"); //单据状态
        allotBillDyobj.set("finaccountstatus", "F");
        allotBillDyobj.set("financingstatus", "A");
        allotBillDyobj.set("costadapter", costAdaptionId);
        allotBillDyobj.set("assucurrency", currencyId);
        //组织
        allotBillDyobj.set("org", orgId);
        //条码自动生成
        allotBillDyobj.set("barcode", SWCNumberGenerater.getInstance().generaterNextNumber(new Date(), "FTFP"));

        //单据编号
        String billNo = CodeRuleServiceHelper.getNumber("pcs_allotbill", allotBillDyobj, null);
        allotBillDyobj.set("billno", billNo);
        return allotBillDyobj;
    }

    /**
     * 根据拆分单规则，设置分摊单信息
     * @param costAllot 当前分配明细
     * @param costAllotBillObj 分摊单
     * @param splitDimensionIdList  值源维度Id
     * @param dimensionIdRefDyMap 值源维度存储设置
     */
    public void setAllotBillInfoBySplitRule(long costDimAccountOrgId, String postingDateSource, String splitKey,
        DynamicObject costAllot, DynamicObject costAllotBillObj, List<Long> splitDimensionIdList,
        Map<Long, DynamicObject> dimensionIdRefDyMap) {

        // Posting date comes from the detail's start, end or pay date per the source; with no
        // source it is the bill's creation time.
        String dateKey = getDateKey(postingDateSource);
        if (SWCStringUtils.isEmpty(dateKey)) {
            Date createTime = costAllotBillObj.getDate("createtime");
            costAllotBillObj.set("postingdate", createTime);
        } else {
            Date date = costAllot.getDate(dateKey);
            costAllotBillObj.set("postingdate", date);
        }

        // These run only when a bill is created for a new split key, so the org and split
        // condition come from the key's first detail.
        setCostDimAccountOrgId(splitKey, costDimAccountOrgId, costAllot, dimensionIdRefDyMap);
        setSplitConditionAndValue(postingDateSource, costAllotBillObj, splitDimensionIdList, dimensionIdRefDyMap);
        // Records the first detail's const id for this split key; setSplitConditionValue reads it
        // back later.
        List<Long> constIdList = splitKeyAndConstIdListMap.get(splitKey);
        if (CollectionUtils.isEmpty(constIdList)) {
            constIdList = new ArrayList<>();
        }
        long costSetUpConstId = costAllot.getLong("costsetupconst.id");
        constIdList.add(costSetUpConstId);
        splitKeyAndConstIdListMap.put(splitKey, constIdList);
    }

    /**
     * 设置核算组织
     * @param splitKey
     * @param costDimAccountOrgId 拆分单规则中值源维度id
     * @param costAllot 当前分配明细
     * @param dimensionIdRefDyMap 值源维度存储设置
     */
    private void setCostDimAccountOrgId(String splitKey, long costDimAccountOrgId, DynamicObject costAllot,
        Map<Long, DynamicObject> dimensionIdRefDyMap) {
        //未设置拆分单规则中值源维度
        if (costDimAccountOrgId == 0) {
            // The parameter holds the rule's cost dimension id and is used below as the key into
            // the dimension map.
            return;
        }
        DynamicObject costSetUpConst = costAllot.getDynamicObject("costsetupconst");
        if (costSetUpConst == null) {
            return;
        }
        // Reads the detail's const segment at the dimension's storage number and parses it as the
        // org id for this split key.
        DynamicObject dimensionDy = dimensionIdRefDyMap.get(costDimAccountOrgId);
        String index = dimensionDy.getString("storageset.number");
        String segmentValueIdStr = costSetUpConst.getString("segment" + index);
        if (SWCStringUtils.isEmpty(segmentValueIdStr)) {
            LOGGER.info("doBuildAllotBill segmentValueIdStr is empty");
            return;
        }
        Long costDimOrgId = Long.valueOf(segmentValueIdStr);
        splitKeyAndCostDimOrgIdMap.put(splitKey, costDimOrgId);
    }

    /**
     * 设置拆分单上拆分条件值，回显拆分条件名称
     * @param postingDateSource 薪资日期
     * @param costAllotBillObj 分摊单
     * @param splitDimensionIdList 拆分维度id
     * @param dimensionIdRefDyMap 分摊单维度
     */
    private void setSplitConditionAndValue(String postingDateSource, DynamicObject costAllotBillObj,
        List<Long> splitDimensionIdList, Map<Long, DynamicObject> dimensionIdRefDyMap) {
        // Split condition is the dimension names joined with "." plus the posting date label when
        // a source is set, e.g. "Dept.Project.<label>".
        List<String> splitConditionList = new ArrayList<>(10);
        for (Long dimId : splitDimensionIdList) {
            DynamicObject dimensionDy = dimensionIdRefDyMap.get(dimId);
            String dimensionName = dimensionDy.getString("costdimension.name");
            splitConditionList.add(dimensionName);
        }
        if (SWCStringUtils.isNotEmpty(postingDateSource)) {
            String postingDateConditionValue = getPostingDateSplitConditionBySource(postingDateSource);
            splitConditionList.add(postingDateConditionValue);
        }
        String splitCondition = String.join(".", splitConditionList);
        costAllotBillObj.set("splitcondition", splitCondition);
    }

    /**
     * 根据拆分维度设置获取当前分配明细对应的分摊单key值
     * @param costAllot 当前分配明细
     * @param splitDimensionIdList 拆分维度id
     * @return 返回拆分条件值
     */
    public String getSplitKey(DynamicObject costAllot, Map<Long, DynamicObject> dimensionIdRefDyMap,
        List<Long> splitDimensionIdList, String postingDateSource) {
        // Appends each dimension's const segment value and "_", skipping dimensions without a
        // storage set number, then the formatted posting date; e.g. values 101 and 202 with an end
        // date source give "101_202_" followed by that date.
        StringBuilder stringBuilder = new StringBuilder();
        //根据拆分单规则获取对应值源维度
        for (Long splitDimensionId : splitDimensionIdList) {
            DynamicObject dimensionDy = dimensionIdRefDyMap.get(splitDimensionId);
            String storageSetNumber = dimensionDy.getString("storageset.number");
            if (SWCStringUtils.isNotEmpty(storageSetNumber)) {
                String dimensionVal = costAllot.getString("costsetupconst.segment" + storageSetNumber);
                stringBuilder.append(dimensionVal).append('_');
            }
        }
        appendPostingDateKey(postingDateSource, stringBuilder, costAllot);
        return stringBuilder.toString();
    }

    /**
     * 拼接拆分规则上薪资日期分摊单key值
     * @param postingDateSource 拆分规则上薪资日期
     * @param stringBuilder
     * @param costAllot
     */
    private void appendPostingDateKey(String postingDateSource, StringBuilder stringBuilder, DynamicObject costAllot) {
        // An unknown or empty source adds nothing to the key.
        String dateKey = getDateKey(postingDateSource);
        if (SWCStringUtils.isEmpty(dateKey)) {
            return;
        }
        Date date = costAllot.getDate(dateKey);
        String dateFormatKey = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
        stringBuilder.append(dateFormatKey);
        LOGGER.info("CostBuildAllotBillService appendPostingDateKey dateFormatKey :{}", dateFormatKey);
    }

    /**
     * 获取拆分单规则中薪资日期在分配明细中的日期字段key
     * @param postingDateSource 拆分单规则上薪资日期来源
     * @return
     */
    private String getDateKey(String postingDateSource) {
        // Maps source "1", "2" and "3" to the detail's startdate, enddate and paydate fields;
        // anything else gives an empty key.
        String dateKey = "";
        if ("1".equals(postingDateSource)) {
            dateKey = "startdate";
        } else if ("2".equals(postingDateSource)) {
            dateKey = "enddate";
        } else if ("3".equals(postingDateSource)) {
            dateKey = "paydate";
        }
        return dateKey;
    }

    /**
     * 获取拆分单上薪资日期的拆分条件字段名称
     * @param postingDateSource
     * @return
     */
    private String getPostingDateSplitConditionBySource(String postingDateSource) {
        // Uses the same "1", "2" and "3" codes as getDateKey to return a localized label; any
        // other source gives an empty string.
        String postingDateName = "";
        if ("1".equals(postingDateSource)) {
            postingDateName = ResManager
                .loadKDString("薪资起始日期", "CostBuildAllotBillService_1", "swc-pcs-business", new Object[0]);
        } else if ("2".equals(postingDateSource)) {
            postingDateName = ResManager
                .loadKDString("薪资结束日期", "CostBuildAllotBillService_2", "swc-pcs-business", new Object[0]);
        } else if ("3".equals(postingDateSource)) {
            postingDateName = ResManager
                .loadKDString("预计支付日期", "CostBuildAllotBillService_3", "swc-pcs-business", new Object[0]);
        }
        return postingDateName;
    }

}
