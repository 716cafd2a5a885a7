// Stand-in for the host platform's operation column item: key and visibility.
package kd.bos.form.operatecol;

public class OperationColItem {
    private final String key;
    private boolean visible = true;

    public OperationColItem(String key) {
        this.key = key;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
