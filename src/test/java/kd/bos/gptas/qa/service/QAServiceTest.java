/*
 * Checks QAService.qa end to end. It returns an iterator of answer pieces closed by one end answer
 * and saves the turn in QAChatHistory under the session. The streamed text here echoes the prompt,
 * so the tests check the prompt's content and chunk order. Follow-up turns branch on the tag in
 * the reply (retrieve, irrelhis or answer). A knowledge base without configuration is rejected
 * before anything is streamed.
 */
package kd.bos.gptas.qa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.qa.TestData;
import kd.bos.gptas.qa.model.QAAnswer;
import kd.bos.gptas.qa.model.QAChatHistory;
import kd.bos.gptas.qa.model.QAChunk;

class QAServiceTest {
    private static final List<String> KB = Collections.singletonList("cosmicintelliqa");

    /**
     * JUnit makes a new instance per test, so each test gets its own session id and histories
     * never mix.
     */
    private final String session = UUID.randomUUID().toString();

    @BeforeEach
    void setUp() {
        TestData.load("kb.json");
    }

    /** Joins the streamed pieces; the end answer must come last. */
    static String drain(Iterator<QAAnswer> it, List<QAAnswer> end) {
        StringBuilder sb = new StringBuilder();
        // Fails if a piece follows the end answer or if there is not exactly one end answer.
        while (it.hasNext()) {
            QAAnswer a = it.next();
            if (a.isEnd()) {
                end.add(a);
            } else {
                assertTrue(end.isEmpty(), "a piece after the end answer");
                sb.append(a.getAnswer());
            }
        }
        assertEquals(1, end.size());
        return sb.toString();
    }

    @Test
    void firstTurnStreamsThePromptWithTheBestChunksAndSavesTheTurn() {
        List<QAAnswer> end = new ArrayList<>();
        String text = drain(new QAService().qa(session, "差旅报销多久内提交报销单", KB), end);

        assertTrue(text.contains("用户问题：差旅报销多久内提交报销单"));
        // Chunks appear in the prompt as formId_id keys; the best match 101 must come before 201,
        // so chunks are ordered by relevance.
        int best = text.indexOf("cosmicintelliqa_3300000000000000101");
        assertTrue(best > 0);
        assertTrue(best < text.indexOf("cosmicintelliqa_3300000000000000201"));
        assertTrue(text.contains("出差结束后30天内提交报销单"));
        QAChatHistory history = new QAChatHistory(session);
        assertEquals(1, history.getChatMessageList().size());
        // The saved answer equals the joined pieces, and the prompt is kept apart from it.
        assertEquals(text, history.getChatMessageList().get(0).getAnswer());
        assertTrue(history.getChatMessageList().get(0).getPrompt().startsWith("你是企业知识库问答助手"));
        // All four chunks retrieved in the first turn are held in the history.
        assertEquals(4, history.getQaChunkList().size());
    }

    @Test
    void citedChunkEndsAsAResolvedReference() {
        List<QAAnswer> end = new ArrayList<>();
        // The key between the markers counts as a cited chunk; the end answer lists it and
        // resolves it to its file name.
        drain(new QAService().qa(session, "请引用<########>cosmicintelliqa_3300000000000000102</########>回答住宿标准", KB), end);

        assertTrue(end.get(0).getRefChunkList().contains("cosmicintelliqa_3300000000000000102"));
        assertEquals("差旅报销制度", end.get(0).getRefFileList().stream()
                .filter(f -> f.getChunkId().contains("3300000000000000102")).findFirst().get().getName());
    }

    @Test
    void followUpBranchesFollowTheReplyTag() {
        QAService service = new QAService();
        drain(service.qa(session, "差旅报销多久内提交", KB), new ArrayList<>());

        // retrieve: the tag's content is searched again and the configured provider hears of it
        List<QAChunk> heard = new ArrayList<>();
        // This provider fails if asked to search: a retrieve turn must search with the default
        // provider and only pass the found chunks to onGetChunk.
        service.setChunkProvider(new ChunkProvider() {
            @Override
            public List<QAChunk> getChunkList(List<String> formIds, String question, int topK, boolean seq, boolean rerank, String rerankNumber, boolean common) {
                throw new AssertionError("a retrieve searches with the default provider");
            }

            @Override
            public void onGetChunk(List<QAChunk> chunkList) {
                heard.addAll(chunkList);
            }
        });
        String retrieved = drain(service.qa(session, "<retrieve>病假需要提交什么证明</retrieve>", KB), new ArrayList<>());
        assertTrue(retrieved.startsWith("你是企业知识库问答助手，请结合历史对话"));
        // The best match for the sick-leave question, 202, is the first chunk passed on.
        assertEquals(3300000000000000202L, heard.get(0).getId());
        assertEquals("病假：提交二级以上医院的诊断证明。", heard.get(0).getContent());
        // The retrieve turn is saved as a second message.
        assertEquals(2, new QAChatHistory(session).getChatMessageList().size());

        // irrelhis (in a session whose history holds no tag): the history is cleared and the
        // question answered as a first turn
        String other = UUID.randomUUID().toString();
        // The provider is cleared before the next session's turns.
        service.setChunkProvider(null);
        drain(service.qa(other, "差旅报销多久内提交", KB), new ArrayList<>());
        // irrelhis drops the history, so only one message is left after two turns and the
        // first-turn prompt ("请只根据") is used.
        String restarted = drain(service.qa(other, "<irrelhis></irrelhis>年假怎么申请", KB), new ArrayList<>());
        assertTrue(restarted.startsWith("你是企业知识库问答助手，请只根据"));
        assertEquals(1, new QAChatHistory(other).getChatMessageList().size());

        // answer (again after a plain first turn): the instructions' answer tag is the first in
        // the echoed reply; the answer streams on from the tag's content
        String third = UUID.randomUUID().toString();
        drain(service.qa(third, "差旅报销多久内提交", KB), new ArrayList<>());
        // An untagged follow-up: the first tag in the echoed reply is the instructions' answer
        // tag, so the stream starts with its content "你的回答".
        String answered = drain(service.qa(third, "那请假呢", KB), new ArrayList<>());
        assertTrue(answered.startsWith("你的回答"));
        assertEquals(2, new QAChatHistory(third).getChatMessageList().size());

    }

    @Test
    void knowledgeBaseWithoutConfigIsNotInitialized() {
        // qa throws at once, before any iteration; QAAPI turns the same error into an end message
        // on the socket instead.
        KDBizException e = assertThrows(KDBizException.class,
                () -> new QAService().qa(session, "安装", Collections.singletonList("kb_none")));
        assertTrue(e.getMessage().contains("未初始化"));
    }
}
