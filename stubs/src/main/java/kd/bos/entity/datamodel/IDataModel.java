// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The data of one bill on a form. */
public interface IDataModel {

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    void appendEntryRow(String entry, int row, int count);

    void updateEntryCache(DynamicObjectCollection rows);

    void updateCache();
}
