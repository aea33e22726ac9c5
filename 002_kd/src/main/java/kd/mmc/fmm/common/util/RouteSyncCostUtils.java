/*
 * Builds cost-side route copies from the stored routes rather than from the objects passed in: the
 * routes are reloaded by id with only status C kept, so unaudited or vanished routes drop out and
 * the stored values are the ones copied. The comma list from getSelectProperties serves twice, as
 * the load's field list and as the copy plan, so a field missing there is neither loaded nor
 * copied.
 */
package kd.mmc.fmm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.business.query.impl.ProcessRouteQueryImpl;

/**
 * 工艺路线同步成本工艺路线
 */
public class RouteSyncCostUtils {
    /** 成本工艺路线 */
    private static final String ROUTE_COST = "pdm_routecost";
    /** 工序分录 */
    private static final String PROCESS_ENTRY = "processentry";

    /**
     * Writes each audited route's cost-side copy under the route's own id: the header fields of
     * ProcessRouteQueryImpl.getSelectProperties() and one row per process entry. An existing copy
     * is overwritten.
     */
    public static void syncCost(DynamicObject[] routes) {
        ProcessRouteQueryImpl routeQuery = new ProcessRouteQueryImpl();
        String selectProperties = routeQuery.getSelectProperties();
        List<Object> ids = new ArrayList<>(routes.length);
        for (DynamicObject route : routes) {
            ids.add(route.getPkValue());
        }
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("status", "=", "C"));
        // auditedRoutes can be shorter than routes, and routeCosts is sized from it, so the saved
        // array holds only the audited routes.
        DynamicObject[] auditedRoutes = BusinessDataServiceHelper.load(routeQuery.getKeyEntityID(), selectProperties, filter.toArray());
        String[] fields = selectProperties.split(",");
        DynamicObject[] routeCosts = new DynamicObject[auditedRoutes.length];
        for (int i = 0; i < auditedRoutes.length; i++) {
            DynamicObject route = auditedRoutes[i];
            DynamicObject routeCost = BusinessDataServiceHelper.newDynamicObject(ROUTE_COST);
            for (String field : fields) {
                // Any dotted name is skipped at header level, and so is processentry itself, since
                // that collection is rebuilt row by row below instead of being assigned whole.
                if (!field.contains(".") && !PROCESS_ENTRY.equals(field)) {
                    routeCost.set(field, route.get(field));
                }
            }
            // 工序分录逐行复制
            DynamicObjectCollection costEntries = routeCost.getDynamicObjectCollection(PROCESS_ENTRY);
            for (DynamicObject processEntry : route.getDynamicObjectCollection(PROCESS_ENTRY)) {
                DynamicObject costEntry = costEntries.addNew();
                for (String field : fields) {
                    if (field.startsWith(PROCESS_ENTRY + ".")) {
                        // Strips the prefix and its dot: PROCESS_ENTRY has 12 characters, so for
                        // processentry.workcenter the substring starts at index 13 and gives
                        // workcenter.
                        String entryField = field.substring(PROCESS_ENTRY.length() + 1);
                        costEntry.set(entryField, processEntry.get(entryField));
                    }
                }
            }
            routeCosts[i] = routeCost;
        }
        // All copies go in one save call; with no audited route the array is empty.
        SaveServiceHelper.save(routeCosts);
    }
}
