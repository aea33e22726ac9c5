// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

/** What an operation gave: its validate errors, and whether it succeeded, with a message when not. */
public class OperationResult {
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private boolean success = true;
    private String message;

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
