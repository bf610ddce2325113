/*
 * Runs the cost-allocation org upgrade job once against a calc task whose payroll group version
 * has org 500. It checks that the org reaches the ORM cost allocation, both allot tasks and the
 * raw tables t_pcs_costsetuprst and t_pcs_allotdetail, and that the job's schedule entry is
 * disabled. A second run after a manual change to one table must leave that change in place, and
 * the count of successful upgrade records is then pinned at two.
 */
package kd.swc.pcs.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;

class CostAllocationOrgUpdateTaskTest {

    private static DynamicObject record(String entity, long id) {
        DynamicObject o = new DynamicObject(ORM.type(entity));
        o.set("id", id);
        return o;
    }

    @Test
    void writesTheCalcTaskOrgToAllocationsAndDetailsAndThenStops() {
        // Clears stored records so that the find counts used below to number the ids start at
        // zero.
        ORM.clear();
        DB.execute(null, "drop table if exists t_pcs_costsetuprst", null);
        DB.execute(null, "drop table if exists t_pcs_allotdetail", null);
        // Every org column starts at 0 and every row points at calc task 11, the id of the task
        // record built below, so a 500 afterwards can only come from the job.
        DB.execute(null, "create table t_pcs_costsetuprst (fid bigint, fhrorgid bigint, fcaltaskid bigint)", null);
        DB.execute(null, "create table t_pcs_allotdetail (fid bigint, fpersonorgid bigint, fcaltaskid bigint)", null);
        DB.execute(null, "insert into t_pcs_costsetuprst values (1, 0, 11)", null);
        DB.execute(null, "insert into t_pcs_allotdetail values (1, 0, 11)", null);
        DynamicObject grp = record("hsas_payrollgrpv", 21);
        grp.set("org", record("bos_org", 500));
        DynamicObject task = record("hsas_calpayrolltask", 11);
        task.set("payrollgroupv", grp);
        ORM.store(grp, task);
        for (String entity : new String[] {"pcs_costallocation", "pcs_allottask", "pcs_allottask"}) {
            // The id is 31 plus the records already stored for that entity, so the allocation gets
            // 31 and the two allot tasks get 31 and 32.
            DynamicObject row = record(entity, 31 + ORM.find(entity, null, null).size());
            row.set("caltask", task);
            row.set("hrorg", 0L);
            ORM.store(row);
        }
        CostAllocationOrgUpdateTask job = new CostAllocationOrgUpdateTask();
        // The disabled schedule key asserted later, job:job-7, is built from this id.
        job.setTaskId("7");
        job.execute(RequestContext.get(), new HashMap<>());

        assertEquals(500L, ORM.find("pcs_costallocation", null, null).get(0).getLong("hrorg"));
        // both allot tasks of the calc task
        ORM.find("pcs_allottask", null, null).forEach(allotTask -> assertEquals(500L, allotTask.getLong("hrorg")));
        // Only the first row is read; each table holds the one row inserted above.
        DataSet ds = DB.queryDataSet("t", null, "select fhrorgid from t_pcs_costsetuprst", null);
        assertEquals(500L, ds.next().getLong("fhrorgid"));
        ds = DB.queryDataSet("t", null, "select fpersonorgid from t_pcs_allotdetail", null);
        assertEquals(500L, ds.next().getLong("fpersonorgid"));
        assertTrue(ScheduleManager.DISABLED.contains("job:job-7"));

        // a second run finds both passes marked done and changes nothing
        DB.execute(null, "update t_pcs_costsetuprst set fhrorgid = 1", null);
        // The column was just set to 1, so a rerun that wrote to it again would show 500 here.
        job.execute(RequestContext.get(), new HashMap<>());
        ds = DB.queryDataSet("t", null, "select fhrorgid from t_pcs_costsetuprst", null);
        assertEquals(1L, ds.next().getLong("fhrorgid"));
        assertEquals(2, ORM.find("hsas_upgraderecord", new QFilter[] {new QFilter("issuccess", "=", true)}, null).size());
    }
}
