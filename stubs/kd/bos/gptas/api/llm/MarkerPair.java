// Stand-in for the host platform's stream item: text, and the marker content when the text was a marked span.
package kd.bos.gptas.api.llm;

public class MarkerPair<A, B> {
    private final A content;
    private final B markerContent;

    public MarkerPair(A content, B markerContent) {
        this.content = content;
        this.markerContent = markerContent;
    }

    public boolean isMarked() {
        return markerContent != null;
    }

    public A getContent() {
        return content;
    }

    public B getMarkerContent() {
        return markerContent;
    }
}
