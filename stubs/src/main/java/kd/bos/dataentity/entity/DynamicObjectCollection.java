// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** The rows of an entry, or the rows of a query. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /** Appends a new row with every field at its default. */
    public DynamicObject addNew() {
        DynamicObject row = newRow();
        add(row);
        return row;
    }

    public DynamicObject newRow() {
        return new DynamicObject(rowType);
    }
}
