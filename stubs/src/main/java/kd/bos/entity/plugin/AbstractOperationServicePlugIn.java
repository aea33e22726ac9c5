// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;

/** Base of operation plug-ins; the host calls each hook, which does nothing unless overridden. */
public abstract class AbstractOperationServicePlugIn {

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
