package kd.swc.pcs.business.costallot.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateBatchResult;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;

/** Look-ups behind the checks made before allocation details are generated for calculation tasks. */
public class CostAllotHelper {

    /** The cost allocation structure of each task, by task id. */
    public static Map<Long, DynamicObject> queryCostAllotByCalTaskIds(Set<Long> calTaskIds) {
        return CostAllocationHelper.queryCostAllocationByCalTaskIds(calTaskIds);
    }

    /** The audited cost adaption of each task's payroll group, by task id. */
    public static Map<Long, DynamicObject> queryCostAdapterIdByCalTaskIds(Map<Long, DynamicObject> taskMap) {
        Map<Long, DynamicObject> map = new HashMap<>(taskMap.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("lcs_costadaption");
        taskMap.forEach((taskId, task) -> {
            QFilter filter = new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"));
            filter.and(new QFilter("status", "=", "C"));
            DynamicObject adapter = helper.queryOne("id,currency", new QFilter[] {filter});
            if (adapter != null) {
                map.put(taskId, adapter);
            }
        });
        return map;
    }

    /** The salary items of each task's calculation rule that take part in cost allocation, by task id and item id. */
    public static Map<Long, Map<Long, DynamicObject>> getSalaryItemIdListByCalTasks(Map<Long, DynamicObject> taskMap) {
        Map<Long, Map<Long, DynamicObject>> map = new HashMap<>(taskMap.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        taskMap.forEach((taskId, task) -> {
            Map<Long, DynamicObject> items = new HashMap<>(16);
            DynamicObject calRule = helper.queryOne("id,itementry", task.getLong("calrule.id"));
            if (calRule != null) {
                for (DynamicObject itemEntry : calRule.getDynamicObjectCollection("itementry")) {
                    if (itemEntry.getBoolean("iscostallot")) {
                        items.put(itemEntry.getLong("salaryitem.id"), itemEntry.getDynamicObject("salaryitem"));
                    }
                }
            }
            map.put(taskId, items);
        });
        return map;
    }

    /** The enable values of the set-up results (pcs_costsetuprst) of each task that has any, by task id. */
    public static Map<Long, Set<String>> countCostSetUpEnable(Map<Long, DynamicObject> taskMap,
        CostAllotValidateBatchResult batchResult) {
        Map<Long, Set<String>> map = new HashMap<>(taskMap.size());
        DynamicObject[] results = new SWCDataServiceHelper("pcs_costsetuprst").query("caltask,enable",
            new QFilter[] {new QFilter("caltask.id", "in", taskMap.keySet())});
        for (DynamicObject result : results) {
            map.computeIfAbsent(result.getLong("caltask.id"), k -> new HashSet<>(2)).add(result.getString("enable"));
        }
        return map;
    }

    /** When the task's cost allocation structure was last changed, or null. */
    public static Date queryCostAllocationModifyDate(Long calTaskId) {
        Set<Long> ids = new HashSet<>(1);
        ids.add(calTaskId);
        DynamicObject costAllocation = CostAllocationHelper.queryCostAllocationByCalTaskIds(ids).get(calTaskId);
        return costAllocation == null ? null : costAllocation.getDate("modifytime");
    }

    /** Whether a cost config of the adaption was changed after the task's structure was made. */
    public static boolean costCfgModifyTimeIsLaterThanCostAllocationModifyDateByBuCtrl(Long costAdapterId,
        Long calTaskId, Date costAllocationModifyDate) {
        if (costAllocationModifyDate == null) {
            return false;
        }
        QFilter filter = new QFilter("costadapter.id", "=", costAdapterId);
        filter.and(new QFilter("modifytime", ">", costAllocationModifyDate));
        return new SWCDataServiceHelper("pcs_costcfg").isExists(new QFilter[] {filter});
    }

    /** Whether allocation details of the task exist. */
    public static boolean existCreatedAllotDetailByTaskId(Long calTaskId) {
        return new SWCDataServiceHelper("pcs_allotdetail").isExists(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
    }
}
