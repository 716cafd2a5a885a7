/*
 * Checks DefaultChunkProvider.getChunkList over the chunks loaded from kb.json. With the common
 * flag set and an aikm_knl_manager record linking kb_doc to cosmicintelliqa, retrieval answers
 * from kb_doc; without the flag it answers from the knowledge base itself. Rerank keeps the topK
 * best, and the sequence flag reorders those by record and sequence.
 */
package kd.bos.gptas.qa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.gptas.qa.TestData;
import kd.bos.gptas.qa.model.QAChunk;
import kd.bos.standin.Store;

class DefaultChunkProviderTest {
    private static final List<String> KB = Collections.singletonList("cosmicintelliqa");

    @BeforeEach
    void setUp() {
        TestData.load("kb.json");
    }

    @Test
    void commonKnowledgeBaseIsAnsweredByTheAiRetrieval() {
        // Maps the QA entity cosmicintelliqa to its document entity kb_doc; the mapping is
        // followed only when common is true.
        DynamicObject manager = new DynamicObject(new DynamicObjectType("aikm_knl_manager"));
        manager.set("kmentityid", "kb_doc");
        manager.set("kmqaentityid", "cosmicintelliqa");
        Store.save(manager);

        // Arguments are topK 1, no sequence ordering, no rerank, an empty rerank number and the
        // common flag, which is the only difference between the two calls.
        List<QAChunk> common = new DefaultChunkProvider().getChunkList(KB, "安装前检查磁盘空间", 1, false, false, "", true);
        List<QAChunk> own = new DefaultChunkProvider().getChunkList(KB, "安装前检查磁盘空间", 1, false, false, "", false);

        assertEquals("kb_doc", common.get(0).getFormId());
        assertEquals(3400000000000000101L, common.get(0).getId());
        assertEquals("cosmicintelliqa", own.get(0).getFormId());
    }

    @Test
    void rerankKeepsTopKAndSequenceRankOrdersByRecordAndSeq() {
        String question = "一线城市住宿标准报销单";
        // Rerank with the rerank-1 configuration keeps two chunks, best score first: 102 before
        // 101.
        List<QAChunk> ranked = new DefaultChunkProvider().getChunkList(KB, question, 2, false, true, "rerank-1", true);
        List<QAChunk> bySeq = new DefaultChunkProvider().getChunkList(KB, question, 2, true, true, "rerank-1", true);

        assertEquals(2, ranked.size());
        assertEquals(3300000000000000102L, ranked.get(0).getId());
        assertEquals(3300000000000000101L, ranked.get(1).getId());
        // With sequence ordering the same two chunks come back as 101 then 102, by record and
        // sequence rather than by score.
        assertEquals(3300000000000000101L, bySeq.get(0).getId());
        assertEquals(3300000000000000102L, bySeq.get(1).getId());
    }
}
