// Stand-in for the host platform's custom control: data set on it goes to the client.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

public class CustomControl extends Control {

    public CustomControl(String key, FormView view) {
        super(key, view);
    }

    public void setData(Object data) {
        view().clientAction(getKey(), "setData", data);
    }
}
