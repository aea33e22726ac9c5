// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entity type: its fields and their kind. The host's part declares a type with tokens
 * "name" (plain), "name?" (boolean), "name#" (decimal) and "name>entity" (reference), and
 * entries with {@link #entry}.
 */
public class DynamicObjectType {
    private final String name;
    /** Kind per field: Object.class, Boolean.class, BigDecimal.class, the referenced entity
     *  name (String) or the row type of an entry (DynamicObjectType). */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String fields) {
        this.name = name;
        for (String token : fields.trim().split("\\s+")) {
            if (token.endsWith("?")) {
                properties.put(token.substring(0, token.length() - 1), Boolean.class);
            } else if (token.endsWith("#")) {
                properties.put(token.substring(0, token.length() - 1), BigDecimal.class);
            } else if (token.contains(">")) {
                properties.put(token.substring(0, token.indexOf('>')), token.substring(token.indexOf('>') + 1));
            } else if (!token.isEmpty()) {
                properties.put(token, Object.class);
            }
        }
    }

    public DynamicObjectType entry(String entryName, String fields) {
        properties.put(entryName, new DynamicObjectType(entryName, fields));
        return this;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
