package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/** Reads the header of an import sheet: the texts of its first row up to the last filled cell. */
public class CostCfgImportSheetHandler {

    public static List<String> getExcelHeader(Sheet sheet) {
        List<String> header = new ArrayList<>(16);
        Row row = sheet.getRow(0);
        if (row == null) {
            return header;
        }
        DataFormatter formatter = new DataFormatter();
        for (int i = 0; i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            header.add(cell == null ? "" : formatter.formatCellValue(cell).trim());
        }
        while (!header.isEmpty() && header.get(header.size() - 1).isEmpty()) {
            header.remove(header.size() - 1);
        }
        return header;
    }
}
