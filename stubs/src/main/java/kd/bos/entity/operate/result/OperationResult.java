// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
