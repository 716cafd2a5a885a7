// Stand-in for the host platform's before-bind event of a list.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBindDataEvent extends EventObject {

    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
