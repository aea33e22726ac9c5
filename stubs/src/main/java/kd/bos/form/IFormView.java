// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/** A form open on the client: its model, controls, page cache and what it shows the user. */
public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    <T> T getControl(String key);

    Map<String, String> getPageCache();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void updateView(String key, int row);
}
