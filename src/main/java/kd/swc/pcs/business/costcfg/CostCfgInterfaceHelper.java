/*
 * Takes a batch of cost configuration records given as maps, checks them, and writes them as
 * department or employee cost configuration bills. Success and messages are reported back into the
 * same maps. saveCostCfg drives the flow: getQueryInfo preloads every referenced organisation,
 * cost adapter, source record, existing bill and dimension value into one
 * CostCfgInterfaceQueryInfo, and CostCfgInterfaceValidatorService filters the records. doSave then
 * groups the records by operate value and source type, converts each group to DynamicObjects, runs
 * save_validate, and either saves each bill or creates a time version for it. Per-bill failures
 * collect in the instance field errorMessageMap, keyed by bill id; later steps read it to drop
 * failed bills and to mark each record. The map is never cleared, so messages from earlier calls
 * on the same instance stay visible to later ones.
 */
package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.service.CostCfgInterfaceValidatorService;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.vo.CostCfgInterfaceQueryInfo;

import org.apache.commons.collections.MapUtils;

public class CostCfgInterfaceHelper {

    private static final Log LOG = LogFactory.getLog(CostCfgInterfaceHelper.class);

    /**
     * Failure text per cost configuration bill id. dealOperationResult and setMessageByResponse
     * write it; removeValidateErrorData and setDealMessage read it to drop bills and to mark
     * records.
     */
    private Map<Long, String> errorMessageMap = new HashMap<>();

    /**
     * Changes and returns the caller's map. success is set to true up front, and addErrorMessage
     * later flips it to false and adds a message. A null param returns null. The data list must
     * hold between 1 and 10000 records. If querying, validation or saving throws, the exception is
     * logged, every record that passed validation is marked as failed, and the exception text goes
     * on the top-level map.
     */
    public Map<String, Object> saveCostCfg(Map<String, Object> param) {
        if (null == param) {
            return null;
        }
        param.put("success", Boolean.TRUE);
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        if (CollectionUtils.isEmpty(data)) {
            addErrorMessage(param, "data is empty!");
            return param;
        }
        // The cap is checked before any query runs, so a list of exactly 10000 records is still
        // processed.
        if (data.size() > 10000) {
            addErrorMessage(param, "data size over 10000");
            return param;
        }
        List<Map<String, Object>> successList = null;
        try {
            LOG.info("CostCfgInterfaceHelper saveCostCfg getQueryMap begin");
            // A null result means the records name more than one distinct cost adapter. The
            // message below reports this.
            CostCfgInterfaceQueryInfo queryInfo = getQueryInfo(data);
            if (queryInfo == null) {
                String message = ResManager.loadKDString("每次仅支持处理一个人力成本维度方案的数据，请检查确认。", "CostCfgInterfaceHelper_1", "swc-pcs-business", new Object[0]);
                addErrorMessage(param, message);
                return param;
            }
            LOG.info("CostCfgInterfaceHelper saveCostCfg getCheckPassData begin");
            CostCfgInterfaceValidatorService service = new CostCfgInterfaceValidatorService();
            // Only the records returned here are converted and written. Records left out are not
            // touched again by this class.
            successList = service.getCheckPassData(data, queryInfo);
            LOG.info("CostCfgInterfaceHelper saveCostCfg doSave begin");
            // When successList is empty, doSave returns at once and the top-level map keeps its
            // success value of true.
            doSave(successList, queryInfo);
        } catch (Exception exp) {
            LOG.error("CostCfgInterfaceHelper error", exp);
            if (!CollectionUtils.isEmpty(successList)) {
                for (Map<String, Object> record : successList) {
                    addErrorMessage(record, "Execution failure!");
                }
            }
            addErrorMessage(param,"Execution failure!" + exp.getMessage());
            return param;
        }
        LOG.info("CostCfgInterfaceHelper saveCostCfg doSave end");
        return param;
    }

    /**
     * Add groups are written before update groups, and each group runs as one batch per source
     * type. After all writes, setDealMessage marks every validated record from errorMessageMap.
     */
    private void doSave(List<Map<String, Object>> successList, CostCfgInterfaceQueryInfo queryInfo) {
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        Map<Long, List<Map<String, Object>>> waitSaveDataMap = new HashMap<>(16);
        Map<Long, List<Map<String, Object>>> waitUpdateDataMap = new HashMap<>(16);
        LOG.info("CostCfgInterfaceHelper doSave sortDataBySourceType begin");
        // The two maps are filled here and then handed one at a time to saveOrUpdateCostCfgByType.
        sortDataBySourceType(successList, waitSaveDataMap, waitUpdateDataMap);
        LOG.info("CostCfgInterfaceHelper doSave saveOrUpdateCostCfgByType begin");
        saveOrUpdateCostCfgByType(queryInfo, waitSaveDataMap);
        saveOrUpdateCostCfgByType(queryInfo, waitUpdateDataMap);
        LOG.info("CostCfgInterfaceHelper doSave saveOrUpdateCostCfgByType end");
        setDealMessage(successList);
    }

    /**
     * Matches each record by its id. fillCostCfgDyId writes a generated id back into records that
     * arrived without one, so new bills are matched as well. A record with no message is marked
     * successful, and this includes records whose operate value was neither "1" nor "2" and which
     * were therefore never grouped for writing.
     */
    private void setDealMessage(List<Map<String, Object>> successList) {
        for (Map<String, Object> record : successList) {
            Long id = MapUtils.getLong(record, "id");
            String errorMessage = errorMessageMap.get(id);
            if (SWCStringUtils.isEmpty(errorMessage)) {
                record.put("success", Boolean.TRUE);
            } else {
                addErrorMessage(record, errorMessage);
            }
        }
    }

    /**
     * For each source type, builds the bills and runs save_validate, which only fills
     * errorMessageMap. It then drops the bills that now have a message. Finally batchDealData
     * chooses between a plain save and a new time version, using the database copies loaded for
     * that source type.
     */
    private void saveOrUpdateCostCfgByType(CostCfgInterfaceQueryInfo queryInfo, Map<Long, List<Map<String, Object>>> waitDataMap) {
        if (CollectionUtils.isEmpty(waitDataMap)) {
            return;
        }
        Long costStruId = queryInfo.getCostStruId();
        Map<Long, Map<Long, DynamicObject>> oriDBKeyAndCostCfgDyMap = queryInfo.getOriDBKeyAndCostCfgDyMap();
        for (Iterator<Map.Entry<Long, List<Map<String, Object>>>> iterator = waitDataMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, List<Map<String, Object>>> next = iterator.next();
            Long sourceTypeId = next.getKey();
            List<Map<String, Object>> valueList = next.getValue();
            List<DynamicObject> dynamicObjects = dataConvertToCostCfgDy(sourceTypeId, valueList, queryInfo);
            // The validation outcome is not returned. Failures show up only as entries in
            // errorMessageMap, which the next line relies on.
            executeOp("save_validate", dynamicObjects);
            // 去除校验失败的数据
            removeValidateErrorData(dynamicObjects);
            String billFormId = getCostCfgFormIdByType(sourceTypeId);
            // getQueryInfo fills this map for every source type that maps to a bill form, using a
            // query separate from the one behind the converted objects.
            Map<Long, DynamicObject> oriDbKeyAndCostCfgDyMap = oriDBKeyAndCostCfgDyMap.get(sourceTypeId);
            batchDealData(dynamicObjects, oriDbKeyAndCostCfgDyMap, billFormId, costStruId);
        }
    }

    /**
     * Compares bill ids against the whole errorMessageMap. A bill whose id already failed in an
     * earlier step on this instance is therefore removed too.
     */
    private void removeValidateErrorData(List<DynamicObject> dynamicObjects) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Iterator<DynamicObject> iterator = dynamicObjects.iterator();
        while (iterator.hasNext()) {
            DynamicObject costCfgDy = iterator.next();
            long id = costCfgDy.getLong("id");
            if (errorMessageMap.containsKey(id)) {
                iterator.remove();
            }
        }
    }

    /**
     * Sorts records into lists per source type. Operate "1" goes to the add map, "2" goes to the
     * update map, and any other value is skipped, so that record is never converted.
     */
    private void sortDataBySourceType(List<Map<String, Object>> successList, Map<Long, List<Map<String, Object>>> waitSaveDataMap, Map<Long, List<Map<String, Object>>> waitUpdateDataMap) {
        for (Map<String, Object> record : successList) {
            String operateType = MapUtils.getString(record, "operate");
            Long sourceTypeId = MapUtils.getLong(record, "sourcetype");
            // 新增
            if ("1".equals(operateType)) {
                mergeData(sourceTypeId, record, waitSaveDataMap);
            } else if ("2".equals(operateType)) {
                mergeData(sourceTypeId, record, waitUpdateDataMap);
            }
        }
    }

    /**
     * Creates the list on first use and puts it back each time; putting back an existing list
     * leaves the map's contents the same.
     */
    private void mergeData(Long sourceTypeId, Map<String, Object> record, Map<Long, List<Map<String, Object>>> waitDataMap) {
        List<Map<String, Object>> dataList = waitDataMap.get(sourceTypeId);
        if (CollectionUtils.isEmpty(dataList)) {
            dataList = new ArrayList<>();
        }
        dataList.add(record);
        waitDataMap.put(sourceTypeId, dataList);
    }

    /**
     * Finds position-organisation relations only for the employee source type, keyed by the
     * employee ids that getQueryInfo loaded. An empty input, or input without employee data, gives
     * an empty map.
     */
    private Map<Long, Long> getEmpAndPosOrgRelMap(Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap) {
        Map<Long, Long> empIdAndRelMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(sourceTypeAndActualIdDyMap)) {
            return empIdAndRelMap;
        }
        Map<Long, DynamicObject> costTypeEmpSourceIdMap = sourceTypeAndActualIdDyMap.get(SWCCostConstants.COST_TYPE_EMP);
        if (CollectionUtils.isEmpty(costTypeEmpSourceIdMap)) {
            return empIdAndRelMap;
        }
        Set<Long> sourceIdList = costTypeEmpSourceIdMap.keySet();
        empIdAndRelMap = CostCfgExportHelper.getEmpAndPosOrgRelMap(new ArrayList<>(sourceIdList),SWCCostConstants.COST_TYPE_EMP);
        return empIdAndRelMap;
    }

    /**
     * Turns one source type's records into bills of that type's form. One id per record is
     * generated up front, so record i can take genLongIds[i] when it has no id, and the unused ids
     * are simply left over. For example, if there are three records and only the second lacks an
     * id, that record gets genLongIds[1]. Each bill gets its main fields from the preloaded query
     * info, and its entry rows are rebuilt from the record.
     */
    private List<DynamicObject> dataConvertToCostCfgDy(Long sourceTypeId, List<Map<String, Object>> valueList, CostCfgInterfaceQueryInfo queryInfo) {
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap = queryInfo.getSourceTypeAndActualIdDyMap();
        // Recomputed for each source-type batch. It is empty unless employee source data was
        // loaded.
        Map<Long, Long> empIdAndRelMap = getEmpAndPosOrgRelMap(sourceTypeAndActualIdDyMap);
        Map<Long, DynamicObject> orgMap = queryInfo.getOrgMap();
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap = queryInfo.getSourceTypeAndCostIdDyMap();
        Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap = queryInfo.getEntryDimDyColumnAndIdDyMap();
        Long costStruId = queryInfo.getCostStruId();
        // All dimensions of the cost structure. fillCostCfgEntryInfo filters them for each entry
        // kind through CostCfgHelper.getNeedShowDimensionColl.
        DynamicObjectCollection dimensionDyColl = CostCommonHelper.getCostStruDimById(costStruId);
        Map<Long, DynamicObject> sourceIdAndDyMap = sourceTypeAndActualIdDyMap.get(sourceTypeId);
        Map<Long, DynamicObject> keyAndCostCfgDyMap = sourceTypeAndCostIdDyMap.get(sourceTypeId);
        DynamicObject costAdapterDy = queryInfo.getCostAdapterDy();
        DynamicObject costStruDy = queryInfo.getCostStruDy();
        String billFormId = getCostCfgFormIdByType(sourceTypeId);
        long[] genLongIds = ORM.create().genLongIds(billFormId, valueList.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        List<DynamicObject> costCfgDyList = new ArrayList<>(10);
        for (int i = 0; i < valueList.size(); i++) {
            Map<String, Object> record = valueList.get(i);
            Long orgId = MapUtils.getLong(record, "org");
            DynamicObject orgDy = orgMap.get(orgId);
            // 数据包中id
            Long id = MapUtils.getLong(record, "id");
            // 根据id判断数据包是修改还是新增，并初始化dy
            DynamicObject dynamicObject = fillCostCfgDyId(billFormId, helper, i, genLongIds, keyAndCostCfgDyMap, orgDy, id, record);
            Date bsed = getDate(record);
            Long sourceId = MapUtils.getLong(record, "source");
            // Null when the source id was not among the current, valid source records loaded by
            // getActualMap.
            DynamicObject sourceDy = sourceIdAndDyMap.get(sourceId);
            // 填充单据主信息
            fillCostCfgMainInfo(sourceTypeId, dynamicObject, costAdapterDy, costStruDy, empIdAndRelMap, bsed, sourceDy);
            // 填充单据表体信息
            fillCostCfgEntryInfo(sourceTypeId, helper, dynamicObject, dimensionDyColl, record, entryDimDyColumnAndIdDyMap);
            costCfgDyList.add(dynamicObject);
        }
        return costCfgDyList;
    }

    /**
     * Accepts a Date, epoch milliseconds as a Long, or a yyyy-MM-dd string. Any other type, or a
     * string that fails to parse, leaves the date null, and the parse error is only logged. The
     * value is then formatted as yyyy-MM-dd and parsed again, so only the calendar day survives: a
     * Long that points to mid-afternoon comes back as the same day without its time of day.
     */
    private Date getDate(Map<String, Object> record) {
        Object bsedObj = MapUtils.getObject(record, "bsed");
        Date bsedDate = null;
        if (bsedObj instanceof Date) {
            bsedDate = (Date)bsedObj;
        } else if (bsedObj instanceof Long) {
            Long bsedDateL = (Long)bsedObj;
            bsedDate = new Date(bsedDateL);
        } else if (bsedObj instanceof String) {
            String bsedStr = String.valueOf(bsedObj);
            try {
                bsedDate = SWCDateTimeUtils.parseDate(bsedStr, "yyyy-MM-dd");
            } catch (ParseException e) {
                LOG.error("CostCfgInterfaceHelper getDate parseDate error", e.getMessage());
            }
        }
        // 统一格式：yyyy-MM-dd
        try {
            String dateFormat = SWCDateTimeUtils.format(bsedDate, "yyyy-MM-dd");
            bsedDate = SWCDateTimeUtils.parseDate(dateFormat);
        } catch (ParseException e) {
            LOG.error("CostCfgInterfaceHelper format parseDate error", e.getMessage());
        }
        return bsedDate;
    }

    /**
     * Rebuilds the entry rows from the record. Every bill gets costcfgentryentity rows from the
     * dimensions shown for the COST view, read from coststrucfgvalue. Department bills also get
     * costcfgtypeentryentity rows from the DEFAULT view, read from coststrutypecfgvalue, because
     * costType "3" selects that key. Row seq numbers follow record order and start at 1.
     */
    private void fillCostCfgEntryInfo(Long sourceTypeId, SWCDataServiceHelper helper, DynamicObject dynamicObject, DynamicObjectCollection dimensionDyColl, Map<String, Object> record, Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {
        // 数据包分录
        DynamicObjectCollection entryEntityColl = dynamicObject.getDynamicObjectCollection("costcfgentryentity");
        DynamicObjectCollection needShowDimensionColl = CostCfgHelper.getNeedShowDimensionColl(sourceTypeId, "COST", dimensionDyColl);
        List<Map<String, Object>> costCfgEntryList = getCostCfgEntryList(record);
        for (int i = 0; i < costCfgEntryList.size(); i++) {
            Map<String, Object> entryRecord = costCfgEntryList.get(i);
            StringBuilder sb = new StringBuilder();
            Map<String, Object> hideKeyAndValueMap = new HashMap<>(16);
            initHideKeyAndValueMap(sb, entryRecord, hideKeyAndValueMap, entryDimDyColumnAndIdDyMap, needShowDimensionColl, "1");
            setEntryValue(i + 1, "costcfgentryentity", sb, helper, hideKeyAndValueMap, entryRecord, entryEntityColl, dynamicObject);
        }
        // 如果为部门成本，需要填充分摊类型
        if (SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)) {
            DynamicObjectCollection entryTypeEntityColl = dynamicObject.getDynamicObjectCollection("costcfgtypeentryentity");
            DynamicObjectCollection typeNeedShowDimensionColl = CostCfgHelper.getNeedShowDimensionColl(sourceTypeId, "DEFAULT", dimensionDyColl);
            List<Map<String, Object>> costCfgTypeEntryList = getCostCfgTypeEntryList(record);
            for (int i = 0; i < costCfgTypeEntryList.size(); i++) {
                Map<String, Object> entryRecord = costCfgTypeEntryList.get(i);
                StringBuilder sb = new StringBuilder();
                Map<String, Object> hideKeyAndValueMap = new HashMap<>(16);
                initHideKeyAndValueMap(sb, entryRecord, hideKeyAndValueMap, entryDimDyColumnAndIdDyMap, typeNeedShowDimensionColl, "3");
                setEntryValue(i + 1, "costcfgtypeentryentity", sb, helper, hideKeyAndValueMap, entryRecord, entryTypeEntityColl, dynamicObject);
            }
        }
    }

    /**
     * Builds one entry row. The property names for proportion, display text and hidden map depend
     * on which entry is being filled. The proportion is always read from the entry record's
     * calcostproportion key, except that type rows on a department bill are fixed at 100. A null
     * collection means no row is added.
     */
    private void setEntryValue(int i, String entryEntityKey, StringBuilder sb, SWCDataServiceHelper helper, Map<String, Object> hideKeyAndValueMap, Map<String, Object> record, DynamicObjectCollection entryEntityColl, DynamicObject dynamicObject) {
        if (entryEntityColl == null) {
            return;
        }
        boolean isCostCfg = "costcfgentryentity".equals(entryEntityKey);
        String proportionKey = isCostCfg ? "calcostproportion" : "costcfgtypeproportion";
        String costStruCfgValueKey = isCostCfg ? "coststrucfgvalue" : "coststrutypecfgvalue";
        String hideKey = isCostCfg ? "hidekeyandvalue" : "hidetypekeyandvalue";
        DynamicObject costCfgEntryEntity = helper.generateEmptyEntryDynamicObject(dynamicObject, entryEntityKey);
        String proportionStr = MapUtils.getString(record, "calcostproportion");
        String entityName = helper.getEntityName();
        if (!isCostCfg && "pcs_costdeptcfg".equals(entityName)) {
            proportionStr = "100";
        }
        if (SWCStringUtils.isNotEmpty(proportionStr)) {
            // new BigDecimal throws NumberFormatException on text such as "50%". That exception
            // ends the whole batch through the catch in saveCostCfg.
            BigDecimal proportion = new BigDecimal(proportionStr);
            costCfgEntryEntity.set(proportionKey, proportion);
        }
        String costStruCfgValue = sb.toString();
        if (SWCStringUtils.isNotEmpty(costStruCfgValue)) {
            // initHideKeyAndValueMap appends a '.' after every segment, so the last character is
            // cut off: "A01.Sales." is stored as "A01.Sales".
            costCfgEntryEntity.set(costStruCfgValueKey, costStruCfgValue.substring(0, sb.toString().length() - 1));
        }
        if (!CollectionUtils.isEmpty(hideKeyAndValueMap)) {
            // The hidden map goes into the row as a JSON object from dimension id to
            // "valueId||shown value".
            costCfgEntryEntity.set(hideKey, new JSONObject(hideKeyAndValueMap));
        }
        costCfgEntryEntity.set("seq", i);
        entryEntityColl.add(costCfgEntryEntity);
    }

    /**
     * Walks the dimensions in structure order and appends one segment for each dimension that has
     * value type "1" or "2", has a value in the entry record, and has preloaded dimension values.
     * If the preloaded map lacks this particular value id, " ." is appended so later segments keep
     * their position. The segment shows the value's number when displayproperty is "1" and its
     * name otherwise.
     */
    private void initHideKeyAndValueMap(StringBuilder sb, Map<String, Object> entryRecord, Map<String, Object> hideKeyAndValueMap, Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap, DynamicObjectCollection dimensionDyColl, String costType) {
        for (DynamicObject dimensionDy : dimensionDyColl) {
            long dimId = dimensionDy.getLong("costdimension.id");
            Map<String, Object> costStruCfgValueMap;
            if ("1".equals(costType)) {
                // The value map comes from the entry record alone, so it is the same on every pass
                // through the loop.
                costStruCfgValueMap = getCostStruCfgValue(entryRecord);
            } else {
                costStruCfgValueMap = getCostStruTypeCfgValue(entryRecord);
            }
            Object dimValueObj = costStruCfgValueMap.get(String.valueOf(dimId));
            // An empty value, which initEntryDimAndDimValueIdMap also skips, adds no segment.
            if (dimValueObj == null || StringUtils.isEmpty(String.valueOf(dimValueObj))) {
                continue;
            }
            String dimValue = String.valueOf(dimValueObj);
            Map<Long, DynamicObject> dimIdValueAndDyMap = entryDimDyColumnAndIdDyMap.get(dimId);
            if (CollectionUtils.isEmpty(dimIdValueAndDyMap)) {
                continue;
            }
            // Long.valueOf throws on non-numeric text. initEntryDimAndDimValueIdMap would already
            // have thrown for the same value during getQueryInfo.
            DynamicObject dynamicObject = dimIdValueAndDyMap.get(Long.valueOf(dimValue));
            String valueType = dimensionDy.getString("costdimension.valuetype");
            long costDimensionId = dimensionDy.getLong("costdimension.id");
            String costDimensionStr = String.valueOf(costDimensionId);
            if (!"1".equals(valueType) && !"2".equals(valueType)) {
                continue;
            }
            if (dynamicObject == null) {
                sb.append(' ').append('.');
                continue;
            }
            String displayProperty = dimensionDy.getString("costdimension.displayproperty");
            String value;
            if ("1".equals(displayProperty)) {
                value = dynamicObject.getString("number");
            } else {
                value = dynamicObject.getString("name");
            }
            sb.append(value).append('.');
            String id = dynamicObject.getString("id");
            if (SWCStringUtils.isNotEmpty(value)) {
                // Only non-empty shown values are recorded. For example, dimension 9 with value id
                // 42 and number "A01" gives the entry "9" -> "42||A01".
                hideKeyAndValueMap.put(costDimensionStr, id + "||" + value);
            }
        }
    }

    /**
     * Reads an entry's map from dimension id to value id under the coststrucfgvalue key.
     */
    public static Map<String, Object> getCostStruCfgValue(Map<String, Object> entryRecord) {
        return getCostStruCfgByType(entryRecord, "coststrucfgvalue");
    }

    /**
     * Same as getCostStruCfgValue, but reads the coststrutypecfgvalue key used by type entries.
     */
    public static Map<String, Object> getCostStruTypeCfgValue(Map<String, Object> entryRecord) {
        return getCostStruCfgByType(entryRecord, "coststrutypecfgvalue");
    }

    /**
     * Only a HashMap value is taken. A missing key, null, or any other Map implementation gives a
     * new empty map, so callers never get null.
     */
    private static Map<String, Object> getCostStruCfgByType(Map<String, Object> entryRecord, String costStruCfgValue) {
        Object costStruCfgValueObj = entryRecord.get(costStruCfgValue);
        Map<String,Object> costStruCfgValueMap = new HashMap<>(16);
        if (costStruCfgValueObj instanceof HashMap) {
            costStruCfgValueMap = (HashMap<String,Object>) costStruCfgValueObj;
        }
        return costStruCfgValueMap;
    }

    /**
     * Sets creator to the current user and copies the preloaded source, adapter and structure
     * objects, together with the effective date, onto the bill. For employee bills it also sets
     * empposorgrel from the relation found for the source employee; that value stays null when no
     * relation was found.
     */
    private void fillCostCfgMainInfo(Long costCfgTypeId, DynamicObject dynamicObject, DynamicObject costAdapterDy, DynamicObject costStruDy, Map<Long, Long> empIdAndRelMap, Date bsed, DynamicObject sourceDy) {
        long userId = RequestContext.get().getCurrUserId();
        dynamicObject.set("creator", userId);
        dynamicObject.set("sourcetype", costCfgTypeId);
        dynamicObject.set("source", sourceDy);
        dynamicObject.set("costadapter", costAdapterDy);
        // 生效日期
        dynamicObject.set("bsed", bsed);
        dynamicObject.set("coststru", costStruDy);
        if (SWCCostConstants.COST_TYPE_EMP.equals(costCfgTypeId)) {
            Long empPosOrgRelId = empIdAndRelMap.get(sourceDy.getLong("id"));
            dynamicObject.set("empposorgrel", empPosOrgRelId);
        }
    }

    /**
     * A record without an id takes genLongIds[i], and the id is written back into the record so
     * errorMessageMap and setDealMessage can match it. An id found among the loaded current bills
     * reuses that object and clears its entries, so they are rebuilt rather than appended to. Any
     * other id gets a new empty bill with that id and createorg. batchDealData later treats such a
     * bill as an add because it has no database copy.
     */
    private DynamicObject fillCostCfgDyId(String billFormId, SWCDataServiceHelper helper, int i, long[] genLongIds, Map<Long, DynamicObject> keyAndCostCfgDyMap, DynamicObject orgDyObj, Long id, Map<String, Object> record) {
        if (SWCObjectUtils.isEmpty(id)) {
            id = genLongIds[i];
            record.put("id", id);
        }
        DynamicObject dynamicObject = keyAndCostCfgDyMap.get(id);
        if (dynamicObject == null) {
            dynamicObject = helper.generateEmptyDynamicObject();
            dynamicObject.set("id", id);
            dynamicObject.set("createorg", orgDyObj);
        } else {
            DynamicObjectCollection costCfgEntryList = dynamicObject.getDynamicObjectCollection("costcfgentryentity");
            costCfgEntryList.clear();
            if ("pcs_costdeptcfg".equals(billFormId)) {
                DynamicObjectCollection costCfgTypeEntryList = dynamicObject.getDynamicObjectCollection("costcfgtypeentryentity");
                costCfgTypeEntryList.clear();
            }
        }
        return dynamicObject;
    }

    /**
     * Runs the named operation locally on all bills in one call, with isimport set to "2" and
     * hasRight set to "true", then records failures per bill id. An empty list does nothing.
     */
    private void executeOp(String opName, List<DynamicObject> costCfgDealResultList) {
        if (CollectionUtils.isEmpty(costCfgDealResultList)) {
            return;
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isimport", "2");
        operateOption.setVariableValue("hasRight", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = opImpl.localInvokeOperation(opName, costCfgDealResultList.toArray(new DynamicObject[0]), operateOption);
        dealOperationResult(costCfgDealResultList, operationResult);
    }

    /**
     * On failure, each error or validation info is stored under its pk value. If there are no
     * infos but the result has a message, that message is put on every bill in the batch. A
     * successful result adds nothing.
     */
    private void dealOperationResult(List<DynamicObject> costCfgDealResultList, OperationResult operationResult) {
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                long id = Long.parseLong(String.valueOf(operateInfo.getPkValue()));
                errorMessageMap.put(id, operateInfo.getMessage());
            }
            String msg = operationResult.getMessage();
            if (CollectionUtils.isEmpty(operateInfos) && SWCStringUtils.isNotEmpty(msg)) {
                for (DynamicObject importRowEntity : costCfgDealResultList) {
                    long id = importRowEntity.getLong("id");
                    errorMessageMap.put(id, msg);
                }
            }
        }
    }

    /**
     * Splits the validated bills by their database copy. No copy means add. Status "A" or "B"
     * means save over the copy. Status "C" means a new time version is built from the database
     * copy with the incoming values laid over it. Bills with any other status are skipped. Adds
     * and updates go through the save operation and versions through
     * BaseDataHisHelper.saveTimeVersion. Segment rows built for versions are saved whatever the
     * version response says, and only then are version errors mapped onto bills.
     */
    private void batchDealData(List<DynamicObject> costCfgDealResultList, Map<Long, DynamicObject> oriDbKeyAndCostCfgDyMap, String billFormId, Long costStruId) {
        if (CollectionUtils.isEmpty(costCfgDealResultList)) {
            return;
        }
        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        List<DynamicObject> needSaveAddList = new ArrayList<>(10);
        List<DynamicObject> needSaveUpdateList = new ArrayList<>(10);
        // 准备好历史版本数据
        List<DynamicObject> newHisDys = new ArrayList<>(10);
        List<DynamicObject> newHisImportRowEntity = new ArrayList<>(10);

        // 准备好分段储存
        DynamicObjectCollection costSegTypeStoreDyList = new DynamicObjectCollection();
        SWCDataServiceHelper costSegStoreHelper = new SWCDataServiceHelper("pcs_costsegstore");
        // 成本结构维值ID编码映射
        Map<Long, String> costStruDimensionIdMap = CostCfgHelper.getCostStruDimensionIdStorageNumberMap(costStruId);
        String costSourceType = CostCfgHelper.getCostType(billFormId);
        for (DynamicObject currEntityDyObj : costCfgDealResultList) {
            long id = currEntityDyObj.getLong("id");
            DynamicObject dbDynamicObj = oriDbKeyAndCostCfgDyMap.get(id);
            if (dbDynamicObj == null) {
                // 不存在，则新增
                needSaveAddList.add(currEntityDyObj);
                continue;
            }
            String status = dbDynamicObj.getString("status");
            String statusA = "A";
            String statusB = "B";
            String statusC = "C";
            if (statusA.equals(status) || statusB.equals(status)) {
                needSaveUpdateList.add(currEntityDyObj);
            } else if (statusC.equals(status)) {
                // The helper is built from the entity name of the database copy, so the version
                // bill has the same form as the existing one.
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(dbDynamicObj.getDataEntityType().getName());
                DynamicObject hisDyn = serviceHelper.generateEmptyDynamicObject();

                // The database copy is transferred first and the incoming bill second, so incoming
                // fields win. Keys in ignoreKeysSet are the exception, and getIgnoreKeysSet
                // returns an empty set.
                SWCHisBaseDataHelper.transferDynamicObject(dbDynamicObj, hisDyn, null, null);
                SWCHisBaseDataHelper.transferDynamicObject(currEntityDyObj, hisDyn, ignoreKeysSet, null);

                hisDyn.set("status", "C");
                hisDyn.set("enable", "1");
                // boid points the new version at the id of the existing bill.
                hisDyn.set("boid", dbDynamicObj.get("id"));

                // 构建分段储存
                CostCfgHelper.fillCostSegmentInfo("costCfg", "1", costSegStoreHelper, hisDyn, costStruDimensionIdMap, costSegTypeStoreDyList);
                if ("pcs_costdeptcfg".equals(billFormId)) {
                    // Department bills also get segment rows for their type entries, using the
                    // cost type derived from the form id.
                    CostCfgHelper.fillCostSegmentInfo("costCfgType", costSourceType, costSegStoreHelper, hisDyn, costStruDimensionIdMap,costSegTypeStoreDyList);
                }

                newHisDys.add(hisDyn);
                // Filled in step with newHisDys, so a version error can be put on the matching
                // incoming bills.
                newHisImportRowEntity.add(currEntityDyObj);
            }
        }
        executeOp("save", needSaveAddList);
        executeOp("save", needSaveUpdateList);
        // 保存时间版本
        HisResponse<VersionChangeRespData> response = BaseDataHisHelper.saveTimeVersion(newHisDys.toArray(new DynamicObject[newHisDys.size()]), true);
        costSegStoreHelper.save(costSegTypeStoreDyList);
        setMessageByResponse(response, newHisImportRowEntity);
    }

    /**
     * The response carries one error text for the whole call, so every bill sent for versioning
     * gets that same message. A null response or an empty error text changes nothing.
     */
    private void setMessageByResponse(HisResponse<VersionChangeRespData> response, List<DynamicObject> newHisImportRowEntity) {
        if (response != null && SWCStringUtils.isNotEmpty(response.getErrorMessage())) {
            String errorMessage = response.getErrorMessage();
            for (DynamicObject importRowEntity : newHisImportRowEntity) {
                long id = importRowEntity.getLong("id");
                errorMessageMap.put(id, errorMessage);
            }
        }
    }

    /**
     * Keys left out when the incoming bill is laid over the database copy in batchDealData. The
     * set is empty, so no key is left out.
     */
    private Set<String> getIgnoreKeysSet() {
        return Sets.newHashSetWithExpectedSize(6);
    }

    /**
     * A single pass over all records collects org ids, supplied bill ids, adapter ids, source ids
     * per source type, and dimension value ids per dimension from both entry kinds. With more than
     * one distinct adapter it returns null; with none it returns an empty
     * CostCfgInterfaceQueryInfo. Otherwise it loads the adapter's cost structure and everything
     * the validator and converter look up, so no per-record queries are needed later.
     */
    private CostCfgInterfaceQueryInfo getQueryInfo(List<Map<String, Object>> data) {
        // 获取查询条件
        Set<Long> orgIdSet = new HashSet<>(16);
        List<Long> costCfgIds = new ArrayList<>(data.size());
        Set<Long> costAdapterIdSet = new HashSet<>(data.size());
        Map<Long, List<Long>> sourceTypeAndSourceIdMap = new HashMap<>(16);
        Map<Long, Set<Long>> entryDimAndDimValueIdMap = new HashMap<>(16);
        for (Map<String, Object> record : data) {
            Long orgId = MapUtils.getLong(record, "org");
            if (!SWCObjectUtils.isEmpty(orgId)) {
                orgIdSet.add(orgId);
            }
            Long costCfgId = MapUtils.getLong(record, "id");
            if (!SWCObjectUtils.isEmpty(costCfgId)) {
                costCfgIds.add(costCfgId);
            }
            Long costAdapterId = MapUtils.getLong(record, "costadapter");
            if (!SWCObjectUtils.isEmpty(costAdapterId)) {
                costAdapterIdSet.add(costAdapterId);
            }
            Long sourceType = MapUtils.getLong(record, "sourcetype");
            if (!SWCObjectUtils.isEmpty(sourceType)) {
                List<Long> sourceIds = sourceTypeAndSourceIdMap.get(sourceType);
                if (CollectionUtils.isEmpty(sourceIds)) {
                    sourceIds = new ArrayList<>();
                }
                // A source type is registered even when its record has no source, so bills of that
                // type can still be found by their supplied id.
                Long sourceId = MapUtils.getLong(record, "source");
                if (!SWCObjectUtils.isEmpty(sourceId)) {
                    sourceIds.add(sourceId);
                }
                sourceTypeAndSourceIdMap.put(sourceType, sourceIds);
            }

            // 获取查询条件-(单据分录)所需维度
            List<Map<String, Object>> costCfgEntryList = getCostCfgEntryList(record);
            initEntryDimAndDimValueIdMap(entryDimAndDimValueIdMap, costCfgEntryList ,"1");
            List<Map<String, Object>> costCfgTypeEntryList = getCostCfgTypeEntryList(record);
            // Type entries are collected for every record, not only for department records.
            initEntryDimAndDimValueIdMap(entryDimAndDimValueIdMap, costCfgTypeEntryList ,"3");
        }
        // 获取查询数据
        LOG.info("CostCfgInterfaceHelper getQueryInfo init query date end");
        if (costAdapterIdSet.size() > 1) {
            return null;
        }
        if (costAdapterIdSet.isEmpty()) {
            return new CostCfgInterfaceQueryInfo();
        }
        List<Long> costAdapterIdList = new ArrayList<>(costAdapterIdSet);
        Long costAdapterId = costAdapterIdList.get(0);
        // Gives 0 when the adapter is not found, and the loads below then use 0 as the structure
        // id.
        Long costStruId = queryCostStruByAdapter(costAdapterId);
        DynamicObject costStruDy = BusinessDataServiceHelper.loadSingleFromCache(costStruId, "lcs_coststru");
        DynamicObject costAdapterDy = BusinessDataServiceHelper.loadSingleFromCache(costAdapterId, "lcs_costadaption");
        DynamicObjectCollection dimensionDyColl = CostCommonHelper.getCostStruDimById(costStruId);
        // 获取维度对应的动态对象，用于查询基础资料
        Map<Long, DynamicObject> assistantDataDetailMap = new HashMap<>(16);
        // 获取维度对应的单据编码，用于查询单据数据
        Map<Long, String> dimIdAndBillNumberMap = getDimIdAndBillNumberMap(dimensionDyColl, assistantDataDetailMap);
        // 获取组织{id:dy}
        Map<Long, DynamicObject> orgMap = getOrgMap(orgIdSet);
        // 获取成本核算方案{id:dy}
        Map<Long, DynamicObject> costAdapterMap = getCostAdapterMap(costAdapterIdSet);
        // 获取已存在的单据id
        Set<Long> allCostCfgIdSet = getAllCostCfgIdSet( costCfgIds);
        // 查询成本类型（存在）-单据 {sourceType:{id:dy}}
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap = new HashMap<>(16);
        // 查询成本类型-主数据 {sourceType:{sourceId:dy}}
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap =
                getSourceTypeAndActualIdDyMap(costAdapterId, costCfgIds, sourceTypeAndSourceIdMap, sourceTypeAndCostIdDyMap, assistantDataDetailMap);
        // 查询库中的原始单据数据
        Map<Long, Map<Long, DynamicObject>> oriDBKeyAndCostCfgDyMap = new HashMap<>(16);
        // The same query runs again only to fill oriDBKeyAndCostCfgDyMap, and its return value is
        // discarded. The converter clears and refills entries on objects from the first map, while
        // batchDealData reads status and copies fields from objects of this second query.
        getSourceTypeAndActualIdDyMap(costAdapterId, costCfgIds, sourceTypeAndSourceIdMap, oriDBKeyAndCostCfgDyMap, assistantDataDetailMap);
        // 存在校验key（组织、来源类型、成本核算方案、来源数据） -> 单据id
        Map<String, Long> costCfgExistKeyAndIdMap = new HashMap<>(16);
        // 查询单据（新增）：{来源类型:{存在校验key}}
        Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap = getSourceTypeAndCostCfgAddKeyMap(sourceTypeAndCostIdDyMap, costCfgExistKeyAndIdMap);
        // 查询成本维度（过滤-分录）的对应值 {dimId:{id:dy}}
        Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap =
                getEntryDimDyColumnAndIdDyMap(entryDimAndDimValueIdMap, dimIdAndBillNumberMap, assistantDataDetailMap);
        return new CostCfgInterfaceQueryInfo(costStruId, costAdapterId, costStruDy, costAdapterDy,
                orgMap, costAdapterMap,
                sourceTypeAndCostIdDyMap, oriDBKeyAndCostCfgDyMap,
                sourceTypeAndActualIdDyMap, entryDimDyColumnAndIdDyMap,
                sourceTypeAndCostCfgAddKeyMap, costCfgExistKeyAndIdMap,
                allCostCfgIdSet);
    }

    /**
     * Returns which of the supplied ids exist in pcs_costcfg. An empty list skips the query and
     * gives an empty set.
     */
    private Set<Long> getAllCostCfgIdSet(List<Long> costCfgIds) {
        Set<Long> allCostCfgIdSet = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(costCfgIds)) {
            QFilter filter = new QFilter("id", "in", costCfgIds);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costcfg");
            DynamicObject[] queryResultByIdArray = helper.query("id", new QFilter[]{filter});
            for (DynamicObject costCfgDy : queryResultByIdArray) {
                long id = costCfgDy.getLong("id");
                allCostCfgIdSet.add(id);
            }
        }
        return allCostCfgIdSet;
    }


    /**
     * For each source type, builds the set of existence keys of the loaded bills, and also fills
     * costCfgExistKeyAndIdMap from key to bill id. When two bills share a key, the one iterated
     * last keeps the id.
     */
    private Map<Long, Set<String>> getSourceTypeAndCostCfgAddKeyMap(Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap, Map<String, Long> costCfgExistKeyAndIdMap) {
        Iterator<Map.Entry<Long, Map<Long, DynamicObject>>> iterator = sourceTypeAndCostIdDyMap.entrySet().iterator();
        Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap = new HashMap<>(16);
        while (iterator.hasNext()) {
            Map.Entry<Long, Map<Long, DynamicObject>> next = iterator.next();
            Long sourceTypeId = next.getKey();
            Map<Long, DynamicObject> valueMap = next.getValue();
            Iterator<Map.Entry<Long, DynamicObject>> valueIterator = valueMap.entrySet().iterator();
            Set<String> costCfgAddKeySet = new HashSet<>(16);
            while (valueIterator.hasNext()) {
                Map.Entry<Long, DynamicObject> valueNext = valueIterator.next();
                DynamicObject costCfgDy = valueNext.getValue();
                long costCfgId = costCfgDy.getLong("id");
                long orgId = costCfgDy.getLong("createorg.id");
                long costAdapterId = costCfgDy.getLong("costadapter.id");
                long sourceId = costCfgDy.getLong("source.id");
                // For example, org 100, source type 2, adapter 7 and source 55 give the key
                // "100_2_7_55".
                String existKey = orgId + "_" + sourceTypeId + "_" + costAdapterId + "_" + sourceId;
                costCfgAddKeySet.add(existKey);
                costCfgExistKeyAndIdMap.put(existKey, costCfgId);
            }
            sourceTypeAndCostCfgAddKeyMap.put(sourceTypeId, costCfgAddKeySet);
        }
        return sourceTypeAndCostCfgAddKeyMap;
    }

    /**
     * For each source type with a known bill form, loads the matching bills into the map passed
     * in. When the type also has a source master form, it loads the current, valid source records
     * keyed by id into the returned map. Unknown source types are skipped for both maps.
     */
    private Map<Long, Map<Long, DynamicObject>> getSourceTypeAndActualIdDyMap(Long costAdapterId, List<Long> costCfgIds, Map<Long, List<Long>> sourceTypeAndSourceIdMap, Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap, Map<Long, DynamicObject> assistantDataDetailMap) {
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap = new HashMap<>(16);
        Iterator<Map.Entry<Long, List<Long>>> iterator = sourceTypeAndSourceIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Long>> next = iterator.next();
            Long sourceTypeId = next.getKey();
            String billFormId = getCostCfgFormIdByType(sourceTypeId);
            if (SWCStringUtils.isEmpty(billFormId)) {
                continue;
            }
            List<Long> sourceIds = next.getValue();
            Map<Long, DynamicObject> costCfgMap = getCostCfgMap(billFormId, sourceTypeId, costAdapterId, sourceIds, costCfgIds);
            sourceTypeAndCostIdDyMap.put(sourceTypeId, costCfgMap);
            String actualNumber = getActualNumberByType(billFormId);
            if (SWCStringUtils.isEmpty(actualNumber)) {
                continue;
            }
            Map<Long, DynamicObject> actualMap = getActualMap(null, actualNumber, sourceIds,assistantDataDetailMap);
            sourceTypeAndActualIdDyMap.put(sourceTypeId, actualMap);
        }
        return sourceTypeAndActualIdDyMap;
    }

    /**
     * Runs one query per dimension, and only for dimensions that have both a bill number and at
     * least one referenced value id. Other dimensions are absent from the result.
     */
    private Map<Long, Map<Long, DynamicObject>> getEntryDimDyColumnAndIdDyMap(Map<Long, Set<Long>> entryDimAndDimValueIdMap, Map<Long, String> dimIdAndBillNumberMap, Map<Long, DynamicObject> assistantDataDetailMap) {
        Map<Long, Map<Long, DynamicObject>> entryDyColumnAndIdDyMap = new HashMap<>(16);
        Iterator<Map.Entry<Long, String>> iterator = dimIdAndBillNumberMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, String> next = iterator.next();
            Long dimId = next.getKey();
            String billNumber = next.getValue();
            if (SWCStringUtils.isEmpty(billNumber)) {
                continue;
            }
            Set<Long> dimValueSet = entryDimAndDimValueIdMap.get(dimId);
            if (!CollectionUtils.isEmpty(dimValueSet)) {
                Map<Long, DynamicObject> entryDyColumnMap = getActualMap(dimId,billNumber, new ArrayList<>(dimValueSet),assistantDataDetailMap);
                entryDyColumnAndIdDyMap.put(dimId, entryDyColumnMap);
            }
        }
        return entryDyColumnAndIdDyMap;
    }

    /**
     * Value type "1" takes its form number from valuesource.id. Value type "2" uses
     * bos_assistantdata_detail and also records the dimension in assistantDataDetailMap, so
     * getActualMap can filter by assistant group. Other value types get no entry.
     */
    private Map<Long, String> getDimIdAndBillNumberMap(DynamicObjectCollection dimensionDyColl,Map<Long, DynamicObject> assistantDataDetailMap) {
        Map<Long, String> dimIdAndBillNumberMap = new HashMap<>(16);
        for (DynamicObject dimensionDy : dimensionDyColl) {
            long dimId = dimensionDy.getLong("costdimension.id");
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String number  = "";
            if ("1".equals(valueType)) {
                number = dimensionDy.getString("costdimension.valuesource.id");
            } else if ("2".equals(valueType)) {
                number = "bos_assistantdata_detail";
                assistantDataDetailMap.put(dimId,dimensionDy);
            }
            if (SWCStringUtils.isNotEmpty(number)) {
                dimIdAndBillNumberMap.put(dimId, number);
            }
        }
        return dimIdAndBillNumberMap;
    }

    /**
     * Adds every non-empty value id under its dimension key. Both keys and values must be numeric
     * text, or Long.valueOf throws and the batch ends in saveCostCfg's catch. A dimension whose
     * values are all empty gets no entry.
     */
    private void initEntryDimAndDimValueIdMap(Map<Long, Set<Long>> entryDimAndDimValueIdMap, List<Map<String, Object>> entryList, String costType) {
        if (CollectionUtils.isEmpty(entryList)) {
            return;
        }
        for (Map<String, Object> entryMap : entryList) {
            Map<String, Object> costStruCfgValueMap;
            if ("1".equals(costType)) {
                costStruCfgValueMap = getCostStruCfgValue(entryMap);
            } else {
                costStruCfgValueMap = getCostStruTypeCfgValue(entryMap);
            }
            Iterator<Map.Entry<String, Object>> iterator = costStruCfgValueMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String dimIdStr = next.getKey();
                Object dimValueObj = costStruCfgValueMap.get(dimIdStr);
                if (dimValueObj == null) {
                    continue;
                }
                String dimValueStr = String.valueOf(dimValueObj);
                Long dimId = Long.valueOf(dimIdStr);
                Set<Long> dimValueSet = entryDimAndDimValueIdMap.get(dimId);
                if (CollectionUtils.isEmpty(dimValueSet)) {
                    dimValueSet = new HashSet<>();
                }
                // 存在为空的情况
                if (StringUtils.isNotEmpty(dimValueStr)) {
                    dimValueSet.add(Long.valueOf(dimValueStr));
                    entryDimAndDimValueIdMap.put(dimId,dimValueSet);
                }
            }
        }
    }

    /**
     * Reads the cost entry rows of a record from costcfgentryentity.
     */
    public static List<Map<String, Object>> getCostCfgEntryList(Map<String, Object> record) {
        return getEntryListByType(record, "costcfgentryentity");
    }

    /**
     * Reads the type entry rows of a record from costcfgtypeentryentity.
     */
    public static List<Map<String, Object>> getCostCfgTypeEntryList(Map<String, Object> record) {
        return getEntryListByType(record, "costcfgtypeentryentity");
    }

    /**
     * Only a List value is taken. Anything else gives a new empty list, so callers can loop
     * without checking for null. The elements are assumed to be maps.
     */
    public static List<Map<String, Object>> getEntryListByType(Map<String, Object> record, String entityKey) {
        Object entityKeyObj = MapUtils.getObject(record, entityKey);
        List<Map<String,Object>> entryList = new ArrayList<>(10);
        if (entityKeyObj instanceof List) {
            entryList = (List<Map<String,Object>>)entityKeyObj;
        }
        return entryList;
    }

    /**
     * The department type maps to pcs_costdeptcfg and the employee type to pcs_costempcfg. Any
     * other type gives an empty string, which getSourceTypeAndActualIdDyMap treats as a type to
     * skip.
     */
    private String getCostCfgFormIdByType(Long sourceTypeId) {
        String billNumber = "";
        if (SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)) {
            billNumber = "pcs_costdeptcfg";
        } else if (SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)) {
            billNumber = "pcs_costempcfg";
        }
        return billNumber;
    }

    /**
     * Reads the cost structure id from the adapter, giving 0 when no adapter row matches.
     */
    private Long queryCostStruByAdapter(Long costAdapterId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", "=", costAdapterId);
        DynamicObject costAdaptionDy = serviceHelper.queryOne("id,coststru", new QFilter[]{idFilter});
        return costAdaptionDy == null ? 0L : costAdaptionDy.getLong("coststru.id");
    }

    /**
     * Returns the source master data form for each bill form. Any other form gives an empty
     * string, which makes getSourceTypeAndActualIdDyMap skip loading source records.
     */
    private String getActualNumberByType(String billFormId) {
        String actualBillNumber = "";
        if ("pcs_costdeptcfg".equals(billFormId)) {
            actualBillNumber = "haos_adminorghr";
        } else if ("pcs_costempcfg".equals(billFormId)) {
            actualBillNumber = "hrpi_employee";
        }
        return actualBillNumber;
    }
    /**
     * Overwrites any earlier message on the same map.
     */
    private void addErrorMessage(Map<String, Object> record, String message) {
        record.put("success", Boolean.FALSE);
        record.put("message", message);
    }

    /**
     * Keeps only organisations that pass the enable and status filters. An org id that is not
     * returned is absent from the map, and duplicate ids keep the first row.
     */
    private Map<Long, DynamicObject> getOrgMap(Set<Long> orgIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        QFilter filter = new QFilter("id", "in", orgIds);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] orgArr = helper.query("id,number,name", new QFilter[]{filter});
        Map<Long, DynamicObject> orgMap = Arrays.stream(orgArr)
                .collect(Collectors.toMap(org -> org.getLong("id"),
                        org -> org,
                        (k1, k2) -> k1));
        return orgMap;
    }

    /**
     * Applies the same enable and status filters as getOrgMap, this time to cost adapters.
     */
    private Map<Long, DynamicObject> getCostAdapterMap(Set<Long> costAdapterIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter filter = new QFilter("id", "in", costAdapterIdSet);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] costAdaptionArr = helper.query("id,number,name", new QFilter[]{filter});
        Map<Long, DynamicObject> costAdaptionMap = Arrays.stream(costAdaptionArr)
                .collect(Collectors.toMap(costAdaption -> costAdaption.getLong("id"),
                        costAdaption -> costAdaption,
                        (k1, k2) -> k1));
        return costAdaptionMap;
    }

    /**
     * Selects bills of this form that belong to the given sources, adapter and source type, or
     * whose id is among the supplied ids, limited by addHisCurrFilter. The selected properties
     * come from SWCHisBaseDataHelper.getSelectProperties for the form.
     */
    private Map<Long, DynamicObject> getCostCfgMap(String billNumber, Long sourceTypeId, Long costAdapterId, List<Long> sourceIds, List<Long> costCfgIds) {
        QFilter filter = new QFilter("source", "in", sourceIds);
        filter.and(new QFilter("costadapter.id", "=", costAdapterId));
        filter.and(new QFilter("sourcetype", "=", sourceTypeId));
        if (!CollectionUtils.isEmpty(costCfgIds)) {
            filter.or("id", "in", costCfgIds);
        }
        //当前版本过滤
        BaseDataHisHelper.addHisCurrFilter(filter);
        QFilter[] filters = {filter};
        SWCDataServiceHelper helper =  new SWCDataServiceHelper(billNumber);
        String props = SWCHisBaseDataHelper.getSelectProperties(billNumber);
        DynamicObject[] costCfgQueryDys =  helper.query(props, filters);
        Map<Long, DynamicObject> costCfgMap = Arrays.stream(costCfgQueryDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"),
                        dy -> dy,
                        (k1, k2) -> k1));
        return costCfgMap;
    }

    /**
     * Builds its filters from the form's metadata. Current version and a valid datastatus are
     * added when those properties exist. enable = "1" is added when enable is in the select list
     * and stored, but never for haos_adminorghr, and status = "C" is added under the same
     * conditions. bos_assistantdata_detail dimensions also get a filter on the assistant group.
     * The result is keyed by id.
     */
    private Map<Long, DynamicObject> getActualMap(Long dimId, String billNumber, List<Long> sourceIds, Map<Long, DynamicObject> assistantDataDetailMap) {
        String props = SWCHisBaseDataHelper.getSelectProperties(billNumber);
        QFilter[] allFilter = {new QFilter("id", "in", sourceIds)};
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        if (dataEntityType.getProperty("iscurrentversion") != null) {
            allFilter = ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        }
        if (dataEntityType.getProperty("datastatus") != null) {
            allFilter = ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("datastatus", "not in", SWCHisBaseConstants.getInValidStatus())});
        }
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        boolean enableDbFlag = CostCommonHelper.isExistDbFlag(properties,"enable");
        // The select list is a comma-separated string, so enable is looked for at the start or end of the
        // list or between commas.
        if ((props.contains(",enable,") || props.startsWith("enable,") || props.endsWith(",enable"))
                &&!"haos_adminorghr".equals(billNumber) && enableDbFlag) {
            allFilter = ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("enable", "=", "1")});
        }
        boolean statusDbFlag = CostCommonHelper.isExistDbFlag(properties,"status");
        if ((props.contains(",status,") || props.startsWith("status,") || props.endsWith(",status"))
                && statusDbFlag) {
            allFilter = ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("status", "=", "C")});
        }
        // The group filter needs the dimension recorded by getDimIdAndBillNumberMap. Source
        // lookups pass a null dimId and never get this filter.
        if ("bos_assistantdata_detail".equals(billNumber) && dimId != null) {
            DynamicObject dimensionDy = assistantDataDetailMap.get(dimId);
            if (dimensionDy != null) {
                long assistantId = dimensionDy.getLong("costdimension.assistant.id");
                allFilter = ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("group", "=", assistantId)});
            }
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(billNumber);
        DynamicObject[] queryResults = serviceHelper.query(props, allFilter);
        // Duplicate ids keep the first row returned.
        Map<Long, DynamicObject> actualMap = Arrays.stream(queryResults)
                .collect(Collectors.toMap(dy -> dy.getLong("id"),
                        dy -> dy,
                        (k1, k2) -> k1));
        return actualMap;
    }



}
