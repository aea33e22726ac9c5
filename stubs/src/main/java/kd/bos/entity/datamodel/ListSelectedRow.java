// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.entity.datamodel;

/** A row chosen in a list. */
public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
