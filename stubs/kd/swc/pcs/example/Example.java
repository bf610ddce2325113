// Plays the platform's part for a try of the module (the platform cannot be had here).
package kd.swc.pcs.example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AmountColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.AllotDetailHelper;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateBatchResult;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillExportHelper;
import kd.swc.pcs.business.costcfg.CalculateChainDefaultValueHelper;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportSheetHandler;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcfg.service.CostCfgImportService;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.bos.orm.ORM;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.pcs.business.costcfg.CostCfgInterfaceHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.upgrade.CostAllocationOrgUpdateTask;
import kd.swc.pcs.business.upgrade.CostCfgDimValueUpdateTask;
import kd.swc.pcs.business.upgrade.CostConstIdValUpdateTask;
import kd.swc.pcs.business.upgrade.CostEmpCfgUpdateTask;

/**
 * Loads the example data (example/data.json into the record store, example/schema.sql into the
 * SQL database), runs one job of the module as the platform would call it and prints what the
 * job left. Usage: {@code Example JOB [FILE]}.
 */
public class Example {

    /** Sheet rows the platform's import reader hands on in one call. */
    private static final int IMPORT_CHUNK_ROWS = 1000;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("jobs: upgrade-alloc-org upgrade-dim-value upgrade-const-id upgrade-emp-cfg cfg-interface cfg-export"
                + " cfg-import setup chain-defaults allot-detail allot-bill allot-bill-export allot-adjust allot-reset allot-list setup-form");
            return;
        }
        load();
        System.out.println(run(args[0], args.length > 1 ? args[1] : null));
    }

    /** Runs a job on the loaded data and returns what it printed. */
    @SuppressWarnings("unchecked")
    public static String run(String job, String file) throws Exception {
        switch (job) {
            case "upgrade-alloc-org":
                runTask(new CostAllocationOrgUpdateTask());
                return show("pcs_costallocation", "hrorg") + show("pcs_allottask", "hrorg")
                    + sql("t_pcs_costsetuprst", "fhrorgid") + sql("t_pcs_allotdetail", "fpersonorgid");
            case "upgrade-dim-value":
                runTask(new CostCfgDimValueUpdateTask());
                return show("pcs_costsegstore", "segment1") + show("pcs_costdeptcfg", "costcfgentryentity");
            case "upgrade-const-id":
                runTask(new CostConstIdValUpdateTask());
                return show("pcs_costsetupconst", "segmentidval") + show("pcs_costsetupconst", "segmentvalmd5");
            case "upgrade-emp-cfg":
                runTask(new CostEmpCfgUpdateTask());
                return show("pcs_costempcfg", "empposorgrel");
            case "cfg-interface":
                Map<String, Object> param = (Map<String, Object>) plain(JSON.parseObject(
                    file == null ? read("example/costcfg-records.json") : readFile(file)));
                new CostCfgInterfaceHelper().saveCostCfg(param);
                return JSON.toJSONString(param, true) + '\n' + show("pcs_costdeptcfg", "costcfgentryentity");
            case "setup":
                View list = new View(null, null);
                CostSetUpHelper.saveCostUpCustomizeInfo(new ClosedCallBackEvent(plain(JSON.parseObject(
                    file == null ? read("example/setup-rows.json") : readFile(file)))), list);
                return list.notices + "\n" + show("pcs_costsetuprst", "enable") + show("pcs_costsetuprst", "entryentity")
                    + show("pcs_costsetupconst", "segmentval") + show("pcs_costsetuprsthis", "entryentity");
            case "chain-defaults":
                JSONObject chain = JSON.parseObject(file == null ? read("example/chain-defaults.json") : readFile(file));
                Map<Long, JSONArray> rules = new HashMap<>();
                chain.getJSONObject("rules").forEach((dim, rule) -> rules.put(Long.valueOf(dim), (JSONArray) rule));
                StringBuilder values = new StringBuilder();
                for (DynamicObject dim : ORM.find("lcs_costdimension", null, "id")) {
                    for (Object source : chain.getJSONArray("sources")) {
                        values.append(chain.getString("entity")).append(' ').append(source).append(' ').append(dim.getString("number"))
                            .append('=').append(CalculateChainDefaultValueHelper.getCalculateChainDefaultValue(
                                ((Number) source).longValue(), chain.getString("entity"), dim, rules)).append('\n');
                    }
                }
                return values.toString();
            case "allot-bill":
                Map<String, Object> filter = new HashMap<>();
                filter.put("costadaptionid", 500L);
                filter.put("hrorg", 100L);
                filter.put("caltaskaccord", "3");
                filter.put("caltaskidlist", new ArrayList<>(java.util.Arrays.asList(3001L)));
                return new CostBuildAllotBillService().buildAllotBill(filter) + "\n" + show("pcs_allotbill", "billno")
                    + show("pcs_allotbill", "amountsum") + show("pcs_allotbill", "entryentity") + show("pcs_allotdetail", "allotbillno");
            case "allot-bill-export":
                String built = run("allot-bill", null);
                return built.substring(0, built.indexOf('\n') + 1) + exportBills(file == null ? File.createTempFile("allotbill", ".xlsx").getPath() : file);
            case "allot-detail":
                Map<Long, DynamicObject> tasks = new HashMap<>();
                ORM.find("hsas_calpayrolltask", null, "id").forEach(task -> tasks.put(task.getLong("id"), task));
                CostAllotValidateBatchResult batch = new CostAllotValidateBatchResult(tasks);
                new AllotDetailHelper().validateCostAllotDetails(batch);
                StringBuilder refused = new StringBuilder(batch.isFlag() ? "refused as a whole (licence check)\n" : "");
                batch.getResultMap().forEach((task, result) -> refused.append("task ").append(task).append(result.isFlag()
                    ? " refused " + result.getMessage() : " may generate its details").append('\n'));
                return refused.toString();
            case "allot-adjust":
                return adjust(file);
            case "allot-reset":
                int deleted = CostAllotDetailHelper.deleteAllotTaskAndDetail(new ArrayList<>(java.util.Arrays.asList(
                    file == null ? 3001L : Long.parseLong(file))));
                return "allocation tasks deleted " + deleted + '\n' + show("pcs_allottask", "caltask")
                    + show("pcs_allotdetail", "caltask") + show("hsas_calperson", "allotstatus");
            case "allot-list":
                StringBuilder shown = new StringBuilder();
                AmountColumnDesc column = new AmountColumnDesc(
                    ORM.type("pcs_allotdetail").entryType("pcs_allotdetailentry").getProperty("assuamount"));
                for (DynamicObject detail : ORM.find("pcs_allotdetail", null, "id")) {
                    for (DynamicObject row : detail.getDynamicObjectCollection("pcs_allotdetailentry")) {
                        PackageDataEvent cell = new PackageDataEvent(column, row);
                        CostAllotDetailHelper.setGridScaleField(cell, "assuamount", "assucurrency", row.getInt("assucurrency.amtprecision"));
                        shown.append(detail.getPkValue()).append(' ').append(row.get("costitem")).append(' ')
                            .append(cell.getFormatValue() == null ? row.getString("assuamount") : cell.getFormatValue()).append('\n');
                    }
                }
                return shown.toString();
            case "setup-form":
                return setUpForm(file == null ? 3001L : Long.parseLong(file));
            case "cfg-import":
                return importFile(file);
            case "cfg-export":
                return export(file);
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    /**
     * Opens the cost set-up form as the platform would: its dynamic entry for the example structure
     * with the cost object columns (type "0") and without (another type), the entry's properties,
     * and the calculation-person list of the task.
     */
    private static String setUpForm(long calTaskId) {
        StringBuilder sb = new StringBuilder();
        long struId = ORM.find("lcs_coststru", null, "id").get(0).getLong("id");
        for (String type : new String[] {"0", "1"}) {
            EntryAp entry = CostSetUpHelper.createDynamicEntryAp("entryentity");
            CostSetUpHelper.dynamicCreateEntryApItem(entry, new EntityMetadata(), struId, type);
            MainEntityType mainType = new MainEntityType("pcs_costsetup");
            mainType.entryType("entryentity");
            for (DynamicObject column : CostSetUpHelper.addNewFixColumn(CostCfgHelper.getSortedDimensionList(struId, null, ""), type)) {
                CostSetUpHelper.createPropByType(mainType, column, "entryentity");
            }
            sb.append("type ").append(type).append(", entry ").append(entry.getKey()).append('\n');
            for (Object item : entry.getItems()) {
                EntryFieldAp column = (EntryFieldAp) item;
                sb.append(column.getKey()).append(' ').append(column.getName()).append(' ')
                    .append(column.getTextAlign() == null ? "left" : column.getTextAlign()).append(column.getCtlTips() == null ? "" : " hover tip").append('\n');
            }
            List<String> props = new ArrayList<>();
            mainType.getAllEntities().get("entryentity").getProperties().forEach(prop -> props.add(prop.getName()));
            sb.append("entry properties ").append(props).append('\n');
        }
        ListShowParameter list = CostSetUpHelper.getCalTableListForm("example", calTaskId);
        if (list == null) {
            return sb + "no calculation task " + calTaskId + '\n';
        }
        return sb + list.getFormId() + " of " + list.getBillFormId() + ", page " + list.getPageId() + '\n'
            + new java.util.TreeMap<>(list.getCustomParams()) + '\n';
    }

    /**
     * Saves a cost adjustment of an allocation detail as its form does: the form's values (FILE,
     * else example/adjust-rows.json) with the detail's id as the form's parameter and the detail's
     * scheme, org and currency in the page cache; prints what the save left.
     */
    private static String adjust(String path) throws Exception {
        JSONObject values = JSON.parseObject(path == null ? read("example/adjust-rows.json") : readFile(path));
        Long detailId = values.getLong("allotDetailId");
        values.remove("allotDetailId");
        DynamicObject record = new DynamicObject(ORM.type("pcs_costadjustment"));
        fill(record, values, new ArrayList<>());
        View list = new View(null, null);
        View form = new View(record, list);
        form.getFormShowParameter().setCustomParam("allotDetailId", detailId);
        DynamicObject detail = CostAllotDetailHelper.queryCostAllotByPkId(detailId);
        SWCPageCache cache = new SWCPageCache(form);
        cache.put("costAdapterId", detail.getString("costadapter.id"));
        cache.put("org", detail.getString("personorg"));
        cache.put("calcurrency", detail.getString("costadapter.currency.id"));
        cache.put("assucurrency", detail.getString("costadapter.currency.id"));
        cache.saveChanges();
        CostAllotDetailHelper.doSaveCostAdjustment(form);
        return String.join("\n", list.notices) + "\nadjusted " + CostAllotDetailHelper.isExistsAdjustment(detailId) + '\n'
            + show("pcs_allotdetail", "isadjustment", "adjuststatus", "parentid", "costsetupconst", "allotbillno", "pcs_allotdetailentry")
            + show("pcs_costsetupconst", "segmentval", "segmentidval") + show("pcs_operaterec", "operatetype")
            + show("pcs_adjustmentopdetail", "adjustmentoprec", "opallotdetail", "newallotdetail")
            + show("pcs_allotbill", "billno", "amountsum", "entryentity");
    }

    /**
     * Downloads the department import template of the example scheme as the list's import form
     * would, adds the stored department configs of the scheme as rows (as the list's export does)
     * and reads the workbook back. FILE, if given, is the folder written to.
     */
    private static String export(String folder) throws Exception {
        if (folder != null) {
            System.setProperty("pcs.export.dir", folder);
        }
        DynamicObject adaption = ORM.find("lcs_costadaption", null, "id").get(0);
        View list = new View(null, null);
        list.setBillFormId("pcs_costdeptcfg");
        list.getFormShowParameter().setCaption("Department cost");
        DynamicObject form = new DynamicObject(ORM.type("pcs_costcfgimport"));
        form.set("costadaption", adaption);
        View view = new View(form, list);
        new CostCfgImportService().downLoadTemplate(view);
        String path = new SWCPageCache(view).get("url");
        if (path == null) {
            return String.join("\n", view.notices);
        }
        List<String> keys = new ArrayList<>(CostCfgExportHelper.getExportColumnMap("pcs_costdeptcfg", adaption.getLong("id")).keySet());
        List<List<Object>> rows = new ArrayList<>();
        for (DynamicObject cfg : ORM.find("pcs_costdeptcfg", new QFilter[] {new QFilter("costadapter.id", "=", adaption.getLong("id"))}, "id")) {
            for (DynamicObject entry : cfg.getDynamicObjectCollection("costcfgentryentity")) {
                Map<String, Object> values = new HashMap<>();
                values.put("orgNumber", cfg.getString("createorg.number"));
                values.put("costCfgNumber", cfg.getString("source.number"));
                values.put("costCfgName", cfg.getString("source.name"));
                values.put("bsed", cfg.get("bsed") == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(cfg.getDate("bsed")));
                values.put("proportion", entry.getBigDecimal("calcostproportion").stripTrailingZeros().toPlainString());
                DynamicObject segment = entry.getDynamicObject("costsegstore");
                values.put("costCfgType", segment == null || !"3".equals(segment.getString("type"))
                    ? CostExportCommonHelper.getCostCfgTypeName() : CostExportCommonHelper.getRevealTypeName());
                for (String key : keys) {
                    if (segment != null && key.startsWith("segment")) {
                        values.put(key, CostSetUpHelper.getNameVal(segment.getString(key)));
                    }
                }
                rows.add(keys.stream().map(values::get).collect(java.util.stream.Collectors.toList()));
            }
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(new java.io.FileInputStream(path))) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheetAt(0);
            rows.forEach(row -> writeRow(sheet, row));
            try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
                wb.write(out);
            }
        }
        return path + '\n' + readSheet(path);
    }

    /**
     * Imports a workbook in the template's layout (FILE, else example/costcfg-import.xlsx) into
     * the department configs of the example scheme, with the parameters the import form sets up,
     * and prints the counts, the rows refused with their messages and the stored configs.
     */
    private static String importFile(String path) throws Exception {
        String billFormId = "pcs_costdeptcfg";
        DynamicObject adaption = ORM.find("lcs_costadaption", null, "id").get(0);
        Map<String, String> headers = CostCfgExportHelper.getExportColumnMap(billFormId, adaption.getLong("id"));
        CostCfgImportParamEntity param = new CostCfgImportParamEntity();
        param.setBillFormId(billFormId);
        param.setCostAdaptionId(adaption.getLong("id"));
        param.setCostAdaptionName(adaption.getString("name"));
        param.setCostCfgTypeId(CostCommonHelper.getCostCfgTypeIdByFormId(billFormId));
        param.setCostStruId(CostCfgExportHelper.queryCostStruByAdapter(param.getCostAdaptionId()));
        param.setColumnKeyAndColumnNameMap(headers);
        param.setColKeyNameMap(headers);
        DynamicObjectCollection dims = CostCommonHelper.getCostStruDimById(param.getCostStruId());
        DynamicObjectCollection shown = CostCfgHelper.getNeedShowDimensionColl(param.getCostCfgTypeId(), "COST", dims);
        dims.forEach(dim -> param.getColumnKeyAndDimensionDyMap().put("segment" + dim.getString("storageset.number"), dim));
        shown.forEach(dim -> param.getNeedShowColumnKeyAndDimensionDyMap().put("segment" + dim.getString("storageset.number"), dim));
        param.setShowDimName(CostCfgImportHelper.getShowDimNameByShowDim(shown));
        param.setColumnKeyAndQueryMap(CostCfgImportHelper.initQueryDbNameAndTypeMap(billFormId, param.getCostAdaptionId()));
        param.setCostTypeNameMap(CostExportCommonHelper.getCostTypeNameMapByFormId(billFormId));
        param.setMustInputColumn(new ArrayList<>(java.util.Arrays.asList("orgNumber", "costCfgNumber", "costCfgType", "proportion")));
        try (InputStream in = path == null ? Example.class.getClassLoader().getResourceAsStream("example/costcfg-import.xlsx")
            : new java.io.FileInputStream(path); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheetAt(0);
            String error = new CostCfgImportService().validatorImportData(headers, sheet);
            if (!error.isEmpty()) {
                return error;
            }
            List<String> header = CostCfgImportSheetHandler.getExcelHeader(sheet);
            Map<String, String> nameToKey = new HashMap<>();
            headers.forEach((key, name) -> nameToKey.put(name, key));
            for (int i = 0; i < header.size(); i++) {
                param.getColIndexNameMap().put(i, header.get(i));
            }
            param.setColIndexKeyMap(CostCfgImportService.getColumnIndexAndColKeyMap(param.getColIndexNameMap(), nameToKey));
            DataFormatter formatter = new DataFormatter();
            List<Map<Integer, String>> rows = new ArrayList<>();
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                Map<Integer, String> cells = new HashMap<>();
                if (sheet.getRow(r) != null) {
                    sheet.getRow(r).forEach(cell -> {
                        String text = formatter.formatCellValue(cell).trim();
                        if (!text.isEmpty()) {
                            cells.put(cell.getColumnIndex(), text);
                        }
                    });
                }
                rows.add(cells);
            }
            CostCfgImportConfig conf = new CostCfgImportConfig();
            conf.setCostCfgImportParamEntity(param);
            // The platform's reader hands the sheet rows on in chunks of IMPORT_CHUNK_ROWS.
            for (int from = 0; from < rows.size(); from += IMPORT_CHUNK_ROWS) {
                CostCfgImportService.importCostCfgData(conf, rows.subList(from, Math.min(rows.size(), from + IMPORT_CHUNK_ROWS)));
            }
            StringBuilder sb = new StringBuilder("rows " + conf.getDealRows() + ", failed " + conf.getFailRows() + '\n');
            conf.getErrorList().forEach(row -> sb.append("refused ").append(row).append('\n'));
            return sb + show(billFormId, "boid", "iscurrentversion", "bsed", "costcfgentryentity") + show(billFormId, "costcfgtypeentryentity");
        }
    }

    /**
     * Writes the stored allocation bills to a workbook as the bill list's export does: per bill its
     * head (key and value rows), the entry captions and one row per entry with the dimension
     * columns of its constant; then reads the workbook back.
     */
    private static String exportBills(String path) throws IOException {
        List<Long> billIds = CostAllotBillExportHelper.getAllotBillList(new ArrayList<>());
        Map<Long, String> billNumbers = new HashMap<>();
        Map<Long, Long> adapterOfBill = CostAllotBillExportHelper.queryAdapterIdByAllotBills(billIds, billNumbers);
        Map<Long, Long> struOfAdapter = CostAllotBillExportHelper.queryCostStruByAdapter(new ArrayList<>(adapterOfBill.values()));
        List<Long> struIds = new ArrayList<>(struOfAdapter.values());
        Map<Long, Map<String, String>> columnsOfStru = CostAllotBillExportHelper.getDynamicColumnMap(struIds);
        Map<Long, Map<String, String>> dimsOfStru = CostAllotBillExportHelper.queryCostStruMap(struIds);
        Map<String, DynamicObject> dimensions = new HashMap<>();
        Map<String, HashMap<String, DynamicObject>> baseData = new HashMap<>();
        for (DynamicObject dim : ORM.find("lcs_costdimension", null, "id")) {
            dimensions.put(dim.getString("id"), dim);
            HashMap<String, DynamicObject> records = new HashMap<>();
            String entity = "1".equals(dim.getString("valuetype")) ? dim.getString("valuesource.number") : "bos_assistantdata_detail";
            ORM.find(entity, null, "id").forEach(record -> records.put(record.getString("id"), record));
            baseData.put(dim.getString("id"), records);
        }
        Map<Long, DynamicObject> constants = new HashMap<>();
        ORM.find("pcs_costsetupconst", null, "id").forEach(constant -> constants.put(constant.getLong("id"), constant));
        try (XSSFWorkbook wb = new XSSFWorkbook(); java.io.OutputStream out = new java.io.FileOutputStream(path)) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
            for (DynamicObject bill : ORM.find("pcs_allotbill", new QFilter[] {new QFilter("id", "in", billIds)}, "id")) {
                Long struId = struOfAdapter.get(adapterOfBill.get(bill.getLong("id")));
                for (Map<String, Object> head : CostAllotBillExportHelper.setAllotBillInfo(bill, bill.getInt("costadapter.currency.amtprecision"))) {
                    writeRow(sheet, head.values());
                }
                List<String> keys = new ArrayList<>(java.util.Arrays.asList("rowSeq", "costitem", "assuamount", "startdate", "enddate", "paydate"));
                keys.addAll(columnsOfStru.get(struId).keySet());
                List<Object> captions = new ArrayList<>(keys.subList(0, 6));
                captions.addAll(columnsOfStru.get(struId).values());
                writeRow(sheet, captions);
                List<Map<String, Object>> entries = new ArrayList<>();
                CostAllotBillExportHelper.setAllotBillEntryInfo(constants, dimensions, 1, bill, entries, baseData, dimsOfStru.get(struId));
                for (Map<String, Object> entry : entries) {
                    List<Object> cells = new ArrayList<>();
                    keys.forEach(key -> cells.add(entry.get(key)));
                    writeRow(sheet, cells);
                }
            }
            wb.write(out);
        }
        return path + '\n' + readSheet(path);
    }

    private static void writeRow(org.apache.poi.ss.usermodel.Sheet sheet, java.util.Collection<Object> cells) {
        org.apache.poi.ss.usermodel.Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        int i = 0;
        for (Object cell : cells) {
            row.createCell(i++).setCellValue(cell == null ? "" : cell.toString());
        }
    }

    /** The cells of the first sheet of a workbook, one line per row, separated by " | ". */
    public static String readSheet(String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (XSSFWorkbook wb = new XSSFWorkbook(new java.io.FileInputStream(path))) {
            DataFormatter formatter = new DataFormatter();
            wb.getSheetAt(0).forEach(row -> {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(formatter.formatCellValue(cell)));
                sb.append(String.join(" | ", cells)).append('\n');
            });
        }
        return sb.toString();
    }

    /** A form of the example: its record, its parent, the notices it showed and the actions it sent. */
    static class View extends ListView {
        final List<String> notices = new ArrayList<>();
        private final FormShowParameter parameter = new FormShowParameter();
        private final DynamicObject record;
        private final IFormView parent;

        View(DynamicObject record, IFormView parent) {
            this.record = record;
            this.parent = parent;
        }

        public FormShowParameter getFormShowParameter() {
            return parameter;
        }

        public IFormView getMainView() {
            return parent;
        }

        public IFormView getParentView() {
            return parent;
        }

        public IDataModel getModel() {
            return () -> record;
        }

        public IPageCache getPageCache() {
            return key -> new SWCPageCache(this).get(key);
        }

        public String getPageId() {
            return "example";
        }

        public <T> T getService(Class<T> serviceClass) {
            return serviceClass.cast((IClientViewProxy) (action, param) -> notices.add(action + ' ' + param));
        }

        public void invokeOperation(String operationKey) {
            notices.add(operationKey);
        }

        public void showErrorNotification(String message) {
            notices.add(message);
        }

        public void showForm(FormShowParameter parameter) {
            notices.add(parameter.getFormId());
        }

        public void sendFormAction(IFormView view) {
        }
    }

    private static void runTask(AbstractTask task) {
        task.setTaskId("example");
        task.execute(RequestContext.get(), new HashMap<>());
    }

    /** One line per stored record of the entity: its id and the values of the properties. */
    public static String show(String entity, String... props) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject record : ORM.find(entity, null, "id")) {
            sb.append(entity).append(' ').append(record.getPkValue());
            for (String prop : props) {
                Object value = record.get(prop);
                if (value instanceof DynamicObjectCollection) {
                    List<Object> rows = new ArrayList<>();
                    ((DynamicObjectCollection) value).forEach(row -> rows.add(row.getValues()));
                    value = rows;
                }
                sb.append(' ').append(prop).append('=').append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String sql(String table, String column) {
        StringBuilder sb = new StringBuilder();
        DB.queryDataSet("example", null, "select fid, " + column + " from " + table + " order by fid", null)
            .forEach(row -> sb.append(table).append(' ').append(row.get("fid")).append(' ').append(column).append('=')
                .append(row.get(column)).append('\n'));
        return sb.toString();
    }

    /** Empties the stores and loads the example data into them. */
    public static void load() throws IOException {
        ORM.clear();
        for (String statement : read("example/schema.sql").split(";")) {
            if (!statement.trim().isEmpty()) {
                DB.execute(null, statement, null);
            }
        }
        JSONObject data = JSON.parseObject(read("example/data.json"));
        Map<String, DynamicObject> byRef = new HashMap<>();
        List<Object[]> refs = new ArrayList<>();
        List<DynamicObject> records = new ArrayList<>();
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject record = new DynamicObject(ORM.type(entity));
                fill(record, rows.getJSONObject(i), refs);
                byRef.put(entity + ':' + record.getPkValue(), record);
                records.add(record);
            }
        }
        for (Object[] ref : refs) {
            DynamicObject target = byRef.get((String) ref[2]);
            if (target == null) {
                throw new IllegalStateException("no record " + ref[2]);
            }
            ((DynamicObject) ref[0]).set((String) ref[1], target);
        }
        ORM.store(records.toArray(new DynamicObject[0]));
    }

    /** Sets the values of a JSON record: "@entity:id" refers to a record, an object is a referenced record kept only there, "date:yyyy-MM-dd" is a date, an array of objects is an entry. */
    private static void fill(DynamicObject record, JSONObject json, List<Object[]> refs) {
        json.forEach((key, value) -> {
            if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection(record.getDataEntityType().entryType(key), record);
                for (int i = 0; i < ((JSONArray) value).size(); i++) {
                    fill(rows.addNew(), ((JSONArray) value).getJSONObject(i), refs);
                }
                record.set(key, rows);
            } else if (value instanceof JSONObject) {
                DynamicObject ref = new DynamicObject(ORM.type(key));
                fill(ref, (JSONObject) value, refs);
                record.set(key, ref);
            } else if (value instanceof String && ((String) value).startsWith("@")) {
                refs.add(new Object[] {record, key, ((String) value).substring(1)});
            } else if (value instanceof String && ((String) value).startsWith("date:")) {
                try {
                    record.set(key, new SimpleDateFormat("yyyy-MM-dd").parse(((String) value).substring(5)));
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            } else if (value instanceof Integer) {
                record.set(key, ((Integer) value).longValue());
            } else {
                record.set(key, value);
            }
        });
    }

    /** The JSON as the open API hands it on: HashMaps and ArrayLists. */
    private static Object plain(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            ((JSONObject) json).forEach((key, value) -> map.put(key, plain(value)));
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) json).forEach(value -> list.add(plain(value)));
            return list;
        }
        return json;
    }

    private static String readFile(String path) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static String read(String resource) throws IOException {
        try (InputStream in = Example.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
