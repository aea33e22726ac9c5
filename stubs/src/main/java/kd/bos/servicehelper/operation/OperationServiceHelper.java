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
 * another status is left as it is and gets a validate error. A pk with no stored record fails the
 * operation with a message and no validate error.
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
        OperationResult result = new OperationResult();
        for (Object data : records) {
            DynamicObject record = data instanceof DynamicObject ? (DynamicObject) data : DataStore.get(entity, data);
            if (record == null) {
                result.setSuccess(false);
                result.setMessage("数据" + data + "不存在，不能执行" + operation + "。");
            } else if (from.equals(record.getString("status"))) {
                record.set("status", to);
                DataStore.save(record);
            } else {
                errors.addErrorInfo(new OperateErrorInfo(record.getPkValue(),
                        "数据状态不是" + from + "，不能执行" + operation + "。"));
            }
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.getValidateResult().getValidateErrors().add(errors);
        }
        return result;
    }
}
