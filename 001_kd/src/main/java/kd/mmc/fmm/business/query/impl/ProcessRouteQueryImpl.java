/*
 * Looks up the process route (pdm_route) that applies to a manufacturing material within an
 * organisation, either as one record or as a map of records. Both lookups try three tiers in turn
 * and stop at the first that returns something: type A routes tied to the material itself, then
 * type B routes tied to one of the material's control groups, then type C routes with no material
 * condition. Every tier also requires a main, enabled route with status C, within the
 * organisation's base-data scope. The map variant also requires the route's version to be enabled
 * and at status C.
 */
package kd.mmc.fmm.business.query.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.query.IMaterialMftQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.query.IProcessRouteQuery;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description: 工艺路线查询服务实现类
 */
public class ProcessRouteQueryImpl extends MmcBizQueryImpl implements IProcessRouteQuery {
    
    /** 日志 */
    private static final Log logger = LogFactory.getLog(ProcessRouteQueryImpl.class);
    
	/**
	 * Comma-separated field list for pdm_route, covering header fields and the processentry
	 * sub-entry fields, for callers that need more than the id.
	 */
	public String getSelectProperties() {
		StringBuilder sf = new StringBuilder();
        sf.append("id,");
        sf.append("createorg,");
        sf.append("number,");
        sf.append("name,");
        sf.append("version,");
        sf.append("status,");
        sf.append("enable,");
        sf.append("ismainprocess,");
        sf.append("processtype,");
        sf.append("material,");
        sf.append("routereplace,");
        sf.append("auxproperty,");
        sf.append("processentry,");
        sf.append("processentry.headunit,");
        sf.append("processentry.seq,");
        sf.append("processentry.parent,");
        sf.append("processentry.operationno,");
        sf.append("processentry.workcenter,");
        sf.append("processentry.supplier");
		return sf.toString();
	}

	public String getKeyEntityID() {
		return "pdm_route";
	}

    /**
     * Returns null when either argument is null. Otherwise returns the first non-null route from
     * tiers A, B, C, or null if tier C also finds nothing. Only the id is selected, so callers
     * must load other fields themselves. The material must have its masterid reference set, or
     * reading its primary key fails.
     */
    @Override
    public DynamicObject getRouteFromCache(DynamicObject mftmaterial, DynamicObject org) {
        if (mftmaterial == null || org == null) {
            return null;
        }
        
        // 获取数据权限过滤条件
        Long startdate = System.currentTimeMillis();
        // The results of the and calls are not used, so the status and enable conditions reach the
        // queries only because statusFilter itself is extended.
        QFilter statusFilter = new QFilter("ismainprocess", "=", "1");
        statusFilter.and(new QFilter("status", "=", "C"));
        statusFilter.and(new QFilter("enable", "=", "1"));
        
        // Scopes the query to the routes this organisation may use as base data; the
        // organisation's primary key must be a Long.
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter(getKeyEntityID(), (Long)org.getPkValue());
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");
        
        String selectProperties = this.selectIdProperties();
        
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        DynamicObject newMftmaterial = null;
        boolean isQueryMft = false;
        // A类工艺路线匹配
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());
        // Tier A matches on the base material (masterid), not on the manufacturing material passed
        // in.
        DynamicObject processroute = this.loadSingleFromCache(new QFilter[] {orgqFilter, typeA, materialFilter, statusFilter}, selectProperties, this.getKeyEntityID());
        if(processroute != null) {
            logger.info("ProcessRouteQueryImpl.getRouteFromCache1: query end,cost = " + (System.currentTimeMillis() - startdate.longValue()) + ", params: mftmaterial = " + mftmaterial.getPkValue() + ",org=" + org.getPkValue());
            return processroute;
        }
        
        // isQueryMft is false, so the manufacturing material is reloaded from the material cache
        // by its id, and the object passed in is used only when that lookup returns null.
        if(!isQueryMft){
            newMftmaterial = IMaterialMftQuery.getImpl().getDataCacheByID(mftmaterial.getPkValue());
        }
        if (newMftmaterial == null) {
            newMftmaterial = mftmaterial;
        }
        
        // B类工艺路线匹配
        DynamicObjectCollection materialgroup = newMftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        // Collects the control group of each mftcontrolentry row; each row needs materialcontrol
        // set, and its key must be a Long.
        for (DynamicObject group : materialgroup) {
            grouplist.add((Long)group.getDynamicObject("materialcontrol").getPkValue());
        }
        
        // Skips tier B when the material has no control groups, so no "in" filter is built on an
        // empty list; control then goes straight to tier C.
        if (!grouplist.isEmpty()) {
            processroute = this.loadSingleFromCache(new QFilter[] {orgqFilter, typeB, statusFilter, new QFilter("materialgroup", "in", grouplist)}, selectProperties, this.getKeyEntityID());
            if(processroute != null) {
                logger.info("ProcessRouteQueryImpl.getRouteFromCache2: query end,cost = " + (System.currentTimeMillis() - startdate.longValue()) + ", params: mftmaterial = " + mftmaterial.getPkValue() + ",org=" + org.getPkValue());
                return processroute;
            }
        }
         
        // C类工艺路线
        processroute = this.loadSingleFromCache(new QFilter[] {orgqFilter, typeC, statusFilter}, selectProperties, this.getKeyEntityID());
        // Logs the elapsed milliseconds since startdate; the numeric suffix 1, 2 or 3 on the
        // method name tells which tier produced the result.
        logger.info("ProcessRouteQueryImpl.getRouteFromCache3: query end,cost = " + (System.currentTimeMillis() - startdate.longValue()) + ", params: mftmaterial = " + mftmaterial.getPkValue() + ",org=" + org.getPkValue());
        return processroute;
    }
    
    /**
     * Same tier order as getRouteFromCache, but returns every matching route of the first
     * non-empty tier, keyed as the cache load returns them, with the fields the caller names in
     * selectProperties. Returns an empty map on null input. The final tier C result is returned
     * even when it is empty.
     */
    @Override
    public Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject mftmaterial, DynamicObject org, String selectProperties) {
        Map<Object, DynamicObject> processrouteMap = new HashMap<>(16);
        if (mftmaterial == null || org == null) {
            return processrouteMap;
        }
        
        // 获取数据权限过滤条件
        Long startdate = System.currentTimeMillis();
        QFilter statusFilter = new QFilter("ismainprocess", "=", "1");
        statusFilter.and(new QFilter("status", "=", "C"));
        statusFilter.and(new QFilter("enable", "=", "1"));
        
        // 版本也须为启用且已审核
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter(getKeyEntityID(), (Long)org.getPkValue());
        // Version conditions are attached to the organisation filter, so they apply to all three
        // tiers.
        orgqFilter.and("version.enable", "=", "1");
        orgqFilter.and("version.status", "=", "C");
        
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");
        
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        DynamicObject newMftmaterial = null;
        boolean isQueryMft = false;
        // A类工艺路线匹配
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());
        processrouteMap = BusinessDataServiceHelper.loadFromCache(this.getKeyEntityID(), selectProperties, new QFilter[] {orgqFilter, typeA, materialFilter, statusFilter});
        if(MapUtils.isNotEmpty(processrouteMap)) {
            logger.info("ProcessRouteQueryImpl.queryRouteMapFromCache1: query end,cost = " + (System.currentTimeMillis() - startdate.longValue()) + ", params: mftmaterial = " + mftmaterial.getPkValue() + ",org=" + org.getPkValue());
            return processrouteMap;
        }
        
        if(!isQueryMft){
            newMftmaterial = IMaterialMftQuery.getImpl().getDataCacheByID(mftmaterial.getPkValue());
        }
        if (newMftmaterial == null) {
            newMftmaterial = mftmaterial;
        }
        
        // B类工艺路线匹配
        DynamicObjectCollection materialgroup = newMftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        for (DynamicObject group : materialgroup) {
            grouplist.add((Long)group.getDynamicObject("materialcontrol").getPkValue());
        }
        if (!grouplist.isEmpty()) {
            processrouteMap = BusinessDataServiceHelper.loadFromCache(this.getKeyEntityID(), selectProperties, new QFilter[] {orgqFilter, typeB, statusFilter, new QFilter("materialgroup", "in", grouplist)});
            if(MapUtils.isNotEmpty(processrouteMap)) {
                logger.info("ProcessRouteQueryImpl.queryRouteMapFromCache2: query end,cost = " + (System.currentTimeMillis() - startdate.longValue()) + ", params: mftmaterial = " + mftmaterial.getPkValue() + ",org=" + org.getPkValue());
                return processrouteMap;
            }
        }
         
        // C类工艺路线
        processrouteMap = BusinessDataServiceHelper.loadFromCache(this.getKeyEntityID(), selectProperties, new QFilter[] {orgqFilter, typeC, statusFilter});
        logger.info("ProcessRouteQueryImpl.queryRouteMapFromCache3: query end,cost = " + (System.currentTimeMillis() - startdate.longValue()) + ", params: mftmaterial = " + mftmaterial.getPkValue() + ",org=" + org.getPkValue());
        return processrouteMap;
    }

	/**
	 * Field list for getRouteFromCache; it holds only id, so the single-route lookup returns route
	 * ids rather than full routes.
	 */
	protected String selectIdProperties() {
    	StringBuilder sf = new StringBuilder();
        sf.append("id");
        return sf.toString();
    }
}
