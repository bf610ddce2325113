/*
 * Builds queries over cost allocation detail records and reads cost structure settings used when
 * generating allocation bills. getQFilter turns a loosely typed filter map into a pair of ORM
 * filters. The count method and the paged load method both reuse it, so a count and the pages it
 * is used with see the same rows. The dimension helpers read dimension ids from a split rule and
 * map cost structure dimension ids to their entry rows.
 */
package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 成本准备-分摊单生成业务类
 */
public class CostBuildAllotBillHelper {
	
	/**
	 * 获取分摊单据的维度字段
	 * @param splitBillRule
	 */
	public static List<Long> getSplitDimensionIds(DynamicObject splitBillRule) {
	    	DynamicObjectCollection mulBaseDataColl = splitBillRule.getDynamicObjectCollection("costdimensionmul");
	    	List<Long> dimensionIdList = new ArrayList<Long>(mulBaseDataColl.size());
	    	for(DynamicObject mulBaseDataDy : mulBaseDataColl) {
	    		dimensionIdList.add(mulBaseDataDy.getLong("fbasedataid_id"));
	    	}
		return dimensionIdList;
	}
	
	/**
	 * 明细单据个数
	 */
	public static int getCostAllotDetailSize(Map<String,Object> filterMap){
		SWCDataServiceHelper serviceHelper =new SWCDataServiceHelper("pcs_allotdetail");
		// Uses the same filters as getCostAllotDetailArr, so callers can size their paging from
		// it: for example, 45000 matching rows at 20000 per page give 3 pages.
		return serviceHelper.count(getQFilter(filterMap));
		
	}
	
	/**
	 * 获取成本分摊明细bo
	 * @param filterMap 过滤条件
	 */
	public static DynamicObject[] getCostAllotDetailArr(Map<String,Object> filterMap, int pageIndex) {
		String selectProperties = "costadapter,startdate,enddate,paydate,allotbillstatus,salaryfile,allotbill,allotbillno,costitem,costsetupconst,costsetupconstval,assuamount,assucurrency,calamount,calcurrency,oriamount,oricurrency";
		// Loads one page of at most 20000 rows ordered by id ascending, so successive pageIndex
		// values walk a stable ordering.
		DynamicObject[] allotDetailArr = BusinessDataServiceHelper.load("pcs_allotdetail", selectProperties, getQFilter(filterMap),"id asc",pageIndex,20000);
		return allotDetailArr;
	}
	
	/**
	 * 根据ID获取明细Bos
	 */
	public static DynamicObject[] getCostAllotDetailArrByIds(List<Long> allotDetailIds){
		String selectProperties = "costadapter,startdate,enddate,paydate,allotbillstatus,salaryfile,allotbill,allotbillno,costitem,costsetupconst,costsetupconstval,assuamount,assucurrency,calamount,calcurrency,oriamount,oricurrency";
		// Unlike getQFilter, no data permission, status or adapter condition is applied; only the
		// given ids restrict the load.
		QFilter filter = new QFilter("id", "in", allotDetailIds);
		DynamicObject[] allotDetailArr = BusinessDataServiceHelper.load("pcs_allotdetail", selectProperties, new QFilter[]{filter});
		return allotDetailArr;
	}
	

	/**
	 * 查询成本要素维度ID与存储值的Map
	 * @param coststruId 成本要素结构Id
	 */
	public static Map<Long, DynamicObject> queryDimensionIdRefStoragesetMap(Long coststruId){
		SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
		QFilter filter = new QFilter("id","=",coststruId);
		// The result is dereferenced directly, so coststruId must identify an existing cost
		// structure record.
		DynamicObject queryResult = costStruHelper.queryOne("costdimension,storageset", new QFilter[] {filter});
		DynamicObjectCollection dimensionEntrys = queryResult.getDynamicObjectCollection("dimensionentry");
		Map<Long,DynamicObject> dimensionIdRefStorageMap = new HashMap<Long,DynamicObject>(16);
		for(DynamicObject dimensionDy : dimensionEntrys) {
			long costDimensionId = dimensionDy.getLong("costdimension.id");
			// Keys on the dimension id, so if a dimension appears in two entries the later entry
			// replaces the earlier one.
			dimensionIdRefStorageMap.put(costDimensionId, dimensionDy);
		}
		return dimensionIdRefStorageMap;
	}

	/**
	 * 获取过滤条件
	 */
	@SuppressWarnings("unchecked")
	public static QFilter[] getQFilter(Map<String,Object> filterMap) {
		// This always-true condition is the base onto which permission conditions are and-ed;
		// without permission checking it matches every row.
		QFilter authorizedFilter = new QFilter("1", "=", 1);
		String checkPerm = MapUtils.getString(filterMap, "checkperm");
        if ("1".equals(checkPerm)) {
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("1ANC8T4UC434", "pcs_allotdetail", "47150e89000000ac");
            // A null permission result is replaced by an always-false condition, so the query then
            // returns no rows.
            if (authorizedDataRuleQFilter == null) {
            	authorizedDataRuleQFilter = Collections.singletonList(new QFilter("1", "!=", 1));
            }
            authorizedDataRuleQFilter.stream().filter(Objects::nonNull).forEach(authorizedFilter::and);
        }
		List<Long> allotDetailIdList = (List<Long>)filterMap.get("allotDetailIdList");
		// An explicit id list skips the adapter, status, organization and task or date conditions,
		// and keeps only the permission filter.
		if(allotDetailIdList != null) {
			QFilter filter = new QFilter("id", "in", allotDetailIdList);
			return new QFilter[]{filter, authorizedFilter};
		}
		
		Long costAdaptionId = (Long)filterMap.get("costadaption");
		QFilter filter = new QFilter("costadapter","=",costAdaptionId); //成本核算适配器     
		String calTaskAccord = (String)filterMap.get("caltaskaccord"); //明细筛选分摊单依据
		filter.and(new QFilter("allotbillstatus","=","A")); //只查询分摊单状态为A的成本核算明细
		//根据核算组织进行过滤
		if (CostHelper.isEnableCostOrgControl()) {
			Long hrOrgId = MapUtils.getLong(filterMap, "org");
			filter.and(new QFilter("personorg", "=", hrOrgId));
		}
		
		// For caltaskaccord "0", only the adapter, status "A" and optional organization conditions
		// apply.
		if ("0".equals(calTaskAccord)) {
			return new QFilter[]{filter,authorizedFilter};
		}
		
		List<Long> caltaskIdList = (List<Long>)filterMap.get("caltasks");
		// For "3" with an empty task list, control falls through to the date checks; neither "1"
		// nor "2" matches, so only the base conditions remain.
		if (!CollectionUtils.isEmpty(caltaskIdList) && "3".equals(calTaskAccord)) {
			filter.and(new QFilter("caltask", "in", caltaskIdList));
			return new QFilter[]{filter,authorizedFilter};
		}
		
		Date startDate = (Date)filterMap.get("startdate");
		Date endDate = (Date)filterMap.get("enddate");
		// For "1", a record's period must start on or after startdate and end on or before
		// enddate; either bound may be absent.
		if("1".equals(calTaskAccord)) {
			if(null != startDate) {
				filter.and(new QFilter("startdate",">=",startDate));
			}
			if(null != endDate) {
				filter.and(new QFilter("enddate","<=",endDate));
			}
			return new QFilter[]{filter,authorizedFilter};
		}
		
		// For "2", both bounds apply to paydate. Any other value returns only the base conditions.
		if("2".equals(calTaskAccord)) {
			if(null != startDate) {
				filter.and(new QFilter("paydate",">=",startDate));
			}
			if(null != endDate) {
				filter.and(new QFilter("paydate","<=",endDate));
			}		
		}
		return new QFilter[]{filter,authorizedFilter};
	}
	
}
