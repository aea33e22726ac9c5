// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * A view of one form over a model of one bill, with one plug-in. It keeps the notifications
 * (and prints them), the form it was last asked to show and the fields locked per row; the host's
 * part fires operations and closes the shown list through it.
 */
public class FormView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final DataModel model;
    private final AbstractFormPlugin plugin;
    private final Map<String, EntryGrid> grids = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<Integer, Set<String>> locked = new HashMap<>();
    private FormShowParameter shownForm;

    public FormView(String formId, DynamicObject bill, AbstractFormPlugin plugin) {
        this.formShowParameter = new FormShowParameter(formId);
        this.model = new DataModel(bill);
        this.plugin = plugin;
        plugin.setView(this);
    }

    /**
     * Fires an operation as the host does: beforeDoOperation, then, unless cancelled, the
     * operation itself ("deleteentry" deletes the selected rows of each grid), then
     * afterDoOperation. Returns false when cancelled.
     */
    public boolean invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            return false;
        }
        if ("deleteentry".equals(operateKey)) {
            grids.forEach((entry, grid) -> {
                model.deleteEntryRows(entry, grid.getSelectRows());
                grid.selectRows(new int[0], -1);
            });
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate));
        return true;
    }

    /** Closes the shown list with the chosen rows and calls its close callback. */
    public void closeShownForm(Object returnData) {
        CloseCallBack callBack = shownForm.getCloseCallBack();
        shownForm = null;
        ((AbstractFormPlugin) callBack.getPlugin())
                .closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
    }

    public FormShowParameter getShownForm() {
        return shownForm;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public Set<String> getLocked(int row) {
        return locked.getOrDefault(row, Set.of());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) grids.computeIfAbsent(key, k -> new EntryGrid());
    }

    @Override
    public Map<String, String> getPageCache() {
        return pageCache;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
        System.out.println("[tip] " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
        System.out.println("[error] " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForm = parameter;
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Set<String> rowLocked = locked.computeIfAbsent(row, k -> new HashSet<>());
        for (String key : keys) {
            if (Boolean.TRUE.equals(enable)) {
                rowLocked.remove(key);
            } else {
                rowLocked.add(key);
            }
        }
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }
}
