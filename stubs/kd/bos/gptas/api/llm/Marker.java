// Stand-in for the host platform's stream marker: a tag name, and whether its content shows in the text.
package kd.bos.gptas.api.llm;

public class Marker {
    private final String tag;
    private final boolean show;

    public Marker(String tag, boolean show) {
        this.tag = tag;
        this.show = show;
    }

    public String getStartTag() {
        return tag;
    }

    public boolean isShow() {
        return show;
    }
}
