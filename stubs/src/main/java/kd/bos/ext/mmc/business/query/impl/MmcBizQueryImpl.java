// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.ext.mmc.business.query.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class MmcBizQueryImpl {

    /** The first stored record that matches (whole, the field list is not applied), or null. */
    public DynamicObject loadSingleFromCache(QFilter[] filters, String fields, String entity) {
        List<DynamicObject> found = DataStore.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
