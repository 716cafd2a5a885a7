// Stand-in for the host platform's control base: a key on a view; what it sends the client goes to the view's log.
package kd.bos.form.control;

import kd.bos.standin.FormView;

public class Control {
    private final String key;
    private final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    protected FormView view() {
        return view;
    }
}
