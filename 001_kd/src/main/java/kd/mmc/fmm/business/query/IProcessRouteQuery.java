package kd.mmc.fmm.business.query;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 工艺路线查询服务
 */
public interface IProcessRouteQuery {

    /**
     * 按物料、物料控制组、组织的顺序取主工艺路线
     */
    DynamicObject getRouteFromCache(DynamicObject mftmaterial, DynamicObject org);

    /**
     * 同上，版本须为启用且已审核，返回工艺路线id与数据的映射
     */
    Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject mftmaterial, DynamicObject org, String selectProperties);
}
