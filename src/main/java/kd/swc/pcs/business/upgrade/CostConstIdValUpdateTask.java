/*
 * Scheduled task that finds pcs_costsetupconst records whose segmentidval is blank, empty or null.
 * It loads them in pages and passes each page to
 * CostCfgUpdateService.batchUpdateConstSegmentIdVal, which rebuilds the value and its MD5. After a
 * successful run, or when nothing matches, the task disables its own job and schedule.
 */
package kd.swc.pcs.business.upgrade;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 常量设置基础数据 id值刷值定时任务
 */
public class CostConstIdValUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CostConstIdValUpdateTask.class);

    public static final Integer BATCH_SIZE = 10000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("CostConstIdValUpdateTask is Started!");
        SWCDataServiceHelper setUpConstHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        // segmentidval 为 null,空字符串,空格的数据
        QFilter filter = new QFilter("segmentidval", "=", " ");
        filter.or("segmentidval", "=", "");
        filter.or("segmentidval", "is null", null);
        // 查询,是否存在需要过滤的数据
        int setUpConstCount = setUpConstHelper.count(new QFilter[]{filter});
        if (setUpConstCount <= 0) {
            logger.info("CostConstIdValUpdateTask setUpConstCount is empty!");
            // 无需执行该定时任务
            disableTask();
            return;
        }
        CostCfgUpdateService costCfgUpdateService = new CostCfgUpdateService();
        // The service reads fields named segment plus a storage-set number, and only segment1 to
        // segment30 are loaded here.
        String selectField = "id,coststru,segmentval,segmentidval,segmentvalmd5,segment1,segment2,segment3,segment4,segment5,segment6,segment7,segment8,segment9,segment10,"
                + "segment11,segment12,segment13,segment14,segment15,segment16,segment17,segment18,segment19,segment20,segment21,segment22,segment23,segment24,segment25,"
                + "segment26,segment27,segment28,segment29,segment30";
        // Example: 12,000 matching records give 2 pages of up to 10,000, ordered by id. Updated
        // records leave the filter, so each pass reads the first page of those still left.
        int totalPages = (int)Math.ceil(setUpConstCount * 1.0 / BATCH_SIZE);
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            DynamicObject[] setUpConstQueryArray = BusinessDataServiceHelper.load("pcs_costsetupconst", selectField,
                    new QFilter[]{filter}, "id asc", 0, BATCH_SIZE);
            costCfgUpdateService.batchUpdateConstSegmentIdVal(setUpConstQueryArray);
        }
        // 关闭当前定时任务，避免不必要的执行
        disableTask();
        logger.info("CostConstIdValUpdateTask is End!");
    }

    /**
     * 禁用当前定时任务
     */
    private void disableTask() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        // taskId is inherited from AbstractTask, and both the job and the schedule of that task
        // are disabled.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

}
