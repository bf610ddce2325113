/*
 * Checks a batch of payroll calculation tasks before cost allocation details are generated, then
 * starts that generation and shows its progress. validateCostAllotDetails runs the checks in a
 * fixed order. Each step looks at the tasks that batchResult.successTaskMap() yields at that
 * moment, flags each failing task on its own CostAllotValidateResult, and adds one combined
 * message naming every failing task. validateAdapter stores the cost adapter object on each
 * result, and validateExistRate and validateIsLatest read it back later, so the adapter step must
 * stay ahead of them. dealCostAllotDeatail reads the task ids from the page cache, saves one
 * record per task, seeds progress in the app cache, calls the remote generation service, and then
 * opens a modal progress form.
 */
package kd.swc.pcs.business.costallot.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.util.MultiLangHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.service.PCSAllotExrateService;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateBatchResult;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateResult;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;

/**
 * Has no instance state besides the static logger, so a new instance can be created for each call;
 * the static helpers can be used without one.
 */
public class AllotDetailHelper {

    private static final Log LOGGER = LogFactory.getLog(AllotDetailHelper.class);

    /**
     * Runs the checks as a chain, and the order matters. The certificate check is tested with
     * batchResult.isFlag(), while every later step is tested with isAnyFlag(). The chain returns
     * after the first step that leaves any flag set, so a later check never sees tasks an earlier
     * check has rejected and the caller gets only one group of messages.
     */
    public void validateCostAllotDetails(CostAllotValidateBatchResult batchResult) {
        validateCert(batchResult);
        if (batchResult.isFlag()) {
            return;
        }

        validateCalculating(batchResult);
        if (batchResult.isAnyFlag()) {
            return;
        }

        validateCalTaskStatus(batchResult);
        if (batchResult.isAnyFlag()) {
            return;
        }

        validateAdapter(batchResult);
        if (batchResult.isAnyFlag()) {
            return;
        }

        validateSalaryItemIsAllot(batchResult);
        if (batchResult.isAnyFlag()) {
            return;
        }

        validateStructExists(batchResult);
        if (batchResult.isAnyFlag()) {
            return;
        }

        validateExistRate(batchResult);
        if (batchResult.isAnyFlag()) {
            return;
        }

        validateCalTaskCostSetup(batchResult);
        if (batchResult.isAnyFlag()) {
            return;
        }

        validateIsLatest(batchResult);
        if (batchResult.isAnyFlag()) {
            return;
        }

        // 成功状态，重置allotMap
        Map<Long, CostAllotValidateResult> resultMap = batchResult.getResultMap();
        // Reached only when no step set a flag. Every result that is still unflagged gets a fresh,
        // empty allotMap with capacity 1. A flagged result keeps its current map.
        for (Map.Entry<Long, CostAllotValidateResult> entry : resultMap.entrySet()) {
            if (!entry.getValue().isFlag()) {
                entry.getValue().setAllotMap(new HashMap<>(1));
            }
        }
    }

    /**
     * Looks up a certificate group id for the business object "pcs_allotdetail". An empty id fails
     * the whole batch through allFail(null, null), which the caller then detects with isFlag().
     */
    private void validateCert(CostAllotValidateBatchResult batchResult) {
        String groupIdByBizObjID = HRCertCommonHelper.getGroupIdByBizObjID("1ANC8T4UC434", "pcs_allotdetail");
        if (SWCStringUtils.isEmpty(groupIdByBizObjID)) {
            batchResult.allFail(null, null);
        }
    }

    /**
     * Fetches the cost allocation object of each task in one query keyed by task id. Tasks whose
     * costtaskstatus is "2" are flagged, and the message reports them as still being calculated.
     * Tasks that have no object are left alone.
     */
    private void validateCalculating(CostAllotValidateBatchResult batchResult) {
        Map<Long, DynamicObject> taskMap = batchResult.successTaskMap();

        Map<Long, DynamicObject> costAllotObjs = CostAllotHelper.queryCostAllotByCalTaskIds(taskMap.keySet());
        if (!CollectionUtils.isEmpty(costAllotObjs)) {
            String split = MultiLangHelper.getMultiLangSlightDelimiter();
            StringBuilder calTaskName = new StringBuilder();
            for (Map.Entry<Long, DynamicObject> entry : costAllotObjs.entrySet()) {
                if ("2".equals(entry.getValue().getString("costtaskstatus"))) {
                    Long taskId = entry.getKey();
                    // Looks the name up in taskMap by the key the query returned, so it relies on
                    // the query returning only ids from taskMap.keySet().
                    calTaskName.append(taskMap.get(taskId).getString("name")).append(split);
                    CostAllotValidateResult result = batchResult.resultOf(taskId);
                    result.setFlag(true);
                }
            }
            if (calTaskName.length() > 0) {
                // Removes the trailing delimiter. For example, with split "," and names A and B,
                // the builder holds "A,B," and deleting the last split.length() characters leaves
                // "A,B". Every check in this class trims its name list the same way.
                calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
                batchResult.computeMessagesIfAbsent()
                        .add(ResManager.loadKDString("核算任务 {0}：正在计算中，无法生成分摊明细。", "AllotDetailHelper_52", "swc-pcs-business",
                                new Object[] {calTaskName}));
            }
        }
    }

    /**
     * 核算任务单据状态
     */
    private void validateCalTaskStatus(CostAllotValidateBatchResult batchResult) {
        // Flags every task whose taskstatus fails checkCalTaskStatus and collects its name for one
        // combined "not audited" message.
        StringBuilder calTaskName = new StringBuilder();
        String split = MultiLangHelper.getMultiLangSlightDelimiter();

        Map<Long, DynamicObject> taskMap = batchResult.successTaskMap();
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            DynamicObject calTaskInfo = entry.getValue();
            if (!checkCalTaskStatus(calTaskInfo.getString("taskstatus"))) {
                calTaskName.append(entry.getValue().getString("name")).append(split);
                CostAllotValidateResult result = batchResult.resultOf(entry.getKey());
                result.setFlag(true);
            }
        }
        if (calTaskName.length() > 0) {
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            batchResult.computeMessagesIfAbsent()
                    .add(ResManager.loadKDString("核算任务 {0}：未审核，无法生成分摊明细。", "AllotDetailHelper_38", "swc-pcs-business",
                            new Object[] {calTaskName}));
        }
    }

    /**
     * 核算状态校验
     */
    private boolean checkCalTaskStatus(String payRollTaskStatus) {
        // Accepts only four state codes: AUDIT, APPROVALEDING, APPROVALED and APPROVALED_NOT_PASS.
        // Any other status, including an approval that did not pass being excluded, is not
        // possible here because that one is in the list; every status outside these four returns
        // false.
        return SWCStringUtils.equals(CalPayrollTaskStateEnum.AUDIT.getCode(), payRollTaskStatus)
                || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALEDING.getCode(), payRollTaskStatus)
                || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALED.getCode(), payRollTaskStatus)
                || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALED_NOT_PASS.getCode(), payRollTaskStatus);
    }

    /**
     * 获取所有的适配器
     */
    private void validateAdapter(CostAllotValidateBatchResult batchResult) {
        // Resolves one cost adapter object per task with a single query over the whole task map.
        // Tasks without an adapter are flagged because no cost dimension scheme exists for their
        // payroll group.
        Map<Long, DynamicObject> taskMap = batchResult.successTaskMap();
        Map<Long, DynamicObject> costAdapterObjs = CostAllotHelper.queryCostAdapterIdByCalTaskIds(taskMap);

        StringBuilder calTaskName = new StringBuilder();
        String split = MultiLangHelper.getMultiLangSlightDelimiter();

        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            DynamicObject costAdapter = costAdapterObjs.get(entry.getKey());
            CostAllotValidateResult taskResult = batchResult.resultOf(entry.getKey());
            if (costAdapter == null) {
                calTaskName.append(entry.getValue().getString("name")).append(split);
                taskResult.setFlag(true);
                continue;
            }
            // Stores the adapter on the task's result. validateExistRate later reads its currency
            // from this object and validateIsLatest reads its id, so both depend on this step
            // having passed.
            taskResult.setDynamicObject(costAdapter);
        }
        if (calTaskName.length() > 0) {
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            batchResult.computeMessagesIfAbsent()
                    .add(ResManager.loadKDString("核算任务 {0}：无法生成分摊明细，因为所属薪资核算组没有对应的人力成本维度方案。",
                            "AllotDetailHelper_31", "swc-pcs-business", new Object[] {calTaskName}));
        }
    }

    /**
     * 获取所有设置成可分摊的薪酬项目
     */
    private void validateSalaryItemIsAllot(CostAllotValidateBatchResult batchResult) {
        // Gets, for every task, the map of salary items set up for cost allocation. A task is
        // flagged when CollectionUtils.isEmpty reports its map, looked up by task id, as empty,
        // meaning its calculation rules have no item that takes part in allocation.
        Map<Long, DynamicObject> taskMap = batchResult.successTaskMap();
        Map<Long, Map<Long, DynamicObject>> salaryItemIdListByCalTaskId =
                CostAllotHelper.getSalaryItemIdListByCalTasks(taskMap);
        StringBuilder calTaskName = new StringBuilder();
        String split = MultiLangHelper.getMultiLangSlightDelimiter();
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            Map<Long, DynamicObject> itemMap = salaryItemIdListByCalTaskId.get(entry.getKey());
            if (CollectionUtils.isEmpty(itemMap)) {
                calTaskName.append(entry.getValue().getString("name")).append(split);
                CostAllotValidateResult taskRes = batchResult.resultOf(entry.getKey());
                taskRes.setFlag(true);
            }
        }

        if (calTaskName.length() > 0) {
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            batchResult.computeMessagesIfAbsent()
                    .add(ResManager.loadKDString("核算任务 {0}：无法生成分摊明细，因为计算规则中无参与成本分摊的薪酬项目。",
                            "AllotDetailHelper_35", "swc-pcs-business", new Object[] {calTaskName}));
        }
    }

    /**
     * 校验是否存在生效的分摊结构
     */
    private void validateStructExists(CostAllotValidateBatchResult batchResult) {
        // Queries the cost allocation object of each task. A task passes only if it has an object
        // and that object's costtaskstatus equals "1". A missing object and any other status lead
        // to the same message.
        Map<Long, DynamicObject> taskMap = batchResult.successTaskMap();

        Map<Long, DynamicObject> costAllocationObjs =
                CostAllocationHelper.queryCostAllocationByCalTaskIds(taskMap.keySet());
        String split = MultiLangHelper.getMultiLangSlightDelimiter();
        StringBuilder calTaskName = new StringBuilder();
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            // 以前的任务 没有对应的 有效的分摊结构则为结构不存在
            DynamicObject costAllocationObj = costAllocationObjs.get(entry.getKey());
            if (costAllocationObj == null || !SWCStringUtils.equals("1", costAllocationObj.getString("costtaskstatus"))) {
                calTaskName.append(entry.getValue().getString("name")).append(split);
                CostAllotValidateResult result = batchResult.resultOf(entry.getKey());
                result.setFlag(true);
            }
        }
        if (calTaskName.length() > 0) {
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            batchResult.computeMessagesIfAbsent()
                    .add(ResManager.loadKDString("核算任务 {0}：无法生成分摊明细，因为没有生成分摊结构。",
                            "AllotDetailHelper_53", "swc-pcs-business", new Object[] {calTaskName}));
        }
    }

    /**
     * 校验成本设置是否变更，判断分摊结构的数据状态（是否是最新的）
     */
    private void validateIsLatest(CostAllotValidateBatchResult batchResult) {
        // Runs the single-task validateIsLatest for each remaining task. When a task is flagged,
        // its own message is cleared and only its name is kept, so the batch gets one combined
        // "cost settings changed" message rather than one message per task.
        Map<Long, DynamicObject> taskMap = batchResult.successTaskMap();
        StringBuilder calTaskName = new StringBuilder();
        String split = MultiLangHelper.getMultiLangSlightDelimiter();
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            Long taskId = entry.getKey();
            CostAllotValidateResult taskRes = batchResult.resultOf(taskId);
            validateIsLatest(taskId, taskRes);
            if (taskRes.isFlag()) {
                calTaskName.append(entry.getValue().getString("name")).append(split);
                taskRes.setMessage(null);
            }
        }

        if (calTaskName.length() > 0) {
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            batchResult.computeMessagesIfAbsent()
                    .add(ResManager.loadKDString("核算任务 {0}：成本设置已变更，请重新生成成本分摊结构。",
                            "AllotDetailHelper_36", "swc-pcs-business", new Object[] {calTaskName}));
        }
    }

    /**
     * 校验汇率表中是否存在本位币对外币的汇率
     */
    private void validateExistRate(CostAllotValidateBatchResult batchResult) {
        // Unlike the other steps, adds one message per failing task. The template puts the task
        // name in {0} and the task's own exchange-rate message in {1}. The per-task message is
        // then cleared and the code set to "2". Each task triggers its own query through
        // getCalTaskInfo.
        Map<Long, DynamicObject> taskMap = batchResult.successTaskMap();
        String format = ResManager.loadKDString("核算任务 {0}：{1}", "AllotDetailHelper_51", "swc-pcs-business",
                new Object[0]);
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            CostAllotValidateResult result = batchResult.resultOf(entry.getKey());
            validateExistRate(entry.getKey(), result);
            if (result.isFlag()) {
                batchResult.computeMessagesIfAbsent()
                        .add(MessageFormat.format(format, entry.getValue().getString("name"), result.getMessage()));
                result.setMessage(null);
                result.setCode("2");
            }
        }
    }

    /**
     * Requires an exchange rate in both directions, read from the payroll group version's rate
     * table on the task's exratedate. For example, with calculation currency A and adapter
     * currency B, it looks up A to B and then B to A. Either lookup returning null sets the flag.
     * The date is formatted only for the message text.
     */
    private CostAllotValidateResult validateExistRate(DynamicObject calTaskInfo,
            CostAllotValidateResult costAllotValidateResult) {
        DynamicObject dynamicObject = costAllotValidateResult.getDynamicObject();
        // Reads the currency id as a string and parses it with Long.valueOf below, so the adapter
        // stored by validateAdapter must carry a currency.
        String currencyId = dynamicObject.getString("currency.id");
        String currencyName = dynamicObject.getString("currency.name");
        long exrateTableId = calTaskInfo.getLong("payrollgroupv.exratetable.id");
        String exrateTableName = calTaskInfo.getString("payrollgroupv.exratetable.name");
        long calCurrencyId = calTaskInfo.getLong("payrollgroupv.currency.id");
        String calCurrencyName = calTaskInfo.getString("payrollgroupv.currency.name");
        Date exrateDate = calTaskInfo.getDate("exratedate");
        String exrateDateStr = HRInteDateTimeUtil.formatDate("hsas_calpayrolltask", "exratedate", exrateDate);
        PCSAllotExrateService allotExrateService = new PCSAllotExrateService();
        // 本位币对外币的汇率
        ExchangeRateInfo calCurrency2CostCurrencyRate =
                allotExrateService.getExrate(calCurrencyId, Long.valueOf(currencyId), exrateDate, exrateTableId);
        if (calCurrency2CostCurrencyRate == null) {
            String message = ResManager.loadKDString("在“{0}”汇率表中，未找到日期为{1}“{2}”兑“{3}”的汇率。", "AllotDetailHelper_3",
                    "swc-pcs-business", new Object[] {exrateTableName, exrateDateStr, calCurrencyName, currencyName});
            costAllotValidateResult.setFlag(true);
            costAllotValidateResult.setMessage(message);
        }
        // 外币对本位币的汇率
        ExchangeRateInfo costCurrency2CalCurrencyRate =
                allotExrateService.getExrate(Long.valueOf(currencyId), calCurrencyId, exrateDate, exrateTableId);
        // When both directions are missing, this message replaces the first one, so only the B to
        // A message is left on the result.
        if (costCurrency2CalCurrencyRate == null) {
            String message = ResManager.loadKDString("在“{0}”汇率表中，未找到日期为{1}“{2}”兑“{3}”的汇率。", "AllotDetailHelper_3",
                    "swc-pcs-business", new Object[] {exrateTableName, exrateDateStr, currencyName, calCurrencyName});
            costAllotValidateResult.setFlag(true);
            costAllotValidateResult.setMessage(message);
        }
        return costAllotValidateResult;
    }

    /**
     * Performs two counts on hsas_calperson for the task. The first applies only the caller's
     * salary-file data permission, and zero rows gives the no-permission message and returns at
     * once. The second adds allotstatus != "B" to the same filter, so it also keeps the task and
     * permission conditions. Zero rows there gives one of two messages depending on multi, the
     * wording for several tasks or for one selected task.
     */
    public static void validateCalPersonStatus(Long calTaskId, CostAllotValidateResult costAllotValidateResult,
            boolean multi) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);
        addAllotDetailSalaryFileFilter(calPersonFilter);
        int permCount = helper.count(new QFilter[] {calPersonFilter});
        if (permCount == 0) {
            costAllotValidateResult.setFlag(true);
            costAllotValidateResult.setMessage(ResManager.loadKDString("没有所选核算任务下薪资档案的权限，无法生成分摊明细。",
                    "AllotDetailHelper_40", "swc-pcs-business", new Object[] {}));
            return;
        }
        calPersonFilter.and(new QFilter("allotstatus", "!=", "B"));
        int count = helper.count(new QFilter[] {calPersonFilter});
        if (count == 0) {
            costAllotValidateResult.setFlag(true);
            if (multi) {
                costAllotValidateResult.setMessage(ResManager.loadKDString(
                        "无法生成分摊明细，因为没有已审核且分摊状态不为已生成的核算记录。", "AllotDetailHelper_42", "swc-pcs-business", new Object[] {}));
            } else {
                costAllotValidateResult.setMessage(ResManager.loadKDString(
                        "无法生成分摊明细，因为所选核算任务下没有已审核且分摊状态不为已生成的核算记录。", "AllotDetailHelper_41", "swc-pcs-business",
                        new Object[] {}));
            }
        }
    }

    /**
     * Narrows calPersonFilter to the salary files the current user may see under the data rule for
     * the salaryfile property of pcs_allotdetail. A null rule leaves the filter unchanged, so no
     * permission limit is added.
     */
    private static void addAllotDetailSalaryFileFilter(QFilter calPersonFilter) {
        // 当前操作人用户id
        long currUserId = RequestContext.get().getCurrUserId();
        // 根据方式属性获取数据权限过滤条件
        QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
                "pcs_allotdetail", "salaryfile", "47150e89000000ac");
        if (salaryFileFilter != null) {
            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
            hisCurrFilter.and("status", "=", "C");
            // Fetches at most 500000 file ids matching the rule, so files beyond that cap never
            // reach the in-list below.
            DynamicObject[] fileDyArr = fileHelper.query("id", new QFilter[] {salaryFileFilter}, null, 500000);
            if (ArrayUtils.isEmpty(fileDyArr)) {
                // The always-false condition "1 = 2" makes the filter match nothing when the user
                // may see no salary file.
                calPersonFilter.and(QFilter.of("1 = 2", new Object[0]));
            } else {

                List<Long> fileIds =
                        Arrays.stream(fileDyArr).map(fileDy -> fileDy.getLong("id")).collect(Collectors.toList());
                calPersonFilter.and("salaryfile", "in", fileIds);
            }
        }
    }

    /**
     * Starts generation for one or more tasks. It prefers the JSON id list under "caltaskids" and
     * falls back to the single "caltaskid". When both are empty it returns before any record,
     * cache entry or form is created.
     */
    public void dealCostAllotDeatail(IFormView view, String className, String strategy, String salaryFile) {
        LOGGER.info("costallotconfirmCallBack begin 2-1");

        IPageCache pageCache = view.getPageCache();
        String calTaskIds = pageCache.get("caltaskids");
        List<Long> calTaskIdsLong;
        if (!StringUtils.isEmpty(calTaskIds)) {
            List<?> calTaskIdList = SerializationUtils.fromJsonStringToList(calTaskIds, Long.class);
            calTaskIdsLong = Lists.newArrayListWithExpectedSize(calTaskIdList.size());
            calTaskIdList.forEach(ele -> calTaskIdsLong.add(ObjectConverter.convert(ele, Long.class, false)));
        } else {
            String calTaskId = pageCache.get("caltaskid");
            if (StringUtils.isEmpty(calTaskId)) {
                return;
            }
            calTaskIdsLong = Lists.newArrayList(ObjectConverter.convert(calTaskId, Long.class, true));
        }

        List<Long> salaryFileList = new ArrayList<>(10);
        if (SWCStringUtils.isNotEmpty(salaryFile)) {
            // Expects the list formatted as List.toString would produce it. For example, "[101,
            // 102]" becomes "101, 102" once the brackets are removed, then splits on ", " into 101
            // and 102.
            String[] salaryFileListArr = salaryFile.substring(1, salaryFile.length() - 1).split(", ");
            salaryFileList = Arrays.stream(salaryFileListArr).map(Long::valueOf).collect(Collectors.toList());
        }

        Map<Long, Long> taskOfRecordId = Maps.newHashMapWithExpectedSize(calTaskIdsLong.size());
        // Processes the tasks one at a time. Each task gets its own calculation-person query, its
        // own record sized by that query's row count, its own progress entry and its own remote
        // call, in that order, so the record id and progress exist before the service starts.
        for (Long calTaskId : calTaskIdsLong) {
            DynamicObject[] calPersonArr =
                    queryCalPersonIdsByCalTaskId(Collections.singletonList(calTaskId), salaryFileList, strategy);
            List<Long> calPersonIdList =
                    Arrays.stream(calPersonArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            int costFileNumber = calPersonIdList.size();
            LOGGER.info("costallotconfirmCallBack begin 2-2 size{}", costFileNumber);

            String calTaskIdStr = calTaskId + "";
            long costAllotDetailRecordId = CostAllocationHelper.saveCostRecordInfo(costFileNumber, calTaskIdStr, "1");
            // Keyed by the new record id with the task id as value. The progress form receives
            // both sides of this map.
            taskOfRecordId.put(costAllotDetailRecordId, calTaskId);
            // 初始化进度条信息
            setCostAllotDetailProgressInfo(calTaskIdStr, costFileNumber);

            // Passes the task id, the record id just saved, the selected calculation-person ids,
            // the strategy, the salary-file filter and an empty string to generateAllotDetail in
            // the hscs service.
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSCostAllotDetailService", "generateAllotDetail",
                    new Object[] {calTaskId, costAllotDetailRecordId, calPersonIdList, strategy, salaryFileList, ""});
        }

        // 分摊明细进度条
        openCostAllotDetailProgress(view, className, taskOfRecordId);
        // 暂停1秒 refresh 刷新表格数据
        try {
            // Waits one second before refreshing the parent view. If interrupted, it restores the
            // thread's interrupt flag and skips the refresh.
            Thread.sleep(1000);
            view.invokeOperation("refresh");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds the calculation-person filter. It uses "=" for a single task and "in" otherwise. It
     * restricts to the given salary files only when the list is non-empty, and excludes
     * allotstatus "B" only when strategy is "3". The user's salary-file permission is always
     * applied last.
     */
    public static DynamicObject[] queryCalPersonIdsByCalTaskId(Collection<Long> calTaskIds, List<Long> salaryFileList,
            String strategy) {
        QFilter calPersonFilter;
        if (calTaskIds.size() == 1) {
            calPersonFilter = new QFilter("caltask", "=", calTaskIds.iterator().next());
        } else {
            calPersonFilter = new QFilter("caltask", "in", calTaskIds);
        }
        if (!CollectionUtils.isEmpty(salaryFileList)) {
            calPersonFilter.and(new QFilter("salaryfile.id", "in", salaryFileList));
        }
        if (SWCStringUtils.equals("3", strategy)) {
            calPersonFilter.and(new QFilter("allotstatus", "!=", "B"));
        }

        addAllotDetailSalaryFileFilter(calPersonFilter);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        return calPersonHelper.query("id,caltask.id,salaryfile.id", new QFilter[] {calPersonFilter});
    }

    /**
     * Opens pcs_costallotdetailprog as a modal form. The task ids and record ids are both
     * serialized from the same unmodified HashMap, whose values() and keySet() iterate in the same
     * order, so position i in each list belongs to the same record. The close callback returns to
     * className under the form id as action id.
     */
    private void openCostAllotDetailProgress(IFormView view, String className, Map<Long, Long> taskOfRecordId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pcs_costallotdetailprog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("parentPageId", view.getPageId());
        showParameter.setCustomParam("caltaskids", SerializationUtils.toJsonString(taskOfRecordId.values()));
        showParameter.setCustomParam("costallocationrecordids",
                SerializationUtils.toJsonString(taskOfRecordId.keySet()));
        showParameter.setCustomParam("taskOfRecordId", taskOfRecordId);

        CloseCallBack closeCallBack = new CloseCallBack(className, "pcs_costallotdetailprog");
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * Seeds the progress entry the generation reads, keyed "cache_costallotdetail_key_" plus the
     * task id. It sets the total to the number of calculation persons, the start time to now and
     * the status to 0.
     */
    private void setCostAllotDetailProgressInfo(String calTaskId, int costFileNumber) {
        // 创建进度条对象
        CostAllocationProgressInfo progress = new CostAllocationProgressInfo();
        // 将进度条的总长度设置为核算人员数量
        progress.setTotal(costFileNumber);

        // 设置开始时间
        progress.setStartDate(new Date());

        // 设置状态为未执行
        progress.setStatus(0);

        String key = String.format(Locale.ROOT, "cache_costallotdetail_key_%s", calTaskId);
        // 将进度条放入缓存
        SWCAppCache.get("pcs").put(key, progress);
        // Clears any termination marker stored for this task before the new generation starts.
        AppCache.get("pcs").remove(String.format(Locale.ROOT, "isdetailtermination_%s", calTaskId));
    }

    /**
     * Loads only payrollgroupv and exratedate of the task, which are the fields the rate check
     * reads, and then delegates to it.
     */
    private CostAllotValidateResult validateExistRate(Long calTaskId,
            CostAllotValidateResult costAllotValidateResult) {
        return validateExistRate(getCalTaskInfo(calTaskId, "payrollgroupv,exratedate"), costAllotValidateResult);
    }

    /**
     * 校验核算任务的成本分摊结构是否存在且生效
     */
    private void validateCalTaskCostSetup(CostAllotValidateBatchResult batchResult) {
        // Gets, for every task, the set of status strings of its cost setup. A missing set and a
        // set containing "0" are separate failures. Both set code "2" and each has its own name
        // list and message.
        Map<Long, DynamicObject> taskMap = batchResult.successTaskMap();
        Map<Long, Set<String>> statusOfTask = CostAllotHelper.countCostSetUpEnable(taskMap, batchResult);

        StringBuilder noStructTaskName = new StringBuilder();
        StringBuilder invalidStructTaskName = new StringBuilder();
        String split = MultiLangHelper.getMultiLangSlightDelimiter();

        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            Set<String> enableSet = statusOfTask.get(entry.getKey());
            CostAllotValidateResult taskRes = batchResult.resultOf(entry.getKey());

            if (enableSet == null) {
                taskRes.setFlag(true);
                taskRes.setCode("2");
                noStructTaskName.append(entry.getValue().getString("name")).append(split);
                continue;

            }
            if (enableSet.contains("0")) {
                taskRes.setFlag(true);
                taskRes.setCode("2");
                invalidStructTaskName.append(entry.getValue().getString("name")).append(split);
            }
        }

        if (noStructTaskName.length() > 0) {
            noStructTaskName.delete(noStructTaskName.length() - split.length(), noStructTaskName.length());
            batchResult.computeMessagesIfAbsent()
                    .add(ResManager.loadKDString("核算任务 {0}：无对应的成本分摊结构，请生成成本分摊结构后重试。",
                            "AllotDetailHelper_37", "swc-pcs-business", new Object[] {noStructTaskName}));
        }
        if (invalidStructTaskName.length() > 0) {
            invalidStructTaskName.delete(invalidStructTaskName.length() - split.length(), invalidStructTaskName.length());
            batchResult.computeMessagesIfAbsent()
                    .add(ResManager.loadKDString("核算任务 {0}：对应的成本分摊结构任务存在无效成本分摊结构，请修改后重试。",
                            "AllotDetailHelper_34", "swc-pcs-business", new Object[] {invalidStructTaskName}));
        }
    }

    /**
     * Compares the adapter's cost configuration modification time against the last modification
     * date of the task's cost allocation. A later change fails the task with code "1", but only
     * when no allocation detail has been created for the task yet.
     */
    private CostAllotValidateResult validateIsLatest(Long calTaskId, CostAllotValidateResult costAllotValidateResult) {
        Date costAllocationModifyDate = CostAllotHelper.queryCostAllocationModifyDate(calTaskId);
        Long costAdapterId = costAllotValidateResult.getDynamicObject().getLong("id");
        boolean isLaterThanCostAllocationModifyDate =
                CostAllotHelper.costCfgModifyTimeIsLaterThanCostAllocationModifyDateByBuCtrl(costAdapterId, calTaskId,
                        costAllocationModifyDate);

        // 如果是被更新过，且已经没有已生成分摊明细的分摊结构时。需要重新生成。
        if (isLaterThanCostAllocationModifyDate) {
            if (!CostAllotHelper.existCreatedAllotDetailByTaskId(calTaskId)) {
                costAllotValidateResult.setFlag(true);
                costAllotValidateResult.setMessage(ResManager.loadKDString("成本设置已变更，请重新生成成本分摊结构。",
                        "AllotDetailHelper_6", "swc-pcs-business", new Object[] {}));
                costAllotValidateResult.setCode("1");
            }
        }

        return costAllotValidateResult;
    }

    /**
     * Reads one hsas_calpayrolltask row by id, loading only the comma-separated properties the
     * caller asks for.
     */
    protected DynamicObject getCalTaskInfo(long taskId, String selectProperties) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOne(selectProperties, taskId);
    }

    /**
     * Returns the salary file id of every pcs_allotdetail row for the task. It keeps one entry per
     * row, including duplicates, and returns an empty list when no row exists.
     */
    public static List<Long> getExistSalaryFileNumber(long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");

        QFilter taskQFilter = new QFilter("caltask.id", "=", calTaskId);
        DynamicObject[] queryResult = helper.query("salaryfile.id", new QFilter[] {taskQFilter});
        List<Long> salaryFileList = new ArrayList<>(queryResult.length);
        for (DynamicObject dynamicObject : queryResult) {
            long salaryFileId = dynamicObject.getLong("salaryfile.id");
            salaryFileList.add(salaryFileId);
        }
        return salaryFileList;
    }
}
