// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.form.events;

import java.util.EventObject;

/** A shown form closed: the callback's action id and what it returned. */
public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
