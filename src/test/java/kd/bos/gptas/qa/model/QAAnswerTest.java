/*
 * Checks how QAAnswer turns reference chunk keys written as entity id, underscore, chunk id into
 * QARefFile entries, looked up from kb.json. Chunks of the same document are grouped under one
 * file, and keys that are malformed are dropped.
 */
package kd.bos.gptas.qa.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.qa.TestData;

class QAAnswerTest {

    @BeforeEach
    void setUp() {
        TestData.load("kb.json");
    }

    @Test
    void refChunkKeysResolveToOneFilePerEntity() {
        QAAnswer answer = new QAAnswer();
        // Of the six keys only the first three are well formed; the two kb_doc chunks share one
        // document, so two files result.
        answer.setRefChunkList(Arrays.asList("kb_doc_3400000000000000101", "kb_doc_3400000000000000102",
                "cosmicintelliqa_3300000000000000202", "nounderscore", "_3300000000000000101", "kb_doc_abc"));

        List<QARefFile> files = answer.getRefFileList();

        assertEquals(2, files.size());
        QARefFile doc = files.stream().filter(f -> f.getEntityId().equals("kb_doc")).findFirst().get();
        assertEquals("安装指南", doc.getName());
        // The file carries the owning document's id, while the chunk ids are listed separately in
        // key order.
        assertEquals("3400000000000000001", doc.getId());
        assertEquals(Arrays.asList("3400000000000000101", "3400000000000000102"), doc.getChunkId());
        QARefFile qa = files.stream().filter(f -> f.getEntityId().equals("cosmicintelliqa")).findFirst().get();
        assertEquals("KB-002", qa.getNumber());
        assertEquals(Arrays.asList("3300000000000000202"), qa.getChunkId());
    }
}
