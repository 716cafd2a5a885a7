// Stand-in for the host platform's marked content: the marker and the text inside its tags.
package kd.bos.gptas.api.llm;

public class MarkerContent {
    private final Marker marker;
    private final String content;

    public MarkerContent(Marker marker, String content) {
        this.marker = marker;
        this.content = content;
    }

    public Marker getMarker() {
        return marker;
    }

    public String getContent() {
        return content;
    }
}
