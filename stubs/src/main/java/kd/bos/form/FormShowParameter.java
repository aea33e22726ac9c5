// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.form;

/** Which form to show, and whom to call when it closes. */
public class FormShowParameter {
    private final String formId;
    private CloseCallBack closeCallBack;

    public FormShowParameter(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
