/*
 * Answers the IMaterialMftQuery lookup by passing the id straight to
 * BusinessDataServiceHelper.loadSingleFromCache for the bd_materialmftinfo entity, so caching and
 * the result for an unknown id come from that helper.
 */
package kd.bd.mpdm.common.query.impl;

import kd.bd.mpdm.common.query.IMaterialMftQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 物料生产信息查询服务实现类
 */
public class MaterialMftQueryImpl implements IMaterialMftQuery {

    @Override
    public DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_materialmftinfo");
    }
}
