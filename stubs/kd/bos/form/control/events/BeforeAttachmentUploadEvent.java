// Stand-in for the host platform's before-upload event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeAttachmentUploadEvent extends EventObject {

    public BeforeAttachmentUploadEvent(Object source) {
        super(source);
    }
}
