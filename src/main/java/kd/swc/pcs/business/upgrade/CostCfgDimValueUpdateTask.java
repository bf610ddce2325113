/*
 * Scheduled task that refreshes dimension values in six kinds of cost config bills for the audited
 * cost adaptions. It returns early when that query gives null or nothing, when the pcs app cache
 * holds a non-empty updatedimvaluetypelist, or when the updatedimvaluetask flag is "1". Otherwise
 * it sets the flag, runs the update for each bill form and then clears the flag, so a second
 * trigger during a run exits at once.
 */
package kd.swc.pcs.business.upgrade;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 *@desc 薪酬核算成本台账设置-维度值新增更新
 */
public class CostCfgDimValueUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CostCfgDimValueUpdateTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("CostCfgDimValueUpdateTask is Started!");
        // 取出成本体系已审核态的数据
        DynamicObject[] costAdaptionQueryArray = CostCfgUpdateHelper.getAuditCostAdaptionResult();
        if (costAdaptionQueryArray==null || costAdaptionQueryArray.length==0){
            logger.info("CostCfgDimValueUpdateTask getAuditCostAdaptionResult is empty!");
            return;
        }
        ISWCAppCache appCache = SWCAppCache.get("pcs");
        List<String> updateDimValueTypeList = appCache.get("updatedimvaluetypelist", List.class);
        if (!CollectionUtils.isEmpty(updateDimValueTypeList)){
            logger.info("CostCfgDimValueUpdateTask is updateDimValueTypeList : {}",updateDimValueTypeList);
            return;
        }
        String updateDimValueTask = appCache.get("updatedimvaluetask", String.class);
        // 防抖
        if ("1".equals(updateDimValueTask)){
            logger.info("CostCfgDimValueUpdateTask is updateDimValueTask");
            return;
        }
        // The flag is set before the loop and removed only after it, covering the whole run.
        appCache.put("updatedimvaluetask","1");

        List<String> billFormIdList = Arrays.asList("pcs_costitemcfg", "pcs_costdeptcfg",
                "pcs_costpostcfg", "pcs_costempcfg", "pcs_costsalaryfilecfg", "pcs_costsalaryitemcfg");
        CostCfgUpdateService costCfgUpdateService = new CostCfgUpdateService();
        for (String billFormId : billFormIdList) {
            // Each bill form is updated in its own try block: a failure is logged, the remaining
            // forms still run, and the flag is still cleared afterwards.
            try {
                costCfgUpdateService.updateCostCfgDimValueByType(billFormId,costAdaptionQueryArray);
            } catch (Exception exception){
                logger.error("CostCfgDimValueUpdateTask updateCostCfgDimValueByType is Error!",exception);
            }
        }
        appCache.remove("updatedimvaluetask");
        logger.info("CostCfgDimValueUpdateTask is End!");
    }
}
