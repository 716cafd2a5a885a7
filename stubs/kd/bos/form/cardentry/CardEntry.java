// Stand-in for the host platform's card entry: child visibility per row goes to the client.
package kd.bos.form.cardentry;

import java.util.Arrays;

import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

public class CardEntry extends Control {

    public CardEntry(String key, FormView view) {
        super(key, view);
    }

    public void setChildVisible(Boolean visible, int row, String... keys) {
        view().clientAction(getKey(), "setChildVisible", visible, row, Arrays.toString(keys));
    }
}
