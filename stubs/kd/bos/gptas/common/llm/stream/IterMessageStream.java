// Stand-in for the host platform's iterating LLM stream: pieces from a list, with push-back.
package kd.bos.gptas.common.llm.stream;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import kd.bos.gptas.api.llm.MessageStream;

public class IterMessageStream implements MessageStream {
    private final Deque<String> pieces;

    public IterMessageStream(List<String> pieces) {
        this.pieces = new ArrayDeque<>(pieces);
    }

    @Override
    public synchronized boolean hasNext() {
        return !pieces.isEmpty();
    }

    /** Waits standin.llm.pieceDelayMs (default 0) before each piece, as a model's stream would. */
    @Override
    public String next() {
        long delay = Long.getLong("standin.llm.pieceDelayMs", 0L);
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            return pieces.pollFirst();
        }
    }

    @Override
    public synchronized void pushBack(String text) {
        if (!text.isEmpty()) {
            pieces.addFirst(text);
        }
    }
}
