/*
 * One-off upgrade task that sets the hrorg field on cost allocation records and allot tasks, along
 * with the matching org column of their detail tables. The org is the one behind the payroll group
 * version of each record's calc task. Each pass keeps a progress row in hsas_upgraderecord, keyed
 * by entity number: issuccess marks a finished pass and lastdataid holds the highest id already
 * written. A rerun therefore skips finished passes and resumes after the last saved id. Rows go in
 * ascending id order, each in its own new transaction with its progress update, and after both
 * passes the task disables its own job and schedule.
 */
package kd.swc.pcs.business.upgrade;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * @Desc: pcs_costallocation（归集数据），pcs_allottask（分摊任务） 台账hrorg更新（升级任务）
 */
public class CostAllocationOrgUpdateTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CostAllocationOrgUpdateTask.class);

    /**
     * Shared by both passes and by saveUpgradeRecord for reading and writing the progress rows.
     */
    private final SWCDataServiceHelper upgradeHelper;

    public CostAllocationOrgUpdateTask() {
        this.upgradeHelper = new SWCDataServiceHelper("hsas_upgraderecord");
    }

    /**
     * 定时任务的具体执行方法
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Long startTime = System.currentTimeMillis();
        logger.info("... CostDataSyncTask start execution!");

        // 归集数据(pcs_costallocation)升级处理
        this.costAllocationUpgrade();
        logger.info("costAllocation upgrade finish!");

        // 分摊任务(pcs_allottask)升级处理
        this.allotTaskUpgrade();
        logger.info("allotTask upgrade finish!");

        // 禁用定时任务
        this.disableTask();

        logger.info("... CostDataSyncTask execute finish, total time spen:{}",
                System.currentTimeMillis() - startTime);
    }

    /**
     * 归集数据数据更新
     */
    private void costAllocationUpgrade() {
        String upgradeNumber = "pcs_costallocation";
        QFilter filter = new QFilter("number", "=", upgradeNumber);

        // 查询最后更新数据ID
        DynamicObject upgradeRecord = upgradeHelper
                .queryOne("id, number, issuccess, lastdataid, upgradetime", new QFilter[] {filter});
        // A pass already marked finished returns at once, leaving its data untouched on later
        // runs.
        if(!SWCObjectUtils.isEmpty(upgradeRecord) && upgradeRecord.getBoolean("issuccess")){
            logger.info("CostData had been upgrade! Upgrade number: {}", upgradeNumber);
            return;
        }

        // On the first run no progress row exists yet; it is created with lastdataid 0 and read
        // back, so later saves update that stored row.
        if (SWCObjectUtils.isEmpty(upgradeRecord)) {
            // 生成空的更新记录
            upgradeRecord = upgradeHelper.generateEmptyDynamicObject();
            upgradeRecord.set("number", upgradeNumber);
            upgradeRecord.set("lastdataid", 0L);
            upgradeHelper.saveOne(upgradeRecord);

            // 查询刚生成的更新记录
            upgradeRecord = upgradeHelper
                    .queryOne("id, number, issuccess, lastdataid, upgradetime", new QFilter[] {filter});
        }

        // Resume point: only rows with a larger id are processed, so lastdataid 120 restarts at
        // the first id above 120.
        Long lastDataId = SWCObjectUtils.isEmpty(upgradeRecord) ? 0L : upgradeRecord.getLong("lastdataid");

        // 查询需要更新的数据，按ID升序
        SWCDataServiceHelper helper = new SWCDataServiceHelper(upgradeNumber);
        QFilter idFilter = new QFilter("id", ">", lastDataId);
        DynamicObjectCollection costAllocationCol = helper
                .queryOriginalCollection("id,hrorg,caltask", idFilter.toArray(), "id asc");
        // Maps each allocation id to its calc task id, read from the raw collection where caltask
        // is the plain id.
        Map<Long, Long> costAllocationIdCalTaskMap = new HashMap<>(16);
        for (DynamicObject cost : costAllocationCol) {
            costAllocationIdCalTaskMap.put(cost.getLong("id"), cost.getLong("caltask"));
        }

        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter calTaskIdFilter = new QFilter("id", "in", costAllocationIdCalTaskMap.values());
        // Loads the payroll group version of every referenced calc task, giving calc task id ->
        // payroll group version id.
        DynamicObject[] calTasks = calTaskHelper.query("payrollgroupv", calTaskIdFilter.toArray());

        Map<Long, Long> calTaskPayrollGroupIdMap = new HashMap<>(16);
        for (DynamicObject calTask : calTasks) {
            calTaskPayrollGroupIdMap.put(calTask.getLong("id"), calTask.getLong("payrollgroupv.id"));
        }

        Map<Long, DynamicObject> costAllocationMap = new LinkedHashMap<>(16);
        // The same rows are loaded again as full objects for saving, kept in ascending id order by
        // the LinkedHashMap so recorded progress ids only grow.
        DynamicObject[] costAllocationArray = helper.query("id,hrorg,caltask.payrollgroupv.id", idFilter.toArray(), "id asc");
        for(DynamicObject costData : costAllocationArray){
            costAllocationMap.put(costData.getLong("id"), costData);
        }

        // Resolves all payroll group version ids to org ids in one call.
        Map<Long, Long> payrollGroupOrgIdMap = CostHelper
                .getOrgIdSetByPayrollGroupVIdSet(new HashSet<>(calTaskPayrollGroupIdMap.values()));


        for(Map.Entry<Long, DynamicObject> entry : costAllocationMap.entrySet()){
            // Chain is allocation id -> calc task id -> payroll group version id -> org id; any
            // missing link falls back to 0L, so that row is written with org 0.
            Long calTaskId = costAllocationIdCalTaskMap.getOrDefault(entry.getKey(), 0L);
            DynamicObject costData = entry.getValue();
            Long payrollGroupId = calTaskPayrollGroupIdMap.getOrDefault(calTaskId, 0L);
            Long hrOrgId = payrollGroupOrgIdMap.getOrDefault(payrollGroupId, 0L);

            // 更新子表字段:fhrorgid
            String orgUpdateSql =
                    "update t_pcs_costsetuprst set fhrorgid = " + hrOrgId + " where fcaltaskid = " + calTaskId;
            // requiresNew gives each row its own transaction, so the detail update, record save
            // and progress save commit or roll back together. Rows committed earlier stay
            // committed if a later row fails.
            TXHandle txHandle = TX.requiresNew();
            try {
                DB.update(SWCConstants.SWC_ROUETE, orgUpdateSql);
                costData.set("hrorg", hrOrgId);
                helper.saveOne(costData);
                // 记录最后更新的id
                this.saveUpgradeRecord(upgradeRecord, Boolean.FALSE, costData.getLong("id"));
                // 提交当前事务
                txHandle.commit();
            } catch (Exception exp) {
                logger.error("costAllocationUpgrade() execute error: ", exp);
                txHandle.markRollback();
                // The exception is rethrown after rollback, so the loop stops at the failing row
                // and the progress row still points at the last committed id.
                throw exp;
            } finally {
                // 关闭事务
                txHandle.close();
            }
        }

        // 记录更新完成状态
        this.saveUpgradeRecord(upgradeRecord, Boolean.TRUE, 0L);
    }

    /**
     * 分摊任务数据更新
     */
    private void allotTaskUpgrade(){
        String upgradeNumber = "pcs_allottask";
        QFilter filter = new QFilter("number", "=", upgradeNumber);

        // 查询最后更新数据ID
        DynamicObject upgradeRecord = upgradeHelper
                .queryOne("id, number, issuccess, lastdataid, upgradetime", new QFilter[] {filter});
        if(!SWCObjectUtils.isEmpty(upgradeRecord) && upgradeRecord.getBoolean("issuccess")){
            logger.info("CostData had been upgrade! Upgrade number: {}", upgradeNumber);
            return;
        }

        if (SWCObjectUtils.isEmpty(upgradeRecord)) {
            // 生成空的更新记录
            upgradeRecord = upgradeHelper.generateEmptyDynamicObject();
            upgradeRecord.set("number", upgradeNumber);
            upgradeRecord.set("lastdataid", 0L);
            upgradeHelper.saveOne(upgradeRecord);

            // 查询刚生成的更新记录
            upgradeRecord = upgradeHelper
                    .queryOne("id, number, issuccess, lastdataid, upgradetime", new QFilter[] {filter});
        }

        Long lastDataId = SWCObjectUtils.isEmpty(upgradeRecord) ? 0L : upgradeRecord.getLong("lastdataid");

        SWCDataServiceHelper helper = new SWCDataServiceHelper(upgradeNumber);
        QFilter idFilter = new QFilter("id", ">", lastDataId);
        // Reading the calc task's payroll group version path gives the calc task id and the
        // version id in a single query.
        DynamicObject[] allotTaskCol = helper.query("id,hrorg,caltask.payrollgroupv.id", idFilter.toArray(), "id asc");
        Map<Long, DynamicObject> allotTaskMap = new LinkedHashMap<>(16);
        Set<Long> payrollGroupIdSet = new HashSet<>(16);
        for(DynamicObject allotTaskDy : allotTaskCol){
            // Keyed by allot task id in ascending row order, so every allot task of a calc task
            // gets its org; each one also updates the details of its calc task below.
            allotTaskMap.put(allotTaskDy.getLong("id"), allotTaskDy);
            payrollGroupIdSet.add(allotTaskDy.getLong("caltask.payrollgroupv.id"));
        }

        // 根据薪资核算组版本获取组织ID
        Map<Long, Long> payrollGroupOrgIdMap = CostHelper
                .getOrgIdSetByPayrollGroupVIdSet(payrollGroupIdSet);

        for(Map.Entry<Long, DynamicObject> entry : allotTaskMap.entrySet()){
            DynamicObject allotTask = entry.getValue();
            Long calTaskId = allotTask.getLong("caltask.id");
            // A version with no resolved org falls back to 0L.
            Long hrOrgId = payrollGroupOrgIdMap.getOrDefault(allotTask.getLong("caltask.payrollgroupv.id"), 0L);

            // 更新子表字段:fpersonorgid
            String orgUpdateSql =
                    "update t_pcs_allotdetail set fpersonorgid = " + hrOrgId + " where fcaltaskid = " + calTaskId;
            TXHandle txHandle = TX.requiresNew();
            try {
                DB.update(SWCConstants.SWC_ROUETE, orgUpdateSql);
                allotTask.set("hrorg", hrOrgId);
                helper.saveOne(allotTask);

                // 记录最后更新的id
                this.saveUpgradeRecord(upgradeRecord, Boolean.FALSE, allotTask.getLong("id"));
                // 提交当前事务
                txHandle.commit();
            } catch (Exception exp) {
                logger.error("allotTaskUpgrade() execute error: ", exp);
                txHandle.markRollback();
                throw exp;
            } finally {
                // 关闭事务
                txHandle.close();
            }
        }

        // 记录更新完成状态
        this.saveUpgradeRecord(upgradeRecord, Boolean.TRUE, 0L);
    }

    /**
     * Every call sets issuccess and the timestamp, but raises lastdataid only for a larger id:
     * stored 120 with new 0 keeps 120, while new 135 stores 135.
     */
    private void saveUpgradeRecord(DynamicObject upgradeRecord, Boolean isSuccess, Long lastDataId) {
        logger.info("... lastDataId is: {}", lastDataId);
        // 记录最后更新的id
        upgradeRecord.set("issuccess", isSuccess);
        if (lastDataId > upgradeRecord.getLong("lastdataid")) {
            upgradeRecord.set("lastdataid", lastDataId);
        }

        upgradeRecord.set("upgradetime", new Date());
        upgradeHelper.saveOne(upgradeRecord);
    }

    /**
     * 当前定时任务数据升级完成，禁用当前定时任务
     */
    private void disableTask() {
        // 禁用定时任务
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        // Looks up the task info by the inherited taskId and disables both its job and its
        // schedule, so the upgrade is not triggered again.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
