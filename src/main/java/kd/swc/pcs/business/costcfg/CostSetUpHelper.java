/*
 * Reads and writes payroll cost set-up data: cost set-up results with their history snapshots,
 * cost set-up constants keyed by an MD5 of their segment ids, cost configurations, and payroll
 * task, salary-file and user lookups. The main write path starts in saveCostUpCustomizeInfo, which
 * loads a set-up result, and then calls packageResultData to rebuild its entry rows from the
 * returned rows. On that path, setUpConstDyInfo creates any constants that are missing, and
 * setCostSetUpEnable derives the enable flag from the percentage total. Everything is saved in one
 * transaction. The other methods build dynamic entry columns and properties, open the calculation
 * person list, and apply the current user's data permission rule to salary files.
 */
package kd.swc.pcs.business.costcfg;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

public class CostSetUpHelper {
    /**
     * Resource project name passed to every ResManager.loadKDString call, so all localized
     * captions are looked up in the same resource bundle.
     */
    private static final String SWC_PCS_BUSINESS = "swc-pcs-business";
    private static final Log logger = LogFactory.getLog(CostSetUpHelper.class);

    /**
     * Maps segmentvalmd5 to constant id for every pcs_costsetupconst record under the given cost
     * structure, so packageResultData can reuse an existing constant instead of creating a
     * duplicate.
     */
    private static Map<String, Long> queryCostSetupConstMap(Long costStruId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        QFilter costStruFilter = new QFilter("coststru", "=", costStruId);
        DynamicObject[] costSetUpConstArr =
                serviceHelper.queryOriginalArray("id,coststru,segmentvalmd5", new QFilter[] {costStruFilter});
        // Sized to the number of records; the map may end up smaller when several records share
        // one MD5.
        Map<String, Long> setUpConstInfoMap = new HashMap<>(costSetUpConstArr.length);
        for (DynamicObject setUpConstObj : costSetUpConstArr) {
            String segmentValMd5 = setUpConstObj.getString("segmentvalmd5");
            // If two records have the same MD5, the first one the query returns wins and later ids
            // are ignored.
            Long setUpConstObjId = setUpConstInfoMap.get(segmentValMd5);
            if (setUpConstObjId == null) {
                setUpConstInfoMap.put(segmentValMd5, setUpConstObj.getLong("id"));
            }
        }
        return setUpConstInfoMap;
    }

    /**
     * Returns the salary file id of every pcs_costsetuprst record in the calculation task, one per
     * record, so a file with several results appears several times; isDefined limits this to
     * records flagged isdefined.
     */
    public static List<Long> getExistSalaryFileNumber(long calTaskId, boolean isDefined) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsetuprst");

        // The task filter is extended in place, so when isDefined is false only the task condition
        // applies.
        QFilter taskQFilter = new QFilter("caltask.id", "=", calTaskId);
        if (isDefined) {
            taskQFilter.and(new QFilter("isdefined", "=", "1"));
        }
        DynamicObject[] queryResult = helper.query("salaryfile.id", new QFilter[] {taskQFilter});
        List<Long> salaryFileList = new ArrayList<>(queryResult.length);
        for (DynamicObject dynamicObject : queryResult) {
            long salaryFileId = dynamicObject.getLong("salaryfile.id");
            salaryFileList.add(salaryFileId);
        }

        return salaryFileList;
    }

    /**
     * Reads the defcostsetupconst id of one set-up result entry with direct SQL on the swc route,
     * matching both the entry id and the parent id, so an entry under a different result is not
     * found.
     */
    public static Long getEntryInfoByEntryPkId(Long entryPkId, Long costSetUpId) {
        String sql = "SELECT FDEFCOSTSETUPCONSTID CONSTID FROM T_PCS_COSTSETUPRSTENT WHERE FENTRYID=? and FID=?";
        DataSet dataSet = DB.queryDataSet("kd.swc.pcs.business.costcfg.CostSetUpHelper", DBRoute.of("swc"), sql,
            new Object[] {entryPkId, costSetUpId});

        // Gives null when no row matches; otherwise the first row's CONSTID is returned.
        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            if (!dataSetIterator.hasNext()) {
                return null;
            }

            Row row = dataSetIterator.next();

            return row.getLong("CONSTID");
        } catch (Exception e) {
            // Any failure, including one raised while iterating, is rethrown as a KDException
            // carrying the SQL error code and the original message.
            throw new KDException(e, BosErrorCode.sQL,
                new Object[] {String.format(Locale.ROOT, "Error:%s", e.getMessage())});
        } finally {
            // Runs on every path, including the early null return, so the DataSet is always
            // released.
            dataSet.close();
        }
    }

    /**
     * Loads one constant by primary key with its cost structure and all thirty segment fields.
     */
    public static DynamicObject querySetUpConstObjById(Long constId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        return serviceHelper.queryOne(
            "coststru,segment1,segment2,segment3,segment4,segment5,segment6,segment7,segment8,segment9,segment10,segment11,segment12,segment13,segment14,segment15,segment16,segment17,segment18,segment19,segment20,segment21,segment22,segment23,segment24,segment25,segment26,segment27,segment28,segment29,segment30",
            constId);
    }

    /**
     * Batch version of querySetUpConstObjById without coststru; ids that match no record are
     * simply absent from the result.
     */
    public static Map<String, DynamicObject> querySetUpConstObjByIdList(List<Long> constIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        DynamicObject[] costConstObjArr = serviceHelper.queryOriginalArray(
            "id,segment1,segment2,segment3,segment4,segment5,segment6,segment7,segment8,segment9,segment10,segment11,segment12,segment13,segment14,segment15,segment16,segment17,segment18,segment19,segment20,segment21,segment22,segment23,segment24,segment25,segment26,segment27,segment28,segment29,segment30",
            new QFilter[] {new QFilter("id", "in", constIdList)});
        Map<String, DynamicObject> constObjMap = new HashMap<>(costConstObjArr.length);
        for (DynamicObject costConstObj : costConstObjArr) {
            // Keys are the id rendered as a string, so callers must look up with String.valueOf of
            // the Long id.
            constObjMap.put(costConstObj.getString("id"), costConstObj);
        }
        return constObjMap;
    }

    /**
     * Same shape as querySetUpConstObjByIdList but reads pcs_costsegstore, keyed by the id as a
     * string.
     */
    public static Map<String, DynamicObject> querySegmentObjByIdList(List<Long> constIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsegstore");
        String properties =
                "coststru,segment1,segment2,segment3,segment4,segment5,segment6,segment7,segment8,segment9,segment10,segment11,segment12,segment13,segment14,segment15,segment16,segment17,segment18,segment19,segment20,segment21,segment22,segment23,segment24,segment25,segment26,segment27,segment28,segment29,segment30";
        DynamicObject[] costSegStoreArr =
                serviceHelper.query(properties, new QFilter[] {new QFilter("id", "in", constIdList)});
        Map<String, DynamicObject> constObjMap = new HashMap<>(costSegStoreArr.length);
        for (DynamicObject costSegStore : costSegStoreArr) {
            constObjMap.put(costSegStore.getString("id"), costSegStore);
        }
        return constObjMap;
    }

    /**
     * Handles the close of the customization dialog: it replaces a set-up result's entry rows with
     * the returned rows, records history, creates missing constants and saves everything in one
     * transaction. The event's return data must be a map holding costsetupcustomizevalue,
     * costsetupid and costitemid.
     */
    public static void saveCostUpCustomizeInfo(ClosedCallBackEvent event, IFormView view) {
        Map<String, Object> returnDataMap = (Map<String, Object>)event.getReturnData();
        List<Map<String, Object>> resultList = (List<Map<String, Object>>)returnDataMap.get("costsetupcustomizevalue");
        Object costSetUpIdObj = returnDataMap.get("costsetupid");
        Object costItemIdObj = returnDataMap.get("costitemid");

        SWCDataServiceHelper setUpRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        // costsetupid may arrive as any object; it is turned into a string and parsed, so it must
        // hold a numeric id.
        QFilter filter = new QFilter("id", "=", Long.parseLong(String.valueOf(costSetUpIdObj)));
        DynamicObject setUpRstQueryResult = setUpRstHelper.queryOne(
            "id,vid,name,number,enable,simplename,description,createtime,caltask,salaryfile,costadapter,country,isdefined,salaryitem,costitem,costadapter,entryentity.seq,entryentity,percentage,aotucostsetupconst,aotucostsetupconstval,defcostsetupconst,defcostsetupconstval,isrevealdetail,maxmount,calcurrency",
            new QFilter[] {filter});
        // This is the live entry collection of the loaded result; clearing and refilling it below
        // changes what saveOne writes.
        DynamicObjectCollection setUpRstEntryDys = setUpRstQueryResult.getDynamicObjectCollection("entryentity");

        SWCDataServiceHelper setUpRstHisHelper = new SWCDataServiceHelper("pcs_costsetuprsthis");
        // The snapshot of the state before the change is only filled if no history exists yet;
        // otherwise this object is never added and is discarded.
        DynamicObject setUpRstHisDy = setUpRstHisHelper.generateEmptyDynamicObject();
        DynamicObjectCollection setUpRstHisEntryDys = setUpRstHisDy.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection setUpRstHisDys = new DynamicObjectCollection();

        SWCDataServiceHelper setUpConstHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        long id = setUpRstQueryResult.getLong("id");
        QFilter vidFilter = new QFilter("costsetuprst", "=", id);
        // When the result has no history at all, its current master data and entries are copied
        // into a first snapshot, keeping its original createtime. For example, a first
        // customization then writes two history records: the old state and the new one built by
        // packageResultData.
        DynamicObject[] queryResult = setUpRstHisHelper.query(new QFilter[] {vidFilter});
        if (queryResult.length == 0) {
            setUpResultHisMasterInfo(setUpRstQueryResult, setUpRstHisDy, true);
            setUpResultHisEntryInfo(setUpRstEntryDys, setUpRstHisEntryDys);
            setUpRstHisDys.add(setUpRstHisDy);
        }

        // Must stay after setUpResultHisEntryInfo, which reads these rows; clearing first would
        // produce an empty first snapshot.
        setUpRstEntryDys.clear();
        // Refills the entry rows, appends the new history record to setUpRstHisDys, and returns
        // only the constants that have to be created.
        DynamicObjectCollection saveSetUpConstDys = packageResultData(resultList, setUpRstQueryResult, setUpRstEntryDys,
            setUpRstHisDys, costItemIdObj);
        // The result, its history and the new constants are saved together so a failure leaves
        // none of them half written.
        TXHandle txHandle = TX.required();
        try {
            setUpRstHelper.saveOne(setUpRstQueryResult);
            setUpRstHisHelper.save(setUpRstHisDys);
            // Constant saving is skipped when every row matched an existing constant.
            if (!saveSetUpConstDys.isEmpty()) {
                setUpConstHelper.save(saveSetUpConstDys);
            }
            // Refresh happens inside the transaction, after the saves succeed.
            view.invokeOperation("refresh");
        } catch (Exception e) {
            // The error is logged, rolled back and rethrown, so the caller sees that the save
            // failed.
            txHandle.markRollback();
            logger.error("CostSetUpList pcs_costcustomizescheme closedCallBack saveCostUpCustomizeInfo error!", e);
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Copies every current entry row of a set-up result into new history entry rows, numbering seq
     * from 1 in iteration order instead of copying the original seq.
     */
    private static void setUpResultHisEntryInfo(DynamicObjectCollection setUpRstEntryDys,
            DynamicObjectCollection setUpRstHisEntryDys) {
        SWCDataServiceHelper setUpRstHisHelper = new SWCDataServiceHelper("pcs_costsetuprsthis");
        int i = 1;
        for (DynamicObject setUpRstEntryDy : setUpRstEntryDys) {
            DynamicObject setUpRstHisEntryDy =
                    setUpRstHisHelper.generateEmptyEntryDynamicObject("entryentity");
            setUpRstHisEntryDy.set("seq", i++);
            setUpRstHisEntryDy.set("isrevealdetail", setUpRstEntryDy.get("isrevealdetail"));
            setUpRstHisEntryDy.set("percentage", setUpRstEntryDy.get("percentage"));
            setUpRstHisEntryDy.set("maxmount", setUpRstEntryDy.get("maxmount"));

            setUpRstHisEntryDy.set("aotucostsetupconst", setUpRstEntryDy.get("aotucostsetupconst"));
            setUpRstHisEntryDy.set("aotucostsetupconstval", setUpRstEntryDy.get("aotucostsetupconstval"));
            setUpRstHisEntryDy.set("defcostsetupconst", setUpRstEntryDy.get("defcostsetupconst"));
            setUpRstHisEntryDy.set("defcostsetupconstval", setUpRstEntryDy.get("defcostsetupconstval"));
            setUpRstHisEntryDys.add(setUpRstHisEntryDy);
        }
    }

    /**
     * Fills the master fields of a history record from a set-up result and sets creator and
     * modifier to the current user. isFirstSave chooses the timestamps: the snapshot of the
     * pre-existing state reuses the result's createtime, while a new record uses the current time.
     */
    private static void setUpResultHisMasterInfo(DynamicObject setUpRstQueryResult, DynamicObject setUpRstHisDy,
            boolean isFirstSave) {
        long id = setUpRstQueryResult.getLong("id");
        long salaryItemId = setUpRstQueryResult.getLong("salaryitem.id");
        long costItemId = setUpRstQueryResult.getLong("costitem.id");
        setUpRstHisDy.set("costsetuprst", id);
        setUpRstHisDy.set("salaryitem", salaryItemId);
        setUpRstHisDy.set("costitem", costItemId);
        setUpRstHisDy.set("caltask", setUpRstQueryResult.get("caltask"));
        setUpRstHisDy.set("salaryfile", setUpRstQueryResult.get("salaryfile"));
        setUpRstHisDy.set("costadapter", setUpRstQueryResult.get("costadapter"));
        setUpRstHisDy.set("country", setUpRstQueryResult.get("country"));
        final long userId = RequestContext.get().getCurrUserId();
        setUpRstHisDy.set("creator", userId);
        setUpRstHisDy.set("modifier", userId);
        if (isFirstSave) {
            setUpRstHisDy.set("createtime", setUpRstQueryResult.getDate("createtime"));
            setUpRstHisDy.set("modifytime", setUpRstQueryResult.getDate("createtime"));
        } else {
            setUpRstHisDy.set("createtime", new Date());
            setUpRstHisDy.set("modifytime", new Date());
        }
    }

    /**
     * Rebuilds the entry rows of the set-up result from the dialog rows, builds one new history
     * record mirroring them, and collects constants that must be created. It also sets isdefined,
     * costitem and enable on the result itself; nothing is saved here.
     */
    private static DynamicObjectCollection packageResultData(List<Map<String, Object>> resultList,
            DynamicObject setUpRstQueryResult, DynamicObjectCollection setUpRstEntryDys,
            DynamicObjectCollection setUpRstHisDys, Object costItemIdObj) {
        // The cost structure and currency both come from the result's cost adapter, so every row
        // built below shares them.
        long costStruId = setUpRstQueryResult.getLong("costadapter.coststru.id");
        long calCurrencyId = setUpRstQueryResult.getLong("costadapter.currency.id");
        Map<String, String> queryCostStruMap = CostCommonHelper.queryCostStruMap(costStruId);
        // Lookup of existing constants by segment id MD5, loaded once per call instead of per row.
        Map<String, Long> queryCostSetupConstMap = queryCostSetupConstMap(costStruId);

        SWCDataServiceHelper setUpRstHisHelper = new SWCDataServiceHelper("pcs_costsetuprsthis");
        DynamicObject setUpRstHisDy = setUpRstHisHelper.generateEmptyDynamicObject();
        DynamicObjectCollection setUpRstHisEntryDys = setUpRstHisDy.getDynamicObjectCollection("entryentity");

        // Taken from the live collection so new rows have the exact entry type expected when the
        // result is saved.
        DynamicObjectType dynamicObjectType = setUpRstEntryDys.getDynamicObjectType();
        DynamicObjectCollection saveSetUpConstDys = new DynamicObjectCollection();

        // Any result saved through this path is marked as user defined and gets the cost item
        // chosen in the dialog.
        setUpRstQueryResult.set("isdefined", Boolean.TRUE);
        setUpRstQueryResult.set("costitem", costItemIdObj);

        // With no rows the result keeps no entries, is set to enable "0", and still gets a history
        // record with empty entries.
        if (SWCListUtils.isEmpty(resultList)) {
            setUpResultHisMasterInfo(setUpRstQueryResult, setUpRstHisDy, false);
            setUpRstQueryResult.set("enable", "0");
        } else {

            int i = 1;

            // Running sum of the row percentages, used by setCostSetUpEnable after the loop.
            BigDecimal costCfgTotal = BigDecimal.ZERO;
            for (Map<String, Object> customizeMap : resultList) {
                // Each row is expected to hold a numeric percentage under decimal10007; a value
                // that BigDecimal cannot parse throws, here or in setUpResultEntryCommonInfo.
                Object calCostProportion = customizeMap.get("decimal10007");
                String calCostProportionStr = String.valueOf(calCostProportion);

                if (SWCStringUtils.isNotEmpty(calCostProportionStr)) {
                    costCfgTotal = costCfgTotal.add(new BigDecimal(calCostProportionStr));
                }

                String costStruCfgValue = String.valueOf(customizeMap.get("defcostsetupconstvalueresult"));
                String costSetUpConstSegmentIdVal = String.valueOf(customizeMap.get("costsetupconstsegmentidval"));
                // The MD5 of the segment id string is the key that identifies a constant within
                // its cost structure.
                String costStruCfgValueMd5 = SWCStringUtils.getMD5str(costSetUpConstSegmentIdVal);
                Long costSetupConstId = queryCostSetupConstMap.get(costStruCfgValueMd5);
                // No matching constant: a new one is built with a fresh id and queued in
                // saveSetUpConstDys, and its id is used for this row and later equal rows.
                if (costSetupConstId == null) {
                    costSetupConstId = setUpConstDyInfo(costStruId, queryCostStruMap, saveSetUpConstDys, customizeMap,
                        costStruCfgValue, costStruCfgValueMd5, costSetUpConstSegmentIdVal);
                    queryCostSetupConstMap.put(costStruCfgValueMd5, costSetupConstId);
                }

                DynamicObject setUpRstHisEntryDy =
                        setUpRstHisHelper.generateEmptyEntryDynamicObject("entryentity");
                // Repeated for every row; the last call decides the history record's timestamps,
                // and costitem is then overwritten with the dialog value.
                setUpResultHisMasterInfo(setUpRstQueryResult, setUpRstHisDy, false);
                setUpRstHisDy.set("costitem", costItemIdObj);
                // The history entry and the live entry get the same seq, so both lists keep the
                // dialog's row order, starting at 1.
                int seq = i++;
                setUpResultEntryCommonInfo(customizeMap, costStruCfgValue, costSetupConstId, setUpRstHisEntryDy, seq);
                setUpRstHisEntryDys.add(setUpRstHisEntryDy);

                // A separate object is built for the live result because one DynamicObject cannot
                // sit in both collections.
                DynamicObject newSetUpRstEntryDy = new DynamicObject(dynamicObjectType);
                setUpResultEntryCommonInfo(customizeMap, costStruCfgValue, costSetupConstId, newSetUpRstEntryDy, seq);
                // Only the live entry row gets the adapter currency; history entries carry no
                // calcurrency.
                newSetUpRstEntryDy.set("calcurrency", calCurrencyId);
                setUpRstEntryDys.add(newSetUpRstEntryDy);
            }
            // Called only when there are rows; the empty case already set enable to "0".
            setCostSetUpEnable(setUpRstQueryResult, costCfgTotal);
        }
        // Exactly one new history record is added per call, whether or not there were rows.
        setUpRstHisDys.add(setUpRstHisDy);

        return saveSetUpConstDys;
    }

    /**
     * Maps the percentage total to the enable flag: below 100 gives "2", exactly 100 gives "1",
     * above 100 gives "0". For example 60 + 40 = 100 gives "1", 30 + 50 = 80 gives "2", and 70 +
     * 50 = 120 gives "0". compareTo ignores scale, so 100.00 counts as exactly 100.
     */
    private static void setCostSetUpEnable(DynamicObject setUpRstQueryResult, BigDecimal costCfgTotal) {
        if (costCfgTotal.compareTo(new BigDecimal(100)) < 0) {
            setUpRstQueryResult.set("enable", "2");
        } else if (costCfgTotal.compareTo(new BigDecimal(100)) == 0) {
            setUpRstQueryResult.set("enable", "1");
        } else {
            setUpRstQueryResult.set("enable", "0");
        }
    }

    /**
     * Builds a new pcs_costsetupconst record for one dialog row and appends it to
     * saveSetUpConstDys, returning its id. The record is not saved here.
     */
    private static Long setUpConstDyInfo(long costStruId, Map<String, String> queryCostStruMap,
            DynamicObjectCollection saveSetUpConstDys, Map<String, Object> customizeMap, String costStruCfgValue,
            String costStruCfgValueMd5, String costSetUpConstSegmentIdVal) {
        Iterator<Map.Entry<String, String>> iterator = queryCostStruMap.entrySet().iterator();
        SWCDataServiceHelper constHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        DynamicObject setUpConstDy = constHelper.generateEmptyDynamicObject();
        // The id is generated up front so the entry rows built in the same call can reference the
        // constant before it is saved.
        Long costSetupConstObjId = ORM.create().genLongId(setUpConstDy.getDataEntityType());
        setUpConstDy.set("id", costSetupConstObjId);
        setUpConstDy.set("coststru", costStruId);
        setUpConstDy.set("segmentval", costStruCfgValue);
        setUpConstDy.set("segmentidval", costSetUpConstSegmentIdVal);
        setUpConstDy.set("segmentvalmd5", costStruCfgValueMd5);
        setUpConstDy.set("createtime", new Date());
        setUpConstDy.set("modifytime", new Date());
        long userId = RequestContext.get().getCurrUserId();
        setUpConstDy.set("creator", userId);
        setUpConstDy.set("modifier", userId);

        // queryCostStruMap maps a dialog field key to a segment number, so the row's value for
        // that key goes into segment1 to segment30. For example, a key mapped to "3" fills
        // segment3; keys absent from the row set null.
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String fieldKey = next.getKey();
            String numberValue = next.getValue();
            Object object = customizeMap.get(fieldKey);
            setUpConstDy.set("segment" + numberValue, object);

        }
        saveSetUpConstDys.add(setUpConstDy);
        return costSetupConstObjId;
    }

    /**
     * Fills one entry row, either history or live, from a dialog row. The automatic and default
     * constant fields both get the same constant id and display value.
     */
    private static void setUpResultEntryCommonInfo(Map<String, Object> customizeMap, String costStruCfgValue,
            Long costSetupConstId, DynamicObject setUpRstHisEntryDy, int seq) {
        setUpRstHisEntryDy.set("seq", seq);
        // A missing checkbox value becomes the string "null", which Boolean.valueOf reads as
        // false.
        setUpRstHisEntryDy.set("isrevealdetail", Boolean.valueOf(String.valueOf(customizeMap.get("checkbox10006"))));
        // Unlike the sum in packageResultData, this conversion is not guarded by an emptiness
        // check.
        setUpRstHisEntryDy.set("percentage", new BigDecimal(String.valueOf(customizeMap.get("decimal10007"))));
        setUpRstHisEntryDy.set("aotucostsetupconst", costSetupConstId);
        setUpRstHisEntryDy.set("aotucostsetupconstval", costStruCfgValue);
        setUpRstHisEntryDy.set("defcostsetupconst", costSetupConstId);
        setUpRstHisEntryDy.set("defcostsetupconstval", costStruCfgValue);
    }

    /**
     * Builds the column list for the dynamic entry. Type "0" gives cost object (10001), type
     * (10004), percentage (10002) and then the dimension columns; any other type gives only
     * percentage and then the dimensions. Fixed column ids are strings so they can act as field
     * keys.
     */
    public static List<DynamicObject> addNewFixColumn(List<DynamicObject> dimensionObjList, String type) {
        // The fixed columns reuse the dimension objects' type so they can sit in the same list and
        // be read with the same id and name properties.
        DynamicObjectType dynamicObjectType = CostCommonHelper.getDynamicObjectType(dimensionObjList);
        List<DynamicObject> newColumnList = new ArrayList<>();
        if ("0".equals(type)) {
            DynamicObject costObjColumn = new DynamicObject(dynamicObjectType);
            costObjColumn.set("id", "10001");
            costObjColumn.set("name", ResManager.loadKDString("成本对象", "CostSetUpHelper_0", SWC_PCS_BUSINESS, new Object[0]));
            newColumnList.add(costObjColumn);

            DynamicObject typeColumn = new DynamicObject(dynamicObjectType);
            typeColumn.set("id", "10004");
            typeColumn.set("name", ResManager.loadKDString("类型", "CostSetUpHelper_3", SWC_PCS_BUSINESS, new Object[0]));
            newColumnList.add(typeColumn);
        }

        DynamicObject percentColumn = new DynamicObject(dynamicObjectType);
        percentColumn.set("id", "10002");
        percentColumn.set("name", ResManager.loadKDString("百分比(%)", "CostSetUpHelper_1", SWC_PCS_BUSINESS, new Object[0]));
        newColumnList.add(percentColumn);

        // Dimension objects are appended as they are, after the fixed columns, in the order the
        // caller sorted them.
        if (!dimensionObjList.isEmpty()) {
            newColumnList.addAll(dimensionObjList);
        }

        return newColumnList;
    }

    /**
     * Adds one text field to the entry layout for every column from addNewFixColumn, using the
     * dimension list of the given cost structure sorted by CostCfgHelper.
     */
    public static void dynamicCreateEntryApItem(EntryAp dynamicEntryAp, EntityMetadata entityMetadata, Long costStruId,
            String type) {
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, null, "");
        List<DynamicObject> newColumnList = addNewFixColumn(dimensionObjList, type);
        for (DynamicObject dynamicObject : newColumnList) {
            EntryFieldAp entryFieldAp = createEntryFieldByType(entityMetadata, dynamicObject);
            if (entryFieldAp != null) {
                dynamicEntryAp.getItems().add(entryFieldAp);
            }
        }
    }

    /**
     * Creates an entry layout with the given key at half width, no grow or shrink, and 40px rows;
     * columns are added later by dynamicCreateEntryApItem.
     */
    public static EntryAp createDynamicEntryAp(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        entryAp.setOrderAndFilter(1);
        entryAp.setWidth(new LocaleString("50%"));
        entryAp.setGrow(0);
        entryAp.setShrink(0);
        entryAp.setRowHeight("40px");
        return entryAp;
    }

    /**
     * Builds a text field for one column whose id and key are the column id, so the dimension id
     * becomes the field key. Nulls are not allowed and the default is empty.
     */
    public static EntryFieldAp createEntryFieldByType(EntityMetadata entityMetadata, DynamicObject dimensionObj) {
        String dimensionName = dimensionObj.getString("name");
        String dimensionId = dimensionObj.getString("id");
        EntryFieldAp entryFieldAp = CostCustomCreateEntryHelper.createEntryFieldAp(dimensionName, dimensionId);
        TextField field = new TextField();
        field.setId(dimensionId);
        field.setKey(dimensionId);
        field.setEmptyText(new LocaleString(dimensionName));
        field.setEnableNull(false);
        field.setLockedEmptyTip(new LocaleString(""));
        field.setDefValue("");
        field.setEntityMetadata(entityMetadata);
        entryFieldAp.setField(field);
        // Columns are matched by localized name against the same resource entries used in
        // addNewFixColumn, so the percentage column is right aligned. A dimension with the same
        // caption would be treated the same way.
        String percentName = ResManager.loadKDString("百分比(%)", "CostSetUpHelper_1", SWC_PCS_BUSINESS, new Object[0]);
        if (percentName.equals(dimensionName)) {
            entryFieldAp.setTextAlign("right");
        }
        // The type column gets a hover tooltip explaining where the type value comes from.
        String typeName = ResManager.loadKDString("类型", "CostSetUpHelper_3", SWC_PCS_BUSINESS, new Object[0]);
        if (typeName.equals(dimensionName)) {
            Tips tips = new Tips();
            tips.setContent(new LocaleString(ResManager.loadKDString(
                "分为行政组织层级上的兜底成本设置、薪酬项目层级上的优先成本设置、各层级上的成本设置，以及人力成本维度组合中设置的默认取值规则匹配的默认值。", "CostSetUpHelper_5",
                SWC_PCS_BUSINESS, new Object[0])));
            tips.setType("text");
            tips.setTriggerType("hover");
            entryFieldAp.setCtlTips(tips);
        }
        return entryFieldAp;
    }

    /**
     * Registers a text property named by the dimension id, with a localized display name, on the
     * entity identified by identifying. The entity must exist in newMainType, because its lookup
     * result is used directly.
     */
    public static void createPropByType(MainEntityType newMainType, DynamicObject dimensionObj, String identifying) {
        String dimensionId = dimensionObj.getString("id");
        String dimensionName = dimensionObj.getString("name");
        TextProp textProp = new TextProp();
        textProp.setName(dimensionId);
        textProp.setDisplayName(new LocaleString(dimensionName));
        textProp.setDefaultValue("");
        // Marked to be ignored by the database, so the value is kept in memory only and is not
        // stored.
        textProp.setDbIgnore(true);
        textProp.setDefValue("");
        textProp.setAlias(null);
        EntityType entityType = newMainType.getAllEntities().get(identifying);
        entityType.registerSimpleProperty(textProp);
    }

    /**
     * Loads a salary file by id with its number, name, organization, employee group, position info
     * and employee.
     */
    public static DynamicObject querySalaryFile(long salaryFileId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        String selectProperties = "number,name,adminorg.name,empgroup,empposinfo.adminorg,empposinfo.position,employee";
        DynamicObject salaryFile = serviceHelper.queryOne(selectProperties, Long.valueOf(salaryFileId));
        return salaryFile;
    }

    /**
     * Finds the calculation person for a salary file within a task, with the position and
     * organization of its relation record; both ids must match.
     */
    public static DynamicObject getCalPersonDyByTaskFileId(Long calTaskId, Long salaryFileId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "=", salaryFileId);
        salaryFileFilter.and(new QFilter("caltask.id", "=", calTaskId));
        String selectProperties = "id,salaryfile,empposorgrelhrv.position,empposorgrelhrv.adminorg";
        DynamicObject calPerson = serviceHelper.queryOne(selectProperties, new QFilter[] {salaryFileFilter});
        return calPerson;
    }

    /**
     * Returns id to name for the given cost business objects. The LinkedHashMap keeps the order of
     * the index sort from the query.
     */
    public static Map<String, String> queryCostBizObjMap(List<Long> costBizObjIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costbizobj");
        QFilter idFilter = new QFilter("id", "in", costBizObjIdList);
        DynamicObject[] costBizObjArr = serviceHelper.query("id,name", new QFilter[] {idFilter}, "index");
        Map<String, String> costBizObjIdRefNameMap = new LinkedHashMap<>(costBizObjArr.length);
        for (DynamicObject costBizObj : costBizObjArr) {
            costBizObjIdRefNameMap.put(costBizObj.getString("id"), costBizObj.getString("name"));
        }
        return costBizObjIdRefNameMap;
    }

    /**
     * Finds non-current history versions of cost configurations for an adapter whose effective
     * range, bsed to bsled, contains the task end date, restricted to the given sources and boid
     * values and to enabled records. Both range ends are inclusive.
     */
    public static DynamicObject[] queryCostCfgHis(Long costAdapterId, Long[] sourceIds, Date calTaskEndDate, List<Long> boidList) {
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper("pcs_costcfg");
        QFilter costAdapterQFilter = new QFilter("costadapter.id", "=", costAdapterId);
        costAdapterQFilter.and(new QFilter("source", "in", sourceIds));
        // datastatus accepts three values and iscurrentversion "0" selects only history versions,
        // so current records are never returned here.
        costAdapterQFilter.and(new QFilter("datastatus", "in", new String[] {"2", "1", "0"}));
        costAdapterQFilter.and(new QFilter("bsed", "<=", calTaskEndDate));
        costAdapterQFilter.and(new QFilter("bsled", ">=", calTaskEndDate));
        costAdapterQFilter.and(new QFilter("iscurrentversion", "=", "0"));
        costAdapterQFilter.and(new QFilter("enable", "=", "1"));
        costAdapterQFilter.and(new QFilter("boid", "in", boidList));
        String fieldKey =
                "id,boid,sourcetype,source,creatorobj,calcostproportion,coststrucfgvalue,costsegstore,costcfgtypeproportion,costtypesegstore,coststrutypecfgvalue";
        return costCfgHelper.query(fieldKey, new QFilter[] {costAdapterQFilter});

    }

    /**
     * Current version counterpart of queryCostCfgHis: enabled, current records for the adapter and
     * sources, with no date check.
     */
    public static DynamicObject[] queryCostCfgCurrent(Long costAdapterId, Long[] sourceIds) {
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper("pcs_costcfg");
        QFilter costAdapterQFilter = new QFilter("costadapter.id", "=", costAdapterId);
        costAdapterQFilter.and(new QFilter("source", "in", sourceIds));
        costAdapterQFilter.and(new QFilter("iscurrentversion", "=", "1"));
        costAdapterQFilter.and(new QFilter("enable", "=", "1"));
        return costCfgHelper.query("id,boid,sourcetype,createorg", new QFilter[] {costAdapterQFilter});

    }

    /**
     * Enabled current-version department cost configurations of the given adapter with the
     * department source type.
     */
    public static DynamicObject[] getEnableCostDeptCfgByAdapterId(Long costAdapterId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costdeptcfg");
        QFilter filter = new QFilter("costadapter", "=", costAdapterId);
        filter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_DEPT));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("enable", "=", "1"));
        return serviceHelper.query("id,source.id,boid,sourcetype,createorg", new QFilter[] {filter});
    }

    /**
     * Returns only the source of every department configuration history version that is in effect
     * on the task end date, using the shared filter.
     */
    public static DynamicObject[] queryAdminOrgCostCfgHis(long costAdapterId, Date calTaskEndDate) {
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper("pcs_costdeptcfg");
        QFilter costAdapterQFilter = getCostDeptCfgHisFilter(costAdapterId, calTaskEndDate);

        return costCfgHelper.query("source", new QFilter[] {costAdapterQFilter});
    }

    /**
     * Shared filter for department configuration history: adapter, datastatus, date range
     * containing the end date (both ends inclusive), non-current version, enabled and department
     * source type.
     */
    private static QFilter getCostDeptCfgHisFilter(long costAdapterId, Date calTaskEndDate) {
        QFilter costAdapterQFilter = new QFilter("costadapter.id", "=", costAdapterId);
        costAdapterQFilter.and(new QFilter("datastatus", "in", new String[] {"2", "1", "0"}));
        costAdapterQFilter.and(new QFilter("bsed", "<=", calTaskEndDate));
        costAdapterQFilter.and(new QFilter("bsled", ">=", calTaskEndDate));
        costAdapterQFilter.and(new QFilter("iscurrentversion", "=", "0"));
        costAdapterQFilter.and(new QFilter("enable", "=", "1"));
        costAdapterQFilter.and(new QFilter("sourcetype.id", "=", SWCCostConstants.COST_TYPE_DEPT));
        return costAdapterQFilter;
    }

    /**
     * Same filter as queryAdminOrgCostCfgHis, further restricted to the given boid values,
     * returning source, sourcetype and createorg.
     */
    public static DynamicObject[] queryAdminOrgCostCfgHisByBoId(long costAdapterId, Date calTaskEndDate, List<Long> enableIdList) {
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper("pcs_costdeptcfg");
        QFilter costAdapterQFilter = getCostDeptCfgHisFilter(costAdapterId, calTaskEndDate);
        costAdapterQFilter.and(new QFilter("boid", "in", enableIdList));
        return costCfgHelper.query("source,sourcetype,createorg", new QFilter[] {costAdapterQFilter});
    }

    /**
     * Loads one set-up result by primary key with the fields needed to identify its item, file,
     * adapter, task and automatic constant.
     */
    public static DynamicObject queryCostSetUpObjBykId(Long costSetUpId) {
        SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return costSetupRstHelper.queryOne("id,salaryitem,salaryfile,costadapter,caltask,percentage,aotucostsetupconst",
            costSetUpId);
    }

    /**
     * Checks by primary key whether a pcs_costsetuprst record exists.
     */
    public static boolean isExistSetUp(Long costSetUpId) {
        SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return costSetupRstHelper.isExists(costSetUpId);
    }

    /**
     * Loads a set-up result with only its id and the cost structure of its adapter.
     */
    public static DynamicObject queryCostSetUpByPkId(Long costSetUpId) {
        SWCDataServiceHelper setUpRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter filter = new QFilter("id", "=", costSetUpId);
        return setUpRstHelper.queryOne("id,costadapter.coststru", new QFilter[] {filter});
    }

    /**
     * Returns the name part of an "id||name" value. For example "12||Finance" gives "Finance",
     * "12||null" gives "", and a value without "||" is returned whole. Only the first "||" splits,
     * so later ones stay in the name.
     */
    public static String getNameVal(String segmentVal) {
        if (SWCStringUtils.isEmpty(segmentVal)) {
            return "";
        }
        if (segmentVal.contains("||")) {
            String segmentValue = segmentVal.substring(segmentVal.indexOf("||") + 2);
            if ("null".equals(segmentValue)) {
                return "";
            } else {
                return segmentValue;
            }

        }
        return segmentVal;
    }

    /**
     * Returns the id part of an "id||name" value. For example "12||Finance" gives "12",
     * "null||Finance" gives "", and a value without "||" is returned whole.
     */
    public static String getIdVal(String segStoreValue) {
        if (SWCStringUtils.isEmpty(segStoreValue)) {
            return "";
        }
        if (segStoreValue.contains("||")) {
            String segmentValue = segStoreValue.substring(0, segStoreValue.indexOf("||"));
            if ("null".equals(segmentValue)) {
                return "";
            } else {
                return segmentValue;
            }
        }
        return segStoreValue;
    }

    /**
     * 构造并返回核算人员的列表表单
     *
     * @param parentPageId 父页面ID
     * @param calTaskId 薪酬核算任务ID
     * @return 核算人员的列表表单，任务不存在时返回null
     */
    public static ListShowParameter getCalTableListForm(String parentPageId, long calTaskId) {
        // 获取薪酬核算任务单的部分信息
        Map<String, String> taskInfo = getTaskInfo(calTaskId);
        if (taskInfo == null) {
            return null;
        }
        // 构造核算人员的列表表单
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsas_calpersonlist");
        showParameter.setBillFormId("hsas_calperson");
        // The list opens in a new main tab page, and all the task data it needs is passed as
        // custom parameters.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);
        showParameter.setCustomParam("org", taskInfo.get("orgId"));
        showParameter.setCustomParam("name", taskInfo.get("name"));
        showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
        showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
        showParameter.setCustomParam("calListViewVid", taskInfo.get("calListViewVid"));
        showParameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
        showParameter.setCustomParam("payrollgroupv", taskInfo.get("payrollgroupv"));
        showParameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
        showParameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
        showParameter.setCustomParam("payRollSceneVId", taskInfo.get("payRollSceneVId"));
        // Several parameter names differ from the map keys: calPeriodId comes from calPeriodVId,
        // which holds period.id, and calTimes comes from calCount.
        showParameter.setCustomParam("calPeriodId", taskInfo.get("calPeriodVId"));
        showParameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));
        showParameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));
        showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));
        showParameter.setCustomParam("orgName", taskInfo.get("orgName"));
        showParameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
        showParameter.setCustomParam("countryId", taskInfo.get("countryId"));
        showParameter.setCustomParam("isEdit", Boolean.FALSE);
        showParameter.setCustomParam("isSplitPage", Boolean.TRUE);
        showParameter.setCustomParam("isShowNotCover", Boolean.TRUE);
        showParameter.setCustomParam("notShowColumns", null);
        showParameter.setCustomParam("editColumns", null);
        showParameter.setCustomParam("isShowSalaryItem", Boolean.FALSE);
        // The page id is built from the parent page id and the task id, so it stays the same for a
        // given parent and task.
        showParameter.setPageId(parentPageId + "bill" + calTaskId);
        return showParameter;
    }

    /**
     * Reads one payroll task and flattens the fields the calculation person list needs into a
     * string map, or returns null when the task does not exist.
     */
    private static Map<String, String> getTaskInfo(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        Map<String, String> map = new HashMap<>(16);
        DynamicObject dy = helper.queryOne(
            "number,org.id,name,startdate,enddate,calcount,calrule.id,calrulev.id,org.name,taskstatus,country.id,payrollgroup.id,payrolldate,payrollgroupv.id,tasktype,payrollscenev.id,period.id,callistviewv.id",
            taskId);
        if (null == dy) {
            return null;
        }
        String orgStr = dy.getString("org.id");
        String name = dy.getString("name");
        String startDate = dy.getString("startdate");
        String endDate = dy.getString("enddate");
        String calCount = dy.getString("calcount");
        String calRuleId = dy.getString("calrule.id");
        String calRuleVId = dy.getString("calrulev.id");
        String orgName = dy.getString("org.name");
        String taskstatus = dy.getString("taskstatus");
        String calListViewVid = dy.getString("callistviewv.id");
        long countryId = dy.getLong("country.id");
        String calTaskType = dy.getString("tasktype");
        String payRollSceneId = dy.getString("payrollscenev.id");
        String calPeriodId = dy.getString("period.id");
        map.put("payrolltaskdatanumber", dy.getString("number"));
        map.put("orgId", orgStr);
        map.put("name", name);
        map.put("startdate", startDate);
        map.put("enddate", endDate);
        map.put("calCount", calCount);
        map.put("calRuleId", calRuleId);
        map.put("calRuleVId", calRuleVId);
        map.put("orgName", orgName);
        map.put("taskstatus", taskstatus);
        map.put("countryId", String.valueOf(countryId));
        map.put("payrollgroup", dy.getString("payrollgroup.id"));
        map.put("payrollgroupv", dy.getString("payrollgroupv.id"));
        map.put("payrolldate", dy.getString("payrolldate"));
        map.put("calTaskType", calTaskType);
        map.put("payRollSceneVId", payRollSceneId);
        map.put("calPeriodVId", calPeriodId);
        map.put("calListViewVid", calListViewVid);
        return map;
    }

    public static String getUserNameById(String userId) {
        // userId must be a numeric string; Long.valueOf throws otherwise. Returns null when no
        // user has that id.
        DynamicObject lockUser = getUserDyById(Long.valueOf(userId));
        if (null != lockUser) {
            return lockUser.getString("name");
        }
        return null;
    }

    /**
     * Loads a bos_user record by id with its name and number, or null when none matches.
     */
    public static DynamicObject getUserDyById(Long userId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_user");
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", userId)};
        return helper.queryOne("name,number", filters);
    }

    /**
     * Drops the time part by formatting the date as yyyy-MM-dd and parsing that string back. If
     * parsing fails the error is logged and null is returned, so callers must handle null.
     */
    public static Date convertDate(Date calTaskEndDate) {
        String format = SWCDateTimeUtils.format(calTaskEndDate, "yyyy-MM-dd");
        Date date = null;
        try {
            date = SWCDateTimeUtils.parseDate(format);
        } catch (ParseException e) {
            logger.error("CostSetUpHelper convertDate error:", e.getMessage());
        }
        return date;
    }

    /**
     * Returns the salary file ids of the task's calculation persons, limited to the given ids when
     * the list is not empty and always limited by the current user's salary file data rule.
     */
    public static List<Long> getFileIdsByTask(Long taskId, List<Long> fileIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", taskId);
        // A null or empty list means no id restriction, not an empty result.
        if (fileIds != null && fileIds.size() != 0) {
            filter.and(new QFilter("salaryfile.id", "in", fileIds));
        }
        // Applied after the id condition; both conditions must hold.
        addCostAllocationSalaryFileFilter(filter);
        DynamicObjectCollection datas = helper.queryOriginalCollection("salaryfile.id", new QFilter[] {filter});
        return datas.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toList());
    }

    /**
     * Narrows the calculation person filter in place to the salary files the current user may see
     * under the data rule of pcs_costsetuprst's salaryfile property. When the rule service returns
     * null, no restriction is added.
     */
    private static void addCostAllocationSalaryFileFilter(QFilter calPersonFilter) {
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
            "pcs_costsetuprst", "salaryfile", "47150e89000000ac");
        if (salaryFileFilter != null) {
            logger.info("addCostAllocationSalaryFileFilterForm...{0}", salaryFileFilter.toString());
            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
            hisCurrFilter.and("status", "=", "C");
            // At most 500000 permitted files are read, and their ids become an in condition on the
            // calling filter.
            DynamicObject[] fileDyArr = fileHelper.query("id", new QFilter[] {salaryFileFilter}, null, 500000);
            if (ArrayUtils.isEmpty(fileDyArr)) {
                // No permitted file: the always-false condition makes the calling query return
                // nothing instead of everything.
                calPersonFilter.and(QFilter.of("1 = 2", new Object[0]));
            } else {
                List<Long> fileIds =
                        Arrays.stream(fileDyArr).map(fileDy -> fileDy.getLong("id")).collect(Collectors.toList());
                calPersonFilter.and("salaryfile", "in", fileIds);
            }
        }
    }
}
