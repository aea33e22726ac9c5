// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

/**
 * The model over one bill. setValue stores by the field's kind: a reference given an id stores
 * that record from the store (0 or null gives null), a boolean given "1"/"true" stores true, a
 * decimal a BigDecimal. seq stays position + 1 after every insert and delete.
 */
public class DataModel implements IDataModel {
    private final DynamicObject bill;

    public DataModel(DynamicObject bill) {
        this.bill = bill;
        updateCache();
    }

    @Override
    public Object getValue(String name) {
        return bill.get(name);
    }

    @Override
    public Object getValue(String name, int row) {
        return getEntryRowEntity(entryOf(name), row).get(name);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject rowEntity = getEntryRowEntity(entryOf(name), row);
        Object kind = rowEntity.getDataEntityType().getProperties().get(name);
        if (kind instanceof String && !(value instanceof DynamicObject)) {
            boolean none = value == null || new BigDecimal(value.toString()).signum() == 0;
            value = none ? null : DataStore.get((String) kind, value);
        } else if (kind == Boolean.class && !(value instanceof Boolean)) {
            value = "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
        } else if (kind == BigDecimal.class && !(value instanceof BigDecimal)) {
            value = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
        rowEntity.set(name, value);
    }

    /** The entry whose rows declare the field; the first entry when none does. */
    private String entryOf(String name) {
        String first = null;
        for (Map.Entry<String, Object> property : bill.getDataEntityType().getProperties().entrySet()) {
            if (property.getValue() instanceof DynamicObjectType) {
                if (((DynamicObjectType) property.getValue()).getProperties().containsKey(name)) {
                    return property.getKey();
                }
                first = first == null ? property.getKey() : first;
            }
        }
        return first;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return bill.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    /** Inserts count new rows after the row. */
    @Override
    public void appendEntryRow(String entry, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (int i = 0; i < count; i++) {
            rows.add(row + 1 + i, rows.newRow());
        }
        updateEntryCache(rows);
    }

    /** Deletes the rows at those positions. */
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        updateEntryCache(rows);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void updateCache() {
        bill.getDataEntityType().getProperties().forEach((name, kind) -> {
            if (kind instanceof DynamicObjectType) {
                updateEntryCache(getEntryEntity(name));
            }
        });
    }
}
