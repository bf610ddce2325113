/*
 * Gathers the data for exporting cost allocation bills from the pcs_allotbill, lcs_costadaption
 * and lcs_coststru entities through SWCDataServiceHelper queries. A caller first gets bill ids
 * from getAllotBillList, then maps each bill to its cost adapter with queryAdapterIdByAllotBills,
 * and maps each adapter to its cost structure with queryCostStruByAdapter. From the structure ids
 * it builds per-structure column and dimension maps with getDynamicColumnMap and queryCostStruMap.
 * setAllotBillInfo turns one bill header into label/value rows, and setAllotBillEntryInfo adds one
 * row map per detail entry to a list the caller owns. The class keeps no shared state: every
 * result goes back through return values or caller-supplied collections.
 */
package kd.swc.pcs.business.costallotbill.helper;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @Description 分配单导出
 */
public class CostAllotBillExportHelper {
    private static Log logger = LogFactory.getLog(CostAllotBillExportHelper.class);

    /**
     * 分配单据和成本适配关联
     */
    public static Map<Long, Long> queryAdapterIdByAllotBills(List<Long> selectIdList, Map<Long, String> allotBillNumberMap) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotbill");
        QFilter idFilter = new QFilter("id", "in", selectIdList);
        // Only id, billno and costadapter are loaded, and ids with no matching bill simply have no
        // entry in either output map.
        DynamicObject[] allotBillArr = serviceHelper.query("id,billno,costadapter", new QFilter[]{idFilter});

        Map<Long, Long> allotBillAndAdapterMap = new HashMap<>(allotBillArr.length);
        for (int i = 0; i < allotBillArr.length; i++) {
            DynamicObject allotBillDy = allotBillArr[i];
            long costAdapterId = allotBillDy.getLong("costadapter.id");
            long allotBillId = allotBillDy.getLong("id");
            allotBillAndAdapterMap.put(allotBillId, costAdapterId);
            String billNo = allotBillDy.getString("billno");
            // This is a second output. The caller must pass a mutable map, which is filled with
            // bill id to bill number. For example, bill 1001 with adapter 55 and number X gives
            // {1001=55} as the result and adds {1001=X} here.
            allotBillNumberMap.put(allotBillId, billNo);
        }
        return allotBillAndAdapterMap;
    }

    /**
     * 适配单和成本结构的关联关系
     */
    public static Map<Long, Long> queryCostStruByAdapter(List<Long> selectIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", "in", selectIdList);
        DynamicObject[] costAdaptionArr = serviceHelper.query("id,coststru", new QFilter[]{idFilter});

        Map<Long, Long> costAdaptionAndStruMap = new HashMap<>(costAdaptionArr.length);
        for (int i = 0; i < costAdaptionArr.length; i++) {
            long costStruId = costAdaptionArr[i].getLong("coststru.id");
            long costAdaptionId = costAdaptionArr[i].getLong("id");
            // Several adapters can point to the same structure, so the values of this map may
            // repeat. Callers that collect structure ids may therefore see duplicates.
            costAdaptionAndStruMap.put(costAdaptionId, costStruId);
        }
        return costAdaptionAndStruMap;
    }

    /**
     * 动态列映射关系
     */
    public static Map<Long, Map<String, String>> getDynamicColumnMap(List<Long> costStruIds) {
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter idFilter = new QFilter("id", "in", costStruIds);

        DynamicObject[] costStruDyArr = serviceHelper.query("dimensionentry,costdimension,storageset,costdimension.valuetype", new QFilter[]{idFilter});
        for (int i = 0; i < costStruDyArr.length; i++) {
            // A LinkedHashMap keeps the order in which CostCommonHelper inserts columns, so
            // exported dynamic columns follow the order of the dimension entries as that helper
            // walks them.
            Map<String, String> dynamicColumnMap = new LinkedHashMap<>(16);
            DynamicObject costStruDy = costStruDyArr[i];
            DynamicObjectCollection entryEntity = costStruDy.getDynamicObjectCollection("dimensionentry");
            // CostCommonHelper fills dynamicColumnMap in place. Each structure gets its own new
            // map, so structures never share column entries.
            CostCommonHelper.getDynamicColumnMap(dynamicColumnMap, entryEntity);
            resultMap.put(costStruDy.getLong("id"), dynamicColumnMap);
        }
        return resultMap;
    }

    /**
     * 成本结构ID和维度基础数据属性做映射
     */
    public static Map<Long, Map<String, String>> queryCostStruMap(List<Long> costStruIdList) {
        SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter filter = new QFilter("id", "in", costStruIdList);
        // Loads the same structure data as getDynamicColumnMap but also requests id explicitly,
        // then turns each dimension entry collection into a base-data property map with a separate
        // helper.
        DynamicObject[] queryResultArr = costStruHelper.query("id,dimensionentry,costdimension,storageset,costdimension.valuetype", new QFilter[]{filter});
        // The initial capacity comes from the number of requested ids, not the number of rows
        // returned. Structures that are not found are just absent from the map.
        Map<Long, Map<String, String>> costStruAndDimValueMap = new HashMap<>(costStruIdList.size());
        for (int i = 0; i < queryResultArr.length; i++) {
            DynamicObject costStruDy = queryResultArr[i];
            DynamicObjectCollection dimensionEntryColl = costStruDy.getDynamicObjectCollection("dimensionentry");
            Map<String, String> baseDataPropMap = CostCommonHelper.getBaseDataPropMap(dimensionEntryColl);
            costStruAndDimValueMap.put(costStruDy.getLong("id"), baseDataPropMap);
        }
        return costStruAndDimValueMap;
    }

    /**
     * 当前分配单查询条件下的所有分配单id集合
     */
    public static List<Long> getAllotBillList(List<QFilter> filters) {
        QFilter[] qFilters = filters.toArray(new QFilter[]{});
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotbill");
        // Sorting by billno descending decides the order of the returned ids, and callers that
        // export in this order list the newest numbers first.
        DynamicObject[] allotBillDyArr = serviceHelper.query("id", qFilters, "billno desc");
        List<Long> selectIdList = new ArrayList<>(allotBillDyArr.length);
        for (DynamicObject allotBillDy : allotBillDyArr) {
            long allotBillId = allotBillDy.getLong("id");
            selectIdList.add(allotBillId);
        }
        return selectIdList;
    }

    /**
     * 将分配单对象里面存储的单据/分配信息存储到总集合返回
     */
    public static List<Map<String, Object>> setAllotBillInfo(DynamicObject dynamicObject, int assuCurPrecision) {
        // Each header field becomes its own small map with an allotbillkey label and an
        // allotbillvalue. The order of the list is the order the fields are shown.
        List<Map<String, Object>> subList = new ArrayList<>(10);
        Map<String, Object> valueMapOne = new LinkedHashMap<>(1);
        // The first row has an empty label and carries the bill id, so it sits at index 0 ahead of
        // the labelled fields.
        valueMapOne.put("allotbillkey", "");
        valueMapOne.put("allotbillvalue", dynamicObject.getLong("id"));
        subList.add(valueMapOne);
        valueMapOne = new LinkedHashMap<>(1);
        // Labels are localized through ResManager, with the resource id and the swc-pcs-business
        // project. The Chinese text is the default.
        valueMapOne.put("allotbillkey", ResManager.loadKDString("人力成本管理组织", "CostAllotBillExportHelper_9", "swc-pcs-business", new Object[0]));
        valueMapOne.put("allotbillvalue", dynamicObject.getString("org.name"));
        subList.add(valueMapOne);
        valueMapOne = new LinkedHashMap<>(1);
        valueMapOne.put("allotbillkey", ResManager.loadKDString("分配单编号", "CostAllotBillExportHelper_3", "swc-pcs-business", new Object[0]));
        valueMapOne.put("allotbillvalue", dynamicObject.getString("billno"));
        subList.add(valueMapOne);
        valueMapOne = new LinkedHashMap<>(1);
        valueMapOne.put("allotbillkey", ResManager.loadKDString("人力成本维度方案", "CostAllotBillExportHelper_4", "swc-pcs-business", new Object[0]));
        valueMapOne.put("allotbillvalue", dynamicObject.getString("costadapter.name"));
        subList.add(valueMapOne);

        valueMapOne = new LinkedHashMap<>(1);
        valueMapOne.put("allotbillkey", ResManager.loadKDString("费用总额", "CostAllotBillExportHelper_5", "swc-pcs-business", new Object[0]));
        // The total is rounded half-up to the currency precision passed in. For example, 1234.565
        // at precision 2 becomes 1234.57.
        valueMapOne.put("allotbillvalue", dynamicObject.getBigDecimal("amountsum").setScale(assuCurPrecision, RoundingMode.HALF_UP));
        subList.add(valueMapOne);
        valueMapOne = new LinkedHashMap<>(1);
        valueMapOne.put("allotbillkey", ResManager.loadKDString("记账组织", "CostAllotBillExportHelper_11", "swc-pcs-business", new Object[0]));
        valueMapOne.put("allotbillvalue", dynamicObject.getString("accountorg.name"));
        subList.add(valueMapOne);
        valueMapOne = new LinkedHashMap<>(1);
        Date postingDate = dynamicObject.getDate("postingdate");
        // A missing posting date becomes an empty string, while a missing creation time further
        // down stays null. Consumers see two different empty representations.
        String postingDateFormat = postingDate == null ? "" : SWCDateTimeUtils.format(postingDate, "yyyy-MM-dd");
        valueMapOne.put("allotbillkey", ResManager.loadKDString("记账日期", "CostAllotBillExportHelper_12", "swc-pcs-business", new Object[0]));
        valueMapOne.put("allotbillvalue", postingDateFormat);
        subList.add(valueMapOne);
        valueMapOne = new LinkedHashMap<>(1);
        valueMapOne.put("allotbillkey", ResManager.loadKDString("拆单条件", "CostAllotBillExportHelper_13", "swc-pcs-business", new Object[0]));
        valueMapOne.put("allotbillvalue", dynamicObject.getString("splitcondition"));
        subList.add(valueMapOne);
        valueMapOne = new LinkedHashMap<>(1);
        valueMapOne.put("allotbillkey", ResManager.loadKDString("拆单条件值", "CostAllotBillExportHelper_14", "swc-pcs-business", new Object[0]));
        valueMapOne.put("allotbillvalue", dynamicObject.getString("splitconditionvalue"));
        subList.add(valueMapOne);
        valueMapOne = new LinkedHashMap<>(1);
        valueMapOne.put("allotbillkey", ResManager.loadKDString("承担币种", "CostAllotBillExportHelper_10", "swc-pcs-business", new Object[0]));
        valueMapOne.put("allotbillvalue", dynamicObject.getString("costadapter.currency.name"));
        subList.add(valueMapOne);

        valueMapOne = new LinkedHashMap<>(1);
        valueMapOne.put("allotbillkey", ResManager.loadKDString("创建人", "CostAllotBillExportHelper_6", "swc-pcs-business", new Object[0]));
        valueMapOne.put("allotbillvalue", dynamicObject.getString("creator.name"));
        subList.add(valueMapOne);
        Date createTime = dynamicObject.getDate("createtime");
        valueMapOne = new LinkedHashMap<>(1);
        valueMapOne.put("allotbillkey", ResManager.loadKDString("创建时间", "CostAllotBillExportHelper_7", "swc-pcs-business", new Object[0]));
        // Creation time keeps hours, minutes and seconds, whereas the posting date is reduced to a
        // day.
        valueMapOne.put("allotbillvalue", createTime == null ? null : SWCDateTimeUtils.format(createTime, "yyyy-MM-dd HH:mm:ss"));
        subList.add(valueMapOne);
        valueMapOne = new LinkedHashMap<>(1);
        valueMapOne.put("allotbillkey", ResManager.loadKDString("备注", "CostAllotBillExportHelper_8", "swc-pcs-business", new Object[0]));
        valueMapOne.put("allotbillvalue", dynamicObject.getString("description"));
        subList.add(valueMapOne);
        return subList;
    }

    /**
     * 设置固定列值
     */
    private static Map<String, Object> setFixColumnValue(int rowSeq, DynamicObject allotBillDetailEntryDy, int assuCurPrecision) {
        // Insertion order fixes the leading columns as rowSeq, costitem, assuamount, startdate,
        // enddate and paydate. Dynamic dimension columns are appended to the same map afterwards.
        Map<String, Object> valueMap = new LinkedHashMap<>(16);
        valueMap.put("rowSeq", rowSeq);
        valueMap.put("costitem", allotBillDetailEntryDy.getString("costitem.name"));
        // Entry amounts use the same half-up rounding to the currency precision as the header
        // total, so rows and total are shown at equal scale.
        valueMap.put("assuamount", allotBillDetailEntryDy.getBigDecimal("assuamount").setScale(assuCurPrecision, RoundingMode.HALF_UP));
        Date startDate = allotBillDetailEntryDy.getDate("startdate");
        Date endDate = allotBillDetailEntryDy.getDate("enddate");
        Date payDate = allotBillDetailEntryDy.getDate("paydate");
        // Dates are formatted day-only, and a null date stays null rather than an empty string.
        valueMap.put("startdate", startDate == null ? null : SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
        valueMap.put("enddate", endDate == null ? null : SWCDateTimeUtils.format(endDate, "yyyy-MM-dd"));
        valueMap.put("paydate", payDate == null ? null : SWCDateTimeUtils.format(payDate, "yyyy-MM-dd"));
        return valueMap;
    }

    /**
     * 设置分配单动态列的值
     *
     * @param constEntryIdMap 按分录的costsetupconst id查找的对象集合
     * @param allDimensionMap 维度数据集合
     * @param rowSeq 起始行号
     */
    public static void setAllotBillEntryInfo(Map<Long, DynamicObject> constEntryIdMap, Map<String, DynamicObject> allDimensionMap, int rowSeq,
                                             DynamicObject costAllotBillDy, List<Map<String, Object>> allotBillInfoList,
                                             Map<String, HashMap<String, DynamicObject>> baseDataValueMap, Map<String, String> queryCostStruMap) {
        DynamicObjectCollection allotBillDetailEntryDys = costAllotBillDy.getDynamicObjectCollection("entryentity");
        // A bill without detail entries adds nothing to allotBillInfoList, and rowSeq is not used.
        if (allotBillDetailEntryDys.isEmpty()) {
            return;
        }
        // Precision is read once from the adapter's currency and applied to every entry of this
        // bill.
        int assuCurPrecision = costAllotBillDy.getInt("costadapter.currency.amtprecision");
        Map<String, Object> valueMap;
        for (DynamicObject allotBillDetailEntryDy : allotBillDetailEntryDys) {
            // Rows are numbered from the rowSeq passed in, so a start of 5 with three entries
            // gives 5, 6 and 7. The increment stays local and the caller does not see it. To keep
            // numbering continuous across bills, the caller must advance its own counter by the
            // entry count.
            valueMap = setFixColumnValue(rowSeq, allotBillDetailEntryDy, assuCurPrecision);
            // 分录动态列的值
            setDynamicColumnValueByEntryInfo(constEntryIdMap, allDimensionMap, valueMap, allotBillDetailEntryDy, baseDataValueMap, queryCostStruMap);
            // Rows are appended to the caller's list in entry order, after any rows already in it.
            allotBillInfoList.add(valueMap);
            rowSeq++;
        }
    }

    /**
     * 设置动态列信息
     */
    private static void setDynamicColumnValueByEntryInfo(Map<Long, DynamicObject> constEntryIdMap, Map<String, DynamicObject> allDimensionMap,
                                                         Map<String, Object> valueMap, DynamicObject allotBillEntryDy,
                                                         Map<String, HashMap<String, DynamicObject>> baseDataValueMap, Map<String, String> queryCostStruMap) {
        // The entry's costsetupconst id is the key into constEntryIdMap, which the caller must
        // have loaded beforehand for every entry it wants dynamic values for.
        long costSetUpConstId = allotBillEntryDy.getLong("costsetupconst.id");
        DynamicObject constResult = constEntryIdMap.get(costSetUpConstId);
        // When no object is found for that id, the row keeps only its fixed columns and no dynamic
        // columns are added.
        if (constResult == null) {
            return;
        }

        // A fresh iterator over the structure's dimension map is made for each row, so every row's
        // dynamic columns are filled from the first dimension onward.
        Iterator<Map.Entry<String, String>> iterator = queryCostStruMap.entrySet().iterator();
        // CostCommonHelper writes the dynamic column values straight into valueMap, after the
        // fixed columns already there.
        CostCommonHelper.setDynamicColumnValue(valueMap, constResult, allDimensionMap, iterator, baseDataValueMap);
    }
}
