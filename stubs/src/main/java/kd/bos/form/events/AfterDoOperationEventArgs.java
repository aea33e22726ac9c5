// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.form.events;

import java.util.EventObject;

/** After an operation ran; its source is the FormOperate. */
public class AfterDoOperationEventArgs extends EventObject {

    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }
}
