/*
 * Declares a lookup of a material's manufacturing info by id; getImpl builds a new
 * MaterialMftQueryImpl on every call, so callers share no instance.
 */
package kd.bd.mpdm.common.query;

import kd.bd.mpdm.common.query.impl.MaterialMftQueryImpl;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 物料生产信息查询服务
 */
public interface IMaterialMftQuery {

    static IMaterialMftQuery getImpl() {
        return new MaterialMftQueryImpl();
    }

    /**
     * 按id从缓存取物料生产信息，不存在时返回null
     */
    DynamicObject getDataCacheByID(Object id);
}
