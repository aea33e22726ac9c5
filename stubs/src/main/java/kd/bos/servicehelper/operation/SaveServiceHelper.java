// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;

/** Saves records into the store, overwriting a stored record of the same pk. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] records) {
        Object[] pks = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            pks[i] = DataStore.save(records[i]);
        }
        return pks;
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] records, OperateOption option) {
        save(records);
        return new OperationResult();
    }
}
