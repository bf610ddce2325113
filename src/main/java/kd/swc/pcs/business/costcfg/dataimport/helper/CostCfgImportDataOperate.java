/*
 * Turns imported cost-configuration spreadsheet rows into cost configuration DynamicObjects in
 * three steps that share a per-row error cache. mergeCostCfgImportEntity groups rows by a text key
 * of organization, cost type, adaption and cost object, and gives each group a list of JSON
 * entries. baseDataColumnConvertToDy runs one filtered query per base-data column and replaces
 * each cell with its single matching object. importEntityConvertToCostCfgDy rebuilds the key from
 * the resolved IDs, reuses or creates the header and appends one entry per JSON row. Conversion
 * needs the entry lists that merging sets, and building casts the cells that conversion resolved.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.dataimport.ImportRowEntity;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 人力成本管理设置转换帮助类
 *
 */
public class CostCfgImportDataOperate {

    private final static Log LOGGER = LogFactory.getLog(CostCfgImportDataOperate.class);

    /**
     * <pre>
     *  1-1、查询单据体数据单据头实体基础资料列
     *  1-2、转化成DY对象
     *
     * @param billFormId
     * @param costCfgDealResultList
     * @param colKeyAndColNameMap
     * @param columnKeyAndQueryMap
     * @param conf
     */
    public void baseDataColumnConvertToDy(String billFormId,
        List<ImportRowEntity> costCfgDealResultList, Map<String, String> colKeyAndColNameMap,
        Map<String, Map<String, String>> columnKeyAndQueryMap, CostCfgImportConfig conf) {
        // The parameter entity supplies the dimension object of each column, which
        // loadBaseDataByValue needs to limit assistant-data lookups to that dimension's assistant
        // group.
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        Map<String, DynamicObject> columnKeyAndDimensionDyMap =
            costCfgImportParamEntity.getColumnKeyAndDimensionDyMap();
        // 1-1
        Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap = loadBaseDataByValue(
            costCfgDealResultList, colKeyAndColNameMap, columnKeyAndQueryMap,
            columnKeyAndDimensionDyMap);
        LOGGER.info("CostCfgImportDataOperate baseDataColumnConvertToDy end 1-1");
        // Conversion errors are not thrown. They are appended to this shared cache keyed by
        // spreadsheet row index, so the caller sees them only after this method returns.
        Map<Integer, List<String>> logCache = conf.getLogCache();
        // 1-2
        convertToDyByQueryDbResult(billFormId, costCfgDealResultList, colKeyAndColNameMap,
            columnKeyAndQueryMap, columnKeyAndBaseDataMap, logCache);
        LOGGER.info("CostCfgImportDataOperate convertToDyByQueryDbResult end 1-2");
    }

    /**
     * <pre>
     * 1-1、获取数据库基础资料数据
     * 1.1.1、判断表是否存在版本及数据状态字段
     * 1.1.2、数据查询
     *
     * @param costCfgDealResultList
     * @param colKeyAndColNameMap
     * @param columnKeyAndQueryMap
     * @param columnKeyAndDimensionDyMap
     * @return
     */
    private Map<String, Map<String, List<DynamicObject>>> loadBaseDataByValue(
        List<ImportRowEntity> costCfgDealResultList, Map<String, String> colKeyAndColNameMap,
        Map<String, Map<String, String>> columnKeyAndQueryMap,
        Map<String, DynamicObject> columnKeyAndDimensionDyMap) {
        // key:columnKey
        Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap =
            new HashMap<>(colKeyAndColNameMap.size());
        // Runs at most one query per column. Columns with no query settings are skipped and get no
        // entry in the result map. Columns with settings but no entity name or no values get an
        // empty map instead.
        for (Map.Entry<String, String> entry : colKeyAndColNameMap.entrySet()) {
            String columnKey = entry.getKey();

            // The inner map pairs an entity name with a query type, where "1" means match by
            // number and anything else means match by name.
            Map<String, String> queryBillNameAndTypeMap = columnKeyAndQueryMap.get(columnKey);
            if (CollectionUtils.isEmpty(queryBillNameAndTypeMap)) {
                continue;
            }

            String billName = "";
            String queryType = "";

            // Only the last iterated pair survives. If the inner map ever held several entities,
            // the chosen one would depend on that map's iteration order.
            for (Iterator<Map.Entry<String, String>> iterator =
                queryBillNameAndTypeMap.entrySet().iterator(); iterator.hasNext();) {
                // 一列对应一张表，取最后一项
                Map.Entry<String, String> next = iterator.next();
                billName = next.getKey();
                queryType = next.getValue();
            }
            // 获取列对应的单据体所有数据
            Set<String> values = getColumnValues(costCfgDealResultList, columnKey);
            // 查询数据 1-1.1
            if (!StringUtils.isEmpty(billName) && !values.isEmpty()) {
                // 是编码1， 否则为名称0
                String displayPropKey = ("1".equals(queryType)) ? "number" : "name";
                // Employees are matched on empnumber or person.name instead of number or name. The
                // same property is read back from each result below to group the rows, so the two
                // uses must stay in step.
                if ("hrpi_employee".equals(billName)) {
                    displayPropKey = ("1".equals(queryType)) ? "empnumber" : "person.name";
                }
                // A single IN filter covers all distinct values. For example, cells "A01", "A02",
                // "A01" across the sheet produce one query for {"A01", "A02"}.
                QFilter[] allFilter = new QFilter[] {new QFilter(displayPropKey, "in", values)};
                // Metadata is read only to test whether optional version and status properties
                // exist, so each filter is added only when the entity has that field.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billName);
                // 1.1.1 判断表是否存在当前版本字段
                if (dataEntityType.getProperty("iscurrentversion") != null) {
                    // Keeps only current-version records of history-tracked data, so older
                    // versions with the same number do not turn one value into several matches.
                    allFilter =
                        ArrayUtils.addAll(allFilter,
                            new QFilter[] {new QFilter("iscurrentversion", "=",
                                Boolean.TRUE)});
                }
                // 1.1.2 判断表是否存在数据状态
                if (dataEntityType.getProperty("datastatus") != null) {
                    // Drops records whose datastatus is one of the statuses SWCHisBaseConstants
                    // reports as invalid.
                    allFilter = ArrayUtils.addAll(allFilter,
                        new QFilter[] {new QFilter("datastatus", "not in",
                            SWCHisBaseConstants.getInValidStatus())});
                }
                // 查询服务
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(billName);
                // 查询属性
                String props = SWCHisBaseDataHelper.getSelectProperties(billName);
                // The property collection confirms that enable and status exist on the entity, in
                // addition to appearing in the select list, before either is used as a filter.
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                boolean enableDbFlag =
                    CostCommonHelper.isExistDbFlag(properties, "enable");
                // 表有效性字段为enable，只取启用数据
                if ((props.contains(",enable,") || props.startsWith("enable,")
                    || props.endsWith(",enable"))
                    && !"haos_adminorghr"
                        .equals(billName)
                    && enableDbFlag) {
                    // Keeps only records with enable set to "1". haos_adminorghr is exempt, so
                    // disabled records of that entity can still match.
                    allFilter =
                        ArrayUtils.addAll(allFilter,
                            new QFilter[] {new QFilter(
                                "enable", "=",
                                "1")});
                }
                // 状态字段为status，值为C
                boolean statusDbFlag =
                    CostCommonHelper.isExistDbFlag(properties, "status");
                // Keeps only records with status "C". This is applied only when status appears
                // both in the selected properties and on the entity.
                if ((props.contains(",status,") || props.startsWith("status,")
                    || props.endsWith(",status"))
                    && statusDbFlag) {
                    allFilter = ArrayUtils.addAll(allFilter,
                        new QFilter[] {new QFilter("status", "=",
                            "C")});
                }
                // Details of every assistant group share this entity. The column's dimension
                // supplies costdimension.assistant.id to restrict matches to its group. Without a
                // dimension object the query is not narrowed, and equal numbers in different
                // groups become ambiguous.
                if ("bos_assistantdata_detail".equals(billName)) {
                    DynamicObject dimensionDy = columnKeyAndDimensionDyMap.get(columnKey);
                    if (dimensionDy != null) {
                        long assistantId = dimensionDy.getLong("costdimension.assistant.id");
                        allFilter =
                            ArrayUtils.addAll(allFilter,
                                new QFilter[] {new QFilter("group", "=", assistantId)});
                    }
                }
                // One round trip per column, returning the properties SWCHisBaseDataHelper chooses
                // for this entity.
                DynamicObject[] queryResults = serviceHelper.query(props, allFilter);
                // 构造相同数据对应map
                Map<String, List<DynamicObject>> colValueAndQueryDbResultMap = new HashMap<>(16);
                // Groups results by the same display property used in the filter. A list longer
                // than one marks the value as ambiguous, which convertToDy reports unless an
                // employee can be resolved by date.
                for (DynamicObject queryResultDy : queryResults) {
                    String propKey = queryResultDy.getString(displayPropKey);
                    List<DynamicObject> queryDataList = colValueAndQueryDbResultMap.get(propKey);
                    // A new list is started the first time a display value is seen. The put below
                    // then re-stores the same list on every later hit.
                    if (CollectionUtils.isEmpty(queryDataList)) {
                        queryDataList = new ArrayList<>(10);
                    }
                    queryDataList.add(queryResultDy);
                    colValueAndQueryDbResultMap.put(propKey, queryDataList);
                }
                // Each column key occurs only once in the entry set being iterated, so this always
                // stores the grouped results for the column.
                columnKeyAndBaseDataMap.putIfAbsent(columnKey, colValueAndQueryDbResultMap);
            } else {
                // The empty map makes later lookups miss and log a not-found error for any cell
                // that reaches them, instead of finding null.
                columnKeyAndBaseDataMap.put(columnKey, new HashMap<>(1));
            }
        }
        return columnKeyAndBaseDataMap;
    }

    /**
     * 因为每个base列存在不同的数据库编码或名称， 便于批量处理，去重提升数据查询性能
     *
     * @param costCfgDealResultList
     * @param columnKey
     * @return
     */
    private Set<String> getColumnValues(List<ImportRowEntity> costCfgDealResultList,
        String columnKey) {
        // The set removes duplicates across all rows and all merged entries, keeping the IN list
        // as short as possible.
        Set<String> values = new HashSet<>(16);
        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
            List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
            // A row whose entry list is null adds no values. It is not treated as an error here.
            if (jsonObjectDataList == null) {
                continue;
            }
            for (JSONObject jsonObject : jsonObjectDataList) {
                // getString turns non-text cells into text. Only non-empty values are queried, so
                // blank cells never appear in the filter.
                String columnValue = jsonObject.getString(columnKey);
                if (SWCStringUtils.isNotEmpty(columnValue)) {
                    values.add(columnValue);
                }
            }
        }
        return values;
    }

    /**
     * 1-2
     *
     * @param billFormId
     * @param costCfgBatchList
     * @param colKeyAndColNameMap
     * @param columnKeyAndQueryMap
     * @param columnKeyAndBaseDataMap
     * @param logCache
     */
    private void convertToDyByQueryDbResult(String billFormId,
        List<ImportRowEntity> costCfgBatchList, Map<String, String> colKeyAndColNameMap,
        Map<String, Map<String, String>> columnKeyAndQueryMap,
        Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap,
        Map<Integer, List<String>> logCache) {
        // Templates are loaded once per batch instead of once per cell. In every one of them {0}
        // is the column name and {1} is the cell value.
        String msgNotUnique = ResManager.loadKDString("“{0}”“{1}”匹配到多条数据。",
            "CostCfgImportDataOperate_8", "swc-pcs-business", new Object[0]);

        String msgNumberNotMatch =
            ResManager.loadKDString(
                "基础资料({0})数据不存在或者不符合字段筛选条件：编码“{1}”;",
                "CostCfgImportDataOperate_9",
                "swc-pcs-business", new Object[0]);
        String msgNameNotMatch = ResManager.loadKDString("基础资料({0})数据不存在或者不符合字段筛选条件：名称“{1}”;",
            "CostCfgImportDataOperate_15", "swc-pcs-business", new Object[0]);

        // Every row must already have its JSON entry list, because the list is iterated without a
        // null check.
        for (ImportRowEntity cellRowEntity : costCfgBatchList) {
            List<JSONObject> jsonObjectDataList = cellRowEntity.getJsonObjectDataList();
            for (JSONObject jsonData : jsonObjectDataList) {
                // rowIndex is the spreadsheet row of the merged group. Each JSON entry also
                // carries its own "rowIndex", which convertToDy uses to point errors at the exact
                // line.
                int rowIndex = cellRowEntity.getRowIndex();
                convertToDy(billFormId, msgNotUnique, msgNumberNotMatch, msgNameNotMatch, rowIndex,
                    jsonData, colKeyAndColNameMap, columnKeyAndQueryMap, columnKeyAndBaseDataMap,
                    logCache);
            }
        }
    }

    /**
     * 数据转化为Dy
     *
     * @param billFormId
     * @param msgNotUnique
     * @param msgNumberNotMatch
     * @param msgNameNotMatch
     * @param rowIndex
     * @param jsonData
     * @param colKeyAndColNameMap
     * @param columnKeyAndQueryMap
     * @param columnKeyAndBaseDataMap
     * @param logCache
     */
    private void convertToDy(String billFormId, String msgNotUnique, String msgNumberNotMatch,
        String msgNameNotMatch, int rowIndex, JSONObject jsonData,
        Map<String, String> colKeyAndColNameMap, Map<String, Map<String, String>> columnKeyAndQueryMap,
        Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap,
        Map<Integer, List<String>> logCache) {
        // Every column of every entry is visited, so one entry can log several errors, one per
        // failing column.
        for (Map.Entry<String, String> keyIndexEntry : colKeyAndColNameMap.entrySet()) {
            // 获取列对应值
            String columnKey = keyIndexEntry.getKey();
            Object cellValue = jsonData.get(columnKey);
            // A column missing from this JSON entry is skipped and never looked up.
            if (cellValue == null) {
                continue;
            }
            String columnName = colKeyAndColNameMap.get(columnKey);
            // Only columns with query settings hold base data. Other cells keep their plain values
            // for later steps.
            if (columnKeyAndQueryMap.containsKey(columnKey)) {
                Map<String, List<DynamicObject>> queryDbResultMap =
                    columnKeyAndBaseDataMap.get(columnKey);
                // 一列 对应一条数据
                List<DynamicObject> dynamicObjects =
                    queryDbResultMap.get(String.valueOf(cellValue));
                // The value had no match in the grouped results, for example "A03" when it does
                // not exist or was removed by the version, status, enable or group filters.
                if (CollectionUtils.isEmpty(dynamicObjects)) {
                    // 查询数据库无数据对应的Dy，存在异常数据， 需要记录日志
                    String errorMessage =
                        getErrorMessage(msgNumberNotMatch, msgNameNotMatch, columnKeyAndQueryMap,
                            columnKey, cellValue, columnName);
                    // The entry-level index, as opposed to the group's row index, lets the error
                    // name the merged line that failed.
                    int rowEntryIndex = jsonData.getIntValue("rowIndex");
                    CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage,
                        logCache);
                } else if (dynamicObjects.size() == 1) {
                    // Replaces the text cell with the matched object in place. getRowKey and the
                    // other build steps later cast these cells to DynamicObject.
                    Object cellObject = dynamicObjects.get(0);
                    jsonData.put(columnKey, cellObject);
                } else {
                    // An employee number can return several records, each with its own start and
                    // end date. For employee configs, the entry's effective date picks among them
                    // instead of reporting ambiguity.
                    if ("pcs_costempcfg".equals(billFormId) && "costCfgNumber".equals(columnKey)) {
                        // 按生效日期bsed在开始日期和结束日期之内匹配员工
                        setEmpValue(rowIndex, jsonData, logCache, dynamicObjects);
                    } else {
                        // 多条数据对应 记录异常
                        String errorMessage = MessageFormat.format(msgNotUnique, columnName, cellValue);
                        int rowEntryIndex = jsonData.getIntValue("rowIndex");
                        CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage,
                            logCache);
                    }
                }
            }
        }
    }

    /**
     * 按生效日期匹配员工，未匹配时记录异常
     *
     * @param rowIndex
     * @param jsonData
     * @param logCache
     * @param dynamicObjects
     */
    private void setEmpValue(int rowIndex, JSONObject jsonData, Map<Integer, List<String>> logCache,
        List<DynamicObject> dynamicObjects) {
        boolean isMatch = false;
        // If the entry has no bsed, checkBsedDate fails for every candidate and the not-matched
        // error is logged.
        Date bsed = jsonData.getDate("bsed");
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 开始日期
            Date startDate = dynamicObject.getDate("startdate");
            // 结束日期
            Date endDate = dynamicObject.getDate("enddate");
            // The first candidate whose period contains bsed wins. Overlapping periods are
            // therefore settled by query result order.
            if (checkBsedDate(bsed, startDate, endDate)) {
                jsonData.put("costCfgNumber", dynamicObject);
                isMatch = true;
                break;
            }
        }
        if (!isMatch) {
            // With no match, the cell still holds the employee number text typed in the sheet,
            // which goes into the message.
            String empNumber = jsonData.getString("costCfgNumber");
            String empBsedNotMatch = ResManager.loadKDString(
                "工号{0}在生效日期{1}内，未匹配到有效的人员信息。",
                "CostCfgImportDataOperate_17",
                "swc-pcs-business", new Object[0]);
            String formatDate = SWCDateTimeUtils.format(bsed, "yyyy-MM-dd");
            String errorMessage = MessageFormat.format(empBsedNotMatch, empNumber, formatDate);
            int rowEntryIndex = jsonData.getIntValue("rowIndex");
            CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage,
                logCache);
        }
    }

    /**
     * All three dates must be present, and both ends are inclusive. A bsed equal to the start or
     * end date passes, either through the utility's isEqual or through the millisecond comparison.
     */
    private boolean checkBsedDate(Date bsed, Date startDate, Date endDate) {
        // 比较生效时间是否在开始日期和结束日期之间 包含端点值
        return startDate != null && endDate != null && bsed != null
            && (SWCDateUtils.isEqual(bsed, endDate) || bsed.getTime() <= endDate.getTime())
            && (SWCDateUtils.isEqual(bsed, startDate) || bsed.getTime() >= startDate.getTime());
    }

    /**
     * Chooses the number or name wording from the first query type of the column. Returns an empty
     * string when the column has no query settings.
     */
    private String getErrorMessage(String msgNumberNotMatch, String msgNameNotMatch,
        Map<String, Map<String, String>> columnKeyAndQueryMap, String columnKey, Object cellValue,
        String columnName) {
        String errorMessage = "";
        Map<String, String> queryMap = columnKeyAndQueryMap.get(columnKey);
        if (!CollectionUtils.isEmpty(queryMap)) {
            Collection<String> queryTypes = queryMap.values();
            List<String> queryTypeList = new ArrayList<>(queryTypes);
            if (!CollectionUtils.isEmpty(queryTypeList)) {
                String queryType = queryTypeList.get(0);
                if ("1".equals(queryType)) {
                    errorMessage = MessageFormat.format(msgNumberNotMatch, columnName, cellValue);
                } else {
                    errorMessage = MessageFormat.format(msgNameNotMatch, columnName, cellValue);
                }
            }
        }
        return errorMessage;
    }

    /**
     * <pre>
     *  1-3、合并单据体数据
     * @param conf
     * @param costCfgDealResultList
     * @return
     */
    public Map<String, ImportRowEntity> mergeCostCfgImportEntity(CostCfgImportConfig conf,
        List<ImportRowEntity> costCfgDealResultList) {
        // 1-3
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        String billFormId = costCfgImportParamEntity.getBillFormId();
        String costAdaptionName = costCfgImportParamEntity.getCostAdaptionName();
        Long costAdaptionId = costCfgImportParamEntity.getCostAdaptionId();
        Long costCfgTypeId = costCfgImportParamEntity.getCostCfgTypeId();
        Map<Integer, List<String>> logCache = conf.getLogCache();
        // LinkedHashMap keeps groups in the order their first row appears in the sheet, and later
        // building follows that order.
        Map<String, ImportRowEntity> mergerResultMap = new LinkedHashMap<>(16);
        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
            StringBuilder sb = new StringBuilder();
            JSONObject jsonData = importRowEntity.getJsonObjectData();
            // At this stage the cells are still the typed text, so the key is built from numbers
            // rather than IDs.
            String costCfgNumber = jsonData.getString("costCfgNumber");
            String orgNumber = jsonData.getString("orgNumber");
            // Salary-item configs also key on the salary file, so the same cost object under two
            // salary files forms two groups.
            if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                String salaryFileNumber = jsonData.getString("salaryFileNumber");
                // Example: org "O1", type 3, adaption 5, salary file "F9" and object "I2" give the
                // key "O1_3_5_F9_I2".
                sb.append(orgNumber).append('_').append(costCfgTypeId).append('_')
                    .append(costAdaptionId).append('_').append(salaryFileNumber).append('_')
                    .append(costCfgNumber);
            } else {
                sb.append(orgNumber).append('_').append(costCfgTypeId).append('_')
                    .append(costAdaptionId).append('_').append(costCfgNumber);
            }
            String rowKey = sb.toString();
            // This text key is temporary. getRowKey later overwrites it with an ID-based key.
            importRowEntity.setRowKey(rowKey);
            ImportRowEntity importRowEntityExist = mergerResultMap.get(rowKey);
            // The first row with a key becomes the group's representative, and its own JSON
            // becomes the first entry of its list.
            if (importRowEntityExist == null) {
                List<JSONObject> jsonObjectDataList = new ArrayList<>(1);
                jsonObjectDataList.add(importRowEntity.getJsonObjectData());
                importRowEntity.setJsonObjectDataList(jsonObjectDataList);
            } else {
                // Later rows with the same key are appended to the representative. The method
                // returns null when the rows conflict.
                importRowEntity =
                    getMergeImportData(costAdaptionName, logCache, importRowEntity,
                        importRowEntityExist);
            }
            // A rejected row is dropped. The existing group stays in the map unchanged, and only
            // the rejected row's error is logged.
            if (importRowEntity != null) {
                mergerResultMap.put(rowKey, importRowEntity);
            }
        }
        return mergerResultMap;
    }

    /**
     * 获取合并后的导入数据
     *
     * @param costAdaptionName
     * @param logCache
     * @param importRowEntity
     * @param importRowEntityExist
     * @return
     */
    private ImportRowEntity getMergeImportData(String costAdaptionName,
        Map<Integer, List<String>> logCache, ImportRowEntity importRowEntity,
        ImportRowEntity importRowEntityExist) {
        // Dates are compared as text. A row is rejected only when both dates are non-empty and
        // differ, so a blank date on either side lets the merge go ahead.
        String bsedExist = importRowEntityExist.getJsonObjectData().getString("bsed");
        String bsed = importRowEntity.getJsonObjectData().getString("bsed");
        String orgNumber = importRowEntity.getJsonObjectData().getString("orgNumber");
        // 校验生效日期 任一为空不校验
        if (isNotEmptyAndIsNotEquals(bsedExist, bsed)) {
            String errorMessage =
                MessageFormat.format(
                    ResManager.loadKDString(
                        "人力成本管理组织“{0}”在人力成本维度方案“{1}”下已有成本设置，导入失败。",
                        "CostCfgImportDataOperate_6", "swc-pcs-business",
                        new Object[0]),
                    orgNumber, costAdaptionName);
            // 行记录导入结果
            CostCfgImportLoggerHelper.putRowError(importRowEntity.getRowIndex(), errorMessage,
                logCache);
            // The error is recorded at row level, because the rejected row never becomes an entry
            // of the group.
            return null;
        }
        // 校验人力成本管理组织
        String orgNumberExist = importRowEntityExist.getJsonObjectData().getString("orgNumber");
        // The organization check follows the same rule: both values must be present and different
        // before the row is rejected.
        if (isNotEmptyAndIsNotEquals(orgNumberExist, orgNumber)) {
            String errorMessage =
                ResManager.loadKDString("人力成本管理组织“{0}”在人力成本维度方案“{1}”下已有成本设置，导入失败。",
                    "CostCfgImportDataOperate_6", "swc-pcs-business",
                    new Object[] {orgNumber, costAdaptionName});
            // 行记录导入结果
            CostCfgImportLoggerHelper.putRowError(importRowEntity.getRowIndex(), errorMessage,
                logCache);
            return null;
        }
        // A fresh list is created if the representative has none. The incoming row's JSON is then
        // appended as one more entry.
        List<JSONObject> jsonObjectDataList = importRowEntityExist.getJsonObjectDataList();
        if (CollectionUtils.isEmpty(jsonObjectDataList)) {
            jsonObjectDataList = new ArrayList<>(1);
        }
        jsonObjectDataList.add(importRowEntity.getJsonObjectData());
        importRowEntityExist.setJsonObjectDataList(jsonObjectDataList);
        // Returning the representative makes the caller put the same object back under the same
        // key.
        return importRowEntityExist;
    }

    private boolean isNotEmptyAndIsNotEquals(String bsedExist, String bsed) {
        return SWCStringUtils.isNotEmpty(bsedExist) && SWCStringUtils.isNotEmpty(bsed)
            && !SWCStringUtils.equals(bsedExist, bsed);
    }

    /**
     * <pre>
     *  2-1 2.2、转为动态实体对象
     *      2.4、生成动态实体对象
     *
     * @param sourceIdList
     * @param costCfgDealResultList
     * @param keyAndCostCfgDyMap
     * @param conf
     */
    public List<ImportRowEntity> importEntityConvertToCostCfgDy(List<Long> sourceIdList,
        List<ImportRowEntity> costCfgDealResultList, Map<String, DynamicObject> keyAndCostCfgDyMap,
        CostCfgImportConfig conf) {
        // 获取系统数据开始 2-1 2.2
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        Long costAdaptionId = costCfgImportParamEntity.getCostAdaptionId();
        Long costCfgTypeId = costCfgImportParamEntity.getCostCfgTypeId();
        Long costStruId = costCfgImportParamEntity.getCostStruId();
        String billFormId = costCfgImportParamEntity.getBillFormId();

        // Built from sourceIdList for this cost type. It maps an employee ID to the employment
        // relation that fillCostCfgMainInfo stores on employee configs.
        Map<Long, Long> empIdAndRelMap = CostCfgExportHelper.getEmpAndPosOrgRelMap(sourceIdList,
            costCfgTypeId);

        // 实体元数据 步骤2.4
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        // Reserves one ID per row in a single call. Row i uses genLongIds[i] only when no existing
        // record matches its key, so unused IDs are simply left over.
        long[] genLongIds = ORM.create().genLongIds(billFormId, costCfgDealResultList.size());
        List<ImportRowEntity> convertImportRowList = new ArrayList<>(10);

        // 成本设置方案
        DynamicObject costAdapterDy =
            BusinessDataServiceHelper.loadSingleFromCache(costAdaptionId, "lcs_costadaption");
        // 成本结构
        DynamicObject costStruDy =
            BusinessDataServiceHelper.loadSingleFromCache(costStruId, "lcs_coststru");
        // 导出表头
        Map<String, String> costCfgHeaders =
            CostCfgExportHelper.getExportColumnMap(billFormId, costAdaptionId);
        // 导入列
        Map<String, String> newCostCfgHeaders = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
        // Import columns missing from the export header map are copied directly onto any header or
        // entry property with the same name.
        List<String> newAddKeyList = getAddKeyList(costCfgHeaders, newCostCfgHeaders);
        for (int i = 0; i < costCfgDealResultList.size(); i++) {
            ImportRowEntity importRowEntity = costCfgDealResultList.get(i);
            // 2-1 2.2 & 2.4
            String rowKey = getRowKey(costCfgTypeId, costAdaptionId, importRowEntity);
            // The resolved organization object becomes createorg, but only when a new record is
            // created.
            Object orgDyObj = importRowEntity.getJsonObjectData().get("orgNumber");
            // 填充成本设置实体主键
            DynamicObject dynamicObject = fillCostCfgDyId(billFormId, rowKey, helper, i, genLongIds,
                keyAndCostCfgDyMap, orgDyObj);
            // 填充主表信息
            fillCostCfgMainInfo(costCfgTypeId, dynamicObject,
                costAdapterDy, costStruDy, importRowEntity, empIdAndRelMap);
            // 添加非导出字段
            addNewKeyValue(importRowEntity.getJsonObjectData(), newAddKeyList, dynamicObject);
            // 填充人力成本设置单据体信息
            fillCostCfgEntryInfo(importRowEntity, helper, dynamicObject, conf, keyAndCostCfgDyMap,
                newAddKeyList);
            // The built object is attached to the row. Every row is returned, including rows that
            // logged errors along the way.
            importRowEntity.setDyObj(dynamicObject);
            convertImportRowList.add(importRowEntity);
        }
        return convertImportRowList;
    }

    /**
     * 导入列中不在导出表头内的字段
     * @param costCfgHeaders
     * @param newCostCfgHeaders
     */
    private List<String> getAddKeyList(Map<String, String> costCfgHeaders,
        Map<String, String> newCostCfgHeaders) {
        // Keeps the order of the import column map. When the import map is empty, the list is
        // empty and nothing extra is copied.
        List<String> newAddKeyList = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(newCostCfgHeaders)) {
            for (Iterator<Map.Entry<String, String>> iterator =
                newCostCfgHeaders.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                if (!costCfgHeaders.containsKey(key)) {
                    newAddKeyList.add(key);
                }
            }
        }
        return newAddKeyList;
    }

    /**
     * 获取唯一键值
     *
     * @param costCfgTypeId
     * @param costAdapterId
     * @param importRowEntity
     */
    private String getRowKey(Long costCfgTypeId, Long costAdapterId,
        ImportRowEntity importRowEntity) {
        // Uses resolved IDs so the key can be looked up in keyAndCostCfgDyMap. The costCfgNumber,
        // orgNumber and, for salary items, salaryFileNumber cells must already hold
        // DynamicObjects.
        StringBuilder sb = new StringBuilder();
        JSONObject jsonData = importRowEntity.getJsonObjectData();
        // 成本对象
        DynamicObject costCfgDy = (DynamicObject)jsonData.get("costCfgNumber");
        long costCfgId = costCfgDy.getLong("id");
        // 组织
        DynamicObject orgDy = (DynamicObject)jsonData.get("orgNumber");
        long orgId = orgDy.getLong("id");
        // The branch depends on the cost type ID, not on the form ID as the merge key does.
        if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(costCfgTypeId)) {
            // 薪资档案
            DynamicObject salaryFileDy = (DynamicObject)jsonData.get("salaryFileNumber");
            long salaryFileId = salaryFileDy.getLong("id");
            sb.append(orgId).append('_').append(costCfgTypeId).append('_').append(costAdapterId)
                .append('_').append(salaryFileId).append('_').append(costCfgId);
        } else {
            // Example: org ID 100, type 3, adaption 5 and object ID 200 give "100_3_5_200".
            sb.append(orgId).append('_').append(costCfgTypeId).append('_').append(costAdapterId)
                .append('_').append(costCfgId);
        }
        // The key is stored on the row so fillCostCfgEntryInfo can find the existing record again
        // for its organization check.
        importRowEntity.setRowKey(sb.toString());
        return sb.toString();
    }

    /**
     * Appends one entry per merged JSON row to the header. Entries go to either the cost-config
     * collection or the type collection according to each entry's cost type.
     */
    private static void fillCostCfgEntryInfo(ImportRowEntity importRowEntity,
        SWCDataServiceHelper helper, DynamicObject dynamicObject,
        CostCfgImportConfig conf, Map<String, DynamicObject> keyAndCostCfgDyMap,
        List<String> newAddKeyList) {
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        String billFormId = costCfgImportParamEntity.getBillFormId();
        // 成本统筹设置分录
        DynamicObjectCollection entryTypeEntityColl = null;
        // Only these two forms have the type entry collection. For other forms it stays null, and
        // any entries sent there are skipped.
        if ("pcs_costdeptcfg".equals(billFormId) || "pcs_costitemcfg".equals(billFormId)) {
            entryTypeEntityColl = dynamicObject.getDynamicObjectCollection(
                "costcfgtypeentryentity");
        }
        int rowIndex = importRowEntity.getRowIndex();
        String rowKey = importRowEntity.getRowKey();
        Map<Integer, List<String>> logCache = conf.getLogCache();
        Map<String, String> costTypeNameMap = costCfgImportParamEntity.getCostTypeNameMap();
        // 成本设置单据体
        DynamicObjectCollection entryEntityColl = dynamicObject.getDynamicObjectCollection(
            "costcfgentryentity");
        List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
        // i + 1 becomes the entry's seq, so seq follows the entry's position in the merged list,
        // not its position in the target collection.
        for (int i = 0; i < jsonObjectDataList.size(); i++) {
            JSONObject jsonObject = jsonObjectDataList.get(i);
            // 校验人力成本管理组织不允许修改
            validateCreateOrg(logCache, keyAndCostCfgDyMap, rowIndex, rowKey, jsonObject);
            // Fresh buffers for each entry. getFillCostCfgEntryValue fills them and setEntryValue
            // reads them.
            StringBuilder sb = new StringBuilder();
            Map<String, Object> hideKeyAndValueMap = new HashMap<>(16);
            // 获取成本设置单据体数据 返回维度信息
            // 填充校验数据
            getFillCostCfgEntryValue(rowIndex, sb, jsonObject, hideKeyAndValueMap, costTypeNameMap,
                conf);
            // 设置人力成本设置 成本设置单据体或成本统筹设置分录（按成本设置类型）
            String costTypeName = jsonObject.getString("costCfgType");
            String costType = costTypeNameMap.get(costTypeName);
            // Type "1" goes to costcfgentryentity. Any other value, including a type name missing
            // from costTypeNameMap, goes to the type collection.
            if ("1".equals(costType)) {
                setEntryValue(i + 1, sb, "costcfgentryentity", helper, hideKeyAndValueMap,
                    jsonObject, entryEntityColl, newAddKeyList, dynamicObject);
            } else {
                setEntryValue(i + 1, sb, "costcfgtypeentryentity", helper, hideKeyAndValueMap,
                    jsonObject, entryTypeEntityColl, newAddKeyList, dynamicObject);
            }
        }
    }

    /**
     * 校验人力成本管理组织
     *
     * @param logCache
     * @param keyAndCostCfgDyMap
     * @param rowIndex
     * @param rowKey
     * @param jsonObject
     */
    private static void validateCreateOrg(Map<Integer, List<String>> logCache,
        Map<String, DynamicObject> keyAndCostCfgDyMap,
        int rowIndex, String rowKey, JSONObject jsonObject) {
        // Requires the orgNumber cell to be resolved to a DynamicObject.
        DynamicObject orgDyObj = (DynamicObject)jsonObject.get("orgNumber");
        long importCreateOrgId = orgDyObj.getLong("id");
        DynamicObject dbDynamicObject = keyAndCostCfgDyMap.get(rowKey);
        // A new record has no stored organization to compare against, so nothing is checked.
        if (dbDynamicObject == null) {
            return;
        }
        long dbExistCreateOrgId = dbDynamicObject.getLong("createorg.id");
        // Compares the imported organization ID with the stored createorg.id. fillCostCfgDyId does
        // not overwrite createorg on existing records, so a mismatch can only be reported here.
        if (importCreateOrgId != dbExistCreateOrgId) {
            int rowEntryIndex = jsonObject.getIntValue("rowIndex");
            String errorMessage = ResManager.loadKDString(
                "人力成本管理组织不允许修改，请确认导入更新的已有数据人力成本管理组织与系统数据是否一致。",
                "CostCfgImportDataOperate_11",
                "swc-pcs-business", new Object[0]);
            CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage,
                logCache);
        }
    }

    /**
     * 单据体填充
     *
     * @param index
     * @param sb
     * @param entryEntityKey
     * @param helper
     * @param hideKeyAndValueMap
     * @param jsonObject
     * @param entryEntityColl
     * @param newAddKeyList
     * @param dynamicObject
     */
    private static void setEntryValue(int index, StringBuilder sb, String entryEntityKey,
        SWCDataServiceHelper helper, Map<String, Object> hideKeyAndValueMap, JSONObject jsonObject,
        DynamicObjectCollection entryEntityColl, List<String> newAddKeyList,
        DynamicObject dynamicObject) {
        // A null collection means the form has no such entries, and the entry is silently not
        // added.
        if (entryEntityColl == null) {
            return;
        }
        // The two collections use different property names for the same three values, so all three
        // are chosen by a single test.
        boolean isCostCfg = "costcfgentryentity".equals(entryEntityKey);
        String proportionKey = isCostCfg ? "calcostproportion" : "costcfgtypeproportion";
        String costStruCfgValueKey = isCostCfg ? "coststrucfgvalue" : "coststrutypecfgvalue";
        // hideKey is the property that receives the dimension-ID map built by
        // initHideKeyAndValueMap.
        String hideKey = isCostCfg ? "hidekeyandvalue" : "hidetypekeyandvalue";
        // 生成空分录数据
        DynamicObject costCfgEntryEntity = helper.generateEmptyEntryDynamicObject(dynamicObject,
            entryEntityKey);
        // 添加非导出字段
        addNewKeyValue(jsonObject, newAddKeyList, costCfgEntryEntity);
        // 解析比例
        String proportionStr = jsonObject.getString("proportion");
        if (SWCStringUtils.isNotEmpty(proportionStr)) {
            // Text that is not numeric makes the BigDecimal constructor throw
            // NumberFormatException. A blank proportion leaves the property unset.
            BigDecimal proportion = new BigDecimal(proportionStr);
            costCfgEntryEntity.set(proportionKey, proportion);
        }
        // 成本结构配置值
        String costStruCfgValue = sb.toString();
        if (SWCStringUtils.isNotEmpty(costStruCfgValue)) {
            // The buffer holds each dimension value followed by '.'. Removing the last character
            // turns "D1. .D3." into "D1. .D3".
            costCfgEntryEntity
                .set(costStruCfgValueKey, costStruCfgValue.substring(0, sb.toString().length() - 1));
        }
        // 隐藏值 维值
        if (!CollectionUtils.isEmpty(hideKeyAndValueMap)) {
            // Stored as a JSONObject keyed by cost dimension ID, for example {"300": "45||D1"}.
            costCfgEntryEntity.set(hideKey, new JSONObject(hideKeyAndValueMap));
        }
        // 排序
        costCfgEntryEntity.set("seq", index);
        entryEntityColl.add(costCfgEntryEntity);
    }

    /**
     * The same key list is applied to the header and to each entry. Each object takes only the
     * keys that are properties of its own type.
     */
    private static void addNewKeyValue(JSONObject jsonObject, List<String> newAddKeyList,
        DynamicObject costCfgEntryEntity) {
        if (!CollectionUtils.isEmpty(newAddKeyList)) {
            DataEntityPropertyCollection properties =
                costCfgEntryEntity.getDataEntityType().getProperties();
            for (String key : newAddKeyList) {
                if (properties.containsKey(key)) {
                    Object value = jsonObject.get(key);
                    costCfgEntryEntity.set(key, value);
                }
            }
        }
    }

    /**
     * <pre>
     *  单据体处理规则
     *  成本设置类型为“成本设置”且无需显示的维度时，按单据记录未启用提示并返回
     *  否则填充隐藏字段与成本结构配置值
     *
     * @param rowIndex
     * @param sb
     * @param jsonObject
     * @param hideKeyAndValueMap
     * @param costTypeNameMap
     * @param conf
     */
    private static void getFillCostCfgEntryValue(int rowIndex, StringBuilder sb,
        JSONObject jsonObject, Map<String, Object> hideKeyAndValueMap,
        Map<String, String> costTypeNameMap, CostCfgImportConfig conf) {
        Map<Integer, List<String>> logCache = conf.getLogCache();
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        // 需要显示的维度列
        Map<String, DynamicObject> needShowColumnKeyAndDimDyMap =
            costCfgImportParamEntity.getNeedShowColumnKeyAndDimensionDyMap();
        String billFormId = costCfgImportParamEntity.getBillFormId();
        String costAdaptionName = costCfgImportParamEntity.getCostAdaptionName();
        // 人力成本设置类型
        String costTypeName = jsonObject.getString("costCfgType");
        String costType = costTypeNameMap.get(costTypeName);
        // 填充单据体隐藏字段
        if ("1".equals(costType) && CollectionUtils.isEmpty(needShowColumnKeyAndDimDyMap)) {
            int rowEntryIndex = jsonObject.getIntValue("rowIndex");
            if ("pcs_costitemcfg".equals(billFormId)) {
                String errorMessage =
                    ResManager.loadKDString(
                        "{0}：未启用薪酬项目成本设置，仅可进行优先成本设置，请确认调整。",
                        "CostCfgImportDataOperate_12",
                        "swc-pcs-business", new Object[] {costAdaptionName});
                CostCfgImportLoggerHelper.putRowEntryError(rowIndex,
                    rowEntryIndex, errorMessage, logCache);
            } else if ("pcs_costdeptcfg".equals(billFormId)) {
                String errorMessage =
                    ResManager.loadKDString(
                        "{0}：未启用组织薪酬成本设置，仅可进行兜底成本设置，请确认调整。",
                        "CostCfgImportDataOperate_13",
                        "swc-pcs-business", new Object[] {costAdaptionName});
                CostCfgImportLoggerHelper.putRowEntryError(rowIndex,
                    rowEntryIndex, errorMessage, logCache);
            }
            // Returning here leaves the buffer and map empty, so the entry gets no structure value
            // and no hidden values.
            return;
        }
        initHideKeyAndValueMap(rowIndex, costType, sb, jsonObject, hideKeyAndValueMap,
            logCache, needShowColumnKeyAndDimDyMap,
            costCfgImportParamEntity);
    }

    private static void initHideKeyAndValueMap(int rowIndex, String costType, StringBuilder sb,
        JSONObject jsonObject, Map<String, Object> hideKeyAndValueMap,
        Map<Integer, List<String>> logCache,
        Map<String, DynamicObject> needShowColumnKeyAndDimDyMap,
        CostCfgImportParamEntity costCfgImportParamEntity) {
        // showDimName is inserted into the error message that lists which dimensions a type "1"
        // entry may fill.
        String showDimName = costCfgImportParamEntity.getShowDimName();
        Map<String, DynamicObject> columnKeyAndDimensionDy =
            costCfgImportParamEntity.getColumnKeyAndDimensionDyMap();
        Map<String, String> colKeyNameMap = costCfgImportParamEntity.getColKeyNameMap();
        boolean flag = false;
        // Walks the import columns in map order. The dots in the structure value therefore follow
        // this column order.
        for (Iterator<Map.Entry<String, String>> iterator = colKeyNameMap.entrySet().iterator();
            iterator.hasNext();) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            // 维度列
            if (!key.contains("segment")) {
                continue;
            }
            DynamicObject dimensionDy = columnKeyAndDimensionDy.get(key);
            if (dimensionDy == null) {
                continue;
            }
            // 成本设置类型为“成本设置”时，不需显示的维度列不允许有值
            if ("1".equals(costType) && !needShowColumnKeyAndDimDyMap.containsKey(key)
                && SWCStringUtils.isNotEmpty(jsonObject.getString(key))) {
                // A type "1" entry may fill only displayed dimensions. The first violation logs
                // and returns, which skips the at-least-one check below and leaves the buffer
                // partly filled.
                int rowEntryIndex = jsonObject.getIntValue("rowIndex");
                String errorMessage = ResManager.loadKDString(
                    "当“成本设置类型”为“成本设置”时，仅可维护{0}。",
                    "CostCfgImportDataOperate_14",
                    "swc-pcs-business", new Object[] {showDimName});
                CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex,
                    errorMessage, logCache);
                return;
            }
            String valueType = dimensionDy.getString("costdimension.valuetype");
            // The dimension ID is the key of the hidden-value map, so one dimension appears at
            // most once.
            long costDimensionId = dimensionDy.getLong("costdimension.id");
            String costDimensionStr = String.valueOf(costDimensionId);
            // 值类型为1或2时列值为基础资料
            if ("1".equals(valueType) || "2".equals(valueType)) {
                /* 维度显示方式 1-编码，其他-名称 */
                DynamicObject dy = (DynamicObject)jsonObject.get(key);
                // 获取维度成员
                if (dy == null) {
                    // A blank dimension still takes a " ." slot, so each value keeps its position
                    // in the structure string.
                    sb.append(' ').append('.');
                    continue;
                }
                String displayProperty = dimensionDy.getString("costdimension.displayproperty");
                String value;
                // displayproperty "1" shows the member's number; any other value shows its name.
                if ("1".equals(displayProperty)) {
                    value = dy.getString("number");
                } else {
                    value = dy.getString("name");
                }
                sb.append(value).append('.');
                String id = dy.getString("id");
                // Stored as "id||text", for example "45||D1". Only a non-empty text counts toward
                // the at-least-one rule.
                if (SWCStringUtils.isNotEmpty(value)) {
                    flag = true;
                    hideKeyAndValueMap.put(costDimensionStr, id + "||" + value);
                }
            } else {
                // For other value types the cell stays plain text, and the text is stored alone
                // without an ID.
                String columnValue = jsonObject.getString(key);
                if (SWCStringUtils.isEmpty(columnValue)) {
                    sb.append(' ').append('.');
                } else {
                    sb.append(columnValue).append('.');
                }
                if (SWCStringUtils.isNotEmpty(columnValue)) {
                    flag = true;
                    hideKeyAndValueMap.put(costDimensionStr, columnValue);
                }
            }
        }
        // 验证人力成本维度至少有1一个不为空
        if (!flag) {
            // Reached when every dimension column was blank or skipped. The error is logged, but
            // the caller still builds the entry.
            int rowEntryIndex = jsonObject.getIntValue("rowIndex");
            String errorMessage = ResManager.loadKDString(
                "请至少填写一个人力成本维度值。",
                "CostCfgImportDataOperate_16",
                "swc-pcs-business", new Object[] {});
            CostCfgImportLoggerHelper
                .putRowEntryError(rowIndex, rowEntryIndex, errorMessage,
                    logCache);
        }
    }

    /**
     * 填充成本设置主表信息
     *
     * @param dynamicObject 创建组装对象
     * @param costAdapterDy 成本设置方案
     * @param costStruDy 成本结构
     * @param importRowEntity 导入数据源实体信息
     * @param empIdAndRelMap 人事ID对应的任职经历ID
     */
    private static void fillCostCfgMainInfo(Long costCfgTypeId, DynamicObject dynamicObject,
        DynamicObject costAdapterDy, DynamicObject costStruDy,
        ImportRowEntity importRowEntity,
        Map<Long, Long> empIdAndRelMap) {
        // 2-1 2.4
        Object sourceDyObj = importRowEntity.getJsonObjectData().get("costCfgNumber");
        // 生效日期
        Date bsed = importRowEntity.getJsonObjectData().getDate("bsed");
        // 当前用户
        long userId = RequestContext.get().getCurrUserId();
        // 创建人
        dynamicObject.set("creator", userId);
        // 成本设置类型
        dynamicObject.set("sourcetype", costCfgTypeId);
        // 成本设置对象
        dynamicObject.set("source", sourceDyObj);
        // 成本设置方案
        dynamicObject.set("costadapter", costAdapterDy);
        // 生效日期
        dynamicObject.set("bsed", bsed);
        // 成本结构
        dynamicObject.set("coststru", costStruDy);

        // Employee configs store the employment relation found for the source's ID. If that ID has
        // no relation, null is stored.
        if (SWCCostConstants.COST_TYPE_EMP.longValue() == costCfgTypeId.longValue()) {
            DynamicObject sourceDy = (DynamicObject)sourceDyObj;
            Long empPosOrgRelId = empIdAndRelMap.get(sourceDy.getLong("id"));
            // 任职ID
            dynamicObject.set("empposorgrel", empPosOrgRelId);
        }
        // Salary-item configs keep the resolved salary file object in creatorobj.
        if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.longValue() == costCfgTypeId.longValue()) {
            dynamicObject.set("creatorobj", importRowEntity.getJsonObjectData().get("salaryFileNumber"));
        }
    }

    private static DynamicObject fillCostCfgDyId(String billFormId, String rowKey, SWCDataServiceHelper helper,
        int i, long[] genLongIds, Map<String, DynamicObject> keyAndCostCfgDyMap,
        Object orgDyObj) {
        // 获取系统数据结束 2-1 2.4
        DynamicObject dynamicObject = keyAndCostCfgDyMap.get(rowKey);
        // No existing record matches the key, so a new object is created with the ID pre-generated
        // for row i and the row's organization as createorg.
        if (dynamicObject == null) {
            // 实例化真实成本设置对象
            dynamicObject = helper.generateEmptyDynamicObject();
            // 填充id
            dynamicObject.set("id", genLongIds[i]);
            // 人力成本管理组织
            dynamicObject.set("createorg", orgDyObj);
        } else {
            // 清空单据体
            DynamicObjectCollection costCfgEntryList =
                dynamicObject.getDynamicObjectCollection("costcfgentryentity");
            // Existing entries are cleared so the import replaces them instead of adding to them.
            // The header keeps its stored ID and createorg.
            costCfgEntryList.clear();

            // The type entries are cleared only on forms that have that collection, matching the
            // forms fillCostCfgEntryInfo writes to.
            if ("pcs_costdeptcfg".equals(billFormId) || "pcs_costitemcfg".equals(billFormId)) {
                DynamicObjectCollection costCfgTypeEntryList =
                    dynamicObject.getDynamicObjectCollection("costcfgtypeentryentity");
                costCfgTypeEntryList.clear();
            }
        }
        return dynamicObject;
    }
}
