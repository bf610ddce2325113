package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.swc.pcs.business.costcfg.dataimport.ImportRowEntity;

/** Logs import errors by sheet row number; a record with any logged row is not saved. */
public class CostCfgImportLoggerHelper {

    /** Logs the message on the row. */
    public static void putRowError(int rowIndex, String errorMessage, Map<Integer, List<String>> logCache) {
        logCache.computeIfAbsent(rowIndex, k -> new ArrayList<>(1)).add(errorMessage);
    }

    /** Logs the message on the sheet row of an entry and marks the record's first row as failed. */
    public static void putRowEntryError(int rowIndex, int rowEntryIndex, String errorMessage,
        Map<Integer, List<String>> logCache) {
        logCache.computeIfAbsent(rowIndex, k -> new ArrayList<>(1));
        putRowError(rowEntryIndex, errorMessage, logCache);
    }

    /** Logs the message on every sheet row of the record. */
    public static void putRowErrors(String errorMessage, ImportRowEntity importRowEntity,
        Map<Integer, List<String>> logCache) {
        List<JSONObject> rows = importRowEntity.getJsonObjectDataList();
        if (rows == null || rows.isEmpty()) {
            putRowError(importRowEntity.getRowIndex(), errorMessage, logCache);
            return;
        }
        for (JSONObject row : rows) {
            putRowEntryError(importRowEntity.getRowIndex(), row.getIntValue("rowIndex"), errorMessage, logCache);
        }
    }
}
