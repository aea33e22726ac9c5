// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The host's store, in memory: the declared entity types, the records per entity by pk, and the
 * PDM parameters. Saving stores a copy; every read returns copies.
 */
public final class DataStore {
    public static final Map<String, String> PARAMS = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static final Map<String, Map<String, DynamicObject>> RECORDS = new HashMap<>();

    private DataStore() {
    }

    public static void declare(DynamicObjectType... types) {
        for (DynamicObjectType type : types) {
            TYPES.put(type.getName(), type);
        }
    }

    public static DynamicObjectType type(String entity) {
        DynamicObjectType type = TYPES.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("entity type not declared: " + entity);
        }
        return type;
    }

    /** Forgets all records and parameters; the types stay. */
    public static void clear() {
        RECORDS.clear();
        PARAMS.clear();
    }

    /** A new record of the entity with the given name and value pairs, not saved. */
    public static DynamicObject newRecord(String entity, Object... namesAndValues) {
        return fill(new DynamicObject(type(entity)), namesAndValues);
    }

    /** A new row appended to the record's entry, with the given name and value pairs. */
    public static DynamicObject addRow(DynamicObject record, String entry, Object... namesAndValues) {
        return fill(record.getDynamicObjectCollection(entry).addNew(), namesAndValues);
    }

    private static DynamicObject fill(DynamicObject record, Object[] namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    /** Stores a copy; a record or entry row without id gets one, rows get seq by position. */
    public static Object save(DynamicObject record) {
        String entity = record.getDataEntityType().getName();
        stampIds(record, entity);
        RECORDS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(record.getPkValue()), record.copy());
        return record.getPkValue();
    }

    private static void stampIds(DynamicObject record, String entity) {
        if (record.getLong("id") == 0) {
            record.set("id", ORM.create().genLongId(entity));
        }
        record.getDataEntityType().getProperties().forEach((name, kind) -> {
            if (kind instanceof DynamicObjectType) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(name);
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("seq", i + 1);
                    stampIds(rows.get(i), entity + "." + name);
                }
            }
        });
    }

    public static DynamicObject get(String entity, Object pk) {
        DynamicObject record = RECORDS.getOrDefault(entity, Map.of()).get(key(pk));
        return record == null ? null : record.copy();
    }

    /** Copies of the stored records that match all filters, in the order they were first saved. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entity, Map.of()).values()) {
            boolean matches = true;
            for (QFilter filter : filters) {
                matches &= filter == null || filter.matches(record);
            }
            if (matches) {
                found.add(record.copy());
            }
        }
        return found;
    }

    private static String key(Object pk) {
        return pk == null ? "0" : new BigDecimal(pk.toString()).toPlainString();
    }
}
