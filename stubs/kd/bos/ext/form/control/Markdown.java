// Stand-in for the host platform's markdown control: its text goes to the client.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

public class Markdown extends Control {

    public Markdown(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        view().clientAction(getKey(), "setText", text);
    }
}
