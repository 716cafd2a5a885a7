/*
 * Checks QAChatHistory, which is keyed by a session id. Constructing it with an id reads any state
 * saved under that id, save writes the messages, answers, prompt and chunks back, and addChunkList
 * merges chunks by id. Each test uses a random UUID so that sessions never meet.
 */
package kd.bos.gptas.qa.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class QAChatHistoryTest {

    /**
     * Builds a chunk under cosmicintelliqa with a fixed knowledge id and score; only the id and
     * the content differ between calls.
     */
    private static QAChunk chunk(long id, String content) {
        QAChunk c = new QAChunk();
        c.setId(id);
        c.setContent(content);
        c.setFormId("cosmicintelliqa");
        c.setKnowledgeId(3300000000000000001L);
        c.setScores(0.25f);
        return c;
    }

    @Test
    void savedSessionIsReadBackBySessionId() {
        String session = UUID.randomUUID().toString();
        QAChatHistory history = new QAChatHistory(session);
        QAChatMessage m = new QAChatMessage();
        m.setQuestion("怎么报销？");
        history.getChatMessageList().add(m);
        // appendAnswer adds to the last message's answer, so "30天内" then "提交。" reads back as
        // "30天内提交。".
        history.appendAnswer("30天内");
        history.appendAnswer("提交。");
        // The current prompt is attached to the last message and read back through that message's
        // getPrompt.
        history.setCurrentPrompt("prompt text");
        history.addChunkList(Arrays.asList(chunk(3300000000000000101L, "差旅报销")));
        history.save();

        // A second instance on the same id must see everything the first one saved.
        QAChatHistory read = new QAChatHistory(session);

        assertEquals(1, read.getChatMessageList().size());
        assertEquals("怎么报销？", read.getChatMessageList().get(0).getQuestion());
        assertEquals("30天内提交。", read.getChatMessageList().get(0).getAnswer());
        assertEquals("prompt text", read.getChatMessageList().get(0).getPrompt());
        assertEquals(1, read.getQaChunkList().size());
        assertEquals(3300000000000000101L, read.getQaChunkList().get(0).getId());
        assertEquals(3300000000000000001L, read.getQaChunkList().get(0).getKnowledgeId());
        // An unknown session id gives an empty message list rather than an error.
        assertEquals(0, new QAChatHistory(UUID.randomUUID().toString()).getChatMessageList().size());
    }

    @Test
    void addChunkListSkipsHeldIds() {
        QAChatHistory history = new QAChatHistory(UUID.randomUUID().toString());
        history.addChunkList(Arrays.asList(chunk(1L, "a"), chunk(2L, "b")));
        // Chunk 2 is already held, so its new copy is skipped; the list becomes 1, 2, 3, and index
        // 1 keeps the first content "b".
        history.addChunkList(Arrays.asList(chunk(2L, "b again"), chunk(3L, "c")));

        assertEquals(3, history.getQaChunkList().size());
        assertEquals("b", history.getQaChunkList().get(1).getContent());
    }
}
