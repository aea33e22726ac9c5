// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.DataStore;

/**
 * Runs "submit" (status A to B) and "audit" (B to C) on records or pks and saves them; a record in
 * another status is left as it is and gets a validate error.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entity, Object[] records, OperateOption option) {
        String from;
        String to;
        if ("submit".equals(operation)) {
            from = "A";
            to = "B";
        } else if ("audit".equals(operation)) {
            from = "B";
            to = "C";
        } else {
            throw new IllegalArgumentException("operation not supported: " + operation);
        }
        ValidateResult errors = new ValidateResult(operation + "_status");
        for (Object data : records) {
            DynamicObject record = data instanceof DynamicObject ? (DynamicObject) data : DataStore.get(entity, data);
            if (record != null && from.equals(record.getString("status"))) {
                record.set("status", to);
                DataStore.save(record);
            } else {
                errors.addErrorInfo(new OperateErrorInfo(record == null ? data : record.getPkValue(),
                        "数据状态不是" + from + "，不能执行" + operation + "。"));
            }
        }
        OperationResult result = new OperationResult();
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(errors);
        }
        return result;
    }
}
