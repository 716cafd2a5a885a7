// Stand-in for the host platform's LLM service: no model runs here; the reply streams back the prompt itself in small pieces.
package kd.bos.gptas.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.common.llm.stream.IterMessageStream;

public class LLMService {
    /** Characters per streamed piece. */
    public static final int PIECE = 16;

    public static LLMService create() {
        return new LLMService();
    }

    public MessageStream llm(String prompt, Object options) {
        List<String> pieces = new ArrayList<>();
        for (int i = 0; i < prompt.length(); i += PIECE) {
            pieces.add(prompt.substring(i, Math.min(prompt.length(), i + PIECE)));
        }
        return new IterMessageStream(pieces);
    }

    public MarkedMessageStream markerAware(MessageStream stream, List<Marker> markers) {
        return new MarkedMessageStream(stream, markers);
    }
}
