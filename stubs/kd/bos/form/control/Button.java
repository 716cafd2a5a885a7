// Stand-in for the host platform's button.
package kd.bos.form.control;

import kd.bos.standin.FormView;

public class Button extends Control {

    public Button(String key, FormView view) {
        super(key, view);
    }
}
