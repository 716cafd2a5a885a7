// Stand-in for the host platform's show-form helper: a list form of a bill.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int showType, boolean multi) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(formId);
        for (ShowType t : ShowType.values()) {
            if (t.getValue() == showType) {
                p.getOpenStyle().setShowType(t);
            }
        }
        return p;
    }
}
