// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.form;

/** Names the plug-in and the action id that a closing form reports back to. */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
