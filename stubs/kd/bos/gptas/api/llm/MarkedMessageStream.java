// Stand-in for the host platform's marker-aware stream: parses <tag>content</tag> spans out of a message stream.
package kd.bos.gptas.api.llm;

import java.util.ArrayList;
import java.util.List;

public class MarkedMessageStream {
    private final MessageStream source;
    private final List<Marker> markers;
    private final List<MarkerContent> all = new ArrayList<>();

    public MarkedMessageStream(MessageStream source, List<Marker> markers) {
        this.source = source;
        this.markers = markers;
    }

    public boolean hasNext() {
        return source.hasNext();
    }

    /**
     * The next piece: plain text up to a possible tag, or one whole marked span. Text read past
     * what is returned goes back to the source stream.
     */
    public MarkerPair<String, MarkerContent> next() {
        StringBuilder buf = new StringBuilder(source.next());
        while (true) {
            int lt = buf.indexOf("<");
            if (lt > 0) {
                return plain(buf, lt);
            }
            if (lt < 0) {
                return plain(buf, buf.length());
            }
            Marker open = null;
            boolean maybe = false;
            for (Marker m : markers) {
                String start = "<" + m.getStartTag() + ">";
                if (buf.length() >= start.length() ? buf.indexOf(start) == 0 : start.startsWith(buf.toString())) {
                    if (buf.length() >= start.length()) {
                        open = m;
                    } else {
                        maybe = true;
                    }
                }
            }
            if (open != null) {
                String start = "<" + open.getStartTag() + ">";
                String end = "</" + open.getStartTag() + ">";
                int close = buf.indexOf(end, start.length());
                if (close >= 0) {
                    String content = buf.substring(start.length(), close);
                    source.pushBack(buf.substring(close + end.length()));
                    MarkerContent mc = new MarkerContent(open, content);
                    all.add(mc);
                    return new MarkerPair<>(open.isShow() ? content : "", mc);
                }
            } else if (!maybe) {
                int nextLt = buf.indexOf("<", 1);
                return plain(buf, nextLt > 0 ? nextLt : buf.length());
            }
            if (!source.hasNext()) {
                return plain(buf, buf.length());
            }
            buf.append(source.next());
        }
    }

    private MarkerPair<String, MarkerContent> plain(StringBuilder buf, int upTo) {
        source.pushBack(buf.substring(upTo));
        return new MarkerPair<>(buf.substring(0, upTo), null);
    }

    public List<MarkerContent> getAllMarkerContents() {
        return all;
    }
}
