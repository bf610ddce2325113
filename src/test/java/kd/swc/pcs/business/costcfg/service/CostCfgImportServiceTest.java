/*
 * Imports cost department configs from workbooks through the cfg-import job and checks the summary
 * line, the error messages and the configs stored in pcs_costdeptcfg, and exports the template
 * with the cfg-export job. importRows writes a sheet like the template (captions in row 0, column
 * keys in row 1, data from row 2) to a temporary file and imports it. CAPTIONS is a shared static
 * array that one test changes and restores. Example.load runs before every test, so every test
 * starts from the same stored configs.
 */
package kd.swc.pcs.business.costcfg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.pcs.example.Example;

class CostCfgImportServiceTest {

    /**
     * The captions the import compares the header with; element 7 is changed by the header test
     * and set back in its finally block, because a leftover value would break every later test.
     */
    private static final String[] CAPTIONS = {"人力成本管理组织.编码", "组织.编码", "组织.名称", "生效日期", "成本设置类型", "百分比(%)", "Department", "Project"};

    @BeforeEach
    void load() throws Exception {
        Example.load();
    }

    /**
     * Only the first two column keys are written to row 1; data rows start at row 2.
     */
    private static String importRows(String[]... rows) throws Exception {
        File file = File.createTempFile("costcfg", ".xlsx");
        file.deleteOnExit();
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            XSSFSheet sheet = wb.createSheet();
            write(sheet.createRow(0), CAPTIONS);
            write(sheet.createRow(1), new String[] {"orgNumber", "costCfgNumber"});
            for (int i = 0; i < rows.length; i++) {
                write(sheet.createRow(i + 2), rows[i]);
            }
            wb.write(out);
        }
        return Example.run("cfg-import", file.getPath());
    }

    /**
     * An empty string creates no cell at all, so the import sees a missing cell instead of an
     * empty text.
     */
    private static void write(XSSFRow row, String[] cells) {
        for (int i = 0; i < cells.length; i++) {
            if (!cells[i].isEmpty()) {
                row.createCell(i).setCellValue(cells[i]);
            }
        }
    }

    private static List<DynamicObject> configsOf(long deptId) {
        return ORM.find("pcs_costdeptcfg", new QFilter[] {new QFilter("source.id", "=", deptId)}, null);
    }

    @Test
    void importsTheGoodRowsAndReportsTheRowWithoutItsOrganization() throws Exception {
        // Of the four example rows one fails for its missing organization code; department 602's
        // two rows merge into one config with two entries, the second at 40.
        String out = Example.run("cfg-import", null);
        assertTrue(out.startsWith("rows 4, failed 1"), out);
        assertTrue(out.contains("errorMessage=组织.编码字段不能为空。"), out);
        List<DynamicObject> research = configsOf(602L);
        assertEquals(1, research.size());
        assertEquals(2, research.get(0).getDynamicObjectCollection("costcfgentryentity").size());
        assertEquals(0, new BigDecimal("40").compareTo(research.get(0).getDynamicObjectCollection("costcfgentryentity").get(1).getBigDecimal("calcostproportion")));
        // A type entry with no project still keeps the dot and a blank, giving "Support. ".
        assertEquals("Support. ", configsOf(603L).get(0).getDynamicObjectCollection("costcfgtypeentryentity").get(0).getString("coststrutypecfgvalue"));
    }

    @Test
    void aLaterVersionKeepsTheEarlierOneAsAPastVersion() throws Exception {
        // Two rows of 50 for department D01 with the same date form one new version; it keeps id
        // 901 and becomes current, and the stored config becomes a past version dated 2024-01-01
        // with its one entry.
        importRows(new String[] {"O100", "D01", "Sales", "2024-04-01", "成本设置", "50", "Sales", "P02"},
            new String[] {"O100", "D01", "Sales", "2024-04-01", "成本设置", "50", "Research", "P01"});
        List<DynamicObject> versions = ORM.find("pcs_costdeptcfg", new QFilter[] {new QFilter("boid", "=", 901L)}, "id");
        assertEquals(2, versions.size());
        DynamicObject current = versions.get(0);
        DynamicObject past = versions.get(1);
        assertEquals(901L, current.getLong("id"));
        assertTrue(current.getBoolean("iscurrentversion"));
        assertEquals("Sales.P02", current.getDynamicObjectCollection("costcfgentryentity").get(0).getString("coststrucfgvalue"));
        assertEquals(Boolean.FALSE, past.get("iscurrentversion"));
        assertEquals("2024-01-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(past.getDate("bsed")));
        assertEquals(1, past.getDynamicObjectCollection("costcfgentryentity").size());
        assertEquals("Sales Dept.P01", past.getDynamicObjectCollection("costcfgentryentity").get(0).getString("coststrucfgvalue"));
    }

    @Test
    void refusesEachBadRowWithItsMessage() throws Exception {
        DynamicObject draft = new DynamicObject(ORM.type("haos_adminorghr"));
        draft.set("id", 604L);
        draft.set("name", "Draft");
        draft.set("status", "A");
        ORM.store(draft);
        // Each row breaks one rule: date 2024-2-1 not in yyyy-mm-dd, three decimals, 0 outside
        // (0,100], unknown type "Other", empty Department, and a draft department with unknown
        // project P09.
        String out = importRows(
            new String[] {"O100", "D03", "Support", "2024-2-1", "成本设置", "100", "", "P01"},
            new String[] {"O100", "D02", "Research", "2024-02-01", "成本设置", "40.125", "", "P01"},
            new String[] {"O100", "D02", "Research", "2024-02-01", "成本设置", "0", "", "P01"},
            new String[] {"O100", "D02", "Research", "2024-02-01", "Other", "100", "", "P01"},
            new String[] {"O100", "D02", "Research", "2024-02-01", "兜底成本设置", "100", "", ""},
            new String[] {"O100", "D01", "Sales", "2024-02-01", "成本设置", "100", "Draft", "P09"});
        assertTrue(out.startsWith("rows 6, failed 6"), out);
        for (String message : new String[] {"生效日期需按“yyyy-mm-dd”格式填写，请调整。", "“百分比”只能输入2位小数的数值。",
            "百分比超出数值范围(0,100]。", "成本类型不存在。", "Department字段不能为空。", "编码“P09”", "名称“Draft”"}) {
            assertTrue(out.contains(message), message + " in " + out);
        }
        // A failed row saves nothing, so department 602 has no config.
        assertTrue(configsOf(602L).isEmpty());
    }

    @Test
    void countsTheFailedRowsOfEveryChunk() throws Exception {
        // 1001 rows exceed both PAGE_SIZE (1000) and IMPORT_BATCH_SIZE (100), so the count must
        // add up failures across more than one chunk; every element shares the same row array,
        // which is only read.
        String[][] rows = new String[1001][];
        java.util.Arrays.fill(rows, new String[] {"O100", "D02", "Research", "2024-02-01", "成本设置", "0", "", "P01"});
        assertTrue(importRows(rows).startsWith("rows 1001, failed 1001"));
    }

    @Test
    void refusesASheetWhoseHeaderDiffersFromTheTemplate() throws Exception {
        CAPTIONS[7] = "Other";
        try {
            assertEquals("表头字段与模板不一致，导入失败。", importRows(new String[] {"O100"}));
        } finally {
            CAPTIONS[7] = "Project";
        }
    }

    @Test
    void exportsTheTemplateOfTheSchemeWithItsStoredConfigs() throws Exception {
        // The export writes the captions, the key row and the one stored config, and names the
        // file after the scheme.
        File folder = java.nio.file.Files.createTempDirectory("export").toFile();
        String out = Example.run("cfg-export", folder.getPath());
        assertTrue(out.endsWith(String.join(" | ", CAPTIONS) + "\norgNumber | costCfgNumber | costCfgName | bsed | costCfgType | proportion | segment1 | segment2\n"
            + "O100 | D01 | Sales | 2024-01-01 | 成本设置 | 100 | Sales Dept | P01\n"), out);
        assertTrue(new File(folder, "Department cost导入模板_Scheme A.xlsx").isFile());
    }
}
