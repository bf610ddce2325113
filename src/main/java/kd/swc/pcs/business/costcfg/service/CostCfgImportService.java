/*
 * Builds a downloadable cost-setting import template and imports spreadsheet rows into
 * cost-setting records. On import, raw rows keyed by column index become ImportRowEntity objects
 * whose JSON data is keyed by column key. Those entities are merged and cut into batches, and each
 * batch is validated, has its base-data columns converted, is matched to stored records, is
 * save-validated, and is then saved or written as a new time version. Every step shares the
 * config's log cache, a map from row index to error messages; a row whose index is in it is
 * dropped from all later steps. At the end the cache feeds the fail count and the error list and
 * is then cleared, while the download URL and progress reach the form through the page cache.
 */
package kd.swc.pcs.business.costcfg.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgImportExtService;
import kd.sdk.swc.pcs.common.events.CostCfgEvent;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostCfgImportExtService;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.dataimport.ImportRowEntity;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportDataOperate;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportLoggerHelper;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportSheetHandler;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.common.constants.CostCfgImportConstants;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Holds no instance state. The instance methods serve template download and the header check from
 * a form view, and the static methods run the import against a CostCfgImportConfig that carries
 * the parameters, the row counters, the error list and the shared log cache.
 */
public class CostCfgImportService {
    protected static final Log logger = LogFactory.getLog(CostCfgImportService.class);
    /**
     * Resource project passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String SWC_PCS_BUSINESS = "swc-pcs-business";
    /**
     * 下载模板
     *
     * @param view
     */
    public void downLoadTemplate(IFormView view) {
        logger.info("manageSelected begin");
        // Id of the cost dimension scheme chosen on the current form; 0 means none is chosen, so
        // the user gets a notice and no workbook is built.
        long costAdaptionId = view.getModel().getDataEntity().getLong("costadaption.id");
        if (costAdaptionId == 0) {
            view.showErrorNotification(ResManager.loadKDString("请先选择“人力成本维度方案”，再下载模板。", "CostCfgImportService_19", SWC_PCS_BUSINESS));
            return;
        }

        // Try-with-resources closes the streaming workbook whether or not writing succeeds; the
        // window size caps how many rows stay in memory before older rows are flushed out.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(CostExportConstants.ROW_ACCESS_WINDOWS_SIZE)) {
            // The parent view is cast to ListView inside getBillFormId, so the download only works
            // from a form opened by a list; the bill form id picks the columns and validations of
            // the template.
            String billFormId = getBillFormId(view.getParentView());
            // The parent list's caption and the scheme name fill the two placeholders of the file
            // name.
            String billName = view.getParentView().getFormShowParameter().getCaption();
            String costAdaptionName = view.getModel().getDataEntity().getString("costadaption.name");
            String exportFileName = ResManager.loadKDString("{0}导入模板_{1}", "CostCfgImportService_33", SWC_PCS_BUSINESS,
                    new Object[] {billName, costAdaptionName});
            // Column key to header text map for this bill and scheme; its iteration order is the
            // column order of the sheet and is also the order validatorImportData later checks
            // against.
            Map<String, String> costCfgHeaders = CostCfgExportHelper.getExportColumnMap(billFormId, costAdaptionId);
            String costCfgSheetName = ResManager.loadKDString("成本设置", "CostCfgImportService_34", SWC_PCS_BUSINESS);
            SXSSFSheet costCfgTypeSheet =
                    createCostCfgSheet(wb, costCfgHeaders, costCfgSheetName, billFormId, costAdaptionId);
            // The header map is turned into list form so that validation rules can be attached
            // column by column in the same order as the header.
            List<Map<String, String>> headList = CostExportCommonHelper.headMapToListMap(costCfgHeaders);
            CostExportCommonHelper.createValidation(costCfgTypeSheet, 1, headList, billFormId);
            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception e) {
            // Any failure, including an I/O error while writing, is logged with its message only
            // and shown as a generic failure notice, so no exception leaves this method.
            logger.error("CostCfgImportService downLoadTemplate  error : {}", e.getMessage());
            view.showErrorNotification(ResManager.loadKDString("下载模板失败。", "CostCfgImportService_32", SWC_PCS_BUSINESS));
        }



    }

    /**
     * Writes the workbook to a file, wraps the URL with getSafeUrl for the "pcs" app and this
     * bill, records it in the page cache, and then asks the client to download it, but only when
     * the safe URL is not empty.
     */
    private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) throws IOException {
        logger.info("export data 8-1");
        String url = CostExportCommonHelper.writeFile(wb, fileName);
        String billFormId = getBillFormId(view.getParentView());
        String safeUrl = SWCURLHelper.getSafeUrl("pcs", billFormId, url);
        updateUrl(view, safeUrl);
        logger.info("export data 8-2");
        if (SWCStringUtils.isNotEmpty(safeUrl)) {
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", safeUrl);
        }
    }

    /**
     * Performs the same write and page-cache update as flushAllAndDownload but sends no download
     * action, so the caller has to read the "url" entry from the page cache.
     */
    public void flushAll(SXSSFWorkbook wb, String fileName, IFormView view) throws IOException {
        logger.info("CostCfgImportService flushAll writeFile begin 1-1");
        String url = CostExportCommonHelper.writeFile(wb, fileName);
        String billFormId = getBillFormId(view.getParentView());
        String safeUrl = SWCURLHelper.getSafeUrl("pcs", billFormId, url);
        updateUrl(view, safeUrl);
        logger.info("CostCfgImportService flushAll updateUrl end 1-2");
    }

    /**
     * Stores the URL, sets progress to the DOUBLE_HUNDRED constant and issuccess to "false";
     * without saveChanges the values would not be written to the page cache.
     */
    private void updateUrl(IFormView view, String url) {
        SWCPageCache pageCache = new SWCPageCache(view);
        pageCache.put("url", url);
        pageCache.put("progress", CostCfgImportConstants.DOUBLE_HUNDRED);
        pageCache.put("issuccess", "false");
        pageCache.saveChanges();
    }

    /**
     * Throws ClassCastException when the view is not a ListView; in downLoadTemplate that
     * exception falls into the generic failure notice.
     */
    private String getBillFormId(IFormView view) {
        ListView listView = (ListView)view;
        return listView.getBillFormId();
    }
    private SXSSFSheet createCostCfgSheet(SXSSFWorkbook wb, Map<String, String> costCfgHeaders, String sheetName,
            String billFormId, long costAdaptionId) {
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // The header row is written together with bill and scheme information, so the same header
        // map can yield different sheets for different schemes.
        CostExportCommonHelper.write2ExportCostCfgHead(sheet, costCfgHeaders, billFormId, costAdaptionId);
        return sheet;
    }

    /**
     * 数据导入
     *
     * @param rowDataList
     */
    public static void importCostCfgData(CostCfgImportConfig conf,
                                         List<Map<Integer, String>> rowDataList) {
        // Imports one chunk of raw rows. Row indexes are offset by conf's dealRows, so repeated
        // calls for successive chunks keep indexes unique across calls. setProgressInfo must run
        // before setErrorList, because setErrorList clears the log cache that the fail count is
        // read from.
        logger.info("CostCfgImportService importCostCfgData rowDataList size:{}", rowDataList.size());
        List<ImportRowEntity> dataRowEntityList = transformDataToRowEntity(conf, rowDataList);
        //合并后分批处理，不能破坏数据关系。
        List<ImportRowEntity> importRowEntityList = getImportRowMergeList(conf, dataRowEntityList);
        // Lists.partition yields consecutive sub-lists of IMPORT_BATCH_SIZE with a shorter last
        // one; for example, 250 merged entities with a size of 100 give 100, 100 and 50. Cutting
        // after the merge keeps every merged entity, with all the sheet rows it holds, inside a
        // single batch.
        List<List<ImportRowEntity>> subList = Lists.partition(importRowEntityList, CostCfgImportConstants.IMPORT_BATCH_SIZE);
        for (int i = 0; i < subList.size(); i++) {
            // dataImportOneBatch catches its own exceptions and returns their message, which is
            // logged on each row of the batch not failed yet; a failing batch does not stop the
            // later ones.
            List<ImportRowEntity> costCfgBatchList = subList.get(i);
            //数据导入
            String message = dataImportOneBatch(conf, costCfgBatchList);
            if (!"".equals(message)) {
                filterRightRows(costCfgBatchList, conf.getLogCache()).forEach(
                    row -> CostCfgImportLoggerHelper.putRowErrors(message, row, conf.getLogCache()));
            }
        }
        //设置进度信息
        setProgressInfo(conf, dataRowEntityList);
        //设置错误信息
        setErrorList(conf, dataRowEntityList);
    }

    /**
     * 设置错误信息
     * @param conf
     * @param dataRowEntityList
     */
    private static void setErrorList(CostCfgImportConfig conf, List<ImportRowEntity> dataRowEntityList) {
        // Runs only when some row index has errors. Each logged index becomes one error map that
        // holds the original cell values keyed by column key plus an errorMessage entry. These
        // maps are appended to conf's existing list, and the log cache is then cleared so that the
        // next call starts empty.
        Map<Integer, List<String>> logCache = conf.getLogCache();
        if (!CollectionUtils.isEmpty(logCache)) {
            // Only the rows of the current call are looked up, which matches a log cache that
            // holds just this call's errors.
            Map<Integer, Map<Integer, String>> indexAndDataMap = getIndexAndDataMap(dataRowEntityList);
            List<Map<String, Object>> errorList = getErrorList(conf, logCache, indexAndDataMap);
            List<Map<String, Object>> existErrorList = conf.getErrorList();
            if (errorList != null) {
                existErrorList.addAll(errorList);
            }
            conf.setErrorList(existErrorList);
            logCache.clear();
        }
    }

    /**
     * 错误信息
     * @param conf
     * @param logCache
     * @param indexAndDataMap
     * @return
     */
    private static List<Map<String, Object>> getErrorList(CostCfgImportConfig conf, Map<Integer, List<String>> logCache, Map<Integer, Map<Integer, String>> indexAndDataMap) {
        // Builds one map per logged row index. When an index has no row data among this call's
        // rows, the map carries only the errorMessage entry. Cell values are stored under the
        // column key that colIndexKeyMap gives for their column index.
        List<Map<String, Object>> errorList = new ArrayList<>(10);
        Map<Integer, String> colIndexKeyMap = conf.getCostCfgImportParamEntity().getColIndexKeyMap();
        Iterator<Map.Entry<Integer, List<String>>> iterator = logCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<String>> next = iterator.next();
            Integer index = next.getKey();
            Map<Integer, String> dataMap = indexAndDataMap.get(index);
            Map<String, Object> costCfgErrorDataMap = new HashMap<>(16);
            if (dataMap != null) {
                Iterator<Map.Entry<Integer, String>> dataIterator = dataMap.entrySet().iterator();
                while (dataIterator.hasNext()) {
                    Map.Entry<Integer, String> dataNext = dataIterator.next();
                    Integer columnIndex = dataNext.getKey();
                    String columnKey = colIndexKeyMap.get(columnIndex);
                    String columnValue = dataNext.getValue();
                    costCfgErrorDataMap.put(columnKey, columnValue);
                }
            }
            addErrorColumn(logCache, index, costCfgErrorDataMap);
            errorList.add(costCfgErrorDataMap);
        }
        return errorList;
    }

    /**
     * Drops null and empty messages and concatenates the rest with no separator, so ["A.", "",
     * "B."] becomes "A.B."; when nothing is left, no errorMessage entry is added.
     */
    private static void addErrorColumn(Map<Integer, List<String>> logCache, Integer index, Map<String, Object> costCfgErrorDataMap) {
        if (logCache == null) {
            return;
        }
        List<String> errors = logCache.get(index);
        if (errors != null ) {
            errors = errors.stream().filter(error -> error != null && !error.isEmpty()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(errors)) {
                String allErrorMessage = String.join("", errors);
                costCfgErrorDataMap.put("errorMessage", allErrorMessage);
            }
        }

    }

    /**
     * Keys the raw cell map by the rowIndex written into the JSON data in getImportRowEntities,
     * which is the same number the log cache uses.
     */
    private static Map<Integer, Map<Integer, String>> getIndexAndDataMap(List<ImportRowEntity> dataRowEntityList) {
        Map<Integer, Map<Integer, String>> indexAndDataMap = new HashMap<>(16);
        for (ImportRowEntity importRowEntity : dataRowEntityList) {
            Map<Integer, String> data = importRowEntity.getData();
            JSONObject jsonObjectData = importRowEntity.getJsonObjectData();
            int index = jsonObjectData.getIntValue("rowIndex");
            indexAndDataMap.put(index, data);
        }
        return indexAndDataMap;
    }

    /**
     * Merges the row entities by a string key in CostCfgImportDataOperate, then drops every merged
     * entity whose row index already has an entry in the log cache, including any entry written
     * during the merge.
     */
    private static List<ImportRowEntity> getImportRowMergeList(CostCfgImportConfig conf, List<ImportRowEntity> dataRowEntityList) {
        CostCfgImportDataOperate costCfgImportDataOperate = new CostCfgImportDataOperate();
        Map<String, ImportRowEntity> mergerResultMap = costCfgImportDataOperate.mergeCostCfgImportEntity(conf, dataRowEntityList);
        List<ImportRowEntity> importRowEntityList = getMergeResultList(mergerResultMap, conf.getLogCache());
        logger.info("CostCfgImportService importRowEntityList:{}", importRowEntityList.size());
        return importRowEntityList;
    }

    /**
     * 设置进度信息
     *
     * @param conf
     * @param dataRowEntityList
     */
    private static void setProgressInfo(CostCfgImportConfig conf, List<ImportRowEntity> dataRowEntityList) {
        // failRows grows by the number of row indexes in the log cache, and dealRows by the raw
        // rows of this call; for example, dealRows 200 plus 50 new rows gives 250, and that value
        // becomes the offset for the next call.
        Map<Integer, List<String>> logCache = conf.getLogCache();
        int failed = logCache.size();
        conf.setFailRows(conf.getFailRows() + failed);
        conf.setDealRows(conf.getDealRows() + dataRowEntityList.size());
    }

    /**
     * 合并结果列表
     *
     * @param mergerResultMap
     * @return
     */
    private static List<ImportRowEntity> getMergeResultList(Map<String, ImportRowEntity> mergerResultMap, Map<Integer, List<String>> logCache) {
        List<ImportRowEntity> costCfgMergerResultList = new ArrayList<>(10);
        Iterator<Map.Entry<String, ImportRowEntity>> iterator = mergerResultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ImportRowEntity> next = iterator.next();
            ImportRowEntity importRowEntity = next.getValue();
            costCfgMergerResultList.add(importRowEntity);
        }
        costCfgMergerResultList = filterRightRows(costCfgMergerResultList, logCache);
        return costCfgMergerResultList;
    }


    /**
     * Inverts the key-to-name map into a name-to-key map so that header text read from the sheet
     * can be resolved to column keys; when two keys share one name, the key seen later in
     * iteration wins.
     */
    private static List<ImportRowEntity> transformDataToRowEntity(CostCfgImportConfig conf, List<Map<Integer, String>> rowDataList) {
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        Map<String, String> colKeyAndColumnNameMap = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
        Map<String, String> columnNameAndColKeyMap = new HashMap<>(colKeyAndColumnNameMap.size());
        colKeyAndColumnNameMap.forEach((key, value) -> {
            columnNameAndColKeyMap.put(value, key);
        });
        return getImportRowEntities(conf, rowDataList, columnNameAndColKeyMap);
    }

    /**
     * Turns each raw row into an ImportRowEntity whose JSON holds the cell values under column
     * keys. A column index missing from the row map yields a null value.
     */
    private static List<ImportRowEntity> getImportRowEntities(CostCfgImportConfig conf, List<Map<Integer, String>> rowDataList, Map<String, String> columnNameAndColKeyMap) {
        int dealRowNum = conf.getDealRows();
        String costCfgType = CostExportCommonHelper.getCostCfgTypeName();
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        String billFormId = costCfgImportParamEntity.getBillFormId();
        Map<Integer, String> colIndexKeyMap = costCfgImportParamEntity.getColIndexKeyMap();
        Map<Integer, String> colIndexAndColumnNameMap = costCfgImportParamEntity.getColIndexNameMap();
        List<ImportRowEntity> dataRowEntityList = new ArrayList<>(10);
        for (int i = 0; i < rowDataList.size(); i++) {
            Map<Integer, String> rowDataMap = rowDataList.get(i);
            Map<String, Object> columnKeyAndValueMap = new HashMap<>(colIndexKeyMap.size());
            for (Iterator<Map.Entry<Integer, String>> iterator = colIndexKeyMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Integer, String> next = iterator.next();
                Integer colIndex = next.getKey();
                String value = rowDataMap.get(colIndex);
                String columnName = colIndexAndColumnNameMap.get(colIndex);
                // Required headers in the template carry a "* " prefix, which is stripped before
                // the lookup, so "* Name" resolves like "Name". Every index in colIndexKeyMap must
                // also have a name in colIndexNameMap, or contains throws NullPointerException.
                if (columnName.contains("* ")) {
                    columnName = columnName.replace("* ", "");
                }
                String columnKey = columnNameAndColKeyMap.get(columnName);
                columnKeyAndValueMap.put(columnKey, value);
            }
            // 以下单据的成本类型统一取成本设置类型
            if ("pcs_costsalaryitemcfg".equals(billFormId) || "pcs_costsalaryfilecfg".equals(billFormId)
                    || "pcs_costpostcfg".equals(billFormId) || "pcs_costempcfg".equals(billFormId)) {
                columnKeyAndValueMap.put("costCfgType", costCfgType);
            }
            // Row numbers start at 1 and are offset by the rows already handled; with dealRows
            // 200, the first row of this call gets 201. This number is the key in the log cache
            // and in the error list.
            int rowIndex = dealRowNum + i + 1;
            columnKeyAndValueMap.put("rowIndex", rowIndex);
            // The entity keeps the raw index-to-value map for building error output, while its
            // JSON copy is what validation and conversion work on.
            ImportRowEntity importRowEntity = new ImportRowEntity(rowIndex, rowDataMap);
            importRowEntity.setJsonObjectData(new JSONObject(columnKeyAndValueMap));
            dataRowEntityList.add(importRowEntity);
        }
        return dataRowEntityList;
    }

    /**
     * Maps each column index to its column key, stripping the "* " required marker the same way
     * getImportRowEntities does; a name without a key maps the index to null.
     */
    public static Map<Integer, String> getColumnIndexAndColKeyMap(Map<Integer, String> colIndexAndColumnNameMap, Map<String, String> columnNameAndColKeyMap) {
        Map<Integer, String> columnIndexAndColKeyMap = new HashMap<>(16);
        for (Iterator<Map.Entry<Integer, String>> iterator = colIndexAndColumnNameMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, String> next = iterator.next();
            Integer colIndex = next.getKey();
            String columnName = colIndexAndColumnNameMap.get(colIndex);
            String columnKey;
            if (columnName.contains("* ")) {
                columnName = columnName.replace("* ", "");
            }
            columnKey = columnNameAndColKeyMap.get(columnName);
            columnIndexAndColKeyMap.put(colIndex, columnKey);
        }
        return columnIndexAndColKeyMap;
    }

    /**
     * Runs one batch through validation, base-data conversion, matching against stored records,
     * save validation and saving. filterRightRows follows each step that can log errors, so
     * failing rows never reach the next step. Any exception stops the rest of the batch, is logged
     * and is returned as the message; in that case no per-row error is added by this method.
     */
    private static String dataImportOneBatch(CostCfgImportConfig conf,
                                             List<ImportRowEntity> costCfgBatchList) {
        // 生成需要校验的数据
        logger.info("CostCfgImportService dataImportOneBatch begin 1-1");
        try {
            Map<Integer, List<String>> logCache = conf.getLogCache();
            CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
            // validateImportData catches its own exceptions, so a failure there lets the batch go
            // on with whatever errors were logged before it.
            validateImportData(costCfgBatchList, logCache, costCfgImportParamEntity);

            logger.info("CostCfgImportService validateImportData end 1-2");
            List<ImportRowEntity> costCfgDealResultList = filterRightRows(costCfgBatchList, logCache);
            // 基础资料类型转成动态对象。
            Map<String, Map<String, String>> columnKeyAndQueryMap = costCfgImportParamEntity.getColumnKeyAndQueryMap();
            Map<String, String> colKeyAndColNameMap = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
            String billFormId = costCfgImportParamEntity.getBillFormId();
            CostCfgImportDataOperate costCfgImportDataOperate = new CostCfgImportDataOperate();
            // Base-data columns are converted into DynamicObject values inside each entity's JSON.
            // initSourceIdList relies on this, since it casts costCfgNumber (and salaryFileNumber
            // for the salary item bill) to DynamicObject.
            costCfgImportDataOperate.baseDataColumnConvertToDy(billFormId,
                    costCfgDealResultList,
                    colKeyAndColNameMap,
                    columnKeyAndQueryMap,
                    conf);

            logger.info("CostCfgImportService baseDataColumnConvertToDy end 1-3");
            costCfgDealResultList = filterRightRows(costCfgDealResultList, logCache);

            List<Long> sourceIdList = new ArrayList<>(10);
            // 只有薪酬项目成本设置可以选择被设置的薪酬档案（薪资项目）
            List<Long> salaryFileIdList = new ArrayList<>(10);
            // Collects one source id per remaining row and, for the salary item bill only, one
            // salary file id per row, both in row order.
            initSourceIdList(billFormId, sourceIdList, salaryFileIdList, costCfgDealResultList);
            logger.info("CostCfgImportService initSourceIdList end 1-4");
            Long costAdaptionId = costCfgImportParamEntity.getCostAdaptionId();
            // 查询成本设置对象
            Map<String, DynamicObject> keyAndCostCfgDyMap =
                    CostCfgImportHelper.queryCostCfgDy(billFormId, costAdaptionId, sourceIdList, salaryFileIdList);
            Map<String, DynamicObject> oriDBKeyAndCostCfgDyMap =
                    CostCfgImportHelper.queryCostCfgDy(billFormId, costAdaptionId, sourceIdList, salaryFileIdList);

            logger.info("CostCfgImportService initSourceIdList end 1-5");
            // Builds the cost-setting object for each row against the matched stored records and
            // replaces the list with the result.
            costCfgDealResultList = costCfgImportDataOperate.importEntityConvertToCostCfgDy(sourceIdList,
                    costCfgDealResultList,
                    keyAndCostCfgDyMap, conf);

            logger.info("CostCfgImportService importEntityConvertToCostCfgDy end 1-6");
            costCfgDealResultList = filterRightRows(costCfgDealResultList, logCache);
            //调用保存校验，然后过滤校验失败的行
            costCfgDealResultList = validateSaveOp(conf, costCfgDealResultList, keyAndCostCfgDyMap);
            // 根据校验结果成本设置类型进行对应的处理
            batchDealImportUsableData(costCfgDealResultList, oriDBKeyAndCostCfgDyMap, conf);
            logger.info("CostCfgImportService batchDealImportUsableData  end 1-9");
            // An empty string means the batch ran to the end without an exception; row-level
            // failures are reported only through the log cache.
            return "";
        } catch (Exception e) {
            logger.error("CostCfgImportService dataImportOneBatch error...", e);
            return e.getMessage();
        }
    }

    /**
     * Splits rows into new ones (no stored record under their row key) and existing ones, and runs
     * "save_validate" on each group in its own call. The returned list keeps only rows without
     * logged errors, with new rows first and existing rows after them.
     */
    private static List<ImportRowEntity> validateSaveOp(CostCfgImportConfig conf, List<ImportRowEntity> costCfgDealResultList, Map<String, DynamicObject> keyAndCostCfgDyMap) {
        List<ImportRowEntity> convertImportAddRowList = new ArrayList<>(10);
        List<ImportRowEntity> convertImportUpdateRowList = new ArrayList<>(10);
        for (ImportRowEntity importableRowInfo : costCfgDealResultList) {
            String rowKey = importableRowInfo.getRowKey();
            DynamicObject dbDynamicObj = keyAndCostCfgDyMap.get(rowKey);
            if (dbDynamicObj == null) {
                convertImportAddRowList.add(importableRowInfo);
            } else {
                convertImportUpdateRowList.add(importableRowInfo);
            }
        }
        executeOp("save_validate", convertImportAddRowList, conf);
        executeOp("save_validate", convertImportUpdateRowList, conf);
        logger.info("CostCfgImportService executeOp save_validate end 1-7");
        Map<Integer, List<String>> logCache = conf.getLogCache();
        convertImportAddRowList = filterRightRows(convertImportAddRowList, logCache);
        convertImportUpdateRowList = filterRightRows(convertImportUpdateRowList, logCache);
        List<ImportRowEntity> costCfgImportList = new ArrayList<>(10);
        costCfgImportList.addAll(convertImportAddRowList);
        costCfgImportList.addAll(convertImportUpdateRowList);
        logger.info("CostCfgImportService filterRightRows end 1-8");
        return costCfgImportList;
    }

    /**
     * Routes each row by the status of its stored record. A row with no record is saved as new,
     * status A or B is saved as an update, and status C gets a new time version built from the
     * stored record with the imported values laid over it. Any other status is neither saved nor
     * versioned, and this method logs no error for it. An empty list returns before any query.
     */
    private static void batchDealImportUsableData(List<ImportRowEntity> costCfgDealResultList,
                                           Map<String, DynamicObject> oriDBKeyAndCostCfgDyMap, CostCfgImportConfig conf) {
        logger.info("CostCfgImportService batchDealImportUsableData  begin 1-1");
        if (CollectionUtils.isEmpty(costCfgDealResultList)) {
            return;
        }
        // The set is empty, so the second transferDynamicObject copy skips no field of the
        // imported object.
        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        List<ImportRowEntity> needSaveAddList = new ArrayList<>(10);
        List<ImportRowEntity> needSaveUpdateList = new ArrayList<>(10);
        List<DynamicObject> newHisDys = new ArrayList<>(10);
        List<ImportRowEntity> newHisImportRowEntity = new ArrayList<>(10);
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        Long costStruId = costCfgImportParamEntity.getCostStruId();
        String billFormId = costCfgImportParamEntity.getBillFormId();
        // Collects the cost segment store objects produced while version objects are filled; they
        // are saved together in one call after the versions are saved.
        DynamicObjectCollection costSegTypeStoreDyList = new DynamicObjectCollection();
        SWCDataServiceHelper costSegStoreHelper = new SWCDataServiceHelper("pcs_costsegstore");
        Map<Long, String> costStruDimensionIdMap =
                CostCfgHelper.getCostStruDimensionIdStorageNumberMap(costStruId);
        String costSourceType = CostCfgHelper.getCostType(billFormId);
        for (ImportRowEntity importableRowInfo : costCfgDealResultList) {
            DynamicObject currEntityDyObj = importableRowInfo.getDyObj();
            String rowKey = importableRowInfo.getRowKey();
            DynamicObject dbDynamicObj = oriDBKeyAndCostCfgDyMap.get(rowKey);
            if (dbDynamicObj == null) {
                needSaveAddList.add(importableRowInfo);
            } else {
                String status = dbDynamicObj.getString("status");
                // 更新
                if (("A".equals(status)) || ("B".equals(status))) {
                    needSaveUpdateList.add(importableRowInfo);
                } else if ("C".equals(status)) {
                    SWCDataServiceHelper serviceHelper =
                            new SWCDataServiceHelper(dbDynamicObj.getDataEntityType().getName());
                    DynamicObject hisDyn = serviceHelper.generateEmptyDynamicObject();
                    // The stored record is copied first and the imported object second, so
                    // imported values overwrite stored ones on the new version.
                    SWCHisBaseDataHelper.transferDynamicObject(dbDynamicObj, hisDyn, null, null);
                    SWCHisBaseDataHelper.transferDynamicObject(currEntityDyObj, hisDyn, ignoreKeysSet, null);
                    // Marks the object as a status C, enabled version and links it to its base
                    // record through boid, which is set to the stored record's id.
                    hisDyn.set("status", "C");
                    hisDyn.set("enable", "1");
                    hisDyn.set("boid", dbDynamicObj.get("id"));
                    // Segment info is filled for "costCfg" on every version, and for the item and
                    // dept bills it is filled a second time for the cost type, using that bill's
                    // source type.
                    CostCfgHelper.fillCostSegmentInfo("costCfg", "1", costSegStoreHelper, hisDyn,
                            costStruDimensionIdMap, costSegTypeStoreDyList);
                    if ("pcs_costitemcfg".equals(billFormId) || "pcs_costdeptcfg".equals(billFormId)) {
                        CostCfgHelper.fillCostSegmentInfo("costCfgType", costSourceType, costSegStoreHelper, hisDyn,
                                costStruDimensionIdMap, costSegTypeStoreDyList);
                    }
                    newHisDys.add(hisDyn);
                    newHisImportRowEntity.add(importableRowInfo);
                }
            }
        }
        logger.info("CostCfgImportService batchDealImportUsableData executeOp begin 1-2");
        // New rows are saved before updated rows; each call logs its per-row errors and adds its
        // saved sheet rows through dealOperationResult.
        executeOp("save", needSaveAddList, conf);
        executeOp("save", needSaveUpdateList, conf);
        logger.info("CostCfgImportService batchDealImportUsableData executeOp end 1-2");
        // All status C rows go to saveTimeVersion in one call; when there are none, an empty array
        // is passed.
        HisResponse<VersionChangeRespData> response =
                BaseDataHisHelper.saveTimeVersion(newHisDys.toArray(new DynamicObject[newHisDys.size()]), true);
        logger.info("CostCfgImportService batchDealImportUsableData saveTimeVersion end 1-3");
        // The segment store objects are saved no matter what the version response reports.
        costSegStoreHelper.save(costSegTypeStoreDyList);
        setLogInfoByResponse(response, newHisImportRowEntity, conf);
        logger.info("CostCfgImportService batchDealImportUsableData setLogInfoByResponse end 1-4");
    }

    /**
     * 根据成本设置时间轴返回结果设置导入日志
     *
     * @param response
     * @param newHisImportRowEntity
     * @param conf
     */
    private static void setLogInfoByResponse(HisResponse<VersionChangeRespData> response,
                                             List<ImportRowEntity> newHisImportRowEntity, CostCfgImportConfig conf) {
        // The version response carries no per-row detail, so a non-empty error message is logged
        // on every row that was sent for versioning. Otherwise each row adds its number of sheet
        // rows to saveExcelRows; for example, entities holding 3 and 1 rows add 4. A null response
        // is treated as success.
        Map<Integer, List<String>> logCache = conf.getLogCache();
        if (response != null && SWCStringUtils.isNotEmpty(response.getErrorMessage())) {
            String errorMessage = response.getErrorMessage();
            for (ImportRowEntity importRowEntity : newHisImportRowEntity) {
                CostCfgImportLoggerHelper.putRowErrors(errorMessage, importRowEntity, logCache);
            }

        } else {
            int excelNum = 0;
            for (ImportRowEntity importRowEntity : newHisImportRowEntity) {
                List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
                int i = (jsonObjectDataList == null) ? 0 : jsonObjectDataList.size();
                excelNum += i;
            }
            conf.setSaveExcelRows(conf.getSaveExcelRows() + excelNum);
        }
    }

    /**
     * Returns a new, empty set sized for six entries, so no field is excluded when imported values
     * are copied.
     */
    private static Set<String> getIgnoreKeysSet() {
        return Sets.newHashSetWithExpectedSize(6);
    }

    /**
     * Each entity's costCfgNumber must already be a DynamicObject; a null or a non-object value
     * throws, and dataImportOneBatch catches it as a batch failure. Only the salary item bill
     * fills both lists, with one entry per row each and in the same order.
     */
    private static void initSourceIdList(String billFormId, List<Long> sourceIdList, List<Long> salaryFileIdList,
                                  List<ImportRowEntity> costCfgDealResultList) {
        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
            DynamicObject costCfgDy =
                    (DynamicObject)importRowEntity.getJsonObjectData().get("costCfgNumber");
            long sourceId = costCfgDy.getLong("id");
            sourceIdList.add(sourceId);
            if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                DynamicObject costSalaryFileItemDy =
                        (DynamicObject)importRowEntity.getJsonObjectData().get("salaryFileNumber");
                long salaryFileId = costSalaryFileItemDy.getLong("id");
                salaryFileIdList.add(salaryFileId);
            }
        }
    }

    /**
     * Returns a new list without every entity whose own row index has any entry in the log cache;
     * the input list is not changed.
     */
    private static List<ImportRowEntity> filterRightRows(
            List<ImportRowEntity> costCfgDealResultList, Map<Integer, List<String>> logCache) {
        return costCfgDealResultList.stream()
                .filter(o1 -> !logCache.containsKey(o1.getRowIndex()))
                .collect(Collectors.toList());

    }

    /**
     * Runs a platform operation on the rows' objects and does nothing for an empty list. Each
     * object's id is mapped to its row so that results, which are reported by primary key, can be
     * traced back to rows. For "save" only, an extension plugin gets the objects through an event,
     * and if it leaves a non-empty collection there, that collection is saved instead. The options
     * mark the call as an import and set hasRight to "true".
     */
    public static void executeOp(String opName, List<ImportRowEntity> costCfgDealResultList, CostCfgImportConfig conf) {
        if (CollectionUtils.isEmpty(costCfgDealResultList)) {
            return;
        }
        List<DynamicObject> waitDys = new ArrayList<>(10);
        Map<Long, ImportRowEntity> costCfgDataMap = new HashMap<>(16);
        for (int i = 0; i < costCfgDealResultList.size(); i++) {
            ImportRowEntity rowEntity = costCfgDealResultList.get(i);
            DynamicObject dy = rowEntity.getDyObj();
            waitDys.add(dy);
            costCfgDataMap.put(dy.getLong("id"), rowEntity);
        }
        if ("save".equals(opName)) {
            ICostCfgImportExtService extService = new CostCfgImportExtService();
            CostCfgEvent event = new CostCfgEvent(waitDys);
            HRPluginProxy<ICostCfgImportExtService> hrPluginProxy =
                    HRPlugInProxyFactory.create(extService, ICostCfgImportExtService.class,
                            "kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgImportExtService#setCostCfgImportValue", null);
            hrPluginProxy.callReplaceIfPresent(service -> {
                service.setCostCfgImportValue(event);
                return null;
            });
            List<DynamicObject> costCfgColl = event.getCostCfgColl();
            if (!CollectionUtils.isEmpty(costCfgColl)) {
                waitDys = costCfgColl;
            }
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isimport", "1");
        operateOption.setVariableValue("hasRight", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = opImpl.localInvokeOperation(opName,
                waitDys.toArray(new DynamicObject[0]), operateOption);
        dealOperationResult(costCfgDataMap, operationResult, conf, opName);
    }

    /**
     * 处理操作结果
     *
     * @param costCfgDataMap
     * @param operationResult
     * @param conf
     * @param opName
     */
    private static void dealOperationResult(Map<Long, ImportRowEntity> costCfgDataMap,
                                            OperationResult operationResult, CostCfgImportConfig conf, String opName) {
        // On failure, each error or validation entry is matched to its row through the primary key
        // and logged. When the failure has no entries but does have a message, that message is
        // logged on every row of the call. For "save", successfully saved keys are counted in both
        // branches, so a partly successful save still adds its rows.
        Map<Integer, List<String>> logCache = conf.getLogCache();
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                ImportRowEntity importRowEntity =
                        costCfgDataMap.get(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
                CostCfgImportLoggerHelper.putRowErrors(operateInfo.getMessage(), importRowEntity, logCache);
            }
            if ("save".equals(opName)) {
                setSaveExcelRows(costCfgDataMap, operationResult, conf);
            }
            String msg = operationResult.getMessage();
            if(CollectionUtils.isEmpty(operateInfos) && SWCStringUtils.isNotEmpty(msg)) {
                for (ImportRowEntity importRowEntity : costCfgDataMap.values()) {
                    CostCfgImportLoggerHelper.putRowErrors(msg, importRowEntity, logCache);
                }
            }
        } else {
            if ("save".equals(opName)) {
                setSaveExcelRows(costCfgDataMap, operationResult, conf);
            }
 
        }

    }

    /**
     * Sums the sheet rows held by each successfully saved entity; for example, two successes
     * holding 3 and 2 rows add 5 to saveExcelRows. Every success key must be present in the map,
     * otherwise the lookup yields null and the size call throws.
     */
    private static void setSaveExcelRows(Map<Long, ImportRowEntity> costCfgDataMap, OperationResult operationResult, CostCfgImportConfig conf) {
        int excelNum = 0;
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        for (Object idObj : successPkIds) {
            ImportRowEntity importRowEntity =
                    costCfgDataMap.get(Long.parseLong(String.valueOf(idObj)));
            List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
            int i = (jsonObjectDataList == null) ? 0 : jsonObjectDataList.size();
            excelNum += i;
        }
        conf.setSaveExcelRows(conf.getSaveExcelRows() + excelNum);
    }


    /**
     * 校验表头
     *
     * @return String
     */
    public String validatorImportData(Map<String, String> costCfgHeaders, Sheet sheet) {
        // Returns an empty string when the sheet matches the template, or otherwise the first
        // failure message. The checks run in order: the first row is not empty, the column count
        // is the same, each column matches its template header by position either as is or with a
        // "* " prefix, and there are data rows beyond the header. Matching by position relies on
        // costCfgHeaders iterating in column order.
        List<String> excelHeader = CostCfgImportSheetHandler.getExcelHeader(sheet);
        // excelHeader为空代表第一行没有数据
        if (excelHeader.isEmpty()) {
            return ResManager.loadKDString("解析Excel失败，在第一行没有读取到任何数据。", "CostCfgImportService_22", SWC_PCS_BUSINESS);
        }
        if (excelHeader.size() != costCfgHeaders.size()) {
            return ResManager.loadKDString("表头字段与模板不一致，导入失败。", "CostCfgImportService_23", SWC_PCS_BUSINESS);
        }
        Collection<String> valueCollection = costCfgHeaders.values();
        List<String> valueList = new ArrayList<>(valueCollection);
        for (int i = 0; i < excelHeader.size(); i++) {
            String column = valueList.get(i);
            String excelColumn = excelHeader.get(i);
            //没有必填标记，对应的Map里也没有必填，加个必填标记对应的值就不相等了
            if (!SWCStringUtils.equals(column, excelColumn) && !SWCStringUtils.equals("* " + column, excelColumn)) {
                return String.format(Locale.ROOT, ResManager.loadKDString("表头字段与模板不一致，导入失败。", "CostCfgImportService_23", SWC_PCS_BUSINESS),excelColumn);
            }
        }
        // getLastRowNum is the zero-based index of the last row, so a sheet of just the header
        // gives 0 and one with a single extra row gives 1; both are rejected, and data has to
        // reach at least row index 2.
        int lastRowNum = sheet.getLastRowNum();
        // lastRowNum为最后一行的索引，不大于1时视为没有数据行
        if (lastRowNum <= 1) {
            return ResManager.loadKDString("解析Excel失败，除了表头没有读取到任何数据。", "CostCfgImportService_35", SWC_PCS_BUSINESS);
        }
        return "";
    }


    /**
     * Reads the required columns, key-to-name map and dimension objects from the parameters. Any
     * exception is logged and swallowed, leaving errors logged so far in place and the remaining
     * rows unchecked.
     */
    private static void validateImportData(List<ImportRowEntity> costCfgBatchList, Map<Integer, List<String>> logCache, CostCfgImportParamEntity costCfgImportParamEntity) {
        try {
            logger.info("CostCfgImportValidator validateMustInputAndRight begin 1");
            String billFormId = costCfgImportParamEntity.getBillFormId();
            List<String> mustInputColumn = costCfgImportParamEntity.getMustInputColumn();
            Map<String, String> colKeyAndColNameMap = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
            Map<String, DynamicObject> columnKeyAndDimensionDyMap = costCfgImportParamEntity.getColumnKeyAndDimensionDyMap();
            // 验证必录项，列值是否可以
            validateMustInputAndRight(billFormId, costCfgBatchList, mustInputColumn, colKeyAndColNameMap, columnKeyAndDimensionDyMap, logCache);
            logger.info("CostCfgImportValidator validateMustInputAndRight end 2");
        } catch (Exception e) {
            logger.error("CostCfgImportValidator validateImportData error: ", e);
        }
    }

    /**
     * 校验必录项及列值
     *
     * @param costCfgDealResultList
     * @param mustInputColumn
     * @param colKeyAndColNameMap
     * @param logCache
     */
    private static void validateMustInputAndRight(String billFormId,
                                                  List<ImportRowEntity> costCfgDealResultList,
                                                  List<String> mustInputColumn,
                                                  Map<String, String> colKeyAndColNameMap,
                                                  Map<String, DynamicObject> columnKeyAndDimensionDy,
                                                  Map<Integer, List<String>> logCache) {
        List<String> costTypeNameList = CostExportCommonHelper.getCostTypeNameList();
        Map<String, String> costTypeNameByFormIdMap = CostExportCommonHelper.getCostTypeNameMapByFormId(billFormId);
        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
            List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
            if (CollectionUtils.isEmpty(jsonObjectDataList)) {
                String errorMessage = ResManager.loadKDString("请填写“成本设置”。", "CostCfgImportDataOperate_7", SWC_PCS_BUSINESS);
                int rowIndex = importRowEntity.getRowIndex();
                CostCfgImportLoggerHelper.putRowError(rowIndex, errorMessage, logCache);
                continue;
            }
            for (JSONObject jsonData : jsonObjectDataList) {
                String mustInputError = validatorMustInputColumn(jsonData, mustInputColumn, colKeyAndColNameMap, columnKeyAndDimensionDy);
                String typeError = validatorCostCfgEntryType(billFormId, jsonData, costTypeNameList, costTypeNameByFormIdMap);
                String dateError = validatorDate(jsonData);
                String percentError = validatorProportion(jsonData);
                String allErrorMessage = mustInputError + typeError + dateError + percentError;
                if (SWCStringUtils.isNotEmpty(allErrorMessage)) {
                    int rowIndex = importRowEntity.getRowIndex();
                    // The entry's own rowIndex is unboxed to int, so every entry JSON must carry
                    // that key or unboxing throws.
                    int rowEntryIndex = jsonData.getInteger("rowIndex");
                    CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, allErrorMessage, logCache);
                }
            }
        }
    }

    /**
     * @param jsonData
     * @param mustInputColumn
     * @param colKeyAndColNameMap
     * @param columnKeyAndDimensionDy
     * @return
     */
    private static String validatorMustInputColumn(JSONObject jsonData,
                                            List<String> mustInputColumn,
                                            Map<String, String> colKeyAndColNameMap,
                                            Map<String, DynamicObject> columnKeyAndDimensionDy) {
        StringBuilder sb = new StringBuilder();
        for (String columnKey : mustInputColumn) {
            boolean flag = jsonData.containsKey(columnKey);
            if (flag) {
                String columnValue = jsonData.getString(columnKey);
                if (SWCStringUtils.isEmpty(columnValue)) {
                    String columnName = colKeyAndColNameMap.get(columnKey);
                    String errorMessage = ResManager.loadKDString("{0}字段不能为空。", "CostCfgImportService_25", SWC_PCS_BUSINESS,
                            new Object[] {columnName});
                    sb.append(errorMessage);
                }
            }
        }
        // 只有优先、兜底类型的成本设置需校验必录的成本维度
        String costCfgType = jsonData.getString("costCfgType");
        if (CostExportCommonHelper.getPriorityTypeName().equals(costCfgType)
                || CostExportCommonHelper.getRevealTypeName().equals(costCfgType)) {
            for (Iterator<Map.Entry<String, DynamicObject>> iterator = columnKeyAndDimensionDy.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, DynamicObject> next = iterator.next();
                DynamicObject dimensionDy = next.getValue();
                boolean isRequired = dimensionDy.getBoolean("isrequired");
                int storageSetNumber = dimensionDy.getInt("storageset.number");
                if (isRequired) {
                    String value = jsonData.getString("segment" + storageSetNumber);
                    if (SWCStringUtils.isEmpty(value)) {
                        String costDimensionName = dimensionDy.getString("costdimension.name");
                        String errorMessage = ResManager.loadKDString("{0}字段不能为空。", "CostCfgImportService_25", SWC_PCS_BUSINESS,
                                new Object[] {costDimensionName});
                        sb.append(errorMessage);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * 校验日期格式是否可以转成Date类型
     * @param jsonData
     * @return
     */
    private static String validatorDate(JSONObject jsonData) {
        // A null effective date passes. Otherwise the text must be exactly 10 characters and parse
        // with the yyyy-MM-dd pattern, so a date written with a single-digit month or day is
        // rejected by its length before any parsing.
        Object bsedObj = jsonData.get("bsed");
        String error = "";
        if (bsedObj == null ){
            return error;
        }
        if (String.valueOf(bsedObj).length() != 10) {
            error = String.format(Locale.ROOT, ResManager.loadKDString("生效日期需按“yyyy-mm-dd”格式填写，请调整。", "CostCfgImportService_26", SWC_PCS_BUSINESS),bsedObj);
        } else {
            try {
                SWCDateTimeUtils.parseDate(String.valueOf(bsedObj), "yyyy-MM-dd");
            } catch (ParseException e) {
                error = String.format(Locale.ROOT, ResManager.loadKDString("生效日期需按“yyyy-mm-dd”格式填写，请调整。", "CostCfgImportService_26", SWC_PCS_BUSINESS),bsedObj);
            }
        }
        return error;
    }

    /**
     * A null proportion passes. The decimal-place count is taken from the text returned by
     * numberRemoveZero, and more than two places is rejected; the original text is then parsed and
     * must lie in (0, 100], so 0 and 100.01 fail while 100 passes. Non-numeric text makes
     * BigDecimal throw NumberFormatException, which gives the two-decimal message. A valid value
     * is stored back into the JSON as a BigDecimal.
     */
    private static String validatorProportion(JSONObject jsonData) {
        Object proportionObj = jsonData.get("proportion");
        String error = "";
        if (proportionObj == null) {
            return error;
        }
        try {
            String proportionStr = String.valueOf(proportionObj);
            String result = CostCommonHelper.numberRemoveZero(proportionStr);
            if (result.contains(".")) {
                int length = result.length();
                String substring = result.substring(result.indexOf('.') + 1, length);
                if(substring.length() > 2){
                    return ResManager.loadKDString("“百分比”只能输入2位小数的数值。", "CostCfgImportService_38", SWC_PCS_BUSINESS);
                }
            }
            BigDecimal proportion = new BigDecimal(proportionStr);
            if (proportion.compareTo(BigDecimal.ZERO) <= 0
                    || proportion.compareTo(new BigDecimal(100)) > 0) {
                error = ResManager.loadKDString("百分比超出数值范围(0,100]。", "CostCfgImportService_37", SWC_PCS_BUSINESS);
            } else {
                jsonData.put("proportion", proportion);
            }
        } catch (Exception e) {
            error = ResManager.loadKDString("“百分比”只能输入2位小数的数值。", "CostCfgImportService_39", SWC_PCS_BUSINESS);
        }
        return error;
    }

    /**
     * Returns false at the first character that is not "0"; for example, "000" gives true and
     * "010" gives false.
     */
    public static boolean isAllZero(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!"0".equals(text.substring(i,i+1))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty type passes, and a name missing from the global type list fails. For the item and
     * dept bills the name must also have a value in the per-form map; other bills accept any name
     * on the global list.
     */
    private static String validatorCostCfgEntryType(String billFormId, JSONObject jsonData, List<String> costTypeNameList, Map<String, String> costTypeNameByFormIdMap) {
        String errorMessage = "";
        String costTypeName = jsonData.getString("costCfgType");
        if (SWCStringUtils.isEmpty(costTypeName)) {
            return errorMessage;
        }
        if (costTypeNameList.contains(costTypeName)) {
            String costTypeNameValue = costTypeNameByFormIdMap.get(costTypeName);
            if ("pcs_costitemcfg".equals(billFormId) && SWCStringUtils.isEmpty(costTypeNameValue)) {
                errorMessage = ResManager.loadKDString("薪酬项目成本设置中只有“成本设置”和“优先成本设置”两种类型。", "CostCfgImportService_29", SWC_PCS_BUSINESS);
            } else if ("pcs_costdeptcfg".equals(billFormId) && SWCStringUtils.isEmpty(costTypeNameValue)) {
                errorMessage = ResManager.loadKDString("组织薪酬成本设置中，只有“成本设置”和“兜底成本设置”两种类型。", "CostCfgImportService_30", SWC_PCS_BUSINESS);
            }
        } else {
            errorMessage = ResManager.loadKDString("成本类型不存在。", "CostCfgImportService_31", SWC_PCS_BUSINESS);
        }
        return errorMessage;
    }

}
