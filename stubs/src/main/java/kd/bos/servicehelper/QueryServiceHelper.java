// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Plain rows from the store. Fields are "path [alias]", comma separated; there is one row per row
 * of the entry the fields name (or one per record), a reference comes back as its pk, and rows are
 * read by alias.
 */
public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType entityType = DataStore.type(entity);
        String[] specs = fields.split(",");
        String entry = null;
        for (String spec : specs) {
            String first = spec.trim().split("[.\\s]+")[0];
            if (entityType.getProperties().get(first) instanceof DynamicObjectType) {
                entry = first;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, "");
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        Map<DynamicObject, BigDecimal> orderValues = new IdentityHashMap<>();
        for (DynamicObject record : DataStore.find(entity, filters)) {
            List<DynamicObject> rows = entry == null || record.getDynamicObjectCollection(entry).isEmpty()
                    ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                DynamicObject resultRow = result.addNew();
                for (String spec : specs) {
                    String[] pathAndAlias = spec.trim().split("\\s+");
                    resultRow.set(pathAndAlias[pathAndAlias.length - 1], value(record, entry, row, pathAndAlias[0]));
                }
                // This stub sorts by the first word of orderBy alone, ascending and as a number,
                // so "desc" is ignored and a non-numeric order value throws, unlike the host's
                // SQL-style order-by string, which honours asc and desc.
                Object order = orderBy == null ? null : value(record, entry, row, orderBy.trim().split("\\s+")[0]);
                orderValues.put(resultRow, order == null ? BigDecimal.ZERO : new BigDecimal(order.toString()));
            }
        }
        result.sort(Comparator.comparing(orderValues::get));
        return result;
    }

    private static Object value(DynamicObject record, String entry, DynamicObject row, String path) {
        if (entry != null && path.startsWith(entry + ".")) {
            return row == null ? null : QFilter.values(row, path.substring(entry.length() + 1)).get(0);
        }
        return QFilter.values(record, path).get(0);
    }
}
