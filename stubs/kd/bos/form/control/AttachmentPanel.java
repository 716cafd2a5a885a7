// Stand-in for the host platform's attachment panel: its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.standin.FormView;

public class AttachmentPanel extends Control {
    public final List<UploadListener> uploadListeners = new ArrayList<>();
    public final List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>();

    public AttachmentPanel(String key, FormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeUploadListeners.add(listener);
    }
}
