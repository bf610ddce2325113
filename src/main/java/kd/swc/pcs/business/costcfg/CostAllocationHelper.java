package kd.swc.pcs.business.costcfg;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** The cost allocation structures (pcs_costallocation) of calculation tasks and the records of allocation runs. */
public class CostAllocationHelper {

    /** The cost allocation structure of each task, by task id. */
    public static Map<Long, DynamicObject> queryCostAllocationByCalTaskIds(Set<Long> calTaskIds) {
        DynamicObject[] costAllocations = new SWCDataServiceHelper("pcs_costallocation")
            .query("id,caltask,costtaskstatus,modifytime", new QFilter[] {new QFilter("caltask.id", "in", calTaskIds)});
        Map<Long, DynamicObject> map = new HashMap<>(costAllocations.length);
        for (DynamicObject costAllocation : costAllocations) {
            map.put(costAllocation.getLong("caltask.id"), costAllocation);
        }
        return map;
    }

    /** Saves a record (pcs_costrecord) of an allocation run of the task over the given number of files; returns its id. */
    public static long saveCostRecordInfo(int total, String calTaskId, String type) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("caltask", Long.valueOf(calTaskId));
        record.set("total", total);
        record.set("type", type);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        helper.saveOne(record);
        return record.getLong("id");
    }
}
