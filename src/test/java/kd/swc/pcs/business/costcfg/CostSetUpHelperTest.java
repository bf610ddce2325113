/*
 * Checks CostSetUpHelper through the setup and setup-form jobs: saving the rows of cost setup
 * result 1401 with their cost setup constants and history, setting its enable flag from the
 * percentages, and building the setup form. Example.load runs before every test, and enableAfter
 * runs it again before each of its cases so the three runs of one test don't see each other's
 * saves. result re-reads record 1401 after a job so the assertions see what was stored.
 */
package kd.swc.pcs.business.costcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.pcs.example.Example;

class CostSetUpHelperTest {

    @BeforeEach
    void load() throws Exception {
        Example.load();
    }

    private static DynamicObject result() {
        return ORM.find("pcs_costsetuprst", new QFilter[] {new QFilter("id", "=", 1401L)}, null).get(0);
    }

    @Test
    void savesTheRowsWithOneConstantPerMd5() throws Exception {
        // The default setup run stores one constant for segment value "Support" with segment1
        // "603", which the second entry points to; the third entry points to existing constant
        // 1003, two history records are written and enable becomes "1".
        Example.run("setup", null);
        List<DynamicObject> support = ORM.find("pcs_costsetupconst", new QFilter[] {new QFilter("segmentval", "=", "Support")}, null);
        assertEquals(1, support.size());
        assertEquals("603", support.get(0).getString("segment1"));
        DynamicObject result = result();
        assertEquals("1", result.getString("enable"));
        assertEquals(3, result.getDynamicObjectCollection("entryentity").size());
        assertEquals(support.get(0).getPkValue(), result.getDynamicObjectCollection("entryentity").get(1).get("defcostsetupconst"));
        assertEquals(1003L, result.getDynamicObjectCollection("entryentity").get(2).get("aotucostsetupconst"));
        assertEquals(2, ORM.find("pcs_costsetuprsthis", null, null).size());
    }

    @Test
    void enablesOnlyWhenThePercentagesMakeAHundred() throws Exception {
        // Rows adding to 99.5 give enable "2", 100.5 gives "0", and no rows at all gives "0".
        assertEquals("2", enableAfter("{\"201\": \"602\", \"costsetupconstsegmentidval\": \"602. \", \"decimal10007\": \"99.5\"}"));
        assertEquals("0", enableAfter("{\"201\": \"602\", \"costsetupconstsegmentidval\": \"602. \", \"decimal10007\": \"100.5\"}"));
        assertEquals("0", enableAfter(""));
    }

    /**
     * Writes a setup request for result 1401 and cost item 1702 holding the given row (an empty
     * string gives an empty row list), runs it and returns the stored enable flag.
     */
    private static String enableAfter(String row) throws Exception {
        Example.load();
        File file = File.createTempFile("setup", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), ("{\"costsetupid\": 1401, \"costitemid\": 1702, \"costsetupcustomizevalue\": [" + row + "]}")
            .getBytes(StandardCharsets.UTF_8));
        Example.run("setup", file.getPath());
        return result().getString("enable");
    }

    @Test
    void theFormHasItsColumnsInOrderAndOpensTheTasksPersonList() throws Exception {
        // Type 0 shows cost object, type and percentage before the dimension columns, and type 1
        // only percentage and dimensions; the list opened is hsas_calpersonlist for task 3001.
        String form = Example.run("setup-form", null);
        assertTrue(form.startsWith("type 0, entry entryentity\n10001 成本对象 left\n10004 类型 left hover tip\n"
            + "10002 百分比(%) right\n201 Department left\n202 Project left\nentry properties [10001, 10004, 10002, 201, 202]\n"
            + "type 1, entry entryentity\n10002 百分比(%) right\n201 Department left\n202 Project left\n"
            + "entry properties [10002, 201, 202]\nhsas_calpersonlist of hsas_calperson, page examplebill3001\n"), form);
        assertTrue(form.contains("org=100, orgName=Head Office,") && form.contains("payrolltaskdatanumber=CT-2024-01"), form);
        // An unknown form id gives no list form.
        assertNull(CostSetUpHelper.getCalTableListForm("example", 42L));
    }
}
