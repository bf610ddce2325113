package kd.swc.pcs.business.costallot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;
import kd.swc.pcs.example.Example;

class CostAllotJobsTest {

    @BeforeEach
    void load() throws Exception {
        Example.load();
    }

    @Test
    void detailGenerationIsRefusedWithoutALicence() throws Exception {
        assertEquals("refused as a whole (licence check)\ntask 3001 refused null\n", Example.run("allot-detail", null));
    }

    @Test
    void buildsOneBillOfTheUnbilledDetailsAndThenHasNothingLeft() throws Exception {
        assertTrue(Example.run("allot-bill", null).startsWith("{allotbillids=["));
        List<DynamicObject> bills = ORM.find("pcs_allotbill", null, "id");
        assertEquals(1, bills.size());
        assertEquals(0, new BigDecimal("200.75").compareTo(bills.get(0).getBigDecimal("amountsum")));
        assertEquals(3, bills.get(0).getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal("150.75").compareTo(
            bills.get(0).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("assuamount")));
        for (DynamicObject detail : ORM.find("pcs_allotdetail", null, "id")) {
            boolean old = detail.getLong("id") == 3304L;
            assertEquals(old ? "FTD-OLD" : bills.get(0).getString("billno"), detail.getString("allotbillno"));
            assertEquals(old ? null : bills.get(0).getPkValue(), detail.get("allotbill"));
        }
        assertTrue(Example.run("allot-bill", null).contains("errorMsg=当前条件下没有可生成分配单的分摊明细"));
    }

    @Test
    void exportsTheBillWithItsEntriesAndDimensionValues() throws Exception {
        File file = File.createTempFile("bills", ".xlsx");
        file.deleteOnExit();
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
}
