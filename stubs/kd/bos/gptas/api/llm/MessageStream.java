// Stand-in for the host platform's LLM message stream: text pieces, with text read too far given back.
package kd.bos.gptas.api.llm;

public interface MessageStream {
    boolean hasNext();

    String next();

    /** Puts text back at the front of the stream, to be read again. */
    void pushBack(String text);
}
