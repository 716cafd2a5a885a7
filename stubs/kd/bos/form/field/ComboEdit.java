// Stand-in for the host platform's combo field editor: the items shown.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

public class ComboEdit extends Control {

    public ComboEdit(String key, FormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        items.forEach(i -> values.add(i.getValue() + ":" + i.getCaption()));
        view().clientAction(getKey(), "setComboItems", values);
    }
}
