/*
 * Refreshes employee cost-configuration rows in pcs_costempcfg as a scheduled task. It runs only
 * when audited cost-adaption results and employee-type config rows both exist. With no recorded
 * last run date it reloads every employee-type config row; otherwise it loads only the
 * hrpi_empposorgrel rows that match a filter built from that date. Rows are read in pages of
 * BATCH_SIZE in ascending id order, split into sub-lists of CostExportConstants.PAGE_SIZE, and
 * handed to CostCfgUpdateService together with a conflict set fetched once per path.
 */
package kd.swc.pcs.business.upgrade;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.common.constants.CostExportConstants;

public class CostEmpCfgUpdateTask extends AbstractTask {


    private static final Log logger = LogFactory.getLog(CostEmpCfgUpdateTask.class);
    /**
     * Row count above which loads are paged; it is also the page length passed to each paged load.
     */
    public static final Integer BATCH_SIZE = 10000;

    public CostEmpCfgUpdateTask() {
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("CostEmpCfgUpdateTask is Started!");

        // Each guard returns before any update, so an empty adaption result or a zero config count
        // leaves every row untouched.
        DynamicObject[] costAdaptionQueryArray = CostCfgUpdateHelper.getAuditCostAdaptionResult();
        if (costAdaptionQueryArray == null || costAdaptionQueryArray.length == 0) {
            logger.info("CostEmpCfgUpdateTask getAuditCostAdaptionResult is empty!");
            return;
        }

        int costCfgEmpCount = CostCfgUpdateHelper.getCostEmpCfgCount();
        if (costCfgEmpCount == 0) {
            logger.info("CostEmpCfgUpdateTask getCostEmpCfgCount is empty 0");
            return;
        }
        // Obtaining Last Executed Date
        Date taskLastDate = CostCfgUpdateHelper.getTaskLastDate();
        // A null last date selects the full path over all config rows; any date narrows the work
        // to relation rows picked by that date.
        if (taskLastDate == null) {
            // full update
            this.updateCostEmpCfgValueFromCost(costCfgEmpCount);
        } else {
            // incremental update
            this.updateCostEmpCfgValueFromRel(taskLastDate);
        }
        logger.info("CostEmpCfgUpdateTask is End!");
    }


    /**
     * full update
     */
    private void updateCostEmpCfgValueFromCost(int costCfgEmpCount) {
        logger.info("CostEmpCfgUpdateTask updateCostEmpCfgValueFromCost is start");
        CostCfgUpdateService costCfgUpdateService = new CostCfgUpdateService();
        // The conflict set is fetched once and shared by every page and sub-list, so all batches
        // in this run test against the same set.
        Set<Long> conflictSet = costCfgUpdateService.getEmpRelConflictSet();
        QFilter filter = new QFilter("sourcetype.id", "=", SWCCostConstants.COST_TYPE_EMP);
        logger.info("CostEmpCfgUpdateTask costCfgEmpCount : {}", costCfgEmpCount);
        DynamicObject[] costEmpCfgQueryResultArray;
        String selectField = SWCHisBaseDataHelper.getSelectProperties("pcs_costempcfg");
        // The test is strictly greater, so exactly 10000 rows still load in one unpaged call.
        if (costCfgEmpCount > BATCH_SIZE) {
            // paging calculation number
            int totalPages = (int) Math.ceil(costCfgEmpCount * 1.0 / BATCH_SIZE);
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                // According to the page number, each page of data is obtained in turn
                costEmpCfgQueryResultArray = BusinessDataServiceHelper.load("pcs_costempcfg", selectField,
                        new QFilter[]{filter}, "id asc", pageIndex,
                        BATCH_SIZE);
                this.updateCostEmpCfgValueFromCostBatch(conflictSet, costEmpCfgQueryResultArray);
            }
        } else {
            // no need for paging
            costEmpCfgQueryResultArray = BusinessDataServiceHelper.load("pcs_costempcfg", selectField,
                    new QFilter[]{filter}, "id asc");
            this.updateCostEmpCfgValueFromCostBatch(conflictSet, costEmpCfgQueryResultArray);
        }
        logger.info("CostEmpCfgUpdateTask updateCostEmpCfgValueFromCost is end");
    }

    /**
     * Single batch full update
     */
    private void updateCostEmpCfgValueFromCostBatch(Set<Long> conflictSet, DynamicObject[] costEmpCfgQueryResultArray) {
        // A null page is skipped; an empty array yields no partitions and therefore no service
        // calls.
        if (costEmpCfgQueryResultArray == null) {
            return;
        }
        CostCfgUpdateService costCfgUpdateService = new CostCfgUpdateService();
        // Lists.partition returns consecutive sub-lists over this list, all of PAGE_SIZE except
        // possibly a shorter last one.
        List<DynamicObject> costEmpCfgQueryResultList = Arrays.asList(costEmpCfgQueryResultArray);
        List<List<DynamicObject>> partitionList = Lists.partition(costEmpCfgQueryResultList, CostExportConstants.PAGE_SIZE);
        for (List<DynamicObject> subPartitionList : partitionList) {
            costCfgUpdateService.updateCostEmpCfgRelValueFromCost(conflictSet, subPartitionList);
        }
    }


    /**
     * incremental update
     */
    private void updateCostEmpCfgValueFromRel(Date taskLastDate) {
        logger.info("CostEmpCfgUpdateTask updateCostEmpCfgValueFromRel is start");
        CostCfgUpdateService costCfgUpdateService = new CostCfgUpdateService();

        // The same filter drives both the count and every load, so the page count matches the rows
        // actually read.
        QFilter empRelFilter = costCfgUpdateService.getEmpPosOrgRelFilterForDate(taskLastDate);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
        int empRelCount = empHelper.count(new QFilter[]{empRelFilter});
        // Returning here skips the conflict-set lookup when no relation rows match the date.
        if (empRelCount == 0){
            logger.info("CostEmpCfgUpdateTask getEmpPosOrgRelFilter count is empty 0");
            return;
        }
        Set<Long> conflictSet = costCfgUpdateService.getEmpRelConflictSet();
        logger.info("CostEmpCfgUpdateTask empRelCount : {}", empRelCount);
        DynamicObject[] relQueryResultArray;
        if (empRelCount > BATCH_SIZE) {
            // paging calculation number
            int totalPages = (int) Math.ceil(empRelCount * 1.0 / BATCH_SIZE);
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                // According to the page number, each page of data is obtained in turn
                relQueryResultArray = BusinessDataServiceHelper.load("hrpi_empposorgrel", "id,employee",
                        new QFilter[]{empRelFilter}, "id asc", pageIndex,
                        BATCH_SIZE);
                this.updateCostEmpCfgValueFromRelBatch(conflictSet, relQueryResultArray);
            }
        } else {
            // no need for paging
            relQueryResultArray = BusinessDataServiceHelper.load("hrpi_empposorgrel", "id,employee",
                    new QFilter[]{empRelFilter}, "id asc");
            this.updateCostEmpCfgValueFromRelBatch(conflictSet, relQueryResultArray);
        }
        logger.info("CostEmpCfgUpdateTask updateCostEmpCfgValueFromRel is end");
    }


    /**
     * Single batch delta update
     */
    private void updateCostEmpCfgValueFromRelBatch(Set<Long> conflictSet, DynamicObject[] relQueryResultArray) {
        // Same null and empty handling as the full-update batch.
        if (relQueryResultArray == null) {
            return;
        }
        // A fresh service instance is made per page; the conflict set passed in is the only state
        // carried between pages.
        CostCfgUpdateService costCfgUpdateService = new CostCfgUpdateService();

        List<DynamicObject> relQueryResultList = Arrays.asList(relQueryResultArray);
        List<List<DynamicObject>> partitionList = Lists.partition(relQueryResultList, CostExportConstants.PAGE_SIZE);
        for (List<DynamicObject> subpartitionList : partitionList) {
            // Each sub-list goes to the relation-based update rather than the config-based one
            // used by the full path.
            costCfgUpdateService.updateCostEmpCfgRelValueFromRel(conflictSet, subpartitionList);
        }

    }

}
