// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** A list form to show, with its filters. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter(String formId) {
        super(formId);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
