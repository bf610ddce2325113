package kd.swc.pcs.business.costcommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;

/**
 * Shared parts of the cost config export and import template: the names of the cost setting
 * types, the two header rows (captions, then column keys), the type drop-down and the file.
 */
public class CostExportCommonHelper {

    private static final String SWC_PCS_BUSINESS = "swc-pcs-business";

    /** The type of an ordinary cost setting. */
    public static String getCostCfgTypeName() {
        return ResManager.loadKDString("成本设置", "CostExportCommonHelper_0", SWC_PCS_BUSINESS);
    }

    /** The type of a priority cost setting (salary items). */
    public static String getPriorityTypeName() {
        return ResManager.loadKDString("优先成本设置", "CostExportCommonHelper_1", SWC_PCS_BUSINESS);
    }

    /** The type of a fallback cost setting (organizations). */
    public static String getRevealTypeName() {
        return ResManager.loadKDString("兜底成本设置", "CostExportCommonHelper_2", SWC_PCS_BUSINESS);
    }

    public static List<String> getCostTypeNameList() {
        return Arrays.asList(getCostCfgTypeName(), getPriorityTypeName(), getRevealTypeName());
    }

    /** The type names a form allows, to their segment store type ("1" ordinary, "2" priority, "3" fallback). */
    public static Map<String, String> getCostTypeNameMapByFormId(String billFormId) {
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put(getCostCfgTypeName(), "1");
        if ("pcs_costitemcfg".equals(billFormId)) {
            map.put(getPriorityTypeName(), "2");
        } else if ("pcs_costdeptcfg".equals(billFormId)) {
            map.put(getRevealTypeName(), "3");
        }
        return map;
    }

    /** One {"key", "name"} map per column, in column order. */
    public static List<Map<String, String>> headMapToListMap(Map<String, String> headMap) {
        List<Map<String, String>> list = new ArrayList<>(headMap.size());
        headMap.forEach((key, name) -> {
            Map<String, String> column = new LinkedHashMap<>(2);
            column.put("key", key);
            column.put("name", name);
            list.add(column);
        });
        return list;
    }

    /** Writes the captions to the first row and the column keys to the second. */
    public static void write2ExportCostCfgHead(SXSSFSheet sheet, Map<String, String> headMap, String billFormId,
        long costAdaptionId) {
        Row captionRow = sheet.createRow(0);
        Row keyRow = sheet.createRow(1);
        int col = 0;
        for (Map.Entry<String, String> column : headMap.entrySet()) {
            captionRow.createCell(col).setCellValue(column.getValue());
            keyRow.createCell(col++).setCellValue(column.getKey());
        }
    }

    /** Limits the cost setting type column, below the header row given, to the types the form allows. */
    public static void createValidation(SXSSFSheet sheet, int headRowIndex, List<Map<String, String>> headList,
        String billFormId) {
        for (int col = 0; col < headList.size(); col++) {
            if ("costCfgType".equals(headList.get(col).get("key"))) {
                DataValidationHelper helper = sheet.getDataValidationHelper();
                String[] names = getCostTypeNameMapByFormId(billFormId).keySet().toArray(new String[0]);
                DataValidation validation = helper.createValidation(helper.createExplicitListConstraint(names),
                    new CellRangeAddressList(headRowIndex + 1, 65535, col, col));
                sheet.addValidationData(validation);
            }
        }
    }

    /** Writes the workbook as fileName.xlsx to the export folder (setting pcs.export.dir, else the temp folder) and returns its path. */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        File file = new File(System.getProperty("pcs.export.dir", System.getProperty("java.io.tmpdir")), fileName + ".xlsx");
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file.getPath();
    }
}
