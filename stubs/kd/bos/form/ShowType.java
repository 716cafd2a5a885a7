// Stand-in for the host platform's show types.
package kd.bos.form;

public enum ShowType {
    InContainer(0), Modal(1), NonModal(2), MainNewTabPage(3);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
