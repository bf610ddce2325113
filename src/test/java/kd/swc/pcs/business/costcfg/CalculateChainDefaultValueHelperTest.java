/*
 * Checks how CalculateChainDefaultValueHelper picks a dimension's default value for a salary file
 * from a list of rules, through the chain-defaults job and through direct calls. Example.load runs
 * before every test, so the salary files 1501 and 1502 and dimensions 201 and 202 are available.
 * The direct calls cover each case in which no value is returned.
 */
package kd.swc.pcs.business.costcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.pcs.example.Example;

class CalculateChainDefaultValueHelperTest {

    @BeforeEach
    void load() throws Exception {
        Example.load();
    }

    /**
     * Wraps one dimension's rules, given as a JSON array, in the map the helper takes, loads the
     * dimension record by id, and asks for the default of salary file salaryFileId.
     */
    private static String valueOf(long salaryFileId, long dimensionId, String rules) {
        Map<Long, JSONArray> byDimension = new HashMap<>();
        byDimension.put(dimensionId, JSON.parseArray(rules));
        DynamicObject dimension = ORM.find("lcs_costdimension", new QFilter[] {new QFilter("id", "=", dimensionId)}, null).get(0);
        return CalculateChainDefaultValueHelper.getCalculateChainDefaultValue(salaryFileId, "hsas_salaryfile", dimension, byDimension);
    }

    @Test
    void theFirstRuleWhoseFilterTheSourcePassesGivesTheValue() throws Exception {
        // Each salary file gets a value for DEPT and for PRJ, from the first rule its data passes.
        String out = Example.run("chain-defaults", null);
        assertEquals("hsas_salaryfile 1501 DEPT=Support\nhsas_salaryfile 1502 DEPT=Sales\n"
            + "hsas_salaryfile 1501 PRJ=P02\nhsas_salaryfile 1502 PRJ=P02\n", out);
    }

    @Test
    void aValueOfARecordNotAuditedOrNotFoundGivesNone() {
        // Stores department 604 at status "A" and salary file 1503 naming it, so the property rule
        // finds a record whose status leads to no value.
        DynamicObject draft = new DynamicObject(ORM.type("haos_adminorghr"));
        draft.set("id", 604L);
        draft.set("name", "Draft");
        draft.set("status", "A");
        ORM.store(draft);
        DynamicObject file = new DynamicObject(ORM.type("hsas_salaryfile"));
        file.set("id", 1503L);
        file.set("deptname", "Draft");
        ORM.store(file);
        assertNull(valueOf(1503L, 201L, "[{\"objectproperties\": \"deptname\"}]"));
        // A fixed value of 799 or P01 for dimension 202 and an empty rule list each give null.
        assertNull(valueOf(1501L, 202L, "[{\"fixedvalueval\": \"799\"}]"));
        assertNull(valueOf(1501L, 202L, "[{\"fixedvalueval\": \"P01\"}]"));
        assertNull(valueOf(1501L, 202L, "[]"));
    }
}
