/*
 * Checks how QAPrompt picks prompt templates. An enabled bos_skillcorpus record whose path matches
 * overrides the bundled file, while a disabled record is ignored. getPromptTemplate looks records
 * up by number, not path. An enabled security record is put in front of templates read from files
 * only.
 */
package kd.bos.gptas.qa.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.gptas.qa.TestData;
import kd.bos.standin.Store;

class QAPromptTest {

    @BeforeEach
    void setUp() {
        TestData.load();
    }

    /**
     * Saves a corpus record: path ties it to a template file, number is the key for
     * getPromptTemplate, and inputcontent_tag holds the template text.
     */
    private static void corpus(String number, String path, boolean enable, String content) {
        DynamicObject o = new DynamicObject(new DynamicObjectType("bos_skillcorpus"));
        o.set("number", number);
        o.set("path", path);
        o.set("enable", enable);
        o.set("inputcontent_tag", content);
        Store.save(o);
    }

    @Test
    void enabledCorpusRecordWinsOverTheFile() {
        corpus("first", "prompt/FirstPrompt.md", true, "语料模板：{{question}}");
        corpus("off", "prompt/HistoryPrompt.md", false, "disabled");

        assertEquals("语料模板：{{question}}", QAPrompt.getPromptTemplateFromFile("prompt/FirstPrompt.md"));
        // The record for this path is disabled, so the bundled file's text is returned.
        assertTrue(QAPrompt.getPromptTemplateFromFile("prompt/HistoryPrompt.md").startsWith("历史对话："));
        assertEquals("语料模板：{{question}}", QAPrompt.getPromptTemplate("first"));
        // A path given as a number matches no record, giving an empty string.
        assertEquals("", QAPrompt.getPromptTemplate("prompt/FirstPrompt.md"));
        // getPromptContentFromFile still reads the bundled file even though an enabled record
        // overrides that path.
        assertTrue(QAPrompt.getPromptContentFromFile("prompt/FirstPrompt.md").startsWith("你是企业知识库问答助手"));
    }

    @Test
    void securityPromptGoesBeforeAFileTemplateOnly() {
        corpus("security", "prompt/SecurityPrompt.md", true, "安全要求。");
        corpus("first", "prompt/FirstPrompt.md", true, "语料模板");

        assertTrue(QAPrompt.getPromptTemplateFromFile("prompt/HistoryPrompt.md").startsWith("安全要求。历史对话："));
        // A template taken from a corpus record gets no security prefix.
        assertEquals("语料模板", QAPrompt.getPromptTemplateFromFile("prompt/FirstPrompt.md"));
        // A path with neither a record nor a file gives an empty string, not an error.
        assertEquals("", QAPrompt.getPromptTemplateFromFile("prompt/Missing.md"));
    }
}
