/*
 * Drives the cost allocation jobs through Example.run by job name (detail generation, bill
 * building, bill export, adjustment, reset and list) and checks what they store through ORM.find.
 * Example.load runs before every test, so each test starts from the same example data and the
 * numbers asserted (detail ids 3301 to 3304, a 200.75 total) come from it. Most tests read the
 * job's text output, then query pcs_allotbill, pcs_allotdetail and related entities to confirm the
 * stored side effects. The direct calls to CostBuildAllotBillService and CostAllotDetailHelper
 * check paths that Example.run does not choose.
 */
package kd.swc.pcs.business.costallot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;
import kd.swc.pcs.example.Example;

class CostAllotJobsTest {

    @BeforeEach
    void load() throws Exception {
        Example.load();
    }

    @Test
    void detailGenerationIsRefusedWithoutALicence() throws Exception {
        // The licence check refuses the whole run, so task 3001 is reported refused with a null
        // message rather than processed.
        assertEquals("refused as a whole (licence check)\ntask 3001 refused null\n", Example.run("allot-detail", null));
    }

    @Test
    void buildsOneBillOfTheUnbilledDetailsAndThenHasNothingLeft() throws Exception {
        // The output is the bill service's result map, whose allotbillids key comes first.
        assertTrue(Example.run("allot-bill", null).startsWith("{allotbillids=["));
        List<DynamicObject> bills = ORM.find("pcs_allotbill", null, "id");
        assertEquals(1, bills.size());
        // compareTo instead of equals, because BigDecimal.equals also compares scale and 200.75
        // would not equal 200.750.
        assertEquals(0, new BigDecimal("200.75").compareTo(bills.get(0).getBigDecimal("amountsum")));
        assertEquals(3, bills.get(0).getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal("150.75").compareTo(
            bills.get(0).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("assuamount")));
        // Every detail except 3304 now points at the new bill by number and by reference; 3304
        // keeps its earlier number FTD-OLD and no bill reference, so it was not gathered again.
        for (DynamicObject detail : ORM.find("pcs_allotdetail", null, "id")) {
            boolean old = detail.getLong("id") == 3304L;
            assertEquals(old ? "FTD-OLD" : bills.get(0).getString("billno"), detail.getString("allotbillno"));
            assertEquals(old ? null : bills.get(0).getPkValue(), detail.get("allotbill"));
        }
        // With every detail billed, a second run finds nothing and returns errorMsg instead of
        // bill ids.
        assertTrue(Example.run("allot-bill", null).contains("errorMsg=当前条件下没有可生成分配单的分摊明细"));
    }

    @Test
    void exportsTheBillWithItsEntriesAndDimensionValues() throws Exception {
        File file = File.createTempFile("bills", ".xlsx");
        file.deleteOnExit();
        // The empty value between the pipes is the cost item column, which the export leaves blank
        // for this entry; Department and Project follow the fixed columns as dimension columns.
        String out = Example.run("allot-bill-export", file.getPath());
        assertTrue(out.contains("费用总额 | 200.75\n"), out);
        assertTrue(out.contains("rowSeq | costitem | assuamount | startdate | enddate | paydate | Department | Project\n"
            + "1 |  | 150.75 | 2024-01-01 | 2024-01-31 | 2024-02-05 | Research | P01\n"), out);
    }

    @Test
    void aSplitRuleMakesOneBillPerProjectAndPayDate() {
        Map<String, Object> filter = new HashMap<>();
        filter.put("costadaptionid", 500L);
        filter.put("hrorg", 100L);
        filter.put("caltaskaccord", "0");
        filter.put("splitbillruleid", 3401L);
        new CostBuildAllotBillService().buildAllotBill(filter);
        List<DynamicObject> bills = ORM.find("pcs_allotbill", null, "splitconditionvalue");
        assertEquals(2, bills.size());
        assertEquals(" .2024-02-05", bills.get(0).getString("splitconditionvalue"));
        assertEquals(0, new BigDecimal("30").compareTo(bills.get(0).getBigDecimal("amountsum")));
        assertEquals("P01.2024-02-05", bills.get(1).getString("splitconditionvalue"));
        assertEquals(0, new BigDecimal("170.75").compareTo(bills.get(1).getBigDecimal("amountsum")));
        assertEquals("Project.预计支付日期", bills.get(1).getString("splitcondition"));
    }

    /**
     * The copies an adjustment makes of one detail, ordered by id, so the reversal comes first.
     */
    private static List<DynamicObject> copiesOf(long detailId) {
        return ORM.find("pcs_allotdetail", new QFilter[] {new QFilter("parentid", "=", detailId)}, "id");
    }

    /**
     * Reads only the first entry, which is enough because each adjustment copy checked here
     * carries one entry.
     */
    private static BigDecimal amount(DynamicObject detail) {
        return detail.getDynamicObjectCollection("pcs_allotdetailentry").get(0).getBigDecimal("assuamount");
    }

    @Test
    void anAdjustmentReversesTheDetailSavesBalancedRowsAndBillsThem() throws Exception {
        // Detail 3302 is marked as adjusted with status "0"; its copies are one status "1"
        // reversal of -50.25 and three status "2" rows of 30, 0 and 20.25, which add to 50.25, so
        // the copies net to zero and so does the bill built from them.
        Example.run("allot-adjust", null);
        DynamicObject original = ORM.find("pcs_allotdetail", new QFilter[] {new QFilter("id", "=", 3302L)}, null).get(0);
        assertTrue(original.getBoolean("isadjustment"));
        assertEquals("0", original.getString("adjuststatus"));
        assertTrue(CostAllotDetailHelper.isExistsAdjustment(3302L));
        assertFalse(CostAllotDetailHelper.isExistsAdjustment(3301L));
        List<DynamicObject> copies = copiesOf(3302L);
        assertEquals(4, copies.size());
        assertEquals("1", copies.get(0).getString("adjuststatus"));
        assertEquals(0, new BigDecimal("-50.25").compareTo(amount(copies.get(0))));
        String[] rows = {"30", "0", "20.25"};
        for (int i = 0; i < 3; i++) {
            assertEquals("2", copies.get(i + 1).getString("adjuststatus"));
            assertEquals(0, new BigDecimal(rows[i]).compareTo(amount(copies.get(i + 1))));
        }
        // The new rows reuse cost setup constant 1003 where it fits and add one for segment
        // "601.702", giving four constants in all.
        assertEquals(1003L, copies.get(1).getLong("costsetupconst.id"));
        assertEquals("601.702", copies.get(3).getString("costsetupconst.segmentidval"));
        assertEquals(4, ORM.find("pcs_costsetupconst", null, null).size());
        // One operation record per new row, so three for detail 3302.
        assertEquals(3, ORM.find("pcs_adjustmentopdetail", new QFilter[] {new QFilter("opallotdetail", "=", 3302L)}, null).size());
        List<DynamicObject> bills = ORM.find("pcs_allotbill", null, null);
        assertEquals(1, bills.size());
        assertEquals(0, BigDecimal.ZERO.compareTo(bills.get(0).getBigDecimal("amountsum")));
        copies.forEach(copy -> assertEquals(bills.get(0).getString("billno"), copy.getString("allotbillno")));
    }

    @Test
    void withoutTheBillOptionNoBillIsBuiltAndASingleRowKeepsItsValue() throws Exception {
        // Turns the bill option off (key createallotbilll as the form spells it) and drops the
        // first two rows, so one row is left and the adjustment makes only the reversal and that
        // row.
        JSONObject form = JSON.parseObject(new String(getClass().getResourceAsStream("/example/adjust-rows.json").readAllBytes(), "UTF-8"));
        form.put("createallotbilll", false);
        form.getJSONArray("allotdetailent").remove(0);
        form.getJSONArray("allotdetailent").remove(0);
        File file = File.createTempFile("adjust", ".json");
        file.deleteOnExit();
        java.nio.file.Files.writeString(file.toPath(), form.toJSONString());
        Example.run("allot-adjust", file.getPath());
        List<DynamicObject> copies = copiesOf(3302L);
        assertEquals(2, copies.size());
        // The single row keeps its 20.3 as given, and without a bill the copy stays at bill status
        // "A".
        assertEquals(0, new BigDecimal("20.3").compareTo(amount(copies.get(1))));
        assertTrue(ORM.find("pcs_allotbill", null, null).isEmpty());
        assertEquals("A", copies.get(1).getString("allotbillstatus"));
    }

    @Test
    void aResetDeletesTheTasksAndDetailsAndReopensThePersons() throws Exception {
        // An unknown task id deletes nothing and leaves the four details and the two persons at
        // allot status "B"; only the allot-reset job then removes the task and details and sets
        // every person back to "A".
        assertEquals(0, CostAllotDetailHelper.deleteAllotTaskAndDetail(new java.util.ArrayList<>(List.of(9999L))));
        assertEquals(4, ORM.find("pcs_allotdetail", null, null).size());
        assertEquals(2, ORM.find("hsas_calperson", new QFilter[] {new QFilter("allotstatus", "=", "B")}, null).size());
        assertTrue(Example.run("allot-reset", null).startsWith("allocation tasks deleted 1\n"));
        assertTrue(ORM.find("pcs_allottask", null, null).isEmpty());
        assertTrue(ORM.find("pcs_allotdetail", null, null).isEmpty());
        ORM.find("hsas_calperson", null, null).forEach(person -> assertEquals("A", person.getString("allotstatus")));
    }

    @Test
    void theListShowsAmountsWithTheCurrencySignSeparatorsAndPrecision() throws Exception {
        // Amounts on rows with a currency get its sign, thousand separators and two decimals
        // (1234.5 shows as ¥1,234.50), while detail 3303 shows a plain 30.
        String out = Example.run("allot-list", null);
        assertTrue(out.contains("3304 1701 ¥1,234.50\n"), out);
        assertTrue(out.contains("3301 1702 ¥20.00\n"), out);
        assertTrue(out.contains("3303 1701 30\n"), out);
    }
}
