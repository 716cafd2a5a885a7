/*
 * Drives the gptas_qabatchtest form, which runs a batch of questions from an uploaded Excel sheet
 * against a chosen knowledge base. Uploading counts the sheet's questions into the progress field.
 * btnok starts the run and disables itself, and the answers, scores, evaluation reasons and
 * retrieved chunks only appear once the view's client callbacks run. Each question becomes a row
 * of entryentity, and the chunks retrieved for the current row fill subentryentity.
 */
package kd.bos.gptas.qa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.qa.TestData;
import kd.bos.standin.FormModel;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class QABatchTestFormPluginTest {

    @BeforeEach
    void setUp() {
        TestData.load("kb.json");
    }

    private static FormView uploaded(String name, byte[] data) {
        FormView view = FormView.open("gptas_qabatchtest");
        view.upload("attachmentpanelap", name, data);
        return view;
    }

    /**
     * Resolves the cosmicintelliqa knowledge base so it can be picked in the kmformid F7.
     */
    private static DynamicObject kb() {
        return Store.resolve("cosmicintelliqa");
    }

    @Test
    void uploadCountsTheQuestionsOfTheNewFile() throws IOException {
        FormView view = uploaded("qa.xlsx", TestData.workbook(new XSSFWorkbook(), new String[]{"问题", "答案"},
                new String[]{"住宿标准", "500元"}, new String[]{"报销时限", "30天"}));
        // Each upload counts only the new file: two questions in the xlsx, then one in the xls
        // that replaces it.
        assertEquals("total tasks:2, click run task.", view.getModel().getValue("progress"));

        view.upload("attachmentpanelap", "qa.xls", TestData.workbook(new HSSFWorkbook(), new String[]{"问题", "答案"},
                new String[]{"年假", "提前3天"}));
        assertEquals("total tasks:1, click run task.", view.getModel().getValue("progress"));
    }

    @Test
    void runAnswersScoresAndListsTheChunksOfEachQuestion() throws IOException {
        FormView view = uploaded("qa.xlsx", TestData.workbook(new XSSFWorkbook(), new String[]{"问题", "答案"},
                new String[]{"一线城市住宿标准 score:85", "每晚500元"},
                new String[]{"报销单多久内提交 score:150", "30天"},
                new String[]{"年假怎么申请", "提前3个工作日"}));
        view.f7("kmformid", kb());
        // A top of 2 limits each question to two retrieved chunks, which the sub-entry row count
        // checks.
        view.getModel().setValue("top", 2);

        view.click("btnok");
        // The button stays disabled until the client callbacks have run the batch.
        assertEquals(Boolean.FALSE, view.isEnabled("btnok"));
        view.runClientCallbacks();

        FormModel m = view.getModel();
        assertEquals(3, m.getEntryRowCount("entryentity"));
        assertEquals("每晚500元", m.getValue("base_a", 0));
        assertTrue(((String) m.getValue("a", 0)).contains("用户问题：一线城市住宿标准"));
        // A question ending in score:85 expects 85, one ending in score:150 expects 100, and one
        // with no score expects zero.
        assertEquals(0, new BigDecimal("85").compareTo((BigDecimal) m.getValue("score", 0)));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) m.getValue("score", 1)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) m.getValue("score", 2)));
        String reason = (String) m.getValue("reason", 2);
        assertTrue(reason.startsWith("问题：年假怎么申请"), reason);
        assertTrue(reason.contains("待评估的回答：" + m.getValue("a", 2)), reason);
        // The evaluation reason must hold the question, the answer being judged and the standard
        // answer, with no template placeholder left unfilled.
        assertTrue(reason.contains("标准答案：提前3个工作日") && !reason.contains("{{"), reason);
        assertTrue(((String) m.getValue("prompt", 1)).contains("用户问题：报销单多久内提交"));
        // The sub-entry grid follows the current row, so row 0 is made current before its chunks
        // are read.
        m.setEntryCurrentRowIndex("entryentity", 0);
        assertEquals(2, m.getEntryRowCount("subentryentity"));
        assertEquals("住宿标准：一线城市每晚不超过500元。", m.getValue("chunk", 0));
        assertEquals("差旅报销制度", m.getValue("filename", 0));
        assertEquals(2, m.getValue("chunkseq", 0));
        assertEquals("cosmicintelliqa", m.getValue("formid", 0));
        assertEquals(3300000000000000001L, m.getValue("knowledgeid", 0));
        assertEquals("qaTest finished.", view.logOf("showSuccess").get(0));
        assertEquals(Boolean.TRUE, view.isEnabled("btnok"));

        // Clicking a chunk's file name opens the knowledge record, whose name must match the file.
        view.hyperLinkClick("subentryentity", "filename", 0);
        FormView record = view.children.get(0);
        assertEquals("差旅报销制度", record.getModel().getValue("name"));
    }

    @Test
    void aFailingQuestionLogsARowAndTheRunGoesOn() throws IOException {
        FormView view = uploaded("qa.xls", TestData.workbook(new HSSFWorkbook(), new String[]{"问题", "答案"},
                new String[]{"住宿标准", "500元"}, new String[]{"报销时限", "30天"}));
        view.f7("kmformid", kb());
        List<DynamicObject> config = Store.select("bos_knl_kmconfig", null);
        // The kmconfig records are removed before the click and saved back right after it, before
        // the callbacks run the batch.
        Store.delete("bos_knl_kmconfig", null);

        view.click("btnok");
        config.forEach(Store::save);
        view.runClientCallbacks();

        FormModel m = view.getModel();
        // Both rows must still be written: row 0 starts with the failure text and row 1 holds a
        // real answer.
        assertEquals(2, m.getEntryRowCount("entryentity"));
        assertTrue(((String) m.getValue("a", 0)).startsWith("test failed."));
        assertTrue(((String) m.getValue("a", 1)).contains("用户问题：报销时限"));
    }

    @Test
    void runNeedsAFileAndAKnowledgeBase() throws IOException {
        FormView empty = FormView.open("gptas_qabatchtest");
        empty.click("btnok");
        // Without an uploaded file the run must stop at the first tip.
        assertEquals("can't get xls info.", empty.logOf("showTip").get(0));

        FormView noKb = uploaded("qa.xlsx", TestData.workbook(new XSSFWorkbook(), new String[]{"问题", "答案"}, new String[]{"q", "a"}));
        noKb.click("btnok");
        assertEquals(" km  can't empty.", noKb.logOf("showTip").get(0));
        // Without a knowledge base the run must stop before btnok is ever disabled.
        assertFalse(noKb.logOf("setEnable").contains("false [btnok]"));
    }
}
