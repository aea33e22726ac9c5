// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A condition "property cp value" (cp: =, != or in) with the conditions and-ed to it. The
 * property is a path through references and entries; a record matches a path into an entry when
 * any row does. A property written as a number is that number.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean matches(DynamicObject record) {
        for (QFilter filter : ands) {
            if (!filter.matches(record)) {
                return false;
            }
        }
        List<Object> found = new ArrayList<>();
        if (property.matches("-?\\d+(\\.\\d+)?")) {
            found.add(new BigDecimal(property));
        } else {
            collect(record, property.split("\\."), 0, found);
        }
        for (Object stored : found) {
            if ("=".equals(cp) && same(stored, value) || "!=".equals(cp) && !same(stored, value)
                    || "in".equals(cp) && ((Collection<?>) value).stream().anyMatch(v -> same(stored, v))) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches from a record: one per entry row it passes; a reference gives its pk. */
    public static List<Object> values(DynamicObject record, String path) {
        List<Object> found = new ArrayList<>();
        collect(record, path.split("\\."), 0, found);
        return found;
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, found);
            }
        } else if (current instanceof DynamicObject && index < path.length) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, found);
        } else if (current instanceof DynamicObject) {
            found.add(((DynamicObject) current).getPkValue());
        } else {
            found.add(current);
        }
    }

    /** Compares as the database would: a reference by its pk, a boolean as 1/0, numbers by value, null as 0 against a number. */
    private static boolean same(Object stored, Object given) {
        if (stored == null && given instanceof Number) {
            stored = 0L;
        }
        return Objects.equals(canonical(stored), canonical(given));
    }

    private static String canonical(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }
}
