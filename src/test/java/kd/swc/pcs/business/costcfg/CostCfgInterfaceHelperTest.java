/*
 * Feeds records to CostCfgInterfaceHelper.saveCostCfg the way the interface receives them and
 * checks both the message written back into each record and what lands in pcs_costdeptcfg. record
 * builds a valid department record for org 100, adapter 500 and source type 1010, and each test
 * changes one part of it. save wraps a single record in the "data" list the helper reads and
 * returns the record's message, null when it was accepted. Example.load runs before every test, so
 * each one starts from the same stored configs.
 */
package kd.swc.pcs.business.costcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.pcs.example.Example;

/**
 * The nested maps of a record are read back through unchecked casts.
 */
@SuppressWarnings("unchecked")
class CostCfgInterfaceHelperTest {

    @BeforeEach
    void load() throws Exception {
        Example.load();
    }

    /**
     * Dimension values are keyed by dimension id as a string: "201" is given the department id,
     * "202" the project id, and an empty projectId leaves that dimension blank.
     */
    private static Map<String, Object> record(long source, String proportion, String projectId) {
        Map<String, Object> record = new HashMap<>();
        record.put("operate", "1");
        record.put("org", 100L);
        record.put("costadapter", 500L);
        record.put("sourcetype", 1010L);
        record.put("source", source);
        record.put("bsed", "2024-01-01");
        HashMap<String, Object> dims = new HashMap<>();
        dims.put("201", String.valueOf(source));
        dims.put("202", projectId);
        Map<String, Object> entry = new HashMap<>();
        entry.put("calcostproportion", proportion);
        entry.put("coststrucfgvalue", dims);
        List<Map<String, Object>> entries = new ArrayList<>();
        entries.add(entry);
        record.put("costcfgentryentity", entries);
        return record;
    }

    /**
     * saveCostCfg reports per record by putting a "message" into the record map itself, so the map
     * passed in is read back after the call.
     */
    private static Object save(Map<String, Object> record) {
        Map<String, Object> param = new HashMap<>();
        List<Map<String, Object>> data = new ArrayList<>();
        data.add(record);
        param.put("data", data);
        new CostCfgInterfaceHelper().saveCostCfg(param);
        return record.get("message");
    }

    @Test
    void savesAGoodDepartmentConfigWithItsDimensionText() {
        // The dimension ids are stored as their names joined by a dot, so department 602 and
        // project 701 become "Research.P01".
        assertEquals(null, save(record(602L, "100", "701")));
        List<DynamicObject> saved = ORM.find("pcs_costdeptcfg", new QFilter[] {new QFilter("source.id", "=", 602L)}, null);
        assertEquals(1, saved.size());
        assertEquals("Research.P01", saved.get(0).getDynamicObjectCollection("costcfgentryentity").get(0).getString("coststrucfgvalue"));
    }

    @Test
    void anEntryLeavingADimensionEmptyIsSavedWithoutIt() {
        // Two entries of 60 and 40 make 100; the second has no project, and its text is "Research"
        // with no trailing dot.
        Map<String, Object> record = record(602L, "60", "701");
        Map<String, Object> other = record(602L, "40", "");
        ((List<Map<String, Object>>) record.get("costcfgentryentity")).addAll((List<Map<String, Object>>) other.get("costcfgentryentity"));
        assertEquals(null, save(record));
        DynamicObject saved = ORM.find("pcs_costdeptcfg", new QFilter[] {new QFilter("source.id", "=", 602L)}, null).get(0);
        assertEquals("Research", saved.getDynamicObjectCollection("costcfgentryentity").get(1).getString("coststrucfgvalue"));
    }

    @Test
    void rejectsBadInputWithOneMessageEach() {
        // Each bad record gets just its own message: missing org, unknown project 799, three
        // decimals, 100.5 outside (0,100], and a source that already has a config under the
        // scheme.
        Map<String, Object> noOrg = record(602L, "100", "701");
        noOrg.remove("org");
        assertEquals("“人力成本管理组织”入参不能为空。", save(noOrg));
        assertEquals("“成本维度组合值”字段值“799”不存在。", save(record(602L, "100", "799")));
        assertEquals("“百分比”只能输入2位小数的数值。", save(record(602L, "40.125", "701")));
        assertTrue(save(record(602L, "100.5", "701")).toString().contains("(0,100]"));
        assertEquals("Sales：“Head Office”在“Scheme A”下已存在数据。", save(record(601L, "100", "701")));
        // None of the rejected records is saved, so only the config already stored remains.
        assertEquals(1, ORM.find("pcs_costdeptcfg", null, null).size());
    }

    @Test
    void skipsADimensionValueNotAuditedWhenStatusIsItsLastProperty() {
        // Department 604 is stored at status "A", and the interface answers as if the value did
        // not exist.
        DynamicObject dept = new DynamicObject(ORM.type("haos_adminorghr"));
        dept.set("id", 604L);
        dept.set("name", "Draft");
        dept.set("status", "A");
        ORM.store(dept);
        Map<String, Object> record = record(602L, "100", "701");
        ((Map<String, Object>) ((List<Map<String, Object>>) record.get("costcfgentryentity")).get(0)
            .get("coststrucfgvalue")).put("201", "604");
        assertEquals("“成本维度组合值”字段值“604”不存在。", save(record));
    }
}
