/*
 * Runs three cost-config upgrade tasks on the fixture data that Example.load installs before every
 * test and checks what each one writes: renamed dimension segments and config text, filled segment
 * id values and hashes on constants, and employee position-org relations. Each test then takes an
 * Example.show snapshot, reruns the task and compares, so a second run must change nothing. Two
 * further tests cover a completed earlier schedule run, after which only relations modified since
 * are taken, and the absence of cost adaption records, where both tasks change nothing.
 */
package kd.swc.pcs.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.pcs.example.Example;

class CostCfgUpgradeTasksTest {

    @BeforeEach
    void load() throws Exception {
        Example.load();
    }

    private static void run(AbstractTask task) {
        // Every task gets id t, so its disabled schedule entry is expected under the key
        // job:job-t.
        task.setTaskId("t");
        task.execute(RequestContext.get(), new HashMap<>());
    }

    private static String value(String entity, long id, String prop) {
        // Takes the first record with that id; an id with no record makes get(0) throw.
        return ORM.find(entity, new QFilter[] {new QFilter("id", "=", id)}, null).get(0).getString(prop);
    }

    @Test
    void dimValueTaskRenamesStoredSegmentsAndConfigTextOnceOnly() {
        run(new CostCfgDimValueUpdateTask());
        // The stored segment and the config entry text are checked right after the first run, and
        // record 802 checks a second segment.
        assertEquals("601||Sales", value("pcs_costsegstore", 801, "segment1"));
        assertEquals("Sales.P01", ORM.find("pcs_costdeptcfg", null, null).get(0)
            .getDynamicObjectCollection("costcfgentryentity").get(0).getString("coststrucfgvalue"));
        assertEquals("602||Research", value("pcs_costsegstore", 802, "segment1"));
        // The snapshot joins both entities' renderings so that the rerun check covers segments and
        // config entries at once.
        String before = Example.show("pcs_costsegstore", "segment1") + Example.show("pcs_costdeptcfg", "costcfgentryentity");
        run(new CostCfgDimValueUpdateTask());
        assertEquals(before, Example.show("pcs_costsegstore", "segment1") + Example.show("pcs_costdeptcfg", "costcfgentryentity"));
    }

    @Test
    void constIdTaskFillsMissingIdValuesThenOnlyDisablesItself() {
        // with the copies, more blank constants than one batch of 10000
        DynamicObject blank = ORM.find("pcs_costsetupconst", new QFilter[] {new QFilter("id", "=", 1001L)}, null).get(0);
        // Ids 2,000,000 to 2,009,999 add 10,000 stores of the blank record 1001, and 2,009,999,
        // the last of them, is checked below.
        for (long id = 2_000_000L; id < 2_010_000L; id++) {
            blank.set("id", id);
            ORM.store(blank);
        }
        run(new CostConstIdValUpdateTask());
        assertEquals("601.701", value("pcs_costsetupconst", 1001, "segmentidval"));
        assertEquals("601.701", value("pcs_costsetupconst", 2_009_999L, "segmentidval"));
        assertNotNull(value("pcs_costsetupconst", 1001, "segmentvalmd5"));
        // Record 1002 is expected to have no hash after the run while 1001 has one, so the task
        // does not set a hash on every constant.
        assertNull(value("pcs_costsetupconst", 1002, "segmentvalmd5"));
        assertTrue(ScheduleManager.DISABLED.contains("job:job-t"));
        String before = Example.show("pcs_costsetupconst", "segmentidval");
        run(new CostConstIdValUpdateTask());
        assertEquals(before, Example.show("pcs_costsetupconst", "segmentidval"));
    }

    @Test
    void empCfgTaskTakesTheOnlyPrimaryRelationAndSkipsConflicts() {
        run(new CostEmpCfgUpdateTask());
        // Record 1301 is expected on relation 1101 and records 1302 and 1303 on 1100.
        assertEquals("1101", value("pcs_costempcfg", 1301, "empposorgrel"));
        assertEquals("1100", value("pcs_costempcfg", 1302, "empposorgrel"));
        assertEquals("1100", value("pcs_costempcfg", 1303, "empposorgrel"));
        String before = Example.show("pcs_costempcfg", "empposorgrel");
        run(new CostEmpCfgUpdateTask());
        assertEquals(before, Example.show("pcs_costempcfg", "empposorgrel"));
    }

    @Test
    void empCfgTaskAfterAnEarlierRunOnlyTakesRelationsChangedSince() {
        // This row in t_sch_task records an earlier completed run of the task, so the first run
        // here leaves 1301 on 1100.
        DB.execute(null, "insert into t_sch_task values ('1', '4G59YV8MDGU7', 'COMPLETED', '2024-06-01')", null);
        run(new CostEmpCfgUpdateTask());
        assertEquals("1100", value("pcs_costempcfg", 1301, "empposorgrel"));
        DynamicObject rel = ORM.find("hrpi_empposorgrel", new QFilter[] {new QFilter("id", "=", 1101L)}, null).get(0);
        // Setting relation 1101's modify time to now makes it newer than that recorded run, and
        // the next run then moves 1301 to it.
        rel.set("modifytime", new Date());
        ORM.store(rel);
        run(new CostEmpCfgUpdateTask());
        assertEquals("1101", value("pcs_costempcfg", 1301, "empposorgrel"));
    }

    @Test
    void tasksWithoutAuditedAdaptionsChangeNothing() {
        // A null filter removes every cost adaption record before the snapshot is taken.
        ORM.remove("lcs_costadaption", null);
        String before = Example.show("pcs_costsegstore", "segment1") + Example.show("pcs_costempcfg", "empposorgrel");
        run(new CostCfgDimValueUpdateTask());
        run(new CostEmpCfgUpdateTask());
        assertEquals(before, Example.show("pcs_costsegstore", "segment1") + Example.show("pcs_costempcfg", "empposorgrel"));
    }
}
