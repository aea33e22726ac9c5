// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.entity.operate.result;

/** One error message, for the record with that pk. */
public class OperateErrorInfo {
    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }
}
