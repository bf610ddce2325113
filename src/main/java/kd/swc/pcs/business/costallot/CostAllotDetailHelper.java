package kd.swc.pcs.business.costallot;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AmountColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.common.constants.OperateTypeEnum;

/***
 * 成本分摊明细辅助工具类
 */
public class CostAllotDetailHelper  {


    /**
     * Shared logger; the save and bill-building flows record failures here and do not rethrow
     * them.
     */
    private static final Log LOGGER = LogFactory.getLog(CostAllotDetailHelper.class);
    /**
     * Key of the entry collection on pcs_allotdetail; each entry row holds a cost item, amounts
     * and currencies.
     */
    private static final String PCS_ALLOTDETAILENTRY = "pcs_allotdetailentry";
    /** 整单拷贝时不复制的字段 */
    private static final String[] FILTRATION_BASICFIELD = {"id", "allotbillstatus", "allotbillno", "allotbill",
            "isadjustment"};

    /**
     * 成本分摊明细参数 主键ID
     * @param selectProperties
     * @param allotDetailId
     * @return
     */
    public static DynamicObject queryCostAllotByPkId(String selectProperties,Long allotDetailId){
        // Loads only the listed properties of one pcs_allotdetail record by primary key.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        return helper.queryOne(selectProperties,allotDetailId);
    }

    /**
     * 根据成本分摊任务获取审核通过状态下集合
     * @param selectProperties
     * @param calTaskList
     * @return
     */
    public static DynamicObjectCollection queryAllotDetailBillList(String selectProperties, List<Long> calTaskList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltask","in",calTaskList);
        // Narrows the match to details of the given calculation tasks whose allotbillstatus is
        // "B".
        qFilter.and(new QFilter("allotbillstatus","=","B"));
       return helper.queryOriginalCollection(selectProperties,new QFilter[]{qFilter});
    }

    /**
     * 根据主表当前行，判断是否存在成本调整数据
     * @param allotDetailId
     * @return
     */
    public static boolean isExistsAdjustment(Long allotDetailId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        // Copies made by the copy methods below store the source id in parentid, so this is true
        // once any reversal or adjustment copy of the record exists.
        return helper.isExists(new QFilter[]{new QFilter("parentid","=",allotDetailId)});
    }

    /**
     * 根据成本分摊明细 主键ID
     *
     * @param allotDetailId
     * @return
     */
    public static DynamicObject queryCostAllotByPkId(Long allotDetailId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        // Loads the whole record, entries included, which generateBalanceAllotDetail later copies
        // and negates.
        return helper.queryOne(allotDetailId);
    }

    /**
     * 生成成本调整-余额冲销 单据整单拷贝
     */
    public static DynamicObject copyWholeAllotDetail2Balance(DynamicObject allotDetail) {
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        // Starts from an empty pcs_allotdetail so the copy gets a new identity rather than the
        // source's id.
        DynamicObject allotDetailCopied = allotDetailHelper.generateEmptyDynamicObject();

        //过滤无用字段
        Set<String> filtrationFields = new HashSet<>(Arrays.asList(FILTRATION_BASICFIELD));
        // Fields in FILTRATION_BASICFIELD are skipped, so the copy does not inherit the source's
        // id, number, status, bill link or adjustment flag.
        HRDynamicObjectUtils.copy(allotDetail,allotDetailCopied,filtrationFields);

        //更新相关对象的值
        Long userId = RequestContext.get().getCurrUserId();
        Date currentTime = new Date();
        allotDetailCopied.set("createtime",currentTime);
        allotDetailCopied.set("creator",userId);
        allotDetailCopied.set("modifier",userId);
        allotDetailCopied.set("modifytime",currentTime);
        // Adjust status "1" marks the reversal copy; the per-row adjustment copies get "2" and the
        // original gets "0" in updateAllotDetail.
        allotDetailCopied.set("adjuststatus", "1");//4.调整状态不为空
        allotDetailCopied.set("allotbillstatus", "A");//5.单据状态 暂存
        // parentid links the copy back to its source; isExistsAdjustment and
        // updateDetailModifyTime both query by this link.
        allotDetailCopied.set("parentid",allotDetail.getLong("id"));//6.上级 成本分摊明细 不为空
        // Clears the bill link so the copy can be picked up by buildAllotBill on its own.
        allotDetailCopied.set("allotbill",0L);//7.分配单清空
        return allotDetailCopied;
    }


    /**
     * 生成成本调整-成本调整 单据整单拷贝
     * 整单自复制
     */
    public static DynamicObject copyWholeAllotDetail2CostAdjustment(DynamicObject allotDetail) {
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObject allotDetailCopied = allotDetailHelper.generateEmptyDynamicObject();

        //过滤无用字段
        Set<String> filtrationFields = new HashSet<>(Arrays.asList(FILTRATION_BASICFIELD));
        // The cost element is left out here because saveAllotDetail assigns each copy the element
        // matching its own form row.
        filtrationFields.add("costsetupconst");
        HRDynamicObjectUtils.copy(allotDetail,allotDetailCopied,filtrationFields);

        //更新相关对象的值
        Long userId = RequestContext.get().getCurrUserId();
        Date currentTime = new Date();
        allotDetailCopied.set("createtime",currentTime);
        allotDetailCopied.set("creator",userId);
        allotDetailCopied.set("modifier",userId);
        allotDetailCopied.set("modifytime",currentTime);
        allotDetailCopied.set("adjuststatus","2");//4.调整状态不为空
        allotDetailCopied.set("allotbillstatus", "A");//5.单据状态 暂存
        allotDetailCopied.set("parentid",allotDetail.getLong("id"));//6.上级 成本分摊明细 不为空
        allotDetailCopied.set("allotbill",0L);//7.分配单清空
        return allotDetailCopied;
    }


    /**
     * 生成成本调整-余额冲销 单据整单拷贝并冲销调整分录
     */
    public static DynamicObject generateBalanceAllotDetail(DynamicObject allotDetail){
        // The reversal starts as a draft copy of the original with adjust status "1".
        DynamicObject balanceAllotDetail = copyWholeAllotDetail2Balance(allotDetail);
        DynamicObjectCollection balanceAllotDetailEntry = balanceAllotDetail.getDynamicObjectCollection(CostAllotDetailHelper.PCS_ALLOTDETAILENTRY);
        // Each entry is negated so that, once saved, it cancels the original's amounts; for
        // example an assuamount of 100.00 becomes -100.00. Both amounts must be non-null for
        // negate to succeed.
        balanceAllotDetailEntry.forEach(balanceAllotDetailEntryObj->{
            BigDecimal assuAmount = balanceAllotDetailEntryObj.getBigDecimal("assuamount");
            BigDecimal calAmount = balanceAllotDetailEntryObj.getBigDecimal("calamount");
            assuAmount = assuAmount.negate();
            calAmount = calAmount.negate();
            balanceAllotDetailEntryObj.set("assuamount",assuAmount);
            balanceAllotDetailEntryObj.set("calamount",calAmount);
        });
        return balanceAllotDetail;
    }

    /**
     * 成本调整-实际量方调整 保存时的业务处理
     */
    public static void doSaveCostAdjustment(IFormView view) {
        // Handle of the new transaction; it stays null if TX.requiresNew throws, which is why the
        // later uses check it.
        TXHandle txHandle = null;
        // Collects the ids of every saved detail, the reversal and the new adjustment details, for
        // bill building after the transaction.
        List<Long> allotDetailIdList = new ArrayList<>(10);
        try {
            // requiresNew gives these saves their own transaction, so steps 2 to 6 commit or roll
            // back together, independently of any caller transaction.
            txHandle = TX.requiresNew();
            /*如果实际分摊量方的调整金额合计与成本调整调整金额差了几分几毫，就自动平一下*/
            adjustAmount(view);

            //1.获取页面上需要调整的成本调整对象
            Long allotDetailId = (Long) view.getFormShowParameter().getCustomParam("allotDetailId");
                DynamicObject allotDetail = CostAllotDetailHelper.queryCostAllotByPkId(allotDetailId);//成本分摊明细对象
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotdetail");

                //2.成本分摊明细余额 取反并保存
                DynamicObject balanceAllotDetail = generateBalanceAllotDetail(allotDetail);
                String description = view.getModel().getDataEntity().getString("description");
                // Saves the original with its adjustment flag through the helper while its entity
                // is still pcs_allotdetail.
                updateAllotDetail(allotDetail, serviceHelper);
                balanceAllotDetail.set("description",description);//描述
            // Saved with the same helper before saveCostConst switches its entity away from
            // pcs_allotdetail.
            Object balanceAllotDetailSaved = serviceHelper.saveOne(balanceAllotDetail);
                allotDetailIdList.add(Long.valueOf(((DynamicObject) balanceAllotDetailSaved).getLong("id")));

                //3.准备成本要素
                long costStructId = balanceAllotDetail.getLong("costadapter.coststru.id");
                // Loaded before any new element is saved, so it holds only elements that existed
                // before this save; generateConst and saveAllotDetail both test against it.
                Map<String,Long> costSetUpConstValMd5RefIdMapDB = queryCostSetUpConstValMd5RefIdMap(costStructId);//数据库内所有成本要素 md5和id的集合
                // Leaves the helper's entity set to pcs_costsetupconst; saveAllotDetail resets it.
                Map<String,Long> setUpConstMd5RefIdMap = saveCostConst(view, costStructId, serviceHelper,costSetUpConstValMd5RefIdMapDB);//本次保存的所有成本要素 md5和id集合
                // Dimension order from the structure; the same map is used wherever a segment id
                // string and its MD5 are built, so the lookups agree.
                Map<Long,String> costDimensionIdRefStorageSetNumberMap = getCostDimensionIdRefStorageSetNumberMap(costStructId);

                //4.复制成本调整-成本调整分摊明细,因此时分录是绑定好成本要素的，直接整个拷贝也可行.且载入分录信息
                Object[] allotDetailSavedArr = saveAllotDetail(view, allotDetail, serviceHelper,costSetUpConstValMd5RefIdMapDB,setUpConstMd5RefIdMap,costDimensionIdRefStorageSetNumberMap);
                //5.生成成本调整操作记录
                Object operateRecSavedObj = saveOperateRec(serviceHelper);
                //6.生成成本调整操作明细
                saveAdjustmentOpDetail(serviceHelper, allotDetailIdList, allotDetailId, allotDetailSavedArr, operateRecSavedObj);
        } catch (Exception e) {
            // The message is logged and the exception rethrown, so the form sees the failed save
            // and no bill is built from the rolled-back details.
            LOGGER.error("save costAdjustment error.....{}",e.getMessage());
            if(txHandle != null){
                // Marks the whole new transaction for rollback, so the reversal, the flagged
                // original and any new elements or details are discarded together.
                txHandle.markRollback();
            }
            throw e;
        } finally {
            if(txHandle != null){
                // Closing the handle ends the transaction: it commits unless markRollback was
                // called.
                txHandle.close();
            }
        }
        //7.生成分配单
        buildAllotBill(allotDetailIdList, view);
    }


    /**
     * 自动平一下差额
     * @param view
     */
    private static void adjustAmount(IFormView view) {

        // Rows of the adjustment grid on the form; each row carries its own real quantity and real
        // amount.
        DynamicObjectCollection allotDetailPageEntry = view.getModel().getDataEntity().getDynamicObjectCollection("allotdetailent");
        // With one row or none nothing changes; a single row keeps the value the user typed.
        if(allotDetailPageEntry.size() > 1){
            BigDecimal assBigDecimalSum = BigDecimal.ZERO;
            BigDecimal calBigDecimalSum = BigDecimal.ZERO;

            // Sums every row except the last.
            for (int i = 0; i < allotDetailPageEntry.size()-1; i++) {
                DynamicObject allotDetailPageDy = allotDetailPageEntry.get(i);
                BigDecimal assBigDecimal = allotDetailPageDy.getBigDecimal("realassamount");
                BigDecimal calBigDecimal = allotDetailPageDy.getBigDecimal("realcalamount");
                assBigDecimalSum = assBigDecimalSum.add(assBigDecimal);
                calBigDecimalSum = calBigDecimalSum.add(calBigDecimal);
            }

            BigDecimal assAmount =  view.getModel().getDataEntity().getBigDecimal("assuamount");
            BigDecimal calAmount =  view.getModel().getDataEntity().getBigDecimal("calamount");

            // The last row takes the remainder so the rows add up exactly to the header. For
            // example, with a header quantity of 10 and rows 3.33, 3.33 and anything, the last row
            // becomes 10 - 6.66 = 3.34. The amount column is balanced the same way.
            allotDetailPageEntry.get(allotDetailPageEntry.size() - 1).set("realassamount",assAmount.subtract(assBigDecimalSum));
            allotDetailPageEntry.get(allotDetailPageEntry.size() - 1).set("realcalamount",calAmount.subtract(calBigDecimalSum));
        }
    }

    /**
     * 执行生成分配单方法
     * @param allotDetailIdList
     * @param view
     */
    private static void buildAllotBill(List<Long> allotDetailIdList, IFormView view) {
        try {

            // No bill is built when nothing was saved or when the form's createallotbilll option
            // is off.
            if(allotDetailIdList.isEmpty() || !view.getModel().getDataEntity().getBoolean("createallotbilll"))
                return;

            CostBuildAllotBillService costBuildAllotBillService = new CostBuildAllotBillService();
            Map<String, Object> filterMap = new HashMap<>(allotDetailIdList.size());

            // The adapter and org ids are read as strings from the page cache; without either no
            // bill is built.
            String costAdapterIdStr = view.getPageCache().get("costAdapterId");
            Long costAdapterId = costAdapterIdStr == null ? null : Long.valueOf(costAdapterIdStr);

            if(costAdapterId == null){
                LOGGER.error("no costAdapterId, do not build allotbill");
                return;
            }

            DynamicObject splitBillRule = CostSplitHelper.getSplitBillRuleByAdaptionId(costAdapterId);
            // A split rule id of 0 is passed when the adapter has no split rule.
            long splitBillRuleId = splitBillRule == null ? 0 : splitBillRule.getLong("id");

            String orgStr = view.getPageCache().get("org");
            Long org = orgStr == null ? null : Long.valueOf(orgStr);
            if(org == null) {
                LOGGER.error("no org, do not build allotbill");
                return;
            }
            // Keys expected by CostBuildAllotBillService.buildAllotBill; the detail ids include
            // the reversal and every new adjustment detail.
            filterMap.put("allotDetailIdList",allotDetailIdList);
            filterMap.put("costadaptionid", costAdapterId);
            filterMap.put("splitbillruleid", splitBillRuleId);
            filterMap.put("hrorg", org);
            Map<String, Object> result = costBuildAllotBillService.buildAllotBill(filterMap);
            // A bill save that failed and was rolled back comes back as errorMsg and is shown as
            // a failure below.
            if (result.containsKey("errorMsg")) {
                throw new KDException(String.valueOf(result.get("errorMsg")));
            }
        } catch (Exception e) {
            LOGGER.error("build AllotBill error:{}",e.getMessage());
            // The error shows on the parent view because the adjustment itself has already been
            // saved.
            view.getParentView().showErrorNotification(ResManager.loadKDString("生成分配单失败，请手动重新生成。", "CostAllotDetailHelper_0", "swc-pcs-business", new Object[0]));
            // Sends the pending action to the parent view so that its notification is displayed.
            view.sendFormAction(view.getParentView());
        }
    }


    /**
     * 修改成本分摊明细对象
     * @param allotDetail
     * @param serviceHelper
     */
    private static void updateAllotDetail(DynamicObject allotDetail, SWCDataServiceHelper serviceHelper) {
        // Read before anything is changed, so an existing adjust status from an earlier adjustment
        // is kept.
        String adjustStatus = allotDetail.getString("adjuststatus"); //调整状态
        // Always marks the record as adjusted, including on repeat adjustments.
        allotDetail.set("isadjustment", true);//是否调整
        // Status "0" and the modify time are set only on the first adjustment, when no status
        // exists yet.
        if(SWCStringUtils.isEmpty(adjustStatus)){
            allotDetail.set("adjuststatus", "0");//调整状态
            allotDetail.set("modifytime",new Date());//修改时间
        }
        long userId = RequestContext.get().getCurrUserId();
        // The creator field is overwritten with the current user on every adjustment.
        allotDetail.set("creator",userId); //创建人
        // Relies on the helper's entity still being pcs_allotdetail at this point in
        // doSaveCostAdjustment.
        serviceHelper.saveOne(allotDetail);
    }

    /**
     * 数据库没有 才生成 保存在成本要素 方便比对
     * @param view
     * @param costStructId
     * @param serviceHelper
     * @param costSetUpConstValMd5RefIdMapDB
     * @return
     */
    private static Map<String,Long> saveCostConst(IFormView view, long costStructId, SWCDataServiceHelper serviceHelper, Map<String, Long> costSetUpConstValMd5RefIdMapDB){
        // Reads the form rows after adjustAmount has already balanced them.
        DynamicObjectCollection allotDetailPageEntry = view.getModel().getDataEntity().getDynamicObjectCollection("allotdetailent");
        //生成成本要素
        DynamicObjectCollection costConstColl = generateConst(allotDetailPageEntry,costStructId, costSetUpConstValMd5RefIdMapDB);

        //成本要素映射
        Map<String,Long> setUpConstMd5RefIdMap = new HashMap<>(allotDetailPageEntry.size());
        // When every row already matches an element, nothing is saved and the map comes back
        // empty.
        if (!costConstColl.isEmpty()) {
            //批量保存成本要素
            serviceHelper.setEntityName("pcs_costsetupconst");//设置实体
            Object[] costConstSaved  = serviceHelper.save(costConstColl);
            if(costConstSaved != null){
                for (Object costConstSavedObj : costConstSaved) {
                    DynamicObject costConst = (DynamicObject)costConstSavedObj;
                    String costStructCfgValueMd5 = costConst.getString("segmentvalmd5");
                    long costSetupConstId = costConst.getLong("id");
                    // Keyed by segmentvalmd5 so saveAllotDetail can find the new element from a
                    // row's own MD5.
                    setUpConstMd5RefIdMap.put(costStructCfgValueMd5, costSetupConstId);
                }
            }
        }
        return setUpConstMd5RefIdMap;
    }


    /**
     * 按页面分录生成成本调整分摊明细并保存
     * @param view
     * @param allotDetail
     * @param serviceHelper
     * @param costSetUpConstValMd5RefIdMap
     * @return
     */
    private static Object[] saveAllotDetail(IFormView view, DynamicObject allotDetail,
                                            SWCDataServiceHelper serviceHelper, Map<String, Long> costSetUpConstValMd5RefIdMap,
                                            Map<String, Long> setUpConstMd5RefIdMap, Map<Long, String> costDimensionIdRefStorageSetNumberMap){
        //1.页面上分录生成
        serviceHelper.setEntityName("pcs_allotdetail");//设置实体
        DynamicObjectCollection allotDetailColl  = new DynamicObjectCollection();
        DynamicObjectCollection allotDetailPageEntry = view.getModel().getDataEntity().getDynamicObjectCollection("allotdetailent");

        // Read once per save; it decides whether rows without a cost element or with a zero
        // quantity are dropped.
        boolean isSkipCalZeroDetail = CostHelper.isSkipCalZeroDetail();
        //2.遍历分录
        for(DynamicObject allotDetailEntObj : allotDetailPageEntry){
            //复制创建
            DynamicObject allotDetailCopied = copyWholeAllotDetail2CostAdjustment(allotDetail);
            String costSetUpConstVal = allotDetailEntObj.getString("costsetupconstval");
            String idSetUpConstVal = allotDetailEntObj.getString("setupconstval");
            // The same dot-joined id string that generateConst hashed, so the MD5 computed below
            // matches the element keys.
            String costSetUpConstSegmentIdVal = getSegmentIdValue(idSetUpConstVal,costDimensionIdRefStorageSetNumberMap);
            BigDecimal realAssAmount = allotDetailEntObj.getBigDecimal("realassamount");

            //成本要素为空或调整量方为0的记录，按配置跳过
            if(SWCStringUtils.isEmpty(costSetUpConstSegmentIdVal) || realAssAmount.compareTo(BigDecimal.ZERO) == 0){
                LOGGER.error("costSetUpcConstVal or realAssAmount is null.costSetUpConstSegmentIdVal:{},realAssAmount:{}",costSetUpConstSegmentIdVal,realAssAmount);
                if(isSkipCalZeroDetail){
                    continue;
                }
            }

            String costStructCfgValueMd5 = SWCStringUtils.getMD5str(costSetUpConstSegmentIdVal);

            allotDetailCopied.set("costsetupconstval", costSetUpConstVal);
            Long costSetUpConstId = setUpConstMd5RefIdMap.get(costStructCfgValueMd5);
            // An element that existed before this save takes priority over one created in this
            // save for the same MD5.
            Long existedCostSetUpConstId = costSetUpConstValMd5RefIdMap.get(costStructCfgValueMd5);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsetupconst");
            // If neither map has the MD5 (for example an empty segment string in a kept row),
            // costsetupconst stays unset, because the copy excluded it.
            if(existedCostSetUpConstId != null){
                DynamicObject existedCostSetUpConstDy = helper.loadSingle(existedCostSetUpConstId);
                allotDetailCopied.set("costsetupconst", existedCostSetUpConstDy);
            }else if(costSetUpConstId != null){
                DynamicObject costSetUpConstDy = helper.loadSingle(costSetUpConstId);
                allotDetailCopied.set("costsetupconst", costSetUpConstDy);
            }

            // The entry is built new rather than copied, so it carries only the cost item, the
            // form's real amounts and the page-cached currencies.
            DynamicObject allotDetailEntryObj = serviceHelper.generateEmptyEntryDynamicObject(CostAllotDetailHelper.PCS_ALLOTDETAILENTRY);
            allotDetailEntryObj.set("costitem",allotDetailEntObj.getLong("costitem.id"));
            allotDetailEntryObj.set("assuamount",allotDetailEntObj.getBigDecimal("realassamount"));  //成本调整里的调整量方
            allotDetailEntryObj.set("calamount",allotDetailEntObj.getBigDecimal("realcalamount"));  //成本调整里的调整金额
            allotDetailEntryObj.set("calcurrency",Long.valueOf(view.getPageCache().get("calcurrency")));
            allotDetailEntryObj.set("assucurrency",Long.valueOf(view.getPageCache().get("assucurrency")));

            DynamicObjectCollection entryColl = allotDetailCopied.getDynamicObjectCollection(CostAllotDetailHelper.PCS_ALLOTDETAILENTRY);
            // Drops the entries copied from the original so that each new detail has exactly one
            // entry, the one for its form row.
            entryColl.clear(); //清掉分录
            entryColl.add(allotDetailEntryObj);
            allotDetailColl.add(allotDetailCopied);
        }
        // Saves all rows in one call; an empty collection is passed through to save unchanged.
        return serviceHelper.save(allotDetailColl);
    }


    /**
     * 生成数据库中尚不存在的成本要素
     * @param allotDetailPageEntry
     * @param costStructId
     * @param costSetUpConstValMd5RefIdMapDB
     * @return
     */
    private static DynamicObjectCollection generateConst(DynamicObjectCollection allotDetailPageEntry, long costStructId, Map<String,Long> costSetUpConstValMd5RefIdMapDB){
        DynamicObjectCollection costConstColl = new DynamicObjectCollection();
        // ORM is used only to reserve ids ahead of the save.
        ORM orm = ORM.create();
        Map<Long, String> costDimensionIdRefStorageSetNumberMap = getCostDimensionIdRefStorageSetNumberMap(costStructId);//成本维度
        // The number of ids to reserve; it may exceed the number of elements actually built, and
        // any extra ids are left unused.
        int createConstSize = getCreateConstSize(allotDetailPageEntry, costSetUpConstValMd5RefIdMapDB, costDimensionIdRefStorageSetNumberMap);//新增数量
        DynamicObject emptyCostSetUpConstObj = BusinessDataServiceHelper.newDynamicObject("pcs_costsetupconst");
        // Ids are set on the new elements before saving; index below walks this array, so it must
        // not go past createConstSize.
        long[] costSetupConstObjIds = orm.genLongIds(emptyCostSetUpConstObj.getDataEntityType(), createConstSize);
        int index = 0;
        // MD5s of the elements built in this call, so rows sharing a new MD5 build one element.
        Set<String> builtMd5Set = new HashSet<>(allotDetailPageEntry.size());

        //分录
        for(DynamicObject allotDetailEntObj : allotDetailPageEntry){

            BigDecimal realAssAmount = allotDetailEntObj.getBigDecimal("realassamount");
            String idSetUpConstVal = allotDetailEntObj.getString("setupconstval");
            String costSetUpConstSegmentIdVal = getSegmentIdValue(idSetUpConstVal,costDimensionIdRefStorageSetNumberMap);
            // Rows without a quantity or a segment string produce no element; saveAllotDetail
            // deals with them separately.
            if(realAssAmount == null || SWCStringUtils.isEmpty(costSetUpConstSegmentIdVal)){
                LOGGER.error("realAssAmount or setUpConstVal is null,realAssAmount:{},costSetUpConstSegmentIdVal:{}",realAssAmount,costSetUpConstSegmentIdVal);
            }else {
                String costStructCfgValueMd5 = SWCStringUtils.getMD5str(costSetUpConstSegmentIdVal);//成本要素md5
                Long costSetUpConstId = costSetUpConstValMd5RefIdMapDB.get(costStructCfgValueMd5); //根据数据库 查询是否存在成本要素md5对
                // Two rows with the same new MD5 build one element, which both rows then use.
                if(costSetUpConstId == null && builtMd5Set.add(costStructCfgValueMd5))
                {
                    // The row's setupconstval is JSON keyed by dimension id as a string.
                    JSONObject parseObject = JSONObject.parseObject(idSetUpConstVal);
                    DynamicObject costSetUpConstObj = createObjAndSetDefaultVal("pcs_costsetupconst");
                    long costSetupConstId = costSetupConstObjIds[index++];
                    costSetUpConstObj.set("id", costSetupConstId);
                    costSetUpConstObj.set("coststru",costStructId);
                    costSetUpConstObj.set("segmentvalmd5",costStructCfgValueMd5);
                    StringBuilder sb = new StringBuilder();
                    StringBuilder idSb = new StringBuilder();
                    // Follows the structure's dimension order, so segmentval and segmentidval list
                    // the dimensions in that order.
                    for(Map.Entry<Long, String> entry : costDimensionIdRefStorageSetNumberMap.entrySet()){
                        Long costDimensionId = entry.getKey();
                        String storageSetNum = entry.getValue();//存储编码 必须和成本要素的存储集编码一致，不然赋值不上
                        // The storage set number becomes the suffix of the target property; for
                        // example, number 3 writes to segment3.
                        String propertyName = String.join("", "segment", storageSetNum);
                        Object value = parseObject.get(costDimensionId.toString());

                        String nameVal = "";
                        String idVal = "";
                        //成本要素为空
                        if(value == null || "0".equals(String.valueOf(value))){
                            sb.append(' ').append('.');
                            idSb.append(' ').append('.');
                        }else {
                            String valueStr = String.valueOf(value);
                            nameVal = CostSetUpHelper.getNameVal(valueStr);
                            idVal = CostSetUpHelper.getIdVal(valueStr);
                            sb.append(nameVal).append('.');
                            idSb.append(idVal).append('.');

                            // For the stored segment property, the name is replaced by the text
                            // before "||" when the value contains it; for example "A||B" stores
                            // "A".
                            if(SWCStringUtils.isNotEmpty(valueStr)){
                                boolean contains = valueStr.contains("||");
                                if(contains){
                                    nameVal = valueStr.substring(0, valueStr.indexOf("||"));
                                }
                            }
                        }
                        costSetUpConstObj.set(propertyName, nameVal);
                    }
                    // Trims the trailing dot; for two dimensions with the second missing, "N. ."
                    // becomes "N. ".
                    costSetUpConstObj.set("segmentval", sb.length() > 0 ? sb.substring(0,sb.length()-1) : "");
                    costSetUpConstObj.set("segmentidval", idSb.length() > 0 ? idSb.substring(0,idSb.length()-1) : "");
                    costConstColl.add(costSetUpConstObj);
                }
            }
        }
        return costConstColl;
    }

    /**
     * 获取各维度id值 之间用"."号连接
     * @param setUpConstVal
     * @param costDimensionIdRefStorageSetNumberMap
     * @return
     */
    private static String getSegmentIdValue(String setUpConstVal, Map<Long, String> costDimensionIdRefStorageSetNumberMap) {

        // An empty or unparsable setupconstval gives an empty map, and then the method returns an
        // empty string.
        Map<String, Object> setUpConstValMap = SWCJSONUtils.jsonToMap(setUpConstVal);
        StringBuilder sb = new StringBuilder();
        if(!CollectionUtils.isEmpty(setUpConstValMap)){
            Iterator<Map.Entry<Long, String>> iterator = costDimensionIdRefStorageSetNumberMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Long, String> next = iterator.next();
                Long dimensionId = next.getKey();
                // Looked up by the dimension id as a string, matching the JSON keys.
                Object idValueObj = setUpConstValMap.get(String.valueOf(dimensionId));

                // A missing key becomes the text "null", which the test below treats as empty.
                String idValueStr = String.valueOf(idValueObj);
                String idValue = getIdValSubSeparator(idValueStr);
                // Empty, "null" and "0" all become a space placeholder. For example, with
                // dimensions [11, 12] and JSON {"11":"5||x"}, the result is "5. ".
                if(SWCStringUtils.isEmpty(idValue) || "null".equals(idValue) || "0".equals(idValue)){
                    sb.append(' ').append('.');
                }else {
                    sb.append(idValue).append('.');
                }
            }
        }


        // Removes only the final dot; an empty result is what saveAllotDetail and generateConst
        // treat as a row without a cost element.
        String segmentIdValue = sb.length() > 0 ? sb.substring(0,sb.lastIndexOf(".")) : "";
        return segmentIdValue;
    }


    /**
     * 保存操作记录
     * @param serviceHelper
     * @return
     */
    private static Object saveOperateRec(SWCDataServiceHelper serviceHelper){
        // One record is written for each adjustment save, typed as a cost adjustment.
        DynamicObject operateRec = createObjAndSetDefaultVal("pcs_operaterec");
        operateRec.set("operatetype", OperateTypeEnum.COST_ADJUSTMENT.getCode());
        // Leaves the helper's entity as pcs_operaterec until saveAdjustmentOpDetail switches it.
        serviceHelper.setEntityName("pcs_operaterec");//设置实体
        return serviceHelper.saveOne(operateRec);
    }

    /**
     * 保存操作明细
     * @param serviceHelper
     * @param allotDetailIdList
     * @param allotDetailId
     * @param allotDetailSavedArr
     * @param operateRecSavedObj
     */
    private static void saveAdjustmentOpDetail(SWCDataServiceHelper serviceHelper, List<Long> allotDetailIdList, Long allotDetailId, Object[] allotDetailSavedArr, Object operateRecSavedObj) {
        // Without a saved record no operation details are written, and the new detail ids are not
        // added to the bill list.
        if(operateRecSavedObj == null){
            LOGGER.error("operateRec is null");
            return;
        }
        if(allotDetailSavedArr != null && allotDetailSavedArr.length != 0){
            DynamicObjectCollection adjustmentOpDetailColl = new DynamicObjectCollection();
            for(Object allotDetailSaved : allotDetailSavedArr){
                long allotDetailSavedId = ((DynamicObject) allotDetailSaved).getLong("id");
                // Adding the ids here is what puts the new adjustment details into
                // buildAllotBill's input.
                allotDetailIdList.add(Long.valueOf(allotDetailSavedId));
                DynamicObject adjustmentOpDetail = createObjAndSetDefaultVal("pcs_adjustmentopdetail");
                // Each row links the record, the adjusted original and one new detail.
                adjustmentOpDetail.set("adjustmentoprec",operateRecSavedObj);
                adjustmentOpDetail.set("opallotdetail",allotDetailId);
                adjustmentOpDetail.set("newallotdetail",allotDetailSavedId);
                adjustmentOpDetailColl.add(adjustmentOpDetail);
            }
            serviceHelper.setEntityName("pcs_adjustmentopdetail");//设置实体
            serviceHelper.save(adjustmentOpDetailColl);
        }
    }

    /**
     * 加载保存的 成本要素数量
     * @param allotDetailPageEntry
     * @param costSetUpConstValMd5RefIdMap
     * @return
     */
    private static int getCreateConstSize(DynamicObjectCollection allotDetailPageEntry, Map<String, Long> costSetUpConstValMd5RefIdMap, Map<Long, String> costDimensionIdRefStorageSetNumberMap){
        // Counts rows with no database match, so generateConst can reserve one id for each.
        int index = 0;
        for(DynamicObject allotDetailEntObj : allotDetailPageEntry){
            String idSetUpConstVal = allotDetailEntObj.getString("setupconstval");
            // Unlike generateConst, this does not skip rows with an empty segment string or no
            // quantity, so the count can be larger than the number of elements actually built.
            String costSetUpConstSegmentIdVal = getSegmentIdValue(idSetUpConstVal,costDimensionIdRefStorageSetNumberMap);
            String costStructCfgValueMd5 = SWCStringUtils.getMD5str(costSetUpConstSegmentIdVal);//成本要素md5
            Long costSetUpConstId = costSetUpConstValMd5RefIdMap.get(costStructCfgValueMd5); //根据数据库 查询是否存在成本要素md5对
            if(costSetUpConstId == null){
                index ++;
            }
        }
        return index;
    }

    /**
     * 获取 成本要素表单的参数
     * @param constId
     * @return
     */
    public static DynamicObject querySetUpConstObjById(Long constId){

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        // Reads all thirty segment properties; generateConst writes to these by storage set
        // number.
        return serviceHelper.queryOne("segment1,segment2,segment3,segment4,segment5,segment6,segment7,segment8,segment9,segment10,segment11,segment12,segment13,segment14,segment15,segment16,segment17,segment18,segment19,segment20,segment21,segment22,segment23,segment24,segment25,segment26,segment27,segment28,segment29,segment30", constId);
    }

    /**
     * 获取某一成本结构下的成本要素
     * @param costStructId
     * @return
     */
    public static Map<String,Long> queryCostSetUpConstValMd5RefIdMap(long costStructId){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        QFilter costStruFilter = new QFilter("coststru","=",costStructId);
        // Only the id and MD5 are needed to build the lookup map.
        DynamicObject[] costSetUpConstArr = serviceHelper.queryOriginalArray("id,coststru,segmentvalmd5",new QFilter[]{costStruFilter});
        Map<String,Long> costSetUpConstValMd5RefIdMap = new HashMap<>(costSetUpConstArr.length);
        for (DynamicObject setUpConstObj : costSetUpConstArr) {
            String segmentValMd5 = setUpConstObj.getString("segmentvalmd5");
            // If two elements share an MD5, the one read last wins.
            costSetUpConstValMd5RefIdMap.put(segmentValMd5, setUpConstObj.getLong("id"));
        }
        return costSetUpConstValMd5RefIdMap;
    }



    /**
     *获取核算维度值
     * @param segStoreValue
     */
    public static String getIdVal(String segStoreValue) {
        // Maps null or empty input to an empty string and returns any other value unchanged.
        if (SWCStringUtils.isEmpty(segStoreValue)) {
            return "";
        }
        return segStoreValue;
    }

    /**
     * 获取成本要素核算维度值
     * @param segmentVal
     * @return
     */
    public static String getIdValSubSeparator(String segmentVal){
        if(SWCStringUtils.isEmpty(segmentVal)){
            return "";
        }else {
            // Keeps the part before "||"; for example "123||Name" gives "123", and a value without
            // "||" is returned as it is.
            if(segmentVal.contains("||")){
                segmentVal = segmentVal.substring(0, segmentVal.indexOf("||"));
            }
            return segmentVal;
        }
    }

    /**
     * 获取成本维度展示界面参数
     * 模态
     * @param paramJSONObject
     * @return
     */
    public static FormShowParameter getDimensionFormShowParameter(JSONObject paramJSONObject) {
        // Opens pcs_showdimension as a modal dialog with a title bar; the caller's JSON is passed
        // in as the paramData custom parameter.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_showdimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);//弹窗页面
        parameter.setShowTitle(true);//标题栏
        parameter.setCustomParam("paramData",paramJSONObject);//参数
        return parameter;
    }

    /**
     * 查询集合 获取id
     * @param dataEntities
     * @return
     */
    public static List<Long> getPkIds(DynamicObject[] dataEntities){
        // Keeps the input order and adds one id per object, duplicates included.
        List<Long> pkIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pkIds.add(dataEntity.getLong("id"));
        }
        return pkIds;
    }

    /**
     * 查询成本维度必填字段ID。核算字段是动态的
     * @param costStructId
     * @return
     */
    public static List<String> queryIsRequiredDimensionIdList(Long costStructId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        DynamicObject costStruObj = serviceHelper.queryOne("costdimension,isrequired", costStructId);
        // Reads dimensionentry even though it is not named in the selected properties.
        DynamicObjectCollection entryEntity = costStruObj.getDynamicObjectCollection("dimensionentry");

        List<String> requiredFieldList = new ArrayList<>(entryEntity.size());

        entryEntity.forEach(entry->{
            boolean isRequired = entry.getBoolean("isrequired");
            if(isRequired){
                // Ids are returned as strings, the same form used as keys in a row's setupconstval
                // JSON.
                requiredFieldList.add(entry.getString("costdimension.id"));
            }
        });
        return requiredFieldList;
    }

    /**
     * 强制重新分摊
     * 删除分配任务
     * 删除分配明细
     * 同时要把 核算人员分配好的明细 变为 未分摊
     * @param calTaskIds
     */
    public static int  deleteAllotTaskAndDetail(List<Long> calTaskIds) {
        // Stays -1, or goes back to it, if any step throws.
        int taskRows = -1;
        // TX.required joins a caller's transaction if one exists, so the three steps commit or
        // roll back with it.
        TXHandle txHandle = TX.required();
        try {
            QFilter taskFilter = new QFilter("caltask","in",calTaskIds);
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allottask");
            // Removes the allocation tasks of the calculation tasks; the returned count is the
            // method's result.
            taskRows = serviceHelper.deleteByFilter(new QFilter[]{taskFilter});

            QFilter filter = new QFilter("caltask","in",calTaskIds);
            serviceHelper = new SWCDataServiceHelper("pcs_allotdetail");
            // Removes every allocation detail of those calculation tasks, including adjustment
            // copies, since all of them carry caltask.
            serviceHelper.deleteByFilter(new QFilter[]{filter});

            //hsas_calperson
            serviceHelper = new SWCDataServiceHelper("hsas_calperson");
            QFilter qFilter = new QFilter("caltask", "in", calTaskIds);
            DynamicObject[] calTableArr = serviceHelper.query("allotstatus,id", new QFilter[]{qFilter});
            for (DynamicObject calTable: calTableArr) {
                // Resets each calculation person's allotstatus to "A" so those people can be
                // allocated again.
                calTable.set("allotstatus", "A");
            }
            serviceHelper.update(calTableArr);
        } catch (Exception e) {
            // Marks rollback, so none of the deletes or the status reset take effect.
            txHandle.markRollback();
            taskRows = -1;
            LOGGER.error("deleteAllotTaskAndDetail pcs_allotdetail and  pcs_allottask delete is error!", e);
        } finally {
            txHandle.close();
        }
        return taskRows;
    }




    /**
     * 根据 主键id 查询对象 返回分配单id
     * @param allotDetailId
     * @return
     */
    public static Long queryAllotBillIdByAllotDetailId(Long allotDetailId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObject allotDetail = serviceHelper.queryOne("allotbill",allotDetailId);
        // Returns null only when the detail is not found; a detail with a cleared bill link has
        // allotbill 0.
        if(allotDetail != null){
            long allotbillId = allotDetail.getLong("allotbill");
            return allotbillId;
        }
        return null;
    }


    /**
     * 单据明细列表币别及精度显示
     * @param e
     * @param decimalFldKey
     * @param currency
     * @param scale
     */
    public static void setGridScaleField(PackageDataEvent e, String decimalFldKey, String currency, int scale) {
        // Applies only to the amount column whose field is decimalFldKey; other columns keep their
        // default format.
        if ((e.getSource() instanceof AmountColumnDesc) && SWCStringUtils.equals(((ColumnDesc) e.getSource()).getFieldProp().getName(), decimalFldKey)) {
            BigDecimal decimal = e.getRowData().getBigDecimal(decimalFldKey);
            // Rounds first and then adds thousands separators. For example, 1234.5 at scale 2
            // becomes "1234.50", then "1,234.50", and then gets the currency sign in front.
            BigDecimal formatValue = getScaleFormatValue(decimal, scale);
            String formatValStr = formatValue.toPlainString();
            String formatVal = fmtMicrometer(formatValStr);

            DynamicObject currencySignDobj = e.getRowData().getDynamicObject(currency);
            // With no currency on the row, no format value is set and the grid shows the default
            // text.
            if (currencySignDobj != null) {
                String currencySignStr = currencySignDobj.getString("sign");
                StringBuilder amountBuilder = new StringBuilder();
                amountBuilder.append(currencySignStr);
                amountBuilder.append(formatVal);
                e.setFormatValue(amountBuilder.toString());
            }
        }
    }


    /**
     * 根据小数位数格式化字符串,并进行千分位展示
     *
     * @param text
     * @return
     */
    private static String fmtMicrometer(String text) {
        DecimalFormat df = null;
        // The number of decimals is counted from the plain string, so the output keeps the same
        // precision as the input.
        if (text.indexOf('.') > 0) {
            int scale = text.length() - text.indexOf('.') - 1;
            if (scale == 0) {
                // Reached for text that ends in a dot, such as "12.", which is formatted as an
                // integer.
                df = new DecimalFormat("###,##0");
            } else if (scale == 1) {
                df = new DecimalFormat("###,##0.0");
            } else {
                //2位小数 输出###,##0.00
                StringBuilder format = new StringBuilder("#,##0.");
                for (int i = 0; i < scale; i++) {
                    format.append('0');
                }
                df = new DecimalFormat(format.toString());
            }
        } else {
            // Text with no dot, or with a dot at position 0, is formatted as an integer.
            df = new DecimalFormat("###,##0");
        }

        BigDecimal value = null;
        try {
            value = new BigDecimal(text);
        } catch (Exception e) {
            // Text that cannot be parsed is formatted as 0.
            value = new BigDecimal("0.0");
        }
        return df.format(value);
    }

    /**
     * 根据精确度格式化金额
     *
     * @param value
     * @param scale
     * @return
     */
    private static BigDecimal getScaleFormatValue(BigDecimal value, int scale) {

        // Half-up rounding, so 2.345 at scale 2 becomes 2.35.
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 创建新对象并设置默认值
     *
     * @param entityName
     * @return
     */
    private static DynamicObject createObjAndSetDefaultVal(String entityName) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityName);
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        // Fills the audit fields that every new operation record, operation detail and cost
        // element needs, using the current time and user.
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        long userId = RequestContext.get().getCurrUserId();
        dynamicObject.set("creator", userId);
        dynamicObject.set("modifier", userId);
        return dynamicObject;
    }

    /**
     * 根据 成本结构 找到对应的几个成本维度 。 及顺序
     * @param costStructId
     * @return map<成本维度id,存储集编码>
     */
    public static Map<Long,String> getCostDimensionIdRefStorageSetNumberMap(long costStructId){
        //根据 成本结构 和 成本维度 找到一串 成本要素存储集编码
        SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter filter = new QFilter("id", "=", costStructId);
        DynamicObject queryResult = costStruHelper.queryOne("id,dimensionentry,costdimension,storageset", new QFilter[]{filter});
        DynamicObjectCollection dimensionEntry = queryResult.getDynamicObjectCollection("dimensionentry");
        // A LinkedHashMap keeps the structure's dimension order. That order fixes the segment
        // strings and their MD5s, so reordering the dimensions stops existing elements from
        // matching.
        Map<Long, String> costDimensionIdRefStorageSetNumberMap = new LinkedHashMap<>(dimensionEntry.size());
        for(DynamicObject dimensionDy : dimensionEntry){
            long costDimensionId = dimensionDy.getLong("costdimension.id");
            // The storage set number decides which segmentN property receives the dimension's
            // value.
            String storageSetNumber = dimensionDy.getString("storageset.number");
            costDimensionIdRefStorageSetNumberMap.put(costDimensionId,storageSetNumber);
        }
        return costDimensionIdRefStorageSetNumberMap;
    }

    /**
     * 打开成本分摊任务自动生产方式配置界面
     * @param view
     */
    public static void openCostTaskGenerateScheme(IFormView view,String className) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the current form's task id and name on to the scheme form.
        showParameter.setCustomParam("calTaskId", view.getFormShowParameter().getCustomParam("calTaskId"));
        showParameter.setCustomParam("calTaskName", view.getFormShowParameter().getCustomParam("calTaskName"));
        showParameter.setFormId("pcs_costallottaskscheme");
        // The callback names className and uses the form id as its action id, so the caller's
        // close handler can tell this form apart from others.
        CloseCallBack closeCallBack = new CloseCallBack(className, "pcs_costallottaskscheme");
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);

    }

    /**
     * 获取本次分摊的所有人员的人员档案id
     * @param taskId
     * @return
     */
    public static List<Long> getFileIdsByTask(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", taskId);
        // Limits the result to the salary files the current user may see.
        addAllotDetailSalaryFileFilter(calPersonFilter);
        DynamicObjectCollection datas = helper.queryOriginalCollection("salaryfile.id", new QFilter[] { calPersonFilter });
        return datas.stream().map(o -> o.getLong("salaryfile.id")).collect(Collectors.toList());
    }

    /**
     * 添加成本分摊明细人员维度权限过滤条件
     * @param calPersonFilter
     */
    private static void addAllotDetailSalaryFileFilter(QFilter calPersonFilter) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Returns null when no data rule applies to this user, and then the filter is left as it
        // is.
        QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434" ,"pcs_allotdetail", "salaryfile", "47150e89000000ac");
        if(salaryFileFilter != null){
            LOGGER.info("CostAllotDetailHelper.addAllotDetailSalaryFileFilter salaryFileFilter：{}",salaryFileFilter.toString());
            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            // Only current-version salary files with status "C" count as visible.
            QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
            hisCurrFilter.and("status", "=", "C");
            // At most 500000 file ids are read; this list becomes the "in" condition below.
            DynamicObject[] fileDyArr = fileHelper.query("id", new QFilter[] { salaryFileFilter , hisCurrFilter}, null, 500000);
            if(ArrayUtils.isEmpty(fileDyArr)){
                //配置了规则 但是不能看人
                calPersonFilter.and(QFilter.of("1 = 2"));
            }else {
                //配置了规则 可以看部分人
                List<Long> fileIds = Arrays.stream(fileDyArr).map(fileDy -> fileDy.getLong("id")).collect(Collectors.toList());
                calPersonFilter.and("salaryfile", "in", fileIds);
            }
            LOGGER.info("CostAllotDetailHelper.addAllotDetailSalaryFileFilter calPersonFilter：{}",calPersonFilter.toString());
        }
    }

    public static List<DynamicObject> getCalPersonByTask(Collection<Long> taskIds,Collection<Long> salaryFileIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter;
        // One task uses "="; several use "in".
        if(taskIds.size() == 1){
            calPersonFilter = new QFilter("caltask", "=", taskIds.iterator().next());
        } else {
            calPersonFilter = new QFilter("caltask", "in", taskIds);
        }
        // A null salaryFileIds means no file restriction; an empty collection gives an "in" over
        // nothing.
        if (salaryFileIds != null) {
            calPersonFilter.and(new QFilter("salaryfile.id", "in", salaryFileIds));
        }

        long currUserId = RequestContext.get().getCurrUserId();
        QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434" ,"pcs_allotdetail", "salaryfile", "47150e89000000ac");
        if(salaryFileFilter != null){
            // Unlike addAllotDetailSalaryFileFilter, the rule is added to the query directly
            // instead of being resolved into file ids first.
            calPersonFilter.and(salaryFileFilter);
        }

        return helper.queryOriginalCollection("fid,caltask.id,salaryfile.id", new QFilter[] { calPersonFilter });
    }

    public static void updateDetailModifyTime(DynamicObject allotDetail) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        long id = allotDetail.getLong("id");
        QFilter filter = new QFilter("id", "=", id);
        // Also touches every copy whose parentid points at this detail, so the original and its
        // reversal and adjustment copies share one modify time.
        filter.or(new QFilter("parentid","=",id));
        DynamicObject[] query = helper.query("modifytime", new QFilter[]{filter});
        for (DynamicObject dy: query) {
            dy.set("modifytime", new Date());
        }
        // All touched rows are saved in one call.
        helper.save(query);
    }


    public static void openProgressBallByCalTaskId(IFormView view, String calTaskIds){
        Map<String, Object> params = new HashMap<>(16);
        // Forwards all current custom parameters to the background task and adds the task ids.
        params.putAll(view.getFormShowParameter().getCustomParams());
        params.put("caltaskids", calTaskIds);
        String mainViewId = "";
        IFormView mainView = view.getMainView();
        if (mainView != null) {
            mainViewId = mainView.getPageId();
        }
        IFormView parentView = view.getParentView();
        String parentViewId = parentView == null ? "" : parentView.getPageId();
        String name = ResManager.loadKDString("生成成本分摊明细悬浮球任务", "CostAllotDetailHelper_3", "swc-pcs-business", new Object[0]);
        String taskId = (String)view.getFormShowParameter().getCustomParam("taskId");
        // A new background task is created only when the form did not pass one in as taskId.
        if (SWCStringUtils.isEmpty(taskId)){
            taskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_pcs_costallotdetail",name, false, mainViewId, parentViewId, params);
        }
        try {
            // Waits one second before the task is shown; an interruption is ignored and the task
            // is shown anyway.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        HRBackgroundTaskHelper.getInstance().showBaskgroundTask(taskId);
    }
}
